/*
 * Runs on a worker thread to turn a Lottie JSON template into a video. It reads the file at the
 * composer's jsonPath, writes default aspect ratio and quality back onto the composer, derives the
 * output size from them, and parses the composition. For each frame that TimeBaseMarkComposer
 * requests, a LottieDrawable draws into an offscreen bitmap at the composition's own size, which
 * is then scaled and centred onto the output canvas, and the drawable steps forward one frame per
 * call. Image layers are decoded from the composer's imagePaths with downsampling. Video layers go
 * through a delegate backed by a per-asset extractor map that the finish and interrupt callbacks
 * also use, marking its entries stopped. Results other than progress are posted to the listener on
 * the main thread, except an empty file, which is reported from the worker thread.
 */
package com.selnelor.mediaedit.tool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import com.airbnb.lottie.ImageAssetDelegate;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.LottieImageAsset;
import com.airbnb.lottie.LottieVideoAsset;
import com.airbnb.lottie.VideoAssetDelegate;
import com.vellatro.mediaeditbase.tool.TimeBaseMarkComposer;

import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * run reads the composer's paths, asset maps and context, and writes its aspectRatioType,
 * qualityType, outputWidth, outputHeight and maxSide fields, so those values change once the
 * thread starts.
 */
public class AETimeBaseAlbumComposer$2 extends Thread {
    public final AETimeBaseAlbumComposer composer;
    public final AETimeBaseAlbumComposer.OnAlbumComposeStateListener listener;

