/*
 * Starts a WeChat login, share or pay request from any FragmentManager. Each entry point stores
 * the listener statically and adds a new WechatFragment carrying the request type, the pay order
 * and the listener. On its first onCreate the fragment builds an IWXAPI from the WxAppId string
 * resource and reports onFailed when WeChat isn't installed. Otherwise it registers the app id and
 * then sends an auth request, hands the api to the listener's toShare, or sends a PayReq built
 * from the order fields. The fragment then removes itself.
 */
package com.thl.wechatutils;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.thl.wechatutils.bean.WxPayInfo;

/**
 * WeChat login, share and pay through the OpenSDK. WeChat answers to WXResultHandler, which
 * reports to listener. The request runs in a headless fragment, which gives it the Activity.
 */
public class WechatHelper {
    /**
     * Holds only the most recent request's listener; starting another request replaces it, even
     * before the earlier one is answered.
     */
    public static WXchatListener listener;
    private static final int TYPE_LOGIN = 1;
    private static final int TYPE_SHARE = 2;
    private static final int TYPE_PAY = 5;

    public static void toWechatlogin(FragmentManager manager, WXchatListener wXchatListener) {
        request(manager, wXchatListener, TYPE_LOGIN, null);
    }

    public static void toWechatShare(FragmentManager manager, WXchatListener wXchatListener) {
        request(manager, wXchatListener, TYPE_SHARE, null);
    }

    public static void toWechatPay(FragmentManager manager, WxPayInfo payInfo, WXchatListener wXchatListener) {
        request(manager, wXchatListener, TYPE_PAY, payInfo);
    }

    private static void request(FragmentManager manager, WXchatListener wXchatListener, int type, WxPayInfo payInfo) {
        listener = wXchatListener;
        WechatFragment fragment = new WechatFragment();
        fragment.type = type;
        fragment.payInfo = payInfo;
        fragment.requestListener = wXchatListener;
        // commitAllowingStateLoss lets a request start even after the host has saved its state.
        // The tag is fixed, so concurrent requests share it.
        manager.beginTransaction().add(fragment, "WechatHelper").commitAllowingStateLoss();
    }

    public static class WechatFragment extends Fragment {
        int type;
        WxPayInfo payInfo;
        WXchatListener requestListener;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A fragment restored after the process was killed has lost its request.
            if (savedInstanceState == null) {
                send(getActivity());
            }
            // Removal runs whether or not the request was sent, so a restored fragment also goes
            // away; each fragment lives through a single onCreate.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }

        private void send(Activity activity) {
            String appId = activity.getString(R.string.WxAppId);
            IWXAPI api = WXAPIFactory.createWXAPI(activity, appId, true);
            if (!api.isWXAppInstalled()) {
                requestListener.onFailed(new Exception("您还没有安装微信"));
                return;
            }
            api.registerApp(appId);
            if (type == TYPE_LOGIN) {
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                // The package name goes out as the auth state, which WeChat returns with its
                // answer.
                req.state = activity.getPackageName();
                api.sendReq(req);
            } else if (type == TYPE_SHARE) {
                requestListener.toShare(api);
            } else {
                PayReq req = new PayReq();
                req.appId = payInfo.getAppid();
                req.partnerId = payInfo.getPartnerid();
                req.prepayId = payInfo.getPrepayid();
                req.nonceStr = payInfo.getNoncestr();
                req.timeStamp = payInfo.getTimestamp();
                req.packageValue = payInfo.getPackageValue();
                req.sign = payInfo.getSign();
                api.sendReq(req);
            }
        }
    }
}
