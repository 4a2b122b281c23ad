/*
 * Builds ACTION_VIEW and ACTION_SEND intents for a file, each carrying a content Uri and a read
 * grant for the receiving app. The MIME type comes from the file's lowercased suffix through
 * getMimeType. openFile shows a toast when no app can open the file; shareFile always goes through
 * a chooser titled for sharing.
 */
package com.thl.zipframe.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.ralvania.file.retrofit.http.download.DownloadProvider;
import com.thl.utils.FileUtil;

import java.io.File;
import java.util.Map;

/**
 * 用其他应用打开、分享文件（通过 DownloadProvider 提供 content:// 地址）
 */
public class ShareUtil {

    public static void openFile(Context context, String path) {
        File file = new File(path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(getUri(context, file), getMimeType(path));
        // Without the read grant, the receiving app couldn't read the content Uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // An Activity context starts the viewer in its own task; any other context needs NEW_TASK,
        // or startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "没有可以打开该文件的应用", Toast.LENGTH_SHORT).show();
        }
    }

    public static void shareFile(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(getMimeType(file.getAbsolutePath()));
        intent.putExtra(Intent.EXTRA_STREAM, getUri(context, file));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The chooser is what gets started, so NEW_TASK is added to it rather than to the inner
        // intent.
        Intent chooser = Intent.createChooser(intent, "分享到");
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    private static Uri getUri(Context context, File file) {
        return DownloadProvider.getUriForFile(context, DownloadProvider.getAuthority(context), file);
    }

    /**
     * 按后缀取 MIME 类型：系统表、文档表、再按类别，都没有时为任意类型
     */
    private static String getMimeType(String path) {
        // Lowercasing makes PDF and pdf look up alike in every table below.
        String suffix = FileUtil.getFileSuffix(path).toLowerCase();
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix);
        if (mime != null) {
            return mime;
        }
        // The first entry of docMimeType is used as a suffix-to-type map.
        Map<String, String> docMime = FileScanner.docMimeType.get(0);
        if (docMime.containsKey(suffix)) {
            return docMime.get(suffix);
        }
        if (FileScanner.imgType.contains(suffix)) {
            return "image/*";
        } else if (FileScanner.videoType.contains(suffix)) {
            return "video/*";
        } else if (FileScanner.voiceType.contains(suffix)) {
            return "audio/*";
        }
        return "*/*";
    }
}
