/*
 * Turns a time range of a video file's video track into an animated GIF written on a background
 * thread. startConversion checks the arguments, probes the tracks with a MediaExtractor, clamps
 * the time range and frame interval, and fits the output size to the requested maximum and a
 * quality cap. It then opens the output stream, builds the decoder, MISOSurface and GifEncoder,
 * and starts a VideoExtractAndDecodeThread. That thread feeds samples to the decoder, renders the
 * kept frames through two surface layers, reads each back as a bitmap for the encoder and reports
 * progress. releaseResources then tears everything down and calls onFinish or onInterrupt. Each
 * conversion's state lives in a MediaInfo, keyed by source path and shared by the caller and the
 * decode thread; its cancelFlag stops the loop and causes the output file to be deleted.
 */
package com.selnelor.mediaedit.tool;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaCodec;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.vellatro.mediaeditbase.MISOSurface;
import com.vellatro.mediaeditbase.TextureRender;
import com.vellatro.mediaeditbase.gif.encoder.GifEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class Video2GifConverter {
    /**
     * Keyed by source path; starting a second conversion of the same source replaces the earlier
     * entry, so getError only sees the latest one.
     */
    public ConcurrentHashMap<String, MediaInfo> mediaInfos = new ConcurrentHashMap<>();

    /**
     * Holds one conversion's settings, probed track data, derived output size and live codec
     * resources; startConversion fills it and the decode thread reads and updates it.
     */
    public class MediaInfo {
        public long startTimeMillis;

        public String sourcePath;
        public String targetPath;
        /**
         * -1 means unset; startConversion raises a negative start to 0 and later clamps the end to
         * the track duration.
         */
        public long startTimeUs = -1;
        public long endTimeUs = -1;
        public long durationUs;
        /**
         * After startConversion this lies in 50000..200000 us, and it also becomes the GIF frame
         * delay in milliseconds.
         */
        public long frameIntervalUs;
        public int requestedWidth;
        public int requestedHeight;
        public EComposeQualityType quality;
        /**
         * May be null, in which case the decode loop never stops early; recordError creates a set
         * flag when none exists.
         */
        public AtomicBoolean cancelFlag;
        public OnComposerStateListener listener;
        public String errorMessage;

        public int videoWidth;
        public int videoHeight;
        /**
         * Read from KEY_ROTATION; 90 or 270 swaps width and height for sizing, and the negated
         * value rotates the input layer.
         */
        public int rotationDegrees;
        public int outputWidth;
        public int outputHeight;
        /**
         * Stays -1 when no video track is found or no decoder can open it; either case makes
         * startConversion fail.
         */
        public int videoTrackIndex = -1;
        public MediaFormat trackFormat;
        public int inputLayerId;
        public int canvasLayerId;

        public MediaExtractor extractor;
        public GifEncoder gifEncoder;
        public MISOSurface surface;
        public MediaCodec decoder;
        public FileOutputStream outputStream;
        public VideoExtractAndDecodeThread decodeThread;

        /**
         * Highest percentage reported so far, so onProgress fires only when the value rises.
         */
        public int lastProgress;
    }

    /**
     * Runs the whole decode, sample and encode pass for one MediaInfo; the mediaInfo field must be
     * set before start().
     */
    public class VideoExtractAndDecodeThread extends Thread {
        public MediaInfo mediaInfo;

        @Override
        public void run() {
            try {
                // Opens its own extractor, because the one used for probing in startConversion was
                // already released.
                mediaInfo.extractor = new MediaExtractor();
                mediaInfo.extractor.setDataSource(mediaInfo.sourcePath);

                mediaInfo.extractor.selectTrack(mediaInfo.videoTrackIndex);

                // Layer setup happens under the surface lock; the decoder is configured against
                // the input layer's surface, so the layer must exist first.
                mediaInfo.surface.lockOutputSurface();
                mediaInfo.surface.initRender();
                // The input layer takes the coded frame size and the negated rotation, so decoded
                // frames are turned upright before compositing.
                mediaInfo.inputLayerId = mediaInfo.surface.addSurfaceInputLayer(mediaInfo.videoWidth,
                        mediaInfo.videoHeight, 0f, 0f, 0f, 0f, null,
                        -mediaInfo.rotationDegrees, null);
                // The child canvas layer is sized to the output, and its draw callback hands the
                // canvas to the listener; it returns false when there is no listener or the
                // listener throws.
                mediaInfo.canvasLayerId = mediaInfo.surface
                        .addSurfaceChildCanvasInputLayer(mediaInfo.inputLayerId, mediaInfo.outputWidth,
                                mediaInfo.outputHeight, 0f, 0f, 0f, 0f, null, 0f,
                                new TextureRender.OnCanvasDrawListener() {
                                    @Override
                                    public boolean onDraw(Canvas canvas, long presentationTimeUs) {
                                        OnComposerStateListener listener = mediaInfo.listener;
                                        if (listener != null) {
                                            try {
                                                return listener.onFrameBitmapProcess(mediaInfo.sourcePath,
                                                        mediaInfo.targetPath, canvas, presentationTimeUs,
                                                        mediaInfo);
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                        return false;
                                    }
                                }, null);
                // The decoder renders straight into the input layer's surface, so releasing an
                // output buffer with render=true is what feeds the layer.
                mediaInfo.decoder.configure(mediaInfo.trackFormat,
                        mediaInfo.surface.getInputLayerSurface(mediaInfo.inputLayerId), null, 0);
                mediaInfo.surface.unlockOutputSurface();
                mediaInfo.surface.setLayerDrawState(mediaInfo.inputLayerId, 121);
                mediaInfo.surface.setLayerDrawState(mediaInfo.canvasLayerId, 121);
                mediaInfo.decoder.start();

                // inputDone ends the loop once output end-of-stream or the end time is reached;
                // inputEos marks that the extractor has run out; -1 in usLastFramePresentation
                // means no frame has been kept yet.
                boolean inputDone = false;
                boolean inputEos = false;
                long usLastFramePresentation = -1;
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                // Decoding starts from the sync sample at or before startTimeUs. A start of 0 reads
                // from the beginning with no seek.
                if (mediaInfo.startTimeUs > 0) {
                    mediaInfo.extractor.seekTo(mediaInfo.startTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                }
                // Allocated on first use as width*height*4 bytes and reused for every readback;
                // for a 544x306 output that is 665856 bytes.
                ByteBuffer buffer = null;
                // The first kept frame is read into bitmap and the second into bitmapNext; from
                // the third on both are passed back to getImage, and bitmapColor is whatever goes
                // to the encoder.
                Bitmap bitmap, bitmapNext, bitmapColor;
                bitmap = bitmapNext = bitmapColor = null;
                // Each pass queues at most one sample, then drains whatever output is ready;
                // cancellation is checked only here, between passes.
                while (!inputDone && (mediaInfo.cancelFlag == null || !mediaInfo.cancelFlag.get())) {
                    // Waits up to 0.5 s for an input buffer; once end-of-stream has been queued,
                    // no more input is requested.
                    int ii = inputEos ? -1 : mediaInfo.decoder.dequeueInputBuffer(500000);
                    if (ii >= 0) {
                        ByteBuffer inputBuffer = mediaInfo.decoder.getInputBuffer(ii);
                        int sampleSize = mediaInfo.extractor.readSampleData(inputBuffer, 0);
                        // A negative size means no more samples, so an empty buffer flagged
                        // END_OF_STREAM is queued instead of data.
                        if (sampleSize < 0) {
                            mediaInfo.decoder.queueInputBuffer(ii, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputEos = true;
                        }
                        if (!inputEos) {
                            long presentationTimeUs = mediaInfo.extractor.getSampleTime();
                            mediaInfo.decoder.queueInputBuffer(ii, 0, sampleSize, presentationTimeUs,
                                    mediaInfo.extractor.getSampleFlags());
                        }
                    } else if (!inputEos) {
                        mediaInfo.decoder.flush();
                        continue;
                    }
                    // Before input end the output is only polled; after it, the call waits up to
                    // 0.5 s so the decoder can drain its last frames.
                    ii = mediaInfo.decoder.dequeueOutputBuffer(info, inputEos ? 500000 : 0);
                    // Status codes carry no buffer, so only a real buffer index is processed.
                    if ((ii != MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
                            && (ii != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
                            && (ii != MediaCodec.INFO_TRY_AGAIN_LATER)) {
                        // Only the first ready buffer of each drain is compared with endTimeUs; a
                        // frame past the end stops the conversion through the else branch.
                        if (info.presentationTimeUs <= mediaInfo.endTimeUs) {
                            // Drains every output buffer that is ready right now;
                            // dequeueOutputBuffer with a 0 timeout returns a negative code when
                            // none is left.
                            while (ii >= 0) {
                                // Empty buffers carry no picture and are returned unrendered.
                                if (info.size <= 0) {
                                    mediaInfo.decoder.releaseOutputBuffer(ii, false);
                                } else {
                                    // This sets the sampling rule. The first decoded frame at or
                                    // after startTimeUs is always kept, and after that a frame is
                                    // kept only when it
                                    // lies at least frameIntervalUs after the last kept one. For
                                    // example, a 30 fps source (about 33333 us per frame) with a
                                    // 100000 us interval keeps roughly every third frame.
                                    if ((info.presentationTimeUs >= mediaInfo.startTimeUs) &&
                                            ((usLastFramePresentation < 0) ||
                                            ((info.presentationTimeUs - usLastFramePresentation)
                                                    >= mediaInfo.frameIntervalUs))) {
                                        // Releasing with render=true pushes the frame into the
                                        // input layer before drawFrame composites it; the
                                        // timestamp is kept to space out later frames.
                                        mediaInfo.decoder.releaseOutputBuffer(ii, true);
                                        usLastFramePresentation = info.presentationTimeUs;

                                        // Drawing, readback and encoding all happen under the
                                        // surface lock, which is released only after addFrame.
                                        mediaInfo.surface.lockOutputSurface();
                                        mediaInfo.surface.drawFrame(info.presentationTimeUs);
                                        if (buffer == null) {
                                            buffer = ByteBuffer.allocateDirect(mediaInfo.outputWidth
                                                    * mediaInfo.outputHeight * 4).order(ByteOrder.nativeOrder());
                                        }
                                        if (bitmap == null) {
                                            bitmapColor = mediaInfo.surface
                                                    .getImage(buffer, null, null,
                                                            0, 0, 0, 0);
                                            bitmap = bitmapColor;
                                        } else if (bitmapNext == null) {
                                            bitmapNext = mediaInfo.surface
                                                    .getImage(buffer, null, null,
                                                            0, 0, 0, 0);
                                            bitmapColor = bitmapNext;
                                        } else {
                                            bitmapColor = mediaInfo.surface
                                                    .getImage(buffer, bitmap, bitmapNext,
                                                            0, 0, 0, 0);
                                        }
                                        mediaInfo.gifEncoder.addFrame(bitmapColor);
                                        mediaInfo.surface.unlockOutputSurface();

                                        if (mediaInfo.listener != null) {
                                            // Percent of the clipped range reached, truncated; for
                                            // start 1000000, end 3000000 and a frame at 2500000,
                                            // it is 1500000 / 2000000 * 100 = 75. startConversion
                                            // keeps the range at least 500000, so it is never
                                            // zero.
                                            long duration = mediaInfo.endTimeUs - mediaInfo.startTimeUs;
                                            int progress = (int) ((float) (info.presentationTimeUs
                                                    - mediaInfo.startTimeUs) / duration * 100f);
                                            if (mediaInfo.lastProgress < progress) {
                                                mediaInfo.lastProgress = progress;
                                                // Listener exceptions are printed and swallowed so
                                                // they cannot abort the conversion.
                                                try {
                                                    mediaInfo.listener.onProgress(mediaInfo.sourcePath,
                                                            mediaInfo.targetPath, progress);
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            }
                                        }
                                    } else {
                                        mediaInfo.decoder.releaseOutputBuffer(ii, false);
                                    }
                                }
                                // The end-of-stream flag on an output buffer marks the last frame,
                                // ending both the drain and the outer loop.
                                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                    inputDone = true;
                                    break;
                                }
                                ii = mediaInfo.decoder.dequeueOutputBuffer(info, 0);
                            }
                        } else {
                            // A frame past endTimeUs is dropped unrendered, and the conversion
                            // finishes as if the stream had ended.
                            mediaInfo.decoder.releaseOutputBuffer(ii, false);
                            inputDone = true;
                        }
                    }

                    // The extractor advances only after a sample was queued, because the no-buffer
                    // case already went back to the top of the loop.
                    if (!inputDone) {
                        if (!inputEos) {
                            mediaInfo.extractor.advance();
                        }
                    } else {
                        // The encoder is finished only on this path; when the loop stops through
                        // cancelFlag, finish is skipped and releaseResources deletes the target
                        // file.
                        mediaInfo.gifEncoder.finish();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // recordError also sets the cancel flag, so the finally block deletes the partial
                // GIF and reports onInterrupt.
                recordError(Video2GifConverter.this, mediaInfo, ex);
            } finally {
                // Runs on success, cancel and error alike, so the listener always gets exactly one
                // final callback from a started thread.
                releaseResources(Video2GifConverter.this, mediaInfo);
            }
        }
    }

    /**
     * Appends four lines per stack frame (file, class, method, line number) to errorMessage,
     * starting from an empty string when it is null, then marks the conversion cancelled.
     */
    public static void recordError(Video2GifConverter converter,
                                   MediaInfo mediaInfo, Exception ex) {
        if (mediaInfo != null) {
            if (ex != null) {
                StackTraceElement[] stackElements = ex.getStackTrace();
                if (stackElements != null) {
                    if (mediaInfo.errorMessage == null) {
                        mediaInfo.errorMessage = "";
                    }
                    for (StackTraceElement stackElement : stackElements) {
                        mediaInfo.errorMessage += stackElement.getFileName() + "\n";
                        mediaInfo.errorMessage += stackElement.getClassName() + "\n";
                        mediaInfo.errorMessage += stackElement.getMethodName() + "\n";
                        mediaInfo.errorMessage += stackElement.getLineNumber() + "\n";
                    }
                }
            }

            // A new flag is created only when none was given, so releaseResources still sees the
            // run as interrupted.
            if (mediaInfo.cancelFlag != null) {
                mediaInfo.cancelFlag.getAndSet(true);
            } else {
                mediaInfo.cancelFlag = new AtomicBoolean(true);
            }
        }
    }

    /**
     * Returns the message stored for the latest conversion of this source, or null when there is
     * none, the path is unknown, or the thread started without an error.
     */
    public String getError(String sourcePath) {
        if (sourcePath != null) {
            MediaInfo mediaInfo = mediaInfos.get(sourcePath);
            if (mediaInfo != null) {
                return mediaInfo.errorMessage;
            }
        }
        return null;
    }

    /**
     * Releases the extractor, decoder, surface and stream, each in its own try so one failure does
     * not skip the rest; then, based on the cancel flag at that moment, it deletes the target and
     * calls onInterrupt, or calls onFinish.
     */
    public static void releaseResources(Video2GifConverter converter, MediaInfo mediaInfo) {
        if (mediaInfo != null) {
            if (mediaInfo.extractor != null) {
                try {
                    mediaInfo.extractor.release();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (mediaInfo.decoder != null) {
                try {
                    // The decoder is stopped before it is released.
                    mediaInfo.decoder.stop();
                    mediaInfo.decoder.release();
                    mediaInfo.decoder = null;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (mediaInfo.surface != null) {
                try {
                    mediaInfo.surface.release();
                    mediaInfo.surface = null;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (mediaInfo.outputStream != null) {
                try {
                    mediaInfo.outputStream.close();
                    mediaInfo.outputStream = null;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // A cancelled or failed run leaves no partial GIF behind.
            if (mediaInfo.cancelFlag != null && mediaInfo.cancelFlag.get()) {
                File targetFile = new File(mediaInfo.targetPath);
                targetFile.delete();
            }
            if (mediaInfo.listener != null) {
                if (mediaInfo.cancelFlag != null && mediaInfo.cancelFlag.get()) {
                    mediaInfo.listener.onInterrupt(mediaInfo.sourcePath, mediaInfo.targetPath);
                } else {
                    // Elapsed time is wall-clock milliseconds since startConversion began.
                    mediaInfo.listener.onFinish(mediaInfo.sourcePath, mediaInfo.targetPath,
                            System.currentTimeMillis() - mediaInfo.startTimeMillis);
                }
            }
        }
    }

    /**
     * Chooses the cap on each output side: 384 for low, 544 for normal, 720 for high; a null
     * quality uses 544.
     */
    public enum EComposeQualityType {
        EQualityLow,
        EQualityNormal,
        EQualityHigh
    }

    /**
     * Callback for the conversion state.
     */
    public interface OnComposerStateListener {
        /**
         * Called on the decode thread for each kept frame, with the child layer's canvas at output
         * size; attachment is the conversion's MediaInfo, and the return value goes back to the
         * layer's draw listener.
         */
        boolean onFrameBitmapProcess(String sourcePath, String targetPath, Canvas canvas,
                                     long presentationTimeUs, Object attachment);

        /**
         * Called on the decode thread with a truncated 0..100 value that only ever increases.
         */
        void onProgress(String sourcePath, String targetPath, int progress);

        void onFinish(String sourcePath, String targetPath, long elapsedTime);

        void onInterrupt(String sourcePath, String targetPath);
    }

    /**
     * Returns false at once when the arguments are rejected or setup fails, usually with
     * errorMessage set; true means the thread is running, and the outcome arrives through the
     * listener.
     */
    public final boolean startConversion(String sourcePath, String targetPath,
                           int targetWidthMax, int targetHeightMax, long startTimeUs,
                           long endTimeUs, long frameIntervalUs, EComposeQualityType quality,
                           AtomicBoolean cancelFlag, OnComposerStateListener listener) {
        // Requires both paths, positive size limits and a listener, and refuses to write over the
        // source itself.
        if (sourcePath == null || targetPath == null || targetWidthMax <= 0 || targetHeightMax <= 0
                || listener == null || sourcePath.equals(targetPath)) {
            return false;
        }
        if (startTimeUs < 0) {
            startTimeUs = 0;
        }
        // A negative end means the end of the file; a given end must lie at least 0.5 s after the
        // start, so start 1000000 with end 1400000 is rejected.
        if (endTimeUs >= 0) {
            if (endTimeUs < (startTimeUs + 500000)) {
                return false;
            }
        }
        File sourceFile = new File(sourcePath);
        // These early returns happen before the entry is registered, so getError has nothing for
        // them.
        if (!sourceFile.exists() || !sourceFile.isFile()) {
            return false;
        }

        MediaInfo mediaInfo = new MediaInfo();
        // Registered before probing so getError can report any failure from here on.
        mediaInfos.put(sourcePath, mediaInfo);

        mediaInfo.startTimeMillis = System.currentTimeMillis();
        mediaInfo.sourcePath = sourcePath;
        mediaInfo.targetPath = targetPath;
        mediaInfo.startTimeUs = startTimeUs;
        mediaInfo.endTimeUs = endTimeUs;
        mediaInfo.frameIntervalUs = frameIntervalUs;
        mediaInfo.requestedWidth = targetWidthMax;
        mediaInfo.requestedHeight = targetHeightMax;
        mediaInfo.quality = quality;
        mediaInfo.cancelFlag = cancelFlag;
        mediaInfo.listener = listener;

        MediaExtractor extractor = null;
        try {
            // Used only for probing and released in finally; the decode thread opens its own.
            extractor = new MediaExtractor();
            extractor.setDataSource(mediaInfo.sourcePath);
            // 解析视频文件
            int trackCount = extractor.getTrackCount();
            // Every track is scanned and the last video track wins; any key a track lacks leaves
            // that field at 0.
            for (int i = 0; i < trackCount; i++) {
                MediaFormat trackFormat = extractor.getTrackFormat(i);
                String mime = trackFormat.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("video/")) {
                    mediaInfo.videoTrackIndex = i;
                    mediaInfo.trackFormat = trackFormat;
                    if (trackFormat.containsKey(MediaFormat.KEY_DURATION)) {
                        mediaInfo.durationUs = trackFormat.getLong(MediaFormat.KEY_DURATION);
                    }
                    if (trackFormat.containsKey(MediaFormat.KEY_WIDTH)) {
                        mediaInfo.videoWidth = trackFormat.getInteger(MediaFormat.KEY_WIDTH);
                    }
                    if (trackFormat.containsKey(MediaFormat.KEY_HEIGHT)) {
                        mediaInfo.videoHeight = trackFormat.getInteger(MediaFormat.KEY_HEIGHT);
                    }
                    if (trackFormat.containsKey(MediaFormat.KEY_ROTATION)) {
                        mediaInfo.rotationDegrees =
                                trackFormat.getInteger(MediaFormat.KEY_ROTATION);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();

            // The stored error is the exception's message followed by four lines per stack frame.
            mediaInfo.errorMessage = ex.getLocalizedMessage() + "\n";
            StackTraceElement[] stackElements = ex.getStackTrace();
            if (stackElements != null) {
                for (StackTraceElement stackElement : stackElements) {
                    mediaInfo.errorMessage += stackElement.getFileName() + "\n";
                    mediaInfo.errorMessage += stackElement.getClassName() + "\n";
                    mediaInfo.errorMessage += stackElement.getMethodName() + "\n";
                    mediaInfo.errorMessage += stackElement.getLineNumber() + "\n";
                }
            }

            return false;
        } finally {
            if (extractor != null) {
                try {
                    extractor.release();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        if (mediaInfo.videoTrackIndex < 0) {
            mediaInfo.errorMessage = "Source file not exists valid video track!";
            return false;
        }

        // A start equal to the duration passes this check but fails the 0.5 s range check below.
        if (mediaInfo.startTimeUs > mediaInfo.durationUs) {
            mediaInfo.errorMessage = "Source start time should not later than source total time!";
            return false;
        }
        // A missing or too-late end is clamped to the track duration.
        if (mediaInfo.endTimeUs < 0 || mediaInfo.endTimeUs > mediaInfo.durationUs) {
            mediaInfo.endTimeUs = mediaInfo.durationUs;
        }
        // For a 3000000 us track starting at 2800000, only 200000 us remain, so the call fails.
        if ((mediaInfo.endTimeUs - mediaInfo.startTimeUs) < 500000) {
            mediaInfo.errorMessage = "Source file time range should not shorter than 0.5 second!";
            return false;
        }

        // Non-positive becomes 100000; otherwise the value is clamped to 50000..200000, so 30000
        // becomes 50000 and 250000 becomes 200000.
        if (mediaInfo.frameIntervalUs <= 0) {
            mediaInfo.frameIntervalUs = 100000;
        } else if (mediaInfo.frameIntervalUs > 200000) {
            mediaInfo.frameIntervalUs = 200000;
        } else if (mediaInfo.frameIntervalUs < 50000) {
            mediaInfo.frameIntervalUs = 50000;
        }

        int videoWidth = mediaInfo.videoWidth;
        int videoHeight = mediaInfo.videoHeight;
        // Sizing uses the displayed orientation, so a rotated 1920x1080 track counts as 1080x1920.
        if (mediaInfo.rotationDegrees == 90 || mediaInfo.rotationDegrees == 270) {
            videoWidth = mediaInfo.videoHeight;
            videoHeight = mediaInfo.videoWidth;
        }
        float heightRatio = (float)videoHeight / (float)videoWidth;
        float widthRatio = (float)videoWidth / (float)videoHeight;
        // 按请求的最大尺寸和视频宽高比计算输出尺寸
        int outputWidth = mediaInfo.requestedWidth;
        int outputHeight = mediaInfo.requestedHeight;
        // Capping each requested limit at the video size means the output is never scaled up.
        int widthLimit = outputWidth > videoWidth ? videoWidth : outputWidth;
        int heightLimit = outputHeight > videoHeight ? videoHeight : outputHeight;
        float widthFit = (float)widthLimit;
        float heightFit = (float)heightLimit;
        // Uses whichever axis needs the smaller scale; for 1920x1080 with limits 640x640, 640/1920
        // = 0.333 beats 640/1080 = 0.593, giving 640 x (int)(640*0.5625) = 640x360.
        if ((widthFit / (float)videoWidth) <= (heightFit / (float)videoHeight)) {
            mediaInfo.outputWidth = widthLimit;
            mediaInfo.outputHeight = (int) (widthFit * heightRatio);
        } else {
            mediaInfo.outputHeight = heightLimit;
            mediaInfo.outputWidth = (int) (heightFit * widthRatio);
        }

        // 设置输出分辨率
        if (mediaInfo.quality == EComposeQualityType.EQualityLow) {
            if (mediaInfo.outputWidth > 384) {
                mediaInfo.outputWidth = 384;
                mediaInfo.outputHeight = (int) (384f * heightRatio);
            }
            if (mediaInfo.outputHeight > 384) {
                mediaInfo.outputHeight = 384;
                mediaInfo.outputWidth = (int) (384f * widthRatio);
            }
        } else if (mediaInfo.quality == EComposeQualityType.EQualityNormal) {
            if (mediaInfo.outputWidth > 544) {
                mediaInfo.outputWidth = 544;
                mediaInfo.outputHeight = (int) (544f * heightRatio);
            }
            if (mediaInfo.outputHeight > 544) {
                mediaInfo.outputHeight = 544;
                mediaInfo.outputWidth = (int) (544f * widthRatio);
            }
        } else if (mediaInfo.quality == EComposeQualityType.EQualityHigh) {
            if (mediaInfo.outputWidth > 720) {
                mediaInfo.outputWidth = 720;
                mediaInfo.outputHeight = (int) (720f * heightRatio);
            }
            if (mediaInfo.outputHeight > 720) {
                mediaInfo.outputHeight = 720;
                mediaInfo.outputWidth = (int) (720f * widthRatio);
            }
        } else {
            if (mediaInfo.outputWidth > 544) {
                mediaInfo.outputWidth = 544;
                mediaInfo.outputHeight = (int) (544f * heightRatio);
            }
            if (mediaInfo.outputHeight > 544) {
                mediaInfo.outputHeight = 544;
                mediaInfo.outputWidth = (int) (544f * widthRatio);
            }
        }
        // Odd sizes are rounded down to even.
        if (mediaInfo.outputWidth % 2 != 0) {
            mediaInfo.outputWidth -= 1;
        }
        if (mediaInfo.outputHeight % 2 != 0) {
            mediaInfo.outputHeight -= 1;
        }

        try {
            File targetFile = new File(targetPath);
            // 检查目标文件所在上级目录是否存在
            if (!targetFile.getParentFile().exists()
                    || !targetFile.getParentFile().isDirectory()) {
                // 创建上级目录（包括所有必要但不存在的父目录）
                if (!targetFile.getParentFile().mkdirs()) {
                    // 上级目录创建失败，记录错误并返回false
                    mediaInfo.errorMessage = "Target directory create failed!\n"
                            + targetFile.getParentFile().getPath();
                    return false;
                }
            }
            // Opening the stream creates or truncates the target file.
            mediaInfo.outputStream = new FileOutputStream(mediaInfo.targetPath);
        } catch (Exception ex) {
            ex.printStackTrace();
            mediaInfo.errorMessage = ex.getLocalizedMessage() + "\n";
            StackTraceElement[] stackElements = ex.getStackTrace();
            if (stackElements != null) {
                for (StackTraceElement stackElement : stackElements) {
                    mediaInfo.errorMessage += stackElement.getFileName() + "\n";
                    mediaInfo.errorMessage += stackElement.getClassName() + "\n";
                    mediaInfo.errorMessage += stackElement.getMethodName() + "\n";
                    mediaInfo.errorMessage += stackElement.getLineNumber() + "\n";
                }
            }
        }
        // A null stream here means the catch above recorded an error.
        if (mediaInfo.outputStream == null) {
            return false;
        }

        // find a decoder that can open the track format.
        MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        if (mediaInfo.trackFormat != null) {
            try {
                // A null name means no regular codec can decode the track; clearing the track
                // fields routes the call to the failure cleanup below.
                String srcDecoderName = mediaCodecList.findDecoderForFormat(
                        mediaInfo.trackFormat);
                if (srcDecoderName != null) {
                    mediaInfo.decoder = MediaCodec.createByCodecName(srcDecoderName);

                    // The surface renders at output size and offers the readback used by getImage.
                    mediaInfo.surface =
                            new MISOSurface(mediaInfo.outputWidth, mediaInfo.outputHeight);
                    mediaInfo.surface.createFrameRetrieveSurface();

                    mediaInfo.gifEncoder = new GifEncoder();
                    mediaInfo.gifEncoder.setSize(mediaInfo.outputWidth, mediaInfo.outputHeight);
                    // The interval becomes the delay in milliseconds, so 100000 us gives 100.
                    mediaInfo.gifEncoder.setDelay((int)(mediaInfo.frameIntervalUs / 1000));
                    // Integer division makes this true for any area of 771 pixels or more; a
                    // 384x216 output gives 82944 / 3 = 27648, so almost every output sets quality
                    // 256.
                    if (((mediaInfo.outputWidth * mediaInfo.outputHeight) / 3) > 256) {
                        mediaInfo.gifEncoder.setQuality(256);
                    }
                    // Starting the encoder attaches it to the output stream that releaseResources
                    // closes later.
                    mediaInfo.gifEncoder.start(mediaInfo.outputStream);
                } else {
                    mediaInfo.trackFormat = null;
                    mediaInfo.videoTrackIndex = -1;
                }
            } catch (Exception ex) {
                // Any failure while building the codec, surface or encoder marks the track invalid
                // and records the error.
                ex.printStackTrace();
                mediaInfo.trackFormat = null;
                mediaInfo.videoTrackIndex = -1;

                mediaInfo.errorMessage = ex.getLocalizedMessage() + "\n";
                StackTraceElement[] stackElements = ex.getStackTrace();
                if (stackElements != null) {
                    for (StackTraceElement stackElement : stackElements) {
                        mediaInfo.errorMessage += stackElement.getFileName() + "\n";
                        mediaInfo.errorMessage += stackElement.getClassName() + "\n";
                        mediaInfo.errorMessage += stackElement.getMethodName() + "\n";
                        mediaInfo.errorMessage += stackElement.getLineNumber() + "\n";
                    }
                }
            }
        }

        if (mediaInfo.videoTrackIndex >= 0) {
            // 创建转换线程
            mediaInfo.errorMessage = null;
            mediaInfo.decodeThread = new VideoExtractAndDecodeThread();
            mediaInfo.decodeThread.mediaInfo = mediaInfo;
            mediaInfo.decodeThread.start();
        } else {
            // Failed setup frees whatever was built, deletes the target file, and returns without
            // calling the listener.
            if (mediaInfo.decoder != null) {
                try {
                    mediaInfo.decoder.release();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (mediaInfo.outputStream != null) {
                try {
                    mediaInfo.outputStream.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (mediaInfo.surface != null) {
                mediaInfo.surface.release();
                mediaInfo.surface = null;
            }

            File targetFile = new File(mediaInfo.targetPath);
            targetFile.delete();

            return false;
        }
        return true;
    }

    /**
     * Convert video to GIF.
     *
     * @param sourcePath Input video file path
     * @param targetPath Output GIF target file path
     * @param targetWidthMax maximum output width
     * @param targetHeightMax maximum output height
     * @param startTimeUs start time in microsecond, range: [0, totalDuration]
     * @param endTimeUs end time in microsecond, range: [0, totalDuration]
     * @param frameIntervalUs gif time interval between frames in microsecond,
     *                        range: [50000, 200000]
     * @param quality high, middle, or low
     * @param cancelFlag cancel to release resources
     * @param listener callback listener
     * @return true if the conversion thread was started.
     */
    public boolean start(String sourcePath, String targetPath,
                            int targetWidthMax, int targetHeightMax, long startTimeUs,
                            long endTimeUs, long frameIntervalUs, EComposeQualityType quality,
                            AtomicBoolean cancelFlag, OnComposerStateListener listener) {
        // Uses caller values unchanged; all clamping happens in startConversion.
        return startConversion(sourcePath, targetPath, targetWidthMax, targetHeightMax,
                startTimeUs, endTimeUs, frameIntervalUs, quality, cancelFlag, listener);
    }

    public boolean start(String sourcePath, String targetPath,
                            int targetWidthMax, int targetHeightMax, long startTimeUs,
                            long endTimeUs, long frameIntervalUs,
                            AtomicBoolean cancelFlag, OnComposerStateListener listener) {
        // A null quality gives the 544 normal cap.
        return start(sourcePath, targetPath, targetWidthMax, targetHeightMax,
                startTimeUs, endTimeUs, frameIntervalUs, null, cancelFlag, listener);
    }

    public boolean start(String sourcePath, String targetPath, long startTimeUs,
                            long endTimeUs, long frameIntervalUs, EComposeQualityType quality,
                            AtomicBoolean cancelFlag, OnComposerStateListener listener) {
        // Integer.MAX_VALUE limits leave the output bounded only by the video size and the quality
        // cap.
        return start(sourcePath, targetPath, Integer.MAX_VALUE, Integer.MAX_VALUE,
                startTimeUs, endTimeUs, frameIntervalUs, quality, cancelFlag, listener);
    }

    public boolean start(String sourcePath, String targetPath, long startTimeUs,
                            long endTimeUs, EComposeQualityType quality,
                            AtomicBoolean cancelFlag, OnComposerStateListener listener) {
        // An interval of 0 becomes the 100000 us default.
        return start(sourcePath, targetPath, Integer.MAX_VALUE, Integer.MAX_VALUE,
                startTimeUs, endTimeUs, 0, quality, cancelFlag, listener);
    }

    public boolean start(String sourcePath, String targetPath, long startTimeUs,
                            long endTimeUs, AtomicBoolean cancelFlag,
                            OnComposerStateListener listener) {
        // Uses the default interval and the normal size cap.
        return start(sourcePath, targetPath, Integer.MAX_VALUE, Integer.MAX_VALUE,
                startTimeUs, endTimeUs, 0, null, cancelFlag, listener);
    }

    public boolean start(String sourcePath, String targetPath, long frameIntervalUs,
                            EComposeQualityType quality,
                            AtomicBoolean cancelFlag, OnComposerStateListener listener) {
        // Start -1 and end -1 convert the whole track.
        return start(sourcePath, targetPath, Integer.MAX_VALUE, Integer.MAX_VALUE,
                -1, -1, frameIntervalUs, quality, cancelFlag, listener);
    }

    public boolean start(String sourcePath, String targetPath,
                            EComposeQualityType quality,
                            AtomicBoolean cancelFlag, OnComposerStateListener listener) {
        return start(sourcePath, targetPath, Integer.MAX_VALUE, Integer.MAX_VALUE,
                -1, -1, 0, quality, cancelFlag, listener);
    }

    public boolean start(String sourcePath, String targetPath,
                            AtomicBoolean cancelFlag, OnComposerStateListener listener) {
        // Whole track, default 100000 us interval and the 544 cap.
        return start(sourcePath, targetPath, Integer.MAX_VALUE, Integer.MAX_VALUE,
                -1, -1, -1, null, cancelFlag, listener);
    }
}
