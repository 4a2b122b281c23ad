/*
 * Runs the main screen: a bottom tab bar whose tab ids are mapped to cached fragments, plus
 * advert, analytics and account start-up work. initializeView wires the tabs and selects the audio
 * tab. When the agreement flag is 1 it also refreshes the stored advert list, and it then
 * initialises Umeng and the utility helpers. initData reads the remote switch and the gift limit,
 * checks or renews the login token, and opens any tab passed through openActivity. checkItem is
 * the single path for tab changes and also loads interstitials for the audio tab. onBackPressed
 * may show a quit advert or the dialog built after the advert refresh before it finishes.
 */
package com.ralvania.file.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import cn.sqcat.h5lib.web.TabLoadH5Fragment;

import com.google.gson.Gson;
import com.ralvania.file.R;
import com.ralvania.file.ZipApplication;
import com.ralvania.file.app.CrashHandler;
import com.ralvania.file.bean.GiftConfigModel;
import com.ralvania.file.bean.UserrModel;
import com.ralvania.file.constant.AdShowUtils;
import com.ralvania.file.custom.MultiCheckBox;
import com.ralvania.file.custom.MultiRadioGroup;
import com.ralvania.file.dialog.CheckServiceHelper;
import com.ralvania.file.dialog.ClosedAdvertDialog;
import com.ralvania.file.ui.fragment.HomeFragment;
import com.ralvania.file.ui.fragment.MineFragment;
import com.ralvania.file.ui.fragment.TwoFragment;
import com.ralvania.file.ui.fragment.VideoFragment;
import com.ralvania.file.utils.DeviceUtil;
import com.ralvania.file.utils.PackageUtil;
import com.thl.framework.ConstantConfig;
import com.thl.framework.common.FragmentCacheManager;
import com.thl.framework.event.LoginEvent;
import com.thl.framework.statusbar.StatusBarTransluteUtils;
import com.thl.thl_advertlibrary.dialog.InteractionAdvertDialog;
import com.thl.thl_advertlibrary.helper.NewInterstitialAdvertHelper;
import com.thl.thl_advertlibrary.network.Fhad_HttpMethodUtilsV1V2;
import com.thl.thl_advertlibrary.network.bean.AdvertModel;
import com.thl.thl_advertlibrary.retrofit.FhAd_BaseEntity;
import com.thl.thl_advertlibrary.retrofit.FhAd_BaseObserver;
import com.thl.thl_advertlibrary.utils.AdvertUtils;
import com.thl.zipframe.FrameApplication;
import com.thl.zipframe.base.BaseAppActivity;
import com.thl.zipframe.bean.vip.BaseCallBack;
import com.thl.zipframe.bean.vip.BaseVipModel;
import com.thl.zipframe.bean.vip.HttpVipMethodUtils;
import com.thl.zipframe.bean.vip.UserVipModel;
import com.thl.zipframe.config.PreferenceConfig;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.zhy.http.okhttp.OkHttpUtils;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.LitePal;

public class HomeActivity extends BaseAppActivity {

