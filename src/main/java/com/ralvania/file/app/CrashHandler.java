/*
 * Installs itself as the process default uncaught-exception handler. It writes each crash's stack
 * trace to a timestamped file in the app's private crash folder, then passes the exception on to
 * the handler that was installed before it. init must run before crashes can be recorded; the
 * single INSTANCE holds both the previous handler and the application context.
 */
package com.ralvania.file.app;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 未捕获异常：写入 files/crash/ 后交给系统默认的处理
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";
    private static final CrashHandler INSTANCE = new CrashHandler();

    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private Context mContext;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        // The application context is kept so the handler holds no activity.
        mContext = context.getApplicationContext();
        // 多次 init 时不把自己当成默认处理
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e(TAG, "uncaught exception in " + thread.getName(), ex);
        try {
            File dir = new File(mContext.getFilesDir(), "crash");
            dir.mkdirs();
            // Names have one-second resolution, so two crashes in the same second share a name and
            // the later file overwrites the earlier.
            String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date()) + ".txt";
            try (PrintWriter writer = new PrintWriter(new FileWriter(new File(dir, name)))) {
                ex.printStackTrace(writer);
            }
        } catch (Exception e) {
            // Any failure while saving, including a null context when init never ran, is only
            // logged, so the chained handler below still runs.
            Log.e(TAG, "save crash log failed", e);
        }
        // Null only when no handler existed before init; in that case nothing more happens here.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
