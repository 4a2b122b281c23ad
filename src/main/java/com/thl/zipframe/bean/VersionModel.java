/*
 * Carries app upgrade data: an update flag, checksum, version name, description, time, numeric
 * version code, download address and market packages.
 */
package com.thl.zipframe.bean;

/**
 * 注释: app升级model
 */
public class VersionModel {
    private int IsUpdate;//是否有最新版本情况
    private String Md5;
    private String Version;//最新版本号
    private String Description;//更新描述
    private String VersionTime;//更新时间
    private int VersionCode;//更新对应内部版本编号;比较用数字
    private String AppUrl;//下载地址
    private int IsOut;
    private String MarketPackages;

    public int getIsUpdate() {
        return IsUpdate;
    }

    public void setIsUpdate(int isUpdate) {
        IsUpdate = isUpdate;
    }

    public String getMd5() {
        return Md5;
    }

    public void setMd5(String md5) {
        Md5 = md5;
    }

    /**
     * Version, Description, VersionTime, VersionCode and AppUrl have getters but no setters. No
     * code in this class assigns them, so they keep their defaults (null, or 0 for VersionCode)
     * unless something outside fills the fields.
     */
    public String getVersion() {
        return Version;
    }

    public String getDescription() {
        return Description;
    }

    public String getVersionTime() {
        return VersionTime;
    }

    public int getVersionCode() {
        return VersionCode;
    }

    public String getAppUrl() {
        return AppUrl;
    }

    public String getMarketPackages() {
        return MarketPackages;
    }

    public void setMarketPackages(String marketPackages) {
        MarketPackages = marketPackages;
    }
}
