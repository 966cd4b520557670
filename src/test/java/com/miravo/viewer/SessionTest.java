package com.miravo.viewer;

import static com.miravo.viewer.stubs.ViewerStart.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Jobs 4, 5, 8, 9, 14, 15 and 16: connecting to the stand-in and the remote screen. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest extends StandInSession {

    @Test
    public void connectShowsTheRemoteScreen() throws Exception {
        standIn(RED, BLUE);
        launch();
        // The name is percent-encoded in the link and must reach the remote decoded, as logon Zoë.
        openLink(LINK.replace("Ann", "Zo%C3%AB"));
        connect(PASSWORD);
        assertEquals("Connecting to miravo.com", statusText());
        // The logon view is held before the switch so that its last status text can be read after
        // the fragment is removed.
        View logon = MainActivity.sLogonFragment.getView();
        assertTrue(waitFor(() -> screenShown()));
        assertEquals("Please wait while screens are synchronized...",
                ((TextView) logon.findViewById(R.id.statusText)).getText().toString());
        assertFalse(MainActivity.sLogonFragment.isAdded());
        // 0.9 of the height lies below standIn's 40 noise rows; 0.25 and 0.75 of the width fall in
        // the left and right halves.
        assertEquals(RED, pixelAt(0.25f, 0.9f));
        assertEquals(BLUE, pixelAt(0.75f, 0.9f));
        assertTrue(remote.lines().contains("logon Zo\u00EB"));
    }

    @Test
    public void logonErrorsShowOnTheLogonScreen() throws Exception {
        standIn(RED, BLUE);
        launch();
        openLink(LINK);
        connect("wrong");
        assertTrue(waitFor(() -> errorShown()));
        assertEquals("The password is incorrect", text(R.id.errorText));
        // After an error the button reads OK, and pressing it returns to the password field with
        // the button relabelled Connect.
        assertEquals("OK", text(R.id.connectButton));
        click(R.id.connectButton);
        assertTrue(MainActivity.sLogonFragment.getView().findViewById(R.id.passwordEdit).isShown());
        assertEquals("Connect", text(R.id.connectButton));

        click(R.id.closeButton);
        openLink(LINK.replace(GUID, "unknown-remote"));
        connect(PASSWORD);
        assertTrue(waitFor(() -> errorShown()));
        assertEquals("The remote computer is not registered", text(R.id.errorText));

        click(R.id.connectButton);
        // Cancel while connecting returns to Connect, and after settling no error from the
        // cancelled attempt is shown.
        connect(PASSWORD);
        assertEquals("Cancel", text(R.id.connectButton));
        click(R.id.connectButton);
        assertEquals("Connect", text(R.id.connectButton));
        settle();
        assertFalse(errorShown());

        click(R.id.closeButton);
        remote.stop();
        openLink(LINK);
        connect(PASSWORD);
        assertTrue(waitFor(() -> errorShown()));
        assertTrue(text(R.id.errorText), text(R.id.errorText).startsWith("Unable to connect"));
    }

    @Test
    public void assistLinkConnectsAtOnceWithoutAName() throws Exception {
        standIn(RED, BLUE);
        launch();
        // With a=1 and no s the viewer connects without a password being typed.
        openLink("https://appviewer/?g=" + GUID + "&u=Ann&w=acct-1&a=1");
        assertTrue(waitFor(() -> screenShown()));
        assertEquals(RED, pixelAt(0.25f, 0.9f));
    }

    @Test
    public void displayStatesShowTheirTextsAndDim() throws Exception {
        standIn(RED, BLUE).mFirstState = 4; // the screen saver is on before any frame
        connectTo(LINK);
        remote.sendDisplayState(2);
        assertTrue(waitFor(() -> texts().contains("Screen sharing has been paused by the user")));
        remote.sendDisplayState(3);
        assertTrue(waitFor(() -> texts().contains("Please wait for the user to show the screen")));
        remote.sendDisplayState(1);
        assertTrue(waitFor(() -> texts().isEmpty()));
        remote.sendDisplayState(4);
        // States 4 and 5 show no text but must each cut the red channel below two thirds of its
        // previous value, with 5 measured against the already dimmed 4.
        assertTrue(waitFor(() -> Color.red(pixelAt(0.25f, 0.9f)) < Color.red(RED) * 2 / 3));
        int saver = pixelAt(0.25f, 0.9f);
        remote.sendDisplayState(5);
        assertTrue(waitFor(() -> Color.red(pixelAt(0.25f, 0.9f)) < Color.red(saver) * 2 / 3));
        assertTrue(texts().isEmpty());
    }

    @Test
    public void codec2EndsTheLogonWithItsError() throws Exception {
        standIn(RED, BLUE).mCodec2 = true;
        launch();
        openLink(LINK);
        connect(PASSWORD);
        assertTrue(waitFor(() -> errorShown()));
        assertEquals("Codec2 not supported, please update the remote software", text(R.id.errorText));
        // The viewer also sends deactivate after the codec error.
        assertTrue(waitFor(() -> remote.lines().contains("deactivate")));
    }

    @Test
    public void cursorImageAndPositionAreDrawn() throws Exception {
        standIn(RED, BLUE);
        connectTo(LINK);
        // the arrow's white fill, 2 pixels right of and 5 below its hot spot
        assertTrue(waitFor(() -> isWhite(pixelAt(82.5f / 160, 55.5f / 100))));
        remote.moveCursor(20, 20);
        // After the move to (20, 20) the fill shows at the same offset from the new spot, and the
        // old spot is plain blue again.
        assertTrue(waitFor(() -> isWhite(pixelAt(22.5f / 160, 25.5f / 100))));
        assertEquals(BLUE, pixelAt(82.5f / 160, 55.5f / 100));
    }

    @Test
    public void remoteEndsTheSession() throws Exception {
        standIn(RED, BLUE);
        connectTo(LINK);
        remote.endSession();
        assertTrue(waitFor(() -> texts().contains("The remote computer has ended the session")));
        // The remote ending the session also takes the gateway offline.
        assertFalse(MainActivity.sGateway.isOnline());
    }

    @Test
    public void dropReconnectsUntilAttemptsRunOut() throws Exception {
        standIn(RED, BLUE);
        connectTo(LINK);
        remote.dropConnection();
        // A drop leads to a second logon and, once reconnected, no status text, with the picture
        // still drawn.
        assertTrue(waitFor(() -> count("logon Ann") == 2 && texts().isEmpty()));
        assertEquals(BLUE, pixelAt(0.75f, 0.9f));
        settle();

        remote.stop();
        for (int attempt = 1; attempt < 60; attempt++) {
            String text = "Connection has been lost, trying to reconnect (" + attempt + " of 60)";
            assertTrue(text, waitForAttempt(text));
        }
        assertTrue(waitForAttempt("Connection has been lost, please reconnect"));
    }

    /**
     * Waits for a text while the clock moves on 5 s a step: an attempt sets its 30 s timer only
     * once it has failed, which may be after its text shows.
     */
    private static boolean waitForAttempt(String text) {
        return waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            return texts().contains(text);
        });
    }

    @Test
    public void keepAliveEvery30sWhileOnlineSuspendedWhileStopped() throws Exception {
        standIn(RED, BLUE);
        connectTo(LINK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // 30 s on the main looper's clock after connecting gives exactly one keep-alive.
        assertTrue(waitFor(() -> count("keep-alive") == 1));

        ActivityController<MainActivity> controller = controller();
        // While stopped, 30 s pass before counting, and 90 s more must add no keep-alive.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        settle();
        long stopped = count("keep-alive");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        settle();
        assertEquals(stopped, count("keep-alive"));

        // Resuming leads to one more keep-alive.
        controller.restart().resume();
        assertTrue(waitFor(() -> count("keep-alive") == stopped + 1));

        PowerManager power = (PowerManager) MainActivity.getActivity().getSystemService(Context.POWER_SERVICE);
        // Stopping while the device is not interactive takes the gateway offline.
        shadowOf(power).setIsInteractive(false);
        controller.pause().stop();
        assertFalse(MainActivity.sGateway.isOnline());
    }

    /**
     * Near-white: each channel above 240 of 255.
     */
    private static boolean isWhite(int color) {
        return Color.red(color) > 240 && Color.green(color) > 240 && Color.blue(color) > 240;
    }

    private static String text(int id) {
        return ((TextView) MainActivity.sLogonFragment.getView().findViewById(id)).getText().toString();
    }

    /**
     * Clicks a view of the logon screen, then idles once.
     */
    private static void click(int id) {
        MainActivity.sLogonFragment.getView().findViewById(id).performClick();
        idle();
    }
}
