/*
 * Drives the logon screen for one remote computer: it takes a password, then walks a three-state
 * view (login, connecting, error) while a chain of calls runs. registerWithVpn starts gateway
 * registration, viewerRegistered parses the reply and starts the VPN connect, and connectedToVpn
 * starts the RDP handshake with the values gathered along the way. Callbacks that may arrive off
 * the main thread repost themselves through mHandler before touching views. A saved password per
 * remote guid is kept in the activity's app preferences and refilled into the field on entry and
 * after an error.
 */
package com.miravo.viewer;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import java.nio.charset.StandardCharsets;

public class LogonFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener, PopupMenu.OnMenuItemClickListener {

    /**
     * The three values mViewState takes; the Connect button's action and label depend on which one
     * is current.
     */
    private class ViewState {
        public static final int LOGIN   = 0;
        public static final int CONNECT = 1;
        public static final int ERROR   = 2;
    }

    /**
     * Keys both the gateway registration and the saved-password preference entry.
     */
    private String mRemoteGuid;
    private String mHostName;
    private String mAccountGuid;
    private String mUserName;
    private boolean mAssist;
    private int mViewState;
    private String mDeviceGuid;
    /**
     * mServerId, mInvite and mMaxConnects stay at zero until viewerRegistered parses them, and are
     * then passed on to the RDP handshake.
     */
    private long mServerId;
    public int invite() { return mInvite; }
    private int mInvite;
    private short mMaxConnects;

    private TextView mNameText;
    private EditText mPasswordEdit;
    private ImageView mLockImage;
    private ImageButton mGearButton;
    private TextView mStatusText;
    private ProgressBar mSpinnerProgress;
    private TextView mErrorText;
    private Button mConnectButton;
    private Button mCloseButton;

    /**
     * A Handler built with no looper binds to the thread that constructs the fragment; the
     * cross-thread methods below post to it expecting that thread to be the main thread.
     */
    private Handler mHandler = new Handler();

    // The fragment manager restores the fragment through this constructor, with the arguments
    // below.
    public LogonFragment() { }

    /**
     * Arguments go in a Bundle rather than fields so onCreate reads the same values both on first
     * creation and when the fragment manager restores the fragment.
     */
    public LogonFragment(String guid, String hostName, String accountGuid, String userName, boolean assist) {
        Bundle args = new Bundle();
        args.putString("guid", guid);
        args.putString("hostName", hostName);
        args.putString("accountGuid", accountGuid);
        args.putString("userName", userName);
        args.putBoolean("assist", assist);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments to have been set, as the five-argument constructor does; a fragment
        // built with the empty constructor and no arguments gets null here.
        Bundle args = getArguments();
        mRemoteGuid = args.getString("guid");
        mHostName = args.getString("hostName");
        mAccountGuid = args.getString("accountGuid");
        mUserName = args.getString("userName");
        mAssist = args.getBoolean("assist");
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_logon, container, false);

