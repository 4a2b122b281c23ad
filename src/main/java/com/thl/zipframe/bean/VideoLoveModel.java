/*
 * LitePal row holding the link of one favourite video item, built either empty or from its url.
 */
package com.thl.zipframe.bean;

import org.litepal.crud.LitePalSupport;

/**
 * 收藏的视频
 */
public class VideoLoveModel extends LitePalSupport {

    private String url;

    public VideoLoveModel() {
    }

    public VideoLoveModel(String url) {
        this.url = url;
    }
}
