/*
 * Offers two account actions, logout and account deletion, which post to /api/logout and
 * /api/cancel with the stored header info. Either success clears the login state and the stored
 * uid and token, starts a fresh device login through loginSkip, shows a toast and finishes.
 * loginSkip's reply stores the new token and uid and posts LoginEvent(false). Deletion runs only
 * after DestroyUserDialog calls back.
 */
package com.ralvania.file.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.ralvania.file.R;
import com.ralvania.file.bean.UserrModel;
import com.ralvania.file.dialog.DestroyUserDialog;
import com.thl.framework.event.LoginEvent;
import com.thl.utils.DeviceUtil;
import com.thl.zipframe.FrameApplication;
import com.thl.zipframe.base.BaseAppActivity;
import com.thl.zipframe.bean.vip.BaseCallBack;
import com.thl.zipframe.bean.vip.BaseVipModel;
import com.thl.zipframe.bean.vip.HttpVipMethodUtils;
import com.thl.zipframe.bean.vip.UserVipModel;
import com.thl.zipframe.config.PreferenceConfig;
import com.zhy.http.okhttp.OkHttpUtils;

import org.greenrobot.eventbus.EventBus;

public class LogoutActivity extends BaseAppActivity {
    @Override
    public int thisLayoutResourceId() {
        return R.layout.logout_activity;
    }


    @Override
    public void initializeView() {
        super.initPubTitleBar("设置", true);
        findViewById(R.id.tv_logout).setOnClickListener(this);
        findViewById(R.id.ll_destroy_user).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()){
            case R.id.ll_destroy_user:
                // Deletion needs confirmation: destroyUser runs only from the dialog's
                // doDestroyUser callback.
                new DestroyUserDialog(this, new DestroyUserDialog.DestroyUserListener() {
                    @Override
                    public void doDestroyUser() {
                        destroyUser();
                    }
                }).show();
                break;
            case R.id.tv_logout:
                loginOut();
                break;
        }
    }

    public void loginOut() {
        String url = HttpVipMethodUtils.GENERAL_HOST + "/api/logout";
        HttpVipMethodUtils.addHeaderInfo(OkHttpUtils.post().url(url))
                .build()
                .execute(new BaseCallBack<BaseVipModel<UserVipModel>>() {
                    @Override
                    public void success(BaseVipModel<UserVipModel> model) {
                        // The old uid and token are cleared before loginSkip, so only the values
                        // from the new device login remain once its reply arrives.
                        FrameApplication.mContext.setLoginOut();
                        PreferenceConfig.setKeyValue("uid_of_login", "");
                        PreferenceConfig.setKeyValue("token_of_login", "");
                        // The device login is only sent here; its reply comes back through a
                        // callback, possibly after finish() has closed this screen.
                        loginSkip();
                        Toast.makeText(LogoutActivity.this, "退出登录成功！", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
    }
    /**
     * Posts device_type "1" and a device id to /api/login and stores the returned token and uid.
     * If DeviceUtil returns null or an empty id, Math.random() turned into text is sent instead,
     * for example "0.4172...", so each such call uses a different id.
     */
    public void loginSkip(){
        String deviceId = DeviceUtil.getDeviceId(this);
        if(TextUtils.isEmpty(deviceId)){
            deviceId = Math.random()+"";
        }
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
                        // 用户登出成功
                        EventBus.getDefault().post(new LoginEvent(false));
                    }
                });
    }

    /**
     * Follows the same steps as loginOut, but posts to /api/cancel and shows the account-deletion
     * toast.
     */
    public void destroyUser() {
        String url = HttpVipMethodUtils.GENERAL_HOST + "/api/cancel";
        HttpVipMethodUtils.addHeaderInfo(OkHttpUtils.post().url(url))
                .build()
                .execute(new BaseCallBack<BaseVipModel<Object>>() {
                    @Override
                    public void success(BaseVipModel<Object> model) {
                        FrameApplication.mContext.setLoginOut();
                        PreferenceConfig.setKeyValue("uid_of_login", "");
                        PreferenceConfig.setKeyValue("token_of_login", "");
                        loginSkip();
                        Toast.makeText(LogoutActivity.this, "注销账号成功！", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
    }
}
