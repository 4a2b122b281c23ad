/*
 * Mutable holder for one app's icon, a size already turned into text, and its data directory path,
 * all filled through setters.
 */
package com.ralvania.file.bean;

import android.graphics.drawable.Drawable;

public class CleanAppInfo {
    private Drawable image;
    private String size;
    private String dataDir;

    public Drawable getImage() {
        return image;
    }

    public void setImage(Drawable image) {
        this.image = image;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getDataDir() {
        return dataDir;
    }

    public void setDataDir(String dataDir) {
        this.dataDir = dataDir;
    }
}
