/*
 * Splash screen base that gates startup on a privacy agreement, then fetches the advert list and
 * shows an opening advert before handing control to the subclass. onCreate either shows
 * AgreementDialog or, when numberUsed() is non-zero, goes straight to privateConfirm and the VIP
 * check. Both non-VIP paths wait for the Umeng OAID callback, which calls updateAdvert.
 * updateAdvert refreshes the LitePal advert table from the server and passes the "open" advert (or
 * null) to showAdvert, which picks an SDK splash, a local advert with a 7 s countdown, or an
 * immediate skip. Every exit goes through skipOver, which reads the shared flags advertLoading,
 * advertShowing, isActivityState and isSkipIng to decide whether leaving is allowed now, then
 * calls doSKip or sureSkip.
 */
package com.thl.thl_advertlibrary.activity;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.thl.thl_advertlibrary.R;
import com.thl.thl_advertlibrary.config.AdvertConfig;
import com.thl.thl_advertlibrary.config.TTAdConfigManager;
import com.thl.thl_advertlibrary.dialog.AgreementDialog;
import com.thl.thl_advertlibrary.network.Fhad_HttpMethodUtilsV1V2;
import com.thl.thl_advertlibrary.network.bean.AdvertModel;
import com.thl.thl_advertlibrary.retrofit.FhAd_BaseEntity;
import com.thl.thl_advertlibrary.retrofit.FhAd_BaseObserver;
import com.thl.thl_advertlibrary.utils.AdvertUtils;
import com.thl.thl_advertlibrary.utils.Fhad_SPUtils;
import com.thl.thl_advertlibrary.utils.Fhad_TimeCount;
import com.thl.thl_advertlibrary.utils.SizeUtil;
import com.thl.thl_advertlibrary.view.CountdownView;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.commonsdk.listener.OnGetOaidListener;

import java.util.List;

import org.litepal.LitePal;

/**
 * rl_content and bt_confirm are read without null checks by showAdvert and skipOver, so the
 * subclass's initView is expected to set them before anything else runs.
 */
public abstract class Fhad_BaseSplashActivity_Privacy extends AppCompatActivity {

    protected RelativeLayout rl_content;
    protected Button bt_confirm;
    private TTAdNative mTTAdNative;

    /**
     * True while an advert is on screen; skipOver refuses automatic skips while it is set, and
     * only a forced skip (skipOverByTime) gets past it.
     */
    boolean advertShowing = false;
    /**
     * Set in onCreate and cleared only by showAdvert, so every skip request made before an advert
     * decision is ignored.
     */
    boolean advertLoading = false;
    /**
     * Tracks whether the activity is in the foreground; onPause, onStop and onDestroy clear it,
     * and skipOver drops requests while it is false.
     */
    boolean isActivityState = false;
    /**
     * Stops a second delayed skip from being queued while one is pending; reset after the posted
     * runnable runs.
     */
    boolean isSkipIng = false;
    public boolean isShowOpen;
    /**
     * Delay in milliseconds for the posted skip: 0 for automatic skips, 500 for a tap on
     * bt_confirm.
     */
    int skipTime = 0;

    private boolean popupShow = true;
    private boolean permission = true;
    private boolean location = true;
    private boolean device = true;
    private boolean storage = true;
    /**
     * Passed unchanged to TTAdConfigManager.init for type-9 adverts.
     */
    private int personal_ads_type = 1;//个性化推荐 1开启2关闭

    /**
     * Static, so it outlives this activity; refreshed from isVipUsed() only on the onCreate path
     * that skips the dialog.
     */
    public static boolean isVip = false;

