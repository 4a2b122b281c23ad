package com.thl.thl_advertlibrary.network.bean;

import org.litepal.crud.LitePalSupport;

import java.io.Serializable;

/**
 * One advert of the server's list, kept in LitePal until the next list replaces it.
 * advert_type: 0 网页, 4 图片, 6 广点通, 9 穿山甲 (param_0 应用id, param_1 代码位id);
 * for the own types param_0 is the picture and param_1 the link.
 */
public class AdvertModel extends LitePalSupport implements Serializable {
    /**
     * Passed to the show, click and error records.
     */
    private String advert_id;
    //广告位置，如 open、banner、Lock
    private String advert_location;
    private String advert_title;
    /**
     * The shown code only tests for 9 (穿山甲); every other value is shown as an own picture.
     */
    private int advert_type;
    private String advert_param_0;
    private String advert_param_1;
    private String advert_param_2;
    private String advert_param_3;
    //1 开启，0 关闭
    private int is_open;
    private int width;
    private int height;

    public String getAdvert_id() {
        return advert_id;
    }

    public String getAdvert_title() {
        return advert_title;
    }

    public int getAdvert_type() {
        return advert_type;
    }

    public String getAdvert_param_0() {
        return advert_param_0;
    }

    public String getAdvert_param_1() {
        return advert_param_1;
    }

    public String getAdvert_param_2() {
        return advert_param_2;
    }

    public String getAdvert_param_3() {
        return advert_param_3;
    }

    public int getIs_open() {
        return is_open;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
