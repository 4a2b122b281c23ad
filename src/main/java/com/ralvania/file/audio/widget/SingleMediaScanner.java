/*
 * Asks the system media scanner to rescan one path, so the media store reflects a file that was
 * added or removed, and optionally notifies a listener when the scan finishes.
 */
package com.ralvania.file.audio.widget;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * 让媒体库扫描一个文件（新建或已删除），扫描完成后回调；回调在扫描线程上执行
 */
public class SingleMediaScanner {

    public SingleMediaScanner(Context context, String path, ScanListener listener) {
        // Scanning starts in the constructor; a null mime type lets the scanner infer it, and the
        // application context is passed instead of the caller's.
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, null,
                (scannedPath, uri) -> {
                    // The listener may be null.
                    if (listener != null) {
                        listener.onScanFinish();
                    }
                });
    }

    public interface ScanListener {
        void onScanFinish();
    }
}
