/*
 * Hosts the app's screens as fragments in one container, switching between a web screen, the logon
 * screen and the remote screen with fragment transactions. Static fields expose the activity, the
 * three fragments and the VPN gateway to the rest of the app. It also stores string preferences in
 * encrypted shared preferences, and on stop and start it suspends or resumes the gateway,
 * disconnecting it when the device is no longer interactive.
 */
package com.miravo.viewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    public static final String TAG = "dmviewer";

    /**
     * Set in onCreate, so getActivity returns the most recently created instance.
     */
    private static MainActivity sActivity;

    /**
     * Of these, only sWebFragment is assigned in this class; sLogonFragment and sScreenFragment
     * must be set before showLogonFragment or showScreenFragment runs.
     */
    public static LogonFragment sLogonFragment;
    public static ScreenFragment sScreenFragment;
    public static WebFragment sWebFragment;
    public static VpnGateway sGateway;
    public static String sAppVersion = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sActivity = this;
        setContentView(R.layout.activity_main);
        sAppVersion = getAppVersion();
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The first time the activity is created, it returns null.
        // When the activity is re-created, it returns a fragment instance.
        Fragment existingFragment = fragmentManager.findFragmentById(R.id.fragment_container);
        // On re-creation the fragment manager has already restored old fragments; removing all of
        // them means only the fresh WebFragment created below is shown.
        if (existingFragment != null) {
            // Remove the existing fragments
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            List<Fragment> fragments = fragmentManager.getFragments();
            for (Fragment fragment : fragments) {
                transaction.remove(fragment);
            }
            transaction.commit();
        }
        // create the WebFragment
        sWebFragment = new WebFragment();
        // show web screen
        showWebFragment();
        // display the window above the on-screen keyboard
        moveWindowAboveKeyboard(true);
        // status and navigation bar colors.
        setStatusBarColor(Color.BLACK);
        setNavigationBarColor(Color.BLACK);
    }
    public static MainActivity getActivity() {
        return sActivity;
    }

    /**
     * Looks up the container through the static activity rather than this instance.
     */
    public ViewGroup mainView() {
        MainActivity activity = MainActivity.getActivity();
        return activity.getWindow().getDecorView().findViewById(R.id.fragment_container);
    }

    /**
     * Removes whichever of the logon and screen fragments are attached and adds or reveals the web
     * fragment, all in one transaction, so the web screen ends up as the only visible fragment.
     */
    public void showWebFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // remove LogonFragment
        if ((sLogonFragment != null) && sLogonFragment.isAdded()) transaction.remove(sLogonFragment);
        // remove ScreenFragment
        if ((sScreenFragment != null) && sScreenFragment.isAdded()) transaction.remove(sScreenFragment);
        // install WebFragment
        if (!sWebFragment.isAdded()) transaction.add(R.id.fragment_container, sWebFragment);
        else transaction.show(sWebFragment);
        // execute transaction
        transaction.setReorderingAllowed(true);
        transaction.commit();
    }

    /**
     * The web fragment is hidden rather than removed, so its state survives until showWebFragment
     * shows it again; sLogonFragment must not already be added.
     */
    public void showLogonFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // hide WebFragment to RETURN back to it
        transaction.hide(sWebFragment);
        // install LogonFragment
        transaction.add(R.id.fragment_container, sLogonFragment);
        // execute transaction
        transaction.setReorderingAllowed(true);
        transaction.commit();
    }

    /**
     * The web fragment stays hidden here, so onBackPressed keeps routing the back key to the
     * screen fragment.
     */
    public void showScreenFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // remove the LogonFragment.
        transaction.remove(sLogonFragment);
        // install the ScreenFragment.
        transaction.add(R.id.fragment_container, sScreenFragment);
        // execute transaction
        transaction.setReorderingAllowed(true);
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        // while the WebFragment is hidden, close the logon or screen fragment instead.
        if ((sWebFragment != null) && sWebFragment.isHidden()) {
            // The logon fragment is checked first; if neither fragment is added, the back press is
            // consumed without any action.
            if ((sLogonFragment != null) && sLogonFragment.isAdded()) sLogonFragment.onClickClose(null);
            else if ((sScreenFragment != null) && sScreenFragment.isAdded()) sScreenFragment.onEndSession();
            return;
        }
        super.onBackPressed();
    }

    private String getAppVersion() {
        PackageManager packageManager = getPackageManager();
        String packageName = getPackageName();
        String appVersion = "";
        try {
            // On NameNotFoundException the version stays "", which is also what sAppVersion starts
            // as.
            appVersion = packageManager.getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVersion;
    }

    /**
     * Builds the master key and opens the encrypted store on every call; any key or I/O failure
     * returns null, which putAppPreference and removeAppPreference treat as doing nothing and
     * getAppPreference as the default value.
     */
    private SharedPreferences openAppPreference() {
        Context appContext = this.getApplicationContext();
        MasterKey.Builder keyBuilder = new MasterKey.Builder(appContext);
        keyBuilder.setKeyScheme(MasterKey.KeyScheme.AES256_GCM);
        MasterKey mainKey;
        try {
            mainKey = keyBuilder.build();
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        SharedPreferences prefs;
        try {
            // AES256_SIV is deterministic, so the same preference name always encrypts to the same
            // stored key and lookups by name still work.
            prefs = EncryptedSharedPreferences.create(
                    appContext,
                    "com.miravo.viewer.enc",
                    mainKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return prefs;
    }


    public void putAppPreference(String key, String value) {
        SharedPreferences prefs = openAppPreference();
        if (prefs == null) return;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // apply writes to disk asynchronously and does not report failure.
        editor.apply();
    }

    public String getAppPreference(String key, String defaultValue) {
        SharedPreferences prefs = openAppPreference();
        if (prefs == null) return defaultValue;

        return prefs.getString(key, defaultValue);
    }

    public void removeAppPreference(String key) {
        SharedPreferences prefs = openAppPreference();
        if (prefs == null) return;
        // remove key
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.apply();
    }

    private void moveWindowAboveKeyboard(boolean above) {
        Window window = getWindow();
        if (window == null) return;
        if (above) {
            // ADJUST_RESIZE shrinks the window when the soft keyboard opens, keeping the bottom of
            // the layout above it; ADJUST_NOTHING leaves the layout where it is.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        } else {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
    }

    private void setStatusBarColor(int color) {
        // The bar color only takes effect with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and the
        // translucent flag cleared.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().setStatusBarColor(color);
    }

    private void setNavigationBarColor(int color) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        getWindow().setNavigationBarColor(color);
    }

    private void hideStatusBar(boolean hide) {
        Window window = getWindow();
        if (window == null) return;
        // Passing FLAG_FULLSCREEN as the mask changes only that flag, turning it on or off and
        // leaving other window flags alone.
        window.setFlags(hide ? WindowManager.LayoutParams.FLAG_FULLSCREEN : 0,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (sGateway != null) sGateway.suspend(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (sGateway != null) {
            // The gateway is always suspended when the activity stops; it is also disconnected
            // only when the screen is off or the device is otherwise not interactive.
            sGateway.suspend(true);
            // disconnect when the device is not interactive
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (!powerManager.isInteractive()) {
                sGateway.disconnect();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
