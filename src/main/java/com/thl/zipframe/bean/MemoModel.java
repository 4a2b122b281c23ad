/*
 * LitePal row for one memo. The text constructor stamps a random UUID as logId and the creation
 * time as text, while the empty constructor leaves both unset. Only the delete mark can be changed
 * after construction.
 */
package com.thl.zipframe.bean;

import org.litepal.crud.LitePalSupport;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * 备忘录
 */
public class MemoModel extends LitePalSupport implements Serializable {

    private String logId;
    private String logContent;
    private String create_time;
    /**
     * 列表中是否被选中删除
     */
    private boolean isDelete;

    public MemoModel() {
    }

    public MemoModel(String logContent) {
        this.logId = UUID.randomUUID().toString();
        this.logContent = logContent;
        // The pattern is 24-hour and zero-padded, so these strings sort in the same order as the
        // times they show; the device's time zone is used.
        this.create_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
    }

    public String getLogId() {
        return logId;
    }

    public String getLogContent() {
        return logContent;
    }

    public String getCreate_time() {
        return create_time;
    }

    public boolean isDelete() {
        return isDelete;
    }

    public void setDelete(boolean delete) {
        isDelete = delete;
    }
}
