/*
 * Checks the start web page and the logon screen it leads to. This covers the login URL and user
 * agent and the credentials bridge offered to the page. It also covers which links open the logon
 * screen or an alert, saving and deleting a remote's password from the gear menu, and the ways
 * back to the web page. The activity is started with launch and ended after each test with finish.
 */
package com.miravo.viewer;

import static com.miravo.viewer.stubs.ViewerStart.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;

/** Jobs 1, 2, 3, 6, 7, 17 (logon screen) and 18: the web page and the logon screen. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
    @After
    public void tearDown() { finish(); }

    private static final String LINK = "https://appviewer/?g=" + GUID + "&s=Office-PC&u=Ann&w=acct-1";

    @Test
    public void startShowsLoginPageWithKeptDeviceId() {
        ActivityController<MainActivity> controller = launch();
        WebView web = webView();
        String url = shadowOf(web).getLastLoadedUrl();
        // The login page carries a 36-character id of hex digits and dashes, and the user agent
        // ends with the viewer tag.
        assertTrue(url, url.matches("https://m\\.viewerco\\.example/login\\.aspx\\?id=[0-9a-f-]{36}"));
        assertTrue(web.getSettings().getUserAgentString().endsWith(" dmandroidviewer/5.0"));

        // Recreating the activity loads the same URL, so the id is kept.
        controller.recreate();
        assertEquals(url, shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void credentialsBridgeAnswersOnlyTheHttpsHomePage() throws Exception {
        launch();
        WebView web = webView();
        // The bridge is fetched by the name the page sees and its methods are called by
        // reflection; the WebViewClient's onPageStarted sets which page it answers for.
        Object bridge = shadowOf(web).getJavascriptInterface("dmAndroidViewer");
        pageStarted(web, "https://m.viewerco.example/login.aspx");
        call(bridge, "saveCreds", "ann", "pw1");
        assertEquals("ann,pw1", call(bridge, "getCreds"));

        // On plain http of the same host or on another host, getCreds gives an empty string, and
        // the saves and deletes there change nothing, as the read on the https home page shows.
        for (String other : new String[] {"http://m.viewerco.example/login.aspx", "https://evil.example/"}) {
            pageStarted(web, other);
            assertEquals("", call(bridge, "getCreds"));
            call(bridge, "saveCreds", "eve", "pw2");
            call(bridge, "deleteCreds");
        }
        pageStarted(web, "https://m.viewerco.example/home");
        assertEquals("ann,pw1", call(bridge, "getCreds"));
        // A password over 32 characters is not saved, and the earlier pair stays.
        call(bridge, "saveCreds", "ann", "this-password-is-longer-than-32-chars");
        assertEquals("ann,pw1", call(bridge, "getCreds"));
        call(bridge, "deleteCreds");
        assertEquals("", call(bridge, "getCreds"));
    }

    @Test
    public void viewerLinkOpensLogonScreenOrTheAlert() {
        launch();
        // A link that is not a viewer link is refused; a viewer link is taken even when it only
        // leads to an alert, as here without u=.
        assertFalse(openLink("https://m.viewerco.example/other"));
        assertTrue(openLink(LINK.replace("&u=Ann", "")));
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals("user missing in android connect parameters",
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertFalse(MainActivity.sWebFragment.isHidden());
        assertTrue(openLink(LINK + "&a=x"));
        assertEquals("assist invalid in android connect parameters",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        controller().recreate();

        // A valid link opens the logon screen titled with the s name and hides the web page; after
        // recreating, the web page shows again.
        assertTrue(openLink(LINK));
        assertTrue(texts().contains("Connect to Office-PC"));
        assertTrue(MainActivity.sWebFragment.isHidden());
        controller().recreate();
        assertTrue(MainActivity.sWebFragment.isVisible());
    }

    @Test
    public void gearMenuSavesAndDeletesThePasswordOfThisRemote() {
        launch();
        openLink(LINK);
        TextView password = MainActivity.sLogonFragment.getView().findViewById(R.id.passwordEdit);
        password.setText("secret");
        gear(R.id.saveItem);
        MainActivity.sLogonFragment.getView().findViewById(R.id.closeButton).performClick();
        idle();

        openLink(LINK);
        password = MainActivity.sLogonFragment.getView().findViewById(R.id.passwordEdit);
        assertEquals("secret", password.getText().toString());
        // After deleting, neither another remote nor this one fills in a password.
        gear(R.id.deleteItem);
        openLink(LINK.replace(GUID, "another-remote"));
        assertEquals("", ((TextView) MainActivity.sLogonFragment.getView().findViewById(R.id.passwordEdit)).getText().toString());
        openLink(LINK);
        assertEquals("", ((TextView) MainActivity.sLogonFragment.getView().findViewById(R.id.passwordEdit)).getText().toString());
    }

    @Test
    public void closeBringsTheWebPageBack() {
        launch();
        openLink(LINK);
        MainActivity.sLogonFragment.getView().findViewById(R.id.closeButton).performClick();
        idle();
        assertTrue(MainActivity.sWebFragment.isVisible());
        assertFalse(MainActivity.sLogonFragment.isAdded());
    }

    @Test
    public void backClosesTheLogonScreen() {
        launch();
        openLink(LINK);
        MainActivity.getActivity().onBackPressed();
        idle();
        assertTrue(MainActivity.sWebFragment.isVisible());
        assertFalse(MainActivity.sLogonFragment.isAdded());
    }

    @Test
    public void debugConnectButtonOpensLogonForRemoteComputer() {
        launch();
        // With no link, the debug connect button opens the logon screen with the name Remote
        // Computer.
        MainActivity.sWebFragment.getView().findViewById(R.id.connectButton).performClick();
        idle();
        assertTrue(texts().contains("Connect to Remote Computer"));
    }

    /**
     * Clicks the gear, then inflates the gear menu resource into a separate PopupMenu to get its
     * items and hands one straight to the logon fragment's listener.
     */
    private static void gear(int itemId) {
        View gear = MainActivity.sLogonFragment.getView().findViewById(R.id.gearButton);
        gear.performClick();
        PopupMenu popup = new PopupMenu(MainActivity.getActivity(), gear);
        Menu menu = popup.getMenu();
        popup.getMenuInflater().inflate(R.menu.fragment_logon_gear, menu);
        assertTrue(MainActivity.sLogonFragment.onMenuItemClick(menu.findItem(itemId)));
    }

    private static void pageStarted(WebView web, String url) {
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
    }

    /**
     * Invokes the first public method of that name, whatever its parameters.
     */
    private static Object call(Object bridge, String name, Object... args) throws Exception {
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
