/*
 * Shows the interstitial for one location, using the first open advert stored for it. Type 9 loads
 * and shows a 穿山甲 full-screen video sized to the screen, and any other type shows the own advert
 * in InteractionAdvertDialog. The callback, if set, hears onDismiss when either one closes. It
 * hears onError when nothing can be shown or the video fails to load.
 */
package com.thl.thl_advertlibrary.helper;

import androidx.appcompat.app.AppCompatActivity;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.thl.thl_advertlibrary.config.TTAdConfigManager;
import com.thl.thl_advertlibrary.dialog.InteractionAdvertDialog;
import com.thl.thl_advertlibrary.network.bean.AdvertModel;
import com.thl.thl_advertlibrary.utils.AdvertUtils;
import com.thl.utils.DeviceUtil;

import java.lang.ref.WeakReference;

/**
 * Interstitial of one location: 穿山甲 full-screen video for type 9, otherwise the own advert in
 * InteractionAdvertDialog. The callback (optional) hears onDismiss when it closes and onError when
 * there is nothing to show.
 */
public class NewInterstitialAdvertHelper {
    /**
     * Held weakly; loadNewInterstitialAd reads it once and gives up if the activity is gone or
     * finishing.
     */
    private final WeakReference<AppCompatActivity> reference;
    private final String location;
    private OnAdvertCallback callback;

    public NewInterstitialAdvertHelper(WeakReference<AppCompatActivity> reference, String location) {
        this.reference = reference;
        this.location = location;
    }

    public void setCallback(OnAdvertCallback callback) {
        this.callback = callback;
    }

    public void loadNewInterstitialAd() {
        final AppCompatActivity activity = reference.get();
        final AdvertModel model = AdvertUtils.searchFirstAdvertByLocation(location);
        // A cleared reference, a finishing activity or no open advert all end in onError with code
        // -1.
        if (activity == null || activity.isFinishing() || model == null) {
            onError(-1, "没有可展示的广告");
            return;
        }
        if (model.getAdvert_type() != 9) {
            InteractionAdvertDialog dialog = new InteractionAdvertDialog(activity, model);
            // The dialog dismisses both from its close button and after a click, so onDismiss
            // fires in both cases.
            dialog.setOnDismissListener(d -> {
                if (callback != null) {
                    callback.onDismiss();
                }
            });
            dialog.show();
            return;
        }
        AdSlot adSlot = AdvertUtils.adSlot(model, DeviceUtil.Width(activity), DeviceUtil.Height(activity));
        TTAdNative ttAdNative = TTAdConfigManager.init(activity, model.getAdvert_param_0()).createAdNative(activity);
        ttAdNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                AdvertUtils.showAdvertRecordError(activity, model, code + ":" + message);
                // Qualified so that the outer onError runs, the one that checks for a null
                // callback, rather than this listener method.
                NewInterstitialAdvertHelper.this.onError(code, message);
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                ad.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                    @Override
                    public void onAdShow() {
                        // The show is recorded when the SDK reports the video on screen, not when
                        // it loads.
                        AdvertUtils.showAdvertRecord(activity, model);
                    }

                    @Override
                    public void onAdClose() {
                        if (callback != null) {
                            callback.onDismiss();
                        }
                    }
                });
                ad.showFullScreenVideoAd(activity);
            }
        });
    }

    /**
     * Forwards to the callback only if one was set.
     */
    private void onError(int code, String msg) {
        if (callback != null) {
            callback.onError(code, msg);
        }
    }

    public interface OnAdvertCallback {
        void onDismiss();

        void onError(int code, String msg);
    }
}
