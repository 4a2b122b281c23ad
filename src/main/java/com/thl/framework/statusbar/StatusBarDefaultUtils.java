/*
 * Builds the status bar helper for an opaque white bar: newInstance changes the window at once and
 * returns an instance for chaining inherited calls such as setTextBlack.
 */
package com.thl.framework.statusbar;

import android.app.Activity;
import android.graphics.Color;
import android.view.Window;
import android.view.WindowManager;

/**
 * 普通状态栏：白色背景，内容在状态栏下方
 */
public class StatusBarDefaultUtils extends StatusBarTransluteUtils {

    /**
     * Private, so newInstance is the only way to build one and the window is always set up first.
     */
    private StatusBarDefaultUtils(Activity activity) {
        super(activity);
    }

    public static StatusBarDefaultUtils newInstance(Activity activity) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.WHITE);
        return new StatusBarDefaultUtils(activity);
    }
}
