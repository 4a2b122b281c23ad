package com.selnelor.mediaedit.tool;

import com.vellatro.mediaeditbase.VideoMetaDataRetriever;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reads a video's info and decodes its frames to bitmaps on the calling thread; the work is done
 * by VideoMetaDataRetriever.
 */
public class VideoRetriever {

    /**
     * Adds nothing. Any listener is passed straight to VideoMetaDataRetriever.
     */
    public interface OnExtractorStateListener extends VideoMetaDataRetriever.OnExtractorStateListener {
    }

    public static boolean extractMedia(String mediaPath, boolean loop, AtomicBoolean cancelMark, OnExtractorStateListener listener) {
        return VideoMetaDataRetriever.extractMedia(mediaPath, loop, cancelMark, listener);
    }

    /**
     * All arguments pass through unchanged. The call blocks the calling thread until extraction
     * ends, so it should not run on the main thread.
     */
    public static boolean extractMedia(String mediaPath, float scale, int maxBitmapWidth, int maxBitmapHeight, long startTimeUs, long endTimeUs,
                                       boolean loop, AtomicBoolean cancelMark, OnExtractorStateListener listener) {
        return VideoMetaDataRetriever.extractMedia(mediaPath, scale, maxBitmapWidth, maxBitmapHeight, startTimeUs, endTimeUs, loop, cancelMark, listener);
    }
}
