/*
 * Collects local media from the platform MediaStore into MediaFile lists. getLocalMedia opens
 * video and image cursors as the requested type demands, both sorted newest first, and puts any
 * audio from getLocalAudios at the front. It then merges the two cursors by added time into one
 * newest-first list and closes them. generateVideoFile and generateImageFile turn one cursor row
 * into a MediaFile: they return null when the file is gone, look up a thumbnail path and fall back
 * to the file path. For videos they also check a LitePal table for a love mark.
 */
package com.ralvania.file.video.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.ralvania.file.video.bean.MediaFile;
import com.thl.zipframe.bean.VideoLoveModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.litepal.LitePal;

public class MediaUtils {

    /**
     * 查询类型
     */
    public enum EMediaType {
        /** 图片 */
        EImage,
        /** 音频 */
        EAudio,
        /** 视频 */
        EVideo,
        /** 视频和图片 */
        EImageAndVideo,
        /** 音频和视频 */
        EAudioAndVideo,
    }

    /**
     * 获取本地所有图片或视频列表。
     */
    public static List<MediaFile> getLocalMedia(Context context, EMediaType type) {
        Cursor videoCursor = null;
        // Video rows are needed for EVideo, EImageAndVideo and EAudioAndVideo. A null cursor, from
        // any other type or from a failed query, counts as zero rows below.
        if (type == EMediaType.EVideo || type == EMediaType.EImageAndVideo || type == EMediaType.EAudioAndVideo) {
            Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            String[] queryVideoCols = {
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media.SIZE,
                    MediaStore.Video.Media.DATE_ADDED,
                    MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.Video.Media.DATE_MODIFIED};

            videoCursor = context.getContentResolver()
                    .query(videoUri, queryVideoCols, null, null, MediaStore.Video.Media.DATE_ADDED + " DESC ");
        }

        Cursor imageCursor = null;
        // Only EImage and EImageAndVideo query images. EAudio leaves both cursors null, so the
        // merge loop runs zero times and only audio is returned.
        if (type == EMediaType.EImage || type == EMediaType.EImageAndVideo) {
            Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            String[] queryImageCols = {MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATA, MediaStore.Images.Media.TITLE,
                    MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.DATE_ADDED};

            imageCursor = context.getContentResolver()
                    .query(imageUri, queryImageCols, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC ");
        }

        int videoMaxCount = videoCursor == null ? 0 : videoCursor.getCount();
        int imageMaxCount = imageCursor == null ? 0 : imageCursor.getCount();
        // maxCnt counts all rows of both cursors and bounds the merge loop, which adds at most one
        // file per round. Rows for missing files are skipped inside a round, so the loop can run
        // out of rows early and its last rounds then add nothing.
        int maxCnt = videoMaxCount + imageMaxCount;

        // These indexes default to 0 but are only read when the matching cursor is non-null.
        int vIdIndex = 0;
        int vFilePathIndex = 0;
        int vTimeIndex = 0;
        int vNameIndex = 0;
        int vAddTimeIndex = 0;
        if (videoCursor != null) {
            vIdIndex = videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
            vFilePathIndex = videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
            vTimeIndex = videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);
            vNameIndex = videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
            vAddTimeIndex = videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED);
        }

