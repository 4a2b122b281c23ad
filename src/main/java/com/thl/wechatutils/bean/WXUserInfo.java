/*
 * Carries the openid, nickname and head image link of the user info reply, in fields named after
 * its keys, with getters only.
 */
package com.thl.wechatutils.bean;

/**
 * WeChat's sns/userinfo reply.
 */
public class WXUserInfo {
    private String openid;
    private String nickname;
    private String headimgurl;

    public String getOpenid() {
        return openid;
    }

    public String getNickname() {
        return nickname;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }
}
