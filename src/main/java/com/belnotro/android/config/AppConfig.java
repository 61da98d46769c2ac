package com.belnotro.android.config;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import cn.jpush.android.api.JPushInterface;

import com.belnotro.android.ui.user.MUser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The app's stored settings: the logged-in user and cookie, the notice and upload states, and
 * the paths and server address the screens use.
 */
public class AppConfig {

    /** Read by AuthCookieInterceptor too, with the keys "cookie" and "userid". */
    static final String PREFS = "com.belnotro.android";

    static final String DEFAULT_SERVER = "http://203.0.113.5:8086";

    /** The backend address: the system property belnotro.server, else the default. */
    public static String getServer() {
        return System.getProperty("belnotro.server", DEFAULT_SERVER);
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void setUser(Context context, MUser user) {
        prefs(context).edit()
                .putString("userid", user.userId)
                .putString("username", user.userName)
                .putString("usertype", user.usertype)
                .putString("company_id", user.company_id)
                .putString("mobile", user.mobile)
                .putString("company_name", user.company_name)
                .putString("cardno", user.cardno)
                .commit();
    }

    /** Null while no user is logged in. */
    public static MUser getUser(Context context) {
        SharedPreferences sp = prefs(context);
        String userId = sp.getString("userid", null);
        if (userId == null || userId.length() == 0) {
            return null;
        }
        MUser user = new MUser();
        user.userId = userId;
        user.userName = sp.getString("username", "");
        user.usertype = sp.getString("usertype", "");
        user.company_id = sp.getString("company_id", "");
        user.mobile = sp.getString("mobile", "");
        user.company_name = sp.getString("company_name", "");
        user.cardno = sp.getString("cardno", "");
        return user;
    }

    public static void setCookie(Context context, String cookie) {
        prefs(context).edit().putString("cookie", cookie).commit();
    }

    public static String getCookie(Context context) {
        return prefs(context).getString("cookie", null);
    }

    /** Publish time (ms) of the newest notice seen; 0 when none. */
    public static long getUpdateTime(Context context) {
        return prefs(context).getLong("updateTime", 0);
    }

    public static void setUpdateTime(Context context, long time) {
        prefs(context).edit().putLong("updateTime", time).commit();
    }

    public static String getRegistrationID(Context context) {
        return JPushInterface.getRegistrationID(context);
    }

    public static boolean getUserHeadUploadState(Context context) {
        return prefs(context).getBoolean("headUploaded", false);
    }

    public static void setUserHeadUploadState(Context context, boolean uploaded) {
        prefs(context).edit().putBoolean("headUploaded", uploaded).commit();
    }

    public static boolean getRegisterDeviceState(Context context) {
        return prefs(context).getBoolean("deviceRegistered", false);
    }

    public static void setRegisterDeviceState(Context context, boolean registered) {
        prefs(context).edit().putBoolean("deviceRegistered", registered).commit();
    }

    /** The VIP company names as the server gave them. */
    public static String getAppPublicQuery(Context context) {
        return prefs(context).getString("publicQuery", "");
    }

    public static void setAppPublicQuery(Context context, String value) {
        prefs(context).edit().putString("publicQuery", value).commit();
    }

    /** Drops the user, the cookie and the per-user states. */
    public static void logout(Context context) {
        prefs(context).edit().clear().commit();
    }

    /** The folder, ending in "/", that holds head images and QR codes. */
    public static String getImages() {
        File dir = new File(Environment.getExternalStorageDirectory(), "belnotro/images");
        dir.mkdirs();
        return dir.getPath() + "/";
    }

    /** Where the camera and the gallery put the picture that becomes the head image. */
    public static String getTmpPicPath() {
        return getImages() + "tmp.png";
    }

    /**
     * The express area database, a table area(Province, City, County), built once from the
     * asset area.csv.
     */
    public static SQLiteDatabase openAreaDataBase(Context context) throws IOException {
        File file = context.getDatabasePath("area.db");
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            File tmp = new File(file.getPath() + ".tmp");
            tmp.delete();
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(tmp, null);
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.getAssets().open("area.csv"), "UTF-8"));
            try {
                db.execSQL("CREATE TABLE area (Province TEXT, City TEXT, County TEXT)");
                db.beginTransaction();
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] cols = line.split(",");
                    if (cols.length == 3) {
                        ContentValues values = new ContentValues();
                        values.put("Province", cols[0].trim());
                        values.put("City", cols[1].trim());
                        values.put("County", cols[2].trim());
                        db.insert("area", null, values);
                    }
                }
                db.setTransactionSuccessful();
                db.endTransaction();
            } finally {
                reader.close();
                db.close();
            }
            tmp.renameTo(file);
        }
        return SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
    }
}
