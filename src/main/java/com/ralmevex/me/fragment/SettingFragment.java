/*
 * Drives a full-screen settings dialog for the signed-in user and the home gateway: it fills its
 * fields from local storage, from the registered-device record matching this install, and from
 * HTTP queries to the gateway. Each gateway action is an AsyncTask that sends one or more GET
 * requests to network.cgi at NetworkManager.ip in doInBackground, then dismisses its progress
 * indicator and reports or refreshes the UI in onPostExecute. Multi-value writes (Wi-Fi mode, NTP)
 * send each value as its own request and then a separate commit request, in that order.
 * GetNTPSettingValueTask fills the shared NTP fields that showGatewayTimeDialog then reads and
 * edits. Focus listeners and onPause write the user fields back into mRegisterDevice. Several
 * handlers cast the host activity to MainActivity or CallbackListener, so the fragment must be
 * hosted by an activity that is both.
 */
package com.ralmevex.me.fragment;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralmevex.me.define.NTP;
import com.ralmevex.me.define.RegisteredDevice;
import com.ralmevex.me.home.automation.pad.BaseActivity;
import com.ralmevex.me.home.automation.pad.GatewayManager;
import com.ralmevex.me.home.automation.pad.LocalStorageManager;
import com.ralmevex.me.home.automation.pad.LoginActivity;
import com.ralmevex.me.home.automation.pad.MainActivity;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.home.automation.pad.WebActivity;
import com.belbezo.android.ProgressHUD;
import com.google.zxing.integration.android.IntentIntegrator;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.st_LanSearchInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Settings dialog fragment; views are bound in onCreateView and wired in onActivityCreated, so any
 * code that touches the EditText fields assumes onCreateView has already run.
 */
public class SettingFragment extends DialogFragment {

    private EditText nameEditText;

    private EditText emailEditText;

    private EditText passwordEditText;

    /**
     * Package-private and read by the language picker, which writes the chosen language's label
     * back into it before the locale change restarts the screen.
     */
    EditText languageEditText;

    private EditText appVersionEditText;

    private EditText gatewayUIDEditText;

    private View btnPPPOE;

    private EditText gatewayVersionEditText;

    private EditText gatewayTimeEditText;

    /**
     * Bound each time showUIDDialog inflates its layout, so it refers to the UID box of the most
     * recently opened UID dialog; setQRcodeResult and the LAN search list write into it.
     */
    private EditText uidInput;

    private ImageView gatewayNTPTimeImg;

    private ImageView checkFirmwearImg;

    private ImageView securityImg;

    /**
     * Entry from MainActivity.sRegisteredDevices that matches this install's registration id; null
     * when no entry matches, and then onPause and the focus listeners never push user edits.
     */
    private RegisteredDevice mRegisterDevice;

    private TextView connectInfoTextView;

    /**
     * Kept as a field so the OK and Cancel handlers created before it is assigned can dismiss it,
     * and so setQRcodeResult can check whether it is still on screen.
     */
    private AlertDialog uuidDialog;

    private AlertDialog gatewaySearchLanListDialog;

    /**
     * Receives the GCM registration id in readDataFromLocalStorage but is hidden in onCreateView,
     * so the text never shows unless the visibility is changed.
     */
    private TextView debugDeviceId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Full-screen no-title theme makes the dialog cover the whole activity rather than float
        // as a small window.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // Inflated with a null parent, so the root layout's own layout parameters are not applied
        // against a container.
        View view = inflater.inflate(R.layout.fragment_setting, null);

        nameEditText = (EditText) view.findViewById(R.id.user_name_edit_text);
        emailEditText = (EditText) view.findViewById(R.id.email_edit_text);
        passwordEditText = (EditText) view.findViewById(R.id.password_edit_text);
        languageEditText = (EditText) view.findViewById(R.id.language_edit_text);
        appVersionEditText = (EditText) view.findViewById(R.id.app_ver_edit_text);
        gatewayVersionEditText = (EditText) view.findViewById(R.id.gateway_ver_edit_text);
        gatewayTimeEditText = (EditText) view.findViewById(R.id.gateway_time_edit_text);
        gatewayNTPTimeImg = (ImageView) view.findViewById(R.id.gateway_time_img);
        checkFirmwearImg = (ImageView) view.findViewById(R.id.check_firmware_img);
        wifiModeEditText = (EditText) view.findViewById(R.id.wifi_mode_edit_text);

