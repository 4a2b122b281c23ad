/*
 * Acts as the composer's callback, drawing marks onto each video frame and reporting finish,
 * failure and progress to the owner's listener. For each frame inside the owner's time window, it
 * clears the canvas, then draws each currently visible text, image or GIF, or path mark, and after
 * those any external layer bitmaps. Marks are first rendered into their own bitmap, which is
 * rotated and sized to hold the rotated crop rectangle, and are then drawn into a rectangle mapped
 * by the crop overlay. All shared state lives on the owner: mark data, the finished flag, external
 * marks and the listener. Listener calls are posted to the main looper.
 */
package com.selnelor.mediaedit.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.vellatro.mediaeditbase.view.CropOverlayView;
import com.selnelor.mediaedit.tool.VideoBaseMarkComposer;

public class VideoMarkAddLayout$8 implements VideoBaseMarkComposer.OnComposerStateListener {
    /**
     * Used only to fetch the error text when composing is interrupted.
     */
    public final VideoBaseMarkComposer composer;
    /**
     * Holds the state shared with the composer run: mark list, cache flag, time window, external
     * marks and the listener.
     */
    public final VideoMarkAddLayout owner;

    public VideoMarkAddLayout$8(VideoMarkAddLayout videoMarkAddLayout, VideoBaseMarkComposer videoBaseMarkComposer) {

        this.owner = videoMarkAddLayout;
        this.composer = videoBaseMarkComposer;
    }

    public void onFinish(final String path, final String outPath, final long duration) {
        // The per-frame path sets this flag back to false when it starts a GIF frame extractor.
        owner.finished.getAndSet(true);
        if (owner.markData.videoMarks != null) {
            for (VideoMarkAddLayout.VideoMarkAddData mark : owner.markData.videoMarks) {
                if (mark != null && mark.markImage != null && mark.markImage.isGif && mark.markImage.frameQueue != null) {
                    // Drops GIF frames that were buffered but never drawn once composing has
                    // ended.
                    mark.markImage.frameQueue.clear();
                }
            }
        }
        // A handler bound to the main looper runs the listener call on the UI thread. It acts only
        // on the message code that it sends to itself.
        new Handler(Looper.getMainLooper()) {

            public void handleMessage(Message msg) {
                if (msg != null && msg.what == 6032) {
                    if (owner.listener != null) {
                        owner.listener.onProcessFinished(owner.videoPath, owner.outputPath);
                    }
                }
            }
        }.sendEmptyMessage(6032);
    }