    @Override
    public void run() {
        // Starts empty so that a missing or unreadable file falls through to the invalid-file
        // report at the end; read errors are only printed.
        String jsonString = "";
        FileInputStream is = null;

        try {
            byte[] buffer = new byte[1024];
            is = new FileInputStream(this.composer.jsonPath);

            // Reads in 1024-byte chunks until read returns -1 at end of file, or 0, appending each
            // chunk decoded with the platform default charset.
            while (true) {
                int readCount;
                if ((readCount = is.read(buffer)) <= 0) {
                    break;
                }

                jsonString = jsonString + new String(buffer, 0, readCount);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        if (jsonString != null && jsonString.length() > 0) {
            // Missing settings default to 16:9 and normal quality and are written back onto the
            // composer, so anything reading it later sees the same values.
            if (this.composer.aspectRatioType == null) {
                this.composer.aspectRatioType = AETimeBaseAlbumComposer.EAlbumAspectRatioType.EAspect16V9;
            }

            if (this.composer.qualityType == null) {
                this.composer.qualityType = AETimeBaseAlbumComposer.EAlbumComposeQualityType.EQualityNormal;
            }

            if (this.composer.qualityType == AETimeBaseAlbumComposer.EAlbumComposeQualityType.EQualityNormal) {
                this.composer.outputHeight = composer.maxSide = '\u0500';
            } else if (this.composer.qualityType == AETimeBaseAlbumComposer.EAlbumComposeQualityType.EQualityLow) {
                this.composer.outputHeight = composer.maxSide = 960;
            } else if (this.composer.qualityType == AETimeBaseAlbumComposer.EAlbumComposeQualityType.EQualityHigh) {
                this.composer.outputHeight = composer.maxSide = '\u0780';
            }

            // Width is derived from the height and aspect ratio with integer division. At normal
            // quality, 16:9 gives 1280 * 9 / 16 = 720, 4:3 gives 960 and 1:1 gives 1280, so the
            // width is never larger than the height.
            if (this.composer.aspectRatioType == AETimeBaseAlbumComposer.EAlbumAspectRatioType.EAspect16V9) {
                this.composer.outputWidth = this.composer.outputHeight * 9 / 16;
            } else if (this.composer.aspectRatioType == AETimeBaseAlbumComposer.EAlbumAspectRatioType.EAspect4V3) {
                this.composer.outputWidth = this.composer.outputHeight * 3 / 4;
            } else if (this.composer.aspectRatioType == AETimeBaseAlbumComposer.EAlbumAspectRatioType.EAspect1V1) {
                this.composer.outputWidth = this.composer.outputHeight;
            }

            // Parses synchronously on this worker thread. A parse failure gives a null value,
            // which is posted to the listener on the main thread and ends the run.
            LottieComposition composition = (LottieComposition)LottieCompositionFactory.fromJsonStringSync(jsonString, (String)null).getValue();
            if (composition == null) {
                (new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        if (listener != null) {
                            listener.onInterrupt(composer.composeId, new Exception("invalid json data file!"));
                        }
                    }
                }).sendEmptyMessage(25088);
                return;
            }
            // The drawable renders at the composition's native bounds into frameBitmap through
            // bitmapCanvas, and both are reused for every output frame.
            final LottieDrawable drawable = new LottieDrawable();
            drawable.setComposition(composition);
            final int originalWidth = composition.getBounds().width();
            final int originalHeight = composition.getBounds().height();
            final Bitmap frameBitmap = Bitmap.createBitmap(originalWidth, originalHeight, Bitmap.Config.ARGB_8888);
            frameBitmap.setHasAlpha(true);
            final Canvas bitmapCanvas = new Canvas(frameBitmap);
            // Maps each video asset name from composer.videoAssets to its extractor data. Every
            // key starts with a null value; the video delegate returns null for a null entry, and
            // onFinish and onInterrupt skip such entries.
            final HashMap extractors = new HashMap();

            Iterator assetIterator;
            Map.Entry assetEntry;
            if (this.composer.videoAssets != null) {
                assetIterator = this.composer.videoAssets.entrySet().iterator();

                while (assetIterator.hasNext()) {
                    assetEntry = (Map.Entry)assetIterator.next();
                    extractors.put(assetEntry.getKey(), (Object)null);
                }
            }

            // The output size comes from the settings above. The frame rate is the composition's,
            // truncated to an int (29.97 becomes 29), and the duration is the composition's own.
            final TimeBaseMarkComposer.ComposeConfigure composeConfigure = new TimeBaseMarkComposer.ComposeConfigure();
            composeConfigure.outputVideoWidth = this.composer.outputWidth;
            composeConfigure.outputVideoHeight = this.composer.outputHeight;
            composeConfigure.outputVideoFrameRate = (int)composition.getFrameRate();
            composeConfigure.duration = composition.getDuration();
            // A CLEAR-mode paint wipes frameBitmap to fully transparent before each draw, so
            // pixels from the previous frame do not show through transparent parts of the next
            // one.
            final Paint bitmapPaint = new Paint();
            bitmapPaint.setColor(0);
            bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            drawable.setVideoAssetDelegate(new VideoAssetDelegate() {
                // Returns the extractor's cached bitmap only while it is not stopped and its
                // instanceCount is below the number of video assets. Otherwise it may reposition
                // the extractor's start time and returns null.
                public Bitmap fetchVideoFrame(LottieVideoAsset asset, long positionMs) {
                    Bitmap videoFrame = null;
                    if (asset != null && asset.getFileName() != null) {
                        boolean isForward = false;
                        AETimeBaseAlbumComposer.VideoAssetFrameExtractorData extractorData = (AETimeBaseAlbumComposer.VideoAssetFrameExtractorData)extractors.get(asset.getFileName());
                        if (extractorData != null && !extractorData.isStopped.get()) {
                            int instanceCount = extractorData.instanceCount.get();
                            int numberOfAssets = extractors.size();
                            if (extractorData.isStopped.get()) {
                                return extractorData.bitmap;
                            }

                            // Until instanceCount reaches the number of video assets, the
                            // previously extracted bitmap is reused without seeking.
                            if (instanceCount < numberOfAssets) {
                                return extractorData.bitmap;
                            }

                            // After a finished pass, clears the cached bitmap, instanceCount and
                            // finish flag so the next call starts over; this call returns null.
                            if (extractorData.isVideoFramesProcessFinish.get()) {
                                extractorData.bitmap = null;
                                extractorData.instanceCount.set(0);
                                extractorData.isVideoFramesProcessFinish.getAndSet(false);

                                videoFrame = null;
                            } else {
                                long distance;
                                // The direction and distance between the last extracted frame time
                                // and the requested position decide where extraction resumes.
                                if (extractorData.previousFrame > positionMs) {
                                    distance = extractorData.previousFrame - positionMs;
                                } else {
                                    isForward = true;
                                    distance = positionMs - extractorData.previousFrame;
                                }

                                // Example with frameInterval 40 and a previousFrame of 1000 that
                                // is not before firstFrame. Position 1100 is 100 forward, 100 % 40
                                // = 20, so nextFrame = 1100 - 20 + 40 = 1120. Position 900 is 100
                                // backward, so nextFrame = 900 + 20 = 920. Position 1030 is within
                                // one interval, so nextFrame = 1000 + 40 = 1040.
                                if (distance > extractorData.frameInterval) {
                                    // When the last frame lies before firstFrame, extraction
                                    // resumes exactly at firstFrame, because previousFrame +
                                    // (firstFrame - previousFrame) equals it.
                                    if (extractorData.previousFrame < extractorData.firstFrame) {
                                        distance = extractorData.firstFrame - extractorData.previousFrame;
                                        extractorData.nextFrame = extractorData.previousFrame + distance;
                                    } else {
                                        distance %= extractorData.frameInterval;
                                        if (isForward) {
                                            extractorData.nextFrame = positionMs - distance + extractorData.frameInterval;
                                        } else {
                                            extractorData.nextFrame = positionMs + distance;
                                        }
                                    }
                                } else {
                                    extractorData.nextFrame = extractorData.previousFrame + extractorData.frameInterval;
                                }

                                // Multi extractors reposition through the composer's shared
                                // videoAssetManager and the others through their own manager. In
                                // both cases the asset's file name selects the stream.
                                if (extractorData.isMulti) {
                                    composer.videoAssetManager.setStartPositionMs(asset.getFileName(), extractorData.nextFrame);
                                } else {
                                    extractorData.videoAssetManager.setStartPositionMs(asset.getFileName(), extractorData.nextFrame);
                                }

                                videoFrame = null;
                            }
                        } else {
                            videoFrame = null;
                        }
                    }

                    return videoFrame;
                }
            });
            drawable.setImageAssetDelegate(new ImageAssetDelegate() {
                @Override
                public Bitmap fetchBitmap(LottieImageAsset asset) {
                    String imagePath = null;
                    // Loads only assets whose file name maps to a path in composer.imagePaths; for
                    // any other asset Lottie gets a null bitmap.
                    if (asset != null && asset.getFileName() != null && (imagePath = (String)composer.imagePaths.get(asset.getFileName())) != null) {
                        Bitmap bitmap = null;

                        try {
                            // A bounds-only decode reads the image size without allocating pixels,
                            // so the sample size can be chosen before the real decode.
                            BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
                            boundsOptions.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(imagePath, boundsOptions);
                            int imageWidth = boundsOptions.outWidth;
                            int imageHeight = boundsOptions.outHeight;
                            int inSampleSize = 1;
                            // Downsamples only when the image is larger than the asset on some
                            // side. It uses the larger of the two ratios rounded to the nearest
                            // whole number, with exactly .5 rounding down. For example, 2600x1000
                            // into a 1000x1000 asset gives ratios 2.6 and 1.0, so inSampleSize is
                            // 3.
                            if (imageWidth > 0 && imageHeight > 0 && (imageWidth > asset.getWidth() || imageHeight > asset.getHeight())) {
                                float realWScale = (float) imageWidth / (float) asset.getWidth();
                                float realHScale = (float) imageHeight / (float) asset.getHeight();
                                if (realWScale > realHScale) {
                                    inSampleSize = (int) realWScale;
                                    if (realWScale - (float) inSampleSize > 0.5F) {
                                        ++inSampleSize;
                                    }
                                } else {
                                    inSampleSize = (int) realHScale;
                                    if (realHScale - (float) inSampleSize > 0.5F) {
                                        ++inSampleSize;
                                    }
                                }
                            }

                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inSampleSize = inSampleSize;
                            bitmap = BitmapFactory.decodeFile(imagePath, options);
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        return bitmap;
                    } else {
                        return null;
                    }
                }
            });
            final TimeBaseMarkComposer markComposer = new TimeBaseMarkComposer();
            // Maps the album quality enum onto the composer's matching value, one case per
            // constant.
            if (this.composer.qualityType != null) {
                if (this.composer.qualityType == AETimeBaseAlbumComposer.EAlbumComposeQualityType.EQualityLow) {
                    composeConfigure.qualityType = TimeBaseMarkComposer.EComposeQualityType.EQualityLow;
                } else if (this.composer.qualityType == AETimeBaseAlbumComposer.EAlbumComposeQualityType.EQualityNormal) {
                    composeConfigure.qualityType = TimeBaseMarkComposer.EComposeQualityType.EQualityNormal;
                } else if (this.composer.qualityType == AETimeBaseAlbumComposer.EAlbumComposeQualityType.EQualityHigh) {
                    composeConfigure.qualityType = TimeBaseMarkComposer.EComposeQualityType.EQualityHigh;
                }
            }

            // The composition's aspect ratios are computed once here for the per-frame fitting
            // below.
            final float heightPerWidth = (float) originalHeight / (float) originalWidth;
            final float widthPerHeight = (float) originalWidth / (float) originalHeight;
            final Rect drawRect = new Rect();
            // The ImageView is not added to any layout here; it serves only as the drawable's
            // callback.
            final ImageView view = new ImageView(this.composer.context);
            // If start returns false, a start failure is posted to the listener on the main
            // thread. Otherwise frames, progress and completion arrive through the callbacks
            // below.
            if (!markComposer.start(this.composer.composeId, composeConfigure, this.composer.outputPath, new TimeBaseMarkComposer.OnComposerStateListener() {
                @Override
                public boolean onFrameBitmapProcess(String composeId, Canvas dstBitmapCanvas, long timestampUs, Object processData) {
                    // Lottie looks up image assets through the drawable's callback, so a View
                    // callback is attached before the first draw.
                    if (drawable.getCallback() == null) {
                        drawable.setCallback(view);
                    }

                    // Clears, draws the current frame, then advances, wrapping to frame 0 after
                    // getMaxFrame. Output timing therefore depends on exactly one call per output
                    // frame, not on timestampUs.
                    bitmapCanvas.drawPaint(bitmapPaint);
                    drawable.draw(bitmapCanvas);
                    int currentFrame = drawable.getFrame();
                    if (currentFrame >= drawable.getMaxFrame()) {
                        drawable.setFrame(0);
                    } else {
                        drawable.setFrame(currentFrame + 1);
                    }

                    // 按目标画布尺寸等比缩放并居中绘制
                    int dstWidth = dstBitmapCanvas.getWidth();
                    int dstHeight = dstBitmapCanvas.getHeight();
                    int targetWidth = originalWidth;
                    int targetHeight = originalHeight;
                    // Fits the native size inside the destination while keeping its ratio. For
                    // example, 1000x1000 into 720x1280 gives width 720 and height 720, which fits,
                    // so drawRect is (0, 280, 720, 1000). When both sizes already match, the
                    // bitmap is drawn unscaled.
                    if (originalWidth != dstWidth) {
                        targetWidth = dstWidth;
                        targetHeight = (int) ((float) dstWidth * heightPerWidth);
                        if (targetHeight > dstHeight) {
                            targetHeight = dstHeight;
                            targetWidth = (int) ((float) dstHeight * widthPerHeight);
                        }
                    } else if (originalHeight != dstHeight) {
                        targetHeight = dstHeight;
                        targetWidth = (int) ((float) dstHeight * widthPerHeight);
                        if (targetWidth > dstWidth) {
                            targetWidth = dstWidth;
                            targetHeight = (int) ((float) dstWidth * heightPerWidth);
                        }
                    }

                    drawRect.set((dstWidth - targetWidth) / 2, (dstHeight - targetHeight) / 2, (dstWidth + targetWidth) / 2, (dstHeight + targetHeight) / 2);
                    // A null source rect draws the whole frameBitmap scaled into drawRect; areas
                    // outside it keep whatever the destination canvas already holds.
                    dstBitmapCanvas.drawBitmap(frameBitmap, (Rect)null, drawRect, (Paint)null);

                    return true;
                }

                @Override
                public void onFinish(String composeId, long processId) {
                    // Marks each non-null extractor as stopped so the video delegate stops
                    // seeking, then posts the finish with processId to the listener on the main
                    // thread.
                    Iterator dataIterator = extractors.entrySet().iterator();

                    while(dataIterator.hasNext()) {
                        Map.Entry data = (Map.Entry)dataIterator.next();
                        AETimeBaseAlbumComposer.VideoAssetFrameExtractorData extractorData = (AETimeBaseAlbumComposer.VideoAssetFrameExtractorData)data.getValue();
                        if (extractorData != null) {
                            extractorData.isStopped.getAndSet(true);
                        }
                    }

                    if (listener != null) {
                        (new Handler(Looper.getMainLooper()) {
                            @Override
                            public void handleMessage(Message msg) {
                                listener.onFinish(composer.composeId, processId);
                            }
                        }).sendEmptyMessage(25088);
                    }

                }

                @Override
                public void onInterrupt(String composeId) {
                    // Uses the same stop step as onFinish, then posts an interruption to the
                    // listener on the main thread.
                    Iterator dataIterator = extractors.entrySet().iterator();

                    while(dataIterator.hasNext()) {
                        Map.Entry data = (Map.Entry)dataIterator.next();
                        AETimeBaseAlbumComposer.VideoAssetFrameExtractorData extractorData = (AETimeBaseAlbumComposer.VideoAssetFrameExtractorData)data.getValue();
                        if (extractorData != null) {
                            extractorData.isStopped.getAndSet(true);
                        }
                    }

                    (new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            if (listener != null) {
                                listener.onInterrupt(composer.composeId, new Exception("json validate error!"));
                            }
                        }
                    }).sendEmptyMessage(25088);

                }

                @Override
                public void onProgress(String composeId, int progress) {
                    // Progress is forwarded directly on the thread that calls it, not posted to
                    // the main thread.
                    if (listener != null) {
                        listener.onProgress(composer.composeId, progress);
                    }

                }
            })) {
                (new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        if (listener != null) {
                            listener.onInterrupt(composer.composeId, new Exception("time base compose start failure!"));
                        }
                    }
                }).sendEmptyMessage(25088);
            }
        } else if (this.listener != null) {
            this.listener.onInterrupt(this.composer.composeId, new Exception("invalid json data file!"));
        }

    }

    /**
     * Only stores the references; no work happens until the thread is started.
     */
    public AETimeBaseAlbumComposer$2(final AETimeBaseAlbumComposer composer, AETimeBaseAlbumComposer.OnAlbumComposeStateListener listener) {
        this.composer = composer;
        this.listener = listener;
    }
}
