/*
 * Callbacks a download reports through: start, progress, finished file, failure.
 */
package com.ralvania.file.retrofit.http.download;

import java.io.File;

public interface DownloadListener {
    void onStartDownload();

    void onProgress(int progress);

    void onFinishDownload(File file);

    void onFail(Throwable e);
}
