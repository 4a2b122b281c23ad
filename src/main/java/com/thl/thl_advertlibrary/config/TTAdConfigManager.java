/*
 * Builds and caches one process-wide TTAdManager for the TTAdSdk ad SDK, and throttles permission
 * requests. Each of the four init overloads builds a TTAdConfig from the given app id and
 * AdvertConfig.appName. It then fetches the SDK's manager, initializes and starts the SDK, and
 * stores the manager in a static field. Whichever overload runs first fixes the configuration;
 * later calls to any overload return the cached manager and ignore their arguments. The overloads
 * differ in the privacy answers they give the SDK through TTCustomController, and one also passes
 * a personal-ads setting built by getData.
 */
package com.thl.thl_advertlibrary.config;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTCustomController;

import org.json.JSONArray;
import org.json.JSONObject;

public class TTAdConfigManager {
    /**
     * Shared by all four init overloads. It is null until the first init and is assigned inside
     * the class lock. Nothing here resets it, so it stays set for the life of the process.
     */
    private static TTAdManager ttAdManager;

    /**
     * 初始化穿山甲SDK
     */
    public static TTAdManager init(Context context, String appId) {
        // The outer null check skips the lock once the manager exists. The inner check makes sure
        // that when two threads race, only the first to take the lock configures and starts the
        // SDK.
        if (ttAdManager == null) {
            synchronized (TTAdConfigManager.class) {
                if (ttAdManager == null) {
                    // AdvertConfig.appName is read at this moment, so it must be set before the
                    // first init call. Debug mode is switched on in every build of this config.
                    TTAdConfig config = new TTAdConfig.Builder()
                            //appId 应用 ID
                            .appId(appId)
                            //appName
                            .appName(AdvertConfig.appName)
                            .titleBarTheme(1)
                            .allowShowNotify(true)
                            .debug(true)
                            .directDownloadNetworkType(4, 3)
                            .supportMultiProcess(true)
                            .build();

                    // The field is assigned before init and start. So a start that later reports
                    // failure still leaves a non-null manager cached, and it is returned on every
                    // later call.
                    ttAdManager = TTAdSdk.getAdManager();
                    TTAdSdk.init(context, config);
                    // Both callbacks are empty, so success or failure of start changes no state
                    // here and is not seen by the caller.
                    TTAdSdk.start(new TTAdSdk.Callback() {
                        @Override
                        public void success() {

                        }

                        @Override
                        public void fail(int code, String msg) {

                        }
                    });
                    // Runs only on the call that creates the manager, so the version is logged
                    // once per process.
                    Log.d("==========", "穿山甲SDKVersion:" + ttAdManager.getSDKVersion());
                }
            }
        }

        // Returns the cached instance. If another overload already ran, this call's appId and
        // other arguments have no effect.
        return ttAdManager;
    }

    /**
     * One flag answers both the phone-state and external-write questions; location is refused no
     * matter what the flag says.
     */
    public static TTAdManager init(Context context, String appId, final boolean permission) {
        if (ttAdManager == null) {
            synchronized (TTAdConfigManager.class) {
                if (ttAdManager == null) {
                    TTAdConfig config = new TTAdConfig.Builder()
                            //appId 应用 ID
                            .appId(appId)
                            //appName
                            .appName(AdvertConfig.appName)
                            .titleBarTheme(1)
                            .allowShowNotify(true)
                            .debug(true)
                            .directDownloadNetworkType(4, 3)
                            .supportMultiProcess(true)
                            //是否允许使用如下隐私数据
                            .customController(new TTCustomController() {
                                @Override
                                public boolean isCanUseLocation() {
                                    return false;
                                }

                                @Override
                                public boolean isCanUsePhoneState() {
                                    return permission;
                                }

                                @Override
                                public boolean isCanUseWriteExternal() {
                                    return permission;
                                }
                            })
                            .build();

                    ttAdManager = TTAdSdk.getAdManager();
                    TTAdSdk.init(context, config);
                    TTAdSdk.start(new TTAdSdk.Callback() {
                        @Override
                        public void success() {

                        }

                        @Override
                        public void fail(int code, String msg) {

                        }
                    });
                    Log.d("==========", "穿山甲SDKVersion:" + ttAdManager.getSDKVersion());
                }
            }
        }

        return ttAdManager;
    }


