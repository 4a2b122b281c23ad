/*
 * FileProvider subclass whose authority is the package name plus a fixed suffix.
 */
package com.ralvania.file.retrofit.http.download;

import android.content.Context;

import androidx.core.content.FileProvider;

public class DownloadProvider extends FileProvider {
    public static String getAuthority(Context context) {
        return context.getPackageName() + ".downloadProvider";
    }
}
