/*
 * Displays a full-screen advert for the location "active" over the given activity. The advert is
 * looked up once in the constructor. onStart, which runs on every show, does one of three things:
 * it requests an SDK splash ad when the advert type is 9, renders the library's own advert with a
 * 5-second countdown on the close button, or dismisses at once when no advert was found. dismiss
 * and hide share one shape: they cancel and drop the countdown, then post the window change onto
 * the content view.
 */
package com.thl.thl_advertlibrary.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.thl.thl_advertlibrary.R;
import com.thl.thl_advertlibrary.config.TTAdConfigManager;
import com.thl.thl_advertlibrary.network.bean.AdvertModel;
import com.thl.thl_advertlibrary.utils.AdvertUtils;
import com.thl.utils.DeviceUtil;
import com.thl.thl_advertlibrary.utils.Fhad_TimeCount;

public class BackgroundAdvertDialog extends Dialog {


    /**
     * This container receives either the SDK splash view or the library's advert view.
     */
    RelativeLayout rl_content;
    /**
     * The close button, whose text also shows the seconds remaining.
     */
    Button fhad_iv_delete;
    Fhad_TimeCount mTimeCount;
    AppCompatActivity activity;
    AdvertModel model;

    @Override
    public void dismiss() {
        // The real dismissal is posted to the content view, so it runs on the UI thread after the
        // current callback returns. rl_content is assigned in onCreate, so this expects the dialog
        // to have been created.
        rl_content.post(() -> {
            super.dismiss();
        });

        // Cancelling and clearing the timer keeps its onFinish from firing later and lets the next
        // start build a fresh one.
        if (mTimeCount != null) {
            mTimeCount.cancel();
            mTimeCount = null;
        }
    }

    @Override
    public void hide() {
        // hide keeps this instance, so a later show runs onStart again and reloads the advert.
        rl_content.post(() -> {
            super.hide();
        });

        if (mTimeCount != null) {
            mTimeCount.cancel();
            mTimeCount = null;
        }
    }

    private void startTick(int countdown) {
        // The total is countdown*1000 with a 1000 step, so 5 gives 5000. The button counts down
        // each second until onFinish dismisses the dialog.
        mTimeCount = new Fhad_TimeCount(countdown * 1000, 1000L, new Fhad_TimeCount.TimeOutCallback() {
            @Override
            public void onFinish() {
                dismiss();
            }

            @Override
            public void onTick(long millisUntilFinished) {
                //设置随时间变化的文字变化，以秒为单位
                long second = millisUntilFinished / 1000;
                fhad_iv_delete.setText(second + "s");
            }
        });
        mTimeCount.start();
    }

    public BackgroundAdvertDialog(AppCompatActivity activity) {
        super(activity);
        this.activity = activity;
        //"active" 活动
        model = AdvertUtils.searchFirstAdvertByLocation("active");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fhad_splash_advert);
        rl_content = findViewById(R.id.fhad_rl_content);
        fhad_iv_delete = findViewById(R.id.fhad_iv_delete);
        fhad_iv_delete.setOnClickListener(view -> {
            hide();
        });
        // Back presses and outside taps cannot close it. Only the button, the countdown, a click
        // on the advert or the SDK callbacks end it.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        //设置dialog全屏显示
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setGravity(Gravity.CENTER);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setAttributes(params);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onStart() {
        super.onStart();
        fhad_iv_delete.setVisibility(View.VISIBLE);
        // Type 9 takes the SDK path. The SDK's own close event ends the dialog there, so the
        // countdown button is hidden.
        if (model != null && model.getAdvert_type() == 9) {
            fhad_iv_delete.setVisibility(View.GONE);
            //加载穿山甲广告
            //创建TTAdNative对象
            TTAdNative mTTAdNative = TTAdConfigManager.init(activity, model.getAdvert_param_0()).createAdNative(activity);

            AdSlot adSlot = new AdSlot.Builder()
                    .setCodeId(model.getAdvert_param_1())
                    .setSupportDeepLink(true)
                    //期望的图片尺寸，取屏幕宽高
                    .setImageAcceptedSize(DeviceUtil.Width(activity), DeviceUtil.Height(activity))
                    .build();
            // The trailing 5000 passed with this listener is the load timeout in milliseconds.
            mTTAdNative.loadSplashAd(adSlot, new TTAdNative.CSJSplashAdListener() {
                @Override
                public void onSplashRenderSuccess(CSJSplashAd csjSplashAd) {
                    //获取SplashView
                    if (csjSplashAd == null) {
                        dismiss();
                        return;
                    }
                    View view = csjSplashAd.getSplashView();
                    // Clears any view left from an earlier show before adding the new splash view.
                    rl_content.removeAllViews();
                    rl_content.addView(view);
                    //设置SplashView的交互监听器
                    csjSplashAd.setSplashAdListener(new CSJSplashAd.SplashAdListener() {
                        @Override
                        public void onSplashAdShow(CSJSplashAd csjSplashAd) {
                            // Impressions and clicks are reported through AdvertUtils with the
                            // same model that chose this ad.
                            AdvertUtils.showAdvertRecord(activity, model);
                        }

                        @Override
                        public void onSplashAdClick(CSJSplashAd csjSplashAd) {
                            AdvertUtils.clickAdvert(activity, model);
                        }

                        @Override
                        public void onSplashAdClose(CSJSplashAd csjSplashAd, int closeType) {
                            dismiss();
                        }
                    });
                }

                @Override
                public void onSplashLoadSuccess(CSJSplashAd csjSplashAd) {
                }

                @Override
                public void onSplashLoadFail(CSJAdError csjAdError) {
                    // Load failures are reported with the SDK code and message joined by a colon
                    // before closing, while render failures close without a report.
                    AdvertUtils.showAdvertRecordError(activity, model, csjAdError.getCode() + ":" + csjAdError.getMsg());
                    dismiss();
                }

                @Override
                public void onSplashRenderFail(CSJSplashAd csjSplashAd, CSJAdError csjAdError) {
                    dismiss();
                }
            }, 5000);

        } else if (model != null) {
            // Non-SDK adverts render into the container, and a tap on it records the click and
            // hides the dialog.
            AdvertUtils.showAdvert(activity, model, rl_content);
            //跳转
            rl_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AdvertUtils.clickAdvert(activity, model);
                    hide();
                }
            });
            startTick(5);
        } else {
            dismiss();
        }
    }
}