    /**
     * Returns false, drawing nothing, when no preview bitmap is set or when timeStamp lies outside
     * startTimeMs..endTimeMs, where a negative endTimeMs means no end. With start 1000 and end
     * 5000, stamps 500 and 6000 return false and 3000 draws. Returns true once the marks have been
     * drawn.
     */
    public boolean onFrameBitmapProcess(String path, String outPath, Canvas canvas, long timeStamp, Object obj) {
        if (owner.previewBitmap == null) {
            new Handler(Looper.getMainLooper()) {

                public void handleMessage(Message msg) {
                    if (msg != null && msg.what == 6032) {
                        if (owner.listener != null) {
                            owner.listener.onProcessFailed(owner.videoPath, owner.outputPath, "any preview image bitmap not set!");
                        }
                    }
                }
            }.sendEmptyMessage(6032);
            // The failure is only posted, so composing is told to skip this frame and is not
            // stopped here.
            return false;
        } else if (owner.startTimeMs > timeStamp) {
            return false;
        } else {
            if (owner.endTimeMs >= 0 && owner.endTimeMs < timeStamp) {
                return false;
            }
            if (owner.markData.videoMarks != null) {
                if (owner.markData.videoMarks.size() > 0) {
                    if (owner.markData.clearPaint == null) {
                        Paint clearPaint = new Paint();
                        clearPaint.setColor(0);
                        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                        owner.markData.clearPaint = clearPaint;
                    }
                    // Wipes the frame to transparent before any mark is drawn, so nothing from
                    // earlier drawing remains under the marks.
                    canvas.drawPaint(owner.markData.clearPaint);
                }
                for (int i = 0; i < owner.markData.videoMarks.size(); i++) {
                    VideoMarkAddLayout.VideoMarkAddData data = owner.markData.videoMarks.get(i);
                    // A mark is drawn from startTime through endTime inclusive. A negative endTime
                    // keeps it shown to the end.
                    if (data.startTime <= timeStamp && (data.endTime < 0 || data.endTime >= timeStamp)) {
                        Rect rct;
                        if (data.baseRect == null) {
                            // Computed once per mark and kept for later frames.
                            data.baseRect = owner.cropOverlayView.getActualCropRect(data.cropRect);
                        }
                        // Re-render the mark bitmap unless a cached one can be reused
                        if (!owner.markData.useCache || data.bitmap == null || data.drawRect == null) {
                            // The bounding box of the crop rectangle rotated about its centre.
                            // Sizing the bitmap to it keeps rotated corners from being cut off.
                            rct = CropOverlayView.calculateCentralRotateMapRect(data.cropRect, data.rotation);
                            data.bitmap = Bitmap.createBitmap(rct.width(), rct.height(), Bitmap.Config.ARGB_8888);
                            Canvas bmpCanvas = new Canvas(data.bitmap);
                            int bitmapWidth = rct.width();
                            int bitmapHeight = rct.height();
                            int orgWidth = data.cropRect.width();
                            int orgHeight = data.cropRect.height();
                            bmpCanvas.save();
                            // Rotates about the bitmap centre, so content that is centred before
                            // rotation stays centred after it.
                            bmpCanvas.rotate(data.rotation, (float) (bitmapWidth / 2), (float) (bitmapHeight / 2));
                            if (data.markText != null) {
                                if (!(data.markText.text == null || data.markText.text.length() <= 0 || data.markText.textLayout == null)) {
                                    // Centres content the size of the crop rectangle in the larger
                                    // bitmap. A 100x100 crop in a 140x140 bitmap shifts by 20,20.
                                    bmpCanvas.translate((float) ((bitmapWidth - orgWidth) / 2), (float) ((bitmapHeight - orgHeight) / 2));
                                    data.markText.textLayout.draw(bmpCanvas);
                                }
                            } else if (data.markImage != null) {
                                // The first time a GIF mark is drawn, its old bitmap is dropped
                                // and a background extractor thread is started to supply frames.
                                if (data.markImage.isGif && data.markImage.frameExtractor == null) {
                                    owner.finished.getAndSet(false);
                                    data.markImage.bitmap = null;
                                    data.markImage.frameExtractor = owner.new GIFFrameExtract2ComposerThread();
                                    data.markImage.frameExtractor.markImage = data.markImage;
                                    data.markImage.frameExtractor.start();
                                }
                                // A new GIF frame is taken when none has been shown yet or when
                                // the stored frame duration has elapsed. The frame's duration is
                                // multiplied by 1000 to compare it with timestamps. When no frame
                                // is ready, the previous bitmap and time are kept and the next
                                // frame tries again.
                                if (data.markImage.isGif && (data.markImage.lastFrameTime < 0 || timeStamp - data.markImage.lastFrameTime >= data.markImage.frameDuration)) {
                                    VideoMarkAddLayout.GifFrame frame = data.markImage.frameExtractor.getGIFFrame();
                                    if (frame != null) {
                                        data.markImage.frameDuration = frame.duration * 1000;
                                        data.markImage.bitmap = frame.bitmap;
                                        data.markImage.lastFrameTime = timeStamp;
                                    }
                                }
                                if (!(data.markImage.bitmap == null)) {
                                    int imageWidth = data.markImage.bitmap.getWidth();
                                    int imageHeight = data.markImage.bitmap.getHeight();
                                    float scale = 1.0f;
                                    // Fits the image inside the crop size while keeping its aspect
                                    // ratio. For a 200x100 crop and a 100x20 image, the scale is
                                    // first 100/20=5, but 500 exceeds 200, so it falls to
                                    // 200/100=2, giving 200x40.
                                    if (orgWidth > orgHeight) {
                                        scale = ((float) orgHeight) / ((float) imageHeight);
                                        if (((float) imageWidth) * scale > ((float) orgWidth)) {
                                            scale = ((float) orgWidth) / ((float) imageWidth);
                                        }
                                    } else {
                                        scale = ((float) orgWidth) / ((float) imageWidth);
                                        if (((float) imageHeight) * scale > ((float) orgHeight)) {
                                            scale = ((float) orgHeight) / ((float) imageHeight);
                                        }
                                    }
                                    int w = (int) (((float) imageWidth) * scale);
                                    int h = (int) (((float) imageHeight) * scale);
                                    Rect dst = new Rect();
                                    // Centres the scaled image in the rotated bitmap using integer
                                    // halves.
                                    dst.left = (bitmapWidth - w) / 2;
                                    dst.top = (bitmapHeight - h) / 2;
                                    dst.right = dst.left + w;
                                    dst.bottom = dst.top + h;
                                    bmpCanvas.drawBitmap(data.markImage.bitmap, null, dst, null);
                                }
                            } else if (!(data.markPaint == null || data.markPaint.paint == null || data.markPaint.paths == null)) {
                                // Paths also move by the rotated rectangle's origin, which the
                                // text and image cases do not.
                                bmpCanvas.translate((float) (((bitmapWidth - orgWidth) / 2) - rct.left), (float) (((bitmapHeight - orgHeight) / 2) - rct.top));
                                for (Path markPath : data.markPaint.paths) {
                                    bmpCanvas.drawPath(markPath, data.markPaint.paint);
                                }
                            }
                            bmpCanvas.restore();
                            // Maps the rotated rectangle into the crop overlay's actual
                            // coordinates and uses it as the target for every later draw of this
                            // bitmap.
                            rct = owner.cropOverlayView.getActualCropRect(rct);
                            data.lastCropRect = rct;
                            data.drawRect = rct;
                        }
                        // Under caching, a bitmap rendered on an earlier frame is drawn again
                        // without being rendered anew.
                        canvas.drawBitmap(data.bitmap, null, data.drawRect, null);
                    }
                }
            }
            if (owner.externalMarks.size() > 0) {
                // External marks have no start time and are checked only against endTime.
                for (VideoMarkAddLayout.MarkExternal externalMark : owner.externalMarks) {
                    // An external mark is drawn up to and including its endTime; a negative
                    // endTime means no end, as for the marks above.
                    if (externalMark.endTime < 0 || externalMark.endTime >= timeStamp) {
                        // The layer bitmap is requested from the listener, keyed by the mark's
                        // hashCode. It is stored once it is non-null; a null result is asked for
                        // again on the next frame.
                        if (externalMark.bitmap == null) {
                            Rect imageRect;
                            Bitmap externalLayerBitmap = null;
                            if (owner.listener != null) {
                                externalLayerBitmap = owner.listener.onGetExternalLayerCanvasBitmap(owner.videoPath, owner.outputPath, externalMark.hashCode());
                            }
                            if (externalLayerBitmap != null) {
                                // Builds a rectangle of the bitmap's own size and has the overlay
                                // map it with a centre anchor.
                                imageRect = owner.cropOverlayView.getActualCropRectWithCenterAnchor(new Rect(0, 0, externalLayerBitmap.getWidth(), externalLayerBitmap.getHeight()));
                                externalMark.bitmap = externalLayerBitmap;
                                externalMark.drawRect = imageRect;
                                externalMark.rect = imageRect;
                            }
                        }
                        // The draw is skipped while no bitmap or rectangle has been obtained.
                        if (!(externalMark.bitmap == null || externalMark.drawRect == null)) {
                            canvas.drawBitmap(externalMark.bitmap, null, externalMark.drawRect, null);
                        }
                    }
                }
            }
            return true;
        }
    }

