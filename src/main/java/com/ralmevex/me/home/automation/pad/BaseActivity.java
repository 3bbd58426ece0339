/*
 * Handles Google Cloud Messaging registration for subclasses. registerGCM checks Play Services,
 * reads any cached registration ID, then starts an AsyncTask that registers with GCM. That task
 * passes the ID to the device list held by MainActivity and on to the server. It then stores the
 * ID with the current app version code in private SharedPreferences. The ID lives in a static
 * field shared by all instances. A stored ID counts as stale once the saved version code differs
 * from the installed one.
 */
package com.ralmevex.me.home.automation.pad;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ralmevex.me.define.RegisteredDevice;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class BaseActivity extends FragmentActivity {

    /**
     * Static, so the value outlives any one activity. getRegistrationId returns it directly once
     * set, and the background registration overwrites it.
     */
    public static String registerID = null;
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "";
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private final static String SENDER_ID = "YOUR_GCM_SENDER_ID";
    private static final String EXTRA_MESSAGE = "message";
    private GoogleCloudMessaging gcm;
    private AtomicInteger msgId = new AtomicInteger();
    private int NOTIFICATION_ID = 1000;

    /**
     * Returns the installed versionCode. A missing package becomes an unchecked RuntimeException
     * instead of a default value.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /*
   * register gcm
   */
    protected void registerGCM() {
        // Check device for Play Services APK. If check succeeds, proceed with
        // GCM registration.
        if (checkGooglePlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
            // The cached ID is read first, but registerInBackground still runs right after and
            // replaces it. So every call that passes the Play Services check registers again.
            registerID = getRegistrationId();
            registerInBackground();
        }
    }

    /*
    * Check for Google Service, Register GCM
     */
    boolean checkGooglePlayServices() {
        int resultCode =
                GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        boolean result;
        // A recoverable error shows the resolution dialog with request code 9000. An unrecoverable
        // one logs the error and finishes the activity. Both paths return false, so registerGCM
        // skips registration.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.e("momo", "This devies is not supperted!");
                sendNotification("This devies is not supperted!");
                finish();
            }
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    /*
   * this function is to retrieve stored registration ID
    */
    public String getRegistrationId() {
        String registrationId;

        // Once the static field holds a value, the preferences lookup and the version check are
        // both skipped.
        if (registerID != null) {
            registrationId = registerID;
        } else {
            final SharedPreferences prefs = getGCMPreferences(this);
            registrationId = prefs.getString(PROPERTY_REG_ID, "");

            // Nothing saved yields an empty string, and the method returns empty, never null.
            if (registrationId.isEmpty()) {
                Log.e("momo", "Registration not found.");
                sendNotification("Registration not found.");
                registrationId = "";
            } else {
                // Check if app was updated; if so, it must clear registration ID
                // since the existing regID is not guaranteed to work with the new
                // app version.
                int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
                int currentVersion = getAppVersion(this);
                // Example: an ID saved under versionCode 3 while the app is now at 4 is dropped,
                // and an empty string is returned. A missing saved version defaults to
                // Integer.MIN_VALUE, which never equals a real versionCode.
                if (registeredVersion != currentVersion) {
                    Log.e("momo", "App version changed.");
                    registrationId = "";
                }
            }
        }
        return registrationId;
    }

   /*
   * to store registration into gcm's preference page
    */
    private SharedPreferences getGCMPreferences(Context context) {
        // The file is named after MainActivity's simple class name and is opened on this activity,
        // not on the context argument.
        return getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /*
   * Registers the application with GCM servers asynchronously.
   * Stores the registration ID and the app versionCode in the application's
   * shared preferences.
   */
    void registerInBackground() {
        // Runs the blocking GCM register call off the UI thread. The returned message reaches
        // onPostExecute, which does nothing with it.
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                String msg;
                try {
                    // gcm is still null if this is called without first going through registerGCM.
                    if (gcm == null)
                        gcm = GoogleCloudMessaging.getInstance(getApplicationContext());

                    // Blocking network call. On IOException, the backend update and the save below
                    // are both skipped, so the stored preferences stay as they were.
                    registerID = gcm.register(SENDER_ID);

                    msg = "Device registered, registration ID=" + registerID;

                    Log.e("momo", "msg :" + msg);

                    //send registration ID to backend
                    sendRegistrationIdToBackend();

                    // Persist the registration ID - no need to register again.
                    storeRegistrationId(BaseActivity.this, registerID);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                    Log.e("momo", "msg :" + msg);
                    sendNotification(msg);
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
            }
        }.execute();
    }

    /*
             * send registration ID to server
             */
    private void sendRegistrationIdToBackend() {
        // Called from the background task, so MainActivity.sRegisteredDevices is touched off the
        // UI thread. Only when updateRegisterDevice reports a change is the list trimmed and sent
        // to the server.
        RegisteredDevice mRegisteredDevice = new RegisteredDevice(registerID, this);
        if (RegisteredDevice.updateRegisterDevice(MainActivity.sRegisteredDevices, mRegisteredDevice)) {
            MainActivity.sRegisteredDevices = getLastTen(MainActivity.sRegisteredDevices);
            NetworkManager.sendNewInfosToServer(this);
        }
    }

    /**
     * Keeps at most the last ten positions. Example: 13 devices gives subList(3, 13). The result
     * is a view backed by the original list, not a copy.
     */
    private static List<RegisteredDevice> getLastTen(List<RegisteredDevice> devices) {
        if (devices.size() > 10) {
            int length = devices.size();
            devices = devices.subList(length - 10, length);
        }

        return devices;
    }

    /**
     * Saves the ID and the versionCode together, so getRegistrationId can later detect an app
     * update. apply writes asynchronously.
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        sendNotification("Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.apply();
    }

    /*
   * notifications are currently disabled
    */
    private void sendNotification(String message) {
    }

    /**
     * A static nested task that holds an explicit reference to the activity instead of an implicit
     * outer one. It calls activity.gcm with no null check, so gcm must be set before it runs.
     */
    private static class RegisterGcmAsyncTask extends AsyncTask<String, Void, String> {
        // Registers with GCM and sends the registration id to the backend in the background.
        private BaseActivity activity;

        private RegisterGcmAsyncTask(BaseActivity activity) {
            this.activity = activity;
        }

        @Override
        protected String doInBackground(String... params) {
            String msg;
            try {
                // Writes the shared static registerID through the instance reference.
                activity.registerID = activity.gcm.register(SENDER_ID);

                msg = "Device registered, registration ID=" + activity.registerID;
                Log.e("momo", "msg :" + msg);

                activity.sendRegistrationIdToBackend();

                // Persist the regID - no need to register again.
                activity.storeRegistrationId(activity, activity.registerID);
            } catch (IOException ex) {
                msg = "Error :" + ex.getMessage();
                Log.e("momo", "msg :" + msg);

                activity.sendNotification(msg);
            }
            return msg;
        }

        /**
         * Runs on the UI thread. The cast requires the activity to be a MainActivity, or it throws
         * ClassCastException.
         */
        @Override
        protected void onPostExecute(String msg) {
            ((MainActivity) activity).settingFragment.updateUserInfo();
        }
    }
}