    /**
     * On API 21+ the layout flags let content draw behind the status bar, which is then made
     * transparent; on API 19–20 only the translucent status flag is applied.
     */
    public static void setTranslucentStatus(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // 设置为半透明模式，然后被ContentView中FitsSystemWindows机制填充，沉浸式焕发生机阿
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTranslucentStatus(this);
        initView();
        // Blocks skipOver until showAdvert runs, so an onResume during startup cannot leave the
        // splash early.
        advertLoading = true;
        isActivityState = true;
        // A non-zero count takes the path without the agreement dialog; zero shows the dialog,
        // whose confirm runs the same privateConfirm and OAID steps.
        if (numberUsed() != 0) {
            privateConfirm();
            try {
                isVip = isVipUsed();
                if(!isVip){

                    // updateAdvert runs only inside the OAID callback, so AdvertConfig is
                    // initialised with the OAID before the advert request is made.
                    UMConfigure.getOaid(Fhad_BaseSplashActivity_Privacy.this, new OnGetOaidListener() {
                        @Override
                        public void onGetOaid(String oaid) {
                            AdvertConfig.initParam(Fhad_BaseSplashActivity_Privacy.this,oaid);
                            //调用此处进入下一步
                            updateAdvert();
                        }
                    });

                 }else{
                    // VIP users leave at once with no advert; sureSkip is called directly rather
                    // than through skipOver, so the flag checks do not apply.
                    sureSkip();
                    Fhad_HttpMethodUtilsV1V2.setAdvertFreeTime(this);
                 }
            } catch (Exception e) {
                // Any exception thrown synchronously in the block falls back to entering the app
                // directly.
                sureSkip();
            }
        } else {
            showAgreementDialog();
        }
    }

    public void showAgreementDialog(){
        // initAgreement and initAgreementGravity let subclasses change the dialog layout and
        // position; the listener routes confirm, cancel and link styling back to this activity.
        AgreementDialog dialog = new AgreementDialog(this, initAgreement(), initAgreementGravity(), new AgreementDialog.OnAgreementDialogListener() {
            @Override
            public void onConfirm() {
                //预初始化函数：预初始化函数主要用于在友盟正式组件初始化前采集一些必要的信息
                //在调用预初始化接口preInit后，只有同意用户隐私政策情况下调用初始化接口init才会进行初始化，
                //即只有调用该接口才真正对各个维度信息进行采集；
                //如果同意用户隐私政策情况下，不调用预初始化数接口会导致采集的信息不全面；如果不同意用户隐私政策，调用预初始化接口不会采集各个维度信息
                UMConfigure.preInit(Fhad_BaseSplashActivity_Privacy.this, null, null);
                //友盟日志开关
                UMConfigure.setLogEnabled(false);
                //初始化接口函数，APP正式运行时必须调用此函数完成所有初始化工作
                UMConfigure.init(Fhad_BaseSplashActivity_Privacy.this, UMConfigure.DEVICE_TYPE_PHONE,null);
                privateConfirm();
                // Stores the acceptance time in epoch milliseconds under agreement_show_time.
                Fhad_SPUtils.put(Fhad_BaseSplashActivity_Privacy.this.getApplicationContext(),"agreement_show_time",System.currentTimeMillis());

                UMConfigure.getOaid(Fhad_BaseSplashActivity_Privacy.this, new OnGetOaidListener() {
                    @Override
                    public void onGetOaid(String oaid) {
                        AdvertConfig.initParam(Fhad_BaseSplashActivity_Privacy.this,oaid);
                        //调用此处进入下一步
                        updateAdvert();
                    }
                });
            }
            @Override
            public void onCancel() {
                // Declining hands off to the subclass; no SDK setup or advert request happens.
                cancelSkip();
            }
            @Override
            public void initSpannableString(TextView tv_content, String message) {
                Fhad_BaseSplashActivity_Privacy.this.initSpannableString(tv_content,message);
            }
        });
        dialog.show();
    }