        connectInfoTextView = (TextView) view.findViewById(R.id.connect_info_text_view);
        securityImg = (ImageView) view.findViewById(R.id.security_img);
        // Opens the gateway account dialog, where the UID is checked and the username and password
        // are changed.
        securityImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUIDDialog();
            }
        });

        btnPPPOE = view.findViewById(R.id.btn_pppoe);

        final View restartButton = view.findViewById(R.id.btn_reboot);
        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reboot request runs off the main thread; any exception is only printed, and
                // onPostExecute shows the reboot dialog whether or not the request succeeded.
                new AsyncTask<Void,Void,Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        String url = "http://" + NetworkManager.ip + "/network.cgi?reboot";
                        try {
                            HttpClient client = NetworkManager.getDefaultHttpClient();
                            HttpGet httpGet = new HttpGet(url);
                            HttpResponse response = client.execute(httpGet);
                            String responseS = EntityUtils.toString(response.getEntity());
                            Log.e("response_sabonis", responseS);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    // Confirming the reboot message logs out to LoginActivity, since the session
                    // with the gateway ends once it restarts.
                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(R.string.dialog_msg_reoot);
                        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                logout();
                            }
                        });
                        builder.show();
                    }
                }.execute();
            }
        });

        final View backupSettingButton = view.findViewById(R.id.btn_back_settings);
        backupSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AsyncTask<Void,Void,Void>() {
                    // Set in doInBackground and read in onPostExecute; AsyncTask orders these
                    // calls, so the flag seen on the main thread is the one the background step
                    // left.
                    boolean failed;

                    @Override
                    protected Void doInBackground(Void... params) {
                        String url = "http://" + NetworkManager.ip + "/network.cgi?backupappconfig";
                        try {
                            HttpClient client = NetworkManager.getDefaultHttpClient();
                            HttpGet httpGet = new HttpGet(url);
                            HttpResponse response = client.execute(httpGet);
                            String responseS = EntityUtils.toString(response.getEntity());
                            Log.e("response_sabonis", responseS);
                        } catch (Exception e) {
                            e.printStackTrace();
                            failed = true;
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        if (failed) {
                            Toast.makeText(getActivity(), "Server Timeout.", Toast.LENGTH_LONG).show();
                        } else {
                            // Any response, whatever its status code or body, counts as completed;
                            // only a thrown exception gives the timeout toast.
                            Toast.makeText(getActivity(), R.string.toast_completed, Toast.LENGTH_LONG).show();
                        }
                    }
                }.execute();
            }
        });

        final View restoreSettingButton = view.findViewById(R.id.btn_restore_settings);
        restoreSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the backup task but with the restoreappconfig command: failure
                // means an exception during the request or body read.
                new AsyncTask<Void,Void,Void>() {
                    boolean failed;

                    @Override
                    protected Void doInBackground(Void... params) {
                        String url = "http://" + NetworkManager.ip + "/network.cgi?restoreappconfig";
                        try {
                            HttpClient client = NetworkManager.getDefaultHttpClient();
                            HttpGet httpGet = new HttpGet(url);
                            HttpResponse response = client.execute(httpGet);
                            String responseS = EntityUtils.toString(response.getEntity());
                            Log.e("response_sabonis", responseS);
                        } catch (Exception e) {
                            e.printStackTrace();
                            failed = true;
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        if (failed) {
                            Toast.makeText(getActivity(), "Server Timeout.", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getActivity(), R.string.toast_completed, Toast.LENGTH_LONG).show();
                        }
                    }
                }.execute();
            }
        });

        final View advanceSettingButton = view.findViewById(R.id.btn_advance_settings);
        advanceSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adds a web fragment for a loopback address to the host's container and pushes it
                // on the back stack as "web", then dismisses this dialog so the web view is not
                // hidden under it.
                getActivity().getFragmentManager().beginTransaction()
                        .addToBackStack("web")
                        .add(R.id.container, WebActivity.newInstance("http://127.0.0.1:42271"), "web")
                        .commit();
                dismiss();
            }
        });

        ((TextView)(view.findViewById(R.id.gateway_name))).setText(GatewayManager.name);

        // These fields are shown as text but not focusable, so a tap fires their click listener
        // (language and Wi-Fi pickers) instead of opening the keyboard, and the version fields
        // stay read-only.
        languageEditText.setFocusable(false);
        appVersionEditText.setFocusable(false);
        gatewayVersionEditText.setFocusable(false);
        wifiModeEditText.setFocusable(false);

        // The callback can arrive on any thread, so the text update is posted to the UI thread; it
        // also calls getActivity(), which assumes the fragment is still attached when the answer
        // comes.
        NetworkManager.getSsid(new OnSSIDUpdate() {
            @Override
            public void onUpdate(final String ssid, final String mode) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A mode of "off" in any case hides the SSID, so mode "sta" with SSID
                        // "Home" fills the format with "STA" and "Home", while "OFF" fills it with
                        // "OFF" and an empty string.
                        String text = getString(R.string.setting_mode, mode.toUpperCase(), (mode.equalsIgnoreCase("off")) ? "" : ssid);
                        wifiModeEditText.setText(text);
                    }
                });
            }
        });
        gatewayTimeEditText.setFocusable(false);

        debugDeviceId = (TextView) view.findViewById(R.id.gcm_id);
        debugDeviceId.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);

        // Runs after onCreateView, so the bound views exist; local storage and the user record are
        // loaded before the listeners below are attached.
        readDataFromLocalStorage(getActivity());

        updateUserInfo();
        // Fills the gateway time field with the gateway's timezone label, fetched over HTTP unless
        // updateTime is already set.
        getDataWhenAppOnCreated();

        getView().findViewById(R.id.btn_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });

        btnPPPOE.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Item order matters: index 0 enables PPPoE through a credentials dialog, index 1
                // disables it straight away with no confirmation.
                final String[] items = {getString(R.string.dialog_list_item_enable), getString(R.string.dialog_list_item_disable)};

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(which == 0){
                            showPPPOEEnableDialog();
                        }else{
                            NetworkManager.disablePPPOE(getActivity());
                        }
                    }

                    private void showPPPOEEnableDialog(){
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        final View customView = LayoutInflater.from(getActivity()).inflate(R.layout.pppoe_setting, null);
                        builder.setTitle(R.string.dialog_tittle_pppoe);
                        builder.setView(customView);
                        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String username = ((EditText) customView.findViewById(R.id.username)).getText().toString();
                                String password = ((EditText) customView.findViewById(R.id.password)).getText().toString();
                                // Username and password are read from the inflated layout at
                                // confirm time and handed to NetworkManager as typed, empty values
                                // included.
                                NetworkManager.enablePPPOE(getActivity(), username, password);
                            }
                        });
                        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        builder.show();
                    }
                });
                builder.show();
            }
        });

        // Index order here must match the switch below and the labels returned by getLocaleString,
        // so that the field shows the same text the picker offered.
        final String[] languages = {"繁體中文", "簡體中文", "English", "Japanese","Spanish"};
        languageEditText.setText(getLocaleString());

        languageEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.dialog_tittle_change_language);
                builder.setItems(languages, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        languageEditText.setText(languages[which]);
                        // Each index maps to a language and region pair; index 0 gives zh/TW and
                        // index 2 gives en with an empty region. An index outside 0 to 4 would
                        // change only the label, not the locale.
                        switch (which) {
                            case 0:
                                changeLocale("zh", "TW");
                                break;
                            case 1:
                                changeLocale("zh", "CN");
                                break;
                            case 2:
                                changeLocale("en", "");
                                break;
                            case 3:
                                changeLocale("ja", "");
                                break;
                            case 4:
                                changeLocale("es", "");
                                break;
                        }
                    }
                });
                builder.setNegativeButton(R.string.dialog_cancel, null);
                builder.create().show();
            }
        });

        gatewayNTPTimeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Loads the current NTP server, sync interval and timezone from the gateway first;
                // the editing dialog opens only after that task finishes.
                new GetNTPSettingValueTask().execute();
            }
        });

        checkFirmwearImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the gateway whether newer firmware exists, then offers the update or shows
                // that none is needed.
                new CheckTask().execute();
            }
        });

        wifiModeEditText.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                final String[] items = {
                        getString(R.string.dialog_list_item_wifi),
                        getString(R.string.dialog_list_item_sta),
                        getString(R.string.dialog_list_item_off)
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.dialog_tittle_wifi);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    // These constants follow the order of the items array: Wi-Fi (access point) at
                    // 0, station at 1, off at 2.
                    final int AP_MODE = 0;
                    final int STA_MODE = 1;
                    final int OFF = 2;

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case AP_MODE:
                                showAPModeDialog();
                                break;
                            case STA_MODE:
                                showSTAModeDialog();
                                break;
                            case OFF:
                                showWifiOffDialog();
                                break;
                        }
                    }
                });
                builder.create().show();
            }

        });
    }

    /**
     * Each pause refreshes server data and, when the views exist and a matching device record was
     * found, copies the three user fields into the record and sends it, so edits made without
     * leaving a field are still pushed.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.d("kukuri", "SettingFragment onPause() called");
        NetworkManager.getServerData(getActivity());
        // nameEditText is null only if onCreateView never ran; mRegisterDevice is null when no
        // registered device matched this install.
        if (nameEditText != null && mRegisterDevice != null) {
            mRegisterDevice.username = nameEditText.getText().toString();
            mRegisterDevice.email = emailEditText.getText().toString();
            mRegisterDevice.password = passwordEditText.getText().toString();

            NetworkManager.sendNewInfosToServer(getActivity());
        }
    }

    /**
     * Cached timezone label for the gateway time field; no code in this class assigns it, so while
     * it stays null each call fetches the timezone again.
     */
    private String updateTime;
    public void getDataWhenAppOnCreated() {
        // A null cache starts GetUpdateTimeTask, whose onPostExecute writes the label; otherwise
        // the cached text is shown with no request.
        if(updateTime == null) {
            new GetUpdateTimeTask().execute();
        }
        else{
            gatewayTimeEditText.setText(updateTime);
        }
    }

    /**
     * Builds the gateway account dialog fresh each time; it prefills the current UID and stored
     * gateway username, but never the password, so the user must always type one.
     */
    private void showUIDDialog() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_uuid, null);
        uidInput = (EditText) view.findViewById(R.id.editText1);
        final EditText usernameEdit = (EditText) view.findViewById(R.id.editText2);
        final EditText passwordEdit = (EditText) view.findViewById(R.id.editText3);
        view.findViewById(R.id.gateway_name).setVisibility(View.GONE);
        uidInput.setText(GatewayManager.UID);
        usernameEdit.setText(LocalStorageManager.getGatewayUsername(getActivity()));

        // QR scan: mShouldFinish is cleared on MainActivity before the scan activity starts; the
        // scanned text reaches this dialog only through setQRcodeResult.
        view.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).mShouldFinish = false;
                new IntentIntegrator(getActivity()).initiateScan(IntentIntegrator.QR_CODE_TYPES);
            }
        });
        view.findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ArrayList<String> list = new ArrayList<String>();
                // Searches the local network for gateways on the click thread; each found UID byte
                // array becomes a String and is trimmed of padding and surrounding spaces.
                st_LanSearchInfo[] arrResp = Camera.SearchLAN();
                if (arrResp != null) {
                    for (st_LanSearchInfo resp : arrResp) {
                        list.add(new String(resp.UID).trim());
                    }
                }
                // A null or empty search result shows a not-found toast instead of an empty choice
                // list.
                if (list.size() == 0) {
                    Toast.makeText(getActivity(), R.string.toast_error_not_found, Toast.LENGTH_SHORT).show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setSingleChoiceItems(list.toArray(new String[list.size()]), -1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Picking an entry only fills the UID box; nothing is sent until OK is
                            // pressed.
                            uidInput.setText(list.get(which));
                            dialog.dismiss();
                        }
                    });
                    gatewaySearchLanListDialog = builder.create();
                    gatewaySearchLanListDialog.show();
                }
            }
        });
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uuidDialog.dismiss();
            }
        });
        view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String uid = uidInput.getText().toString();
                String username = usernameEdit.getText().toString();
                String password = passwordEdit.getText().toString();
                // All three fields must be non-empty; an empty one stops here before the UID
                // comparison.
                if (uid.isEmpty() || username.isEmpty() || password.isEmpty()) {
                    Toast.makeText(getActivity(), R.string.toast_error_cant_empty, Toast.LENGTH_SHORT).show();
                } else if (!uid.equals(GatewayManager.UID)) {
                    // The account is changed on the gateway in use: a scanned or found UID must be its own.
                    Toast.makeText(getActivity(), R.string.toast_error_uid_not_matched, Toast.LENGTH_SHORT).show();
                } else {
                    // execute() on the default executor runs tasks one at a time, so the username
                    // request finishes before the password request starts.
                    new ChangeUIDUsernameTask().execute(username);
                    new ChangeUIDPasswordTask().execute(password);
                    uuidDialog.dismiss();
                }
            }
        });
        uuidDialog = new AlertDialog.Builder(getActivity()).setView(view).create();
        uuidDialog.show();
    }

    /**
     * Called from outside the fragment with a scan result; the text is applied only while the UID
     * dialog is showing, so a result arriving after the dialog closes is dropped.
     */
    public void setQRcodeResult(String result){
        if(uuidDialog != null && uuidDialog.isShowing()){
            uidInput.setText(result);
        }
    }

    public void readDataFromLocalStorage(Context context) {
        // The gateway firmware version shown here is the value last saved in local storage, not
        // one queried now.
        gatewayVersionEditText.setText(LocalStorageManager.getGatewayVersion(context));
        String uid = GatewayManager.UID;
        // The same UID value is shown either way; only its label changes, "UID" when
        // GatewayManager reports a tunnel connection for it and "IP" otherwise.
        if (GatewayManager.isUsingTunnel(uid)) {
            connectInfoTextView.setText(String.format("UID : %s",uid));
        } else {
            connectInfoTextView.setText(String.format("IP : %s",uid));
        }


        if(BaseActivity.registerID != null) {
            debugDeviceId.setText("Device ID for GCM: " + BaseActivity.registerID);
        }
    }

    public void updateUserInfo() {
        // Looks up this install's device record by registration id in MainActivity's list; when
        // nothing matches, the fields stay blank and no listeners are attached.
        mRegisterDevice = RegisteredDevice.getRegisterDevice(((MainActivity) getActivity()).getRegistrationId(), MainActivity.sRegisteredDevices);
        if (mRegisterDevice != null) {
            nameEditText.setText(mRegisterDevice.username);
            nameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Losing focus copies the field into the record and sends the whole record, so
                    // each finished edit reaches the server without waiting for onPause.
                    if (!hasFocus) {
                        mRegisterDevice.username = ((EditText) v).getText().toString();
                        NetworkManager.sendNewInfosToServer(getActivity());
                    }
                }
            });
            nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Returning false leaves the editor action to the default handling.
                    return false;
                }
            });

            emailEditText.setText(mRegisterDevice.email);
            emailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        mRegisterDevice.email = ((EditText) v).getText().toString();
                        NetworkManager.sendNewInfosToServer(getActivity());
                    }
                }
            });

            passwordEditText.setText(mRegisterDevice.password);
            passwordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        mRegisterDevice.password = ((EditText) v).getText().toString();
                        NetworkManager.sendNewInfosToServer(getActivity());
                    }
                }
            });

            String appVersion = LocalStorageManager.getAppVersion(getActivity());
            appVersionEditText.setText(appVersion);

            // The record's ver must be non-null here; when it differs from the installed app
            // version, for example "1.2" stored against "1.3" installed, the record is updated and
            // sent once.
            if (!mRegisterDevice.ver.equals(appVersion)) {
                mRegisterDevice.ver = appVersion;
                NetworkManager.sendNewInfosToServer(getActivity());
            }
        }
    }

    /**
     * Saves the choice, applies the locale to the default and to this fragment's resources, then
     * restarts at LoginActivity so every screen is rebuilt in the new language.
     */
    final void changeLocale(String lang, String region) {
        SharedPreferences settings;
        settings = getActivity().getSharedPreferences("home.automation", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Language and region go under fixed keys in the "home.automation" preferences; for
        // Spanish, lang becomes "es" and region an empty string.
        editor.putString("lang", lang).apply();
        editor.putString("region", region).apply();

        // An empty region yields a language-only Locale, so "en" with "" gives plain English with
        // no country.
        Locale locale = new Locale(lang, region);

        Configuration config = new Configuration();
        Locale.setDefault(locale);
        config.locale = locale;
        Resources resources = getResources();
        // A new Configuration carries only the locale, so it is the locale that changes in the
        // resources' configuration here.
        resources.updateConfiguration(config, resources.getDisplayMetrics());

        // The activity is finished before the login screen starts; getActivity() stays usable for
        // the start call because finish() does not detach the fragment immediately.
        getActivity().finish();
        startActivity(new Intent(getActivity(), LoginActivity.class));
    }

    /**
     * Finishes the host, resets MainActivity's currentSeq to 0 and opens LoginActivity; used by
     * the logout button and after a reboot is confirmed.
     */
    private void logout() {
        getActivity().finish();
        ((MainActivity) getActivity()).currentSeq = 0;
        startActivity(new Intent(getActivity(), LoginActivity.class));
    }

    /**
     * Percent-encodes a value for a query string in UTF-8 and turns the form-style "+" for spaces
     * into "%20": "my net" becomes "my%20net", while a literal plus is already "%2B" and is not
     * touched by the replace.
     */
    private static String encodeQueryValue(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 support is required of every Java platform, so this branch is not expected to
            // run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Fetches the gateway's timezone number and shows it as a GMT offset label in the gateway time
     * field.
     */
    public class GetUpdateTimeTask extends AsyncTask<String, Void, String> {
        /**
         * Stays null when execute throws, which is how doInBackground tells a failed request from
         * a received one.
         */
        HttpResponse response;

        /**
         * Forty labels indexed by the gateway's timezone number minus one; several numbers share
         * an offset, so numbers 30 to 33 all show "(GMT+08:00)".
         */
        private String[] timezones = {
            "(GMT-11:00)",
            "(GMT-10:00)",
            "(GMT-09:00)",
            "(GMT-08:00)",
            "(GMT-07:00)",
            "(GMT-07:00)",
            "(GMT-06:00)",
            "(GMT-06:00)",

            "(GMT-05:00)",
            "(GMT-05:00)",
            "(GMT-04:00)",
            "(GMT-04:00)",
            "(GMT-03:00)",
            "(GMT-03:00)",
            "(GMT-02:00)",
            "(GMT-01:00)",

            "(GMT)",
            "(GMT)",
            "(GMT+01:00)",
            "(GMT+01:00)",
            "(GMT+01:00)",
            "(GMT+02:00)",
            "(GMT+02:00)",
            "(GMT+03:00)",
            "(GMT+03:00)",
            "(GMT+04:00)",
            "(GMT+05:00)",
            "(GMT+06:00)",
            "(GMT+07:00)",
            "(GMT+08:00)",
            "(GMT+08:00)",
            "(GMT+08:00)",
            "(GMT+08:00)",
            "(GMT+09:00)",
            "(GMT+09:00)",
            "(GMT+10:00)",
            "(GMT+10:00)",
            "(GMT+11:00)",
            "(GMT+12:00)",
            "(GMT+12:00)",
        };

        /**
         * Null means the request failed and clears the field; an empty string or an unparsable
         * number falls back to the first label. Example: "30" gives index 29, "(GMT+08:00)"; "0"
         * gives index -1 and "41" gives index 40, both out of range, so both are caught and show
         * "(GMT-11:00)".
         */
        private String getTimezoneText(String result) {
            String displayText;
            if (result == null) {
                displayText = "";
            } else if (result.isEmpty()) {
                displayText = timezones[0];
            } else {
                try {
                    displayText = timezones[Integer.parseInt(result) - 1];
                } catch (Exception e) {
                    displayText = timezones[0];
                }
            }
            return displayText;
        }

        @Override
        protected void onPostExecute(String result) {
            gatewayTimeEditText.setText(getTimezoneText(result));
        }

        @Override
        protected String doInBackground(String... params) {
            String result = null;

            // No parameter is appended, so the replace below only affects spaces in the IP value
            // itself.
            String url = "http://" + NetworkManager.ip + "/network.cgi?gettimezone";
            url = url.replace(" ", "%20");

            HttpClient client = NetworkManager.getDefaultHttpClient();
            HttpGet httpGet = new HttpGet(url);

            try {
                response = client.execute(httpGet);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (response != null) {
                try {
                    String responseS = EntityUtils.toString(response.getEntity());
                    // The reply is read up to the first "<br>", so a body of "30<br>" yields "30";
                    // parse and read errors leave result null.
                    String[] responseA = responseS.split("<br>");
                    result = responseA[0];
                } catch (ParseException e) {
                } catch (IOException e) {
                } catch (ArrayIndexOutOfBoundsException e) {
                }

            }
            return result;
        }
    }


    /**
     * Maps the current resource locale back to the picker's labels: zh with TW is traditional
     * Chinese, zh with any other region is simplified Chinese, and an unlisted language shows the
     * system default text.
     */
    private String getLocaleString() {
        String lang = getResources().getConfiguration().locale.getLanguage();
        String region = getResources().getConfiguration().locale.getCountry();
        Log.d("kukuri2", region);
        switch (lang) {
            case "zh":
                if (region.equals("TW")) {
                    return "繁體中文";
                } else {
                    return "簡體中文";
                }
            case "en":
                return "English";
            case "ja":
                return "Japanese";
            case "es":
                return "Spanish";
            default:
                return getString(R.string.system_default);
        }
    }

    /**
     * Declared here but bound in onCreateView; every Wi-Fi task and SSID callback writes the mode
     * and SSID label into it.
     */
    EditText wifiModeEditText;

    final void showWifiOffDialog() {
        new SetWifiOffModeAsyncTask().execute();
    }

    /**
     * Switches the gateway's Wi-Fi off with one request and, on any response, shows mode OFF with
     * an empty SSID.
     */
    class SetWifiOffModeAsyncTask extends AsyncTask<String, Void, String> {

        ProgressDialog progress;
        /**
         * Null after doInBackground only if execute threw; onPostExecute uses that alone to decide
         * between timeout and success.
         */
        HttpResponse response;

        @Override
        protected void onPreExecute() {
            progress = ProgressDialog.show(getActivity(), "", getString(R.string.dialog_msg_loading));
        }

        @Override
        public void onPostExecute(String result) {

            if (progress != null) {
                if (progress.isShowing()) {
                    progress.dismiss();
                }
            }

            // Any returned response counts as success, whatever its status or body; only a missing
            // response gives the timeout toast.
            if (response == null) {
                Toast.makeText(getActivity(), "Server Timeout.", Toast.LENGTH_SHORT).show();
                return;
            }
            wifiModeEditText.setText(getString(R.string.setting_mode, "OFF", ""));
            Toast.makeText(getActivity(), R.string.success, Toast.LENGTH_SHORT).show();
        }

        @Override
        protected String doInBackground(String... params) {
            String url = "http://" + NetworkManager.ip + "/network.cgi?setwifimode=OFF";
            url = url.replace(" ", "%20");
            Log.e("momo", "url " + url);
            HttpClient client = NetworkManager.getDefaultHttpClient();
            HttpGet httpGet = new HttpGet(url);

            try {
                response = client.execute(httpGet);
            } catch (ClientProtocolException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            if (response != null) {
                try {
                    String responseS = EntityUtils.toString(response.getEntity());
                    Log.e("momo", "" + responseS);
                } catch (ParseException e1) {
                    e1.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

            }
            return null;
        }
    }

    /**
     * Collects the access-point SSID and password and starts SetSSIDinAPModeTask only after the
     * local checks pass; cancel sends nothing.
     */
    final void showAPModeDialog() {
        View view = LayoutInflater.from(getActivity()).
                inflate(R.layout.dialog_modify_apmode, null);

        final EditText ssidEdit = (EditText) view.findViewById(R.id.editText1);
        final EditText passwordEdit = (EditText) view.findViewById(R.id.editText2);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                String ssid = ssidEdit.getText().toString();
                String password = passwordEdit.getText().toString();

                // Checks run in order: empty SSID, then SSID over 32 chars, then empty password; a
                // 32-char SSID passes and a 33-char one is rejected. Length counts Java chars, not
                // encoded bytes.
                if (ssid.isEmpty()) {
                    Toast.makeText(getActivity(), R.string.toast_error_please_input_ssid, Toast.LENGTH_SHORT).show();
                } else if (ssid.length() > 32) {
                    Toast.makeText(getActivity(), R.string.toast_error_length, Toast.LENGTH_SHORT).show();
                } else if (password.isEmpty()) {
                    Toast.makeText(getActivity(), R.string.toast_error_please_input_password, Toast.LENGTH_SHORT).show();
                } else {
                    new SetSSIDinAPModeTask().execute(ssid, password);
                }
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, null);
        builder.create().show();
    }

    /**
     * Callback for NetworkManager.getSsid, handing back the current SSID and mode string; callers
     * post the UI work to the main thread themselves.
     */
    public interface OnSSIDUpdate {
        void onUpdate(String ssid, String mode);
    }

    /**
     * Sends four requests in fixed order: AP SSID, AP password, wificommit, then switch mode to
     * AP; a later request is sent even if an earlier one threw.
     */
    class SetSSIDinAPModeTask extends AsyncTask<String, Void, String> {

        ProgressDialog progress;
        HttpResponse response;

        /**
         * Starts as "Success" and is replaced by the body of the final mode-switch reply when that
         * reply is read.
         */
        String responseString = "Success";
        String ssid;
        String password;
        /**
         * Becomes true if any of the four requests throws; one failure anywhere gives the timeout
         * toast even when the rest succeed.
         */
        boolean failed;

        @Override
        protected void onPreExecute() {
            progress = ProgressDialog.show(getActivity(), "", getString(R.string.dialog_msg_loading));
        }

        @Override
        public void onPostExecute(String result) {

            if (progress != null) {
                if (progress.isShowing()) {
                    progress.dismiss();
                }
            }

            if (failed) {
                Toast.makeText(getActivity(), "Server Timeout.", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), R.string.success, Toast.LENGTH_SHORT).show();
            }
            // The mode text is re-read from the gateway after the attempt whether it failed or
            // not, so the field shows the real state; unlike the startup query, the SSID is shown
            // here even when mode is off.
            NetworkManager.getSsid(new OnSSIDUpdate() {
                @Override
                public void onUpdate(final String ssid, final String mode) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String text = getString(R.string.setting_mode, mode.toUpperCase(), ssid);
                            wifiModeEditText.setText(text);
                        }
                    });
                }
            });
        }

        @Override
        protected String doInBackground(String... params) {
            ssid = params[0];
            password = params[1];

            // The SSID is percent-encoded, so spaces and symbols reach the gateway intact; the
            // replace that follows has no spaces left to change.
            String url = "http://" + NetworkManager.ip + "/network.cgi?setapssid=" + encodeQueryValue(ssid);
            url = url.replace(" ", "%20");

            HttpClient client = NetworkManager.getDefaultHttpClient();
            HttpGet httpGet = new HttpGet(url);

            try {
                response = client.execute(httpGet);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                failed = true;
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            }
            if (response != null) {
                try {
                    String responseS = EntityUtils.toString(response.getEntity());
                    Log.e("momo", "" + responseS);
                } catch (ParseException e1) {
                } catch (IOException e1) {
                }

            }
            url = "http://" + NetworkManager.ip + "/network.cgi?setappwd=" + encodeQueryValue(password);
            url = url.replace(" ", "%20");

            client = NetworkManager.getDefaultHttpClient();
            HttpGet httpGet1 = new HttpGet(url);

            try {
                response = client.execute(httpGet1);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                failed = true;
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            }
            if (response != null) {
                try {
                    String responseS = EntityUtils.toString(response.getEntity());
                    Log.e("momo", "" + responseS);
                } catch (ParseException e1) {
                } catch (IOException e1) {
                }
            }

            // Sent after the SSID and password so the gateway applies both values together;
            // skipping this leaves the new values uncommitted.
            url = "http://" + NetworkManager.ip + "/network.cgi?wificommit";
            url = url.replace(" ", "%20");

            client = NetworkManager.getDefaultHttpClient();
            HttpGet httpGet2 = new HttpGet(url);

            try {
                response = client.execute(httpGet2);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                failed = true;
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            }
            if (response != null) {
                try {
                    String responseS = EntityUtils.toString(response.getEntity());
                    Log.e("momo", "" + responseS);
                } catch (ParseException e1) {
                } catch (IOException e1) {
                }
            }


            // The mode switch comes last, after the commit, so the gateway enters AP mode with the
            // committed SSID and password.
            url = "http://" + NetworkManager.ip + "/network.cgi?setwifimode=AP";
            url = url.replace(" ", "%20");
            Log.e("momo", "url " + url);
            client = NetworkManager.getDefaultHttpClient();
            HttpGet httpGet3 = new HttpGet(url);

            try {
                response = client.execute(httpGet3);
            } catch (ClientProtocolException e1) {
                e1.printStackTrace();
                failed = true;
            } catch (IOException e1) {
                e1.printStackTrace();
                failed = true;
            }
            if (response != null) {
                try {
                    String responseS = EntityUtils.toString(response.getEntity());
                    Log.e("momo", "" + responseS);
                    responseString = responseS;
                } catch (ParseException e1) {
                    e1.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            return null;
        }
    }

    /**
     * Asks the gateway's checkupdate command whether an update exists, with its own HTTP client
     * and timeouts, and offers the update when the reply says so.
     */
    class CheckTask extends AsyncTask<String, Void, String> {
        private ProgressHUD progressHUD;

        private void showUpDateDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.dialog_title_new_firmware);
            builder.setMessage(R.string.dialog_msg_new_firmware);
            builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Confirming hands the update to NetworkManager with the "update_firmware"
                    // argument; nothing else here tracks progress.
                    NetworkManager.doFirmwareUpdate(getActivity(), "update_firmware");
                }
            });
            builder.setNegativeButton(R.string.dialog_cancel, null);
            builder.create().show();
        }

        private void showNoUpDateDialog() {
            Toast.makeText(getActivity(), R.string.toast_no_need_update_firmware, Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onPreExecute() {
            progressHUD = ProgressHUD.show(getActivity(), getString(R.string.dialog_msg_checking), false, false, null);
            progressHUD.show();
        }

        @Override
        protected void onPostExecute(String result) {
            // Dismissed before the result is inspected, so the indicator closes on both timeout
            // and normal replies.
            progressHUD.dismiss();
            if (result == null) {
                Toast.makeText(getActivity(), "Server Timeout.", Toast.LENGTH_SHORT).show();
                return;
            }
            Log.d("kukuri", result);
            // Any "1" in the reply counts as an update available: "1" or "1<br>" opens the update
            // dialog, "0" shows the no-update toast, and a reply such as "10" also opens the
            // dialog.
            if (result.contains("1")) {
                showUpDateDialog();
            } else {
                showNoUpDateDialog();
            }

        }

        @Override
        protected String doInBackground(String... params) {
            String result = "";
            String url = "http://" + NetworkManager.ip + "/network.cgi?checkupdate";
            try {
                HttpParams httpParameters = new BasicHttpParams();

                // Connection setup may take 20 s and each socket read 30 s before an exception
                // ends the check.
                int timeoutConnection = 20000;
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

                int timeoutSocket = 30000;
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

                DefaultHttpClient client = new DefaultHttpClient(httpParameters);
                HttpGet httpGet = new HttpGet(url);

                HttpResponse response = client.execute(httpGet);
                Log.e("response",response.toString());
                result = EntityUtils.toString(response.getEntity(), "UTF-8");

            } catch (ClientProtocolException e) {
                // A null result is how onPostExecute tells a failed request from a reply; the
                // empty-string start value is replaced on every path.
                result = null;
            } catch (IOException e) {
                result = null;
            }
            return result;
        }
    }

    /**
     * Fetches the list of SSIDs the gateway can see, then opens a picker with it once the progress
     * dialog is gone.
     */
    final void showSTAModeDialog() {
        new AsyncTask<String, Void, String>() {

            ProgressDialog progress;
            HttpResponse response;
            // Starts empty so a failed request still gives the picker a non-null array, which
            // shows as a dialog with a title and no items.
            String[] results = new String[0];

            @Override
            protected String doInBackground(String... params) {

                String url = "http://" + NetworkManager.ip + "/network.cgi?getssidlist";
                url = url.replace(" ", "%20");

                HttpClient client = NetworkManager.getDefaultHttpClient();
                HttpGet httpGet = new HttpGet(url);

                try {
                    response = client.execute(httpGet);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("fuck1234", e.toString());
                }

                if (response != null) {
                    try {
                        String responseS = EntityUtils.toString(response.getEntity());
                        // "Home<br>Office<br>" splits to two entries; String.split drops the
                        // trailing empty strings, so no blank row appears.
                        results = responseS.split("<br>");
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("fuck1234", e.toString());
                    }
                }

                return null;
            }

            @Override
            protected void onPreExecute() {
                progress = ProgressDialog.show(getActivity(), "", getString(R.string.dialog_msg_loading));
            }

            @Override
            public void onPostExecute(String result) {

                if (progress != null) {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                }

                showSTAModeListDialog(results);
            }
        }.execute();
    }

    /**
     * Lists the scanned SSIDs; choosing one echoes it in a toast and opens the station credentials
     * dialog prefilled with that name.
     */
    private void showSTAModeListDialog(final String[] items) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_tittle_choose_ssid);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(getActivity(), items[which], Toast.LENGTH_SHORT).show();
                showSTAModeClientDialog(items[which]);
            }
        });
        builder.create().show();
    }

    /**
     * Station-mode credentials dialog; the SSID stays editable after prefill, so a network not in
     * the scan list can still be typed in.
     */
    private void showSTAModeClientDialog(String ssid) {
        View view = LayoutInflater.from(getActivity()).
                inflate(R.layout.dialog_modify_stmmode, null);

        final EditText ssidEdit = (EditText) view.findViewById(R.id.editText1);
        final EditText passwordEdit = (EditText) view.findViewById(R.id.editText2);

        ssidEdit.setText(ssid);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String ssid = ssidEdit.getText().toString();
                String password = passwordEdit.getText().toString();

                // Same checks and order as the access-point dialog: empty SSID, length over 32,
                // empty password, and only then the task starts.
                if (ssid.isEmpty()) {
                    Toast.makeText(getActivity(), R.string.toast_error_please_input_ssid, Toast.LENGTH_SHORT).show();
                } else if (ssid.length() > 32) {
                    Toast.makeText(getActivity(), R.string.toast_error_length, Toast.LENGTH_SHORT).show();
                } else if (password.isEmpty()) {
                    Toast.makeText(getActivity(), R.string.toast_error_please_input_password, Toast.LENGTH_SHORT).show();
                } else {
                    new SetSSIDinSTAModeTask().execute(ssid, password);
                }
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, null);
        builder.create().show();
    }

    /**
     * Station-mode twin of SetSSIDinAPModeTask: sends SSID, password, wificommit, then switch mode
     * to STA, flags any thrown request, and re-reads the mode afterwards.
     */
    class SetSSIDinSTAModeTask extends AsyncTask<String, Void, String> {

        ProgressDialog progress;
        HttpResponse response;

        String responseString = "Success";
        String ssid;
        String password;
        boolean failed;

        @Override
        protected void onPreExecute() {
            progress = ProgressDialog.show(getActivity(), "", getString(R.string.dialog_msg_loading));
        }

        @Override
        public void onPostExecute(String result) {

            if (progress != null) {
                if (progress.isShowing()) {
                    progress.dismiss();
                }
            }

            if (failed) {
                Toast.makeText(getActivity(), "Server Timeout.", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), R.string.success, Toast.LENGTH_SHORT).show();
            }

            NetworkManager.getSsid(new OnSSIDUpdate() {
                @Override
                public void onUpdate(final String ssid, final String mode) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String text = getString(R.string.setting_mode, mode.toUpperCase(), ssid);
                            wifiModeEditText.setText(text);
                        }
                    });
                }
            });
        }

        @Override
        protected String doInBackground(String... params) {
            ssid = params[0];
            password = params[1];

            // Percent-encoded like the AP SSID, so a name with spaces or "&" stays one query
            // value.
            String url = "http://" + NetworkManager.ip + "/network.cgi?setstassid=" + encodeQueryValue(ssid);
            url = url.replace(" ", "%20");

            HttpClient client = NetworkManager.getDefaultHttpClient();
            HttpGet httpGet = new HttpGet(url);

            try {
                response = client.execute(httpGet);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                failed = true;
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            }
            if (response != null) {
                try {
                    String responseS = EntityUtils.toString(response.getEntity());
                    Log.e("momo", "" + responseS);
                } catch (ParseException e1) {
                } catch (IOException e1) {
                }

            }
            url = "http://" + NetworkManager.ip + "/network.cgi?setstapwd=" + encodeQueryValue(password);
            url = url.replace(" ", "%20");

            client = NetworkManager.getDefaultHttpClient();
            HttpGet httpGet1 = new HttpGet(url);

            try {
                response = client.execute(httpGet1);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                failed = true;
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            }
            if (response != null) {
                try {
                    String responseS = EntityUtils.toString(response.getEntity());
                    Log.e("momo", "" + responseS);
                } catch (ParseException e1) {
                } catch (IOException e1) {
                }
            }

            // Commit follows the SSID and password requests so both values are applied before the
            // mode switch.
            url = "http://" + NetworkManager.ip + "/network.cgi?wificommit";
            url = url.replace(" ", "%20");

            client = NetworkManager.getDefaultHttpClient();
            HttpGet httpGet2 = new HttpGet(url);

            try {
                response = client.execute(httpGet2);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                failed = true;
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            }
            if (response != null) {
                try {
                    String responseS = EntityUtils.toString(response.getEntity());
                    Log.e("momo", "" + responseS);
                } catch (ParseException e1) {
                } catch (IOException e1) {
                }
            }


            // Last request; if the gateway changes network on this switch, its reply may not
            // arrive and the task reports a timeout.
            url = "http://" + NetworkManager.ip + "/network.cgi?setwifimode=STA";
            url = url.replace(" ", "%20");
            Log.e("momo", "url " + url);
            client = NetworkManager.getDefaultHttpClient();
            HttpGet httpGet3 = new HttpGet(url);

            try {
                response = client.execute(httpGet3);
            } catch (ClientProtocolException e1) {
                e1.printStackTrace();
                failed = true;
            } catch (IOException e1) {
                e1.printStackTrace();
                failed = true;
            }
            if (response != null) {
                try {
                    String responseS = EntityUtils.toString(response.getEntity());
                    Log.e("momo", "" + responseS);
                    responseString = responseS;
                } catch (ParseException e1) {
                    e1.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            return null;
        }
    }

    /**
     * Builds the NTP editing dialog from the fields last set by GetNTPSettingValueTask; only the
     * sync interval is typed, while server and timezone are picked from the NTP lists.
     */
    private void showGatewayTimeDialog() {
        View view = LayoutInflater.from(getActivity()).
                inflate(R.layout.dialog_gateway_time, null);

        final EditText ntpServerEdit = (EditText) view.findViewById(R.id.editText1);
        // Not focusable so it is only changed through the server picker opened by the icon.
        ntpServerEdit.setFocusable(false);
        ntpServerEdit.setText(ntpServerName);

        final EditText syncEdit = (EditText) view.findViewById(R.id.editText2);
        syncEdit.setText(String.valueOf(syncTime));

        final EditText timeZone = (EditText) view.findViewById(R.id.editText3);
        timeZone.setFocusable(false);
        // The stored timezone number is turned into a display name by NTP.getTimezoneName; the
        // field is changed only through the picker below.
        timeZone.setText(NTP.getTimezoneName(timezoneCode));

        ImageView ntpIcon = (ImageView) view.findViewById(R.id.ic_ntp_ic_sever_choose);
        ntpIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final LinkedList<String> serverList = new LinkedList<>();
                // Picker entries are the names in NTP.getServer(); the chosen name is kept in
                // ntpServerName and turned back into the value sent when OK is pressed.
                serverList.addAll(NTP.getServer().keySet());

                AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
                builderSingle.setItems(serverList.toArray(new String[serverList.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ntpServerName = serverList.get(which);
                        ntpServerEdit.setText(ntpServerName);
                    }
                });
                builderSingle.create().show();
            }
        });
        timeZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final LinkedList<String> timezoneList = new LinkedList<>();
                timezoneList.addAll(NTP.getTimezones().keySet());

                AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
                builderSingle.setItems(timezoneList.toArray(new String[timezoneList.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        String timezoneName = timezoneList.get(which);
                        timeZone.setText(timezoneName);
                        // The name came from the same map's key set, so the lookup finds the
                        // number that is stored for sending.
                        timezoneCode = NTP.getTimezones().get(timezoneName);
                    }
                });
                builderSingle.create().show();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Non-numeric or empty input shows a toast and returns before any request,
                    // leaving the previous syncTime in place.
                    syncTime = Integer.parseInt(syncEdit.getText().toString());
                } catch (NumberFormatException e) {
                    Toast.makeText(getActivity(), R.string.toast_error_please_input_sync_time, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Sends the server value mapped from the chosen name, the sync interval and the
                // timezone number as three strings, in that order.
                new SettingNTPTask().execute(NTP.getServer().get(ntpServerName), String.valueOf(syncTime), String.valueOf(timezoneCode));
                ntpSettingDialog.dismiss();
                // Queued right after the NTP write so the time field shows the timezone as soon as
                // the gateway's reply comes.
                new GetUpdateTimeTask().execute();
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, null);
        ntpSettingDialog = builder.create();
        ntpSettingDialog.show();
    }

    /**
     * Held so the positive-button handler can dismiss the dialog it belongs to.
     */
    AlertDialog ntpSettingDialog;

    /**
     * Shared NTP state: GetNTPSettingValueTask writes these from gateway replies, the dialog shows
     * and edits them, and OK sends them. A value that fails to parse keeps its previous value.
     */
    String ntpServerName = "";
    int syncTime = 0;
    /**
     * Initial timezone number used until the gateway returns a parsable value.
     */
    int timezoneCode = 1;

    /**
     * Reads the gateway's NTP server, sync interval and timezone with three requests, then opens
     * the editing dialog whether or not they succeeded.
     */
    class GetNTPSettingValueTask extends AsyncTask<String, Void, String> {

        ProgressDialog progress;
        HttpResponse response;

        @Override
        protected void onPreExecute() {
            progress = ProgressDialog.show(getActivity(), "", getString(R.string.dialog_msg_loading));
        }

        @Override
        public void onPostExecute(String result) {

            if (progress != null) {
                if (progress.isShowing()) {
                    progress.dismiss();
                }
            }

            // Opened even after failed reads, so the dialog then shows the previous or initial
            // field values.
            showGatewayTimeDialog();

        }

        @Override
        protected String doInBackground(String... params) {

            String url = "http://" + NetworkManager.ip + "/network.cgi?getntpserver";
            url = url.replace(" ", "%20");

            HttpClient client = NetworkManager.getDefaultHttpClient();
            HttpGet httpGet = new HttpGet(url);

            try {
                response = client.execute(httpGet);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (response != null) {
                try {
                    String responseS = EntityUtils.toString(response.getEntity());
                    String[] responseA = responseS.split("<br>");
                    // Only the first "<br>" part is used, turned into a name by NTP.getServerName;
                    // read or split errors leave ntpServerName unchanged.
                    ntpServerName = NTP.getServerName(responseA[0]);
                } catch (ParseException e1) {
                } catch (IOException e1) {
                } catch (ArrayIndexOutOfBoundsException e1) {
                }
            }

            url = "http://" + NetworkManager.ip + "/network.cgi?getntpsynctime";
            url = url.replace(" ", "%20");

            // This and the timezone request use a plain DefaultHttpClient with library defaults
            // instead of NetworkManager.getDefaultHttpClient.
            client = new DefaultHttpClient();
            httpGet = new HttpGet(url);

            try {
                response = client.execute(httpGet);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (response != null) {
                try {
                    String responseS = EntityUtils.toString(response.getEntity());
                    String[] responseA = responseS.split("<br>");
                    // "3600<br>" gives 3600; a non-numeric reply is caught and syncTime keeps its
                    // earlier value.
                    syncTime = Integer.parseInt(responseA[0]);
                } catch (ParseException e1) {
                } catch (IOException e1) {
                } catch (NumberFormatException e1) {
                } catch (ArrayIndexOutOfBoundsException e1) {
                }

            }

            url = "http://" + NetworkManager.ip + "/network.cgi?gettimezone";
            url = url.replace(" ", "%20");

            client = new DefaultHttpClient();
            httpGet = new HttpGet(url);

            try {
                response = client.execute(httpGet);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (response != null) {
                try {
                    String responseS = EntityUtils.toString(response.getEntity());
                    String[] responseA = responseS.split("<br>");
                    // Same parse as the sync interval: the first "<br>" part as an int, kept
                    // unchanged on any error.
                    timezoneCode = Integer.parseInt(responseA[0]);
                } catch (ParseException e1) {
                } catch (IOException e1) {
                } catch (NumberFormatException e1) {
                } catch (ArrayIndexOutOfBoundsException e1) {
                }

            }
            return null;
        }
    }

    /**
     * Writes server, sync interval and timezone to the gateway as separate requests, commits with
     * ntpcommit, then queues a refresh of the time field.
     */
    class SettingNTPTask extends AsyncTask<String, Void, String> {

        ProgressDialog progress;
        HttpResponse response;

        String serverValue;
        String syncValue;
        String timezoneValue;
        /**
         * Set when any of the four requests throws; a single failure gives the timeout toast even
         * if the commit went through.
         */
        boolean failed;

        @Override
        protected void onPreExecute() {
            progress = ProgressDialog.show(getActivity(), "", getString(R.string.dialog_msg_loading));
        }

        @Override
        public void onPostExecute(String result) {

            if (progress != null) {
                if (progress.isShowing()) {
                    progress.dismiss();
                }
            }

            if (failed) {
                Toast.makeText(getActivity(), "Server Timeout.", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), R.string.success, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            serverValue = params[0];
            syncValue = params[1];
            timezoneValue = params[2];

            Log.e("momo", serverValue + ", " + syncValue + ", " + timezoneValue);

            // Values are appended without percent-encoding; only spaces are replaced by the next
            // line, so a value with "&" or "#" would change the query.
            String url = "http://" + NetworkManager.ip + "/network.cgi?setntpserver=" + serverValue;
            url = url.replace(" ", "%20");

            HttpClient client = NetworkManager.getDefaultHttpClient();
            HttpGet httpGet = new HttpGet(url);

            try {
                response = client.execute(httpGet);
            } catch (ClientProtocolException e1) {
                e1.printStackTrace();
                failed = true;
            } catch (IOException e1) {
                e1.printStackTrace();
                failed = true;
            }

            if (response != null) {
                try {
                    Log.e("momo", EntityUtils.toString(response.getEntity()));
                } catch (ParseException e1) {
                } catch (IOException e1) {
                }

            }

            url = "http://" + NetworkManager.ip + "/network.cgi?setntpsynctime=" + syncValue;
            url = url.replace(" ", "%20");

            client = new DefaultHttpClient();
            httpGet = new HttpGet(url);

            try {
                response = client.execute(httpGet);
            } catch (ClientProtocolException e1) {
                e1.printStackTrace();
                failed = true;
            } catch (IOException e1) {
                e1.printStackTrace();
                failed = true;
            }

            if (response != null) {
                try {
                    Log.e("momo", EntityUtils.toString(response.getEntity()));
                } catch (ParseException e1) {
                } catch (IOException e1) {
                }
            }

            // The timezone number goes as decimal text, for example "30".
            url = "http://" + NetworkManager.ip + "/network.cgi?settimezone=" + timezoneValue;
            url = url.replace(" ", "%20");

            client = new DefaultHttpClient();
            httpGet = new HttpGet(url);

            try {
                response = client.execute(httpGet);
            } catch (ClientProtocolException e1) {
                e1.printStackTrace();
                failed = true;
            } catch (IOException e1) {
                e1.printStackTrace();
                failed = true;
            }

            if (response != null) {
                try {
                    Log.e("momo", EntityUtils.toString(response.getEntity()));
                } catch (ParseException e1) {
                } catch (IOException e1) {
                }
            }

            // Commit comes after all three values so the gateway applies them as one change.
            url = "http://" + NetworkManager.ip + "/network.cgi?ntpcommit";
            url = url.replace(" ", "%20");

            client = new DefaultHttpClient();
            httpGet = new HttpGet(url);

            try {
                response = client.execute(httpGet);
            } catch (ClientProtocolException e1) {
                e1.printStackTrace();
                failed = true;
            } catch (IOException e1) {
                e1.printStackTrace();
                failed = true;
            }

            if (response != null) {
                try {
                    Log.e("momo", EntityUtils.toString(response.getEntity()));
                } catch (ParseException e1) {
                } catch (IOException e1) {
                }
            }

            // AsyncTask should be executed from the main thread, so the refresh is posted there
            // from this background method.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new GetUpdateTimeTask().execute();
                }
            });

            return null;
        }

    }

    /**
     * Sets the gateway account password; only a reply containing "setp2ppwd done" stores it
     * locally and triggers a reconnect, any other reply or an exception reports failure.
     */
    class ChangeUIDPasswordTask extends AsyncTask<String, Void, String> {
        private ProgressHUD progressHUD;
        private String responseS = null;
        private String newPassword;

        @Override
        protected void onPreExecute() {
            progressHUD = ProgressHUD.show(getActivity(), "Setting...", false, false, null);
            progressHUD.show();
        }

        @Override
        protected void onPostExecute(String result) {
            progressHUD.dismiss();
            // A null body means the request threw; a reply without the done marker is treated as a
            // refusal and nothing is stored.
            if (responseS != null && responseS.contains("setp2ppwd done")) {
                LocalStorageManager.setGatewayPassword(getActivity(), newPassword);
                Toast.makeText(getActivity(),"Success setting password",Toast.LENGTH_SHORT).show();
                // The tunnel opens again with the stored account, which the username task run before this one also saved.
                ((CallbackListener) getActivity()).reconnectGateway();
            } else {
                Toast.makeText(getActivity(),"Failed setting password",Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            newPassword = params[0];
            // The new password is percent-encoded so spaces or symbols reach the gateway as one
            // value.
            String url = "http://"+NetworkManager.ip+"/network.cgi?setp2ppwd="+encodeQueryValue(newPassword);
            try {
                HttpClient client = NetworkManager.getDefaultHttpClient();
                HttpGet httpGet = new HttpGet(url);
                HttpResponse response = client.execute(httpGet);
                responseS = EntityUtils.toString(response.getEntity(),"UTF-8");
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Sets the gateway account username; a reply containing "setp2pusername done" stores it
     * locally, anything else reports failure and leaves storage as it was.
     */
    class ChangeUIDUsernameTask extends AsyncTask<String, Void, String> {
        private ProgressHUD progressHUD;
        private String responseS = null;
        private String newUsername;

        @Override
        protected void onPreExecute() {
            progressHUD = ProgressHUD.show(getActivity(), "Setting...", false, false, null);
            progressHUD.show();
        }

        @Override
        protected void onPostExecute(String result) {
            progressHUD.dismiss();
            if (responseS != null && responseS.contains("setp2pusername done")) {
                LocalStorageManager.setGatewayUsername(getActivity(), newUsername);
                Toast.makeText(getActivity(),"Success setting username",Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(),"Failed setting username",Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            newUsername = params[0];
            // Percent-encoded so a name with spaces or "&" stays a single query value.
            String url = "http://"+ NetworkManager.ip+"/network.cgi?setp2pusername="+encodeQueryValue(newUsername);
            try {
                HttpClient client = NetworkManager.getDefaultHttpClient();
                HttpGet httpGet = new HttpGet(url);
                HttpResponse response = client.execute(httpGet);
                responseS = EntityUtils.toString(response.getEntity(),"UTF-8");
                Log.e("responseS",responseS);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Must be implemented by the host activity; ChangeUIDPasswordTask casts the activity to it
     * after a password change succeeds, so a host without it fails with ClassCastException.
     */
    public interface CallbackListener{
        void reconnectGateway();
    }
}
