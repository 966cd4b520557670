package com.miravo.viewer.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.miravo.viewer.MainActivity;
import com.miravo.viewer.R;
import com.miravo.viewer.ScreenView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The start: runs MainActivity under Robolectric against the stand-ins, as README's start command
 * (mvn -q test -Dtest=ViewerStart). It does the web login page's part, follows a viewer link, types
 * the password, taps Connect, prints what each screen shows, saves a PNG of the window to target/,
 * taps the screen, types a key and ends the session. Settings, as system properties:
 * viewer.password (typed, default "secret"), viewer.remotePassword (the stand-in's, "secret"),
 * viewer.screen (the stand-in's screen image, stubs/screen.png).
 * Its static helpers are how the tests drive the app too: as the page and a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerStart {
    public static final String GUID = "2f6c0a54-remote";

    @Test
    public void start() throws Exception {
        RemoteStandIn remote = new RemoteStandIn(GUID, "Office-PC", System.getProperty("viewer.remotePassword", "secret"),
                new File(System.getProperty("viewer.screen", "stubs/screen.png")));
        remote.start();
        try {
            launch();
            WebView web = webView();
            System.out.println("web page: " + shadowOf(web).getLastLoadedUrl());
            System.out.println("user agent: " + web.getSettings().getUserAgentString());
            savePng(new File("target/start-web.png"));

            openLink("https://appviewer/?g=" + GUID + "&s=Office-PC&u=Ann&w=acct-1");
            System.out.println("logon screen: " + texts());
            savePng(new File("target/start-logon.png"));
            connect(System.getProperty("viewer.password", "secret"));
            String last = "";
            for (int i = 0; i < 1500 && !screenShown() && !errorShown(); i++) {
                idle();
                String now = statusText();
                if (!now.equals(last)) System.out.println("status: " + (last = now));
            }
            if (!screenShown()) {
                System.out.println("logon screen: " + texts());
                return;
            }
            waitFor(() -> remote.lines().contains("sync"));
            ScreenView screen = MainActivity.sScreenFragment.screenView();
            System.out.println("remote screen: " + screen.width() + "x" + screen.height() + " frame, texts " + texts());
            savePng(new File("target/start-screen.png"));
            System.out.println("saved target/start-screen.png");

            tap(screen, 40, 30);
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
            waitFor(() -> remote.lines().contains("key up 65") && remote.lines().stream().anyMatch(l -> l.startsWith("left up")));

            MainActivity.sScreenFragment.toolbar().onMenuItemClick(menuItem(R.id.endItem));
            waitFor(() -> MainActivity.sWebFragment.isVisible());
            System.out.println("after End Session: " + texts());
            waitFor(() -> remote.lines().contains("deactivate"));
            System.out.println("the stand-in received:");
            for (String line : remote.lines()) System.out.println("  " + line);
        } finally {
            finish();
            remote.stop();
        }
    }

    private static ActivityController<MainActivity> sController;

    public static ActivityController<MainActivity> launch() {
        AndroidKeyStoreStandIn.install();
        return sController = Robolectric.buildActivity(MainActivity.class).setup();
    }

    public static ActivityController<MainActivity> controller() {
        return sController;
    }

    /** Ends what the last launch left running: the gateway, the session thread, the activity. */
    public static void finish() {
        if (MainActivity.sGateway != null) MainActivity.sGateway.shutdown();
        if (MainActivity.sScreenFragment != null) MainActivity.sScreenFragment.shutdown();
        if (sController != null) sController.pause().stop().destroy();
        sController = null;
    }

    public static WebView webView() {
        return MainActivity.getActivity().findViewById(R.id.web_view);
    }

    /** The page's link, handed to the WebView's client as the page would. */
    public static boolean openLink(String url) {
        WebView web = webView();
        boolean handled = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        idle();
        return handled;
    }

    /** Types the password on the logon screen and taps Connect. */
    public static void connect(String password) {
        View logon = MainActivity.sLogonFragment.getView();
        ((TextView) logon.findViewById(R.id.passwordEdit)).setText(password);
        logon.findViewById(R.id.connectButton).performClick();
        idle();
    }

    public static String statusText() {
        View logon = MainActivity.sLogonFragment.getView();
        return logon == null ? "" : ((TextView) logon.findViewById(R.id.statusText)).getText().toString();
    }

    public static boolean errorShown() {
        return MainActivity.sLogonFragment.getView() != null
                && MainActivity.sLogonFragment.getView().findViewById(R.id.errorText).isShown();
    }

    public static boolean screenShown() {
        return MainActivity.sScreenFragment != null && MainActivity.sScreenFragment.isVisible();
    }

    /** Runs what is due on the main thread, lets a few milliseconds of its clock pass for frames. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Idles the main thread until the condition holds, 15 s at most; returns the condition. */
    public static boolean waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) idle();
        return condition.getAsBoolean();
    }

    public static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    public static MenuItem menuItem(int id) {
        Menu menu = new PopupMenu(MainActivity.getActivity(), webView()).getMenu();
        return menu.add(Menu.NONE, id, Menu.NONE, "");
    }

    /** The texts of the visible text views in the window, in layout order. */
    public static List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(MainActivity.getActivity().getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    public static void savePng(File file) throws IOException {
        View root = MainActivity.getActivity().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
