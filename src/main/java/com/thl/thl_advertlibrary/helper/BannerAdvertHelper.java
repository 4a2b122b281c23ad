/*
 * Fills a container with one advert for a banner page. Adverts not of type 9 become a
 * centre-cropped picture that Glide loads from advert_param_0. Type 9 loads a 穿山甲 express banner
 * sized to the container and swaps it in once loaded. A load failure is recorded against the
 * advert and passed to the listener if there is one.
 */
package com.thl.thl_advertlibrary.helper;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.thl.thl_advertlibrary.config.TTAdConfigManager;
import com.thl.thl_advertlibrary.network.bean.AdvertModel;
import com.thl.thl_advertlibrary.utils.AdvertUtils;

import java.util.List;

/**
 * Fills one banner page with its advert. Shows and clicks of own adverts are recorded by the
 * banner's owner; the listener (may be null) hears when a 穿山甲 banner fails.
 */
public class BannerAdvertHelper {

    public void showAdvertModelItem(final AppCompatActivity activity, final RelativeLayout container,
                                    final AdvertModel model, final OnBannerAdvertListener listener) {
        // Clears whatever the page showed before, so a reused container never holds two adverts.
        container.removeAllViews();
        if (model.getAdvert_type() != 9) {
            ImageView imageView = new ImageView(activity);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            container.addView(imageView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            Glide.with(activity).load(model.getAdvert_param_0()).into(imageView);
            return;
        }
        // Uses the container's current size, which is 0 by 0 if the container has not been laid
        // out yet.
        AdSlot adSlot = AdvertUtils.adSlot(model, container.getWidth(), container.getHeight());
        TTAdNative ttAdNative = TTAdConfigManager.init(activity, model.getAdvert_param_0()).createAdNative(activity);
        ttAdNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                AdvertUtils.showAdvertRecordError(activity, model, code + ":" + message);
                if (listener != null) {
                    listener.onAdvertError(code + ":" + message);
                }
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                // A null or empty list leaves the container empty and tells the listener nothing.
                if (ads == null || ads.isEmpty()) {
                    return;
                }
                // Only the first returned ad is rendered and shown.
                TTNativeExpressAd ad = ads.get(0);
                ad.render();
                // The container is cleared again before adding, so the express view is its only
                // child.
                container.removeAllViews();
                container.addView(ad.getExpressAdView());
            }
        });
    }

    public interface OnBannerAdvertListener {
        void onAdvertError(String msg);
    }
}
