/*
 * Converts dp to pixels by the display density, rounded half up; for example 10 dp at density 2.75
 * gives 28.
 */
package com.vellatro.mediaeditbase.util;

import android.content.Context;

public class DisplayUtil {

    public static int dip2px(Context context, int dip) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dip * density + 0.5f);
    }

    public static int dp2px(Context context, int dp) {
        return dip2px(context, dp);
    }
}
