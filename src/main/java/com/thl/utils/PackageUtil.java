/*
 * Reads facts about this app and others through PackageManager. It covers this app's version code
 * and name, a manifest meta-data value, the installed non-system apps, and a launcher for the
 * system uninstall screen. Both version getters go through getPackageInfo, which turns a failed
 * lookup into null; the getters map that null to 0 or an empty string. scanLocalInstallAppList
 * copies each kept package's label, package name, version and icon into the nested ApplicationInfo
 * holder.
 */
package com.thl.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class PackageUtil {

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    /**
     * 读取 AndroidManifest 中 application 的 meta-data，没有时返回 ""
     */
    public static String getChannelName(Context context, String metaKey) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // Any value type is accepted and turned into text, so a numeric channel such as 1001
            // in the manifest comes back as "1001".
            if (metaData != null && metaData.get(metaKey) != null) {
                return String.valueOf(metaData.get(metaKey));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 本机用户安装的应用（不含系统应用）
     */
    public static List<ApplicationInfo> scanLocalInstallAppList(Context context) {
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> list = new ArrayList<>();
        for (PackageInfo info : pm.getInstalledPackages(0)) {
            // Only the FLAG_SYSTEM bit decides, so a system app that has been updated still
            // carries the flag and is left out. Entries without applicationInfo are skipped as
            // well.
            if (info.applicationInfo == null
                    || (info.applicationInfo.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue;
            }
            ApplicationInfo app = new ApplicationInfo();
            // loadLabel returns a CharSequence; String.valueOf turns it into a plain String.
            app.appName = String.valueOf(info.applicationInfo.loadLabel(pm));
            app.myPackageName = info.packageName;
            app.versionName = info.versionName;
            app.icon = info.applicationInfo.loadIcon(pm);
            list.add(app);
        }
        return list;
    }

    /**
     * 打开系统卸载界面
     */
    public static void unInstallAppIntent(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
        // NEW_TASK lets a non-Activity context start the screen. An ActivityNotFoundException from
        // startActivity reaches the caller, because nothing catches it here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Filled only by scanLocalInstallAppList, which writes its private fields directly from the
     * outer class and exposes them through getters only. It shares its name with the platform's
     * ApplicationInfo, which is why that class is written with its full name above.
     */
    public static class ApplicationInfo {
        private String appName;
        private String myPackageName;
        private String versionName;
        private Drawable icon;

        public String getAppName() {
            return appName;
        }

        public String getMyPackageName() {
            return myPackageName;
        }

        public String getVersionName() {
            return versionName;
        }

        public Drawable getIcon() {
            return icon;
        }
    }
}