    MultiRadioGroup mrgHome;
    FragmentCacheManager fragmentCacheManager;
    RelativeLayout mRlBottom;
    /**
     * Tab id read from the "key_common" extra in initParams; -1 means none was requested, so
     * initData keeps the default selection.
     */
    int id = -1;
    /**
     * Shown by mHandler when message 1001 arrives; the handler skips the show while this is null.
     */
    private InteractionAdvertDialog advDialog;
    /**
     * Created in the advert-refresh callback, so it stays null until that request returns, or for
     * good when the agreement flag is not 1; onBackPressed then finishes directly.
     */
    ClosedAdvertDialog closedAdvertDialog;
    MultiCheckBox mcb_find;
    /**
     * Starts HomeActivity with itemId stored under "key_common". initParams reads it back into id
     * and initData selects that tab, so passing R.id.mcb_find opens the tab backed by
     * MineFragment.
     */
    public static void openActivity(Context context, int itemId) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra("key_common", itemId);
        context.startActivity(intent);
    }

    @Override
    public int thisLayoutResourceId() {
        return R.layout.activity_home;
    }

    @Override
    public void onEvent(LoginEvent event) {

    }

    @Override
    public void initializeView() {
        StatusBarTransluteUtils.newInstance(this)
                .setStatusBarTransparent()
                .setTextBlack(true);
        initKSSDK();
        CheckServiceHelper cs = new CheckServiceHelper(this, false);
        cs.start();
        mrgHome = findViewById(R.id.mrg_main);
        mRlBottom = findViewById(R.id.rl_bottom);
        findViewById(R.id.mcb_video).setOnClickListener(this);
        findViewById(R.id.mcb_audio).setOnClickListener(this);
        findViewById(R.id.mcb_files).setOnClickListener(this);
        findViewById(R.id.mcb_find).setOnClickListener(this);
        mcb_find = findViewById(R.id.mcb_find);
        mcb_find.setOnClickListener(this);
        // Each tab's view id doubles as its cache key, so checkItem can pass a clicked view id
        // straight to setCurrentFragment.
        fragmentCacheManager = new FragmentCacheManager();
        fragmentCacheManager.setUp(this, R.id.fl_content);
        fragmentCacheManager.addFragmentToCache(R.id.mcb_video, VideoFragment.class);
        fragmentCacheManager.addFragmentToCache(R.id.mcb_audio, TwoFragment.class);
        fragmentCacheManager.addFragmentToCache(R.id.mcb_files, HomeFragment.class);
        fragmentCacheManager.addFragmentToCache(R.id.mcb_find, MineFragment.class);
        // The fallback listener selects the files tab; when the manager calls it is decided inside
        // FragmentCacheManager.
        fragmentCacheManager.setListener(() -> checkItem(R.id.mcb_files));
        // Default tab; because num is still 1, this first selection loads the "mainadmulti"
        // interstitial.
        checkItem(R.id.mcb_audio);
        Integer isAgree = PreferenceConfig.getKeyValue("is_agreement",Integer.class);
        // The advert list is refreshed only when the value stored under "is_agreement" equals 1.
        if(isAgree == 1){
            Fhad_HttpMethodUtilsV1V2.updateAdvert_v2(this, new FhAd_BaseObserver<FhAd_BaseEntity<List<AdvertModel>>>() {
                @Override
                public void onNext(FhAd_BaseEntity<List<AdvertModel>> entity) {

                    if(entity.isSuccess()  && entity.getData()!= null){
                        // Deleting before saving replaces the whole local advert table, so adverts
                        // the server no longer returns do not survive; a failed reply or one with
                        // null data keeps the old rows.
                        LitePal.deleteAll(AdvertModel.class);
                        LitePal.saveAll(entity.getData());
                    }
                    // These two steps run whether or not the refresh succeeded, so the back-press
                    // dialog exists after any reply.
                    ZipApplication.isCloseAd();
                    closedAdvertDialog = new ClosedAdvertDialog(com.ralvania.file.ui.HomeActivity.this);
                    
                }
            });
        }
        AdShowUtils.initBottomView(this , mRlBottom , "neirong5");
        try {
            ApplicationInfo appInfo = this.getPackageManager()
                    .getApplicationInfo(getPackageName(),
                            PackageManager.GET_META_DATA);
            // The channel name comes from the UMENG_CHANNEL meta-data entry of this package's
            // manifest.
            String channelName = appInfo.metaData.getString("UMENG_CHANNEL");
            UMConfigure.init(this, ConstantConfig.UMengAppKey,channelName , UMConfigure.DEVICE_TYPE_PHONE, null);
            UMConfigure.setLogEnabled(false);
            // 1000 * 40 = 40000 ms: returning within 40 seconds of leaving continues the same
            // analytics session.
            MobclickAgent.setSessionContinueMillis(1000 * 40);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        DeviceUtil.init(this);
        PackageUtil.init(this);
        CrashHandler.getInstance().init(this);

    }
    /**
     * Fetches the "switch" setting and shows or hides the find tab. The data object is serialised
     * with Gson and re-parsed as a JSONObject so its "value" field can be read whatever type the
     * model holds. "off" hides the tab and any other string shows it. A missing key
     * (JSONException) or an unsuccessful reply leaves the visibility as it was.
     */
    public void getSwitch(){
        HttpVipMethodUtils.getSwitch(ZipApplication.mContext, "switch", new BaseCallBack<BaseVipModel<Object>>() {
            @Override
            public void success(BaseVipModel<Object> model) {
                if (model.isSuccess()) {
                    Object obj = model.getData();
                    try {
                        JSONObject j = new JSONObject(new Gson().toJson(obj));
                        String value = j.getString("value");

                        if("off".equals(value)){
                            mcb_find.setVisibility(View.GONE);
                        }else{
                            mcb_find.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            }
        });
    }
    /**
     * A Handler built with the no-argument constructor binds to the looper of the thread that
     * creates the activity, so advDialog.show() runs there even when message 1001 comes from the
     * Timer thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1001) {
                if (advDialog != null) {
                    advDialog.show();
                }
            }
        }
    };

    /**
     * Sends message 1001 after 1000 ms; the TimerTask runs on the Timer's own thread, which is why
     * the dialog is shown through mHandler rather than directly.
     */
    private void initAdData() {
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(1001);
            }
        };
        Timer timer = new Timer();
        timer.schedule(tt, 1000);
    }
    /**
     * Loads an interstitial for the given advert position; the activity is passed in a
     * WeakReference so the helper does not keep it reachable.
     */
    private void initNewInteractionAdData(String postion) {

        new NewInterstitialAdvertHelper(new WeakReference<AppCompatActivity>(this),
                postion).loadNewInterstitialAd();
    }
    /**
     * Id of the advert tab added by addTab; -1 means no such tab exists yet.
     */
    private int viewId = -1;

    /**
     * Adds one tab from the first "apptab" advert of type 0. It builds a MultiCheckBox with the
     * advert's title and icon, inserts it into the tab group, and registers a TabLoadH5Fragment
     * for its id with the advert's page URL and the stored login uid. The viewId guard means
     * repeated calls add at most one tab. An empty list, a null first entry or any other advert
     * type returns without change.
     */
    private void addTab() {
        if (viewId != -1) return;
        List<AdvertModel> adList = AdvertUtils.searchAdvertByLocation("apptab");
        if (adList.size() <= 0) return;
        AdvertModel model = adList.get(0);
        if (model == null || model.getAdvert_type() != 0) return;
        // generateViewId gives an id that does not clash with the layout's ids, so it can serve as
        // the fragment cache key.
        viewId = View.generateViewId();
        MultiCheckBox mcb = new MultiCheckBox(this);
        mcb.setCheckedColor(getResources().getColor(R.color.tab_checked_color));
        mcb.setDefaultColor(getResources().getColor(R.color.tab_default_color));
        mcb.setDefaultText(model.getAdvert_title());
        mcb.setIconUrl(model.getAdvert_param_0());
        mcb.setId(viewId);
        // With weight 1 the tab gets an equal share of the bar's width.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.weight = 1;
        mcb.setLayoutParams(lp);
        mcb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkItem(viewId);
            }
        });
        // Index 3 makes the new tab the fourth child of the group.
        mrgHome.addView(mcb, 3);
        String webUrl = model.getAdvert_param_1();
        Bundle bundle = TabLoadH5Fragment.initBundle(model.getAdvert_param_3(), webUrl,
                "getUserInfoFromAndroid",
                PreferenceConfig.getKeyValue("uid_of_login", String.class),
                true);
        fragmentCacheManager.addFragmentToCache(viewId, TabLoadH5Fragment.class, bundle);
    }

    @Override
    protected void initParams(Intent intent) {
        super.initParams(intent);
        id = intent.getIntExtra("key_common", -1);
    }

    @Override
    public void onClick(View view) {
        checkItem(view.getId());
    }

    /**
     * 1 until the audio tab has been selected once, then 0 for the rest of the activity's life.
     */
    int num = 1;
    /**
     * Checks the button in the group, picks an interstitial for the audio tab, then swaps the
     * fragment. Because of num, the default selection in initializeView uses "mainadmulti" and any
     * later audio selection uses "newinsert". Other tabs load no advert.
     */
    private void checkItem(int id) {

        mrgHome.check(id);
        if(id == R.id.mcb_audio){
            if(num == 1){
                initNewInteractionAdData("mainadmulti");
                num = 0;
            }else{
                initNewInteractionAdData("newinsert");
            }
        }
        fragmentCacheManager.setCurrentFragment(id);
    }

    @Override
    public void onBackPressed() {
        Integer isAgree = PreferenceConfig.getKeyValue("is_agreement",Integer.class);
        if(isAgree == 1){
            if(!ZipApplication.isVip()){
                AdvertModel model = AdvertUtils.searchFirstAdvertByLocation("quitmulti");
                if(model != null){
                    NewInterstitialAdvertHelper newHelper = new NewInterstitialAdvertHelper(new WeakReference<AppCompatActivity>(this),
                            "quitmulti");
                    newHelper.setCallback(new NewInterstitialAdvertHelper.OnAdvertCallback() {
                        @Override
                        public void onDismiss() {
                            com.ralvania.file.ui.HomeActivity.this.finish();
                        }

                        @Override
                        public void onError(int code, String msg) {
                            com.ralvania.file.ui.HomeActivity.this.finish();
                        }
                    });
                    // finish() happens only in the callbacks, so the activity stays open while the
                    // advert loads.
                    newHelper.loadNewInterstitialAd();
                }else{
                    // A back press while the dialog is already showing falls through to finish().
                    if(closedAdvertDialog != null && !closedAdvertDialog.isShowing()){
                        closedAdvertDialog.show();
                    }else{
                        finish();
                    }
                }
            }else{
                finish();
            }
        }else{
            finish();
        }

    }

    @Override
    public void initData() {
        getSwitch();
        getGiftList();
        HttpVipMethodUtils.getContact();
        checkToken();
        if (id != -1) {
            checkItem(id);
        }

    }

    /**
     * Posts to /api/baseInfo with the stored header info. On success it records the login from the
     * server's user data and the uid kept in preferences. On failure it logs in again by device id
     * with device_type "1" and stores the returned token and uid under "token_of_login" and
     * "uid_of_login".
     */
    private void checkToken() {
        String url = HttpVipMethodUtils.GENERAL_HOST + "/api/baseInfo";
        HttpVipMethodUtils.addHeaderInfo(OkHttpUtils.post().url(url))
                .build()
                .execute(new BaseCallBack<BaseVipModel<UserVipModel>>() {
                    @Override
                    public void success(BaseVipModel<UserVipModel> model) {
                        String userId = PreferenceConfig.getKeyValue("uid_of_login", String.class);
                        UserVipModel data = model.getData();
                        // The uid comes from local preferences, so the login record combines the
                        // server's data with the id saved at the last login.
                        data.setUser_id(userId);
                        FrameApplication.mContext.setLoginIn(data);
                    }

                    @Override
                    public void onFailed(Exception e) {
                        super.onFailed(e);
                        String deviceId = ZipApplication.getCustomDeviceID();
                        String urlLogin = HttpVipMethodUtils.GENERAL_HOST + "/api/login";
                        HttpVipMethodUtils.addHeaderInfo(OkHttpUtils.post().url(urlLogin)
                                .addParams("device_type", "1")
                                .addParams("device_id", deviceId)
                        )
                                .build()
                                .execute(new BaseCallBack<BaseVipModel<UserrModel>>() {
                                    @Override
                                    public void success(BaseVipModel<UserrModel> response) {
                                        UserrModel user = response.getData();
                                        PreferenceConfig.setKeyValue("token_of_login", user.getToken());
                                        PreferenceConfig.setKeyValue("uid_of_login", user.getUser_id());
                                    }
                                });
                    }
                });
    }

    /**
     * Stores the first gift entry's times under "advideo_limit"; an empty list or an unsuccessful
     * reply keeps the previous value.
     */
    public void getGiftList() {
        HttpVipMethodUtils.giftList(new BaseCallBack<BaseVipModel<List<GiftConfigModel>>>() {
            @Override
            public void success(BaseVipModel<List<GiftConfigModel>> model) {
                if (model.isSuccess()) {
                    List<GiftConfigModel> list = model.getData();
                    if (list.size() > 0) {
                        PreferenceConfig.setKeyValue("advideo_limit", list.get(0).getTimes());
                    }
                }

            }
        });
    }


    private void initKSSDK() {

    }
}
