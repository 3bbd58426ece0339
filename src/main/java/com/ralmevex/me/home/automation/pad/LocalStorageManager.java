/*
 * Stores app settings and camera records on the device. Scalar settings go through static getters
 * and setters over one SharedPreferences file. That file is opened from the first context passed
 * in and then cached in a static field. Each setter writes synchronously with commit, and each
 * getter gives a default when its key is absent. Camera records live in a SQLite table run by the
 * nested helper, which opens and closes the database on every static call. The helper also keeps
 * the camera list from its first full read in memory.
 */
package com.ralmevex.me.home.automation.pad;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;

import com.ralmevex.me.define.CameraDevice;

import java.util.LinkedList;

public class LocalStorageManager {
    /**
     * Name of the single preferences file that holds every key below.
     */
    private static final String NAME = "home.automation";
    private static final String KEY_PIR = "pir_value";
    private static final String KEY_LOG_SEQUENCE = "KEY_LOG_SEQUENCE";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_MODE = "sunny";
    private static final String KEY_ZONE = "zone_number";
    private static final String KEY_SCENE_HOMEPAGE_CAMERA_UID = "scene_homepage_camera_uid";
    private static final String KEY_GATEWAY_VERSION = "gateway_version";
    private static final String KEY_APP_VERSION = "app_version";
    private static final String KEY_GATEWAY_IP = "gateway_ip";
    private static final String KEY_GATEWAY_UID = "gateway_uid";
    private static final String KEY_GATEWAY_USERNAME = "gateway_username";
    private static final String KEY_GATEWAY_PASSWORD = "gateway_password";
    private static final String KEY_USING_TUNNEL = "using_tunnel";
    private static final String KEY_SETTING_TIMEZONE = "setting_timezone";
    private static final String KEY_SETTING_NTP_SERVER = "setting_ntp_server";
    private static final String KEY_SETTING_SYNC_TIME = "setting_sync_time";

    private static SharedPreferences preferences = null;

    /**
     * The first preferences instance is cached, and later calls reuse it whatever context they
     * pass. The lazy check is not synchronized.
     */
    private static SharedPreferences getInstance(Context ctx) {
        if (preferences == null)
            preferences = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE);

