/*
 * Builds the personal-center screen. The account name, avatar and membership line come from
 * ZipApplication's current user, and a set of rows open pages, dialogs or web views. initData
 * rebuilds this state each time it runs and runs again after every LoginEvent. Logout and account
 * cancellation each post to the server, and on success they clear the saved uid and token.
 * loginSkip then requests a new device-based login and posts a LoginEvent. Sharing uses a
 * ShareConfig that getShare fetches, and its icon is cached as the WeChat thumbnail. Clearing all
 * app data needs two confirmations and ends the process.
 */
package com.ralvania.file.ui.fragment;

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

import androidx.appcompat.app.AppCompatActivity;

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
import com.ralvania.file.ui.CollectActivity;
import com.ralvania.file.ui.ContainerActivity;
import com.ralvania.file.ui.LoginActivity;
import com.ralvania.file.ui.LogoutActivity;
import com.ralvania.file.ui.PayActivity;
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
import com.thl.zipframe.base.BaseAppFragment;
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

public class MineFragment extends BaseAppFragment {
    ImageView iv_vip, iv_user_head, iv_vip_pay;
    TextView tv_vip_time, tv_user_name, tv_tologo;
    private LinearLayout ll_share;
    private TextView tv_login_out;
    private TextView ll_cancel_secret_privacy;
    ShareConfig shareConfig;
    Bitmap bitmap;
    /**
     * The user model's expiry string must match this pattern; any other shape throws
     * ParseException, which initData catches.
     */
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    public void initializeView() {
        super.initPubTitleBar("个人中心", true);
        tv_vip_time = rootView.findViewById(R.id.tv_vip_time);
        iv_vip = rootView.findViewById(R.id.iv_vip);
        iv_user_head = rootView.findViewById(R.id.iv_user_head);
        tv_user_name = rootView.findViewById(R.id.tv_user_name);
        tv_tologo = rootView.findViewById(R.id.tv_tologo);
        rootView.findViewById(R.id.ll_contact).setOnClickListener(this);
        rootView.findViewById(R.id.ll_about).setOnClickListener(this);
        rootView.findViewById(R.id.ll_shoucang).setOnClickListener(this);
        rootView.findViewById(R.id.ad_test).setOnClickListener(this);
        rootView.findViewById(R.id.gengxin).setOnClickListener(this);
        rootView.findViewById(R.id.ll_feed_back).setOnClickListener(this);
        rootView.findViewById(R.id.ll_login).setOnClickListener(this);
        rootView.findViewById(R.id.ll_update).setOnClickListener(this);
        rootView.findViewById(R.id.ll_user_agreement).setOnClickListener(this);
        rootView.findViewById(R.id.list_url).setOnClickListener(this);
        rootView.findViewById(R.id.third_url).setOnClickListener(this);
        rootView.findViewById(R.id.ll_private).setOnClickListener(this);
        ll_cancel_secret_privacy = rootView.findViewById(R.id.ll_cancel_secret_privacy);
        ll_cancel_secret_privacy.setOnClickListener(this);
        iv_vip_pay = rootView.findViewById(R.id.iv_vip_pay);
        iv_vip_pay.setOnClickListener(this);
        ll_share = rootView.findViewById(R.id.ll_share);
        ll_share.setOnClickListener(this);
        // The share row starts hidden and appears only after getShare receives a config whose
        // switch is non-zero.
        ll_share.setVisibility(View.GONE);
        tv_login_out = rootView.findViewById(R.id.tv_login_out);
        tv_login_out.setOnClickListener(this);
        // The cancel-privacy row is hidden only when the stored no_agreement value is 2, and any
        // other value shows it.
        if (PreferenceConfig.getKeyValue("no_agreement", Integer.class) == 2) {
            ll_cancel_secret_privacy.setVisibility(View.GONE);
        } else {
            ll_cancel_secret_privacy.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onEvent(LoginEvent event) {
        super.onEvent(event);
        initData();
    }

    @Override
    public void initData() {
        // ll_login is enabled again first because the fixed-uid branch below disables it; without
        // this line it would stay disabled after that state ends.
        rootView.findViewById(R.id.ll_login).setEnabled(true);
        // Only a user whose status equals 2 gets the expiry text, the highlighted name and the
        // badge. Any other status, or no user at all, shows the not-a-member text.
        if (ZipApplication.mContext.mUser != null && ZipApplication.mContext.mUser.getStatus() == 2) {
            tv_vip_time.setText("会员到期时间：" + ZipApplication.mContext.mUser.getVip_expire_date());
            tv_user_name.setTextColor(Color.parseColor("#FFFFCD04"));
            tv_tologo.setTextColor(Color.parseColor("#999999"));
            iv_vip.setVisibility(View.VISIBLE);
            //判断过期时间
            try {
                // An expiry more than 50 years past the current year is shown as a lifetime
                // membership. For example, an expiry 75 years ahead gives 75 > 50 and replaces the
                // text. A parse failure keeps the plain expiry text already set.
                Date date = format.parse(ZipApplication.mContext.mUser.getVip_expire_date());
                // Date.getYear() is relative to 1900
                if (date.getYear() + 1900 - Calendar.getInstance().get(Calendar.YEAR) > 50) {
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
        // The login check is separate from the status check, so a logged-in non-member still gets
        // an avatar and nickname while the membership line says none is open. A failed avatar load
        // falls back to the default icon, and both paths are circle-cropped.
        if (ZipApplication.mContext.isLogin()) {
            Glide.with(iv_user_head).load(ZipApplication.mContext.mUser.getAvatar()).apply(new RequestOptions().error(R.mipmap.nav_icon_avater).circleCrop()).into(iv_user_head);
            tv_user_name.setText(ZipApplication.mContext.mUser.getNickname());
            tv_tologo.setText("设置");
            tv_login_out.setVisibility(View.GONE);
        } else {
            Glide.with(iv_user_head).load(R.mipmap.nav_icon_avater).apply(new RequestOptions().circleCrop()).into(iv_user_head);
            // TextUtils.isEmpty also covers null, so equals runs only on a real string. When that
            // string is the single fixed uid, the screen shows a logged-in label and badge and
            // disables ll_login, so tapping it opens nothing.
            String uid_of_login = PreferenceConfig.getKeyValue("uid_of_login", String.class);
            if (!TextUtils.isEmpty(uid_of_login) && uid_of_login.equals("187545")) {
                tv_user_name.setText("测试账号已登录");
                tv_user_name.setTextColor(Color.parseColor("#FFFFCD04"));
                tv_vip_time.setText("");
                iv_vip.setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.ll_login).setEnabled(false);
            }else {
                tv_user_name.setText("未登录");
                tv_tologo.setText("点击登录");
            }
            tv_login_out.setVisibility(View.GONE);
        }
    }


    /**
     * Fetches ShareConfig from the server. If it is present with a non-zero switch, its icon loads
     * into bitmap in the background and the share row shows. Sharing can begin before the icon
     * arrives, and then shareToWechat falls back to the app logo.
     */
    public void getShare() {
        HttpVipMethodUtils.getShareConfig(new BaseCallBack<BaseVipModel<ShareConfig>>() {
            @Override
            public void success(BaseVipModel<ShareConfig> model) {
                shareConfig = model.getData();
                if (shareConfig != null && shareConfig.getIs_switch() != 0) {
                    Glide.with(getActivity()).asBitmap().load(shareConfig.getIcon()).into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap res, Transition<? super Bitmap> transition) {
                            bitmap = res;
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
        // Each row id leads to one destination. ContainerActivity gets a numeric page index (1, 6
        // or 3) along with a background colour, and the web rows pass an AppConfig URL and a
        // title.
        switch (v.getId()) {
            case R.id.ad_test:
                break;
            case R.id.gengxin:
                Toast.makeText(getContext(), "当前为最新版本！", Toast.LENGTH_SHORT).show();
                break;
            case R.id.iv_vip_pay:
                PayActivity.openActivity(getContext());
                break;
            case R.id.list_url:
                Fhad_WebPageActivity.openActivity(getContext(), AppConfig.url_list, "隐私-收集清单");
                break;
            case R.id.ll_about:
                ContainerActivity.openFragment(getContext(), 1, Color.parseColor("#FFF8F8F8"));
                break;
            case R.id.ll_cancel_secret_privacy:
                // The context is captured here so the inner listener can build the second dialog
                // with the same context.
                Context mcontext = getContext();
                // Data is cleared only after two confirmations: this dialog's doSure opens
                // AgainCancelPrivacyDialog, and only that dialog's doSure calls doCancelPrivacy.
                CancelPrivacyDialog cancelPrivacyDialog = new CancelPrivacyDialog(getContext(), new CancelPrivacyDialog.CancelPrivacyListener() {
                    @Override
                    public void doSure() {
                        AgainCancelPrivacyDialog againCancelPrivacyDialog = new AgainCancelPrivacyDialog(mcontext, new AgainCancelPrivacyDialog.AgainCancelPrivacyListener() {
                            @Override
                            public void doSure() {
                                doCancelPrivacy();
                            }
                        });
                        againCancelPrivacyDialog.show();
                    }
                });
                cancelPrivacyDialog.show();
                break;
            case R.id.ll_contact:
                ContainerActivity.openFragment(getContext(), 6, Color.parseColor("#FFF8F8F8"));
                break;
            case R.id.ll_feed_back:
                ContainerActivity.openFragment(getContext(), 3, Color.parseColor("#FFF8F8F8"));
                break;
            case R.id.ll_login:
                // The same row opens the login page when signed out and the logout page when
                // signed in.
                if (!ZipApplication.mContext.isLogin()) {
                    startActivity(new Intent(getContext(), LoginActivity.class));
                } else {
                    startActivity(new Intent(getContext(), LogoutActivity.class));
                }
                break;
            case R.id.ll_private:
                Fhad_WebPageActivity.openActivity(getContext(), AppConfig.url_private, "隐私政策");
                break;
            case R.id.ll_share:
                // The QQ targets pass 2 for a chat share and 1 for the zone share, and the WeChat
                // targets pass the SDK's session and timeline scene constants.
                new ShareDialog(getActivity()).setListener(new ShareDialog.OnShareListener() {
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
                }).show();
                break;
            case R.id.ll_shoucang:
                startActivity(new Intent(getContext(), CollectActivity.class));
                break;
            case R.id.ll_update:
                // The cast requires the hosting activity to be an AppCompatActivity; the true flag
                // is passed on to CheckServiceHelper unchanged.
                new CheckServiceHelper((AppCompatActivity) getContext(), true).start();
                break;
            case R.id.ll_user_agreement:
                Fhad_WebPageActivity.openActivity(getContext(), AppConfig.url_agreement, "用户协议");
                break;
            case R.id.third_url:
                Fhad_WebPageActivity.openActivity(getContext(), AppConfig.url_third, "隐私-三方共享");
                break;
            case R.id.tv_login_out:
                loginOut();
                break;
        }
    }

    /**
     * Posts to /api/cancel with the auth headers from addHeaderInfo. Only inside success is the
     * local session cleared, the uid and token emptied and a fresh device login started, so a
     * failed request leaves local state as it was.
     */
    public void destroyUser() {
        String url = HttpVipMethodUtils.GENERAL_HOST + "/api/cancel";
        HttpVipMethodUtils.addHeaderInfo(OkHttpUtils.post().url(url)).build().execute(new BaseCallBack<BaseVipModel<Object>>() {
            @Override
            public void success(BaseVipModel<Object> model) {
                FrameApplication.mContext.setLoginOut();
                PreferenceConfig.setKeyValue("uid_of_login", "");
                PreferenceConfig.setKeyValue("token_of_login", "");
                loginSkip();
            }
        });
    }

    /**
     * Follows the same path as destroyUser but posts to /api/logout: the session is cleared and
     * loginSkip runs only when the server reports success.
     */
    public void loginOut() {
        String url = HttpVipMethodUtils.GENERAL_HOST + "/api/logout";
        HttpVipMethodUtils.addHeaderInfo(OkHttpUtils.post().url(url)).build().execute(new BaseCallBack<BaseVipModel<UserVipModel>>() {
            @Override
            public void success(BaseVipModel<UserVipModel> model) {
                FrameApplication.mContext.setLoginOut();
                PreferenceConfig.setKeyValue("uid_of_login", "");
                PreferenceConfig.setKeyValue("token_of_login", "");
                loginSkip();
            }
        });
    }

    /**
     * Posts device_type 1 with the device id to /api/login. If no id is available, the text of
     * Math.random() is sent instead, for example "0.4187…". On success the returned token and user
     * id are saved and a LoginEvent(false) is posted so that listeners can refresh.
     */
    public void loginSkip() {
        String uuid = DeviceUtil.getDeviceId(getContext());
        if (TextUtils.isEmpty(uuid)) {
            uuid = Math.random() + "";
        }
        String url = HttpVipMethodUtils.GENERAL_HOST + "/api/login";
        HttpVipMethodUtils.addHeaderInfo(OkHttpUtils.post().url(url).addParams("device_type", "1").addParams("device_id", uuid)).build().execute(new BaseCallBack<BaseVipModel<UserrModel>>() {
            @Override
            public void success(BaseVipModel<UserrModel> model) {
                UserrModel user = model.getData();
                PreferenceConfig.setKeyValue("token_of_login", user.getToken());
                PreferenceConfig.setKeyValue("uid_of_login", user.getUser_id());
                EventBus.getDefault().post(new LoginEvent(false));
            }
        });
    }

    /**
     * clearApplicationUserData asks the system to wipe this app's data. On true a toast is shown
     * and System.exit(0) ends the process, while on false only log lines are written and the app
     * keeps running.
     */
    private void doCancelPrivacy() {
        ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        boolean result = am.clearApplicationUserData();
        Log.i("xxx", "Couldnt clear application user data res:" + result);
        if (!result) {
            Log.i("xxx", "Couldnt clear application user data for package:" + PackageUtil.getPackageName(getContext()));
        } else {
            Toast.makeText(getContext(), "已清除用户数据", Toast.LENGTH_SHORT).show();
            System.exit(0);
        }
    }

    /**
     * WechatHelper supplies the IWXAPI through toShare, and the message is a webpage link built
     * from shareConfig, which getShare must already have filled. This holds because the share row
     * only appears after a non-null config arrives.
     */
    public void shareToWechat(int scene) {
        WechatHelper.toWechatShare(getSumContext().getFragmentManager(), new WXchatListener() {
            @Override
            public void onFailed(Exception e) {
                showToast(e.getMessage(), Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(String result) {
                showToast(result, Toast.LENGTH_SHORT);
            }

            @Override
            public void toShare(IWXAPI api) {
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = shareConfig.getUrl();
                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = shareConfig.getTitle();
                msg.description = shareConfig.getDescription();
                // If the icon has not loaded, the app logo is decoded once and stored in the
                // field, so later shares reuse it.
                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.file_logo);
                }
                msg.setThumbImage(bitmap);
                final SendMessageToWX.Req req = new SendMessageToWX.Req();
                // transaction is a tag that the SDK returns with its response, so a reply can be
                // matched to this request.
                req.transaction = "supplier";
                req.message = msg;
                req.scene = scene;
                // 调用api接口，发送数据到微信
                api.sendReq(req);
            }
        });
    }

    public void shareToQQ(int position) {

    }

    @Override
    public int thisLayoutResourceId() {
        return R.layout.fragment_my;
    }
}
