/*
 * Reply parsed by Gson that holds only the times limit.
 */
package com.ralvania.file.bean;

/**
 * /api/giftList：看激励视频的次数上限
 */
public class GiftConfigModel {
    private int times;

    public int getTimes() {
        return times;
    }
}
