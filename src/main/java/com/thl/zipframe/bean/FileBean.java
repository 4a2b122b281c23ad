/*
 * LitePal row describing one file: its path, type code, size, time and MIME type. Each field has a
 * getter and a setter except mimeType, which can only be set. Being Serializable, a record can be
 * put into an Intent or Bundle whole.
 */
package com.thl.zipframe.bean;

import org.litepal.crud.LitePalSupport;

import java.io.Serializable;

/**
 * 文件记录
 * fileType：0 图片，1 文档，2 视频，3 音频，4 压缩包（压缩记录），7 文件夹（解压记录）
 */
public class FileBean extends LitePalSupport implements Serializable {

    private String filePath;
    private int fileType;
    private long fileSize;
    private long fileTime;
    private String mimeType;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getFileTime() {
        return fileTime;
    }

    public void setFileTime(long fileTime) {
        this.fileTime = fileTime;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
}
