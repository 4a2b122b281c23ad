/*
 * Runs a GET on a new thread with 10-second connect and read timeouts. It reads the whole body
 * into memory, decodes it as UTF-8, and posts the text through a Handler on the main Looper. A
 * non-200 code is turned into an exception so that it takes the same logging path as network
 * errors.
 */
package com.thl.wechatutils.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {

    /**
     * GET on a background thread; a reply of 200 goes to callBack on the main thread, a failure
     * is only logged.
     */
    public static void doGetAsyn(final String urlStr, final CallBack callBack) {
        new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                // getResponseCode sends the request and waits for the status; a 404, for example,
                // is logged as "HTTP 404".
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new Exception("HTTP " + conn.getResponseCode());
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = conn.getInputStream()) {
                    byte[] buf = new byte[4096];
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                }
                conn.disconnect();
                String result = out.toString("UTF-8");
                // result is effectively final, which lets the posted lambda capture it.
                new Handler(Looper.getMainLooper()).post(() -> callBack.onRequestComplete(result));
            } catch (Exception e) {
                Log.e("HttpUtils", "doGetAsyn failed", e);
            }
        }).start();
    }

    public interface CallBack {
        void onRequestComplete(String result);
    }
}
