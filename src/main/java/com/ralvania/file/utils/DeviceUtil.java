package com.ralvania.file.utils;

import android.content.Context;

/**
 * 不带 Context 的写法：init 之后交给 com.thl.utils.DeviceUtil
 */
public class DeviceUtil {
    private static Context context;

    public static void init(Context c) {
        context = c.getApplicationContext();
    }

    public static String getDeviceId() {
        return com.thl.utils.DeviceUtil.getDeviceId(context);
    }
}
