/*
 * Serializable data holder for one skin entry, with a title, three picture strings, a charge type,
 * an origin, a price and a selection flag. Because it extends BaseBean<SkinModel>, the inherited
 * constructor resolves entityClass to SkinModel. saveObject and getObject then persist all nine
 * declared fields under keys such as "SkinModel.price".
 */
package com.ralvania.file.bean;

import java.io.Serializable;

public class SkinModel extends BaseBean<SkinModel> implements Serializable {
    /**
     * Although it is UI selection state, this is a declared field, so saveObject stores it and
     * getObject restores it, defaulting to false.
     */
    private boolean check = false;//是否选择
    private String config_id;
    private String title;
    private String show_pic;
    private String dial_pic;
    private String hand_pic;
    /**
     * Restored by getObject with a default of 0 when nothing was saved.
     */
    private int charge_type;
    private String origin;
    /**
     * Held as a String, so getObject restores an empty string rather than null when no price was
     * stored.
     */
    private String price;//现价

    public SkinModel() {

    }

    /**
     * The argument order differs from the field order, with check passed last. A missing argument
     * leaves that field at its Java default.
     */
    public SkinModel(String config_id, String title, String show_pic, String dial_pic, String hand_pic, int charge_type, String origin, String price, boolean check) {
        this.config_id = config_id;
        this.title = title;
        this.show_pic = show_pic;
        this.dial_pic = dial_pic;
        this.hand_pic = hand_pic;
        this.charge_type = charge_type;
        this.origin = origin;
        this.price = price;
        this.check = check;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public String getConfig_id() {
        return config_id;
    }

    public void setConfig_id(String config_id) {
        this.config_id = config_id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getShow_pic() {
        return show_pic;
    }

    public void setShow_pic(String show_pic) {
        this.show_pic = show_pic;
    }

    public String getDial_pic() {
        return dial_pic;
    }

    public void setDial_pic(String dial_pic) {
        this.dial_pic = dial_pic;
    }

    public String getHand_pic() {
        return hand_pic;
    }

    public void setHand_pic(String hand_pic) {
        this.hand_pic = hand_pic;
    }

    public int getCharge_type() {
        return charge_type;
    }

    public void setCharge_type(int charge_type) {
        this.charge_type = charge_type;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    @Override
    public String toString() {
        // Leaves out check, so two models that differ only in selection print identically.
        return "SkinModel{" +
                "config_id='" + config_id + '\'' +
                ", title='" + title + '\'' +
                ", show_pic='" + show_pic + '\'' +
                ", dial_pic='" + dial_pic + '\'' +
                ", hand_pic='" + hand_pic + '\'' +
                ", charge_type=" + charge_type +
                ", origin='" + origin + '\'' +
                ", price='" + price + '\'' +
                '}';
    }
}
