/*
 * A bindable service that walks a file tree on a background thread and collects the files whose
 * extensions fall in the group chosen by fileType: 0 images, 1 documents, 2 video, 3 audio, 4
 * archives. Progress reaches the listener through a Handler: a path for every existing node
 * visited, a path for each match, and finally the whole match list. A client binds, calls
 * getService on the returned MyBinder, and sets the listener, scan root and type before calling
 * startScan. onDestroy raises stop, which cuts the recursion short.
 */
package com.thl.zipframe.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BaseService extends Service {

    public static final String TAG = BaseService.class.getSimpleName();
    /**
     * Dereferenced by the handler for every message, so it must be set before startScan.
     */
    protected OnScanListener scanListener;

    /**
     * Root of the scan. onCreate sets it to the external storage root, and setScanFile replaces
     * it.
     */
    private File scanFile;
    /**
     * The initial -1, or any value outside 0 to 4, matches no file, so the scan reports only
     * visited paths and ends with an empty list.
     */
    private int fileType = -1;

    protected static final int SEARCH_ALL = 0X01;
    protected static final int SEARCH_ONE = 0X02;
    protected static final int SEARCH_PATH = 0X03;

    /**
     * Set true in onDestroy and false in onBind, and checked at the start of each search call.
     */
    protected boolean stop = false;
    /**
     * startScan replaces this list rather than clearing it. The scan thread appends to it, and the
     * handler passes the same list to onScanOver.
     */
    protected List<String> arrayList = new ArrayList<>();

    /**
     * Built during service construction on the main thread, so messages sent from the scan thread
     * are handled there and listener callbacks run on the main thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // SEARCH_ALL carries no payload. SEARCH_ONE and SEARCH_PATH carry a path in obj.
            if (msg.what == SEARCH_ALL) {
                scanListener.onScanOver(arrayList);
            } else if (msg.what == SEARCH_ONE) {
                scanListener.onScanOne((String) msg.obj);
            } else if (msg.what == SEARCH_PATH) {
                scanListener.onScanning((String) msg.obj);
            }
        }
    };

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public void setScanListener(OnScanListener onScanListener) {
        scanListener = onScanListener;
    }

    public void setScanFile(File file) {
        this.scanFile = file;
    }

    /**
     * Each call starts a fresh thread with a new result list, so a scan reports only its own
     * results.
     */
    public void startScan() {
        arrayList = new ArrayList<>();
        // scanFile and fileType are read when the thread runs, so set them before this call.
        new Thread(() -> {
            Log.d(TAG, "BaseService onScan start ------------");
            Log.d(TAG, "BaseService onScan file : " + scanFile.getAbsolutePath());
            search(scanFile, fileType);
            // Sent after search returns, even when stop cut it short, so onScanOver still fires
            // with a partial list.
            handler.sendEmptyMessage(SEARCH_ALL);
        }).start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Activity和Service绑定时(bindService())，该方法才会被调用.
     * Service绑定上后，就把IBinder对象传递给Activity，让Activity拿到后用于操作Service。
     * 如果client（Activity）想要操作Service，可以通过返回的IBinder对象来操作.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "BaseService onBind------------");
        // Resets stop so that a scan started after binding runs.
        stop = false;
        return new MyBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "BaseService onCreate------------");
        scanFile = Environment.getExternalStorageDirectory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "----------------onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "----------onDestory");
        stop = true;
    }

    public void search(File file, int type) {
        // Checked at every node, so once stop is set the rest of the recursion unwinds without
        // visiting more files.
        if (stop) return;
        if (file != null) {
            if (file.exists()) {
                // Every existing file and directory is reported as SEARCH_PATH, matched or not,
                // before its type is examined.
                Message msg = handler.obtainMessage();
                msg.what = SEARCH_PATH;
                msg.obj = file.getAbsolutePath();
                handler.sendMessage(msg);
                if (file.isDirectory()) {
                    // listFiles returns null for an unreadable directory, which is then skipped.
                    File[] files = file.listFiles();
                    if (files != null) {
                        for (File f : files) {
                            search(f, type);
                        }
                    }
                } else {
                    // Matching is a case-sensitive suffix test on the full path, so only the
                    // listed spellings count. For example, photo.jpg matches case 0 and photo.JPG
                    // does not.
                    switch (type) {
                        case 0:
                            if (file.getAbsolutePath().endsWith(".jpg") ||
                                    file.getAbsolutePath().endsWith(".png") ||
                                    file.getAbsolutePath().endsWith(".JPEG") ||
                                    file.getAbsolutePath().endsWith(".jpeg") ||
                                    file.getAbsolutePath().endsWith(".GIF") ||
                                    file.getAbsolutePath().endsWith(".gif") ||
                                    file.getAbsolutePath().endsWith(".BMP") ||
                                    file.getAbsolutePath().endsWith(".bmp") ||
                                    file.getAbsolutePath().endsWith(".thumb") ||
                                    file.getAbsolutePath().endsWith(".WebP") ||
                                    file.getAbsolutePath().endsWith(".webp") ||
                                    file.getAbsolutePath().endsWith(".thumbnails")) {
                                msg = handler.obtainMessage();
                                msg.what = SEARCH_ONE;
                                msg.obj = file.getAbsolutePath();
                                handler.sendMessage(msg);
                                // Each match is sent singly and also kept for the final list.
                                arrayList.add(file.getAbsolutePath());
                            }
                            break;
                        case 1:
                            if (file.getAbsolutePath().endsWith(".txt")
                                    || file.getAbsolutePath().endsWith(".pdf")
                                    || file.getAbsolutePath().endsWith(".ppt")
                                    || file.getAbsolutePath().endsWith(".doc")
                                    || file.getAbsolutePath().endsWith(".excel")
                                    ) {
                                msg = handler.obtainMessage();
                                msg.what = SEARCH_ONE;
                                msg.obj = file.getAbsolutePath();
                                handler.sendMessage(msg);
                                arrayList.add(file.getAbsolutePath());
                            }
                            break;
                        case 2:
                            if (file.getAbsolutePath().endsWith(".mpo")
                                    || file.getAbsolutePath().endsWith(".rmvb")
                                    || file.getAbsolutePath().endsWith(".MP4")
                                    || file.getAbsolutePath().endsWith(".mp4")
                                    || file.getAbsolutePath().endsWith(".AVI")
                                    || file.getAbsolutePath().endsWith(".avi")
                                    || file.getAbsolutePath().endsWith(".3gp")
                                    || file.getAbsolutePath().endsWith(".3GP")
                                    ) {
                                msg = handler.obtainMessage();
                                msg.what = SEARCH_ONE;
                                msg.obj = file.getAbsolutePath();
                                handler.sendMessage(msg);
                                arrayList.add(file.getAbsolutePath());
                            }
                            break;
                        case 3:
                            if (file.getAbsolutePath().endsWith(".mp3")
                                    || file.getAbsolutePath().endsWith(".wma")
                                    || file.getAbsolutePath().endsWith(".wav")
                                    || file.getAbsolutePath().endsWith(".ape")
                                    || file.getAbsolutePath().endsWith(".alac")
                                    || file.getAbsolutePath().endsWith(".wv")
                                    || file.getAbsolutePath().endsWith(".midi")
                                    || file.getAbsolutePath().endsWith(".aac")
                                    || file.getAbsolutePath().endsWith(".flac")
                                    ) {
                                msg = handler.obtainMessage();
                                msg.what = SEARCH_ONE;
                                msg.obj = file.getAbsolutePath();
                                handler.sendMessage(msg);
                                arrayList.add(file.getAbsolutePath());
                            }
                            break;
                        case 4:
                            if (file.getAbsolutePath().endsWith(".zip")
                                    || file.getAbsolutePath().endsWith(".rar")
                                    ) {
                                msg = handler.obtainMessage();
                                msg.what = SEARCH_ONE;
                                msg.obj = file.getAbsolutePath();
                                handler.sendMessage(msg);
                                arrayList.add(file.getAbsolutePath());
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * Returned from onBind so that a bound client can call getService and use this instance
     * directly.
     */
    public class MyBinder extends Binder {
        public BaseService getService() {
            return BaseService.this;
        }
    }

}