        return preferences;
    }

    /**
     * Clamps the value to 0..255 before saving. Example: 300 is stored as 255, and -4 as 0.
     */
    public static void setPIRValue(Context ctx, int value) {
        if (value < 0)
            value = 0;
        else if (value > 255)
            value = 255;

        // commit writes synchronously on the calling thread. Its success flag is not returned to
        // the caller.
        getInstance(ctx).edit().putInt(KEY_PIR, value).commit();
    }

    public static int getPIRValue(Context ctx) {
        return getInstance(ctx).getInt(KEY_PIR, 0);
    }

    public static void setLogSequence(Context ctx, long seq) {
        getInstance(ctx).edit().putLong(KEY_LOG_SEQUENCE, seq).commit();
    }

    public static void setLogSequence(Context ctx, String key, long seq) {
        getInstance(ctx).edit().putLong(key, seq).commit();
    }

    /**
     * The keyed overloads keep separate sequences under caller-chosen keys. Both getters return -1
     * when nothing has been saved.
     */
    public static long getLogSequence(Context ctx, String key) {
        return getInstance(ctx).getLong(key, -1);
    }

    public static long getLogSequence(Context ctx) {
        return getInstance(ctx).getLong(KEY_LOG_SEQUENCE, -1);
    }

    public static void setEmail(Context ctx, String email) {
        getInstance(ctx).edit().putString(KEY_EMAIL, email).commit();
    }

    public static String getEmail(Context ctx) {
        return getInstance(ctx).getString(KEY_EMAIL, "office@example.com");
    }

    public static void setPhoneNum(Context ctx, String phone) {
        getInstance(ctx).edit().putString(KEY_PHONE, phone).commit();
    }

    public static String getPhoneNum(Context ctx) {
        return getInstance(ctx).getString(KEY_PHONE, "+15550100000");
    }

    public static void setLanguage(Context ctx, String language) {
        getInstance(ctx).edit().putString(KEY_LANGUAGE, language).commit();
    }

    public static String getLanguage(Context ctx) {
        return getInstance(ctx).getString(KEY_LANGUAGE, "English");
    }

    public static void setMode(Context ctx, String mode) {
        getInstance(ctx).edit().putString(KEY_MODE, mode).commit();
    }

    public static String getMode(Context ctx) {
        return getInstance(ctx).getString(KEY_MODE, "Sunny");
    }

    public static void setRoomZoneNumber(Context ctx, String number) {
        getInstance(ctx).edit().putString(KEY_ZONE, number).commit();
    }

    public static String getRoomZoneNumber(Context ctx) {
        return getInstance(ctx).getString(KEY_ZONE, "5");
    }

    /**
     * Returns versionName, not the integer versionCode. It falls back to "0" only when the package
     * lookup throws.
     */
    public static String getAppVersion(Context ctx) {
        String result = "0";
        try {
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            result = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void setGatewayVersion(Context ctx, String version) {
        getInstance(ctx).edit().putString(KEY_GATEWAY_VERSION, version).commit();
    }

    public static String getGatewayVersion(Context ctx) {
        return getInstance(ctx).getString(KEY_GATEWAY_VERSION, "");
    }

    public static void setGatewayIP(Context ctx, String ip) {
        getInstance(ctx).edit().putString(KEY_GATEWAY_IP, ip).commit();
    }

    public static String getGatewayIP(Context ctx) {
        return getInstance(ctx).getString(KEY_GATEWAY_IP, "gateway.example:8001");
    }

    public static void setSceneHomepageCamera(Context ctx, String UID) {
        getInstance(ctx).edit().putString(KEY_SCENE_HOMEPAGE_CAMERA_UID, UID).commit();
    }

    public static String getSceneHomepageCamera(Context ctx) {
        return getInstance(ctx).getString(KEY_SCENE_HOMEPAGE_CAMERA_UID, "");
    }

    public static void setGatewayUID(Context ctx, String uid) {
        getInstance(ctx).edit().putString(KEY_GATEWAY_UID, uid).commit();
    }

    public static String getGatewayUID(Context ctx) {
        return getInstance(ctx).getString(KEY_GATEWAY_UID, "");
    }

    public static void setGatewayUsername(Context ctx, String username) {
        getInstance(ctx).edit().putString(KEY_GATEWAY_USERNAME, username).commit();
    }

    public static String getGatewayUsername(Context ctx) {
        return getInstance(ctx).getString(KEY_GATEWAY_USERNAME, "admin");
    }

    public static void setGatewayPassword(Context ctx, String password) {
        getInstance(ctx).edit().putString(KEY_GATEWAY_PASSWORD, password).commit();
    }

    public static String getGatewayPassword(Context ctx) {
        return getInstance(ctx).getString(KEY_GATEWAY_PASSWORD, "888888");
    }

    public static void setUsingTunnel(Context ctx, boolean hasUsed) {
        getInstance(ctx).edit().putBoolean(KEY_USING_TUNNEL, hasUsed).commit();
    }

    public static boolean getUsingTunnel(Context ctx) {
        return getInstance(ctx).getBoolean(KEY_USING_TUNNEL, false);
    }

    /**
     * True only when the tunnel flag is on and a gateway UID has been saved. An unset UID reads as
     * empty, so this returns false.
     */
    public static boolean isUsingGatewayUID(Context ctx) {
        return getUsingTunnel(ctx) && !getGatewayUID(ctx).isEmpty();
    }

    /**
     * Stores camera name, uid, account, password and snapshot in one table. Every static method
     * builds its own helper and closes both the database and the helper before returning.
     */
    public static class CameraLocalSQLHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "camera.db";
        private static final String CAMERA_TABLE_NAME = "camera_table";
        private static final int DATABASE_VERSION = 1;
        private static final String KEY_NAME = "name";
        private static final String KEY_UID = "uuid";
        private static final String KEY_ACCOUNT = "account";
        private static final String KEY_PASSWORD = "password";
        private static final String KEY_CAMERA_BITMAP = "camera_bitmap";
        /**
         * The cache filled by getAllCamera. The insert and delete methods change only the
         * database, not this list, so after the first load it reflects the table as it was then.
         */
        static LinkedList<CameraDevice> cameras;

        public CameraLocalSQLHelper(Context ctx) {
            super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
        }

        public CameraLocalSQLHelper(Context context, String name, SQLiteDatabase.CursorFactory fact, int version) {
            super(context, name, fact, version);
        }

        /**
         * Synchronized on the class, so two threads cannot build the cache at once. Every caller
         * gets the same list object, so changes one caller makes are seen by all.
         */
        public synchronized static LinkedList<CameraDevice> getAllCamera(Context ctx) {
            if (cameras != null) {
                return cameras;
            } else {
                cameras = new LinkedList<CameraDevice>();
                CameraLocalSQLHelper dbHelper = new CameraLocalSQLHelper(ctx);
                SQLiteDatabase s_db = dbHelper.getReadableDatabase();

                Cursor cursor = s_db.rawQuery("SELECT *  FROM " + CAMERA_TABLE_NAME, null);

                // moveToPosition(0) followed by do-while reads the first row before moveToNext
                // advances. An empty table skips the loop and caches an empty list.
                if (cursor.getCount() != 0) {
                    cursor.moveToPosition(0);
                    do {
                        CameraDevice cameraDevice = new CameraDevice(ctx,
                                cursor.getString(cursor.getColumnIndex(KEY_NAME)),
                                cursor.getString(cursor.getColumnIndex(KEY_UID)),
                                cursor.getString(cursor.getColumnIndex(KEY_ACCOUNT)),
                                cursor.getString(cursor.getColumnIndex(KEY_PASSWORD)));
                        // The snapshot is rebuilt from the stored text column by MyHandler.
                        cameraDevice.snapshot = MyHandler.StringToBitMap(cursor.getString(cursor.getColumnIndex(KEY_CAMERA_BITMAP)));

                        cameras.add(cameraDevice);
                    }
                    while (cursor.moveToNext());
                }
                cursor.close();

                s_db.close();
                dbHelper.close();

                return cameras;
            }
        }

        /**
         * Scans every row and compares the uid in Java instead of filtering in SQL. Returns null
         * when no row matches, and neither reads nor fills the cache.
         */
        public static CameraDevice getCameraWithUid(Context ctx, String uid) {
            CameraDevice cameraDevice = null;
            CameraLocalSQLHelper dbHelper = new CameraLocalSQLHelper(ctx);
            SQLiteDatabase s_db = dbHelper.getReadableDatabase();

            Cursor cursor = s_db.rawQuery("SELECT *  FROM " + CAMERA_TABLE_NAME, null);

            if (cursor.getCount() != 0) {
                cursor.moveToPosition(0);
                do {
                    // The match uses equals on the column value, so a null uid argument never
                    // matches.
                    if (cursor.getString(cursor.getColumnIndex(KEY_UID)).equals(uid)) {
                        cameraDevice = new CameraDevice(ctx,
                                cursor.getString(cursor.getColumnIndex(KEY_NAME)),
                                cursor.getString(cursor.getColumnIndex(KEY_UID)),
                                cursor.getString(cursor.getColumnIndex(KEY_ACCOUNT)),
                                cursor.getString(cursor.getColumnIndex(KEY_PASSWORD)));
                        cameraDevice.snapshot = MyHandler.StringToBitMap(cursor.getString(cursor.getColumnIndex(KEY_CAMERA_BITMAP)));
                        break;

                    }
                }
                while (cursor.moveToNext());
            }
            cursor.close();

            s_db.close();
            dbHelper.close();
            return cameraDevice;
        }

        /**
         * replace runs INSERT OR REPLACE. Because uuid is UNIQUE, a camera with an existing uid
         * overwrites its old row instead of adding a duplicate.
         */
        public static boolean insertOrUpdateCameraData(Context ctx, CameraDevice cameraDevice) {
            long resultId;
            boolean ret;
            CameraLocalSQLHelper dbHelper = new CameraLocalSQLHelper(ctx);
            SQLiteDatabase s_db = dbHelper.getWritableDatabase();
            ContentValues replaceValue = new ContentValues();

            replaceValue.put(KEY_NAME, cameraDevice.name);
            replaceValue.put(KEY_UID, cameraDevice.uid);
            replaceValue.put(KEY_ACCOUNT, cameraDevice.account);
            replaceValue.put(KEY_PASSWORD, cameraDevice.password);

            // The snapshot is encoded to text by MyHandler, and a missing snapshot is saved as
            // empty text.
            Bitmap snapshot = cameraDevice.getSnapShot();
            if (snapshot != null) {
                String based64String = MyHandler.BitMapToString(snapshot);
                replaceValue.put(KEY_CAMERA_BITMAP, based64String);
            } else {
                replaceValue.put(KEY_CAMERA_BITMAP, "");
            }
            //true means success
            resultId = s_db.replace(CAMERA_TABLE_NAME, null, replaceValue);
            // replace returns the new row ID, or -1 on error, so any positive ID counts as
            // success.
            ret = (resultId > 0) ? true : false;

            s_db.close();
            dbHelper.close();
            return ret;
        }

        public static boolean deleteCameraFromDB(Context ctx, CameraDevice cameraDevice) {
            CameraLocalSQLHelper dbHelper = new CameraLocalSQLHelper(ctx);
            SQLiteDatabase s_db = dbHelper.getWritableDatabase();

            // Deletes by uid through a bound argument, and returns true only if at least one row
            // was removed.
            int result = s_db.delete(CAMERA_TABLE_NAME, KEY_UID + " =? " + "", new String[]{cameraDevice.uid});
            s_db.close();
            dbHelper.close();
            return (result == 0) ? false : true;
        }

        public static boolean deleteAllCameraFromDB(Context ctx) {
            CameraLocalSQLHelper dbHelper = new CameraLocalSQLHelper(ctx);
            SQLiteDatabase s_db = dbHelper.getWritableDatabase();

            // A null where clause removes every row, so an already empty table returns false.
            int result = s_db.delete(CAMERA_TABLE_NAME, null, null);
            s_db.close();
            dbHelper.close();
            return (result == 0) ? false : true;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The UNIQUE constraint on uuid is what lets replace overwrite by uid. The bitmap
            // column is the only one allowed to be null.
            String DATABASE_CREATE_CAMERA_TABLE = "create table " +
                    CAMERA_TABLE_NAME + "( " +
                    KEY_NAME + " text(100) not null, " +
                    KEY_UID + " text(100) NOT NULL UNIQUE, " +
                    KEY_ACCOUNT + " text(100) not null, " +
                    KEY_CAMERA_BITMAP + " text, " +
                    KEY_PASSWORD + " text(100) not null);";
            db.execSQL(DATABASE_CREATE_CAMERA_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops the table and recreates it, so saved cameras are lost.
            db.execSQL("DROP TABLE IF EXISTS " + CAMERA_TABLE_NAME);
            onCreate(db);
        }
    }
}
