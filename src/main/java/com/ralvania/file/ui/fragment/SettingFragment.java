/*
 * Settings screen that opens the agreement and privacy pages, clears all app data after two
 * confirmations, and handles logout and account deletion. Logout and deletion each post to the
 * server. On success they wipe the stored uid and token and call loginSkip, which logs in again by
 * device id and posts a LoginEvent. onEvent responds to that event by rerunning initData, which
 * shows the logout and delete entries only while ZipApplication reports a logged-in user.
 */
package com.ralvania.file.ui.fragment;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvania.file.R;
import com.ralvania.file.ZipApplication;
import com.ralvania.file.bean.UserrModel;
import com.ralvania.file.dialog.AgainCancelPrivacyDialog;
import com.ralvania.file.dialog.CancelPrivacyDialog;
import com.ralvania.file.dialog.DestroyUserDialog;
import com.thl.framework.event.LoginEvent;
import com.thl.thl_advertlibrary.activity.Fhad_WebPageActivity;
import com.thl.utils.DeviceUtil;
import com.thl.utils.PackageUtil;
import com.thl.zipframe.FrameApplication;
import com.thl.zipframe.base.BaseAppFragment;
import com.thl.zipframe.bean.vip.BaseCallBack;
import com.thl.zipframe.bean.vip.BaseVipModel;
import com.thl.zipframe.bean.vip.HttpVipMethodUtils;
import com.thl.zipframe.bean.vip.UserVipModel;
import com.thl.zipframe.config.AppConfig;
import com.thl.zipframe.config.PreferenceConfig;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.PostFormBuilder;

import org.greenrobot.eventbus.EventBus;

public class SettingFragment extends BaseAppFragment {

    private TextView tv_login_out;
    private LinearLayout ll_destroy_user;

    @Override
    public void initializeView() {
        super.initPubTitleBar("设置", true);
        // The fragment itself receives all five of these clicks in onClick.
        rootView.findViewById(R.id.ll_user_agreement).setOnClickListener(this);
        rootView.findViewById(R.id.ll_private).setOnClickListener(this);
        rootView.findViewById(R.id.ll_cancel_secret_privacy).setOnClickListener(this);

        tv_login_out = rootView.findViewById(R.id.tv_login_out);
        ll_destroy_user = rootView.findViewById(R.id.ll_destroy_user);
        tv_login_out.setOnClickListener(this);
        ll_destroy_user.setOnClickListener(this);
    }

