/*
 * Read-only VIP plan with its id, title and price, all kept as text. Being Serializable, a chosen
 * plan can be put into a Bundle.
 */
package com.thl.zipframe.bean.vip;

import java.io.Serializable;

/**
 * 会员套餐（/api/getConfig）
 */
public class VipConfig implements Serializable {

    private String config_id;
    private String title;
    private String price;

    public String getConfig_id() {
        return config_id;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }
}