    /**
     * Gives separate answers for location, phone state and storage, and passes personalAdsType to
     * the SDK as a JSON data string. Unlike the first two overloads, it does not set a
     * direct-download network type.
     */
    public static TTAdManager init(Context context, String appId, final boolean location,
                                   final boolean device, final boolean storage, int personalAdsType) {
        if (ttAdManager == null) {
            synchronized (TTAdConfigManager.class) {
                if (ttAdManager == null) {
                    TTAdConfig config = new TTAdConfig.Builder()
                            //appId 应用 ID
                            .appId(appId)
                            //appName
                            .appName(AdvertConfig.appName)
                            .titleBarTheme(1)
                            .allowShowNotify(true)
                            .data(getData(personalAdsType))
                            .debug(true)
                            .supportMultiProcess(true)
                            //是否允许使用如下隐私数据
                            .customController(new TTCustomController() {
                                @Override
                                public boolean isCanUseLocation() {
                                    // The captured parameters are read each time the SDK asks, but
                                    // they are fixed when the controller is built, so they cannot
                                    // be changed later.
                                    return location;
                                }

                                @Override
                                public String getDevOaid() {
                                    // AdvertConfig.mDeviceOid is read on every call rather than
                                    // captured, so a value set after init is still seen. A null
                                    // value is reported as an empty string.
                                    return AdvertConfig.mDeviceOid == null ? "" : AdvertConfig.mDeviceOid;
                                }

                                // From here down, every answer except phone state and storage is a
                                // fixed refusal or an empty identifier, so MAC, IMEI, Android ID,
                                // Wi-Fi state and audio recording are never offered.
                                @Override
                                public boolean alist() {
                                    return false;
                                }

                                @Override
                                public boolean isCanUseWifiState() {
                                    return false;
                                }

                                @Override
                                public String getMacAddress() {
                                    return "";
                                }

                                @Override
                                public String getDevImei() {
                                    return "";
                                }

                                @Override
                                public boolean isCanUseAndroidId() {
                                    return false;
                                }

                                @Override
                                public boolean isCanUsePhoneState() {
                                    return device;
                                }

                                @Override
                                public boolean isCanUseWriteExternal() {
                                    return storage;
                                }

                                @Override
                                public boolean isCanUsePermissionRecordAudio() {
                                    return false;
                                }
                            })

                            .build();

                    ttAdManager = TTAdSdk.getAdManager();
                    TTAdSdk.init(context, config);
                    TTAdSdk.start(new TTAdSdk.Callback() {
                        @Override
                        public void success() {

                        }

                        @Override
                        public void fail(int code, String msg) {

                        }
                    });
                    Log.d("==========", "穿山甲SDKVersion:" + ttAdManager.getSDKVersion());
                }
            }
        }

        return ttAdManager;
    }


    /**
     * Only location, device and storage reach the controller; the controller methods not
     * overridden here keep TTCustomController's own answers. No data string or direct-download
     * network type is set.
     */
    public static TTAdManager init(Context context, String appId, final boolean multipleData,
                                   final boolean location, final boolean device, final boolean storage) {
        if (ttAdManager == null) {
            synchronized (TTAdConfigManager.class) {
                if (ttAdManager == null) {
                    TTAdConfig config = new TTAdConfig.Builder()
                            //appId 应用 ID
                            .appId(appId)
                            //appName
                            .appName(AdvertConfig.appName)
                            .titleBarTheme(1)
                            .allowShowNotify(true)
                            .debug(true)
                            .supportMultiProcess(true)
                            //是否允许使用如下隐私数据
                            .customController(new TTCustomController() {
                                @Override
                                public boolean isCanUseLocation() {
                                    return location;
                                }

                                @Override
                                public boolean isCanUsePhoneState() {
                                    return device;
                                }

                                @Override
                                public boolean isCanUseWriteExternal() {
                                    return storage;
                                }
                            })

                            .build();

                    ttAdManager = TTAdSdk.getAdManager();
                    TTAdSdk.init(context, config);
                    TTAdSdk.start(new TTAdSdk.Callback() {
                        @Override
                        public void success() {

                        }

                        @Override
                        public void fail(int code, String msg) {

                        }
                    });
                    Log.d("==========", "穿山甲SDKVersion:" + ttAdManager.getSDKVersion());
                }
            }
        }

        return ttAdManager;
    }


    /**
     * Wraps the value in a one-element JSON array. For example, 1 yields
     * [{"name":"personal_ads_type","value":"1"}], with the value stored as a string. If building
     * the JSON throws, it returns an empty string instead.
     */
    private static String getData(int personalAdsType) {

        try {

            JSONArray jsonArray = new JSONArray();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", "personal_ads_type");
            jsonObject.put("value", personalAdsType + "");
            jsonArray.put(jsonObject);
            Log.e("xxx", "getData: " + jsonArray.toString());
            return jsonArray.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    //距上次请求超过两天才允许再次请求权限，允许时记录本次时间
    public static boolean checkCanRequestPermission(Context context) {
        boolean result = true;
        // A missing key defaults to 0. Current epoch time is far past two days, so the very first
        // check always passes.
        long lastRequestTime = PreferenceManager.getDefaultSharedPreferences(context).getLong("last_request_permission_time", 0);
        // Two days is 2*24*60*60*1000 = 172,800,000 ms, which still fits in an int. The comparison
        // is strict, so exactly two days after the last request still returns false. If the device
        // clock is set back, the difference goes negative and requests stay refused.
        if (System.currentTimeMillis() - lastRequestTime > 2 * 24 * 60 * 60 * 1000) {
            result = true;
        } else {
            result = false;
        }
        // The time is saved only when a request is allowed, so refused checks do not push the
        // two-day window forward.
        if (result) {
            // apply writes in the background. A check made right after this in the same process
            // still reads the new time from the in-memory preferences.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("last_request_permission_time", System.currentTimeMillis()).apply();
        }
        return result;
    }

}
