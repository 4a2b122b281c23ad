/*
 * Holds shared advert constants: integer flags marking an ad as closed (1) or open (0), plus fixed
 * text labels for ad events such as errors, skips, clicks and shows.
 */
package com.thl.thl_advertlibrary.utils;

/**
 *
 * 广告相关常量
 */

public class ConstantEnum {

  //  已关闭
    public static final int AD_CLOSE = 1;
    //  未关闭
    public static final int AD_OPEN = 0;
    public static final String ERROR_PARAM = "异常";
    public static final String SKIP_PARAM = "跳过";
    public static final String CLICK_PARAM = "点击";
    public static final String SHOW_PARAM = "展示";
    public static final String CANCEL_PARAM = "取消";
    public static final String ERROR_VIDEO_PARAM = "激励视频播放失败";
}
