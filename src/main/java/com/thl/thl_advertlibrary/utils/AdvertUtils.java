/*
 * Helpers over the adverts stored by LitePal: lookups by location, with or without the open flag.
 * They also send show, click and error records through Fhad_HttpMethodUtilsV1V2, labelled 展示, 点击
 * and 异常. showAdvert and clickAdvert handle own picture adverts and open the link in
 * Fhad_WebPageActivity. adSlot builds the 穿山甲 request for type 9.
 */
package com.thl.thl_advertlibrary.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.thl.thl_advertlibrary.activity.Fhad_WebPageActivity;
import com.thl.thl_advertlibrary.network.Fhad_HttpMethodUtilsV1V2;
import com.thl.thl_advertlibrary.network.bean.AdvertModel;

import java.util.List;

import org.litepal.LitePal;

/**
 * Looks up the stored adverts by location and shows, clicks and records the own (non-SDK) ones.
 */
public class AdvertUtils {

    /**
     * 该位置第一个开启的广告，没有返回null
     */
    public static AdvertModel searchFirstAdvertByLocation(String location) {
        List<AdvertModel> list = searchAdvertByLocation(location);
        // "First" means first in the order LitePal returns them; the query sets no ordering.
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * 该位置第一个广告，不管是否开启
     */
    public static AdvertModel searchFirstAdvertByLocation_isExist(String location) {
        List<AdvertModel> list = LitePal.where("advert_location = ?", location).find(AdvertModel.class);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * 该位置所有开启的广告
     */
    public static List<AdvertModel> searchAdvertByLocation(String location) {
        // is_open is matched against the string "1", so only open adverts come back; callers treat
        // an empty list as none.
        return LitePal.where("advert_location = ? and is_open = ?", location, "1").find(AdvertModel.class);
    }

    /**
     * 自有广告：图片铺满容器，并记录一次展示
     */
    public static void showAdvert(Activity activity, AdvertModel model, RelativeLayout container) {
        ImageView imageView = new ImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Clears the container before adding, so repeated calls leave a single picture.
        container.removeAllViews();
        container.addView(imageView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Glide.with(activity).load(model.getAdvert_param_0()).into(imageView);
        // Each call records a show, so calling it twice for one display counts two.
        showAdvertRecord(activity, model);
    }

    /**
     * 记录点击，有链接则打开网页
     */
    public static void clickAdvert(Activity activity, AdvertModel model) {
        Fhad_HttpMethodUtilsV1V2.clickRate(activity, model.getAdvert_id(), "点击");
        // Without a link in advert_param_1 the click is still recorded, but no page opens.
        if (!TextUtils.isEmpty(model.getAdvert_param_1())) {
            Fhad_WebPageActivity.openActivity(activity, model.getAdvert_param_1(), model.getAdvert_title());
        }
    }

    public static void showAdvertRecord(Context context, AdvertModel model) {
        Fhad_HttpMethodUtilsV1V2.clickRate(context, model.getAdvert_id(), "展示");
    }

    public static void showAdvertRecordError(Activity activity, AdvertModel model, String failCode) {
        // failCode carries the helpers' "code:message" text from the SDK error.
        Fhad_HttpMethodUtilsV1V2.clickRateErrorCode(activity, model.getAdvert_id(), "异常", failCode);
    }

    /**
     * The ad SDK's request for an advert of type 9: its code id (advert_param_1) and size.
     */
    public static AdSlot adSlot(AdvertModel model, int width, int height) {
        // Deep links are allowed, and the image size is the width and height passed in, such as
        // the container's or the screen's.
        return new AdSlot.Builder()
                .setCodeId(model.getAdvert_param_1())
                .setSupportDeepLink(true)
                .setImageAcceptedSize(width, height)
                .build();
    }
}
