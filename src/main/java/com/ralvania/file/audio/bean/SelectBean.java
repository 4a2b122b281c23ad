/*
 * Holds four yes/no flags for one selectable entry (selected, confirmed, playing, default), each
 * with a plain getter and setter.
 */
package com.ralvania.file.audio.bean;

import java.io.Serializable;

public class SelectBean implements Serializable, Cloneable {

    private boolean isSelect = false; //是否选中
    private boolean isOK = false; //是否确认选择
    private boolean isPlaying = false; //是否播放
    /**
     * No initializer is given, but a Java boolean field starts as false, so all four flags begin
     * as false.
     */
    private boolean isDefault; //是否默认值


    public boolean isDefault() {
        return isDefault;
    }

    public boolean isOK() {
        return isOK;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setIsDefault(boolean aDefault) {
        isDefault = aDefault;
    }

    public void setOK(boolean OK) {
        isOK = OK;
    }

    public void setPlaying(boolean playing) {
        isPlaying = playing;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }
}
