/*
 * Wraps a client TLS socket. connect creates an unconnected SSL socket, resolves and connects it
 * with a 15 second timeout, and limits it to TLS 1.2 with two AES-GCM suites. It then runs the
 * handshake, checks the server name against expectedHost, and caches the negotiated protocol, the
 * cipher and the socket's streams. Each failed connect step and each failed read or write records
 * an Error code and message, exposed by errorId and errorMsg, and returns false, 0 or null. The
 * I/O methods return 0 or null until a connect has succeeded.
 */
package com.miravo.viewer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.ssl.StrictHostnameVerifier;

// facade for ssl/tls (using ssl sockets)

public class SslClient {
    /**
     * Limits one send to 16384 bytes and sets the size of the single buffer that holds a whole
     * HTTP response.
     */
    static final int MAX_PACKET_LEN = 16384;

    private SSLSocket mSocket;
    /**
     * Holds the code of the most recent failure; successful calls do not clear it, so it is
     * meaningful only after a call has failed.
     */
    private int mErrorId;
    private String mErrorMsg;
    private OutputStream mOutStream;
    private InputStream mInStream;
    private String mProtocol;
    private String mCipher;

    ////
    // external methods
    ////
    public int errorId() {
        return mErrorId;
    }

    public String errorMsg() {
        return mErrorMsg;
    }

    public String protocol() {
        return mProtocol;
    }

    public String cipher() {
        return mCipher;
    }

    /**
     * Host name verification checks the certificate against expectedHost, not targetHost, so the
     * two may differ.
     */
    public boolean connect(String targetHost, int targetPort, String expectedHost) {
        if (!tcpConnect(targetHost, targetPort)) {
            return false;
        }

        if (!configureSSL()) {
            return false;
        }

        try {
            // Starting the handshake explicitly makes a failure surface here as HANDSHAKE rather
            // than on the first read or write.
            mSocket.startHandshake();
        } catch (Exception ex) {
            mErrorId = Error.HANDSHAKE;
            mErrorMsg = ex.getMessage();
            return false;
        }

        SSLSession session = mSocket.getSession();
        // The check runs on the completed session, so a certificate that is accepted by the
        // handshake but names a different host is still rejected.
        if (new StrictHostnameVerifier().verify(expectedHost, session) == false) {
            mErrorId = Error.VERIFY;
            mErrorMsg = "hostname verification failed";
            return false;
        }

        mProtocol = session.getProtocol();
        mCipher = session.getCipherSuite();

        try {
            mOutStream = mSocket.getOutputStream();
        } catch (Exception ex) {
            mErrorId = Error.OUTSTREAM;
            mErrorMsg = ex.getMessage();
            return false;
        }

        try {
            mInStream = mSocket.getInputStream();
        } catch (Exception ex) {
            mErrorId = Error.INSTREAM;
            mErrorMsg = ex.getMessage();
            return false;
        }
        return true;
    }

    private boolean tcpConnect(String targetHost, int targetPort) {
        // The default factory checks certificates against the platform's default trust store.
        SocketFactory factory = SSLSocketFactory.getDefault();

        try {
            // creation of the socket is kept separate from the actual tcp connect
            mSocket = (SSLSocket) factory.createSocket();
        } catch (Exception ex) {
            mErrorId = Error.CREATE;
            mErrorMsg = ex.getMessage();
            return false;
        }

        InetSocketAddress connectAddr = null;
        try {
            // An out-of-range port or null host throws here and is reported as RESOLVE. A name
            // that cannot be resolved does not throw here; it fails at connect instead and is
            // reported as CONNECT.
            connectAddr = new InetSocketAddress(targetHost, targetPort);
        } catch (Exception ex) {
            mErrorId = Error.RESOLVE;
            mErrorMsg = ex.getMessage();
            return false;
        }

        try {
            mSocket.connect(connectAddr, 15000);
        } catch (Exception ex) {
            mErrorId = Error.CONNECT;
            mErrorMsg = ex.getMessage();
            return false;
        }

        return true;
    }

    private boolean configureSSL() {
        // Client mode must be set before the handshake. The protocol and suite lists below replace
        // the defaults entirely.
        mSocket.setUseClientMode(true);

        try {
            String tls12[] = {"TLSv1.2"};
            mSocket.setEnabledProtocols(tls12);
        } catch (Exception ex) {
            mErrorId = Error.PROTOCOL;
            mErrorMsg = "TLS 1.2 not supported"; // failure means that TLS 1.2 is not a supported protocol
            return false;
        }

        try {
            String aes[] = {"TLS_RSA_WITH_AES_128_GCM_SHA256", "TLS_RSA_WITH_AES_256_GCM_SHA384"};
            // Only these two RSA key-exchange GCM suites are offered, so the server must accept
            // one of them for the handshake to succeed.
            mSocket.setEnabledCipherSuites(aes);
        } catch (Exception ex) {
            mErrorId = Error.CIPHER;
            mErrorMsg = "AES 128/256 not supported"; // failure means that both AES128/256 are not supported
            return false;
        }
        return true;
    }

    /**
     * Closing the SSL socket also closes the streams taken from it. The fields are not cleared, so
     * a later send fails with WRITE and a later receive fails with READ.
     */
    public void disconnect() {
        if (mSocket == null) {
            return;
        }

        try {
            // best effort: deliberately no closing of input or output streams
            mSocket.close();
        } catch (Exception ex) {
            mErrorId = 0;
            mErrorMsg = "";         // make sure this is returned "", which means OK
        }
    }

