/*
 * Carries a user's profile and account links (mobile, WeChat, unionid, social ids, location,
 * language) together with app name, channel and version code. toString turns these into a
 * single-quoted key/value text. addKeyValue writes each pair and turns a missing value into an
 * empty quoted one. The getters and setters only store and return fields, so the text reflects
 * whatever was set before toString is called.
 */
package com.thl.zipframe.bean.request;

import android.text.TextUtils;

public class UserPostInfo {
    private String F_HeadIcon ;
    private String F_Mobile ;
    private String F_WeChat ;
    private String F_Unionid ;
    private String F_RealName ;
    private String F_InfoId ;
    private String F_Gender ;
    private String F_Channel ;
    private String F_Region ;
    private String F_Twitter ;
    private String F_OICQ ;
    private String F_AppName ;
    private String F_Province ;
    private String F_Google ;
    private String F_FaceBook ;
    private String F_City ;
    /**
     * This is the only non-string field. It defaults to 0 and is turned into text before it
     * reaches addKeyValue.
     */
    private int F_VersionCode ;
    private String F_Language ;
    private String F_MSN ;

    public String getF_InfoId() {
        return F_InfoId;
    }

    public void setF_InfoId(String f_InfoId) {
        F_InfoId = f_InfoId;
    }

    public String getF_AppName() {
        return F_AppName;
    }

    public void setF_AppName(String f_AppName) {
        F_AppName = f_AppName;
    }

    public int getF_VersionCode() {
        return F_VersionCode;
    }

    public void setF_VersionCode(int f_VersionCode) {
        F_VersionCode = f_VersionCode;
    }

    public String getF_Channel() {
        return F_Channel;
    }

    public void setF_Channel(String f_Channel) {
        F_Channel = f_Channel;
    }

    public String getF_RealName() {
        return F_RealName;
    }

    public void setF_RealName(String f_RealName) {
        F_RealName = f_RealName;
    }

    public String getF_Mobile() {
        return F_Mobile;
    }

    public void setF_Mobile(String f_Mobile) {
        F_Mobile = f_Mobile;
    }

    public String getF_OICQ() {
        return F_OICQ;
    }

    public void setF_OICQ(String f_OICQ) {
        F_OICQ = f_OICQ;
    }

    public String getF_WeChat() {
        return F_WeChat;
    }

    public void setF_WeChat(String f_WeChat) {
        F_WeChat = f_WeChat;
    }

    public String getF_MSN() {
        return F_MSN;
    }

    public void setF_MSN(String f_MSN) {
        F_MSN = f_MSN;
    }

    public String getF_FaceBook() {
        return F_FaceBook;
    }

    public void setF_FaceBook(String f_FaceBook) {
        F_FaceBook = f_FaceBook;
    }

    public String getF_Twitter() {
        return F_Twitter;
    }

    public void setF_Twitter(String f_Twitter) {
        F_Twitter = f_Twitter;
    }

    public String getF_Google() {
        return F_Google;
    }

    public void setF_Google(String f_Google) {
        F_Google = f_Google;
    }

    public String getF_Unionid() {
        return F_Unionid;
    }

    public void setF_Unionid(String f_Unionid) {
        F_Unionid = f_Unionid;
    }

    public String getF_HeadIcon() {
        return F_HeadIcon;
    }

    public void setF_HeadIcon(String f_HeadIcon) {
        F_HeadIcon = f_HeadIcon;
    }

    public String getF_Gender() {
        return F_Gender;
    }

    public void setF_Gender(String f_Gender) {
        F_Gender = f_Gender;
    }

    public String getF_Province() {
        return F_Province;
    }

    public void setF_Province(String f_Province) {
        F_Province = f_Province;
    }

    public String getF_City() {
        return F_City;
    }

    public void setF_City(String f_City) {
        F_City = f_City;
    }

    public String getF_Region() {
        return F_Region;
    }

    public void setF_Region(String f_Region) {
        F_Region = f_Region;
    }

    public String getF_Language() {
        return F_Language;
    }

    public void setF_Language(String f_Language) {
        F_Language = f_Language;
    }

    @Override
    public String toString() {
        // Builds the text in the fixed key order below, not in field declaration order. Each pair
        // comes from addKeyValue, separated by commas, inside braces.
        StringBuffer sb = new StringBuffer();
        // F_VersionCode + "" turns the int into text, so an unset code prints '0' and never ''.
        // Example: F_InfoId "7" with F_AppName null starts the output as
        // {'F_InfoId':'7','F_AppName':'','F_VersionCode':'0',...
        sb.append("{").append(addKeyValue("F_InfoId", F_InfoId)).append(",").append(addKeyValue("F_AppName", F_AppName)).append(",").append(addKeyValue("F_VersionCode", F_VersionCode + ""))
                .append(",").append(addKeyValue("F_Channel", F_Channel))
                .append(",").append(addKeyValue("F_RealName", F_RealName))
                .append(",").append(addKeyValue("F_Mobile", F_Mobile))
                .append(",").append(addKeyValue("F_WeChat", F_WeChat))
                .append(",").append(addKeyValue("F_MSN", F_MSN))
                .append(",").append(addKeyValue("F_FaceBook", F_FaceBook))
                .append(",").append(addKeyValue("F_Twitter", F_Twitter))
                .append(",").append(addKeyValue("F_Google", F_Google))
                .append(",").append(addKeyValue("F_Unionid", F_Unionid))
                .append(",").append(addKeyValue("F_HeadIcon", F_HeadIcon))
                .append(",").append(addKeyValue("F_Province", F_Province))
                .append(",").append(addKeyValue("F_City", F_City))
                .append(",").append(addKeyValue("F_Region", F_Region))
                .append(",").append(addKeyValue("F_Language", F_Language))
                .append(",").append(addKeyValue("F_OICQ", F_OICQ))
                .append("}");
        // Keys and values are inserted as they are. Nothing is escaped.
        return sb.toString();
    }

    /**
     * TextUtils.isEmpty is true for both null and "", so either becomes an empty quoted value. For
     * example, ("F_City", null) gives 'F_City':'', and ("F_City", "Wuhan") gives 'F_City':'Wuhan'.
     */
    private String addKeyValue(String key, String value) {
        if (TextUtils.isEmpty(value))
            return "'" + key + "':''";
        return "'" + key + "':'" + value + "'";
    }
}
