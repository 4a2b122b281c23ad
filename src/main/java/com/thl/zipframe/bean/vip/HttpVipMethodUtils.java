/*
 * Sends form POSTs for login, binding, profile, logout, account cancel, config, contact, share,
 * order and gift requests. All but getSwitch are built from GENERAL_HOST, and addHeaderInfo adds
 * the stored token, user id and device fields to each. userLogin reuses a stored token and uid, or
 * else logs in with the device id and stores them. It then calls baseInfo, which puts the user
 * model on FrameApplication and posts LoginEvent(true). loginOut and destroyUser clear that state
 * and post LoginEvent(false). Endpoints that take a caller's callback leave all handling to it.
 */
package com.thl.zipframe.bean.vip;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.thl.framework.event.LoginEvent;
import com.thl.utils.DeviceUtil;
import com.thl.utils.PackageUtil;
import com.thl.zipframe.FrameApplication;
import com.thl.zipframe.config.AppConfig;
import com.thl.zipframe.config.PreferenceConfig;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.callback.Callback;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpVipMethodUtils {
    public static boolean isDebug;
    /**
     * This is the prefix for every endpoint except getSwitch. If it is still null when a call
     * runs, string concatenation produces "null/api/...".
     */
    public static String GENERAL_HOST;
    public static final String TAG = HttpVipMethodUtils.class.getName();

    // 登录
    public static void userLogin(Activity context) {
        String token = PreferenceConfig.getKeyValue("token_of_login", String.class);
        String uid = PreferenceConfig.getKeyValue("uid_of_login", String.class);
        // Both values must be non-empty to skip the login request. One missing value forces a
        // fresh device login.
        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(uid)) {
            baseInfo();
            return;
        }
        String deviceId = DeviceUtil.getDeviceId(context);
        if (TextUtils.isEmpty(deviceId)) {
            // The fallback is a new random text such as "0.73...", so each such login presents a
            // different device id.
            deviceId = "" + Math.random();
        }
        String url = GENERAL_HOST + "/api/login";
        PostFormBuilder builder = OkHttpUtils.post().url(url)
                .addParams("device_type", "1")
                .addParams("device_id", deviceId);
        // success runs only after BaseCallBack finds the success flag set. A failed login only
        // logs, so no token is stored.
        addHeaderInfo(builder).build().execute(new BaseCallBack<BaseVipModel<Object>>() {
            @Override
            public void success(BaseVipModel<Object> models) {
                try {
                    // getData is parsed by Gson as a generic Object, a map that JSONObject wraps
                    // directly. A missing token or user_id key throws and is only
                    // printed, so nothing gets stored.
                    JSONObject json = new JSONObject((java.util.Map) models.getData());
                    PreferenceConfig.setKeyValue("token_of_login", json.getString("token"));
                    // Gson reads a JSON number held in an Object as a Double. longValue stores
                    // 123.0 as "123", and a string id is stored as given.
                    Object userId = json.get("user_id");
                    PreferenceConfig.setKeyValue("uid_of_login", userId instanceof Number
                            ? String.valueOf(((Number) userId).longValue()) : json.getString("user_id"));
                    //用户登录成功后请求用户信息
                    baseInfo();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    // 用户绑定到vip
    public static void userBinder(String code, String account, String avatar, String nickname, String mobile, BaseCallBack callBack) {
        String url = GENERAL_HOST + "/api/bindUser";
        PostFormBuilder builder = OkHttpUtils.post().url(url).addParams("code", code)
                .addParams("account", account)
                .addParams("avatar", avatar)
                .addParams("nickname", nickname)
                .addParams("mobile", mobile)
        ;
        // The caller's callback gets the raw result. Nothing in login state changes here.
        addHeaderInfo(builder).build().execute(callBack);
    }

    /**
     * 用户的基本信息
     */
    public static void baseInfo() {
        String url = GENERAL_HOST + "/api/baseInfo";
        PostFormBuilder builder = OkHttpUtils.post().url(url);
        addHeaderInfo(builder).build().execute(new BaseCallBack<BaseVipModel<UserVipModel>>() {
            @Override
            public void success(BaseVipModel<UserVipModel> models) {
                // The stored uid is copied onto the model, replacing whatever user_id the response
                // had.
                String uid = PreferenceConfig.getKeyValue("uid_of_login", String.class);
                //用户信息
                UserVipModel model = models.getData();
                model.setUser_id(uid);
                FrameApplication.mContext.setLoginIn(model);
                // The event is posted after the model is set on the application, so subscribers
                // already see the logged-in user.
                EventBus.getDefault().post(new LoginEvent(true));
            }
        });
    }

    /**
     * 用户退出登录
     */
    public static void loginOut() {

        String url = GENERAL_HOST + "/api/logout";
        PostFormBuilder builder = OkHttpUtils.post().url(url);
        addHeaderInfo(builder).build().execute(new BaseCallBack<BaseVipModel<UserVipModel>>() {
            @Override
            public void success(BaseVipModel<UserVipModel> models) {
                // Local state is cleared only when the server reports success. On failure the
                // stored token and uid stay.
                FrameApplication.mContext.setLoginOut();
                // Empty strings count as logged out: userLogin and addHeaderInfo treat "" the same
                // as absent.
                PreferenceConfig.setKeyValue("uid_of_login", "");
                PreferenceConfig.setKeyValue("token_of_login", "");
                //post loginout
                EventBus.getDefault().post(new LoginEvent(false));
            }
        });
    }

    /**
     * 获取vip api
     */
    public static void getConfig(BaseCallBack callback) {
        String url = GENERAL_HOST + "/api/getConfig";
        PostFormBuilder builder = OkHttpUtils.post().url(url);
        addHeaderInfo(builder).build().execute(callback);
    }


    /**
     * 获取联系人信息
     */
    public static void getContact() {
        String url = GENERAL_HOST + "/api/contact";
        PostFormBuilder builder = OkHttpUtils.post().url(url);
        addHeaderInfo(builder).build().execute(new BaseCallBack<BaseVipModel<ServiceModel>>() {
            @Override
            public void success(BaseVipModel<ServiceModel> models) {
                //用户信息
                ServiceModel data = models.getData();
                if (data != null) {
                    // Each setting is replaced only when the server value is non-empty. Otherwise
                    // the current AppConfig value stays.
                    AppConfig.contact_qq = TextUtils.isEmpty(data.getQq()) ? AppConfig.contact_qq : data.getQq();
                    AppConfig.contact_email = TextUtils.isEmpty(data.getEmail()) ? AppConfig.contact_email : data.getEmail();
                    AppConfig.url_question = TextUtils.isEmpty(data.getQues_img()) ? AppConfig.url_question : data.getQues_img();
                }
            }
        });
    }

    /**
     * 获取分享配置
     */
    public static void getShareConfig(BaseCallBack callback) {
        String url = GENERAL_HOST + "/api/shareConfig";
        PostFormBuilder builder = OkHttpUtils.post().url(url);
        addHeaderInfo(builder).build().execute(callback);
    }

    /**
     * 生成订单
     *
     * @param config_id
     * @param pay_type
     */
    public static void payOrder(String config_id, String pay_type, int is_origin, BaseCallBack callback) {
        String url = GENERAL_HOST + "/api/order";
        PostFormBuilder builder = OkHttpUtils.post().url(url)
                .addParams("config_id", config_id)
                .addParams("pay_type", pay_type)
                .addParams("is_origin", is_origin + "");
        addHeaderInfo(builder).build().execute(callback);
    }

    /**
     * 注销账号
     */
    public static void destroyUser() {

        String url = GENERAL_HOST + "/api/cancel";
        PostFormBuilder builder = OkHttpUtils.post().url(url);
        addHeaderInfo(builder).build().execute(new BaseCallBack<BaseVipModel<Object>>() {
            @Override
            public void success(BaseVipModel<Object> models) {
                // Same cleanup as loginOut after the account is cancelled: clear the application
                // state, blank the stored ids and post LoginEvent(false).
                FrameApplication.mContext.setLoginOut();
                PreferenceConfig.setKeyValue("uid_of_login", "");
                PreferenceConfig.setKeyValue("token_of_login", "");
                //post loginOut
                EventBus.getDefault().post(new LoginEvent(false));
            }
        });
    }

    /**
     * 打赏
     */
    public static void giftList(BaseCallBack callback) {
        String url = GENERAL_HOST + "/api/giftList";
        PostFormBuilder builder = OkHttpUtils.post().url(url);
        addHeaderInfo(builder).build().execute(callback);
    }

    // <editor-fold defaultstate="collapsed" desc="开关">
    public static void getSwitch(Context context, String tag, BaseCallBack callback) {
        // This uses a fixed host instead of GENERAL_HOST. addHeaderInfo then adds package_name,
        // channel and version again, so those keys appear twice in the form.
        String url = "https://service.example/api/getSwitch";
        PostFormBuilder builder = OkHttpUtils.post().url(url)
                .addParams("tag", tag)
                .addParams("package_name", PackageUtil.getPackageName(context))
                .addParams("version", "" + PackageUtil.getVersionCode(context))
                .addParams("channel", PackageUtil.getChannelName(context, "UMENG_CHANNEL"));
        addHeaderInfo(builder).build().execute(callback);
    }
    // </editor-fold>

    // 添加用户公有信息
    public static PostFormBuilder addHeaderInfo(PostFormBuilder builder) {

        String tokenOfLogin = PreferenceConfig.getKeyValue("token_of_login", String.class);
        // A null token becomes "", so the token param is always present, even before login.
        if (TextUtils.isEmpty(tokenOfLogin)) {
            tokenOfLogin = "";
        }
        String uidOfLogin = PreferenceConfig.getKeyValue("uid_of_login", String.class);
        if (TextUtils.isEmpty(uidOfLogin)) {
            uidOfLogin = "";
        }

        // The channel is looked up under the key UMENG_CHANNEL, the same key getSwitch uses.
        String channel = PackageUtil.getChannelName(FrameApplication.mContext, "UMENG_CHANNEL");
        //设置token
        builder.addParams("token", tokenOfLogin)
                .addParams("user_id", uidOfLogin)
                .addParams("noAes", "1")
                .addParams("package_name", PackageUtil.getPackageName(FrameApplication.mContext))
                .addParams("channel", channel)
                .addParams("brand", TextUtils.isEmpty(android.os.Build.BRAND) ? "" : android.os.Build.BRAND)
                .addParams("model", TextUtils.isEmpty(android.os.Build.MODEL) ? "" : android.os.Build.MODEL)
                .addParams("os_version", TextUtils.isEmpty(android.os.Build.VERSION.RELEASE) ? "" : android.os.Build.VERSION.RELEASE)
                .addParams("version", "" + PackageUtil.getVersionCode(FrameApplication.mContext));

        return builder;
    }
//////////////// NON VIP 业务  /////////

    public static void doGetAsyn(String url, Callback callback) {
        // Plain GET and POST with no common params added. The callback handles all parsing.
        OkHttpUtils.get().url(url).build().execute(callback);
    }

    public static void doPostAsyn(String url, Callback callback) {
        OkHttpUtils.post().url(url).build().execute(callback);
    }
}
