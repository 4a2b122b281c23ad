/*
 * Reads and writes the app-lock settings in one private SharedPreferences file, which
 * LockScreenActivity and SecurityActivity share through the key constants below. Every accessor
 * opens that file through the application context, so any Context may be passed in.
 */
package com.ralvania.file.LockActivity;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用锁的设置：开关、密码（"PASSWORD"）和密保答案（"securityanswer"）
 */
public class PreferenceHelper {
    public static final String PREF_KEY_ONOFF_ENABLED = "pref_key_onoff_enabled";
    public static final String KEY_PASSWORD = "PASSWORD";
    public static final String KEY_SECURITY_ANSWER = "securityanswer";

    private static final String NAME = "app_lock";

    private static SharedPreferences sp(Context context) {
        return context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static boolean contains(Context context, String key) {
        return sp(context).contains(key);
    }

    public static boolean getValueBoolean(Context context, String key, boolean defValue) {
        return sp(context).getBoolean(key, defValue);
    }

    public static void setValueBoolean(Context context, String key, boolean value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // read straight afterwards already sees the new value.
        sp(context).edit().putBoolean(key, value).apply();
    }

    /**
     * 按 clazz 读取，defValue 的类型与 clazz 一致
     */
    public static Object getValueFromPreference(Context context, Class<?> clazz, String key, Object defValue) {
        // defValue is cast to the wrapper type that matches clazz, so a mismatched default throws
        // ClassCastException, and a null default throws when it is unboxed in the boolean, int,
        // long and float branches. Any other clazz, String included, falls through to getString;
        // for example, clazz String with a String default returns the stored text or that default.
        SharedPreferences sp = sp(context);
        if (clazz == Boolean.class) {
            return sp.getBoolean(key, (Boolean) defValue);
        } else if (clazz == Integer.class) {
            return sp.getInt(key, (Integer) defValue);
        } else if (clazz == Long.class) {
            return sp.getLong(key, (Long) defValue);
        } else if (clazz == Float.class) {
            return sp.getFloat(key, (Float) defValue);
        }
        return sp.getString(key, (String) defValue);
    }

    public static void setValueString(Context context, String key, String value) {
        // Same asynchronous write as setValueBoolean; SecurityActivity saves both lock values
        // through here.
        sp(context).edit().putString(key, value).apply();
    }
}
