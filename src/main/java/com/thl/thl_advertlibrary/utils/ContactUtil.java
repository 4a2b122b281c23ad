/*
 * Builds a customer-service chat URL and opens it in an in-app web page. getContactUrl starts from
 * built-in agent defaults and replaces each with a non-empty value from the shared
 * AdvertConfig.freeTimeModel, then appends user, device, package and version data as query
 * parameters. The device id comes from getCustomDeviceID, which creates a random UUID once and
 * keeps it in default shared preferences for later calls.
 */
package com.thl.thl_advertlibrary.utils;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.thl.thl_advertlibrary.activity.Fhad_WebPageActivity;
import com.thl.thl_advertlibrary.config.AdvertConfig;
import com.thl.thl_advertlibrary.network.bean.FreeTimeModel;
import com.thl.utils.PackageUtil;

import java.net.URLEncoder;
import java.util.UUID;

/**
 * 在线客服url拼接
 */
public class ContactUtil {
    /**
     * Forwards all arguments unchanged to getContactUrl, then opens the result with a fixed page
     * title.
     */
    public static void skipContact(Context context, String user_id, String user_avatar, String user_nickname, String app_name, String channel) {
        String url = getContactUrl(context,user_id, user_avatar,user_nickname,app_name,channel);
        Fhad_WebPageActivity.openActivity(context,
                url,
                "在线客服");
    }

    public static String getContactUrl(Context context, String user_id, String user_avatar, String user_nickname, String app_name, String channel){
        // On the first call this creates and saves a new id, so later calls send the same value.
        String deviceID = getCustomDeviceID(context);

        String main_url = "http://oss.chat-service.example/chat-client/index.html";

        //   客服id
        String customId = "24";
        //   客服昵称
        String customNickname = app_name + "客服";
        //   客服头像
        String customAvatar = "https://resource.chat-assets.example/chat/imgs/ic_kefu.png";
        //   图片发送功能开关
        String customImg = "1";
        // An override applies only when the model is non-null and its field is non-empty; for
        // example, an empty custom id keeps "24".
        FreeTimeModel freeTimeModel = AdvertConfig.freeTimeModel;
        if (freeTimeModel != null) {
            customId = TextUtils.isEmpty(AdvertConfig.freeTimeModel.getCustom_id()) ? "24" : AdvertConfig.freeTimeModel.getCustom_id();
            customNickname = TextUtils.isEmpty(AdvertConfig.freeTimeModel.getCustom_nickname()) ? customNickname : AdvertConfig.freeTimeModel.getCustom_nickname();
            customAvatar = TextUtils.isEmpty(AdvertConfig.freeTimeModel.getCustom_avatar()) ? customAvatar : AdvertConfig.freeTimeModel.getCustom_avatar();
            customImg = TextUtils.isEmpty(AdvertConfig.freeTimeModel.getCustom_img()) ? "1" : AdvertConfig.freeTimeModel.getCustom_img();
            main_url = TextUtils.isEmpty(AdvertConfig.freeTimeModel.getCustom_url()) ? main_url : AdvertConfig.freeTimeModel.getCustom_url();
        }
        // An empty avatar falls back to a default image URL, and an empty nickname falls back to a
        // default guest name; the avatar is URL-encoded here while the other values are appended
        // as given.
        String url = main_url + "?user_id=" + user_id +
                "&device_id=" + deviceID +
                "&avatar=" + (TextUtils.isEmpty(user_avatar) ? "https://resource.chat-assets.example/chat/imgs/ic_yonghu.png" : URLEncoder.encode(user_avatar)) +
                "&nickname=" + (TextUtils.isEmpty(user_nickname) ? "游客" : user_nickname) +
                "&package_name=" + PackageUtil.getPackageName(context) +
                "&channel=" + channel +
                "&custom_id=" + customId +
                "&custom_nickname= " + customNickname +
                "&custom_avatar=" + customAvatar +
                "&custom_img=" + customImg +
                "&android_req_permission=1"+
                "&app_name=" + app_name +
                "&app_version=" + PackageUtil.getVersionName(context);
        return url;
    }

    // 本地保存的随机uuid作为设备id
    public static String getCustomDeviceID(Context mContext) {
        String deviceId = PreferenceManager.getDefaultSharedPreferences(mContext).getString("my_device_id", null);
        // Both null and empty trigger regeneration; apply() saves in the background, and the new
        // id is returned at once.
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString();
            PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("my_device_id", deviceId).apply();
        }
        return deviceId;
    }
}
