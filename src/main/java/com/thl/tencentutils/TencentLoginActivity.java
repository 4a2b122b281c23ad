/*
 * Runs a QQ login and reports the outcome through TencentHelper.listener, always finishing the
 * activity afterwards. onCreate starts the login. The SDK calls onComplete with a JSON token
 * response, which is stored on the Tencent instance and then used to request the user profile. The
 * profile callbacks post a message to MyHandler: what 0 carries the profile JSON, 1 a UiError and
 * 2 a cancel. handleMessage turns it into a QQUserInfo, or into an Exception for onFailed, and
 * then closes the activity.
 */
package com.thl.tencentutils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class TencentLoginActivity extends BaseTencentActivity {
    private MyHandler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // tencent is null when the base class found no listener and already called finish.
        if (tencent != null) {
            if (!tencent.isSessionValid()) {
                tencent.login(this, "all", this);
            } else {
                // A still valid session is logged out first, so the user always goes through a
                // fresh login.
                tencent.logout(this);
                tencent.login(this, "all", this);
            }
        }
        // The handler is made after login is started, but SDK results arrive only through later
        // callbacks, so mHandler is set by then.
        mHandler = new MyHandler(this);
    }

    @Override
    public void onError(UiError uiError) {
        super.onError(uiError);
        // Login errors and cancels end here at once; only a successful login goes on to the
        // profile request.
        TencentHelper.listener.onFailed(new Exception("qq登录失败，错误码：" + uiError.errorCode + "," + uiError.errorMessage));
        finish();
    }

    @Override
    public void onCancel() {
        super.onCancel();
        TencentHelper.listener.onFailed(new Exception("qq登录取消！"));
        finish();
    }

    @Override
    public void onComplete(Object response) {
        super.onComplete(response);
        try {
            // getString throws JSONException when a key is absent, so a missing token, expiry or
            // openid is reported through the catch block below.
            JSONObject jsonObject = new JSONObject(response.toString());
            String access_token = jsonObject.getString("access_token");
            String expires_in = jsonObject.getString("expires_in");
            String openId = jsonObject.getString("openid");
            // The values are stored only if all three are non-empty; otherwise the profile request
            // below still runs with whatever token the SDK already holds.
            if (!TextUtils.isEmpty(access_token) && !TextUtils.isEmpty(expires_in)
                    && !TextUtils.isEmpty(openId)) {
                tencent.setAccessToken(access_token, expires_in);
                tencent.setOpenId(openId);
            }

            // The profile callbacks post to mHandler instead of handling the result directly, so
            // the work runs on the handler's thread.
            UserInfo userInfo = new UserInfo(this, tencent.getQQToken());
            userInfo.getUserInfo(new IUiListener() {

                @Override
                public void onError(UiError error) {
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = error;
                    mHandler.sendMessage(msg);
                }

                @Override
                public void onComplete(Object response) {
                    Message msg = new Message();
                    msg.obj = response;
                    msg.what = 0;
                    mHandler.sendMessage(msg);
                }

                @Override
                public void onCancel() {
                    Message msg = new Message();
                    msg.what = 2;
                    mHandler.sendMessage(msg);

                }

                @Override
                public void onWarning(int code) {

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            TencentHelper.listener.onFailed(e);
            finish();
        }
    }

    /**
     * Bound to the looper of the thread that built it in onCreate. It holds the activity weakly so
     * a pending message cannot keep a destroyed activity alive; if the activity is gone, the
     * message is dropped and the listener is not called.
     */
    private static class MyHandler extends Handler {
        private WeakReference<TencentLoginActivity> reference;

        public MyHandler(TencentLoginActivity activity) {
            reference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            TencentLoginActivity activity = reference.get();
            if (activity == null) {
                return;
            }


            if (msg.what == 0) {
                try {
                    // Every field is required: a missing key, or a non-numeric is_lost or ret,
                    // throws and goes to onFailed instead of onLoginSuccess.
                    JSONObject response = new JSONObject(msg.obj.toString());
                    QQUserInfo userInfo = new QQUserInfo();
                    userInfo.setCity( response.getString("city"));
                    userInfo.setProvince(response.getString("province"));
                    userInfo.setGender( response.getString("gender"));
                    userInfo.setNickname(response.getString("nickname"));
                    userInfo.setIs_lost(response.getInt("is_lost"));
                    userInfo.setFigureurl( response.getString("figureurl"));
                    userInfo.setFigureurl_1( response.getString("figureurl_1"));
                    userInfo.setFigureurl_2(response.getString("figureurl_2"));
                    userInfo.setFigureurl_qq_2(response.getString("figureurl_qq_2"));
                    userInfo.setFigureurl_qq_1(response.getString("figureurl_qq_1"));
                    userInfo.setLevel(response.getString("level"));
                    userInfo.setMsg( response.getString("msg"));
                    userInfo.setVip(response.getString("vip"));
                    userInfo.setRet(response.getInt("ret"));
                    userInfo.setIs_yellow_year_vip(response.getString("is_yellow_year_vip"));
                    userInfo.setYellow_vip_level(response.getString("yellow_vip_level"));
                    userInfo.setIs_yellow_vip(response.getString("is_yellow_vip"));
                    TencentHelper.listener.onLoginSuccess(userInfo, activity.tencent.getOpenId());
                } catch (JSONException e) {
                    e.printStackTrace();
                    TencentHelper.listener.onFailed(e);
                }
            } else if (msg.what == 1) {
                UiError error = (UiError) msg.obj;
                TencentHelper.listener.onFailed(new Exception("qq登录失败，错误码：" + error.errorCode + "," + error.errorMessage));

            } else if (msg.what == 2) {
                TencentHelper.listener.onFailed(new Exception("qq登录取消"));
            }
            // Runs for every message code that reaches this point, including codes other than 0, 1
            // and 2.
            activity.finish();
        }
    }
}
