/*
 * Holds one media-library entry and travels between components as a Parcelable. Its three public
 * constructors fill different subsets of the fields and default the rest. The Parcel constructor
 * and writeToParcel must keep the same field order, because values are read back strictly by
 * position. Equality and hash depend only on path, so lists can drop duplicates of the same file.
 */
package com.ralvania.file.video.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * 媒体库中的一个文件。type：0 视频，1 图片，2 音频
 */
public class MediaFile implements Parcelable {
    private int id;
    private int type;
    private String path;
    private String thumbPath;
    private long duration;
    private String displayName;
    private long addTime;
    private int love;
    private String size;
    private String singer;
    private String album;

    public MediaFile(int id, int type, String path, String thumbPath, long duration, String displayName, long addTime, int love) {
        this.id = id;
        this.type = type;
        this.path = path;
        this.thumbPath = thumbPath;
        this.duration = duration;
        this.displayName = displayName;
        this.addTime = addTime;
        this.love = love;
    }

    /**
     * Leaves duration and love at 0.
     */
    public MediaFile(int id, int type, String path, String thumbPath, String displayName, long addTime) {
        this(id, type, path, thumbPath, 0, displayName, addTime, 0);
    }

    /**
     * The int duration widens to long; thumbPath stays null, and addTime and love stay 0.
     */
    public MediaFile(int id, int type, String path, int duration, String displayName, String size, String singer, String album) {
        this(id, type, path, null, duration, displayName, 0, 0);
        this.size = size;
        this.singer = singer;
        this.album = album;
    }

    /**
     * Reads the eleven fields in exactly the order writeToParcel wrote them; a new field has to go
     * in at the same position in both.
     */
    protected MediaFile(Parcel in) {
        id = in.readInt();
        type = in.readInt();
        path = in.readString();
        thumbPath = in.readString();
        duration = in.readLong();
        displayName = in.readString();
        addTime = in.readLong();
        love = in.readInt();
        size = in.readString();
        singer = in.readString();
        album = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(type);
        dest.writeString(path);
        dest.writeString(thumbPath);
        dest.writeLong(duration);
        dest.writeString(displayName);
        dest.writeLong(addTime);
        dest.writeInt(love);
        dest.writeString(size);
        dest.writeString(singer);
        dest.writeString(album);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    public static final Creator<MediaFile> CREATOR = new Creator<MediaFile>() {
        @Override
        public MediaFile createFromParcel(Parcel in) {
            return new MediaFile(in);
        }

        @Override
        public MediaFile[] newArray(int size) {
            return new MediaFile[size];
        }
    };

    public String getPath() {
        return path;
    }

    public String getDisplayName() {
        return displayName;
    }

    public long getDuration() {
        return duration;
    }

    public long getAddTime() {
        return addTime;
    }

    /**
     * Returns the raw int flag, not a boolean.
     */
    public int isLove() {
        return love;
    }

    public void setLove(int love) {
        this.love = love;
    }

    /**
     * 同一路径即同一文件（列表去重用）
     */
    @Override
    public boolean equals(Object o) {
        // Two files with null paths count as equal, since TextUtils.equals treats two nulls as
        // equal.
        return o instanceof MediaFile && TextUtils.equals(path, ((MediaFile) o).path);
    }

    @Override
    public int hashCode() {
        // Matches equals: the same path gives the same hash, and all null paths hash to 0.
        return path == null ? 0 : path.hashCode();
    }
}
