/*
 * Reads and writes single values in one private SharedPreferences file, choosing the typed getter
 * or setter from the runtime class of the value or default passed in. put fills an editor, then
 * saves it through a nested helper that prefers an apply() looked up by reflection and falls back
 * to commit(). get only reads. The key constants here are shared with callers such as the
 * agreement code, which stores its confirmation time as a Long.
 */
package com.thl.thl_advertlibrary.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Fhad_SPUtils {


    /**
     * Every read and write in this class uses this one file, opened with MODE_PRIVATE.
     */
    private static final String FILE_NAME = "fh_ad_data";//表名
    public static final String AGREE_AGREEMENT = "agree_agreement";//是否同意协议
    public static final String YM_DEVICE_OID = "ym_device_oid";//设备标识
    public static final String AGREEMENT_SHOW_TIME = "agreement_show_time";//协议弹窗确认时间

    /**
     * 存储数据
     * @param context
     * @param key
     * @param value
     */
    public static void put(Context context, String key, Object value){
        SharedPreferences sharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (value instanceof String){
            editor.putString(key, (String)value);
        }else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            editor.putString(key, value.toString());
        }
        SharedPreferencesCompat.apply(editor);
    }

    /**
     * 获取数据
     * @param context
     * @param key
     * @param defaultValue
     * @return
     */
    public static Object get(Context context, String key, Object defaultValue){
        SharedPreferences sharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);

        // The default's class picks the getter. If the key already holds a different type,
        // SharedPreferences throws ClassCastException rather than returning the default.
        if (defaultValue instanceof String) {
            return sharedPreferences.getString(key, (String) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return sharedPreferences.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return sharedPreferences.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Float) {
            return sharedPreferences.getFloat(key, (Float) defaultValue);
        } else if (defaultValue instanceof Long) {
            return sharedPreferences.getLong(key, (Long) defaultValue);
        } else {
            return null;
        }
    }


    private static class SharedPreferencesCompat {
        /**
         * Resolved once, when the nested class is first loaded. It is null when Editor has no
         * public apply().
         */
        private static final Method sApplyMethod = findApplyMethod();

        private static Method findApplyMethod() {
            try {
                return SharedPreferences.Editor.class.getMethod("apply");
            } catch (NoSuchMethodException e) {
            }
            return null;
        }

        /**
         * apply() queues the write asynchronously. A reflection failure is caught, so control
         * falls through to the synchronous commit() instead.
         */
        public static void apply(SharedPreferences.Editor editor) {
            try {
                if (sApplyMethod != null) {
                    sApplyMethod.invoke(editor);
                    return;
                }
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
            editor.commit();
        }
    }
}
