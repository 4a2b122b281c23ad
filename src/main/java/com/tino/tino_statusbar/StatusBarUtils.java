/*
 * Delegates to StatusBarTransluteUtils and returns that instance, so callers can chain further
 * settings after the transparency call.
 */
package com.tino.tino_statusbar;

import android.app.Activity;

import com.thl.framework.statusbar.StatusBarTransluteUtils;

/**
 * 全屏布局：状态栏透明，内容延伸到状态栏下面
 */
public class StatusBarUtils {

    public static StatusBarTransluteUtils setFullView(Activity activity) {
        return StatusBarTransluteUtils.newInstance(activity).setStatusBarTransparent();
    }
}