        int iIdIndex = 0;
        int iFilePathIndex = 0;
        int iNameIndex = 0;
        int iAddTimeIndex = 0;
        if (imageCursor != null) {
            iIdIndex = imageCursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            iFilePathIndex = imageCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            iNameIndex = imageCursor.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE);
            iAddTimeIndex = imageCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED);
        }

        List<MediaFile> medias = new ArrayList<MediaFile>();
        // Audio entries come first, in title order, ahead of the merged video and image entries;
        // they are not ordered by date.
        if (type == EMediaType.EAudio || type == EMediaType.EAudioAndVideo) {
            List<MediaFile> audioFiles = getLocalAudios(context);
            if (audioFiles != null) {
                medias.addAll(audioFiles);
            }
        }

        // video and image each hold one file that has been read but not yet added. The hasNext
        // flags say whether that cursor may still be read to fill its slot.
        boolean hasNextImage = true;
        boolean hasNextVideo = true;
        MediaFile video = null;
        MediaFile image = null;
        for (int i = 0; i < maxCnt; ++i) {
            //移动到下一位置，如果能够移动到说明当前位置有图片，否则无图片
            if (videoCursor != null) {
                // Reading continues until a row yields a file. generateVideoFile returns null for
                // a missing path or a failed lookup, so such rows are skipped rather than ending
                // the stream.
                while (video == null && hasNextVideo) {
                    if (videoCursor.moveToNext()) {
                        video = generateVideoFile(context, videoCursor,
                                vIdIndex, vFilePathIndex, vTimeIndex, vNameIndex, vAddTimeIndex);
                    } else {
                        hasNextVideo = false;
                    }
                }
            }

            if (imageCursor != null) {
                while (image == null && hasNextImage) {
                    if (imageCursor.moveToNext()) {
                        image = generateImageFile(context, imageCursor,
                                iIdIndex, iFilePathIndex, iNameIndex, iAddTimeIndex);
                    } else {
                        hasNextImage = false;
                    }
                }
            }

            //如果当前图片文件不存在，而视频文件存在，直接加入视频文件
            if (video != null && image == null) {
                medias.add(video);
                video = null;
                hasNextVideo = true;
            } else if (video == null && image != null) { //如果当前视频文件不存在，而图片文件存在，直接加入图片文件
                medias.add(image);
                image = null;
                hasNextImage = true;
            } else if (video != null) {   //视频和图片文件都不为空，比较两个文件的添加时间，将最新的添加进队列
                // The newer file is added and a tie goes to the image. Example: a video added at
                // 200 and an image at 150 adds the video and keeps the image pending. In the next
                // round the next video row, say 120, loses to the kept image. The loser's hasNext
                // flag is cleared, but its slot is still filled, so its while loop would not run
                // anyway.
                if (video.getAddTime() > image.getAddTime()) {
                    medias.add(video);
                    video = null;
                    hasNextVideo = true;
                    hasNextImage = false;
                } else {
                    medias.add(image);
                    image = null;
                    hasNextImage = true;
                    hasNextVideo = false;
                }
            }
        }

        //关闭查询
        if (videoCursor != null) {
            videoCursor.close();
        }
        if (imageCursor != null) {
            imageCursor.close();
        }
        return medias;
    }

    public static ArrayList<MediaFile> getLocalAudios(Context context) {
        // A null projection fetches all columns; rows come sorted by TITLE_KEY.
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Audio.Media.TITLE_KEY);
        ArrayList<MediaFile> audioFiles = new ArrayList<>();// 音频文件列表
        // A null or empty cursor gives an empty list, never null.
        if (null != cursor && cursor.moveToFirst()) {
            do {
                int id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                String album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
                String singer = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                int duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                // Integer division truncates to whole megabytes: 5,767,168 bytes gives 5632 KB,
                // then 5, shown as "5M". Files under 1 MB show "0M".
                String size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE))
                        / 1024 / 1024 + "M";
                // The second argument is 2 here, 0 in generateVideoFile and 1 in
                // generateImageFile, which sets the three kinds apart.
                MediaFile audioItem = new MediaFile(id, 2, path, duration, title, size, singer, "");
                audioFiles.add(audioItem);
            } while (cursor.moveToNext());
            cursor.close();
        }
        return audioFiles;
    }

    /**
     * 判断文件是否存在。
     */
    private static boolean isFileExists(String filePath) {
        // Any exception while building or checking the File is reported as not existing.
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                return false;
            }
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    private static MediaFile generateVideoFile(Context context,
                                               Cursor cursor, int idIndex, int filePathIndex, int timeIndex, int nameIndex, int addTimeIndex) {
        String filePath = cursor.getString(filePathIndex);
        // A MediaStore row can outlive its file. Returning null makes getLocalMedia read the next
        // row.
        if (!new File(filePath).exists()) {
            return null;
        }
        int id = cursor.getInt(idIndex);
        long duration = cursor.getLong(timeIndex);
        String name = cursor.getString(nameIndex);
        long addTime = cursor.getLong(addTimeIndex);
        try {
            // Looks up the thumbnail by video id and uses the first match. Without a match, the
            // video path itself serves as the thumbnail.
            Cursor thumbCursor = context.getContentResolver()
                    .query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, new String[]{
                                    MediaStore.Video.Thumbnails.DATA, MediaStore.Video.Thumbnails.VIDEO_ID},
                            MediaStore.Video.Thumbnails.VIDEO_ID + "=?", new String[]{String.valueOf(id)}, null);

            String thumbPath = null;
            if (thumbCursor != null && thumbCursor.moveToFirst()) {
                int thumbIndex = thumbCursor.getColumnIndexOrThrow(MediaStore.Video.Thumbnails.DATA);
                thumbPath = thumbCursor.getString(thumbIndex);
            }
            if (thumbCursor != null) {
                thumbCursor.close();
            }

            int isLoved = 0;//判断是否喜欢
            // The video counts as loved (1) when any saved VideoLoveModel row has a url equal to
            // this path.
            List<VideoLoveModel> loveModels = LitePal.where("url = ?", filePath).find(VideoLoveModel.class);
            if (loveModels.size() <= 0) {
                isLoved = 0;
            } else {
                isLoved = 1;
            }

            MediaFile file = new MediaFile(id, 0, filePath,
                    thumbPath == null ? filePath : thumbPath,
                    duration, name, addTime, isLoved);
            return file;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    private static MediaFile generateImageFile(Context context,
                                               Cursor cursor, int iIdIndex, int iFilePathIndex, int iTitleIndex, int iAddTimeIndex) {
        String filePath = cursor.getString(iFilePathIndex);
        // A missing file yields null, so the merge loop reads the next image row.
        if (!new File(filePath).exists()) {
            return null;
        }
        int id = cursor.getInt(iIdIndex);
        String title = cursor.getString(iTitleIndex);
        long addTime = cursor.getLong(iAddTimeIndex);
        Cursor thumbCursor = context.getContentResolver()
                .query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Thumbnails.DATA, MediaStore.Images.Thumbnails.IMAGE_ID},
                        MediaStore.Images.Thumbnails.IMAGE_ID + "=?", new String[]{String.valueOf(id)}, null);

        String thumbPath = null;
        if (thumbCursor != null && thumbCursor.moveToFirst()) {
            int thumbIndex = thumbCursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA);
            thumbPath = thumbCursor.getString(thumbIndex);
        }
        if (thumbCursor != null) {
            thumbCursor.close();
        }
        // The thumbnail falls back to the image path when the store records none.
        MediaFile file = new MediaFile(id, 1, filePath, thumbPath == null ? filePath : thumbPath, title, addTime);
        return file;
    }
}
