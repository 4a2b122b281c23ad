package com.ralvania.file.constant;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.thl.thl_advertlibrary.helper.InterBannerAdvertHelper;
import com.thl.thl_advertlibrary.helper.TTAdRewardVideoHelper;
import com.thl.thl_advertlibrary.network.bean.AdvertModel;
import com.thl.thl_advertlibrary.utils.AdvertUtils;

/**
 * Helpers that look up the first advert for a location and show it, falling back when none is
 * configured.
 */
public class AdShowUtils {
    /**
     * 初始化底部广告
     */
    public static void initBottomView(final Context context, final RelativeLayout mRlBottom, String from) {
        // The container is shown only when an advert exists for this location, otherwise it is
        // collapsed to GONE.
        final AdvertModel advert = AdvertUtils.searchFirstAdvertByLocation(from);
        if (advert != null) {
            mRlBottom.setVisibility(View.VISIBLE);
            // The context must be an AppCompatActivity or this cast throws.
            InterBannerAdvertHelper advertHelper = new InterBannerAdvertHelper((AppCompatActivity) context, advert);
            advertHelper.setListener(new InterBannerAdvertHelper.OnIntercrionAdvertListener() {
                @Override
                public void initSuccess(View info) {
                    // The advert view is added to the container only after it loads successfully.
                    advertHelper.showAdvert(mRlBottom, info);
                }

                @Override
                public void advertDismiss() {
                }

                @Override
                public void advertClick() {
                }
            });
            advertHelper.initAdvert(mRlBottom);
        } else {
            mRlBottom.setVisibility(View.GONE);
        }
    }

    /**
     * 显示广告视频
     */
    public static void showAdVideo(final Context context, AdListener adListener) {
        // With no "Lock" advert the caller continues at once through doSkip.
        AdvertModel advert = AdvertUtils.searchFirstAdvertByLocation("Lock");
        if (advert == null) {
            adListener.doSkip();
            return;
        }
        TTAdRewardVideoHelper.TTAdVideoListener ttAdVideoListener = new TTAdRewardVideoHelper.TTAdVideoListener() {
            @Override
            public void onSkip() {
                // doSkip is called on skip only; a completed play does not call the listener here.
                adListener.doSkip();
            }

            @Override
            public void onPlayComplete() {

            }
        };
        // The context must be an Activity for this cast.
        new TTAdRewardVideoHelper((Activity) context).showWaterModel(ttAdVideoListener);

    }

    /**
     * 广告回调接口
     */
    public interface AdListener {
        void doSkip();
    }
}
