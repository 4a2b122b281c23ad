/*
 * Supplies OkHttp interceptors for the Retrofit client: one that logs basic request lines, and one
 * that rewrites each outgoing URL with common query parameters. The second reads the app's
 * package, channel and version code, plus a device id from preferences or AdvertConfig. It joins
 * these with device details and a seconds timestamp into a comma-separated string, passes it to
 * FhAd_EncryptUtil, and sends the result as "sig".
 */
package com.thl.thl_advertlibrary.retrofit;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.thl.thl_advertlibrary.config.AdvertConfig;
import com.thl.utils.PackageUtil;
import com.thl.thl_advertlibrary.utils.Fhad_SPUtils;

import java.nio.charset.Charset;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

//Retrofit拦截器
public class FhAd_InterceptorUtil {

    public static String TAG = "FhAd----Interceptor";
    public static final Charset UTF8 = Charset.forName("UTF-8");

    //日志拦截器
    public static HttpLoggingInterceptor LogInterceptor() {
        HttpLoggingInterceptor.Logger logger = message -> {
            Log.d(TAG, "LogInterceptor() called :" + message);
        };
        // BASIC level logs the request and response lines only, not headers or bodies.
        return new HttpLoggingInterceptor(logger).setLevel(HttpLoggingInterceptor.Level.BASIC);
    }

    //参数拦截
    static  private int maxWaitMs = 1000;
    static  private int checkIntervalMs = 10;
    /**
     * 1000 / 10 gives 100 polls, so the wait below lasts about one second at most.
     */
    static  private int maxAttempts = maxWaitMs / checkIntervalMs;
    public static Interceptor addInterceptor(final Context context) {
        return chain -> {
            //增加公共入参
            HttpUrl.Builder authorizedUrlBuilder = chain.request().url()
                    .newBuilder();

            String F_Package = PackageUtil.getPackageName(context);
            String F_Channel = PackageUtil.getChannelName(context, "UMENG_CHANNEL");
            String F_VersionCode = PackageUtil.getVersionCode(context) + "";
            // The stored id comes first; AdvertConfig.mDeviceOid is only consulted when it is
            // empty or null.
            String deviceOid = (String) Fhad_SPUtils.get(context, "ym_device_oid", "");
            if (deviceOid == null || deviceOid.isEmpty()) {
                // A non-null value is taken even if it is empty, and the polling below is skipped.
                if (AdvertConfig.mDeviceOid != null) {
                    deviceOid = AdvertConfig.mDeviceOid;
                }
                if(AdvertConfig.mDeviceOid == null){
                    // wait briefly for the device id to become available
                    for (int i = 0; i < maxAttempts; i++) {
                        try {
                            // Blocks the thread making the request, 10 ms per attempt, until
                            // another part of the app sets a non-empty id.
                            Thread.sleep(checkIntervalMs);
                            if (AdvertConfig.mDeviceOid != null && !AdvertConfig.mDeviceOid.isEmpty()) {
                                deviceOid = AdvertConfig.mDeviceOid;
                                break;
                            }
                        } catch (Exception e) {
                            // Restores the interrupt flag and stops waiting; the id then stays as
                            // read from preferences.
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }
            }

            // Seconds, not milliseconds, e.g. 1700000000123 ms becomes 1700000000.
            long currentTimeStamp = System.currentTimeMillis() / 1000;
            // Commas are swapped for hyphens so the comma-joined string below keeps exactly six
            // fields, e.g. "A,B" becomes "A-B".
            String brand = android.os.Build.BRAND.isEmpty() ? android.os.Build.BRAND :
                    android.os.Build.BRAND.contains(",")?android.os.Build.BRAND.replace(",","-"):android.os.Build.BRAND;
            String model = android.os.Build.MODEL.isEmpty() ? android.os.Build.MODEL :
                    android.os.Build.MODEL.contains(",")?android.os.Build.MODEL.replace(",","-"):android.os.Build.MODEL;
            // Field order is package, brand, model, OS release, device id, timestamp.
            String content = new StringBuffer()
                    .append(F_Package)
                    .append(",")
                    .append(brand)
                    .append(",")
                    .append(model)
                    .append(",")
                    .append(Build.VERSION.RELEASE)
                    .append(",")
                    .append(deviceOid)
                    .append(",")
                    .append(currentTimeStamp)
                    .toString();
            String sig = FhAd_EncryptUtil.encrypt(content);
            authorizedUrlBuilder.addQueryParameter("F_Package", F_Package)
                    .addQueryParameter("F_Channel", F_Channel)
                    .addQueryParameter("F_VersionCode", F_VersionCode)
                    .addQueryParameter("sig", sig)
                    .addQueryParameter("F_ErrCode", AdvertConfig.differTime);

            // A new GET request is built from the rewritten URL alone, so the original request's
            // other settings are not copied onto it.
            Request authorizedRequest = new Request.Builder()
                    .url(authorizedUrlBuilder.build())
                    .get()
                    .build();
            return chain.proceed(authorizedRequest);
        };
    }

}
