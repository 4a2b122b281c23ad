package com.thl.thl_advertlibrary.network.bean;

/**
 * The app settings of the advert server: advert free time (seconds), reward video cap and the
 * online service page.
 */
public class FreeTimeModel {
    /**
     * Seconds, while AdvertConfig.advertFreeTime is in milliseconds, so 30 here means 30000 there.
     */
    private int F_AdActiveSecond;
    private int F_ViewJLAdMax;
    private String custom_id;
    private String custom_nickname;
    private String custom_avatar;
    private String custom_img;
    private String custom_url;

    public int getF_AdActiveSecond() {
        return F_AdActiveSecond;
    }

    public int getF_ViewJLAdMax() {
        return F_ViewJLAdMax;
    }

    public String getCustom_id() {
        return custom_id;
    }

    public String getCustom_nickname() {
        return custom_nickname;
    }

    public String getCustom_avatar() {
        return custom_avatar;
    }

    public String getCustom_img() {
        return custom_img;
    }

    public String getCustom_url() {
        return custom_url;
    }
}
