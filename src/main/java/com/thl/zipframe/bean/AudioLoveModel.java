/*
 * LitePal row holding the link of one favourite audio item, built either empty or from its url.
 */
package com.thl.zipframe.bean;

import org.litepal.crud.LitePalSupport;

/**
 * 收藏的音频
 */
public class AudioLoveModel extends LitePalSupport {

    private String url;

    public AudioLoveModel() {
    }

    public AudioLoveModel(String url) {
        this.url = url;
    }
}
