/*
 * Converts dp to pixels using the display density, rounding to the nearest pixel.
 */
package com.thl.thl_advertlibrary.utils;

import android.content.Context;

public class SizeUtil {
    public static int dip2px(Context context, float dpValue) {
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
