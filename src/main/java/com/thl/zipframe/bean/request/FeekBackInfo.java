/*
 * Carries one user feedback submission: app version code, user id, app name, contact email, key
 * point and detailed description. Each member is a plain getter or setter.
 */
package com.thl.zipframe.bean.request;

public class FeekBackInfo {
    private int F_VersionCode;//app版本等级
    private String F_UserId;
    private String F_AppName;
    private String F_Email;//联系方式
    private String F_Advice;//消息关键点
    private String F_Description;//反馈详细描述

    /**
     * F_VersionCode is an int, so a report built without setting it carries 0, not null like the
     * string fields.
     */
    public int getF_VersionCode() {
        return F_VersionCode;
    }

    public void setF_VersionCode(int f_VersionCode) {
        F_VersionCode = f_VersionCode;
    }

    public String getF_UserId() {
        return F_UserId;
    }

    public void setF_UserId(String f_UserId) {
        F_UserId = f_UserId;
    }

    public String getF_AppName() {
        return F_AppName;
    }

    public void setF_AppName(String f_AppName) {
        F_AppName = f_AppName;
    }

    public String getF_Email() {
        return F_Email;
    }

    public void setF_Email(String f_Email) {
        F_Email = f_Email;
    }

    public String getF_Advice() {
        return F_Advice;
    }

    public void setF_Advice(String f_Advice) {
        F_Advice = f_Advice;
    }

    public String getF_Description() {
        return F_Description;
    }

    public void setF_Description(String f_Description) {
        F_Description = f_Description;
    }
}
