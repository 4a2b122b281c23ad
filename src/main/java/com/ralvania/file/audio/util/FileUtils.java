/*
 * Builds Audio values either for one path or for every audio file the media store lists,
 * optionally limited to one folder. Both routes skip entries whose file is no longer a regular
 * file. Both also set the favourite flag by looking up the exact path in the AudioLoveModel table.
 */
package com.ralvania.file.audio.util;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.ralvania.file.audio.bean.Audio;
import com.thl.zipframe.bean.AudioLoveModel;

import org.litepal.LitePal;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {

    /**
     * 读取单个文件的信息，文件不存在时返回 null
     *
     * @param withDetail 1 时还读取时长和收藏状态（0 时时长为空、未收藏）
     */
    public static Audio getAudioInfo(String path, int withDetail) {
        if (TextUtils.isEmpty(path)) return null;
        File file = new File(path);
        // Directories and missing files both return null.
        if (!file.isFile()) return null;
        String duration = "";
        int love = 0;
        // Any value other than 1 skips the metadata read and the database lookup, which are the
        // slow steps.
        if (withDetail == 1) {
            duration = TimeUtils.formatTime(readDuration(path));
            love = isLove(path);
        }
        return new Audio(path, file.getName(), duration, file.length(), file.lastModified(), love);
    }

    /**
     * 媒体库中的音频，最新的在前
     *
     * @param folder 只列出该目录下的文件；为空时列出全部
     */
    public static List<Audio> getAudioInfoPath(Context context, String folder) {
        List<Audio> list = new ArrayList<>();
        String selection = null;
        String[] args = null;
        if (!TextUtils.isEmpty(folder)) {
            // Matches on the stored path prefix, so files in subfolders are included as well.
            selection = MediaStore.Audio.Media.DATA + " LIKE ?";
            args = new String[]{folder + "%"};
        }
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DURATION},
                selection, args, MediaStore.Audio.Media.DATE_MODIFIED + " DESC");
        // A null cursor from the provider yields an empty list.
        if (cursor == null) return list;
        try {
            while (cursor.moveToNext()) {
                // Column indexes follow the projection order: path, display name, duration.
                String path = cursor.getString(0);
                if (TextUtils.isEmpty(path)) continue;
                File file = new File(path);
                // The media store can still list files deleted behind its back.
                if (!file.isFile()) continue;
                String name = cursor.getString(1);
                list.add(new Audio(path, TextUtils.isEmpty(name) ? file.getName() : name,
                        TimeUtils.formatTime(cursor.getLong(2)), file.length(), file.lastModified(), isLove(path)));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    private static int isLove(String path) {
        // Runs one query per file; any row with this exact url counts as a favourite.
        return LitePal.where("url = ?", path).find(AudioLoveModel.class).isEmpty() ? 0 : 1;
    }

    private static long readDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A failing setDataSource and a non-numeric duration both throw RuntimeException and
            // are reported as 0, the same as a missing duration.
            retriever.setDataSource(path);
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return value == null ? 0 : Long.parseLong(value);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            // release is always attempted, and its own failure is ignored so it cannot replace the
            // result.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
