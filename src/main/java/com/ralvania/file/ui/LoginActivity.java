/*
 * Offers QQ and WeChat sign-in once the user ticks the agreement checkbox. A successful
 * third-party login sends the provider tag, open id, avatar URL and nickname to
 * HttpVipMethodUtils.userBinder with the shared callBack. That callback records the login, posts a
 * LoginEvent and closes the screen. The agreement links open web pages, and the back and skip
 * views just finish.
 */
package com.ralvania.file.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralvania.file.R;
import com.thl.framework.event.LoginEvent;
import com.thl.framework.statusbar.StatusBarTransluteUtils;
import com.thl.tencentutils.QQUserInfo;
import com.thl.tencentutils.TencentHelper;
import com.thl.tencentutils.TencentListener;
import com.thl.thl_advertlibrary.activity.Fhad_WebPageActivity;
import com.thl.wechatutils.WXchatListener;
import com.thl.wechatutils.WechatHelper;
import com.thl.wechatutils.bean.WXUserInfo;
import com.thl.zipframe.FrameApplication;
import com.thl.zipframe.base.BaseAppActivity;
import com.thl.zipframe.bean.vip.BaseCallBack;
import com.thl.zipframe.bean.vip.BaseVipModel;
import com.thl.zipframe.bean.vip.HttpVipMethodUtils;
import com.thl.zipframe.bean.vip.UserVipModel;
import com.thl.zipframe.config.AppConfig;
import com.thl.zipframe.config.PreferenceConfig;

import org.greenrobot.eventbus.EventBus;

public class LoginActivity extends BaseAppActivity implements View.OnClickListener{
    ImageView iv_choice;
    /**
     * Agreement checkbox state; it starts false, so both login buttons only show the reminder
     * toast until the user taps iv_choice.
     */
    boolean isChoice = false;
    /**
     * Lets the anonymous listeners use the activity as a context and call showToast on it.
     */
    BaseAppActivity activity;
    BaseCallBack callBack;
    @Override
    public int thisLayoutResourceId() {
        return R.layout.activity_login;
    }

    @Override
    public void initializeView() {
        StatusBarTransluteUtils.newInstance(this)
                .setStatusBarTransparent()
                .setTextBlack(true);
        activity = this;
        findViewById(R.id.iv_back).setOnClickListener(view -> finish());
        findViewById(R.id.ll_wx_login).setOnClickListener(this);
        findViewById(R.id.ll_qq_login).setOnClickListener(this);
        findViewById(R.id.tv_private).setOnClickListener(this);
        findViewById(R.id.tv_user_agreement).setOnClickListener(this);
        // Shared by both providers. It stores the server's user data together with the uid already
        // held in preferences, then finishes, so the screen closes only after the server accepts
        // the binding.
        callBack = new BaseCallBack<BaseVipModel<UserVipModel>>() {
            @Override
            public void success(BaseVipModel<UserVipModel> model) {
                String userId = PreferenceConfig.getKeyValue("uid_of_login", String.class);
                UserVipModel data = model.getData();
                data.setUser_id(userId);
                FrameApplication.mContext.setLoginIn(data);
                // 用户登录成功
                EventBus.getDefault().post(new LoginEvent(true));
                finish();
            }
        };
        iv_choice = findViewById(R.id.iv_choice);
        // Draws the initial unchecked icon before any tap.
        showChoiceView();
        iv_choice.setOnClickListener(view -> {
            // Same as isChoice = !isChoice: each tap flips the state and the icon is redrawn.
            isChoice = !isChoice ? true : false;
            showChoiceView();
        });
        findViewById(R.id.tv_skip).setOnClickListener((View view) -> {
            finish();
        });


    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.ll_qq_login:
                // Both login buttons refuse to start until the checkbox is ticked.
                if(!isChoice){
                    Toast.makeText(activity, "请阅读并同意用户协议和隐私协议内容", Toast.LENGTH_SHORT).show();
                    return;
                }
                TencentHelper.toTencentlogin(activity, new TencentListener() {
                    @Override
                    public void onLoginSuccess(QQUserInfo userInfo, String openId) {
                        // The "qq" tag, open id, avatar URL and nickname go to the server; the
                        // screen stays open until callBack reports success.
                        HttpVipMethodUtils.userBinder("qq", openId, userInfo.getFigureurl_qq_1(),userInfo.getNickname(),"",callBack);
                    }

                    @Override
                    public void onFailed(Exception e) {
                        // Provider errors appear as a short toast with the exception message, and
                        // the screen stays open.
                        activity.showToast(e.getMessage(), Toast.LENGTH_SHORT);
                    }
                });
                break;
            case R.id.ll_wx_login:
                if(!isChoice){
                    Toast.makeText(activity, "请阅读并同意用户协议和隐私协议内容", Toast.LENGTH_SHORT).show();
                    return;
                }
                // WeChat login is given the platform FragmentManager from getFragmentManager, not
                // a support one.
                WechatHelper.toWechatlogin(activity.getFragmentManager(),new WXchatListener() {
                    @Override
                    public void onFailed(Exception e) {
                        activity.showToast(e.getMessage(), Toast.LENGTH_SHORT);
                    }

                    @Override
                    public void onLoginSuccess(WXUserInfo userInfo) {
                        HttpVipMethodUtils.userBinder("wx", userInfo.getOpenid(), userInfo.getHeadimgurl(),userInfo.getNickname(),"",callBack);
                    }
                });
                break;

            case R.id.tv_private:
                Fhad_WebPageActivity.openActivity(activity, AppConfig.url_private, "隐私协议");
                break;
            case R.id.tv_user_agreement:
                Fhad_WebPageActivity.openActivity(activity, AppConfig.url_agreement, "用户协议");
                break;
            default:
                break;
        }
    }
    /**
     * Shows the selected icon when isChoice is true and the plain icon otherwise.
     */
    private void showChoiceView() {
        if (isChoice) {
            iv_choice.setImageResource(R.mipmap.icon_check_select_status);
        } else {
            iv_choice.setImageResource(R.mipmap.icon_check_select);
        }
    }
}
