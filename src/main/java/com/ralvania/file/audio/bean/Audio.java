/*
 * Immutable value for one audio file, as FileUtils builds it from either a single path or a media
 * store row.
 */
package com.ralvania.file.audio.bean;

/**
 * 本地音频：路径、名称、时长文本、大小、修改时间、是否收藏（1 收藏）
 */
public class Audio extends SelectBean {
    private String url;
    private String displayName;
    /**
     * Already formatted text, not milliseconds; it is empty when FileUtils skips the detail read.
     */
    private String duration;
    private long size;
    private long lastModified;
    private int love;

    public Audio(String url, String displayName, String duration, long size, long lastModified, int love) {
        this.url = url;
        this.displayName = displayName;
        this.duration = duration;
        this.size = size;
        this.lastModified = lastModified;
        this.love = love;
    }

    public String getUrl() {
        return url;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDuration() {
        return duration;
    }

    public long getSize() {
        return size;
    }

    public long getLastModified() {
        return lastModified;
    }

    /**
     * Returns 1 when the path has a favourite record and 0 otherwise.
     */
    public int isLove() {
        return love;
    }
}
