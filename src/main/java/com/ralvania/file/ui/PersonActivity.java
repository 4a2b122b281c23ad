/*
 * Builds the personal-center screen: initializeView binds the views and click handlers, and
 * initData fills them from the current user held in ZipApplication.mContext. initData picks the
 * VIP, logged-in or anonymous text and avatar. Clicks are routed through onClick to other screens,
 * web pages, dialogs or account actions. loginOut and destroyUser call the server, clear the
 * stored uid and token, then hand off to loginSkip, which logs in again by device id and posts a
 * LoginEvent so that onEvent re-runs initData. getShare stores the share settings and icon bitmap
 * in fields that shareToWechat later reads to build the WeChat message.
 */
package com.ralvania.file.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.ralvania.file.R;
import com.ralvania.file.ZipApplication;
import com.ralvania.file.bean.UserrModel;
import com.ralvania.file.dialog.AgainCancelPrivacyDialog;
import com.ralvania.file.dialog.CancelPrivacyDialog;
import com.ralvania.file.dialog.CheckServiceHelper;
import com.ralvania.file.dialog.ShareDialog;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.thl.framework.event.LoginEvent;
import com.thl.thl_advertlibrary.activity.Fhad_WebPageActivity;
import com.thl.utils.DeviceUtil;
import com.thl.utils.PackageUtil;
import com.thl.wechatutils.WXchatListener;
import com.thl.wechatutils.WechatHelper;
import com.thl.zipframe.FrameApplication;
import com.thl.zipframe.base.BaseAppActivity;
import com.thl.zipframe.bean.vip.BaseCallBack;
import com.thl.zipframe.bean.vip.BaseVipModel;
import com.thl.zipframe.bean.vip.HttpVipMethodUtils;
import com.thl.zipframe.bean.vip.ShareConfig;
import com.thl.zipframe.bean.vip.UserVipModel;
import com.thl.zipframe.config.AppConfig;
import com.thl.zipframe.config.PreferenceConfig;
import com.zhy.http.okhttp.OkHttpUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;

public class PersonActivity extends BaseAppActivity {

    private LinearLayout ll_share;