    public void onInterrupt(String tempOutPath, String outPath) {
        // Carries out the same end-of-run cleanup as onFinish before the failure is reported.
        owner.finished.getAndSet(true);
        if (owner.markData.videoMarks != null) {
            for (VideoMarkAddLayout.VideoMarkAddData mark : owner.markData.videoMarks) {
                if (mark != null && mark.markImage != null && mark.markImage.isGif && mark.markImage.frameQueue != null) {
                    mark.markImage.frameQueue.clear();
                }
            }
        }
        // The listener is checked again inside handleMessage because it can change before the
        // posted message runs.
        if (owner.listener != null) {
            new Handler(Looper.getMainLooper()) {

                public void handleMessage(Message msg) {
                    if (msg != null && msg.what == 6032) {
                        if (owner.listener != null) {
                            // The error text comes from the composer, looked up by the temporary
                            // output path.
                            owner.listener.onProcessFailed(owner.videoPath, owner.outputPath, composer.getError(tempOutPath));
                        }
                    }
                }
            }.sendEmptyMessage(6032);
        }
    }

    public void onProgress(String outPath, String tempOutPath, final int progress) {
        if (owner.listener != null) {
            // Reports the owner's videoPath and outputPath along with the progress value captured
            // for this message.
            new Handler(Looper.getMainLooper()) {

                public void handleMessage(Message msg) {
                    if (msg != null && msg.what == 6032) {
                        if (owner.listener != null) {
                            owner.listener.onProgress(owner.videoPath, owner.outputPath, progress);
                        }
                    }
                }
            }.sendEmptyMessage(6032);
        }
    }
}
