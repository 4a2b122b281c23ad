/*
 * Holds one app update record with getters and a few setters, and renders it as JSON-style text
 * for display or logging.
 */
package com.ralvania.file.retrofit.http.download;

public class VersionInfo {
    private String Md5;



    private String Version;//版本描述
    private int IsUpdate;//是否更新
    private String Description;//更新描述
    private String VersionTime;//版本时间
    private int IsOut;
    private int VersionCode;//版本Code
    private String AppUrl;//下载链接
    private String MarketPackages;//跳转市场的包名

    public String getMd5() {
        return Md5;
    }

    public void setMd5(String md5) {
        Md5 = md5;
    }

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

    public int getIsUpdate() {
        return IsUpdate;
    }

    public void setIsUpdate(int isUpdate) {
        IsUpdate = isUpdate;
    }

    public void setMarketPackages(String marketPackages) {
        MarketPackages = marketPackages;
    }


    /**
     * Builds the text by hand: string fields are wrapped in quotes and int fields are not, values
     * are inserted without escaping, and a null string field appears as the quoted word null. For
     * example, Version "1.2" and IsUpdate 1 produce {"Version":"1.2","IsUpdate":1, and so on.
     */
    @Override
    public String toString() {
        return "{" +
                "\"Version\":\"" + Version + "\"" + "," +
                "\"IsUpdate\":" + IsUpdate + "," +
                "\"Description\":\"" + Description + "\"" + "," +
                "\"VersionTime\":\"" + VersionTime + "\"" + "," +
                "\"IsOut\":" + IsOut + "," +
                "\"VersionCode\":" + VersionCode + "," +
                "\"AppUrl\":\"" + AppUrl + "\"" + "," +
                "\"MarketPackages\":\"" + MarketPackages + "\"" + "," +
                "\"Md5\":\"" + Md5 + "\"" +
                "}";
    }
}
