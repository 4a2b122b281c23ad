package com.ralvania.file.utils;

import android.content.Context;

/**
 * 不带 Context 的写法：init 之后交给 com.thl.utils.PackageUtil
 */
public class PackageUtil {
    private static Context context;

    public static void init(Context c) {
        context = c.getApplicationContext();
    }

    public static String getPackageName() {
        return com.thl.utils.PackageUtil.getPackageName(context);
    }

    public static int getVersionCode() {
        return com.thl.utils.PackageUtil.getVersionCode(context);
    }

    public static String getChannelName(String metaKey) {
        return com.thl.utils.PackageUtil.getChannelName(context, metaKey);
    }
}
