/*
 * Runs the client side of a connection handshake and encodes or decodes the packet for each step,
 * tracking progress in mState. The order the states allow is writeLogonPacket, readLogonPacket (to
 * CAPS, learning the user id), readCapsPacket, writeCapsPacket (to ACTIVATE), readActivatePacket,
 * writeActivatePacket (to DATA); DATA packets follow until readDeactivatePacket sets DEACTIVATE.
 * Each read method refuses a packet whose step does not match mState and validates its header.
 * Data payloads are copied or zlib-inflated into mReadDataBuf by native code, then parsed with the
 * getNextData methods via mNextReadDataOffset.
 */
package com.miravo.viewer;

import android.os.Build;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class RdpSession
{
    /**
     * Version byte written into every outgoing header and required in every incoming one.
     */
    private static final int HDR_VERSION = 64;

    /**
     * Id of the host: the destination of outgoing handshake packets and the first byte of the
     * logon body.
     */
    public static final int HOSTID = 1;
    /**
     * Destination 0xFFFF, accepted by readHeader alongside the session's own user id.
     */
    public static final int MULTICASTID = 65535;

    public class State
    {
        public final static int LOGON       = 1;
        public final static int CAPS        = 2;
        public final static int ACTIVATE    = 3;
        public final static int DATA        = 4;
        public final static int DEACTIVATE  = 5;
    }

    /**
     * Holds a State value; the read methods compare it to their own step, so calling them out of
     * order returns false or 0.
     */
    public int mState;
    /**
     * Zero until readLogonPacket stores the id from the host; readHeader then filters destinations
     * by it, and outgoing caps and activate packets use it as their source.
     */
    public int mUserId;

    /**
     * Set only when the logon reply flag is 0x03.
     */
    public int mAccessDenied;

    public boolean mVer5Host;

    /**
     * Four-byte value taken from the activate packet sent by the host.
     */
    public long mSyncTime;
    /**
     * Four bytes read from the logon reply.
     */
    public long mLocalIp;

    // Buffer used by readDataPacket() and readScreenCodecPacket()
    public byte[] mReadDataBuf;

    // Offset for the other get-data methods.
    private int mNextReadDataOffset;

    /**
     * Filled from the first capability block sent by a version-5 host.
     */
    public class ProtocolCaps
    {
        public long mFlags;
        public long mZlibFlags;
        public long mScreenFlags;
        public long mInputFlags;
        public long mToolFlags;
    }

    public class FileCaps
    {
        public long mFlags;
        public short mMajorVer;
        public short mMinorVer;
        public long mBuild;
    }

    public class SystemCaps
    {
        public long mFlags;
        public short mMajorVer;
        public short mMinorVer;
        public long mBuild;
    }

    public ProtocolCaps mProtocolCaps;
    public FileCaps mFileCaps;
    public SystemCaps mSystemCaps;

    /**
     * The caps objects exist from construction so readCapsPacket can fill them directly.
     */
    public RdpSession()
    {
        mProtocolCaps = new ProtocolCaps();
        mFileCaps = new FileCaps();
        mSystemCaps = new SystemCaps();
    }

    // Returns false when the header is invalid.
    public boolean readHeader(RdpPacket packet)
    {
        // Lengths above the buffer size are rejected before any length-driven copy. Only length,
        // version and destination are checked here, not the type byte.
        if (packet.getHdrLenUshort() > RdpPacket.MAX_PACKET_LEN)
            return false;

        if (packet.getHdrVersionUbyte() != HDR_VERSION)
            return false;

        int dest = packet.getHdrDestUshort();
        // Packets addressed to another user are dropped unless sent to the multicast id.
        if (dest != mUserId && dest != MULTICASTID)
            return false;

        return true;
    }

    /**
     * len must already be the total including the 8-byte header.
     */
    public static void writeHeader(
                RdpPacket packet, int type, int len, int source, int dest)
    {
        packet.setHdrTypeUbyte((short) type);
        packet.setHdrVersionUbyte((short) HDR_VERSION);
        packet.setHdrLenUshort(len);
        packet.setHdrSrcUshort(source);
        packet.setHdrDestUshort(dest);
    }

    /**
     * Body after the header: host id, flags, server id, unique id, compression level, 16-byte
     * device UUID, name length, a zero byte, then the UTF-8 name.
     */
    public RdpPacket writeLogonPacket(String userName, String devId, long serverId,
                                      int invite, short zlibCompressLevel, long uniqueId)
    {
        RdpPacket packet = new RdpPacket();

        packet.setNextOffset(RdpPacket.HDR_LEN);
        packet.setNextUbyte((short) HOSTID);

        // Flags are 0x04 with no invite, 0x05 for any positive invite, and 0x0D when invite is 2.
        short flags = (short) 0x04;
        if (invite > 0)
        {
            flags = (short) 0x05;
            if (invite == 2)
                flags |= 0x08;
        }
        packet.setNextUbyte(flags);

        packet.setNextUint(serverId);
        packet.setNextUint(uniqueId);
        packet.setNextUbyte(zlibCompressLevel);

        // devId must be a UUID string, otherwise UUID.fromString throws IllegalArgumentException.
        UUID uid = UUID.fromString(devId);
        long lsb = uid.getLeastSignificantBits();
        long msb = uid.getMostSignificantBits();

        // The first three UUID fields (32, 16 and 16 bits) go out little-endian through the cursor
        // methods, then the loop writes the last eight bytes most significant first, in their
        // original order.
        packet.setNextUint(msb >> 32);
        packet.setNextUshort((int)((msb >> 16) & 0xffffL));
        packet.setNextUshort((int)(msb & 0xffffL));

        for (int i = 7; i >= 0; i--)
            packet.setNextUbyte((short) ((lsb >> (i * 8)) & 0xffL));

        byte[] stringBytes = userName.getBytes(StandardCharsets.UTF_8);
        // Name length in one byte, followed by a zero byte.
        packet.setNextUbyte((short) stringBytes.length);
        packet.setNextUbyte((short) 0);

        packet.setNextByteArray(stringBytes, 0, stringBytes.length);

        // The header is written last because its length depends on the name size; the source is 0
        // since no user id is assigned yet.
        writeHeader(packet, RdpPacket.HdrType.LOGON,
                    RdpPacket.HDR_LEN + RdpPacket.LOGON_LEN + stringBytes.length, 0, HOSTID);
        mState = State.LOGON;
        return packet;
    }

    // Note: If privilege denied, then mAccessDenied will be filled in and false returned.
    public boolean readLogonPacket(RdpPacket packet)
    {
        if (mState != State.LOGON)
            return false;

        // The user id is read before readHeader because readHeader compares the destination with
        // mUserId; it is the four bytes at HDR_LEN+2, cast from unsigned 32-bit to int.
        packet.setNextOffset(RdpPacket.HDR_LEN + 2);
        mUserId = (int) packet.getNextUint();

        if (!readHeader(packet))
            return false;

        packet.setNextOffset(RdpPacket.HDR_LEN);
        short flag = packet.getNextUbyte();
        // Flag 0x03 means denied: the next byte is stored as the reason and the state stays LOGON.
        if (flag == 0x03)
        {
            mAccessDenied = packet.getNextUbyte();
            return false;
        }

        // Reserved
        packet.getNextUbyte();

        // Unique ID
        packet.getNextUint();

        // After the reserved byte and the four bytes already taken as mUserId, the cursor is at
        // HDR_LEN+6.
        mLocalIp = packet.getNextUint();

        // Only an accepted logon advances the state.
        mState = State.CAPS;
        return true;
    }

    public boolean readCapsPacket(RdpPacket packet)
    {
        if (mState != State.CAPS)
            return false;

        if (!readHeader(packet))
            return false;

        packet.setNextOffset(RdpPacket.HDR_LEN);

        short mode = packet.getNextUbyte();
        /* reserved = */ packet.getNextUbyte();

        // Mode 0x03 marks a version-5 host; any other mode returns true without reading caps,
        // leaving the caps objects as they were.
        mVer5Host = (mode == 0x03);

        if (!mVer5Host)
            return true;

        // Each block starts with a 2-byte length measured from the block start, so baseOfs jumps
        // by it to reach the next block even if the host adds fields not read here. With lengths
        // 22 and 12, the file block starts at 10+22 = 32 and the system block at 44.
        int baseOfs = RdpPacket.HDR_LEN + 2;
        int len = packet.getNextUshort();
        mProtocolCaps.mFlags = packet.getNextUint();
        mProtocolCaps.mZlibFlags = packet.getNextUint();
        mProtocolCaps.mScreenFlags = packet.getNextUint();
        mProtocolCaps.mInputFlags = packet.getNextUint();
        mProtocolCaps.mToolFlags = packet.getNextUint();

        baseOfs += len;
        packet.setNextOffset(baseOfs);
        len = packet.getNextUshort();
        mFileCaps.mFlags = packet.getNextUint();
        mFileCaps.mMajorVer = packet.getNextUbyte();
        mFileCaps.mMinorVer = packet.getNextUbyte();
        mFileCaps.mBuild = packet.getNextUint();

        baseOfs += len;
        packet.setNextOffset(baseOfs);
        len = packet.getNextUshort();
        mSystemCaps.mFlags = packet.getNextUint();
        mSystemCaps.mMajorVer = packet.getNextUbyte();
        mSystemCaps.mMinorVer = packet.getNextUbyte();
        mSystemCaps.mBuild = packet.getNextUint();

        return true;
    }

    // Note: Ver. 5 caps only.
    public RdpPacket writeCapsPacket()
    {
        RdpPacket packet = new RdpPacket();

        packet.setNextOffset(RdpPacket.HDR_LEN);
        packet.setNextUbyte((short) 0x03);  // Ver. 5
        packet.setNextUbyte((short) 0x00);  // Reserved
        // The protocol block length 22 is its 2-byte length plus five 4-byte flags; with two
        // 12-byte version blocks and the 2-byte mode prefix the body is 2+22+12+12 = 48, CAPS_LEN.
        packet.setNextUshort(10 + 4 * 3);

        // Protocol support flags.
        packet.setNextUint(0);

        // Zlib support flags.
        packet.setNextUint(0);
        packet.setNextUint(0);
        packet.setNextUint(0);
        packet.setNextUint(0);

        // Versions are reduced to major and minor, each sent as one byte, so values above 255 keep
        // only their low byte.
        int[] versionTbl = convertMajorMinorVer(MainActivity.sAppVersion);
        packet.setNextUshort(8 + 4);
        packet.setNextUint(0);              // Flags.
        packet.setNextUbyte((short) versionTbl[0]);
        packet.setNextUbyte((short) versionTbl[1]);
        packet.setNextUint(0);              // Build.

        versionTbl = convertMajorMinorVer(Build.VERSION.RELEASE);
        packet.setNextUshort(8 + 4);
        // The system block sends flag 0x04 where the app block sends 0.
        packet.setNextUint(0x04);           // Flags.
        packet.setNextUbyte((short) versionTbl[0]);
        packet.setNextUbyte((short) versionTbl[1]);
        packet.setNextUint(0);              // Build.

        writeHeader(packet, RdpPacket.HdrType.CAPS, RdpPacket.CAPS_LEN + RdpPacket.HDR_LEN, mUserId, HOSTID);
        // Writing caps moves straight to ACTIVATE; readCapsPacket leaves the state alone.
        mState = State.ACTIVATE;
        return packet;
    }
    
    /**
     * Returns {major, minor}, each defaulting to 0: "12.1.3" gives {12, 1}, "14" gives {14, 0},
     * and a string starting with a dot gives {0, 0}.
     */
    int[] convertMajorMinorVer(String verStr)
    {
        int[] tbl = new int[2];
        // The do-while(false) lets the leading-dot case break straight to the return.
        do
        {
            int idx = verStr.indexOf('.');
            if (idx == 0)
                break;
            int end = verStr.indexOf('.', idx + 1);
                
            try
            {
                String major = idx == -1 ? verStr : verStr.substring(0, idx);
                String minor = idx == -1 ? "0" : verStr.substring(idx + 1, end == -1 ? verStr.length() : end);
                
                // A parse failure is swallowed after any field already set, so "5.x" gives {5, 0}.
                tbl[0] = Integer.parseInt(major);
                tbl[1] = Integer.parseInt(minor);
            }
            catch (Exception x)
            {}
        }
        while (false);
        
        return tbl;
    }

    public boolean readActivatePacket(RdpPacket packet)
    {
        if (mState != State.ACTIVATE)
            return false;
        if (!readHeader(packet))
            return false;

        packet.setNextOffset(RdpPacket.HDR_LEN);
        packet.getNextUbyte();
        packet.getNextUbyte();
        // Two bytes are skipped, then the host's 32-bit time value is kept.
        mSyncTime = packet.getNextUint();

        return true;
    }

    public RdpPacket writeActivatePacket()
    {
        RdpPacket packet = new RdpPacket();

        packet.setNextOffset(RdpPacket.HDR_LEN);
        packet.setNextUbyte((short) 0x00);
        packet.setNextUbyte((short) 0x00);
        // Uptime in milliseconds, of which setNextUint keeps the low 32 bits.
        packet.setNextUint(SystemClock.uptimeMillis());
        // Body is 2+4+2 = 8 bytes, ACTIVATE_LEN.
        packet.setNextUshort(0);

        writeHeader(packet, RdpPacket.HdrType.ACTIVATE, RdpPacket.ACTIVATE_LEN + RdpPacket.HDR_LEN,
                    mUserId, HOSTID);
        // From here the session accepts data packets.
        mState = State.DATA;
        return packet;
    }

    // Returns the data type of a non-codec packet when successful, 0 otherwise.
    public short readDataPacket(RdpPacket packet)
    {
        if (mState != State.DATA)
            return 0;
        if (!readHeader(packet))
            return 0;

        // Flag 0x02 marks a codec packet, left to readScreenCodecPacket; flag 0x01 marks a zlib
        // payload preceded by a 3-byte uncompressed length.
        short flags = packet.getDataFlagsUbyte();
        if ((flags & 0x02) > 0)
            return 0;

        // Payload size is the header length minus the 8-byte header and 2-byte data header.
        int packetLen = packet.getHdrLenUshort() - RdpPacket.HDR_LEN - RdpPacket.DATA_HDR_LEN;
        packet.setNextOffset(RdpPacket.HDR_LEN + RdpPacket.DATA_HDR_LEN);

        if ((flags & 0x01) > 0)
        {
            packetLen -= RdpPacket.COMPRESS_HDR_LEN;
            int newLen = packet.getNext24bits();
            // Keeps the native call inside the packet array; a header length too short for the
            // headers makes packetLen negative, which fitsInBuffer rejects.
            if (!fitsInBuffer(packet.getBuffer(), packet.getNextOffset(), packetLen))
                return 0;
            // The buffer is reused across packets and only grows, sized here from the sender's
            // uncompressed length.
            if (mReadDataBuf == null || mReadDataBuf.length < newLen)
                mReadDataBuf = new byte[newLen];

            // A result of 0 or less counts as failure; the inflated length is not kept, as callers
            // parse by offset.
            if (zlibDecompress(packet.getBuffer(), packet.getNextOffset(), packetLen, mReadDataBuf, 0) <= 0)
                return 0;
        }
        else
        {
            if (packetLen < 0)
                return 0;
            if (mReadDataBuf == null || mReadDataBuf.length < packetLen)
                mReadDataBuf = new byte[packetLen];
            if (!packet.getNextByteArray(mReadDataBuf, 0, packetLen))
                return 0;
        }

        // Resets the data cursor so the getNextData methods start at the payload start.
        mNextReadDataOffset = 0;
        return packet.getDataTypeUbyte();
    }

    // Returns the data type of a codec packet when successful, 0 otherwise.
    public short readScreenCodecPacket(RdpPacket packet)
    {
        if (mState != State.DATA)
            return 0;
        if (!readHeader(packet))
            return 0;

        short flags = packet.getDataFlagsUbyte();
        if ((flags & 0x02) == 0)
            return 0;

        packet.setNextOffset(RdpPacket.HDR_LEN + RdpPacket.DATA_HDR_LEN);
        // After the data header a codec packet has a 3-byte length and a 4-byte field that is
        // skipped, then, if compressed, a 3-byte uncompressed length.
        int packetLen = packet.getNext24bits();
        packet.getNextUint();

        int uncompressLen;
        if ((flags & 0x01) > 0)
            uncompressLen = packet.getNext24bits();
        else
            uncompressLen = packetLen;

        // Sized from the uncompressed length when compressed, otherwise from packetLen.
        if (mReadDataBuf == null || mReadDataBuf.length < uncompressLen)
            mReadDataBuf = new byte[uncompressLen];

        if ((flags & 0x01) > 0)
        {
            // packetLen is reduced by the 3-byte uncompressed-length field before serving as the
            // compressed input size.
            packetLen -= RdpPacket.COMPRESS_HDR_LEN;
            if (!fitsInBuffer(packet.getBuffer(), packet.getNextOffset(), packetLen))
                return 0;
            if (zlibDecompress(packet.getBuffer(), packet.getNextOffset(), packetLen, mReadDataBuf, 0) <= 0)
                return 0;
        }
        else
        {
            // Copies the payload as sent; false if that length runs past the packet array.
            if (!packet.getNextByteArray(mReadDataBuf, 0, uncompressLen))
                return 0;
        }

        mNextReadDataOffset = 0;
        return packet.getDataTypeUbyte();
    }

    public RdpPacket writeDataPacket(byte[] srcBuf, int len, short dataType,
                                     boolean allowCompress, int source, int dest)
    {
        // The size is computed as if uncompressed, so the limit test applies to the raw payload;
        // with compression allowed the largest len is 16384-13 = 16371.
        int updateLen = RdpPacket.HDR_LEN + RdpPacket.DATA_HDR_LEN + len;
        if (allowCompress)
            updateLen += RdpPacket.COMPRESS_HDR_LEN;

        if (updateLen > RdpPacket.MAX_PACKET_LEN)
            return null;

        RdpPacket packet = new RdpPacket();

        boolean compress = allowCompress;
        packet.setNextOffset(RdpPacket.HDR_LEN + RdpPacket.DATA_HDR_LEN);

        if (compress)
        {
            // Placeholder for the uncompressed length; the compressor writes right after it, at
            // offset 13.
            packet.setNext24bits(0);

            int compressedLen = zlibCompress(srcBuf, 0, len, packet.getBuffer(), packet.getNextOffset());
            if (compressedLen <= 0)
            {
                compress = false;
                // Falling back to raw drops the 3 reserved bytes from the length, and the rewind
                // lets the raw copy overwrite the placeholder.
                updateLen -= RdpPacket.COMPRESS_HDR_LEN;
                // Raw data goes right after the data header.
                packet.setNextOffset(RdpPacket.HDR_LEN + RdpPacket.DATA_HDR_LEN);
            }
            else
            {
                packet.setNextOffset(RdpPacket.HDR_LEN + RdpPacket.DATA_HDR_LEN);
                // Rewinds to fill the placeholder with the real length; the compressed bytes after
                // it stay in place.
                packet.setNext24bits(len);
                // Swaps raw size for compressed size: len 1000 compressed to 400 gives
                // 8+2+3+1000-600 = 413.
                updateLen -= (len - compressedLen);
            }
        }

        if (!compress)
            packet.setNextByteArray(srcBuf, 0, len);

        // Header and data header come after the body because the final length and flag are known
        // only now.
        writeHeader(packet, RdpPacket.HdrType.DATA, updateLen, source, dest);
        packet.setDataTypeUbyte(dataType);

        // Add compression flag if needed.
        short flag = (short) (compress ? 0x01 : 0x00);
        // Only the compression bit is set; this method never sets codec flag 0x02.
        packet.setDataFlagsUbyte(flag);
        return packet;
    }

    public boolean readDeactivatePacket(RdpPacket packet)
    {
        if (mState != State.DATA)
            return false;
        if (!readHeader(packet))
            return false;

        packet.setNextOffset(RdpPacket.HDR_LEN);
        // A deactivate naming this user or the multicast id ends the session; one naming another
        // user returns true without changing state.
        int newUserId = packet.getNextUshort();
        if (newUserId == mUserId || newUserId == MULTICASTID)
            mState = State.DEACTIVATE;

        return true;
    }

    /**
     * Static, so it needs no session; the user id serves as both body and source.
     */
    public static RdpPacket writeDeactivatePacket(int userId)
    {
        RdpPacket packet = new RdpPacket();
        packet.setNextOffset(RdpPacket.HDR_LEN);
        packet.setNextUshort(userId);

        writeHeader(packet, RdpPacket.HdrType.DEACTIVATE,
                    RdpPacket.DEACTIVATE_LEN + RdpPacket.HDR_LEN, userId, HOSTID);
        return packet;
    }

    public int getNextReadDataOffset()
    {
        return mNextReadDataOffset;
    }

    public void setNextReadDataOffset(int n)
    {
        mNextReadDataOffset = n;
    }

    /**
     * These read from mReadDataBuf at mNextReadDataOffset and advance it; only the array end
     * bounds them, not the payload length.
     */
    public short getNextDataUbyte()
    {
        return (short) (mReadDataBuf[mNextReadDataOffset++] & 0xff);
    }

    public int getNextDataUshort()
    {
        byte b1 = mReadDataBuf[mNextReadDataOffset++];
        byte b2 = mReadDataBuf[mNextReadDataOffset++];
        return (b1 & 0xff) | ((b2 & 0xff) << 8);
    }

    public long getNextDataUint()
    {
        byte b1 = mReadDataBuf[mNextReadDataOffset++];
        byte b2 = mReadDataBuf[mNextReadDataOffset++];
        byte b3 = mReadDataBuf[mNextReadDataOffset++];
        byte b4 = mReadDataBuf[mNextReadDataOffset++];
        return (b1 & 0xffL) |
               ((b2 & 0xffL) << 8) |
               ((b3 & 0xffL) << 16) |
               ((b4 & 0xffL) << 24);
    }

    /**
     * Static writers into a caller's buffer at a given offset, with no cursor, using the
     * little-endian layout the readers expect.
     */
    public static void setNextDataUbyte(short n, byte[] buf, int ofs)
    {
        buf[ofs] = (byte) (n & 0xff);
    }

    public static void setNextDataUshort(int n, byte[] buf, int ofs)
    {
        buf[ofs]     = (byte) (n & 0xff);
        buf[ofs + 1] = (byte) ((n & 0xff00) >> 8);
    }

    public static void setNextDataUint(long n, byte[] buf, int ofs)
    {
        buf[ofs]     = (byte) (n & 0xffL);
        buf[ofs + 1] = (byte) ((n & 0xff00L) >> 8);
        buf[ofs + 2] = (byte) ((n & 0xff0000L) >> 16);
        buf[ofs + 3] = (byte) ((n & 0xff000000L) >> 24);
    }

    public byte[] getReadDataBuf()
    {
        return mReadDataBuf;
    }

    /**
     * Compares len with buf.length - ofs instead of adding ofs + len, so no int overflow occurs;
     * for a 16384-byte buffer and ofs 13, len 16371 passes and 16372 fails.
     */
    private static boolean fitsInBuffer(byte[] buf, int ofs, int len)
    {
        return buf != null && ofs >= 0 && len >= 0 && ofs <= buf.length && len <= buf.length - ofs;
    }

    /**
     * Callers use the compress result as the output size and treat 0 or less from either method as
     * failure.
     */
    public native int zlibCompress(byte[] srcBuf, int srcOfs, int uncompressLen, byte[] destBuf, int destOfs);
    public native int zlibDecompress(byte[] srcBuf, int srcOfs, int packetLen, byte[] destBuf, int destOfs);

    static {
        // Runs once at class initialization; if the library cannot be loaded, UnsatisfiedLinkError
        // is thrown then.
        System.loadLibrary("miravo-jni");
    }
}
