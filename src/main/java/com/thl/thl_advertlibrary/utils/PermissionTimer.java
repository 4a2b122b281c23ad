/*
 * Limits permission prompts to at most once per 48 hours by storing the last prompt time in
 * SharedPreferences and comparing it with the clock. Each check writes the new time with commit()
 * before it reports or acts, so the time is recorded even if the caller then does not prompt.
 * shouldRequestCommonPermission keeps one timestamp per caller ID in its own file. checkPermission
 * and checkPermissions share a single key, so a passing call to either restarts the window for
 * both.
 */
package com.thl.thl_advertlibrary.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.bytedance.sdk.openadsdk.TTAdManager;

import com.thl.thl_advertlibrary.config.TTAdConfigManager;
import com.thl.thl_advertlibrary.network.bean.AdvertModel;

public class PermissionTimer {
    // 两天的毫秒数
    private static final long TWO_DAYS_IN_MS = 48L * 60L * 60L * 1000L;

    // 定义一个检查函数，接受一个各方权限申请的 ID 和当前 Android 设备的上下文对象作为参数
    public static boolean shouldRequestCommonPermission(String callSdkID, Context context) {
        // 从 SharedPreferences 中检索先前存储的 lastRequestTimestamp
        SharedPreferences sharedPreferences = context.getSharedPreferences("permission_timer",Context.MODE_PRIVATE);
        // With nothing stored, the default 0 makes the difference the whole epoch time in
        // milliseconds, far above 172,800,000. The first call for an ID therefore returns true.
        long lastRequestTimestamp = sharedPreferences.getLong(callSdkID, 0L);

        // 与当前时间进行比较
        long currentTimestamp = System.currentTimeMillis();

        // 检查自上次权限申请以来是否已经过去了两天
        if (currentTimestamp - lastRequestTimestamp >= TWO_DAYS_IN_MS) {
            // 更新 lastRequestTimestamp 为当前时间戳并继续请求权限
            // 将 lastRequestTimestamp 保存到 SharedPreferences 中以备将来检查
            context.getSharedPreferences("permission_timer",Context.MODE_PRIVATE).edit().putLong(callSdkID, currentTimestamp).commit();
            // The new time has already been committed, so a second call for the same ID within 48
            // hours returns false.
            return true; // 需要申请通用权限
        } else {
            // This branch is also reached when the clock has moved back before the stored time,
            // because the difference is then negative.
            return false; // 不需要申请通用权限
        }
    }

    /**
     * Runs the same 48-hour check on the shared key. When it passes, it initialises the ad manager
     * from advertInfo's advert_param_0 value and asks it to request any permissions it still
     * needs. It returns nothing, so callers cannot tell whether it prompted.
     */
    public static void checkPermission(Context context, AdvertModel advertInfo){
        // 从 SharedPreferences 中检索先前存储的 lastRequestTimestamp
        SharedPreferences sharedPreferences = context.getSharedPreferences("permission",Context.MODE_PRIVATE);
        long lastRequestTimestamp = sharedPreferences.getLong("last_adv_permission_time", 0L);

        // 与当前时间进行比较
        long currentTimestamp = System.currentTimeMillis();

        // 检查自上次权限申请以来是否已经过去了两天
        if (currentTimestamp - lastRequestTimestamp >= TWO_DAYS_IN_MS) {
            // 更新 lastRequestTimestamp 为当前时间戳并继续请求权限
            // 将 lastRequestTimestamp 保存到 SharedPreferences 中以备将来检查
            context.getSharedPreferences("permission",Context.MODE_PRIVATE).edit().putLong("last_adv_permission_time", currentTimestamp).commit();
            //自动申请权限。
            TTAdManager ttAdManager = TTAdConfigManager.init(context, advertInfo.getAdvert_param_0());
            ttAdManager.requestPermissionIfNecessary(context);
        }
    }

    /**
     * The same shared-key check as checkPermission, but without the ad manager call. A true result
     * has already stamped the current time, so an immediate second call returns false.
     */
    public static boolean checkPermissions(Context context){
        // 从 SharedPreferences 中检索先前存储的 lastRequestTimestamp
        SharedPreferences sharedPreferences = context.getSharedPreferences("permission",Context.MODE_PRIVATE);
        long lastRequestTimestamp = sharedPreferences.getLong("last_adv_permission_time", 0L);

        // 与当前时间进行比较
        long currentTimestamp = System.currentTimeMillis();

        // 检查自上次权限申请以来是否已经过去了两天
        if (currentTimestamp - lastRequestTimestamp >= TWO_DAYS_IN_MS) {
            context.getSharedPreferences("permission",Context.MODE_PRIVATE).edit().putLong("last_adv_permission_time", currentTimestamp).commit();
            return true;
        } else {
            return false;
        }
    }
}
