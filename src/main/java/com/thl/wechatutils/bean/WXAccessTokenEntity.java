/*
 * Holds the token and openid from the token reply, in fields named after its JSON keys, read
 * through getters only.
 */
package com.thl.wechatutils.bean;

/**
 * WeChat's sns/oauth2/access_token reply.
 */
public class WXAccessTokenEntity {
    private String access_token;
    private String openid;

    public String getAccess_token() {
        return access_token;
    }

    public String getOpenid() {
        return openid;
    }
}
