/*
 * Plays the reward video of the "Lock" location, which only works with a 穿山甲 advert of type 9. The
 * listener hears onPlayComplete when the video ends. It hears onSkip when there is no such advert,
 * when loading fails or when the advert closes.
 */
package com.thl.thl_advertlibrary.helper;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.thl.thl_advertlibrary.config.TTAdConfigManager;
import com.thl.thl_advertlibrary.network.bean.AdvertModel;
import com.thl.thl_advertlibrary.utils.AdvertUtils;
import com.thl.utils.DeviceUtil;

/**
 * Reward video of the "Lock" location (穿山甲 only). onPlayComplete: the video was watched to the
 * end; onSkip: the advert is gone (closed, failed or none), so the caller goes on.
 */
public class TTAdRewardVideoHelper {
    private static final String LOCATION = "Lock";
    private final Activity activity;

    public TTAdRewardVideoHelper(Activity activity) {
        this.activity = activity;
    }

    public void showWaterModel(final TTAdVideoListener listener) {
        final AdvertModel model = AdvertUtils.searchFirstAdvertByLocation(LOCATION);
        // A missing advert, or one of another type, calls onSkip at once without loading anything.
        if (model == null || model.getAdvert_type() != 9) {
            listener.onSkip();
            return;
        }
        // The request is sized to the full screen.
        AdSlot adSlot = AdvertUtils.adSlot(model, DeviceUtil.Width(activity), DeviceUtil.Height(activity));
        TTAdNative ttAdNative = TTAdConfigManager.init(activity, model.getAdvert_param_0()).createAdNative(activity);
        ttAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                AdvertUtils.showAdvertRecordError(activity, model, code + ":" + message);
                // The failure is recorded as "code:message", and the caller goes on through
                // onSkip.
                listener.onSkip();
            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                ad.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
                    @Override
                    public void onAdShow() {
                        // The show is recorded when the SDK reports the video on screen.
                        AdvertUtils.showAdvertRecord(activity, model);
                    }

                    @Override
                    public void onVideoComplete() {
                        listener.onPlayComplete();
                    }

                    @Override
                    public void onAdClose() {
                        // Closing counts as a skip whether or not the video was finished, so the
                        // caller uses onSkip to go on.
                        listener.onSkip();
                    }
                });
                ad.showRewardVideoAd(activity);
            }
        });
    }

    public interface TTAdVideoListener {
        void onPlayComplete();

        void onSkip();
    }
}
