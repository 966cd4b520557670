/*
 * Holds one wire packet in a fixed byte buffer and reads or writes its fields as unsigned
 * little-endian values. Fixed accessors address the 8-byte header at offsets 0 to 7 and the 2-byte
 * data header at offsets 8 and 9. The getNext and setNext methods instead walk one shared cursor,
 * mNextOffset, which callers position with setNextOffset before a run of reads or writes. Bytes,
 * 16-bit and 32-bit values are widened to short, int and long so that their unsigned range
 * survives Java's signed types.
 */
package com.miravo.viewer;

import java.util.Arrays;

public class RdpPacket
{
    /**
     * Byte counts of the body that follows the 8-byte header for each packet kind; for example a
     * logon body is 1+1+4+4+1+16+1+1 = 29 fixed bytes before the user name.
     */
    public final static int ACTIVATE_LEN = 8;
    public final static int CAPS_LEN = 48;
    public final static int COMPRESS_HDR_LEN = 3;
    public final static int DATA_HDR_LEN = 2;
    public final static int DATA_INPUTSYNC_LEN = 2;
    public final static int DATA_KEYBD_LEN = 4;
    public final static int DATA_MOUSE_LEN = 6;
    public final static int DATA_TOOLCMD_LEN = 11;
    public final static int DEACTIVATE_LEN = 2;
    public final static int FRAGMENT_HDR_LEN = 7;
    public final static int HDR_LEN = 8;
    public final static int LOGON_LEN = 29;
    /**
     * Upper bound on a whole packet, header included; it sizes mBuffer and is the limit incoming
     * header lengths are compared against.
     */
    public final static int MAX_PACKET_LEN = 16384;

    /**
     * Allocated at full size for every packet, so small packets carry unused trailing bytes; the
     * header length, not the array length, tells how many bytes are meaningful.
     */
    private byte mBuffer[] = new byte[MAX_PACKET_LEN];

    /**
     * Cursor shared by every getNext and setNext method; each advances it by the bytes it touched.
     * Only the byte-array methods catch an overrun, and the others throw
     * ArrayIndexOutOfBoundsException past the buffer end.
     */
    private int mNextOffset;

    /**
     * Values stored in header byte 0.
     */
    public class HdrType
    {
        public final static int LOGON       = 0x01;
        public final static int CAPS        = 0x02;
        public final static int ACTIVATE    = 0x03;
        public final static int DATA        = 0x04;
        public final static int DEACTIVATE  = 0x05;
        public final static int KEEP_ALIVE  = 0x06;
        public final static int GATEWAY     = 0x07;
    }

    /**
     * Values stored in data-header byte 8 of DATA packets.
     */
    public class DataType
    {
        public final static int SCREEN   = 0x01;
        public final static int CONTROL  = 0x02;
        public final static int CURSOR   = 0x03;
        public final static int INPUT    = 0x04;
        public final static int TOOLS    = 0x08;
        public final static int CTLALTDEL   = 0x0a;
        public final static int ASSIST   = 0x0e;
    }

    public class ScreenType
    {
        public final static int DISPLAY        = 0x01;
        public final static int CODEC1         = 0x02;
        public final static int SWITCH_DISPLAY = 0x03;
        public final static int CODEC2         = 0x04;
    }

    public class CursorType
    {
        public final static int IMAGE     = 0x01;
        public final static int POSITION  = 0x02;
        public final static int CACHED    = 0x03;
    }

    public class InputType
    {
        public final static int KEYBD = 0x01;
        public final static int MOUSE = 0x02;
        public final static int SYNC  = 0x03;
        public final static int RESET = 0x04;
    }

    /**
     * Returns the live array rather than a copy, so writes by the caller or by native code land
     * directly in the packet.
     */
    public byte[] getBuffer()
    {
        return mBuffer;
    }

    /**
     * Arrays.copyOf keeps the first size bytes; a larger size pads with zeros, and a smaller one
     * truncates so that later offsets past the new end throw.
     */
    public void resizeBuffer(int size)
    {
        mBuffer = Arrays.copyOf(mBuffer, size);
    }

    public void setNextOffset(int n)
    {
        mNextOffset = n;
    }

    public int getNextOffset()
    {
        return mNextOffset;
    }

    public short getHdrTypeUbyte()
    {
        return (short) (mBuffer[0] & 0xff);
    }

    public short getHdrVersionUbyte()
    {
        return (short) (mBuffer[1] & 0xff);
    }

    /**
     * Bytes 2 and 3 hold the total packet length including the 8-byte header.
     */
    public int getHdrLenUshort()
    {
        return shortFromLE(2);
    }

    public int getHdrSrcUshort()
    {
        return shortFromLE(4);
    }

    public int getHdrDestUshort()
    {
        return shortFromLE(6);
    }

    public void setHdrTypeUbyte(short t)
    {
        mBuffer[0] = (byte) (t & 0xff);
    }

    public void setHdrVersionUbyte(short t)
    {
        mBuffer[1] = (byte) (t & 0xff);
    }

