package com.vellatro.mediaeditbase;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Decodes image files on a background thread and hands the bitmaps to the listener on the main
 * thread. releaseImage drops the requests of a listener, so nothing more reaches it from them.
 */
public class ImageManager {

    public interface OnImageStateChangeListener {
        /** image is the bitmap to show (a thumbnail when one was asked for), originalBitmap the decoded file. */
        void onDecodeSuccess(String imageFile, Bitmap image, Bitmap originalBitmap, Object data);

        void onDecodeFail(String imageFile, String errorMessage, Object data);
    }

    private static final int THUMB_SIZE = 256;
    private static ImageManager instance;

    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Request> requests = new ArrayList<>();

    private static class Request {
        String path;
        boolean thumb;
        Object data;
        OnImageStateChangeListener listener;
        volatile boolean released;
    }

    public static synchronized ImageManager getInstance() {
        if (instance == null) {
            instance = new ImageManager();
        }
        return instance;
    }

    public void loadImage(String imageFile, boolean thumb, Object data, OnImageStateChangeListener listener) {
        if (listener == null) {
            return;
        }
        final Request request = new Request();
        request.path = imageFile;
        request.thumb = thumb;
        request.data = data;
        request.listener = listener;
        synchronized (requests) {
            requests.add(request);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                decode(request);
            }
        });
    }

    /** Drops the listener's requests for imageFile, or all of its requests when imageFile is null. */
    public void releaseImage(String imageFile, OnImageStateChangeListener listener) {
        synchronized (requests) {
            Iterator<Request> iterator = requests.iterator();
            while (iterator.hasNext()) {
                Request request = iterator.next();
                if (request.listener == listener && (imageFile == null || imageFile.equals(request.path))) {
                    request.released = true;
                    iterator.remove();
                }
            }
        }
    }

    private void decode(final Request request) {
        if (request.released) {
            return;
        }
        Bitmap original = null;
        Bitmap image = null;
        String error = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            if (request.thumb) {
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(request.path, options);
                int sample = 1;
                while (options.outWidth / (sample * 2) >= THUMB_SIZE && options.outHeight / (sample * 2) >= THUMB_SIZE) {
                    sample *= 2;
                }
                options = new BitmapFactory.Options();
                options.inSampleSize = sample;
            }
            original = BitmapFactory.decodeFile(request.path, options);
            if (original == null) {
                error = "Decode image failed: " + request.path;
            } else if (request.thumb) {
                float scale = Math.min(1f, (float) THUMB_SIZE / Math.min(original.getWidth(), original.getHeight()));
                image = scale < 1f ? Bitmap.createScaledBitmap(original, Math.max(1, Math.round(original.getWidth() * scale)),
                        Math.max(1, Math.round(original.getHeight() * scale)), true) : original;
            } else {
                image = original;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            error = String.valueOf(e.getLocalizedMessage());
        }
        final Bitmap resultImage = image;
        final Bitmap resultOriginal = original;
        final String resultError = error;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (requests) {
                    if (request.released) {
                        return;
                    }
                    requests.remove(request);
                }
                if (resultError == null) {
                    request.listener.onDecodeSuccess(request.path, resultImage, resultOriginal, request.data);
                } else {
                    request.listener.onDecodeFail(request.path, resultError, request.data);
                }
            }
        });
    }
}
