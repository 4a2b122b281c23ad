/*
 * Launches a WeChat mini program through the WeChat Open SDK, registered under appId; if WeChat is
 * not installed, it only shows a toast and sends nothing.
 */
package com.ralvania.file.utils;

import android.app.Activity;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WeChatUtils {

    /**
     * 打开微信小程序
     *
     * @param userName 小程序原始 id
     * @param path     小程序页面路径，空为首页
     */
    public static void toWxSmallProgram(Activity activity, String appId, String userName, String path) {
        IWXAPI api = WXAPIFactory.createWXAPI(activity, appId);
        if (!api.isWXAppInstalled()) {
            Toast.makeText(activity, "您还没有安装微信", Toast.LENGTH_SHORT).show();
            return;
        }
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = userName;
        req.path = path;
        // Always targets the released mini program, not a test or preview build.
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
        api.sendReq(req);
    }
}
