// Stand-in for h5lib's Lg (cn.sqcat.h5lib.util): debug logging.
package cn.sqcat.h5lib.util;

import android.util.Log;

public class Lg {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
