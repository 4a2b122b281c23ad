/*
 * Fetches ad settings from a backend and caches them locally. Ad lists and URL-intercept rules are
 * stored in LitePal tables, replacing earlier rows, and the ad-free time settings go into static
 * fields of AdvertConfig. Two transports are used side by side: OkHttpUtils requests built from
 * AdvertConfig.GENERAL_HOST_BUSS plus a path constant, and Retrofit calls from
 * FhAd_RetrofitFactory that run on the io scheduler and are observed on the Android main thread.
 * Each updateAdvert and updateAdvert_v2 variant requests free time first, then the ad list, then
 * the intercept rules. All of these are asynchronous, so their responses can arrive in any order.
 * Other methods check the agreement and report ad statistics with an integer flag taken from a
 * label string.
 */
package com.thl.thl_advertlibrary.network;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.thl.thl_advertlibrary.config.AdvertConfig;
import com.thl.thl_advertlibrary.network.bean.AdvertModel;
import com.thl.thl_advertlibrary.network.bean.Fhad_BaseCallBack;
import com.thl.thl_advertlibrary.network.bean.Fhad_BaseModel;
import com.thl.thl_advertlibrary.network.bean.Fhad_ClickRateModel;
import com.thl.thl_advertlibrary.network.bean.FreeTimeModel;
import com.thl.thl_advertlibrary.network.bean.UrlInterceptModel;
import com.thl.thl_advertlibrary.retrofit.FhAd_API;
import com.thl.thl_advertlibrary.retrofit.FhAd_BaseEntity;
import com.thl.thl_advertlibrary.retrofit.FhAd_BaseObserver;
import com.thl.thl_advertlibrary.retrofit.FhAd_RetrofitFactory;
import com.thl.utils.DeviceUtil;
import com.thl.utils.PackageUtil;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;
import com.zhy.http.okhttp.callback.StringCallback;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.Locale;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.LitePal;

public class Fhad_HttpMethodUtilsV1V2 {
    /**
     * Base host used only by checkAgreement. Every other request is built on
     * AdvertConfig.GENERAL_HOST_BUSS.
     */
    private static String GENERALHOST_BUSS_DEBUG = "http://ads.example/";

    /**
     * Paths that are appended to a host. url_clickRate is joined to the host inside clickRate_old,
     * after its null check.
     */
    public static final String url_updateAdvert = "/LR_WaterMark/AppData/GetAllAdList";//获取广告接口
    public static final String url_intercept = "/Browser/AppApi/GetWebViewH5";//广告拦截配置
    public static final String url_freeTime = "/Browser/AdApi/GetAppSet";//广告间隔免费时间
    public static final String url_clickRate = "/LR_WaterMark/AppData/InfoView";//广告统计接口

    // 获取广告
    public static void updateAdvert(final Context context) {
        String url = AdvertConfig.GENERAL_HOST_BUSS + url_updateAdvert;
        // Only queues the free-time request, so the ad-list response below may be handled before
        // AdvertConfig is updated.
        setAdvertFreeTime_old(context); //获取广告免费时间

        OkHttpUtils
                .get()
                .url(url)
                .addParams("versionCode", PackageUtil.getVersionCode(context) + "")
                .addParams("channel", PackageUtil.getChannelName(context, "UMENG_CHANNEL"))
                .addParams("appName", PackageUtil.getPackageName(context))
                .addParams("brand",Build.MANUFACTURER.toLowerCase(Locale.ROOT))
                .build()
                .execute(new Fhad_BaseCallBack<Fhad_BaseModel<List<AdvertModel>>>() {
                    @Override
                    public void success(Fhad_BaseModel<List<AdvertModel>> model) {
                        // Deleting before saving makes the table mirror the latest response. A
                        // response with null or empty data therefore leaves no cached ads at all.
                        LitePal.deleteAll(AdvertModel.class);
                        if (model.getData() != null && !model.getData().isEmpty()) {
                            LitePal.saveAll(model.getData());
                        }
                    }
                });

        // Started right after the ad request is queued, without waiting for its result.
        interceptAdvert();//拦截广告
    }


