package com.thl.wechatutils;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.thl.wechatutils.bean.WXUserInfo;

/**
 * Each caller overrides the callbacks of its own request (login, share or pay).
 */
public abstract class WXchatListener {
    /**
     * The only callback that must be implemented. It also reports that WeChat is not installed.
     */
    public abstract void onFailed(Exception e);

    public void onSuccess(String result) {
    }

    public void onLoginSuccess(WXUserInfo userInfo) {
    }

    /**
     * Share: the caller builds its message and sends it through api.
     */
    public void toShare(IWXAPI api) {
    }
}
