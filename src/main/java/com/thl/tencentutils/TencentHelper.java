/*
 * Starts QQ login by keeping the caller's listener in a static field and then opening
 * TencentLoginActivity, which reports through that listener.
 */
package com.thl.tencentutils;

import android.app.Activity;
import android.content.Intent;

/**
 * QQ登录：打开TencentLoginActivity，结果交给listener
 */
public class TencentHelper {
    public static TencentListener listener;

    public static void toTencentlogin(Activity activity, TencentListener tencentListener) {
        listener = tencentListener;
        activity.startActivity(new Intent(activity, TencentLoginActivity.class));
    }
}
