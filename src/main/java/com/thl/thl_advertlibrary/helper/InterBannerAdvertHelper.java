/*
 * Builds a banner advert in two steps. initAdvert prepares a view and hands it to the listener's
 * initSuccess, then the caller places it with showAdvert, which makes the container visible and
 * records a show. Own adverts get an inflated picture with click and close handlers, and type 9
 * loads a 穿山甲 express banner. A null advert, a load error or an empty result hides the container.
 */
package com.thl.thl_advertlibrary.helper;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.thl.thl_advertlibrary.R;
import com.thl.thl_advertlibrary.config.TTAdConfigManager;
import com.thl.thl_advertlibrary.network.bean.AdvertModel;
import com.thl.thl_advertlibrary.utils.AdvertUtils;

import java.util.List;

/**
 * Banner in a container: initAdvert builds the advert view and hands it to initSuccess, the
 * caller then places it with showAdvert. No advert, or a failed load, hides the container.
 */
public class InterBannerAdvertHelper {
    private final AppCompatActivity activity;
    private final AdvertModel model;
    /**
     * Must be set before initAdvert, since initSuccess and the click and close handlers call it
     * directly.
     */
    private OnIntercrionAdvertListener listener;

    public InterBannerAdvertHelper(AppCompatActivity activity, AdvertModel model) {
        this.activity = activity;
        this.model = model;
    }

    public void setListener(OnIntercrionAdvertListener listener) {
        this.listener = listener;
    }

    public void initAdvert(final RelativeLayout container) {
        if (model == null) {
            container.setVisibility(View.GONE);
            return;
        }
        if (model.getAdvert_type() != 9) {
            // Inflated with the container as parent for its layout params but not attached;
            // showAdvert attaches it.
            View view = LayoutInflater.from(activity).inflate(R.layout.fhad_layout_inter_banner, container, false);
            ImageView imageView = view.findViewById(R.id.fhad_iv_inter_banner);
            Glide.with(activity).load(model.getAdvert_param_0()).into(imageView);
            imageView.setOnClickListener(v -> {
                AdvertUtils.clickAdvert(activity, model);
                listener.advertClick();
            });
            // Close removes the banner and hides the container, so a later showAdvert has to make
            // it visible again, which it does.
            view.findViewById(R.id.fhad_iv_inter_banner_close).setOnClickListener(v -> {
                container.removeAllViews();
                container.setVisibility(View.GONE);
                listener.advertDismiss();
            });
            listener.initSuccess(view);
            return;
        }
        AdSlot adSlot = AdvertUtils.adSlot(model, container.getWidth(), container.getHeight());
        TTAdNative ttAdNative = TTAdConfigManager.init(activity, model.getAdvert_param_0()).createAdNative(activity);
        ttAdNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                AdvertUtils.showAdvertRecordError(activity, model, code + ":" + message);
                container.setVisibility(View.GONE);
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                if (ads == null || ads.isEmpty()) {
                    container.setVisibility(View.GONE);
                    return;
                }
                TTNativeExpressAd ad = ads.get(0);
                ad.render();
                // The express view goes to initSuccess just like the own advert's view; nothing
                // appears until showAdvert.
                listener.initSuccess(ad.getExpressAdView());
            }
        });
    }

    public void showAdvert(RelativeLayout container, View view) {
        container.removeAllViews();
        container.addView(view);
        container.setVisibility(View.VISIBLE);
        // A show is recorded only here, when the view is placed, and not when it is built.
        AdvertUtils.showAdvertRecord(activity, model);
    }

    public interface OnIntercrionAdvertListener {
        void initSuccess(View view);

        void advertDismiss();

        void advertClick();
    }
}
