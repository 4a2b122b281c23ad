/*
 * Plain data holder for an alert tied to an app package: its type, time, title and text. Values
 * are only stored through the setters and read back through the getters, with no checks or
 * conversion.
 */
package com.thl.thl_advertlibrary.network.bean;

public class AgreementModel {

    private String F_Package;
    /**
     * Any int is accepted as is; this class gives no meaning to particular values.
     */
    private int F_AlertType;
    private long F_AlertTime;
    private String F_AlertTitle;
    private String F_AlertContent;

    public String getF_Package() {
        return F_Package;
    }

    public void setF_Package(String F_Package) {
        this.F_Package = F_Package;
    }

    public int getF_AlertType() {
        return F_AlertType;
    }

    public void setF_AlertType(int F_AlertType) {
        this.F_AlertType = F_AlertType;
    }

    public long getF_AlertTime() {
        return F_AlertTime;
    }

    public void setF_AlertTime(long F_AlertTime) {
        this.F_AlertTime = F_AlertTime;
    }

    public String getF_AlertTitle() {
        return F_AlertTitle;
    }

    public void setF_AlertTitle(String F_AlertTitle) {
        this.F_AlertTitle = F_AlertTitle;
    }

    public String getF_AlertContent() {
        return F_AlertContent;
    }

    public void setF_AlertContent(String F_AlertContent) {
        this.F_AlertContent = F_AlertContent;
    }
}
