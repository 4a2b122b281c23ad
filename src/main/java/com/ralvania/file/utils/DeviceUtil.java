package com.ralvania.file.utils;

import android.content.Context;

/**
 * 不带 Context 的写法：HomeActivity 启动时 init
 */
public class DeviceUtil {
    private static Context context;

    public static void init(Context c) {
        // Only the application context is kept, so no Activity is held by this static field.
        context = c.getApplicationContext();
    }
}