    ////
    // io methods
    ////
    public int send(byte[] sendData, int sendLen) {
        if (mOutStream == null) {
            return 0;
        }

        // Writes at most MAX_PACKET_LEN bytes and returns how many were written; e.g. sendLen
        // 20000 writes and returns 16384, and the caller must send the remaining 3616 itself.
        int bytesToWrite = Math.min(sendLen, MAX_PACKET_LEN);

        try {
            mOutStream.write(sendData, 0, bytesToWrite);
        } catch (Exception ex) {
            mErrorId = Error.WRITE;
            mErrorMsg = ex.getMessage();
            return 0;
        }

        return bytesToWrite;
    }

    public int receive(byte[] recvData, int recvOffset, int recvLen) {
        if (mInStream == null) {
            return 0;
        }

        // Loops until exactly recvLen bytes have been placed from recvOffset on, then returns
        // recvLen. End of stream returns 0 and records READ with message "-1". A recvLen of 0 also
        // returns 0 without reading.
        int remain = recvLen;
        try {
            while (remain > 0) {
                int read = mInStream.read(recvData, recvOffset, remain);
                if (read <= 0) {
                    mErrorId = Error.READ;
                    mErrorMsg = String.format("%d", read);
                    return 0;
                }
                remain -= read;
                recvOffset += read;
            }
        } catch (Exception ex) {
            mErrorId = Error.READ;
            mErrorMsg = ex.getMessage();
            return 0;
        }

        return recvLen;
    }

    // reads a whole http response (header plus content-length body) into a single string
    public String receiveHttpResponse() {
        if (mInStream == null) {
            return null;
        }

        // The whole response must fit in 16384 bytes; once the buffer is full the loop stops, even
        // if the body is incomplete.
        byte[] buffer = new byte[MAX_PACKET_LEN];
        int dataPos = 0;
        int remain = buffer.length;
        int hdrEnd = 0;
        int bodyLen = 0;
        int bodyEnd = 0;
        String httpText = null;
        try {
            while (remain > 0) {
                int read = mInStream.read(buffer, dataPos, remain);
                if (read <= 0) {
                    mErrorId = Error.HTTPREAD;
                    mErrorMsg = String.format("%d", read);
                    return null;
                }

                if (bodyEnd == 0) {
                    // data from a previous read has to be searched too, to catch "\r\n\r\n" that was split across 2 reads
                    httpText = new String(buffer, 0, dataPos + read, "UTF-8");
                    hdrEnd = httpText.indexOf("\r\n\r\n");
                    if (hdrEnd != -1) {
                        // hdrEnd becomes the index just past the blank line; a header whose
                        // "\r\n\r\n" starts at 120 gives hdrEnd 124.
                        hdrEnd += 4;
                        String hdr = httpText.substring(0, hdrEnd);
                        // The lookup ignores case because httpHeaderField lowercases the header.
                        // Without a Content-Length, whatever has been read so far is returned.
                        String lenstr = httpHeaderField(hdr, "content-length: ");
                        if (lenstr == null) {
                            return httpText;
                        }

                        try {
                            bodyLen = Integer.parseInt(lenstr);
                        } catch (NumberFormatException ex) {
                            // An unparsable length counts as 0, so the body is taken to end where
                            // the header ends.
                            bodyLen = 0;
                        }
                        // With hdrEnd 124 and length 300, bodyEnd is 424, and reading stops once
                        // 424 or more bytes are in.
                        bodyEnd = hdrEnd + bodyLen;
                    }
                }

                dataPos += read;
                remain -= read;

                if (bodyEnd > 0 && dataPos >= bodyEnd) {
                    break;
                }
            }
        } catch (Exception ex) {
            mErrorId = Error.HTTPREAD;
            mErrorMsg = ex.getMessage();
            return null;
        }

        // Once bodyEnd is set, later reads are not decoded, so the buffer is decoded again. Length
        // counts chars while dataPos counts bytes, so multibyte text also triggers this, and the
        // result is the same text.
        if (httpText.length() < dataPos) {
            try {
                httpText = new String(buffer, 0, dataPos, "UTF-8");
            } catch (Exception ex) {
                mErrorId = Error.HTTPREAD;
                mErrorMsg = ex.getMessage();
                return null;
            }
        }
        return httpText;
    }
    //
    // utilities
    //
    private String httpHeaderField(String httpHeader, String fieldName) {
        // Matches fieldName against the lowercased header, so fieldName must be lowercase and
        // include the colon and space. The value comes back lowercased and runs up to the next
        // CRLF, e.g. "Content-Length: 300\r\n" yields "300".
        String lowerHeader = httpHeader.toLowerCase();
        int fpos = lowerHeader.indexOf(fieldName);
        if (fpos == -1) {
            return null;
        }

        fpos += fieldName.length();
        int fend = lowerHeader.indexOf("\r\n", fpos);
        if (fend == -1) {
            return null;
        }

        return lowerHeader.substring(fpos, fend);
    }

    //
    // constants
    //
    public class Error {
        /**
         * Codes follow the stage that failed: 1 to 3 for socket creation and TCP connect, 4 to 9
         * for TLS setup and streams, 10 to 12 for reads and writes.
         */
        public static final int CREATE = 1;
        public static final int RESOLVE = 2;
        public static final int CONNECT = 3;
        public static final int HANDSHAKE = 4;
        public static final int VERIFY = 5;
        public static final int OUTSTREAM = 6;
        public static final int INSTREAM = 7;
        public static final int PROTOCOL = 8;
        public static final int CIPHER = 9;
        public static final int WRITE = 10;
        public static final int READ = 11;
        public static final int HTTPREAD = 12;
    }
}
