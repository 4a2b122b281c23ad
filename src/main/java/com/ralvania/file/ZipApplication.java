/*
 * Sets up process-wide configuration at startup and offers static helpers for membership, ad
 * suppression, a stable device id, app folders and storage permission. onCreate points the network
 * clients and web page addresses at one server host taken from resources. This must happen before
 * any RetrofitManagerJava is constructed, because its constructor reads BASE_URL. The static
 * helpers work through the inherited mContext. Storage permission takes two paths: on Android 11
 * and later it opens the all-files settings screen and uses a one-shot ManagerCallbacks to report
 * the result; earlier versions use a runtime permission request.
 */
package com.ralvania.file;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.ralvania.file.api.RetrofitManagerJava;
import com.ralvania.file.constant.ConstantsUtils;
import com.ralvania.file.utils.PreferenceUtils;
import com.thl.framework.ConstantConfig;
import com.thl.permissions.PermissionHelper;
import com.thl.permissions.RequestPermissionListener;
import com.thl.thl_advertlibrary.config.AdvertConfig;
import com.thl.thl_advertlibrary.network.bean.AdvertModel;
import com.thl.utils.DeviceUtil;
import com.thl.utils.PackageUtil;
import com.thl.zipframe.FrameApplication;
import com.thl.zipframe.bean.vip.HttpVipMethodUtils;
import com.thl.zipframe.bean.vip.UserVipModel;
import com.thl.zipframe.config.AppConfig;
import com.thl.zipframe.config.PreferenceConfig;
import com.thl.zipframe.utils.HttpMethodUtils;
import com.umeng.commonsdk.UMConfigure;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.litepal.LitePal;

public class ZipApplication extends FrameApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        // 服务器地址（res/values/setting.xml）
        String host = getString(R.string.server_host);
        HttpVipMethodUtils.GENERAL_HOST = host;
        HttpMethodUtils.GENERAL_HOST = host;
        AdvertConfig.GENERAL_HOST_BUSS = host;
        // Retrofit needs a base URL that ends in a slash so the relative paths in ApiService
        // resolve under it.
        RetrofitManagerJava.BASE_URL = host + "/";
        AppConfig.url_agreement = host + "/page/agreement.html";
        AppConfig.url_private = host + "/page/privacy.html";
        AppConfig.url_list = host + "/page/list.html";
        AppConfig.url_third = host + "/page/third.html";
        AppConfig.url_question = host + "/page/question.html";
        AdvertConfig.appName = getString(R.string.app_name);

        PreferenceUtils.init(this);
        // 友盟预初始化：同意隐私协议之前不采集信息，正式初始化在同意之后
        UMConfigure.preInit(this, ConstantConfig.UMengAppKey, PackageUtil.getChannelName(this, "UMENG_CHANNEL"));
    }

    public static Context getContext() {
        return mContext;
    }

    /**
     * App 使用的文件夹
     */
    public static void createFolder() {
        // mkdirs leaves folders that already exist untouched and its result is ignored, so
        // repeated calls change nothing.
        new File(ConstantsUtils.AppPath).mkdirs();
        new File(ConstantsUtils.video_path).mkdirs();
    }

    /**
     * 会员：状态为 2 且未过期
     */
    public static boolean isVip() {
        // Prefers the user held in memory and falls back to the first stored UserVipModel row;
        // with neither, the result is false.
        UserVipModel user = mContext.mUser != null ? mContext.mUser : LitePal.findFirst(UserVipModel.class);
        // The status must equal 2 and an expiry text must be present before any date is parsed.
        if (user == null || user.getStatus() != 2 || TextUtils.isEmpty(user.getVip_expire_date())) {
            return false;
        }
        try {
            // The expiry must be strictly later than now; text that is not in the yyyy-MM-dd
            // HH:mm:ss form throws and is treated as not a member.
            Date expire = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(user.getVip_expire_date());
            return expire != null && expire.after(new Date());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 会员不看广告：清掉本地保存的广告
     */
    public static boolean isCloseAd() {
        boolean close = isVip();
        if (close) {
            // Each check that returns true deletes all stored AdvertModel rows, so callers get
            // this side effect every time.
            LitePal.deleteAll(AdvertModel.class);
        }
        return close;
    }

    /**
     * 设备 id：ANDROID_ID，取不到时用第一次生成并保存的随机 id
     */
    public static String getCustomDeviceID() {
        String id = DeviceUtil.getDeviceId(mContext);
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        // Fallback chain: the id from DeviceUtil if it returns one, otherwise the id stored
        // earlier, otherwise a new random UUID. The UUID has its four hyphens removed, leaving 32
        // hex characters, and is stored so later calls return the same value.
        id = PreferenceConfig.getKeyValue("custom_device_id", String.class);
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString().replace("-", "");
            PreferenceConfig.setKeyValue("custom_device_id", id);
        }
        return id;
    }

    /**
     * 存储权限：Android 11 起为“所有文件访问”，没有时打开系统设置页，回到界面后再检查
     */
    public static void checkPermission(Activity activity, PermissionListener listener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                listener.onPermissionGranted();
                return;
            }
            // Registered before the settings screen opens, so the return to this activity is
            // observed; the callback removes itself after one check or when the activity is
            // destroyed.
            mContext.registerActivityLifecycleCallbacks(new ManagerCallbacks(activity, listener));
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName()));
            // The per-app settings screen is tried first; if starting it throws, the general
            // all-files access list opens instead.
            try {
                activity.startActivity(intent);
            } catch (Exception e) {
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
            }
            return;
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            listener.onPermissionGranted();
            return;
        }
        // The activity must be a FragmentActivity or this cast throws. Only success is forwarded,
        // so a refusal leaves the listener uncalled.
        PermissionHelper.requestPermission(((FragmentActivity) activity).getSupportFragmentManager(), new RequestPermissionListener() {
            @Override
            public void onSuccess() {
                listener.onPermissionGranted();
            }
        }, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Called only when access is granted; there is no callback for a refusal.
     */
    public interface PermissionListener {
        void onPermissionGranted();
    }

    /**
     * 从设置页回到 activity 时检查一次授权结果
     */
    private static class ManagerCallbacks implements Application.ActivityLifecycleCallbacks {
        private final Activity activity;
        private final PermissionListener listener;
        /**
         * Set once the watched activity pauses, which happens when the settings screen covers it;
         * a resume counts only after that.
         */
        private boolean paused;

        ManagerCallbacks(Activity activity, PermissionListener listener) {
            this.activity = activity;
            this.listener = listener;
        }

        @Override
        public void onActivityResumed(Activity a) {
            // 只看从设置页回来的那次 onResume
            if (a != activity || !paused) {
                return;
            }
            // Removed before checking, so the result is reported at most once whether or not
            // access was granted.
            mContext.unregisterActivityLifecycleCallbacks(this);
            if (Environment.isExternalStorageManager()) {
                listener.onPermissionGranted();
            }
        }

        @Override
        public void onActivityDestroyed(Activity a) {
            // Unregisters if the activity goes away without resuming, so these callbacks stop
            // referring to it.
            if (a == activity) {
                mContext.unregisterActivityLifecycleCallbacks(this);
            }
        }

        @Override
        public void onActivityCreated(Activity a, Bundle b) {
        }

        @Override
        public void onActivityStarted(Activity a) {
        }

        @Override
        public void onActivityPaused(Activity a) {
            if (a == activity) {
                paused = true;
            }
        }

        @Override
        public void onActivityStopped(Activity a) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity a, Bundle b) {
        }
    }
}