    @Override
    public int thisLayoutResourceId() {
        return R.layout.fragment_setting;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_user_agreement:
                Fhad_WebPageActivity.openActivity(getContext(), AppConfig.url_agreement, "用户协议");
                break;
            case R.id.ll_private:
                Fhad_WebPageActivity.openActivity(getContext(), AppConfig.url_private, "隐私政策");
                break;
            case R.id.ll_cancel_secret_privacy:
                // Clearing data needs two confirmations: the first dialog's doSure opens a second
                // dialog, and only that dialog's doSure calls doCancelPrivacy.
                new CancelPrivacyDialog(getContext(), new CancelPrivacyDialog.CancelPrivacyListener() {
                    @Override
                    public void doSure() {
                        new AgainCancelPrivacyDialog(getContext(), new AgainCancelPrivacyDialog.AgainCancelPrivacyListener() {
                            @Override
                            public void doSure() {
                                doCancelPrivacy();
                            }
                        }).show();
                    }
                }).show();
                break;
            case R.id.tv_login_out:
                loginOut();
                break;
            case R.id.ll_destroy_user:
                new DestroyUserDialog(getContext(), new DestroyUserDialog.DestroyUserListener() {
                    @Override
                    public void doDestroyUser() {
                        destroyUser();
                    }
                }).show();
                break;
            default:
                break;
        }
    }

    //清除应用用户数据，成功后退出APP
    private void doCancelPrivacy() {
        // clearApplicationUserData returns false when the system does not clear the data; in that
        // case this method only logs and the app keeps running.
        ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        boolean isClearUserData = am.clearApplicationUserData();
        Log.i("xxx", "Couldnt clear application user data res:" + isClearUserData);
        if (!isClearUserData) {
            Log.i("xxx", "Couldnt clear application user data for package:" + PackageUtil.getPackageName(getContext()));
        } else {
            Toast.makeText(getContext(), "已清除用户数据", Toast.LENGTH_SHORT).show();
            // On success the activity is finished and the process ends, so nothing keeps running
            // on the wiped data.
            getSumContext().finish();
            System.exit(0);
        }
    }


    public void destroyUser() {
        // Posts to /api/cancel with the shared header info. The local login state is cleared only
        // in success, so after a failed request it stays as it was.
        String url = HttpVipMethodUtils.GENERAL_HOST + "/api/cancel";
        PostFormBuilder builderMore = OkHttpUtils.post()
                .url(url);
        builderMore = HttpVipMethodUtils.addHeaderInfo(builderMore);
        builderMore.build().execute(new BaseCallBack<BaseVipModel<Object>>() {

            @Override
            public void success(BaseVipModel<Object> userVip) {
                // Local state is reset before loginSkip, so the new device login replaces the
                // cleared uid and token.
                FrameApplication.mContext.setLoginOut();
                PreferenceConfig.setKeyValue("uid_of_login", "");
                PreferenceConfig.setKeyValue("token_of_login", "");
                loginSkip();
            }
        });
    }


    public void loginOut() {
        // Same flow as destroyUser, but against /api/logout and with a different response type.
        String url = HttpVipMethodUtils.GENERAL_HOST + "/api/logout";
        PostFormBuilder builderMore = OkHttpUtils.post()
                .url(url);
        builderMore = HttpVipMethodUtils.addHeaderInfo(builderMore);
        builderMore.build().execute(new BaseCallBack<BaseVipModel<UserVipModel>>() {

            @Override
            public void success(BaseVipModel<UserVipModel> userVip) {
                FrameApplication.mContext.setLoginOut();
                PreferenceConfig.setKeyValue("uid_of_login", "");
                PreferenceConfig.setKeyValue("token_of_login", "");
                loginSkip();
            }
        });
    }

    public void loginSkip() {
        String device_id = DeviceUtil.getDeviceId(getContext());
        // Falls back to a random number string such as "0.5273...", so device_id is never sent
        // empty.
        if (TextUtils.isEmpty(device_id)) {//No permission defined or 没有获取到正确的Device_id
            device_id = "" + Math.random();
        }
        String url = HttpVipMethodUtils.GENERAL_HOST + "/api/login";
        PostFormBuilder builderMore = OkHttpUtils.post()
                .url(url)
                .addParams("device_type", "1")
                .addParams("device_id", device_id);
        builderMore = HttpVipMethodUtils.addHeaderInfo(builderMore);
        builderMore.build().execute(new BaseCallBack<BaseVipModel<UserrModel>>() {

            @Override
            public void success(BaseVipModel<UserrModel> userVip) {
                UserrModel userBean = userVip.getData();
                // Stores the new session's token and uid in place of the blanks written by
                // loginOut or destroyUser, then posts LoginEvent(false) so listeners such as
                // onEvent refresh.
                PreferenceConfig.setKeyValue("token_of_login", userBean.getToken());
                PreferenceConfig.setKeyValue("uid_of_login", userBean.getUser_id());
                EventBus.getDefault().post(new LoginEvent(false));
            }
        });
    }

    @Override
    public void initData() {
        // The logout and delete entries are shown or hidden together, based on the application's
        // login flag.
        if (ZipApplication.mContext.isLogin()) {
            tv_login_out.setVisibility(View.VISIBLE);
            ll_destroy_user.setVisibility(View.VISIBLE);
        } else {
            tv_login_out.setVisibility(View.GONE);
            ll_destroy_user.setVisibility(View.GONE);
        }
    }

    @Override
    public void onEvent(LoginEvent event) {
        // Rerunning initData keeps the logout and delete entries in step with the login state
        // after each LoginEvent, including the one loginSkip posts.
        super.onEvent(event);
        initData();
    }
}
