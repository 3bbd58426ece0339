/*
 * Lets an Android app talk to a home-automation gateway over HTTP and translates the gateway's
 * JSON to and from the app's room, scene, macro and schedule objects. Requests are built from the
 * static ip field and run off the UI thread, on a shared cached pool, a fresh Thread or an
 * AsyncTask. Every request goes through getDefaultHttpClient, which authenticates with the static
 * password, so setIp and password must be set before the first call. Most responses reach the main
 * screen as local broadcasts whose action is MainActivity's simple class name, with "response" and
 * "cmd" extras and often "seq" and "uid". The converters resolve dev/if/ch triples against
 * MainActivity.interfaces, and sendNewInfosToServer writes the fragments' current lists back in
 * one POST.
 */
package com.ralmevex.me.home.automation.pad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.ralmevex.me.define.CameraDevice;
import com.ralmevex.me.define.CameraDeviceDTO;
import com.ralmevex.me.define.Channel;
import com.ralmevex.me.define.Device;
import com.ralmevex.me.define.Interface;
import com.ralmevex.me.define.MacroInfo;
import com.ralmevex.me.define.RoomInfo;
import com.ralmevex.me.define.SceneInfo;
import com.ralmevex.me.define.ScheduleInfo;
import com.ralmevex.me.define.Sensor;
import com.ralmevex.me.define.SensorComps;
import com.ralmevex.me.define.SensorObservable;
import com.ralmevex.me.define.Trigger;
import com.ralmevex.me.fragment.MacroFragment;
import com.ralmevex.me.fragment.RoomFragment;
import com.ralmevex.me.fragment.SceneFragment;
import com.ralmevex.me.fragment.ScheduleFragment;
import com.ralmevex.me.fragment.SettingFragment;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkManager {
    /**
     * Read on every getDefaultHttpClient call and installed as the credential for any auth scope,
     * so a new value applies from the next request.
     */
    public static String password;
    public static String ip = "";
    /**
     * Same query key that the sdk.cgi URL builders below write as an inline literal.
     */
    public final static String param = "json";
    /**
     * Built lazily and then shared by every worker thread, which is why it uses a thread-safe
     * connection manager.
     */
    private static DefaultHttpClient sDefaultClient;
    private static final String PPPOE_URL = "http://10.10.10.254/network.cgi?";
    /**
     * Labels a caller can pass as the action argument of sendCommandToDevice, which copies it
     * unchanged into the broadcast's "action" extra.
     */
    public static final String ACTION_PLUG_ON = "Plug on";
    public static final String ACTION_PLUG_OFF = "Plug off";
    public static final String ACTION_CHANGE_DIMMER = "Change Dimmer Value";
    public static final String ACTION_CHANGE_CURRTAIN = "Change Currtain Value";
    public static final String ACTION_SWITCH_PIR_VALUE = "Change PIR Value";
    public static final String ACTION_SIREN_ALARM = "Alaming";
    public static final String ACTION_SIREN_STOP = "Stop Alaming";

    public static void setIp(String ip) {
        if (ip.startsWith("http://")) NetworkManager.ip = ip.substring(7);
        else NetworkManager.ip = ip;
    }

    /**
     * Each of these wrappers sends the named command through doAction to sdk.cgi with seq -1, so
     * getUrlEncode leaves out "val", and the reply comes back as a broadcast whose cmd is that
     * same command string.
     */
    public static void doInclude(Context ctx, int uid) {
        doAction(ctx, "include", uid);
    }

    public static void doExclude(Context ctx, int uid) {
        doAction(ctx, "exclude", uid);
    }

    public static void doAbort(Context ctx, int uid) {
        doAction(ctx, "abort", uid);
    }

    public static void doReset(Context ctx, int uid) {
        doAction(ctx, "resethw", uid);
    }

    public static void doSave(Context ctx, int uid) {
        doAction(ctx, "savedata", uid);
    }

    /**
     * Uses seq -1, so doAction only broadcasts the reply and skips its device-list parsing, which
     * runs for seq -1000 alone.
     */
    public static void getDevice(Context ctx, int uid) {
        doAction(ctx, "getdevice", uid);
    }

    /**
     * Set by getEvent before it queues a request and cleared in doAction's finally block on the
     * worker; volatile so the worker's write is seen by the calling thread.
     */
    static volatile boolean isWaitingEventResponse;

    // Skipped while a previous event request is still pending.
    public static void getEvent(Context ctx, int uid, int seq) {
        // The flag is raised here on the caller's thread, before the task even starts, so a second
        // call made while the first is still queued is also skipped.
        if (!isWaitingEventResponse) {
            isWaitingEventResponse = true;
            // The custom URL points at network.cgi instead of sdk.cgi, but uid and seq are still
            // copied into the broadcast extras so the receiver can match the reply.
            doAction(ctx, "jsongetevent", uid, seq, composeGetEventUrl(seq));
        }
    }

    private static String composeGetEventUrl(int seq) {
        String host, regUrl;
        host = "http://" + NetworkManager.ip + "/network.cgi";
        Log.e("momo", "host :" + host);
        regUrl = host + "?" + "jsongetevent" + "=" + seq;
        Log.e("momo", "getevent url :" + regUrl);

        return regUrl;
    }

    /**
     * A failure of this request is handled in doAction as a failed login: the user is sent back to
     * LoginActivity.
     */
    public static void getInterface(Context ctx, int uid) {
        doAction(ctx, "getinterface", uid);
    }


    /**
     * On its own thread, fetches the device list, broadcasts it with seq -1000, then copies each
     * returned device's first channel values into the given sensor's channel and notifies the
     * listener on the UI thread. ctx must be an Activity, and the listener runs once per device in
     * the reply, so with several devices the last one's values remain.
     */
    public static void getUpdateDeviceInfo(final Context ctx, final int uid, final Sensor sensor, final SensorObservable.OnSensorUpdated onSensorUpdated) {
        new Thread() {
            public void run() {
                String host, regUrl;
                host = "http://" + NetworkManager.ip + "/sdk.cgi";
                Log.e("momo", "host :" + host);
                // -1000 is not positive, so getUrlEncode omits "val"; the same number is reused as
                // the broadcast's seq.
                regUrl = host + "?" + "json" + "=" + getUrlEncode("getdevice", uid, -1000);
                Log.e("momo", "url :" + regUrl);
                try {
                    DefaultHttpClient client = getDefaultHttpClient();
                    HttpGet regHttpGet = new HttpGet(regUrl);
                    HttpResponse regHttpResponse = client.execute(regHttpGet);
                    // EntityUtils.toString without a charset falls back to ISO-8859-1 when the
                    // reply declares none; turning the text back into ISO-8859-1 bytes recovers
                    // the raw bytes, which are then read as UTF-8, so "é" sent as C3 A9 and first
                    // read as "Ã©" ends up as "é".
                    String responseS = new String(EntityUtils.toString(regHttpResponse.getEntity()).getBytes("ISO_8859_1"), "UTF-8");
                    // Releases the pooled connection; the client is shared, so an unconsumed
                    // entity would keep that connection busy.
                    regHttpResponse.getEntity().consumeContent();
                    Log.e("kukuri", "responseS :" + responseS);
                    Bundle data = new Bundle();
                    data.putString("response", responseS);
                    data.putString("cmd", "getdevice");
                    data.putInt("seq", -1000);
                    data.putInt("uid", uid);
                    // Send to MainActivity.
                    Intent target = new Intent(MainActivity.class.getSimpleName());
                    target.putExtras(data);
                    // LocalBroadcastManager delivers only inside this process, to receivers
                    // registered for this exact action string.
                    LocalBroadcastManager.getInstance(ctx).sendBroadcast(target);

                    try {
                        // A reply that is not JSON or lacks a "device" array ends in the
                        // JSONException handler, so the listener is not called at all.
                        JSONObject jsonObject = new JSONObject(responseS);
                        JSONArray devicesArray = jsonObject.getJSONArray("device");
                        final int devicesSize = devicesArray.length();
                        for (int i = 0; i < devicesSize; i++) {
                            Device device = new Device(devicesArray.getJSONObject(i));
                            // A device with no channels makes get(0) throw
                            // IndexOutOfBoundsException, which neither catch clause handles.
                            Channel ch = device.channels.get(0);
                            sensor.getChannel().basicvalue = ch.basicvalue;
                            sensor.getChannel().lastbeattime = ch.lastbeattime;
                            sensor.getChannel().sensorstate = ch.sensorstate;
                            sensor.getChannel().sensorvalue = ch.sensorvalue;
                            sensor.getChannel().sensorunit = ch.sensorunit;
                            ((Activity) ctx).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    onSensorUpdated.onUpdate(sensor);
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * A cached pool creates threads on demand and reuses idle ones, so queued requests run
     * concurrently and their broadcasts can arrive in any order.
     */
    public static ExecutorService sExecutorService = Executors.newCachedThreadPool();

    /**
     * The first call wraps the default client's scheme registry and params in a
     * ThreadSafeClientConnManager so that pool threads can share one instance. Later calls only
     * re-install the credential, so a changed password applies from the next request.
     */
    public static DefaultHttpClient getDefaultHttpClient() {
        if (sDefaultClient == null) {
            DefaultHttpClient client = new DefaultHttpClient();
            ClientConnectionManager mgr = client.getConnectionManager();
            HttpParams params = client.getParams();
            ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry());
            sDefaultClient = new DefaultHttpClient(cm, params);
        }
        sDefaultClient.getCredentialsProvider().setCredentials(AuthScope.ANY,
                new UsernamePasswordCredentials("admin", password));
        return sDefaultClient;
    }

    /**
     * Builds the same configuration as getDefaultHttpClient, but as a new instance with its own
     * connection manager on every call, so the caller owns it and it is never cached.
     */
    public static DefaultHttpClient newDefaultHttpClient() {
        DefaultHttpClient client = new DefaultHttpClient();
        ClientConnectionManager mgr = client.getConnectionManager();
        HttpParams params = client.getParams();
        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry());
        DefaultHttpClient client2 = new DefaultHttpClient(cm, params);
        client2.getCredentialsProvider().setCredentials(AuthScope.ANY,
                new UsernamePasswordCredentials("admin", password));
        return client2;
    }

    /**
     * On a new thread, first asks for the Wi-Fi mode with a blocking call. If the mode is "off",
     * it reports an empty SSID. Otherwise it asks for "get" + mode + "ssid", so mode "ap" becomes
     * "getapssid". A null mode means the first request failed, and then the listener is never
     * called. The listener always runs on this background thread.
     */
    public static void getSsid(final SettingFragment.OnSSIDUpdate lis) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                String mode = getWifiMode();
                if (mode != null && mode.equals("off")) {
                    lis.onUpdate("", mode);
                } else if (mode != null) {
                    String url = "http://" + NetworkManager.ip + "/network.cgi?" + "get" + mode + "ssid";
                    HttpGet regHttpGet = new HttpGet(url);
                    try {
                        HttpResponse regHttpResponse = getDefaultHttpClient().execute(regHttpGet);
                        String reply = EntityUtils.toString(regHttpResponse.getEntity(), "UTF-8");
                        regHttpResponse.getEntity().consumeContent();
                        Log.d("kukuri", "ssid = " + reply);
                        // Drops everything from the first "<br>" to the end of that line, so
                        // "Home<br>ok" reports "Home".
                        String ssid = reply.replaceAll("<br>.*", "");
                        lis.onUpdate(ssid, mode);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * Blocking call, so it must run off the main thread. It returns the lowercased text before the
     * first "<br>", or null if any exception occurs.
     */
    public static String getWifiMode() {
        String url = "http://" + ip + "/network.cgi?" + "getwifimode";
        try {
            HttpResponse regHttpResponse = getDefaultHttpClient().execute(new HttpGet(url));
            String reply = EntityUtils.toString(regHttpResponse.getEntity(), "UTF-8");
            regHttpResponse.getEntity().consumeContent();
            Log.d("kukuri", "wifimode = " + reply);
            return reply.replaceAll("<br>.*", "").toLowerCase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends four GETs in strict order: username, password, commit, then enable=1. The first
     * failure stops the chain, and the toast reports success whenever the last reply body was
     * read, whatever it says. Inside, password is the parameter; HTTP auth still uses the static
     * field through getDefaultHttpClient.
     */
    public static void enablePPPOE(final Context context, final String userName, final String password) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                Log.d("kukuri4", "executed");
                String resp = null;
                try {
                    String baseurl = "http://" + ip + "/network.cgi?";
                    // URLEncoder writes a space as "+", which is then turned into "%20", so "my
                    // user" becomes "my%20user"; a literal "+" has already become "%2B" and is not
                    // affected.
                    HttpGet usernameGet = new HttpGet(baseurl + "setpppoeusername=" + URLEncoder.encode(userName, "UTF-8").replace("+", "%20"));
                    HttpGet passwordGet = new HttpGet(baseurl + "setpppoepassword=" + URLEncoder.encode(password, "UTF-8").replace("+", "%20"));
                    HttpGet commitGet = new HttpGet(baseurl + "pppoecommit");
                    HttpGet enableGet = new HttpGet(baseurl + "pppoeenable=1");
                    // Each entity is consumed before the next request so the shared pool gets its
                    // connection back; the commit is sent only after both credentials have been
                    // set.
                    getDefaultHttpClient().execute(usernameGet).getEntity().consumeContent();
                    Log.d("kukuri4", "client1");
                    getDefaultHttpClient().execute(passwordGet).getEntity().consumeContent();
                    Log.d("kukuri4", "client2");
                    getDefaultHttpClient().execute(commitGet).getEntity().consumeContent();
                    Log.d("kukuri4", "client3");
                    HttpResponse enableResponse = getDefaultHttpClient().execute(enableGet);
                    resp = EntityUtils.toString(enableResponse.getEntity(), "UTF-8");
                    Log.d("kukuri4", "resp = " + resp);
                } catch (Exception e) {
                    Log.d("kukuri4", "catched");
                    Log.d("kukuri4", e.toString());
                    e.printStackTrace();
                    resp = null;
                }
                return resp;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // Runs on the UI thread; a null result means an exception occurred in
                // doInBackground.
                Toast.makeText(context, s != null ? R.string.toast_success_enable_pppoe : R.string.toast_error_enable_pppoe, Toast.LENGTH_LONG).show();
            }
        }.execute();
    }

    /**
     * Sends enable=0 first and only then the commit, the reverse of enablePPPOE's order. The
     * commit's reply body decides which toast is shown.
     */
    public static void disablePPPOE(final Context context) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String resp = null;
                try {
                    String baseurl = "http://" + ip + "/network.cgi?";
                    HttpGet disableGet = new HttpGet(baseurl + "pppoeenable=0");
                    HttpGet commitGet = new HttpGet(baseurl + "pppoecommit");
                    getDefaultHttpClient().execute(disableGet).getEntity().consumeContent();
                    resp = EntityUtils.toString(getDefaultHttpClient().execute(commitGet).getEntity(), "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return resp;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                Toast.makeText(context, s != null ? R.string.toast_success_disable_pppoe : R.string.toast_error_disable_pppoe, Toast.LENGTH_LONG).show();
            }
        }.execute();
    }

    /**
     * POSTs the raw text to send.dat on a new thread; the reply is read and dropped, no broadcast
     * is sent, and failures are only logged. StringEntity(String) encodes as ISO-8859-1 by
     * default.
     */
    public static void sendServerData(final Context ctx, final String content) {
        new Thread() {
            public void run() {
                String regUrl;
                regUrl = "http://" + NetworkManager.ip + "/send.dat";
                try {
                    DefaultHttpClient client = getDefaultHttpClient();
                    HttpPost regHttpPost = new HttpPost(regUrl);
                    StringEntity entity = new StringEntity(content);
                    regHttpPost.setEntity(entity);
                    HttpResponse regHttpResponse = client.execute(regHttpPost);
                    EntityUtils.toString(regHttpResponse.getEntity(), "UTF-8");
                    regHttpResponse.getEntity().consumeContent();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Fetches get.dat on the shared pool, decodes the body as UTF-8, URL-decodes it and broadcasts
     * it as "get_server_data"; unlike doAction, the broadcast has no seq or uid extras.
     */
    public static void getServerData(final Context ctx) {
        sExecutorService.execute(new Runnable() {
            public void run() {
                String regUrl;
                regUrl = "http://" + NetworkManager.ip + "/get.dat";
                try {
                    DefaultHttpClient client = getDefaultHttpClient();
                    HttpGet regHttpGet = new HttpGet(regUrl);
                    HttpResponse regHttpResponse = client.execute(regHttpGet);
                    String responseS = EntityUtils.toString(regHttpResponse.getEntity(), "UTF-8");
                    try {
                        // Turns "%20" and "+" into spaces, so "a%20b" becomes "a b"; a malformed
                        // "%" sequence throws, is caught, and the undecoded text is sent instead.
                        responseS = URLDecoder.decode(responseS);
                    } catch (Exception e) {
                        Log.d("sabonis", "There is no url-encoding.");
                        e.printStackTrace();
                    }
                    Bundle data = new Bundle();
                    data.putString("response", responseS);
                    data.putString("cmd", "get_server_data");
                    // Send to MainActivity.
                    Intent target = new Intent(MainActivity.class.getSimpleName());
                    target.putExtras(data);
                    LocalBroadcastManager.getInstance(ctx).sendBroadcast(target);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reads the same get.dat as getServerData but on a new thread, with the ISO-8859-1 to UTF-8
     * re-decoding and cmd "getAlarmData", so receivers tell the two replies apart only by cmd.
     */
    public static void getAlarmUpdate(final Context ctx) {
        new Thread() {
            public void run() {
                String regUrl = "http://" + NetworkManager.ip + "/get.dat";
                try {
                    DefaultHttpClient client = getDefaultHttpClient();
                    HttpGet regHttpGet = new HttpGet(regUrl);
                    HttpResponse regHttpResponse = client.execute(regHttpGet);
                    String responseS = new String(EntityUtils.toString(regHttpResponse.getEntity()).getBytes("ISO_8859_1"), "UTF-8");
                    regHttpResponse.getEntity().consumeContent();
                    try {
                        responseS = URLDecoder.decode(responseS);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Bundle data = new Bundle();

                    data.putString("response", responseS);
                    data.putString("cmd", "getAlarmData");
                    // Send to MainActivity.
                    Intent target = new Intent(MainActivity.class.getSimpleName());
                    target.putExtras(data);
                    LocalBroadcastManager.getInstance(ctx).sendBroadcast(target);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Stores the text before the first "<br>" through LocalStorageManager before broadcasting, so
     * "1.2.3<br>build" stores "1.2.3"; an empty reply splits to one empty token, and "" is stored.
     */
    public static void getGatewayVersion(final Context ctx) {
        sExecutorService.execute(new Runnable() {
            public void run() {
                String regUrl;
                regUrl = "http://" + NetworkManager.ip + "/network.cgi?getswversion";
                try {
                    DefaultHttpClient client = getDefaultHttpClient();
                    HttpGet regHttpGet = new HttpGet(regUrl);
                    HttpResponse regHttpResponse = client.execute(regHttpGet);
                    String responseS = new String(EntityUtils.toString(regHttpResponse.getEntity()).getBytes("ISO_8859_1"), "UTF-8");
                    regHttpResponse.getEntity().consumeContent();
                    String[] token = responseS.split("<br>");
                    LocalStorageManager.setGatewayVersion(ctx, token[0]);
                    Bundle data = new Bundle();
                    data.putString("response", responseS);
                    data.putString("cmd", "get_gateway_version");
                    // Send to MainActivity.
                    Intent target = new Intent(MainActivity.class.getSimpleName());
                    target.putExtras(data);
                    LocalBroadcastManager.getInstance(ctx).sendBroadcast(target);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The URL is built on the caller's thread, so the ip in effect at call time is used. seq and
     * uid are fixed at -1, and an IOException shows the timeout toast, which requires ctx to be an
     * Activity.
     */
    public static void getFirmwareUpdateStatus(final Context ctx) {
        final String url = "http://" + ip + "/network.cgi?" + "getupdatestatus";
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    DefaultHttpClient client = NetworkManager.getDefaultHttpClient();
                    HttpGet regHttpGet = new HttpGet(url);
                    HttpResponse regHttpResponse = client.execute(regHttpGet);
                    String responseS = new String(EntityUtils.toString(regHttpResponse.getEntity()).getBytes("ISO_8859_1"), "UTF-8");
                    regHttpResponse.getEntity().consumeContent();
                    Bundle data = new Bundle();
                    data.putString("response", responseS);
                    data.putString("cmd", "check_firmware_update_status");
                    data.putInt("seq", -1);
                    data.putInt("uid", -1);
                    Intent target = new Intent(MainActivity.class.getSimpleName());
                    target.putExtras(data);
                    LocalBroadcastManager.getInstance(ctx).sendBroadcast(target);
                } catch (IOException e) {
                    e.printStackTrace();
                    showServerTimeout(ctx);
                }
            }
        });
    }

    /**
     * The caller chooses the broadcast's cmd, so one receiver can tell apart several uses of the
     * same checkupdate request.
     */
    public static void checkFirmwareUpdateOrNot(final Context ctx, final String cmd) {
        final String url = "http://" + ip + "/network.cgi?" + "checkupdate";
        new Thread() {
            public void run() {
                try {
                    DefaultHttpClient client = getDefaultHttpClient();
                    HttpGet regHttpGet = new HttpGet(url);
                    HttpResponse regHttpResponse = client.execute(regHttpGet);
                    String responseS = new String(EntityUtils.toString(regHttpResponse.getEntity()).getBytes("ISO_8859_1"), "UTF-8");
                    regHttpResponse.getEntity().consumeContent();
                    Bundle data = new Bundle();
                    data.putString("response", responseS);
                    data.putString("cmd", cmd);
                    data.putInt("seq", -1);
                    data.putInt("uid", -1);
                    Intent target = new Intent(MainActivity.class.getSimpleName());
                    target.putExtras(data);
                    LocalBroadcastManager.getInstance(ctx).sendBroadcast(target);
                } catch (IOException e) {
                    e.printStackTrace();
                    showServerTimeout(ctx);
                }
            }
        }.start();
    }

    /** Tells, on the UI thread, that a firmware request did not reach the gateway. */
    private static void showServerTimeout(final Context ctx) {
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ctx, "Server Timeout.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * ClientProtocolException is a subclass of IOException and is caught first, so protocol errors
     * are only logged and never show the timeout toast; other I/O failures do show it.
     */
    public static void doFirmwareUpdate(final Context ctx, final String cmd) {
        new Thread() {
            public void run() {
                try {
                    String url = "http://" + ip + "/network.cgi?" + "update";
                    DefaultHttpClient client = getDefaultHttpClient();
                    HttpGet regHttpGet = new HttpGet(url);
                    HttpResponse regHttpResponse = client.execute(regHttpGet);
                    String responseS = EntityUtils.toString(regHttpResponse.getEntity(), "UTF-8");
                    regHttpResponse.getEntity().consumeContent();
                    Bundle data = new Bundle();
                    data.putString("response", responseS);
                    data.putString("cmd", cmd);
                    data.putInt("seq", -1);
                    data.putInt("uid", -1);
                    Intent target = new Intent(MainActivity.class.getSimpleName());
                    target.putExtras(data);
                    LocalBroadcastManager.getInstance(ctx).sendBroadcast(target);
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    showServerTimeout(ctx);
                }
            }
        }.start();
    }

    /**
     * Runs every sdk.cgi command and the event poll on the shared pool. The URL is either
     * customUrl or sdk.cgi with the percent-encoded control JSON under "json". The reply is
     * broadcast with cmd, seq and uid. For seq -1000 the "device" array is also parsed, and each
     * Device is built and dropped, so that loop matters only through what the Device constructor
     * does.
     */
    private static void doAction(final Context ctx, final String cmd, final int uid, final int seq, final String customUrl) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                // Marks the flag again from inside the worker, so it is raised whenever a
                // jsongetevent task runs, whichever way it was queued.
                if (cmd.equals("jsongetevent")) isWaitingEventResponse = true;
                String host, regUrl;
                // For cmd "getdevice", uid 3 and seq -1, the query value is the encoded form of
                // {"control":{"cmd":"getdevice","uid":3}}.
                if (customUrl == null) {
                    host = "http://" + NetworkManager.ip + "/sdk.cgi";
                    Log.e("momo", "host :" + host);
                    regUrl = host + "?" + "json" + "=" + getUrlEncode(cmd, uid, seq);
                    Log.e("momo", "url :" + regUrl);
                } else regUrl = customUrl;

                try {
                    DefaultHttpClient client = getDefaultHttpClient();
                    HttpGet regHttpGet = new HttpGet(regUrl);
                    HttpResponse regHttpResponse = client.execute(regHttpGet);
                    String responseS = EntityUtils.toString(regHttpResponse.getEntity(), "UTF-8");
                    regHttpResponse.getEntity().consumeContent();
                    Log.e("kukuri", "responseS :" + responseS);
                    Bundle data = new Bundle();
                    data.putString("response", responseS);
                    data.putString("cmd", cmd);
                    data.putInt("seq", seq);
                    data.putInt("uid", uid);
                    // Send to MainActivity.
                    Intent target = new Intent(MainActivity.class.getSimpleName());
                    target.putExtras(data);
                    LocalBroadcastManager.getInstance(ctx).sendBroadcast(target);
                    if (seq == -1000) {
                        try {
                            JSONObject jsonObject = new JSONObject(responseS);
                            JSONArray devicesArray = jsonObject.getJSONArray("device");
                            final int devicesSize = devicesArray.length();
                            for (int i = 0; i < devicesSize; i++) {
                                new Device(devicesArray.getJSONObject(i));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (ClientProtocolException e) {
                    Log.e("momo", "ClientProtocolException: " + e.getMessage());
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed getinterface is treated as a wrong login. A toast is shown, and
                    // 3000 ms later the activity finishes and LoginActivity starts. ctx must be an
                    // Activity; the return still runs the finally block.
                    if (cmd.equals("getinterface")) {
                        final Activity mainActivity = (Activity) ctx;
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mainActivity, "Cannot connect to gateway, please check your username/password", Toast.LENGTH_LONG).show();
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mainActivity.finish();
                                        mainActivity.startActivity(new Intent(mainActivity, LoginActivity.class));
                                    }
                                }, 3000);
                            }
                        });
                        return;
                    } else if (cmd.equals("jsongetevent")) {
                        Bundle data = new Bundle();
                        data.putString("response", String.valueOf(200));
                        data.putString("cmd", cmd);
                        data.putInt("seq", seq);
                        data.putInt("uid", uid);
                        // Send to MainActivity.
                        Intent target = new Intent(MainActivity.class.getSimpleName());
                        target.putExtras(data);
                        LocalBroadcastManager.getInstance(ctx).sendBroadcast(target);
                        Log.e("momo", "IOException: " + e.getMessage());
                    }
                } finally {
                    Log.e("momo", "isWaitingEventResponse is set.");
                    // Clearing in finally runs after success, any caught exception and any runtime
                    // exception, so one failed poll never blocks later getEvent calls.
                    if (cmd.equals("jsongetevent")) isWaitingEventResponse = false;
                }

            }
        });
    }

    /**
     * Default form: seq -1 and the standard sdk.cgi URL built from cmd and uid.
     */
    private static void doAction(final Context ctx, final String cmd, final int uid) {
        doAction(ctx, cmd, uid, -1, null);
    }

    /**
     * Always sends cmd "switch" with the device's uid, the channel's chid and val. The broadcast
     * carries val, uid, chid and the caller's action label but no seq.
     */
    public static void sendCommandToDevice(final Context ctx, final Device device, final Channel channel, final int val, final String action) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                String host, regUrl;
                host = "http://" + NetworkManager.ip + "/sdk.cgi";
                // The "rand" parameter makes repeated identical commands produce distinct URLs;
                // Math.abs leaves Integer.MIN_VALUE negative, so in that one case the number keeps
                // its sign.
                regUrl = host + "?" + "json" + "=" + sendUrlEncode("switch", device, channel, val) + "&rand=" + Math.abs(new Random().nextInt());
                try {
                    DefaultHttpClient client = getDefaultHttpClient();
                    HttpGet regHttpGet = new HttpGet(regUrl);
                    HttpResponse regHttpResponse = client.execute(regHttpGet);
                    String responseS = EntityUtils.toString(regHttpResponse.getEntity(), "UTF-8");
                    regHttpResponse.getEntity().consumeContent();
                    Bundle data = new Bundle();
                    data.putString("response", responseS);
                    data.putString("cmd", "switch");
                    data.putInt("val", val);
                    data.putInt("uid", device.uid);
                    data.putInt("chid", channel.chid);
                    data.putString("action", action);
                    // Send to MainActivity.
                    Intent target = new Intent(MainActivity.class.getSimpleName());
                    target.putExtras(data);
                    LocalBroadcastManager.getInstance(ctx).sendBroadcast(target);
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Wraps cmd and uid in {"control":{...}} and adds "val" only when it is above zero, so 0 and
     * the sentinels -1 and -1000 are left out. Uri.encode then percent-encodes the braces, quotes
     * and colons so the JSON fits in one query value.
     */
    public static String getUrlEncode(String cmd, int uid, int val) {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject c = new JSONObject();
            c.put("cmd", cmd);
            c.put("uid", uid);
            if (val > 0) c.put("val", val);
            jsonObject.put("control", c);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return Uri.encode(jsonObject.toString());
    }

    /**
     * Unlike getUrlEncode, "val" is always written, including 0 and negative values, together with
     * the channel's chid.
     */
    public static String sendUrlEncode(String cmd, Device device, Channel channel, int val) {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject c = new JSONObject();
            c.put("cmd", cmd);
            c.put("uid", device.uid);
            c.put("chid", channel.chid);
            c.put("val", val);
            jsonObject.put("control", c);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return Uri.encode(jsonObject.toString());
    }

    /**
     * Order is kept; an entry that fails to parse is logged and skipped, and the rest still load.
     */
    public static LinkedList<MacroInfo> targetStringToMacroInfos(Context context, JSONArray targetArray) {
        LinkedList<MacroInfo> list = new LinkedList<>();
        for (int i = 0; i < targetArray.length(); i++) {
            try {
                MacroInfo macroInfo = composeMacroInfo(context, targetArray.getJSONObject(i));
                list.add(macroInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    // A "scene" given as a plain string is looked up by title among the known scenes.
    public static MacroInfo composeMacroInfo(Context context, JSONObject c) throws JSONException, UnsupportedEncodingException {
        JSONArray tempArray;
        MacroInfo macroInfo;
        macroInfo = new MacroInfo();
        macroInfo.title = c.getString("title");
        macroInfo.iconName = c.getString("icon_name");
        macroInfo.icon = c.optString("icon");
        macroInfo.enabled = c.getInt("enabled");
        macroInfo.priority = c.getInt("priority");
        macroInfo.user_notification_message = c.getString("user_notification_message");
        macroInfo.duration = c.getInt("duration");
        // Values are appended to the list the new MacroInfo already holds.
        if (c.has("enabled_notifications")) {
            JSONArray enabled_notifications = c.getJSONArray("enabled_notifications");
            for (int j = 0; j < enabled_notifications.length(); j++) {
                macroInfo.enabled_notifications.add(enabled_notifications.getString(j));
            }
        }
        // optJSONObject returns null when "scene" is a string or absent. With the key absent,
        // getString inside the loop throws only if at least one scene exists; with no scenes the
        // macro keeps an empty SceneInfo.
        JSONObject sceneObg = c.optJSONObject("scene");
        SceneInfo sceneInfo = new SceneInfo();
        if (sceneObg == null) {
            outter:
            for (SceneInfo s : SceneFragment.getSceneInfoInfos()) {
                // With no title match, the freshly created SceneInfo is kept.
                if (s.title.equals(c.getString("scene"))) {
                    sceneInfo = s;
                    break outter;
                }
            }
        } else {
            sceneInfo.title = sceneObg.getString("title");
            sceneInfo.iconName = sceneObg.getString("icon_name");
            sceneInfo.icon = sceneObg.getString("icon");
            tempArray = sceneObg.getJSONArray("comps");
            for (int j = 0; j < tempArray.length(); j++) {
                JSONObject t = tempArray.getJSONObject(j);
                // Each comp is resolved against the interfaces in order, and the first one that
                // yields a SensorComps with a non-null sensor wins; if none does, the comp is
                // silently dropped.
                int dev = t.getJSONObject("target").getInt("dev");
                int it = t.getJSONObject("target").getInt("if");
                int ch = t.getJSONObject("target").getInt("ch");
                int value = t.getInt("value");
                inner:
                for (Interface aInterface : MainActivity.interfaces) {
                    Sensor sensor = aInterface.getSensor(context.getApplicationContext(), it, dev, ch);
                    SensorComps sensorComps = new SensorComps(context, sensor, value);
                    if (sensorComps.sensor != null) {
                        sceneInfo.sensorComps.add(sensorComps);
                        break inner;
                    }
                }
            }
        }
        macroInfo.sceneInfo = sceneInfo;
        // A macro counts as scene-based only when the resolved scene's title is not "".
        if (!macroInfo.sceneInfo.title.equals("")) macroInfo.isUsedScene = true;
        if (c.has("triggers")) {
            JSONArray triggersArray = c.getJSONArray("triggers");
            // Only the first trigger is used.
            if (triggersArray.length() > 0) {
                Trigger t = new Trigger();
                JSONObject a = triggersArray.getJSONObject(0);
                int dev = a.getJSONObject("target").getInt("dev");
                int it = a.getJSONObject("target").getInt("if");
                int ch = a.getJSONObject("target").getInt("ch");
                t.op = a.getString("op");
                t.duration = a.getInt("duration");
                t.field = a.getString("field");
                t.threshold = a.getInt("threshold");
                // Takes the sensor from the first interface that returns one. If none matches, the
                // trigger keeps no sensor, and composeMacroObject then writes an empty "triggers"
                // array for it.
                for (Interface aInterface : MainActivity.interfaces) {
                    Sensor sensor = aInterface.getSensor(context.getApplicationContext(), it, dev, ch);
                    if (sensor != null) {
                        t.setSensor(sensor);
                        break;
                    }
                }
                macroInfo.trigger = t;
            }
        }
        return macroInfo;
    }

    /**
     * Reads each schedule's required time fields and resolves "macro" in one of three ways. An
     * object is parsed with composeMacroInfo. A string is matched by title against the current
     * macros and then the current scenes. A missing key leaves the default. A failing entry is
     * logged and skipped.
     */
    public static LinkedList<ScheduleInfo> targetStringToSchedules(Context context, JSONArray targetArray, LinkedList<MacroInfo> macroInfos) {
        LinkedList<ScheduleInfo> list = new LinkedList<>();
        for (int i = 0; i < targetArray.length(); i++) {
            ScheduleInfo scheduleInfo;
            JSONObject c;
            String macroStr;
            try {
                scheduleInfo = new ScheduleInfo();
                c = targetArray.getJSONObject(i);
                scheduleInfo.title = c.getString("title");
                scheduleInfo.iconName = c.getString("icon_name");
                scheduleInfo.icon = c.getString("icon");
                scheduleInfo.enabled = c.getInt("enabled");
                scheduleInfo.start_month = c.getInt("start_month");
                scheduleInfo.start_day = c.getInt("start_day");
                scheduleInfo.start_hour = c.getInt("start_hour");
                scheduleInfo.start_minute = c.getInt("start_minute");
                scheduleInfo.end_month = c.getInt("end_month");
                scheduleInfo.end_day = c.getInt("end_day");
                scheduleInfo.end_hour = c.getInt("end_hour");
                scheduleInfo.end_minute = c.getInt("end_minute");
                scheduleInfo.weekdays = c.getInt("weekdays");
                scheduleInfo.repeat_type = c.getInt("repeat_type");

                if (c.has("macro")) {
                    // Returns null when "macro" holds a string, which selects the lookup-by-title
                    // branch.
                    JSONObject macroObg = c.optJSONObject("macro");
                    if (macroObg != null) {
                        scheduleInfo.macroInfo = composeMacroInfo(context, macroObg);
                        scheduleInfo.isIncludeFormScene = scheduleInfo.macroInfo.isUsedScene;
                    } else {
                        macroStr = c.getString("macro");
                        for (MacroInfo macroInfo : MacroFragment.getMacroInfos()) {
                            if (macroInfo.title.equals(macroStr)) {
                                scheduleInfo.macroInfo = macroInfo;
                                scheduleInfo.isInclude = true;
                            }
                        }
                        // This loop runs after the macro loop and neither loop breaks, so a title
                        // shared by a macro and a scene resolves to the scene, and among
                        // duplicates the last match wins; a scene match gets a new MacroInfo that
                        // carries only the title and scene.
                        for (SceneInfo s : SceneFragment.getSceneInfoInfos()) {
                            if (s.title.equals(macroStr)) {
                                scheduleInfo.isIncludeFormScene = true;
                                scheduleInfo.macroInfo = new MacroInfo();
                                scheduleInfo.macroInfo.title = s.title;
                                scheduleInfo.macroInfo.sceneInfo = s;
                            }
                        }
                    }
                }
                list.add(scheduleInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Each scene's comps use nested "target" objects and are resolved the same way as in
     * composeMacroInfo; a comp with no matching sensor is dropped, and a scene that fails to parse
     * is logged and skipped.
     */
    public static LinkedList<SceneInfo> targetStringToSenceInfos(Context context, JSONArray targetArray) {
        LinkedList<SceneInfo> list = new LinkedList<>();
        for (int i = 0; i < targetArray.length(); i++) {
            SceneInfo sceneInfo;
            JSONObject c;
            JSONArray comps;
            try {
                sceneInfo = new SceneInfo();
                c = targetArray.getJSONObject(i);
                sceneInfo.title = c.getString("title");
                sceneInfo.iconName = c.getString("icon_name");
                sceneInfo.icon = c.getString("icon");
                comps = c.getJSONArray("comps");
                for (int j = 0; j < comps.length(); j++) {
                    JSONObject tempC = comps.getJSONObject(j);
                    int dev = tempC.getJSONObject("target").getInt("dev");
                    int it = tempC.getJSONObject("target").getInt("if");
                    int ch = tempC.getJSONObject("target").getInt("ch");
                    int value = tempC.getInt("value");
                    inner:
                    for (Interface aInterface : MainActivity.interfaces) {
                        Sensor sensor = aInterface.getSensor(context.getApplicationContext(), it, dev, ch);
                        SensorComps sensorComps = new SensorComps(context, sensor, value);
                        if (sensorComps.sensor != null) {
                            sceneInfo.sensorComps.add(sensorComps);
                            break inner;
                        }
                    }
                }
                list.add(sceneInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Rooms use a flat dev/if/ch in "targets", unlike the nested "target" in scene comps. "camera"
     * is required, and a non-empty value is matched by uid against MainActivity.sCameraDevices. A
     * room that fails to parse is skipped without being logged.
     */
    public static LinkedList<RoomInfo> targetStringToRoomInfos(Context context, JSONArray targetArray) {
        LinkedList<RoomInfo> list = new LinkedList<>();
        for (int i = 0; i < targetArray.length(); i++) {
            RoomInfo roomInfo;
            JSONObject c;
            JSONArray targets;
            try {
                roomInfo = new RoomInfo();
                c = targetArray.getJSONObject(i);
                roomInfo.title = c.getString("title");
                roomInfo.iconName = c.getString("icon_name");
                roomInfo.icon = c.getString("icon");

                if (!c.getString("camera").equals("")) {
                    outter:
                    for (CameraDevice cameraDevice : MainActivity.sCameraDevices) {
                        if (cameraDevice.uid.equals(c.getString("camera"))) {
                            roomInfo.cameraDevice = cameraDevice;
                            break outter;
                        }
                    }
                }

                targets = c.getJSONArray("targets");
                for (int j = 0; j < targets.length(); j++) {
                    JSONObject tempC = targets.getJSONObject(j);
                    int dev = tempC.getInt("dev");
                    int it = tempC.getInt("if");
                    int ch = tempC.getInt("ch");
                    inner:
                    for (Interface aInterface : MainActivity.interfaces) {
                        Sensor sensor = aInterface.getSensor(context.getApplicationContext(), it, dev, ch);
                        if (sensor != null) {
                            roomInfo.sensors.add(sensor);
                            break inner;
                        }
                    }
                }
                list.add(roomInfo);
            } catch (JSONException e) {
            }
        }
        return list;
    }

    /**
     * Builds the whole JSON on the caller's thread, so it captures the fragments' state at call
     * time, and only the POST runs on the pool. If any conversion throws, nothing is sent.
     */
    public static void sendNewInfosToServer(Context context) {
        final JSONObject totalObj = new JSONObject();
        try {
            List<RoomInfo> roomInfos = RoomFragment.getRoomInfos();
            List<SceneInfo> sceneInfos = SceneFragment.getSceneInfoInfos();
            List<ScheduleInfo> scheduleInfos = ScheduleFragment.getScheduleInfos();
            List<MacroInfo> macroInfos = MacroFragment.getMacroInfos();
            JSONArray roomContent = roomInfosToTargetJSONArray(roomInfos);
            JSONArray sceneContent = sceneInfosToTargetJSONArray(sceneInfos);
            JSONArray scheduleContent = scheduleInfosToTargetJSONArray(scheduleInfos);
            JSONArray macroContent = macroInfosToTargetJSONArray(macroInfos);
            JSONObject targetNameContent = targetNameToTargetJSONObject();
            totalObj.put("rooms", roomContent);
            totalObj.put("scenes", sceneContent);
            totalObj.put("macros", macroContent);
            totalObj.put("schedules", scheduleContent);
            totalObj.put("targetNames", targetNameContent);
            // Gson serializes these objects by reflection, and the text is parsed back into
            // org.json so they nest as objects and arrays rather than quoted strings.
            totalObj.put("alarm", new JSONObject(new Gson().toJson(SceneFragment.alarmInfo)));
            totalObj.put("registeredDevices", new JSONArray(new Gson().toJson(MainActivity.sRegisteredDevices)));
            // Cameras go through the DTO so only uid, password and the name under "display" are
            // written.
            totalObj.put("cameras", new JSONArray(new Gson().toJson(transferToDTO(MainActivity.sCameraDevices))));
        } catch (JSONException e1) {
            e1.printStackTrace();
            return;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }
        final String url = "http://" + ip + "/send.dat";
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    DefaultHttpClient client = getDefaultHttpClient();
                    HttpPost regHttpPost = new HttpPost(url);
                    List<NameValuePair> pairs = new ArrayList<NameValuePair>();
                    // The value is URL-encoded here and encoded again by UrlEncodedFormEntity, so
                    // a space becomes "%20" and then "%2520" on the wire.
                    String val = URLEncoder.encode(totalObj.toString(), "UTF-8");
                    val = val.replace("+", "%20");
                    pairs.add(new BasicNameValuePair("json", val));
                    regHttpPost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
                    HttpResponse regHttpResponse = client.execute(regHttpPost);
                    EntityUtils.toString(regHttpResponse.getEntity());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Writes the camera's uid and password, or "" for both when there is none. Each sensor becomes
     * a flat dev/if/ch target, the shape targetStringToRoomInfos reads back; that reader does not
     * read "camera_password".
     */
    private static JSONArray roomInfosToTargetJSONArray(List<RoomInfo> roomInfos) throws JSONException, UnsupportedEncodingException {
        JSONArray subject = new JSONArray();
        for (RoomInfo roomInfo : roomInfos) {
            JSONObject c = new JSONObject();
            c.put("title", roomInfo.title);
            c.put("icon_name", roomInfo.iconName);
            c.put("icon", roomInfo.icon);

            if (roomInfo.cameraDevice != null) {
                c.put("camera", roomInfo.cameraDevice.uid);
                c.put("camera_password", roomInfo.cameraDevice.password);
            } else {
                c.put("camera", "");
                c.put("camera_password", "");
            }

            JSONArray targets = new JSONArray();
            // The array is attached before it is filled; org.json keeps the reference, so targets
            // added afterwards still appear.
            c.put("targets", targets);
            for (Sensor sensor : roomInfo.sensors) {
                JSONObject target = new JSONObject();
                target.put("dev", sensor.getDevice().uid);
                target.put("if", sensor.getInterface().uid);
                target.put("ch", sensor.getChannel().chid);
                targets.put(target);
            }
            subject.put(c);
        }
        return subject;
    }

    /**
     * Mirrors targetStringToSenceInfos: each comp is written as a nested dev/if/ch "target" plus
     * its value.
     */
    private static JSONArray sceneInfosToTargetJSONArray(List<SceneInfo> sceneInfos) throws JSONException, UnsupportedEncodingException {
        JSONArray subject = new JSONArray();
        for (SceneInfo sceneInfo : sceneInfos) {
            JSONObject c = new JSONObject();
            c.put("title", sceneInfo.title);
            c.put("icon_name", sceneInfo.iconName);
            c.put("icon", sceneInfo.icon);
            JSONArray compsArray = new JSONArray();
            c.put("comps", compsArray);
            for (SensorComps sensorComps : sceneInfo.sensorComps) {
                JSONObject comp = new JSONObject();
                JSONObject targetObject = new JSONObject();
                targetObject.put("dev", sensorComps.sensor.getDevice().uid);
                targetObject.put("if", sensorComps.sensor.getInterface().uid);
                targetObject.put("ch", sensorComps.sensor.getChannel().chid);
                comp.put("target", targetObject);
                comp.put("value", sensorComps.value);
                compsArray.put(comp);
            }
            subject.put(c);
        }
        return subject;
    }

    /**
     * "macro" is written as a bare title only for a schedule that refers to an existing macro and
     * not to a scene; otherwise it is written as a full object, or "" when there is none.
     * "include_from_scene" is written, but targetStringToSchedules rebuilds that flag from the
     * macro's shape.
     */
    private static JSONArray scheduleInfosToTargetJSONArray(List<ScheduleInfo> scheduleInfos) throws JSONException, UnsupportedEncodingException {
        JSONArray subject = new JSONArray();
        for (ScheduleInfo scheduleInfo : scheduleInfos) {
            JSONObject c = new JSONObject();
            c.put("title", scheduleInfo.title);
            c.put("icon_name", scheduleInfo.iconName);
            c.put("icon", scheduleInfo.icon);
            c.put("enabled", scheduleInfo.enabled);
            c.put("start_month", scheduleInfo.start_month);
            c.put("start_day", scheduleInfo.start_day);
            c.put("start_hour", scheduleInfo.start_hour);
            c.put("start_minute", scheduleInfo.start_minute);
            c.put("end_month", scheduleInfo.end_month);
            c.put("end_day", scheduleInfo.end_day);
            c.put("end_hour", scheduleInfo.end_hour);
            c.put("end_minute", scheduleInfo.end_minute);
            c.put("weekdays", scheduleInfo.weekdays);
            c.put("repeat_type", scheduleInfo.repeat_type);
            c.put("include_from_scene", scheduleInfo.isIncludeFormScene);
            if (scheduleInfo.macroInfo != null) {
                if (scheduleInfo.isInclude && !scheduleInfo.isIncludeFormScene)
                    c.put("macro", scheduleInfo.macroInfo.title);
                else
                    c.put("macro", composeMacroObject(scheduleInfo.macroInfo));
            } else c.put("macro", "");
            subject.put(c);
        }
        return subject;
    }

    /**
     * A macro that throws JSONException is left out without being logged; the others keep their
     * order.
     */
    private static JSONArray macroInfosToTargetJSONArray(List<MacroInfo> macroInfos) {
        JSONArray subject = new JSONArray();
        for (MacroInfo macroInfo : macroInfos) {
            JSONObject c;
            try {
                c = composeMacroObject(macroInfo);
                subject.put(c);
            } catch (JSONException e) {
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return subject;
    }

    /**
     * Copies MainActivity.targetNames key by key; org.json drops a key whose value is null instead
     * of storing it.
     */
    private static JSONObject targetNameToTargetJSONObject() {
        JSONObject subject = new JSONObject();
        Set<String> set = MainActivity.targetNames.keySet();
        for (String key : set) {
            try {
                String value = MainActivity.targetNames.get(key);
                subject.put(key, value);
            } catch (JSONException e) {
            }
        }
        return subject;
    }

    private static List<CameraDeviceDTO> transferToDTO(LinkedList<CameraDevice> source) {
        LinkedList<CameraDeviceDTO> target = new LinkedList<>();
        for (CameraDevice cameraDevice : source) {
            CameraDeviceDTO dto = new CameraDeviceDTO();
            dto.uid = cameraDevice.uid;
            dto.password = cameraDevice.password;
            dto.display = cameraDevice.name;
            target.add(dto);
        }
        return target;
    }

    /**
     * The inverse of composeMacroInfo. A trigger is written only when it has a sensor, so
     * "triggers" is either empty or holds one entry. A non-null scene is always written as a full
     * object, so a scene first referenced by title is saved in full.
     */
    private static JSONObject composeMacroObject(MacroInfo macroInfo) throws JSONException, UnsupportedEncodingException {
        JSONArray array;
        JSONObject triggerObj, tiggerSenesorObj, sceneObj, targetObject;
        JSONArray compsArray;

        JSONObject c = new JSONObject();

        c.put("enabled", macroInfo.enabled);
        c.put("priority", macroInfo.priority);
        c.put("user_notification_message", macroInfo.user_notification_message);

        array = new JSONArray();
        for (String enabled_notification : macroInfo.enabled_notifications) array.put(enabled_notification);
        c.put("enabled_notifications", array);

        c.put("duration", macroInfo.duration);
        c.put("icon", macroInfo.icon);
        c.put("icon_name", macroInfo.iconName);
        c.put("title", macroInfo.title);


        array = new JSONArray();
        if (macroInfo.trigger != null && macroInfo.trigger.getSensor() != null) {
            triggerObj = new JSONObject();
            triggerObj.put("op", macroInfo.trigger.op);
            triggerObj.put("duration", macroInfo.trigger.duration);
            triggerObj.put("field", macroInfo.trigger.field);
            triggerObj.put("threshold", macroInfo.trigger.threshold);
            tiggerSenesorObj = new JSONObject();
            tiggerSenesorObj.put("dev", macroInfo.trigger.getSensor().getDevice().uid);
            tiggerSenesorObj.put("if", macroInfo.trigger.getSensor().getInterface().uid);
            tiggerSenesorObj.put("ch", macroInfo.trigger.getSensor().getChannel().chid);
            triggerObj.put("target", tiggerSenesorObj);
            array.put(triggerObj);
        }
        c.put("triggers", array);


        // A null sceneInfo leaves out "scene" entirely; composeMacroInfo then throws on that macro
        // if any scene exists.
        if (macroInfo.sceneInfo != null) {
            sceneObj = new JSONObject();
            sceneObj.put("title", macroInfo.sceneInfo.title);
            sceneObj.put("icon_name", macroInfo.sceneInfo.iconName);
            sceneObj.put("icon", macroInfo.sceneInfo.icon);
            compsArray = new JSONArray();
            sceneObj.put("comps", compsArray);
            for (SensorComps sensorComps : macroInfo.sceneInfo.sensorComps) {
                JSONObject comp = new JSONObject();
                targetObject = new JSONObject();
                targetObject.put("dev", sensorComps.sensor.getDevice().uid);
                targetObject.put("if", sensorComps.sensor.getInterface().uid);
                targetObject.put("ch", sensorComps.sensor.getChannel().chid);
                comp.put("target", targetObject);
                comp.put("value", sensorComps.value);
                compsArray.put(comp);
            }
            c.put("scene", sceneObj);
        }
        return c;
    }

    /**
     * Order is interface, device, channel, unlike the JSON's dev/if/ch order, so (2, 5, 1) gives
     * "2.5.1".
     */
    public static String composeTargetName(int interfaceUid, int deviceUid, int chid) {
        return String.format("%d.%d.%d", interfaceUid, deviceUid, chid);
    }

    /**
     * POSTs an empty body to network.cgi with "test=0" on a new thread; the reply is consumed and
     * ignored, and failures are only logged.
     */
    public static void test() {
        final String url = "http://" + ip + "/network.cgi?" + "test=0";
        new Thread() {
            public void run() {
                try {
                    DefaultHttpClient client = getDefaultHttpClient();
                    HttpPost regHttpPost = new HttpPost(url);
                    client.execute(regHttpPost).getEntity().consumeContent();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }.start();

    }

}
