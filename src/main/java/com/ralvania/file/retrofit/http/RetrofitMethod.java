/*
 * Static wrappers that each get an API_Recorder service from a factory, start one request and
 * subscribe the caller's BaseObserver to its result. Every request is subscribed on the RxJava io
 * scheduler and delivers results on the Android main thread, so observers can update the UI
 * directly. Nothing is returned and no state is kept here, so responses and errors reach the
 * caller only through the observer. All methods except getSwitch use RetrofitFactory; getSwitch
 * uses RetrofitFactory_Check and builds its request from package details.
 */
package com.ralvania.file.retrofit.http;

import com.ralvania.file.bean.CateBean;
import com.ralvania.file.bean.ContactModel;
import com.ralvania.file.bean.KoreanDramaBean;
import com.ralvania.file.bean.ShareModel;
import com.ralvania.file.bean.UserModel;
import com.ralvania.file.bean.VipConfigModel;
import com.ralvania.file.retrofit.base.BaseObserver;
import com.ralvania.file.retrofit.http.bean.BaseEntity;
import com.ralvania.file.utils.DeviceUtil;
import com.ralvania.file.utils.PackageUtil;
import com.thl.zipframe.bean.InfoBean;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import okhttp3.MultipartBody;

public class RetrofitMethod {


    /**
     * account
     */
    public static void loginSkip(BaseObserver<BaseEntity<UserModel>> observer) {
        // Sends the literal "1" and the id from DeviceUtil, so the caller supplies only the
        // observer.
        RetrofitFactory.getInstence().create(API_Recorder.class)
                .loginSkip("1", DeviceUtil.getDeviceId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * Takes no request data, and the payload is an untyped Object, so callers can check only the
     * BaseEntity envelope, not typed content.
     */
    public static void loginOut(BaseObserver<BaseEntity<Object>> observer) {
        RetrofitFactory.getInstence().create(API_Recorder.class)
                .loginOut()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * Calls the service's cancel endpoint and delivers the same untyped Object payload as
     * loginOut.
     */
    public static void cancle(BaseObserver<BaseEntity<Object>> observer) {
        RetrofitFactory.getInstence().create(API_Recorder.class)
                .cancel()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * Delivers a UserModel, the same payload type as loginSkip and bindUser, so one observer type
     * can handle all three.
     */
    public static void baseInfo(BaseObserver<BaseEntity<UserModel>> observer) {
        RetrofitFactory.getInstence().create(API_Recorder.class)
                .baseInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    public static void bindUser(String account, String Password, String extra1, String extra2, String extra3, BaseObserver<BaseEntity<UserModel>> observer) {
        // The account, password and three extra strings are forwarded unchanged and in this order,
        // so swapping arguments at a call site silently sends the wrong fields.
        RetrofitFactory.getInstence().create(API_Recorder.class)
                .bindUser(account, Password, extra1, extra2, extra3)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    public static void suggestion(String content, String contact, List<MultipartBody.Part> parts, BaseObserver<BaseEntity<Object>> observer) {
        // The caller builds the multipart sections in parts; this method only forwards them
        // together with the two text fields.
        RetrofitFactory.getInstence().create(API_Recorder.class)
                .suggestion(content, contact, parts)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * share
     */
    public static void shareConfig(BaseObserver<BaseEntity<ShareModel>> observer) {
        // Share settings arrive as a single ShareModel rather than a list.
        RetrofitFactory.getInstence().create(API_Recorder.class)
                .shareConfig()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * contact
     */
    public static void contact(BaseObserver<BaseEntity<ContactModel>> observer) {
        RetrofitFactory.getInstence().create(API_Recorder.class)
                .contact()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * VipConfig
     */
    public static void getConfig(BaseObserver<BaseEntity<List<VipConfigModel>>> observer) {
        // Unlike most calls here, the payload is a list, one VipConfigModel per entry.
        RetrofitFactory.getInstence().create(API_Recorder.class)
                .getConfig()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * 其他功能
     */
    public static void order(int ConfigId, String ChannelTag, int type, BaseObserver<BaseEntity<Object>> observer) {
        // ConfigId, ChannelTag and type are passed through as given, with no checks on their
        // values.
        RetrofitFactory.getInstence().create(API_Recorder.class)
                .order(ConfigId, ChannelTag, type)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    public static void getCate(BaseObserver<BaseEntity<List<CateBean>>> observer) {
        RetrofitFactory.getInstence().create(API_Recorder.class)
                .getCate()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    public static void getKoreanDrama(int page, int limit, int cate, BaseObserver<BaseEntity<KoreanDramaBean>> observer) {
        // page, limit and cate go straight to getKoreanDramas with no range checks, so the caller
        // decides the page numbering base and size.
        RetrofitFactory.getInstence().create(API_Recorder.class)
                .getKoreanDramas(page, limit, cate)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    public static void getInfo(int id, BaseObserver<BaseEntity<InfoBean>> observer) {
        // Fetches one InfoBean by the given id.
        RetrofitFactory.getInstence().create(API_Recorder.class)
                .getInfo(id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    public static void getSwitch(String channel, BaseObserver<BaseEntity<Object>> observer) {
        // The int version code is turned into text before sending, for example 12 becomes "12",
        // and the channel name is read from the UMENG_CHANNEL entry.
        RetrofitFactory_Check.getInstence().create(API_Recorder.class)
                .getConfigs(PackageUtil.getPackageName(), PackageUtil.getVersionCode() + "", PackageUtil.getChannelName("UMENG_CHANNEL"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

}
