/*
 * Shows the service's login page in a WebView and turns its links into viewer sessions. A
 * JavaScript bridge lets only the https home page save, read and delete stored credentials,
 * checked against the address recorded as each page starts loading. Links whose host is
 * "appviewer" are parsed for connection parameters and, when valid, replace the static gateway,
 * logon and screen fragments before the logon fragment is shown; a button starts the same flow
 * with fixed debug values.
 */
package com.miravo.viewer;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import java.util.UUID;

/**
 * Web fragment container.
 */

public class WebFragment extends Fragment implements View.OnClickListener {
    private WebView mWebView;
    private Button mConnectButton;
    /**
     * Volatile because bridge methods run on a WebView background thread while these are written
     * on the UI thread.
     */
    private volatile String mHomeHost;
    private volatile Uri mPageUri;

    /**
     * Copies each field once so both checks see one value. True only for an https page whose host
     * equals the login host, ignoring case; null gives false.
     */
    private boolean isHomePage () {
        Uri uri = mPageUri;
        String home = mHomeHost;
        return uri != null && home != null &&
               "https".equalsIgnoreCase(uri.getScheme()) &&
               home.equalsIgnoreCase(uri.getHost());
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Records each page's address as it starts loading, for the bridge's check.
            mPageUri = url != null ? Uri.parse(url) : null;
            super.onPageStarted(view, url, favicon);
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            super.shouldOverrideUrlLoading(view, url);

            Uri uri = Uri.parse(url);
            // Returning false lets the WebView load other addresses itself; every "appviewer" link
            // is consumed here, valid or not.
            if (!"appviewer".equals(uri.getHost())) {
                return false;
            }

            // g, u and w are required; s is required unless a is a number above zero.
            // "g=1&a=1&u=x&w=y" launches in assist mode with an empty name, while a=0 shows the
            // name alert.
            String guid = uri.getQueryParameter("g");
            if (guid == null) {
                showAlert("guid missing in android connect parameters");
                return true;
            }

            boolean assistMode = false;
            String assist = uri.getQueryParameter("a");
            if (assist != null) {
                // A non-numeric "a" value is shown like a missing parameter.
                try {
                    assistMode = Integer.parseInt(assist) > 0;
                } catch (NumberFormatException e) {
                    showAlert("assist invalid in android connect parameters");
                    return true;
                }
            }

            String name = uri.getQueryParameter("s");
            if (name == null && !assistMode) {
                showAlert("name missing in android connect parameters");
                return true;
            }
            else if (name == null) {
                name = "";
            }

            String user = uri.getQueryParameter("u");
            if (user == null) {
                showAlert("user missing in android connect parameters");
                return true;
            }

            String acct = uri.getQueryParameter("w");
            if (acct == null) {
                showAlert("account missing in android connect parameters");
                return true;
            }

            launchViewer(guid, name, acct, user, assistMode);

            return true;
        }
    }

    /**
     * Registered for page scripts in onViewCreated; each method does nothing, or returns "",
     * unless isHomePage() holds.
     */
    private class JavascriptObject {
        @JavascriptInterface
        public void saveCreds (String user, String pass) {
            if (!isHomePage()) {
                return;
            }
            // Only values of 1 to 32 characters are stored; others are silently ignored.
            if (user == null || user.length() == 0 || user.length() > 32) {
                return;
            }
            if (pass == null || pass.length() == 0 || pass.length() > 32) {
                return;
            }

            MainActivity main = MainActivity.getActivity();
            main.putAppPreference("username", user);
            main.putAppPreference("password", pass);
        }
        @JavascriptInterface
        public String getCreds () {
            if (!isHomePage()) {
                return "";
            }
            MainActivity main = MainActivity.getActivity();
            String user = main.getAppPreference("username", "");
            String pass = main.getAppPreference("password", "");
            if (user.length() == 0 || pass.length() == 0) {
                return "";
            }
            return String.format("%s,%s", user, pass);
        }
        @JavascriptInterface
        public void deleteCreds () {
            if (!isHomePage()) {
                return;
            }
            MainActivity main = MainActivity.getActivity();
            main.removeAppPreference("username");
            main.removeAppPreference("password");
        }
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_web, container, false);
        mWebView = view.findViewById(R.id.web_view);
        mConnectButton = view.findViewById(R.id.connectButton);
        mConnectButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Appends the same app token the gateway sends as its User-Agent.
        String appUa = "dmandroidviewer/"+MainActivity.sAppVersion;
        String ua = webSettings.getUserAgentString()+" "+appUa;
        webSettings.setUserAgentString(ua);

        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.addJavascriptInterface(new JavascriptObject(),
                                        "dmAndroidViewer");

        String deviceId = queryDeviceGuid();
        String url = "https://m.viewerco.example/login.aspx?id="+deviceId;
        // Taken from the login address before loading, so isHomePage compares later pages against
        // it.
        mHomeHost = Uri.parse(url).getHost();
        mWebView.loadUrl(url);
    }

    /**
     * Generated once and kept in preferences, so later login pages carry the same id.
     */
    public String queryDeviceGuid () {
        MainActivity main = MainActivity.getActivity();
        String guid = main.getAppPreference("deviceid", null);
        if (guid == null) {
            guid = UUID.randomUUID().toString();
            main.putAppPreference("deviceid", guid);
        }
        return guid;
    }

    /**
     * Each launch replaces the static gateway and fragments with new instances, so no session
     * state carries over.
     */
    private void launchViewer (String guid, String name, String acct,
                               String user, boolean assistMode) {
        MainActivity.sGateway = new VpnGateway();
        MainActivity.sLogonFragment = new LogonFragment(guid, name, acct, user,
                                                        assistMode);
        MainActivity.sScreenFragment = new ScreenFragment();
        MainActivity.getActivity().showLogonFragment();
    }

    @Override
    public void onClick (View v) {
        // Fixed debug values with empty guid and account, outside assist mode.
        String guid = "";
        String name = "Remote Computer";
        String acct = "";
        String user = "Debug";
        boolean assistMode = false;
        launchViewer(guid, name, acct, user, assistMode);
    }

    private void showAlert (String text) {
        String title = "Please contact viewerco";
        AlertMessage message = new AlertMessage(title, text);
        MainActivity activity = MainActivity.getActivity();
        message.show(activity.getSupportFragmentManager(), "Error Dialog");
    }
}