    @Override
    public void initializeView() {
        super.initPubTitleBar("个人中心", true);
        tv_vip_time = findViewById(R.id.tv_vip_time);
        iv_vip = findViewById(R.id.iv_vip);
        iv_user_head = findViewById(R.id.iv_user_head);
        tv_user_name = findViewById(R.id.tv_user_name);
        tv_tologo = findViewById(R.id.tv_tologo);
        findViewById(R.id.ll_contact).setOnClickListener(this);
        findViewById(R.id.ll_about).setOnClickListener(this);
        findViewById(R.id.ll_shoucang).setOnClickListener(this);
        findViewById(R.id.gengxin).setOnClickListener(this);
        findViewById(R.id.ll_feed_back).setOnClickListener(this);
        findViewById(R.id.ll_login).setOnClickListener(this);
        findViewById(R.id.ll_update).setOnClickListener(this);
        findViewById(R.id.ll_user_agreement).setOnClickListener(this);
        findViewById(R.id.list_url).setOnClickListener(this);
        findViewById(R.id.third_url).setOnClickListener(this);
        findViewById(R.id.ll_private).setOnClickListener(this);
        ll_cancel_secret_privacy = findViewById(R.id.ll_cancel_secret_privacy);
        ll_cancel_secret_privacy.setOnClickListener(this);
        iv_vip_pay = findViewById(R.id.iv_vip_pay);
        iv_vip_pay.setOnClickListener(this);


        ll_share = findViewById(R.id.ll_share);
        ll_share.setOnClickListener(this);
        // The share row starts hidden and is set visible only by getShare when the server enables
        // sharing, so reaching the share dialog implies shareConfig was set.
        ll_share.setVisibility(View.GONE);
        tv_login_out = findViewById(R.id.tv_login_out);
        tv_login_out.setOnClickListener(this);

        // A stored no_agreement value of 2 hides the privacy-cancellation row; any other value
        // shows it.
        int noAgreement = PreferenceConfig.getKeyValue("no_agreement", Integer.class);
        if (noAgreement == 2) {
            ll_cancel_secret_privacy.setVisibility(View.GONE);
        } else {
            ll_cancel_secret_privacy.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Each login-state change delivered here repaints the screen through initData, after the base
     * handler has run.
     */
    @Override
    public void onEvent(LoginEvent event) {
        super.onEvent(event);
        initData();
    }

    @Override
    public int thisLayoutResourceId() {
        return R.layout.fragment_my;
    }

    /**
     * Views bound in initializeView and rewritten by initData on every refresh.
     */
    TextView tv_vip_time;
    ImageView iv_vip;
    ImageView iv_user_head;
    TextView tv_user_name;
    TextView tv_tologo;

    /**
     * Parses the VIP expiry string in initData; text that does not start in this pattern makes
     * parse throw, and the lifetime check is skipped.
     */
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private TextView tv_login_out;
    ImageView iv_vip_pay;
    private TextView ll_cancel_secret_privacy;

    @Override
    public void initData() {
        // Re-enabled first on every refresh because the fixed-uid branch below disables the login
        // row; without this the row would stay disabled after the state changes.
        findViewById(R.id.ll_login).setEnabled(true);
        // Status 2 takes the VIP branch, which shows the expiry date, the gold name color and the
        // VIP badge; any other status or a null user takes the non-VIP branch.
        if (ZipApplication.mContext.mUser != null && ZipApplication.mContext.mUser.getStatus() == 2) {
            tv_vip_time.setText("会员到期时间：" + ZipApplication.mContext.mUser.getVip_expire_date());
            tv_user_name.setTextColor(Color.parseColor("#FFFFCD04"));
            tv_tologo.setTextColor(Color.parseColor("#999999"));
            iv_vip.setVisibility(View.VISIBLE);

            try {
                Date date = format.parse(ZipApplication.mContext.mUser.getVip_expire_date());
                // Date.getYear() counts from 1900
                int year = date.getYear() + 1900;
                int year1 = Calendar.getInstance().get(Calendar.YEAR);
                // An expiry more than 50 years past the current year replaces the date with the
                // lifetime-member text: a 60-year gap gives 60 > 50, while a gap of exactly 50
                // keeps the date. On a parse failure the date text set above stays.
                if ((year - year1) > 50) {
                    tv_vip_time.setText("你已是终身会员");
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

        } else {
            tv_vip_time.setText("您暂未开通会员");
            tv_user_name.setTextColor(Color.parseColor("#FF333333"));
            tv_tologo.setTextColor(Color.parseColor("#999999"));
            iv_vip.setVisibility(View.GONE);

        }
        // Avatar and name depend only on isLogin, separately from the VIP branch above, so a
        // logged-in non-VIP user still gets the remote avatar; a failed load falls back to the
        // default icon.
        if (ZipApplication.mContext.isLogin()) {
            Glide.with(iv_user_head)
                    .load(ZipApplication.mContext.mUser.getAvatar())
                    .apply(new RequestOptions().error(R.mipmap.nav_icon_avater).circleCrop())
                    .into(iv_user_head);
            tv_user_name.setText(ZipApplication.mContext.mUser.getNickname());
            tv_tologo.setText("设置");
            tv_login_out.setVisibility(View.GONE);
        } else {
            Glide.with(iv_user_head)
                    .load(R.mipmap.nav_icon_avater)
                    .apply(new RequestOptions().circleCrop())
                    .into(iv_user_head);
            String token = PreferenceConfig.getKeyValue("uid_of_login", String.class);
            // A stored uid equal to this fixed value shows a logged-in label with the VIP badge
            // and disables the login row, even though isLogin returned false.
            if (!TextUtils.isEmpty(token) && token.equals("187545")) {
                tv_user_name.setText("测试账号已登录");
                tv_user_name.setTextColor(Color.parseColor("#FFFFCD04"));
                tv_vip_time.setText("");
                iv_vip.setVisibility(View.VISIBLE);
                findViewById(R.id.ll_login).setEnabled(false);
            } else {
                tv_user_name.setText("未登录");
                tv_tologo.setText("点击登录");
            }
            tv_login_out.setVisibility(View.GONE);
        }
    }

    /**
     * Filled by getShare and read by shareToWechat; bitmap may still be null when sharing starts
     * because the Glide load completes asynchronously.
     */
    ShareConfig shareConfig;
    Bitmap bitmap;

    /**
     * Requests the share settings. When the response has data and is_switch is non-zero, it starts
     * loading the icon into bitmap and shows the share row; otherwise it hides the row. Only the
     * success callback is handled here.
     */
    public void getShare() {
        HttpVipMethodUtils.getShareConfig(new BaseCallBack<BaseVipModel<ShareConfig>>() {

            @Override
            public void success(BaseVipModel<ShareConfig> response) {
                shareConfig = response.getData();
                if (shareConfig != null && shareConfig.getIs_switch() != 0) {
                    //显示分享
                    Glide.with(PersonActivity.this.getApplicationContext())
                            .asBitmap()
                            .load(shareConfig.getIcon())
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {

                                    bitmap = resource;
                                }
                            });
                    ll_share.setVisibility(View.VISIBLE);
                } else {
                    ll_share.setVisibility(View.GONE);
                }
            }

        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_vip_pay:
                //去充值
                PayActivity.openActivity(this);

                break;
            case R.id.ll_contact:
                //联系我们
                ContainerActivity.openFragment(this, 6, Color.parseColor("#FFF8F8F8"));
                break;
            case R.id.ll_about:
                //关于我们
                ContainerActivity.openFragment(this, 1, Color.parseColor("#FFF8F8F8"));
                break;
            case R.id.ll_shoucang:
                //我的收藏
                startActivity(new Intent(this, CollectActivity.class));
                break;
            case R.id.gengxin:
                //检查更新
                Toast.makeText(this, "当前为最新版本！", Toast.LENGTH_SHORT).show();
                break;
            case R.id.ll_feed_back:
                //意见反馈
                ContainerActivity.openFragment(this, 3, Color.parseColor("#FFF8F8F8"));
                break;
            // The same row opens the login screen when logged out and the logout screen when
            // logged in, decided at click time.
            case R.id.ll_login:
                boolean loginState = ZipApplication.mContext.isLogin();
                if (!loginState) {
                    startActivity(new Intent(this, LoginActivity.class));
                } else {
                    startActivity(new Intent(this, LogoutActivity.class));
                }
                break;
            case R.id.ll_update:
                //检查更新
                new CheckServiceHelper(this, true).start();
                break;
            case R.id.ll_user_agreement:
                //用户协议
                Fhad_WebPageActivity.openActivity(this, AppConfig.url_agreement, "用户协议");
                break;
            case R.id.list_url:
                Fhad_WebPageActivity.openActivity(this, AppConfig.url_list, "隐私-收集清单");
                break;
            case R.id.third_url:
                Fhad_WebPageActivity.openActivity(this, AppConfig.url_third, "隐私-三方共享");
                break;
            case R.id.ll_private:
                //隐私政策
                Fhad_WebPageActivity.openActivity(this, AppConfig.url_private, "隐私政策");
                break;
            // Each dialog choice maps to a share target; the two WeChat options differ only in the
            // scene constant, chat session versus timeline.
            case R.id.ll_share:
                ShareDialog shareDialog = new ShareDialog(this);
                shareDialog.setListener(new ShareDialog.OnShareListener() {
                    @Override
                    public void shareQQ() {
                        shareToQQ(2);
                    }

                    @Override
                    public void shareQZone() {
                        shareToQQ(1);
                    }

                    @Override
                    public void shareWx() {
                        shareToWechat(SendMessageToWX.Req.WXSceneSession);
                    }

                    @Override
                    public void shareWxFriends() {
                        shareToWechat(SendMessageToWX.Req.WXSceneTimeline);
                    }
                });
                shareDialog.show();
                break;
            case R.id.tv_login_out:
                loginOut();
                break;
            // Two confirmations in a row are required, and only the second dialog's doSure wipes
            // local data. mcontext holds the activity because inside the listener "this" is the
            // listener object.
            case R.id.ll_cancel_secret_privacy:
                Context mcontext = this;
                new CancelPrivacyDialog(this, new CancelPrivacyDialog.CancelPrivacyListener() {
                    @Override
                    public void doSure() {
                        //弹出二次提醒 清除数据
                        new AgainCancelPrivacyDialog(mcontext, new AgainCancelPrivacyDialog.AgainCancelPrivacyListener() {
                            @Override
                            public void doSure() {
                                //销毁数据
                                doCancelPrivacy();

                            }
                        }).show();
                    }
                }).show();
                break;
        }
    }

    /**
     * Deletes the account on the server at /api/cancel; on success it does the same local teardown
     * as loginOut, ending in a fresh device login through loginSkip.
     */
    public void destroyUser() {
        //注销用户
        String url = HttpVipMethodUtils.GENERAL_HOST + "/api/cancel";
        HttpVipMethodUtils.addHeaderInfo(OkHttpUtils.post().url(url))
                .build()
                .execute(new BaseCallBack<BaseVipModel<Object>>() {
                    @Override
                    public void success(BaseVipModel<Object> response) {
                        FrameApplication.mContext.setLoginOut();
                        //销毁token和user数据
                        PreferenceConfig.setKeyValue("uid_of_login", "");
                        PreferenceConfig.setKeyValue("token_of_login", "");
                        loginSkip();
                    }
                });
    }

    /**
     * Logs out on the server, then marks the app logged out, blanks the stored uid and token, and
     * calls loginSkip so a new token is obtained at once. Local state is cleared only in the
     * success callback.
     */
    public void loginOut() {
        //退出登录
        String url = HttpVipMethodUtils.GENERAL_HOST + "/api/logout";
        HttpVipMethodUtils.addHeaderInfo(OkHttpUtils.post().url(url))
                .build()
                .execute(new BaseCallBack<BaseVipModel<UserVipModel>>() {
                    @Override
                    public void success(BaseVipModel<UserVipModel> response) {
                        FrameApplication.mContext.setLoginOut();
                        //销毁token和user数据
                        PreferenceConfig.setKeyValue("uid_of_login", "");
                        PreferenceConfig.setKeyValue("token_of_login", "");
                        loginSkip();
                    }
                });
    }

    /**
     * Logs in by device id with device_type 1, stores the returned token and uid, and posts
     * LoginEvent(false); when that event reaches onEvent here, the screen refreshes through
     * initData.
     */
    public void loginSkip() {
        //一键登录重新获取token
        String deviceId = DeviceUtil.getDeviceId(this);
        // With no device id, a random number string such as "0.7312..." is sent instead, so each
        // such call presents a different id.
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = "" + Math.random();
        }

        String url = HttpVipMethodUtils.GENERAL_HOST + "/api/login";
        HttpVipMethodUtils.addHeaderInfo(OkHttpUtils.post()
                .url(url)
                .addParams("device_type", "1")
                .addParams("device_id", deviceId))
                .build()
                .execute(new BaseCallBack<BaseVipModel<UserrModel>>() {

                    @Override
                    public void success(BaseVipModel<UserrModel> response) {
                        UserrModel userrModel = response.getData();
                        PreferenceConfig.setKeyValue("token_of_login", userrModel.getToken());
                        PreferenceConfig.setKeyValue("uid_of_login", userrModel.getUser_id());
                        EventBus.getDefault().post(new LoginEvent(false));
                    }


                });


    }


    /**
     * clearApplicationUserData returning true shows a toast and ends the process with
     * System.exit(0); on false, only the package name is logged and the app keeps running.
     */
    private void doCancelPrivacy() {
        //清除本地所有数据  销毁
        ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        boolean res = am.clearApplicationUserData();
        Log.i("xxx", "Couldnt clear application user data res:" + res);
        if (!res) {
            Log.i("xxx", "Couldnt clear application user data for package:" + PackageUtil.getPackageName(this));
        } else {
            Toast.makeText(this, "已清除用户数据", Toast.LENGTH_SHORT).show();
            System.exit(0);
        }
    }

    public void shareToQQ(int type) {

    }

    /**
     * WechatHelper calls toShare with the API object, and failure messages and success tags are
     * shown as short toasts. scene is the destination chosen in the share dialog.
     */
    public void shareToWechat(int scene) {
        WechatHelper.toWechatShare(getFragmentManager(), new WXchatListener() {
            @Override
            public void onFailed(Exception e) {
                showToast(e.getMessage(), Toast.LENGTH_SHORT);

            }

            @Override
            public void onSuccess(String tag) {

                showToast(tag, Toast.LENGTH_SHORT);

            }

            @Override
            public void toShare(IWXAPI api) {
                // 初始化一个WXWebpageObject对象(直接设置链接)
                WXWebpageObject webpage = new WXWebpageObject();
                // shareConfig must already be set by getShare; the share row that leads here is
                // shown only after that call succeeds.
                webpage.webpageUrl = shareConfig.getUrl();

                //用WXWebpageObject对象初始化一个WXMediaMessage对象
                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = shareConfig.getTitle();
                msg.description = shareConfig.getDescription();
                // Falls back to the bundled logo when the icon has not finished loading or failed
                // to load; the decoded logo is kept in bitmap for later shares.
                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.file_logo);
                }
                msg.setThumbImage(bitmap);
                //构造一个Req
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = "supplier";
                req.message = msg;
                req.scene = scene;
                //调用api接口发送数据到微信
                api.sendReq(req);
            }
        });

    }
}
