/*
 * LitePal row for the current user. Only user_id has a setter; every other field is read-only and
 * filled from the reply. Login type, status code and expiry are kept raw, and nothing here turns
 * them into a guest flag, a VIP flag or a date.
 */
package com.thl.zipframe.bean.vip;

import org.litepal.crud.LitePalSupport;

/**
 * 当前用户（/api/baseInfo）
 */
public class UserVipModel extends LitePalSupport {

    private String user_id;
    private String nickname;
    private String avatar;
    /**
     * "skip" 为游客
     */
    private String login_type;
    /**
     * 2 为会员
     */
    private int status;
    /**
     * 会员到期时间 yyyy-MM-dd HH:mm:ss
     */
    private String vip_expire_date;

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getLogin_type() {
        return login_type;
    }

    public int getStatus() {
        return status;
    }

    public String getVip_expire_date() {
        return vip_expire_date;
    }
}
