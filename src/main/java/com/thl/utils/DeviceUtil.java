/*
 * Static helpers over a Context that keep no state. They read the ANDROID_ID setting, check
 * whether a package is installed, open an app's details page in a chosen market app, and report
 * the display size in pixels.
 */
package com.thl.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.DisplayMetrics;

public class DeviceUtil {

    /**
     * 设备 ANDROID_ID，取不到时为 ""
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Flags of 0 ask only whether the package is known; the NameNotFoundException thrown
            // for an absent package serves as the not-installed answer.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 用指定的应用市场打开 appPackage 的详情页
     */
    public static void openMarket(Context context, String marketPackage, String appPackage) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackage));
        // Binding to marketPackage means that if that market app is absent or can't handle the
        // link, startActivity throws ActivityNotFoundException, which is only printed.
        intent.setPackage(marketPackage);
        // NEW_TASK lets a non-Activity context, such as the application context, start the page.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 屏幕宽度 px
     */
    public static int Width(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    /**
     * 屏幕高度 px
     */
    public static int Height(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }
}