        mNameText = view.findViewById(R.id.nameText);
        mPasswordEdit = view.findViewById(R.id.passwordEdit);
        mLockImage = view.findViewById(R.id.lockImage);
        mGearButton = view.findViewById(R.id.gearButton);
        mStatusText = view.findViewById(R.id.statusText);
        mSpinnerProgress = view.findViewById(R.id.spinnerProgress);
        mErrorText = view.findViewById(R.id.errorText);
        mConnectButton = view.findViewById(R.id.connectButton);
        mCloseButton = view.findViewById(R.id.closeButton);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mViewState = ViewState.LOGIN;
        // mHostName must be non-null; an empty name leaves the layout's own text in place.
        if (mHostName.length() > 0)
            mNameText.setText("Connect to " + mHostName);
        // restore saved password for remote guid
        setSavedPassword();
        // set our buttons event handlers
        mConnectButton.setOnClickListener(this);
        mCloseButton.setOnClickListener(this);
        mGearButton.setOnClickListener(this);
        mPasswordEdit.setImeOptions(EditorInfo.IME_ACTION_GO);
        mPasswordEdit.setOnEditorActionListener(this);
        // in assist mode, simulate a click on the CONNECT button; not for a fragment restored
        // with a re-created activity, which MainActivity removes at once
        if (mAssist && savedInstanceState == null) {
            mConnectButton.performClick();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.connectButton) {
            onClickConnect(view);
        } else if (id == R.id.closeButton) {
            onClickClose(view);
        } else if (id == R.id.gearButton) {
            onClickGear(view);
        }
    }

    /**
     * One button with three roles chosen by mViewState: Connect in LOGIN, Cancel in CONNECT, OK in
     * ERROR.
     */
    public void onClickConnect(View view) {
        switch (mViewState) {
            case ViewState.LOGIN: {
                // workaround - give focus to another view so password view loses control
                mConnectButton.setFocusableInTouchMode(true);
                mConnectButton.requestFocus();
                mConnectButton.setFocusableInTouchMode(false);
                String login = mPasswordEdit.getText().toString();
                // zero an on-screen password view.
                mPasswordEdit.setText("");
                int length = login.length();
                // Outside assist mode a password must be 1 to 32 characters; otherwise the method
                // stops in LOGIN with the field already cleared, so a 40-character entry leaves an
                // empty field and no connect. In assist mode any length, including empty, goes on
                // to connect.
                if ((length == 0) || (length > 32)) {
                    if (!mAssist) break;
                }
                // hide soft keyboard
                hideKeyboard(view);
                setViewState(ViewState.CONNECT);
                registerWithVpn(login);
                break;
            }
            case ViewState.CONNECT: {
                // The view returns to LOGIN before the disconnect, so a later showConnectError
                // caused by it is ignored by its state check.
                setViewState(ViewState.LOGIN);
                MainActivity.sGateway.disconnect();
                break;
            }
            case ViewState.ERROR: {
                // The field was cleared when connecting, so the saved password is loaded again for
                // the next attempt.
                setViewState(ViewState.LOGIN);
                // restore saved password for remote guid
                setSavedPassword();
                break;
            }
        }
    }

    private void hideKeyboard(View view) {
        Context context = getContext();
        // getContext is null once the fragment is detached, so there is nothing to hide then.
        if (context == null) return;
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Each state sets the visibility of all six views explicitly, so the result is the same
     * whatever state came before.
     */
    private void setViewState(int viewState) {
        mViewState = viewState;
        switch (viewState) {
            case ViewState.LOGIN:
                mPasswordEdit.setVisibility(View.VISIBLE);
                mLockImage.setVisibility(View.VISIBLE);
                mGearButton.setVisibility(View.VISIBLE);
                mStatusText.setVisibility(View.INVISIBLE);
                mSpinnerProgress.setVisibility(View.INVISIBLE);
                mErrorText.setVisibility(View.INVISIBLE);
                mConnectButton.setText("Connect");
                break;
            case ViewState.CONNECT:
                mStatusText.setVisibility(View.VISIBLE);
                mSpinnerProgress.setVisibility(View.VISIBLE);
                mPasswordEdit.setVisibility(View.INVISIBLE);
                mLockImage.setVisibility(View.INVISIBLE);
                mGearButton.setVisibility(View.INVISIBLE);
                mErrorText.setVisibility(View.INVISIBLE);
                mConnectButton.setText("Cancel");
                break;
            case ViewState.ERROR:
                mErrorText.setVisibility(View.VISIBLE);
                mPasswordEdit.setVisibility(View.INVISIBLE);
                mLockImage.setVisibility(View.INVISIBLE);
                mGearButton.setVisibility(View.INVISIBLE);
                mStatusText.setVisibility(View.INVISIBLE);
                mSpinnerProgress.setVisibility(View.INVISIBLE);
                mConnectButton.setText("OK");
                break;
        }
    }

    private void registerWithVpn(String password) {
        // 1) base-64 encode password.
        byte[] passBytes = password.getBytes(StandardCharsets.UTF_8);
        // NO_WRAP keeps the encoded password on a single line with no trailing newline.
        String base64Password = Base64.encodeToString(passBytes, Base64.NO_WRAP);
        // 2) get our deviceGuid.
        mDeviceGuid  = MainActivity.sWebFragment.queryDeviceGuid();
        // 3) register with the vpn gateway
        setConnectMsg("Connecting to miravo.com");
        MainActivity.sGateway.registerAsync(mRemoteGuid, base64Password, mDeviceGuid, mAccountGuid);
    }

    public void setConnectMsg(String text) {
        // Off the main thread the call posts itself and returns; the posted run repeats it on the
        // main thread, where this check passes and the view is updated.
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    setConnectMsg(text);
                }
            });
            return;
        }
        mStatusText.setText(text);
    }

    public void showConnectError(String text) {
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    showConnectError(text);
                }
            });
            return;
        }
        // Only an error during CONNECT is shown; after Cancel has returned to LOGIN, or once an
        // error is already showing, later errors are dropped.
        if (mViewState != ViewState.CONNECT) return;
        mErrorText.setText(text);
        setViewState(ViewState.ERROR);
    }

    /**
     * Fields are parsed in order and the first missing one stops with an error, leaving earlier
     * ones set: a reply with serverid and servername but no maxconns updates mServerId and
     * mHostName, then shows "Register max connects missing".
     */
    public void viewerRegistered(ParamString params) {
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    viewerRegistered(params);
                }
            });
            return;
        }
        // 1) parse params array for "serverid" name-value.
        String serverId = params.findNameValue("serverid");
        if (serverId == null) {
            showConnectError("Register id missing");
            return;
        }
        mServerId = Long.parseLong(serverId);
        // 2) parse params array for "servername" name-value.
        mHostName = params.findNameValue("servername");
        if (mHostName == null) {
            showConnectError("Register name missing");
            return;
        }
        // 3) parse params array for "maxconns" name-value.
        String maxConnects = params.findNameValue("maxconns");
        if (maxConnects == null) {
            showConnectError("Register max connects missing");
            return;
        }
        mMaxConnects = Short.parseShort(maxConnects);
        // 4) parse params array for "invite" name-value.
        String invite = params.findNameValue("invite");
        if (invite == null) {
            showConnectError("Register invite missing");
            return;
        }
        mInvite = Integer.parseInt(invite);
        // start the connect on the screen.
        setConnectMsg("Connecting to VPN server");
        MainActivity.sGateway.connectAsync();
    }

    /**
     * Not reposted to the main thread itself; setConnectMsg makes its own thread hop, and the rest
     * only reads fields already set.
     */
    public void connectedToVpn() {
        // handshake with server.
        setConnectMsg("Authenticating with remote computer...");
        long localIp = getWifiIp();
        MainActivity.sScreenFragment.doRdpHandshake(mUserName, mDeviceGuid, mServerId, mInvite, mMaxConnects, localIp);
    }

    /**
     * Returns 0 when there is no Wi-Fi manager; otherwise the int address from WifiInfo is widened
     * to long with sign extension, so an int of -1 becomes -1L rather than 4294967295.
     */
    private long getWifiIp() {
        MainActivity activity = MainActivity.getActivity();
        WifiManager wifiManager = (WifiManager)activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) return 0L;
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo.getIpAddress();
    }

    /**
     * The view is not used, and onBackPressed passes null; showWebFragment removes this fragment,
     * so it must come after both shutdowns.
     */
    public void onClickClose(View view) {
        // shut down the VPN gateway.
        MainActivity.sGateway.shutdown();
        MainActivity.sScreenFragment.shutdown();
        MainActivity.getActivity().showWebFragment();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the GO action set in onViewCreated starts a connect; returning true consumes it,
        // and other actions fall through to default handling.
        if (actionId == EditorInfo.IME_ACTION_GO) {
            onClickConnect(v);
            return true;
        }
        return false;
    }

    public void onClickGear(View view) {
        // create the popup with the fragment_logon_gear menu resource
        MainActivity activity = MainActivity.getActivity();
        PopupMenu popup = new PopupMenu(activity, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.fragment_logon_gear, popup.getMenu());
        // show the popup menu
        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == R.id.saveItem) { savePassword(); return true; }
        if (itemId == R.id.deleteItem) { deletePassword(); return true; }
        return false;
    }

    /**
     * Saves whatever is in the field now; an empty field saves nothing, and since connecting
     * clears the field, a password has to be saved before Connect is pressed.
     */
    private void savePassword() {
        // save the password associated with the field.
        String password = mPasswordEdit.getText().toString();
        if (password.length() == 0) return;
        MainActivity.getActivity().putAppPreference(mRemoteGuid, password);
    }

    private void setSavedPassword() {
        // restore saved password for remote guid
        String password = MainActivity.getActivity().getAppPreference(mRemoteGuid, "");
        mPasswordEdit.setText(password);
    }

    private void deletePassword() {
        // delete saved password for remote guid
        MainActivity.getActivity().removeAppPreference(mRemoteGuid);
    }

}