    public void setHdrLenUshort(int n)
    {
        shortToLE(2, n);
    }

    public void setHdrSrcUshort(int n)
    {
        shortToLE(4, n);
    }

    public void setHdrDestUshort(int n)
    {
        shortToLE(6, n);
    }

    public short getDataTypeUbyte()
    {
        return (short) (mBuffer[8] & 0xff);
    }

    public short getDataFlagsUbyte()
    {
        return (short) (mBuffer[9] & 0xff);
    }

    public void setDataTypeUbyte(short t)
    {
        mBuffer[8] = (byte) (t & 0xff);
    }

    public void setDataFlagsUbyte(short t)
    {
        mBuffer[9] = (byte) (t & 0xff);
    }

    /**
     * Each byte is masked with 0xff before shifting so sign extension cannot set high bits; bytes
     * 0x34 then 0x12 give 0x1234.
     */
    private int shortFromLE(int ofs)
    {
        return (mBuffer[ofs] & 0xff) | ((mBuffer[ofs + 1] & 0xff) << 8);
    }

    /**
     * Only the low 16 bits of n are stored; 0x12345 writes 0x45 and 0x23 and drops the 0x1.
     */
    private void shortToLE(int ofs, int n)
    {
        mBuffer[ofs]     = (byte) (n & 0xff);
        mBuffer[ofs + 1] = (byte) ((n & 0xff00) >> 8);
    }

    /**
     * Returns long because an unsigned 32-bit value such as 0xFFFFFFFF would turn negative in an
     * int.
     */
    private long intFromLE(int ofs)
    {
        return (mBuffer[ofs] & 0xffL) |
               ((mBuffer[ofs + 1] & 0xffL) << 8) |
               ((mBuffer[ofs + 2] & 0xffL) << 16) |
               ((mBuffer[ofs + 3] & 0xffL) << 24);
    }

    /**
     * Writes the low 32 bits of n; any higher bits are discarded.
     */
    private void intToLE(int ofs, long n)
    {
        mBuffer[ofs]     = (byte) (n & 0xffL);
        mBuffer[ofs + 1] = (byte) ((n & 0xff00L) >> 8);
        mBuffer[ofs + 2] = (byte) ((n & 0xff0000L) >> 16);
        mBuffer[ofs + 3] = (byte) ((n & 0xff000000L) >> 24);
    }

    /**
     * Reads at the cursor, then advances it by one.
     */
    public short getNextUbyte()
    {
        return (short) (mBuffer[mNextOffset++] & 0xff);
    }

    public int getNextUshort()
    {
        int n = shortFromLE(mNextOffset);
        mNextOffset += 2;
        return n;
    }

    // Get 4 bytes in little endian format.
    public long getNextUint()
    {
        long n = intFromLE(mNextOffset);
        mNextOffset += 4;
        return n;
    }

    // Get 3 bytes in little endian format.
    public int getNext24bits()
    {
        byte b1 = mBuffer[mNextOffset++];
        byte b2 = mBuffer[mNextOffset++];
        byte b3 = mBuffer[mNextOffset++];
        // The result lies in 0 to 0xFFFFFF and is never negative, because every byte is masked
        // before it is shifted.
        return (b1 & 0xff) | ((b2 & 0xff) << 8) | ((b3 & 0xff) << 16);
    }

    public void setNextUbyte(short b)
    {
        mBuffer[mNextOffset++] = (byte) (b & 0xff);
    }

    public void setNextUshort(int n)
    {
        shortToLE(mNextOffset, n);
        mNextOffset += 2;
    }

    // Set 4 bytes in little endian format.
    public void setNextUint(long n)
    {
        intToLE(mNextOffset, n);
        mNextOffset += 4;
    }

    // Set 3 bytes in little endian format.
    public void setNext24bits(int n)
    {
        mBuffer[mNextOffset++] = (byte) (n & 0xff);
        mBuffer[mNextOffset++] = (byte) ((n & 0xff00) >> 8);
        mBuffer[mNextOffset++] = (byte) ((n & 0xff0000) >> 16);
    }

    /**
     * Copies len bytes from srcBuf at ofs to the cursor. Any arraycopy failure (null array,
     * negative length, range past either end) returns false and leaves the cursor where it was.
     */
    public boolean setNextByteArray(byte[] srcBuf, int ofs, int len)
    {
        try
        {
            System.arraycopy(srcBuf, ofs, mBuffer, mNextOffset, len);
        }
        catch (Exception e)
        {
            return false;
        }

        // The cursor moves only after a successful copy.
        mNextOffset += len;
        return true;
    }

    /**
     * Mirror of setNextByteArray that copies out of the packet; the session readers treat false as
     * a malformed packet.
     */
    public boolean getNextByteArray(byte[] dstBuf, int ofs, int len)
    {
        try
        {
            System.arraycopy(mBuffer, mNextOffset, dstBuf, ofs, len);
        }
        catch (Exception e)
        {
            return false;
        }

        mNextOffset += len;
        return true;
    }
}