    public abstract void privateConfirm();

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("Fhad_BaseSplashActivity","onResume:"+isActivityState);
        // Returning to the foreground after any pause retries the skip that skipOver dropped while
        // paused; advertShowing still blocks it if an advert is on screen.
        if (!isActivityState) {
            isActivityState = true;
            skipOverImmediately();
        }
    }

    /**
     * 初始化广告
     */
    public void updateAdvert() {

        UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE, null);
        UMConfigure.setLogEnabled(false);
        MobclickAgent.setSessionContinueMillis(40000);

        isShowOpen = true;

        // is_open is read from the previously stored open advert before deleteAll below wipes it;
        // a stored value of 0 suppresses the opening advert for this launch, and no stored advert
        // leaves it shown.
        AdvertModel advert = AdvertUtils.searchFirstAdvertByLocation_isExist("open");
        if (advert != null) {
            if (advert.getIs_open() == 0) {
                isShowOpen = false;
            }
        }

        // 每次更新都清除一次数据库，只保留最新的广告
        LitePal.deleteAll(AdvertModel.class);
        // On success the fresh list replaces the table unless the user is VIP; an empty or null
        // list, or any network error, leads to showAdvert(null) and so an immediate skip.
        Fhad_HttpMethodUtilsV1V2.updateAdvert_v2(this, new FhAd_BaseObserver<FhAd_BaseEntity<List<AdvertModel>>>() {
            @Override
            public void onNext(FhAd_BaseEntity<List<AdvertModel>> response) {
                if (response.getData() != null && !response.getData().isEmpty()) {// 更新广告数据
                    // 会员用户不保存广告数据
                    boolean vipUsed = isVipUsed();
                    if (vipUsed){
                        LitePal.deleteAll(AdvertModel.class);
                    }else {
                        LitePal.saveAll(response.getData());
                    }
                    //get open
                    if( isShowOpen ){
                        // Looked up from the rows just saved, so the latest server data decides
                        // which advert opens.
                        AdvertModel advert = AdvertUtils.searchFirstAdvertByLocation("open");
                        showAdvert(advert);
                    }else {
                        showAdvert(null);
                    }

                } else {
                    showAdvert(null);// 广告加载失败，直接跳转主页面
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                showAdvert(null);
            }
        });
    }

    /**
     * 展示广告
     *
     * @param advert 开屏广告，为null时直接跳过；广告类型 6广点通，9穿山甲，其余为自有广告
     */
    public void showAdvert(AdvertModel advert) {
        // Clearing advertLoading first lets the skip calls below and later callbacks pass
        // skipOver.
        advertLoading = false;
        // A tap on bt_confirm is a forced skip with a 500 ms delay, so it works even while
        // advertShowing is true.
        bt_confirm.setOnClickListener(v -> skipOverByTime());
        if (advert != null) {
            if(advert.getAdvert_type() == 6){
                advertShowing = true;
                showAdGDT( advert );//显示广点通广告
            }else if( advert.getAdvert_type() == 9 ){
                // The skip button is hidden for this type; leaving then depends on the SDK close
                // or failure callbacks.
                bt_confirm.setVisibility(View.GONE);
                advertShowing = true;
                // The SDK is configured with advert_param_0 and the privacy flags, and the
                // resulting TTAdNative is stored before showAdChuanshanjia uses it.
                mTTAdNative = TTAdConfigManager.init(this, advert.getAdvert_param_0(),location, device, storage,personal_ads_type).createAdNative(this);//显示穿山甲广告
                showAdChuanshanjia( advert );
            }else {
                advertShowing = true;
                // Any other type is drawn into rl_content and auto-skips after 7 seconds; tapping
                // the content reports a click through AdvertUtils.
                AdvertUtils.showAdvert(this, advert, rl_content);
                startTick(7);
                rl_content.setOnClickListener(view ->//点击广告
                        AdvertUtils.clickAdvert(Fhad_BaseSplashActivity_Privacy.this, advert)
                );
            }
        } else {
            advertShowing = false;
            skipOverImmediately();
        }
    }

    /**
     * 广告倒计时
     */
    Fhad_TimeCount mTimeCount;

    /**
     * 停止计时
     */
    private void stopTick() {
        if (mTimeCount != null) {
            mTimeCount.cancel();
        }
    }

    /**
     * 启动计时器
     *
     * @param timeCount 秒数
     */
    private void startTick(int timeCount) {
        // Counts down timeCount seconds in 1-second steps, e.g. 7 gives 7000 ms; onFinish clears
        // advertShowing so the automatic skip is allowed.
        mTimeCount = new Fhad_TimeCount(timeCount * 1000, 1000, new Fhad_TimeCount.TimeOutCallback() {
            @Override
            public void onFinish() {
                advertShowing = false;
                skipOverImmediately();
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, so 6500 ms remaining shows as "6s".
                long time = millisUntilFinished / 1000;
                bt_confirm.setText(time + "s");
            }
        });
        mTimeCount.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("Fhad_BaseSplashActivity","onPause");
        isActivityState = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("Fhad_BaseSplashActivity","onStop");
        isActivityState = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isActivityState = false;
        // Cancels the countdown so its onFinish cannot fire after the activity is gone.
        stopTick();
    }

    /**
     * 跳过广告
     */
    boolean isSkip = false;
    /**
     * isSkip chooses the exit: true calls doSKip, false calls sureSkip; it starts false, so
     * sureSkip is the default exit.
     */
    public void skipOverImmediately() {
        skipTime = 0;
        skipOver(false);
    }
    public void skipOverByTime() {
        skipTime = 500;
        skipOver(true);
    }
    /**
     * A skip is posted only when the activity is in the foreground, loading has finished, no skip
     * is pending, and either no advert is showing or isMust is set; otherwise the request is
     * dropped. Example: the 7 s timer finishing while paused does nothing, and onResume later
     * retries.
     */
    public void skipOver(boolean isMust) {
        if (isActivityState && !advertLoading && !isSkipIng &&
                (!advertShowing || isMust)) {
            isSkipIng = true;
            // Posting on rl_content runs the exit on the UI thread after skipTime ms; isSkipIng is
            // cleared only after the exit runs.
            rl_content.postDelayed(() -> {
                if (isSkip)
                    doSKip();
                else
                    sureSkip();
                isSkipIng = false;
            }, skipTime);
        }
    }

    public void setPopupShow(boolean popupShow) {
        this.popupShow = popupShow;
    }

    public void setPermission(boolean permission) {
        this.permission = permission;
    }

    public void setLocation(boolean location) {
        this.location = location;
    }

    public void setDevice(boolean device) {
        this.device = device;
    }

    public void setStorage(boolean storage) {
        this.storage = storage;
    }

    public int getPersonal_ads_type() {
        return personal_ads_type;
    }

    public void setPersonal_ads_type(int personal_ads_type) {
        this.personal_ads_type = personal_ads_type;
    }

    public abstract int numberUsed();

    public abstract int numberVip();

    public abstract boolean isVipUsed();

    public abstract void initView();

    public abstract void sureSkip();

    public abstract void cancelSkip();

    public abstract void doSKip();

    /**
     * 隐私弹窗样布局
     */
    public int initAgreement(){
        return R.layout.fhad_dialog_agreement_5;
    }

    /**
     * 隐私弹窗显示位置，默认居中显示
     */
    public int initAgreementGravity(){
        return Gravity.CENTER;
    }

    /**
     * 用于处理隐私弹窗中隐私政策(网址或者文件)跳转的回调
     */
    public abstract void initSpannableString(TextView tv_content,String message);


    /**
     * Requests a splash sized to rl_content, or, while layout has not yet given it a size, to the
     * screen minus SizeUtil's value for 100 dp; if that throws, the advert's own size is used with
     * width raised to at least 720 px (e.g. 640 becomes 720, 1080 stays).
     */
    private void showAdChuanshanjia(AdvertModel advertModel) {
        // 创建AdSlot对象
        int rl_content_height = rl_content.getHeight();
        int rl_content_width = rl_content.getWidth();
        if(rl_content_width == 0 || rl_content_height == 0){
            try{
                Point point = getScreenSize();//屏幕宽度
                rl_content_width = point.x ;
                rl_content_height = (point.y - SizeUtil.dip2px(getApplicationContext(),100));//屏幕高度减去100dp
            }catch (Exception e){
                e.printStackTrace();
                rl_content_width = advertModel.getWidth();
                if( rl_content_width < 720 ){//获取宽度小于720px，则使用720px
                    rl_content_width = 720;//以720px开屏広告为例
                }
                rl_content_height = advertModel.getHeight();//广告高度
            }
        }
        // advert_param_1 is the code id for this slot; deep links are allowed.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId( advertModel.getAdvert_param_1() )
                .setSupportDeepLink(true)
                .setImageAcceptedSize(rl_content_width,rl_content_height)
                .build();
        // The trailing 7000 is the load timeout in milliseconds passed to loadSplashAd.
        mTTAdNative.loadSplashAd(adSlot, new TTAdNative.CSJSplashAdListener() {
            @Override
            public void onSplashLoadFail(CSJAdError csjAdError) {
                Log.d("Fhad_BaseSplashActivity","onSplashLoadFail");
                advertShowing = false;
                // The SDK error code is recorded as a string before skipping.
                AdvertUtils.showAdvertRecordError(Fhad_BaseSplashActivity_Privacy.this, advertModel, csjAdError.getCode() + "");
                skipOverImmediately();
            }
            @Override
            public void onSplashRenderSuccess(CSJSplashAd csjSplashAd) {
                if (csjSplashAd == null) {
                    Log.d("Fhad_BaseSplashActivity","onSplashRenderSuccess");
                    advertShowing = false;
                    skipOverImmediately();
                    return;
                }

                //获取SplashView
                View view = csjSplashAd.getSplashView();
                // Clears anything already in rl_content so only the SDK splash view remains.
                rl_content.removeAllViews();
                //把SplashView 添加到ViewGroup中,注意开屏广告view ：width*height建议设置为屏幕的：(width * height代表开屏View的实际宽和高)
                rl_content.addView(view);

                // Show and click are recorded through AdvertUtils; closing clears advertShowing so
                // the automatic skip can pass skipOver.
                csjSplashAd.setSplashAdListener(new CSJSplashAd.SplashAdListener() {
                    @Override
                    public void onSplashAdShow(CSJSplashAd csjSplashAd) {
                        //记录一次广告展示
                        AdvertUtils.showAdvertRecord(Fhad_BaseSplashActivity_Privacy.this, advertModel);
                    }

                    @Override
                    public void onSplashAdClick(CSJSplashAd csjSplashAd) {
                        AdvertUtils.clickAdvert(Fhad_BaseSplashActivity_Privacy.this, advertModel);
                    }

                    @Override
                    public void onSplashAdClose(CSJSplashAd csjSplashAd, int closeType) {
                        Log.d("Fhad_BaseSplashActivity","onAdTimeOver");
                        advertShowing = false;
                        skipOverImmediately();
                    }
                });
            }

            @Override
            public void onSplashRenderFail(CSJSplashAd csjSplashAd, CSJAdError csjAdError) {
                Log.d("Fhad_BaseSplashActivity","onSplashLoadFail");
                advertShowing = false;
                skipOverImmediately();
            }

            @Override
            public void onSplashLoadSuccess(CSJSplashAd csjSplashAd) {

            }
        }, 7000);

    }

    /**
     * getRealSize reports the full display in pixels, including the system bar areas.
     */
    protected Point getScreenSize(){

        Point point = new Point();
        //定义Point类，获取屏幕宽高
        getWindowManager().getDefaultDisplay().getRealSize(point);
        //获取宽高（单位为像素）
        Log.d("screen","screen size ,x = "+point.x+",y = "+point.y);
        //得到宽高，用于广告拉取
        return point;
    }

    /**
     * 广点通广告，当前直接跳过
     */
    private void showAdGDT( AdvertModel advert  ){

        // Type 6 is not displayed: advertShowing is cleared so the immediate skip is allowed.
        advertShowing = false;
        skipOverImmediately();

    }

    /**
     * When continueCountdown is true, adds a CountdownView 20 px from the top-right corner of
     * rl_content; tapping it or letting it end clears advertShowing and skips.
     */
    private void useCustomCountdownButton(boolean continueCountdown, CSJSplashAd splashAd) {
        if (continueCountdown) {
            CountdownView countdownView = new CountdownView(this);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.topMargin = 20;
            layoutParams.rightMargin = 20;
            countdownView.setLayoutParams(layoutParams);
            countdownView.startCountDown();
            countdownView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //点击倒计时view，跳过广告
                    advertShowing = false;
                    skipOverImmediately();
                }
            });
            countdownView.setCountdownListener(new CountdownView.CountdownListener() {
                @Override
                public void onStart() {
                }
                @Override
                public void onPause() {
                }

                @Override
                public void onEnd() {
                    //倒计时结束
                    advertShowing = false;
                    skipOverImmediately();
                }
            });

            if (rl_content != null) {
                rl_content.addView(countdownView);
            }
        }

    }

}
