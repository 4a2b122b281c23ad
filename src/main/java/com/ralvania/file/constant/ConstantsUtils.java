/*
 * Builds the app's storage paths once, when the class loads. BASE is the external storage
 * directory when it is mounted, otherwise the system root directory; "file10" and then "video" are
 * appended to it.
 */
package com.ralvania.file.constant;

import android.content.Context;
import android.os.Environment;

import com.ralvania.file.ZipApplication;

import java.io.File;

public class ConstantsUtils {
    /**
     * Evaluated during class initialization, so the mount state is read only once per process.
     */
    public final static String BASE = getSDPath(ZipApplication.mContext);

    public final static String AppPath = BASE + File.separator + "file10";

    public final static String video_path = AppPath + File.separator + "video";

    public static String getSDPath(Context mContext) {
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);//判断sd卡是否存在
        if (sdCardExist) {
            return Environment.getExternalStorageDirectory().toString();//获取跟目录
        } else {
            return Environment.getRootDirectory().toString();
        }
    }

}
