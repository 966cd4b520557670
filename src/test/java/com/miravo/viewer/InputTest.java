package com.miravo.viewer;

import static com.miravo.viewer.stubs.ViewerStart.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Jobs 10, 11, 12, 13 and 17 (remote screen): input, toolbar and monitors over the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InputTest extends StandInSession {

    @Test
    public void mouseTapLongPressWheelAndHoverReachTheRemote() throws Exception {
        standIn(RED, BLUE);
        connectTo(LINK);
        ScreenView screen = MainActivity.sScreenFragment.screenView();
        // The tap is given in view coordinates but the remote reports frame coordinates, so the
        // expected point is built with frameX and frameY.
        String point = frameX(screen, 40) + "," + frameY(screen, 30);
        tap(screen, 40, 30);
        assertTrue(waitFor(() -> remote.lines().containsAll(Arrays.asList("left down " + point, "left up " + point))));

        // Idling the main looper for a second between down and up, with the up stamped 1000 ms
        // later, makes this press a long one; it must arrive as a right click at the same point.
        long now = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 40, 30, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, 40, 30, 0));
        assertTrue(waitFor(() -> remote.lines().containsAll(Arrays.asList("right down " + point, "right up " + point))));

        // A scroll of -1 is expected as wheel -120 on this host; the Mac host test expects wheel 1
        // for +1.
        screen.dispatchGenericMotionEvent(mouse(MotionEvent.ACTION_SCROLL, 0, 0, -1f));
        assertTrue(waitFor(() -> remote.lines().contains("wheel -120")));

        screen.dispatchGenericMotionEvent(mouse(MotionEvent.ACTION_HOVER_MOVE, 200, 100, 0));
        String moved = "mouse move " + frameX(screen, 200) + "," + frameY(screen, 100);
        // Checked before any wait: the move must not be sent while the event is dispatched, only
        // afterwards.
        assertFalse(remote.lines().contains(moved));
        assertTrue(waitFor(() -> remote.lines().contains(moved)));
    }

    @Test
    public void keysFromHardwareSoftKeyboardAndKeyRows() throws Exception {
        standIn(RED, BLUE);
        connectTo(LINK);
        ScreenView screen = MainActivity.sScreenFragment.screenView();
        // Key events sent straight to the view reach the remote as code 65 for A, on both down and
        // up.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        assertTrue(waitFor(() -> remote.lines().containsAll(Arrays.asList("key down 65", "key up 65"))));

        find(R.id.keyboardButton).performClick();
        assertTrue(find(R.id.desktopkeysLayout).isShown());
        InputConnection input = MainActivity.sScreenFragment.inputCursor().onCreateInputConnection(new EditorInfo());
        // Each committed character is sent as its own key: upper-case A is wrapped in 16 down and
        // up, while b goes out bare as 66, the upper-case letter's code.
        input.commitText("Ab", 1);
        assertTrue(waitForLines("key down 16", "key down 65", "key up 65", "key up 16", "key down 66", "key up 66"));

        // Ctrl applies to the next key only: c is sent inside 17 down and up, the Enter (13) after
        // it is not, and the button is deselected.
        find(R.id.ctrlButton).performClick();
        assertTrue(find(R.id.ctrlButton).isSelected());
        input.commitText("c", 1);
        input.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertTrue(waitForLines("key down 17", "key down 67", "key up 67", "key up 17", "key down 13", "key up 13"));
        assertFalse(find(R.id.ctrlButton).isSelected());

        // Fn swaps the desktop key row for the function key row, whose F5 key reaches the remote
        // as 116.
        find(R.id.fnButton).performClick();
        assertTrue(find(R.id.functionkeysLayout).isShown());
        assertFalse(find(R.id.desktopkeysLayout).isShown());
        find(R.id.f5Button).performClick();
        assertTrue(waitForLines("key down 116", "key up 116"));
    }

    @Test
    public void macHostReadsOptCmdSendsSingleWheelStepsAndOffersNoCad() throws Exception {
        standIn(RED, BLUE).mMacHost = true;
        connectTo(LINK);
        assertTrue(waitFor(() -> "Opt".equals(((Button) find(R.id.winButton)).getText().toString())));
        assertEquals("Cmd", ((Button) find(R.id.altButton)).getText().toString());
        MainActivity.sScreenFragment.screenView().dispatchGenericMotionEvent(mouse(MotionEvent.ACTION_SCROLL, 0, 0, 1f));
        assertTrue(waitFor(() -> remote.lines().contains("wheel 1")));
        assertFalse(MainActivity.sScreenFragment.toolbar().mCadEnabled);
    }

    @Test
    public void toolbarMenuSendsCadAndEndsTheSession() throws Exception {
        standIn(RED, BLUE);
        connectTo(LINK);
        Toolbar toolbar = MainActivity.sScreenFragment.toolbar();
        // Ctrl+Alt+Del is offered only once the remote enables it, so the test waits before
        // clicking; sendToolsCaps(false) withdraws it again.
        assertTrue(waitFor(() -> toolbar.mCadEnabled));
        assertTrue(toolbar.onMenuItemClick(menuItem(R.id.cadItem)));
        assertTrue(waitFor(() -> remote.lines().contains("ctrl+alt+del")));
        remote.sendToolsCaps(false);
        assertTrue(waitFor(() -> !toolbar.mCadEnabled));

        View toolbarView = find(R.id.toolbarLayout);
        assertTrue(toolbarView.isShown());
        // Ending from the menu must send deactivate, bring back the web page and hide the toolbar;
        // the settle then checks that this local end is not reported as the remote ending the
        // session.
        assertTrue(toolbar.onMenuItemClick(menuItem(R.id.endItem)));
        idle();
        assertTrue(remote.lines().contains("deactivate"));
        assertTrue(MainActivity.sWebFragment.isVisible());
        assertEquals(View.GONE, toolbarView.getVisibility());
        settle();
        assertFalse(texts().contains("The remote computer has ended the session"));
    }

    @Test
    public void monitorButtonsSwitchTheRemoteMonitor() throws Exception {
        // Three colour pairs make three monitors, so three monitor buttons show and the fourth
        // stays hidden.
        standIn(RED, RED, GREEN, GREEN, YELLOW, YELLOW);
        connectTo(LINK);
        ImageButton first = (ImageButton) find(R.id.mon1Button), second = (ImageButton) find(R.id.mon2Button);
        assertTrue(waitFor(() -> find(R.id.mon3Button).isShown()));
        assertFalse(find(R.id.mon4Button).isShown());
        // The first button starts selected, so its colour is taken as the selected look and the
        // second's as the plain look.
        int selected = drawnColour(first), plain = drawnColour(second);
        assertNotEquals(selected, plain);

        second.performClick();
        assertTrue(waitFor(() -> remote.lines().contains("switch monitor 256")));
        // 0.9 of the height lies below the 40 noise rows of 100 that standIn draws, and 0.25 of
        // the width falls in the left half, where the second monitor is green.
        assertTrue(waitFor(() -> pixelAt(0.25f, 0.9f) == GREEN));
        assertTrue(waitFor(() -> drawnColour(second) == selected && drawnColour(first) == plain));
    }

    @Test
    public void backEndsTheSessionOnTheRemoteScreen() throws Exception {
        standIn(RED, BLUE);
        connectTo(LINK);
        MainActivity.getActivity().onBackPressed();
        idle();
        assertTrue(remote.lines().contains("deactivate"));
        assertTrue(MainActivity.sWebFragment.isVisible());
        assertFalse(MainActivity.sScreenFragment.isAdded());
        settle();
        assertFalse(texts().contains("The remote computer has ended the session"));
        // the screen's mouse timer stopped with its view: nothing is left due on the main thread
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    /**
     * Passes only once the lines appear consecutively and in this order in a copy of the remote's
     * lines; the same lines split by others do not count.
     */
    private boolean waitForLines(String... lines) {
        List<String> expected = Arrays.asList(lines);
        return waitFor(() -> Collections.indexOfSubList(new ArrayList<>(remote.lines()), expected) >= 0);
    }

    private static View find(int id) {
        return MainActivity.getActivity().findViewById(id);
    }

    /**
     * Scales a view x by screen.width() over the view width, adding half the view width so the
     * division rounds to nearest: with 160 over 480, x 40 gives (6400 + 240) / 480 = 13.
     */
    private static int frameX(ScreenView screen, int x) {
        return (x * screen.width() + screen.getWidth() / 2) / screen.getWidth();
    }

    private static int frameY(ScreenView screen, int y) {
        return (y * screen.height() + screen.getHeight() / 2) / screen.getHeight();
    }

    /**
     * Paints only the button's image drawable into a 48 by 48 bitmap and reads one fixed pixel, so
     * the button background plays no part.
     */
    private static int drawnColour(ImageButton button) {
        Drawable drawable = button.getDrawable();
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 48, 48);
        drawable.draw(new Canvas(bitmap));
        return bitmap.getPixel(6, 20);
    }

    /**
     * A one-pointer event with mouse tool type and mouse source for dispatchGenericMotionEvent;
     * the scroll value rides on the vertical scroll axis.
     */
    private static MotionEvent mouse(int action, float x, float y, float scroll) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = x;
        coords.y = y;
        coords.setAxisValue(MotionEvent.AXIS_VSCROLL, scroll);
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, 1, new MotionEvent.PointerProperties[] {properties},
                new MotionEvent.PointerCoords[] {coords}, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0);
    }
}
