/*
 * Keeps the clean, ad-count and install-time values in one private preferences file. init must run
 * first, because every other method uses the static sp that it sets.
 */
package com.ralvania.file.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 清理、广告次数和安装时间的记录
 */
public class PreferenceUtils {
    private static final String NAME = "app_settings";
    // 清理后多久才再次显示可清理的垃圾
    private static final long CLEAN_INTERVAL = 30 * 60 * 1000L;

    private static SharedPreferences sp;

    public static void init(Context context) {
        sp = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static boolean isCleanCache() {
        // With no stored time, the default 0 makes this true; after setCleanTime it stays false
        // for 30 minutes, which is 1,800,000 ms.
        return System.currentTimeMillis() - sp.getLong("clean_time", 0) > CLEAN_INTERVAL;
    }

    public static void setCleanTime() {
        sp.edit().putLong("clean_time", System.currentTimeMillis()).apply();
    }

    public static int getShowAdTimes() {
        return sp.getInt("show_ad_times", 0);
    }

    /**
     * The caller supplies the new count; nothing here increments it.
     */
    public static void setShowAdTimes(int times) {
        sp.edit().putInt("show_ad_times", times).apply();
    }

    public static long getTimeInstallApp() {
        return sp.getLong("time_install_app", 0);
    }

    public static void setTimeInstallApp(long time) {
        sp.edit().putLong("time_install_app", time).apply();
    }
}
