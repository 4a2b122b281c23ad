/*
 * Turns the result a WeChat SDK callback posts as a message into calls on the shared
 * WechatHelper.listener, and closes the activity that received the callback. handleMessage maps
 * the response type and error code to a message. Success goes to onSuccess, everything else to
 * onFailed. A successful login instead starts a two-request chain: getWxUserToken trades the auth
 * code for an access token, then getWxUserInfo fetches the profile and ends in onLoginSuccess. The
 * activity is finished before that chain completes, so login results always arrive later through
 * the listener.
 */
package com.thl.wechatutils;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.thl.wechatutils.bean.WXAccessTokenEntity;
import com.thl.wechatutils.bean.WXBaseRespEntity;
import com.thl.wechatutils.bean.WXUserInfo;
import com.thl.wechatutils.utils.HttpUtils;

import java.lang.ref.WeakReference;

public class WXResultHandler extends Handler {

    /**
     * Held weakly so a queued message does not keep the finished activity alive; once it is
     * collected, handleMessage drops the message.
     */
    private WeakReference<Activity> reference;

    public WXResultHandler(Activity activity) {
        reference = new WeakReference<>(activity);
    }

    /**
     * 处理微信回调，按类型和错误码通知 listener，并关闭当前页面
     *
     * @param msg 微信信息
     */
    @Override
    public void handleMessage(Message msg) {
        if (!(msg.obj instanceof BaseResp))
            return;
        Activity mActivity = reference.get();
        if (mActivity == null)
            return;

        // Without a listener nobody can receive the outcome, so the activity is left open and
        // nothing is reported.
        if (WechatHelper.listener == null)
            return;

        BaseResp resp = (BaseResp) msg.obj;
        String type;

        // The type word is prefixed to most messages below; unlisted types give an empty prefix,
        // so only the status word remains.
        switch (resp.getType()) {
            case ConstantsAPI.COMMAND_SENDAUTH:
                type = "登录";
                break;
            case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                type = "分享";
                break;
            case ConstantsAPI.COMMAND_PAY_BY_WX:
                type = "支付";
                break;
            default:
                type = "";
                break;
        }

        String errMsg = "该设备不支持此操作！";

        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_COMM: {
                errMsg = "该设备不支持此操作！";
            }
            break;

            case BaseResp.ErrCode.ERR_USER_CANCEL: {
                errMsg = type + "取消！";
            }
            break;

            case BaseResp.ErrCode.ERR_SENT_FAILED: {
                errMsg = type + "失败！";
            }
            break;

            case BaseResp.ErrCode.ERR_AUTH_DENIED: {
                errMsg = type + "被拒绝！";
            }
            break;

            case BaseResp.ErrCode.ERR_UNSUPPORT: {
                errMsg = "该设备不支持此操作！";
            }
            break;

            case BaseResp.ErrCode.ERR_OK: {
                errMsg = type + "成功！";

                // Login success reports nothing yet: the auth code is read by serializing the
                // response to JSON and parsing it as WXBaseRespEntity, which avoids casting to a
                // concrete response class.
                if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
                    String respJson = new Gson().toJson(resp);
                    WXBaseRespEntity wxBaseRespEntity = new Gson().fromJson(respJson, WXBaseRespEntity.class);

                    getWxUserToken(mActivity.getString(R.string.WxAppId), mActivity.getString(R.string.WxAppSecret), wxBaseRespEntity.getCode());
                    mActivity.finish();
                    return;
                }

                WechatHelper.listener.onSuccess(errMsg);
                mActivity.finish();
                return;
            }

            default: {
                errMsg = type + "异常！";
            }
            break;
        }

        // A user cancel is reported without the error code; every other failure appends it, e.g.
        // an unlisted code 7 with a share gives "分享异常！错误码：7".
        String finalErrMsg = resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL ? errMsg : errMsg + "错误码：" + resp.errCode;
        WechatHelper.listener.onFailed(new Exception(finalErrMsg));
        mActivity.finish();
    }

    /**
     * 获取微信登录token的回调接口
     **/
    public void getWxUserToken(final String APP_ID, final String APP_SECRET, final String CODE) {
        // The app id, secret and code are concatenated as-is, with no URL encoding.
        String url = "https://api.weixin.qq.com/sns/oauth2/access_token?grant_type=authorization_code&appid=" + APP_ID + "&secret=" + APP_SECRET + "&code=" + CODE;
        HttpUtils.doGetAsyn(url, new HttpUtils.CallBack() {
            @Override
            public void onRequestComplete(String result) {
                WXAccessTokenEntity wxAccessTokenEntity = result == null ? null : new Gson().fromJson(result, WXAccessTokenEntity.class);
                // Both a failed request (null result) and a JSON reply without an access token
                // count as login failure.
                if (wxAccessTokenEntity == null || wxAccessTokenEntity.getAccess_token() == null) {
                    WechatHelper.listener.onFailed(new Exception("登录失败！"));
                    return;
                }
                getWxUserInfo(wxAccessTokenEntity.getAccess_token(),
                        wxAccessTokenEntity.getOpenid());
            }
        });
    }


    /**
     * 获取微信用户信息的回调接口
     **/
    public void getWxUserInfo(String access_token, final String openId) {
        String url = "https://api.weixin.qq.com/sns/userinfo?access_token=" + access_token + "&openid=" + openId;
        HttpUtils.doGetAsyn(url, new HttpUtils.CallBack() {
            @Override
            public void onRequestComplete(String result) {
                JsonObject json = result == null ? null : new Gson().fromJson(result, JsonObject.class);
                // The userinfo endpoint signals errors with an errcode field, so its presence
                // means failure even when the JSON parsed.
                if (json == null || json.has("errcode")) {
                    WechatHelper.listener.onFailed(new Exception("登录失败！"));
                    return;
                }
                WXUserInfo wxUserInfo = new Gson().fromJson(json, WXUserInfo.class);
                WechatHelper.listener.onLoginSuccess(wxUserInfo);
            }
        });
    }

}