    public static void updateAdvert_v2(final Context context) {
        setAdvertFreeTime(context); //获取广告免费时间
        // The Retrofit version of the refresh. It passes an empty string to GetAllAdList and
        // caches the result in the same way as the OkHttp version.
        FhAd_RetrofitFactory.getInstance(context)
                .create(FhAd_API.class)
                .GetAllAdList("")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<FhAd_BaseEntity<List<AdvertModel>>>() {
                    @Override
                    public void accept(FhAd_BaseEntity<List<AdvertModel>> entity) throws Exception {
                        // Runs on the main thread because of observeOn, so the LitePal delete and
                        // save happen there.
                        LitePal.deleteAll(AdvertModel.class);
                        if (entity.getData() != null && !entity.getData().isEmpty()) {
                            LitePal.saveAll(entity.getData());
                        }
                    }
                });

        interceptAdvert();//拦截广告
    }

    /*
     查询广告接口
     */
    public static void searchAdvert(final Context context, String querykey, Fhad_BaseCallBack fhad_baseCallBack) {
        // The caller's callback gets the query result and nothing is cached here. Unlike the
        // update methods, the free-time request is sent after the query, and intercept rules are
        // not refreshed.
        String url = AdvertConfig.GENERAL_HOST_BUSS + url_updateAdvert;

        OkHttpUtils
                .get()
                .url(url)
                .addParams("itemCode", querykey)
                .addParams("versionCode", PackageUtil.getVersionCode(context) + "")
                .addParams("channel", PackageUtil.getChannelName(context, "UMENG_CHANNEL"))
                .addParams("appName", PackageUtil.getPackageName(context))
                .addParams("brand",Build.MANUFACTURER.toLowerCase(Locale.ROOT))
                .build()
                .execute(fhad_baseCallBack);
        setAdvertFreeTime_old(context); //获取广告免费时间
    }

    /**
     * Passes the raw response string to the caller, so the AdvertModel table is not written by
     * this method.
     */
    public static void updateAdvert(final Context context, final StringCallback callback) {
        String url = AdvertConfig.GENERAL_HOST_BUSS + url_updateAdvert;
        setAdvertFreeTime_old(context); //获取广告免费时间

        OkHttpUtils.get()
                .url(url)
                .addParams("versionCode", PackageUtil.getVersionCode(context) + "")
                .addParams("channel", PackageUtil.getChannelName(context, "UMENG_CHANNEL"))
                .addParams("appName", PackageUtil.getPackageName(context))
                .addParams("brand",Build.MANUFACTURER.toLowerCase(Locale.ROOT))
                .build()
                .execute(callback);


        interceptAdvert();//拦截广告
    }

    /**
     * The caller's observer receives the list and owns any caching. The free-time request and the
     * intercept refresh still run around it.
     */
    public static void updateAdvert_v2(final Context context, FhAd_BaseObserver<FhAd_BaseEntity<List<AdvertModel>>> callback) {
        setAdvertFreeTime(context); //获取广告免费时间

        FhAd_RetrofitFactory.getInstance(context)
                .create(FhAd_API.class)
                .GetAllAdList("")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback);
        interceptAdvert();//拦截广告
    }


    // 获取广告
    public static void updateAdvert(final Context context, final Fhad_BaseCallBack callback) {
        // Same request as the StringCallback variant, but the caller's Fhad_BaseCallBack does the
        // parsing and handling, and nothing is stored here.
        String url = AdvertConfig.GENERAL_HOST_BUSS + url_updateAdvert;
        setAdvertFreeTime_old(context); //获取广告免费时间

        OkHttpUtils
                .get()
                .url(url)
                .addParams("versionCode", PackageUtil.getVersionCode(context) + "")
                .addParams("channel", PackageUtil.getChannelName(context, "UMENG_CHANNEL"))
                .addParams("appName", PackageUtil.getPackageName(context))
                .addParams("brand",Build.MANUFACTURER.toLowerCase(Locale.ROOT))
                .build()
                .execute(callback);

        interceptAdvert();//拦截广告
    }


    // 获取拦截配置
    private static void interceptAdvert() {
        // Sent through doGetAsyn with no query parameters. The delete-then-save replacement
        // mirrors the ad-list cache.
        String url = AdvertConfig.GENERAL_HOST_BUSS + url_intercept;
        doGetAsyn(url, new Fhad_BaseCallBack<Fhad_BaseModel<List<UrlInterceptModel>>>() {
            @Override
            public void success(Fhad_BaseModel<List<UrlInterceptModel>> model) {
                LitePal.deleteAll(UrlInterceptModel.class);
                if (model.getData() != null && !model.getData().isEmpty()) {
                    LitePal.saveAll(model.getData());
                }
            }
        });
    }


    /**
     * 获取广告免费时间
     */
    public static void setAdvertFreeTime(Context context) {

        // The Retrofit source of free time. Only a non-null data payload changes AdvertConfig, so
        // a null payload keeps the previous values.
        FhAd_RetrofitFactory.getInstance(context)
                .create(FhAd_API.class)
                .GetAppSet()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new FhAd_BaseObserver<FhAd_BaseEntity<FreeTimeModel>>() {
                    @Override
                    public void onNext(FhAd_BaseEntity<FreeTimeModel> entity) {
                        if (entity.getData() != null) {
                            AdvertConfig.freeTimeModel = entity.getData();
                            // Converts seconds to milliseconds. For example, an F_AdActiveSecond
                            // of 30 gives an advertFreeTime of 30000.
                            AdvertConfig.advertFreeTime = AdvertConfig.freeTimeModel.getF_AdActiveSecond() * 1000;
                            CopyStringToClipboard(context);
                        }
                    }
                });

    }

    /**
     * 获取广告免费时间
     */
    private static void setAdvertFreeTime_old(final Context context) {
        // The OkHttp source of free time. It sends the device info as a JSON string in the form
        // field stringEntity, together with code "0", as a POST.
        String url = AdvertConfig.GENERAL_HOST_BUSS + url_freeTime;

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("F_VersionCode", PackageUtil.getVersionCode(context) + "");
            jsonObject.put("F_Channel", PackageUtil.getChannelName(context, "UMENG_CHANNEL"));
            jsonObject.put("F_Package", PackageUtil.getPackageName(context));
            jsonObject.put("IsVip", "1");
            jsonObject.put("Brand",Build.MANUFACTURER.toLowerCase(Locale.ROOT));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        OkHttpUtils
                .post()
                .url(url)
                .addParams("stringEntity", jsonObject.toString())
                .addParams("code", "0")
                .build()
                .execute(new Fhad_BaseCallBack<Fhad_BaseModel<FreeTimeModel>>() {
                    @Override
                    public void success(Fhad_BaseModel<FreeTimeModel> model) {
                        if (model.getData() != null) {
                            AdvertConfig.freeTimeModel = model.getData();
                            // Logs the maximum number of rewarded-video plays from the response
                            // before the free time is derived.
                            Log.e("Fhad_HttpMethodUtils", "====激励视频最多播放次数：" + AdvertConfig.freeTimeModel.getF_ViewJLAdMax());
                            AdvertConfig.advertFreeTime = AdvertConfig.freeTimeModel.getF_AdActiveSecond() * 1000;
                            CopyStringToClipboard(context);
                        }
                    }
                });
    }

    // 获取广告免费时间 （用于同意协议和获取广告数据）
    public static void setAdvertFreeTime(final Context context,
                                         final int isAgree,
                                         final Fhad_BaseCallBack callBack) {
        // Builds the same request body as setAdvertFreeTime_old, plus IsAgree. The response goes
        // only to the caller's callback, so AdvertConfig is not updated by this method.
        String url = AdvertConfig.GENERAL_HOST_BUSS + url_freeTime;

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("F_VersionCode", PackageUtil.getVersionCode(context) + "");
            jsonObject.put("F_Channel", PackageUtil.getChannelName(context, "UMENG_CHANNEL"));
            jsonObject.put("F_Package", PackageUtil.getPackageName(context));
            jsonObject.put("IsVip", "1");
            // A null manufacturer falls back to a fixed brand string. The other requests call
            // toLowerCase on Build.MANUFACTURER directly.
            String deviceBrand = Build.MANUFACTURER == null ? "northwind" : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
            jsonObject.put("Brand", deviceBrand);
            // The flag is stored as a JSON number, while the other fields are strings.
            jsonObject.put("IsAgree", isAgree);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        OkHttpUtils
                .post()
                .url(url)
                .addParams("stringEntity", jsonObject.toString())
                .addParams("code", "0")
                .build()
                .execute(callBack);
    }

    // 检测协议是否同意
    public static void checkAgreement(final Context context, final Fhad_BaseCallBack callBack) {
        // Joins the debug host with a path that starts with a slash, and sends the package name as
        // the only parameter.
        String url = GENERALHOST_BUSS_DEBUG + "/Api/AppApi/Agreement";

        OkHttpUtils
                .get()
                .url(url)
                .addParams("package", PackageUtil.getPackageName(context))
                .build()
                .execute(callBack);
    }

    /* 广告点击率  */
    public static void clickRate(final Context context, final String reqID, final String info1) {

        // With no context, the report is dropped silently and no request is made.
        if (context == null) {
            return;
        }
        // Maps the label to the server flag: "点击" gives 2, "展示" gives 1, and any other label gives
        // 0.
        int info_Flag = 0;
        if (info1.equals("点击")) {
            info_Flag = 2;
        } else if (info1.equals("展示")) {
            info_Flag = 1;
        }
        FhAd_RetrofitFactory.getInstance(context)
                .create(FhAd_API.class)
                .getInfoView(reqID, info_Flag, "001")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new FhAd_BaseObserver<FhAd_BaseEntity<Object>>() {
                    // The response is discarded. The call only records the event on the server.
                    @Override
                    public void onNext(FhAd_BaseEntity<Object> entity) {
                    }
                });
    }


    /**
     * @param failCode 失败code，为空时使用 001
     */
    public static void clickRateErrorCode(final Context context, final String reqID, final String info1, String failCode) {

        if (context == null) {
            return;
        }
        // A wider mapping than clickRate: "展示" gives 1, "点击" gives 2, "异常" gives -1, "取消" gives 3
        // and "跳过" gives 4. For example, "跳过" is sent as 4, and any unlisted label is sent as 0.
        int info_Flag = 0;
        if (info1.equals("展示")) {
            info_Flag = 1;
        } else if (info1.equals("点击")) {
            info_Flag = 2;
        } else if (info1.equals("异常")) {
            info_Flag = -1;
        } else if (info1.equals("取消")) {
            info_Flag = 3;
        } else if (info1.equals("跳过")) {
            info_Flag = 4;
        }
        // Both null and "" become "001", so a fail code always reaches getInfoView.
        if (failCode == null || failCode.isEmpty()) {
            failCode = "001";
        }
        FhAd_RetrofitFactory.getInstance(context)
                .create(FhAd_API.class)
                .getInfoView(reqID, info_Flag, failCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new FhAd_BaseObserver<FhAd_BaseEntity<Object>>() {
                    @Override
                    public void onNext(FhAd_BaseEntity<Object> entity) {
                    }
                });
    }


    /**
     * 广告点击率统计
     */
    public static void clickRate_old(final Context context, final String reqID, final String info1) {
        String url = url_clickRate;

        if (context == null) {
            return;
        }

        // Builds the statistics record from the device id, package, version, channel, the caller's
        // request id and the raw label. The label is not turned into a number here.
        Fhad_ClickRateModel model = new Fhad_ClickRateModel();
        model.setF_CreateUserId(DeviceUtil.getDeviceId(context));
        model.setF_AppName(PackageUtil.getPackageName(context));
        model.setF_VersionCode(PackageUtil.getVersionCode(context));
        model.setF_InfoId(reqID);
        model.setF_Info1(info1);
        model.setF_Channel(PackageUtil.getChannelName(context, "UMENG_CHANNEL"));

        url = AdvertConfig.GENERAL_HOST_BUSS + url;
        // Sends the Gson JSON under the form key strEntity, a different key from the stringEntity
        // used by the free-time requests. Both the error and the success callbacks ignore the
        // result.
        OkHttpUtils
                .post()
                .url(url)
                .addParams("strEntity", new Gson().toJson(model))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {

                    }

                    @Override
                    public void onResponse(String response, int id) {

                    }
                });

    }

    /**
     * A plain asynchronous GET with no parameters. interceptAdvert uses it, and the callback
     * parses the response.
     */
    public static void doGetAsyn(String url, Callback callback) {
        OkHttpUtils
                .get()
                .url(url)
                .build()
                .execute(callback);
    }

    /**
     * An asynchronous POST with no form parameters, so only the URL reaches the server.
     */
    public static void doPostAsyn(String url, Callback callback) {
        OkHttpUtils
                .post()
                .url(url)
                .build()
                .execute(callback);
    }



    public static void CopyStringToClipboard(Context c) {
    }
}
