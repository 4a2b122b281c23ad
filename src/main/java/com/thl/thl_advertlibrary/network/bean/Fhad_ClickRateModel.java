/*
 * Write-only record of one advert show or click, with no getters. Gson writes each field under its
 * own name, such as F_InfoId or F_Channel, so renaming a field changes the JSON key.
 */
package com.thl.thl_advertlibrary.network.bean;

/**
 * One show/click record, sent as Gson JSON.
 */
public class Fhad_ClickRateModel {
    private String F_CreateUserId;
    private String F_AppName;
    private int F_VersionCode;
    private String F_InfoId;
    private String F_Info1;
    private String F_Channel;

    public void setF_CreateUserId(String f_CreateUserId) {
        F_CreateUserId = f_CreateUserId;
    }

    public void setF_AppName(String f_AppName) {
        F_AppName = f_AppName;
    }

    public void setF_VersionCode(int f_VersionCode) {
        F_VersionCode = f_VersionCode;
    }

    public void setF_InfoId(String f_InfoId) {
        F_InfoId = f_InfoId;
    }

    public void setF_Info1(String f_Info1) {
        F_Info1 = f_Info1;
    }

    public void setF_Channel(String f_Channel) {
        F_Channel = f_Channel;
    }
}
