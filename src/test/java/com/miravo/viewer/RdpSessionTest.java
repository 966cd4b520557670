/*
 * Checks RdpSession's logon, data and deactivate readers on packets built in the test, with each
 * session first put into the logon state by loggingOn.
 */
package com.miravo.viewer;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The session rules that jobs 4 and 14 rest on: logon replies and deactivates. */
@RunWith(RobolectricTestRunner.class)
public class RdpSessionTest {

    /**
     * Writes the body bytes after the header space, then the header: the given type and
     * destination, source HOSTID and always a length of HDR_LEN + 10.
     */
    private static RdpPacket reply(int type, int dest, int... body) {
        RdpPacket packet = new RdpPacket();
        packet.setNextOffset(RdpPacket.HDR_LEN);
        for (int b : body) packet.setNextUbyte((short) b);
        RdpSession.writeHeader(packet, type, RdpPacket.HDR_LEN + 10, RdpSession.HOSTID, dest);
        return packet;
    }

    private static RdpSession loggingOn() {
        RdpSession session = new RdpSession();
        session.writeLogonPacket("Ann", "6f1c1d2e-0000-4000-8000-0123456789ab", 42, 0, (short) 5, 0);
        return session;
    }

    @Test
    public void logonReplyIsDeniedRejectedOrAccepted() {
        RdpSession session = loggingOn();
        // A logon reply sent to MULTICASTID is a denial: with body 3, 4 the session keeps 4 in
        // mAccessDenied and stays in LOGON.
        assertFalse(session.readLogonPacket(reply(1, RdpSession.MULTICASTID, 3, 4)));
        assertEquals(4, session.mAccessDenied);
        assertEquals(RdpSession.State.LOGON, session.mState);

        session = loggingOn();
        // The same body is refused when addressed to 8 and accepted when addressed to 7, which
        // becomes mUserId and moves the session to CAPS.
        assertFalse(session.readLogonPacket(reply(1, 8, 0, 0, 7, 0, 0, 0)));
        assertTrue(session.readLogonPacket(reply(1, 7, 0, 0, 7, 0, 0, 0)));
        assertEquals(7, session.mUserId);
        assertEquals(RdpSession.State.CAPS, session.mState);
    }

    @Test
    public void compressedDataReadsBackWhole() {
        RdpSession session = loggingOn();
        session.readLogonPacket(reply(1, 7, 0, 0, 7, 0, 0, 0));
        session.mState = RdpSession.State.DATA;
        byte[] data = "abcdefgh".repeat(100).getBytes();
        // 800 compressed bytes read back whole, and the reader returns the 4 given to the writer.
        assertEquals(4, session.readDataPacket(session.writeDataPacket(data, data.length, (short) 4, true, 7, 7)));
        assertArrayEquals(data, java.util.Arrays.copyOf(session.mReadDataBuf, data.length));
    }

    @Test
    public void deactivateEndsOnlyThisViewersSession() {
        RdpSession session = loggingOn();
        session.readLogonPacket(reply(1, 7, 0, 0, 7, 0, 0, 0));
        session.mState = RdpSession.State.DATA;
        // Both deactivates are read, but only the one naming user 7, this session's id, ends the
        // session.
        assertTrue(session.readDeactivatePacket(reply(5, 7, 9, 0)));
        assertEquals(RdpSession.State.DATA, session.mState);
        assertTrue(session.readDeactivatePacket(reply(5, 7, 7, 0)));
        assertEquals(RdpSession.State.DEACTIVATE, session.mState);
    }
}
