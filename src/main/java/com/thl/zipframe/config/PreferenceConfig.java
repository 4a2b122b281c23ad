/*
 * Wraps a single SharedPreferences file held in a static field. init must run before any other
 * method, because every read and write dereferences mPreference. Reads, writes and resets dispatch
 * on the requested Class, supporting String and the boxed and primitive forms of int, float, long
 * and boolean. Every write is committed synchronously. Other types are logged: reads return null
 * and writes store nothing.
 */
package com.thl.zipframe.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class PreferenceConfig {


    public final static String  TOKEN_OF_LOGIN  = "token_of_login";

    /**
     * File name used by the one-argument init.
     */
    private static String default_SHARED_NAME = "lemon_shared";

    /**
     * Shared by every method. A later init with another name sends all later calls to that file.
     */
    private static SharedPreferences mPreference;

    private PreferenceConfig() {
        //防止被实例化
    }


    /**
     *前期初始化一下
     */
    public static void init(Context context) {
        init(context, default_SHARED_NAME);
    }


    /**
     * 初始化
     */
    public static void init(Context context, String shareName) {
        // MODE_PRIVATE limits the file to this app.
        mPreference = context.getApplicationContext().getSharedPreferences(shareName, Context.MODE_PRIVATE);
    }



    /**
     * 根据key 移除对应的值
     */
    public static void removeKey(String key) {
        SharedPreferences.Editor editor = mPreference.edit();
        editor.remove(key);
        // commit writes synchronously on the calling thread, and its boolean result is dropped.
        editor.commit();
    }



    /**
     * 清空所有的值
     */
    public static void clearAllValue() {
        SharedPreferences.Editor editor = mPreference.edit();
        editor.clear();
        editor.commit();
    }




    /**
     * 根据key 获取Value 不提供默认值
     */
    @SuppressWarnings("unchecked")
    public static <T> T getKeyValue(String key, Class<T> clazz) {
        // isAssignableFrom(String.class) is also true for Object, CharSequence, Comparable and
        // Serializable, so getKeyValue(k, Object.class) reads a string.
        if (clazz.isAssignableFrom(String.class)) {
            return (T) mPreference.getString(key, null);           //String
        } else if (clazz.isAssignableFrom(Integer.class) || clazz.isAssignableFrom(int.class)) {
            // Missing keys yield 0, 0f, 0L or false, so a stored zero and an absent key look the
            // same to the caller.
            return (T) Integer.valueOf(mPreference.getInt(key, 0));//Int
        } else if (clazz.isAssignableFrom(Float.class) || clazz.isAssignableFrom(float.class)) {
            return (T) Float.valueOf(mPreference.getFloat(key, 0));//Float
        } else if (clazz.isAssignableFrom(Long.class) || clazz.isAssignableFrom(long.class)) {
            return (T) Long.valueOf(mPreference.getLong(key, 0));  //Long
        } else if (clazz.isAssignableFrom(Boolean.class) || clazz.isAssignableFrom(boolean.class)) {
            return (T) Boolean.valueOf((mPreference.getBoolean(key, false)));          //Boolean
        } else {
            Log.e("PreferenceConfig-->", key + "is not Basic attributes");
            return null;
        }

    }



    /**
     * 根据key 获取Value  提供默认值
     */
    @SuppressWarnings("unchecked")
    public static <T> T getKeyValue(String key, Class<T> clazz, Object object) {

        if (clazz.isAssignableFrom(String.class)) {
            // object must match the branch's wrapper type. For example, an Integer default with
            // Long.class throws ClassCastException, and a null default for a numeric or boolean
            // type throws NullPointerException on unboxing.
            String defaultStr = (String) object;
            return (T) mPreference.getString(key, defaultStr);    //String
        } else if (clazz.isAssignableFrom(Integer.class) || clazz.isAssignableFrom(int.class)) {
            Integer defaultInt = (Integer) object;
            return (T) Integer.valueOf(mPreference.getInt(key, defaultInt));  //Int
        } else if (clazz.isAssignableFrom(Float.class) || clazz.isAssignableFrom(float.class)) {
            Float defaultFloat = (Float) object;
            return (T) Float.valueOf(mPreference.getFloat(key, defaultFloat));  //Float
        } else if (clazz.isAssignableFrom(Long.class)  || clazz.isAssignableFrom(long.class)) {
            Long defaultLong = (Long) object;
            return (T) Long.valueOf(mPreference.getLong(key, defaultLong));   //Long
        } else if (clazz.isAssignableFrom(Boolean.class) || clazz.isAssignableFrom(boolean.class)) {
            Boolean defaultBoolean = (Boolean) object;
            return (T) Boolean.valueOf((mPreference.getBoolean(key, defaultBoolean)));   //Boolean
        } else {
            Log.e("PreferenceConfig-->", key + "is not Basic attributes");
            return null;
        }

    }


    /**
     * 设置Key 值 以及泛型
     */
    public static <T> void setKeyValue(String key, T values) {
        // A null value leaves the stored entry as it was; removeKey is the way to delete it.
        if (null == values) {
            return;
        }
        SharedPreferences.Editor editor = mPreference.edit();
        // Dispatch uses the runtime class, which is always a wrapper, so an int argument arrives
        // as Integer.class and takes the Integer branch.
        Class classs = values.getClass();
        if (classs.isAssignableFrom(String.class)) {
            editor.putString(key, (String) values);    //String
        } else if (classs.isAssignableFrom(Integer.class) || classs.isAssignableFrom(int.class)) {
            editor.putInt(key, (Integer) values);  //Int
        } else if (classs.isAssignableFrom(Float.class) || classs.isAssignableFrom(float.class)) {
            editor.putFloat(key, (Float) values);  //Float
        } else if (classs.isAssignableFrom(Long.class)  || classs.isAssignableFrom(long.class)) {
            editor.putLong(key, (Long) values);   //Long
        } else if (classs.isAssignableFrom(Boolean.class) || classs.isAssignableFrom(boolean.class)) {
            editor.putBoolean(key, (Boolean) values);   //Boolean
        } else {
            // The empty edit is still committed, leaving any stored value unchanged.
            Log.e("PreferenceConfig-->", "PreferenceConfig-->" + key + "is not Basic attributes");
        }
        editor.commit();
    }


    /**
     * 根据key清空 对应的值
     */
    public static <T> void clearKeyValue(String key, Class<T> clazz) {
        SharedPreferences.Editor editor = mPreference.edit();
        if (clazz.isAssignableFrom(String.class)) {
            // Clearing writes "", 0 or false instead of removing the key. Afterwards the
            // defaulting getKeyValue returns that value, not the caller's default.
            editor.putString(key, "");   //String
        } else if (clazz.isAssignableFrom(Integer.class) || clazz.isAssignableFrom(int.class)) {
            editor.putInt(key, 0);   //Int
        } else if (clazz.isAssignableFrom(Float.class) || clazz.isAssignableFrom(float.class)) {
            editor.putFloat(key, 0);  //Float
        } else if (clazz.isAssignableFrom(Long.class) || clazz.isAssignableFrom(long.class)) {
            editor.putLong(key, 0);  //Long
        } else if (clazz.isAssignableFrom(Boolean.class) || clazz.isAssignableFrom(boolean.class)) {
            editor.putBoolean(key, false);  //Boolean
        } else {
            Log.e("PreferenceConfig-->", "PreferenceConfig-->" + key + "is not Basic attributes");
        }
        editor.commit();
    }


}
