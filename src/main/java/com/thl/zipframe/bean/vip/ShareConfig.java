/*
 * Read-only share settings: the switch flag plus the icon, link, title and description used for a
 * share. Nothing in this class interprets the flag; callers compare it with 0 themselves.
 */
package com.thl.zipframe.bean.vip;

/**
 * 分享配置（/api/shareConfig），is_switch 非 0 时显示分享
 */
public class ShareConfig {

    private int is_switch;
    private String icon;
    private String url;
    private String title;
    private String description;

    public int getIs_switch() {
        return is_switch;
    }

    public String getIcon() {
        return icon;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
