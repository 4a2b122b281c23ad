/*
 * Composes an animated template over an input video: the template JSON is parsed into a Lottie
 * composition, each animation frame is painted into an offscreen bitmap, and that bitmap is scaled
 * onto every frame that AudioBaseMarkComposer hands back while encoding the output. fetchAEInfo
 * only inspects a template and reports its size, duration and image and video slots. configure
 * must be called before start, which does its work on a new thread. During a run, template images
 * come from the imagePaths files and template videos from one extractor thread per asset, each
 * feeding a one-slot queue. The stopFlag field is shared with the running encoder, and stop sets
 * it.
 */
package com.selnelor.mediaedit.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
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
import com.airbnb.lottie.LottieResult;
import com.airbnb.lottie.LottieVideoAsset;
import com.vellatro.mediaeditbase.tool.AudioBaseMarkComposer;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * AE音乐特效合成类
 */

public class AEAudioBaseVideoComposer {

    /**
     * 模版内容分辨率比例列表
     */
    public enum EVideoAspectRatioType {
        /**
         * 【16:9】
         */
        EAspect16V9,
        /**
         * 【4:3】
         */
        EAspect4V3,
        /**
         * 【1:1】
         */
        EAspect1V1
    }

    /**
     * 模版合成质量类型
     */
    public enum EVideoComposeQualityType {
        /**
         * 【低】
         */
        EQualityLow,
        /**
         * 【中】
         */
        EQualityNormal,
        /**
         * 【高】
         */
        EQualityHigh
    }

    /**
     * Application context taken in the constructor; start builds an ImageView from it to serve as
     * the drawable's callback.
     */
    public Context appContext;

    public String inputVideoPath;
    public String jsonPath;

    /**
     * Keyed by the asset file name from the template; start reads it on its worker thread and
     * requires it to hold at least one entry.
     */
    public Map<String, String> imagePaths;
    public Map<String, String> videoAssetPaths;

    public String outputPath;

    /**
     * Either may be null; start then falls back to 16:9 and normal quality and writes the default
     * back into the field.
     */
    public EVideoAspectRatioType aspectRatio;
    public EVideoComposeQualityType qualityType;

    /**
     * Both are derived inside start's worker thread from qualityType and aspectRatio, so they hold
     * meaningful values only after a run has begun.
     */
    public int outputWidth;
    public int outputHeight;

    /**
     * Set to the same value as outputWidth for each quality level.
     */
    public int maxDimension;

    /**
     * Replaced by a fresh flag on every start call and passed to the encoder, so stop affects only
     * the latest run.
     */
    public AtomicBoolean stopFlag;

    /**
     * A null context throws NullPointerException through the throw of null.
     */
    public AEAudioBaseVideoComposer(Context context) {
        if (context == null) throw null;
        appContext = context.getApplicationContext();
    }

    /**
     * 配置参数
     *
     * @param inputVideoPath   输入视频路径
     * @param jsonPath         AE工程配置描述文件路径
     * @param imagePaths       key为图片文件名字，value为图片存放路径
     * @param videoAssetPaths  key为视频文件名字，value为视频存放路径
     * @param outputVideoPath  输出视频路径
     * @param aspectRatio      输出视频分辨率比例类型
     * @param composeType      合成质量类型
     */
    public void configure(String inputVideoPath, String jsonPath, Map<String, String> imagePaths, Map<String, String> videoAssetPaths, String outputVideoPath, EVideoAspectRatioType aspectRatio, EVideoComposeQualityType composeType) {
        // The arguments are stored by reference without checks; start validates the paths and maps
        // when it runs.
        this.inputVideoPath = inputVideoPath;
        this.jsonPath = jsonPath;

        this.imagePaths = imagePaths;
        this.videoAssetPaths = videoAssetPaths;

        this.outputPath = outputVideoPath;

        this.aspectRatio = aspectRatio;
        this.qualityType = composeType;
    }

    public static interface OnFetchAEInfoStateListener {
        /**
         * 数据请求成功
         *
         * @param jsonPath  输入的json文件路径
         * @param width     模版视频宽
         * @param height    模版视频高
         * @param duration  模版视频时长
         * @param images    模版中的图片信息列表
         * @param videos    模版中的视频信息列表
         */
        void onGetAEInfoSuccess(String jsonPath, int width, int height, long duration, List<AssetInfo> images, List<AssetInfo> videos);

        /**
         * 数据请求失败
         *
         * @param jsonPath  输入的json文件路径
         * @param e         失败异常
         */
        void onGetAEInfoFailed(String jsonPath, Exception e);
    }

    /**
     * 拉取AE工程配置描述的信息
     *
     * @param jsonPath  描述文件路径
     * @param stopFlag  外部控制请求停止的状态变量
     * @param listener  状态监听
     */
    public boolean fetchAEInfo(final String jsonPath, AtomicBoolean stopFlag, final OnFetchAEInfoStateListener listener) {
        // These checks run on the caller's thread, so a false result means no thread was started
        // and the listener will not be called.
        if (jsonPath == null || listener == null) {
            return false;
        }
        File file = new File(jsonPath);
        if (!file.exists() || !file.isFile()) {
            return false;
        }
        // The caller's flag is cleared before the worker starts, so a stop request made earlier
        // does not cancel this fetch.
        if (stopFlag != null) {
            stopFlag.getAndSet(false);
        }
        final AtomicBoolean _stopFlag = stopFlag;
        // Both listener callbacks are invoked on this worker thread, not on the caller's thread.
        new Thread() {
            @Override
            public void run() {
                String json = "";
                FileInputStream is = null;
                try {
                    byte[] buf = new byte[1024];
                    is = new FileInputStream(jsonPath);
                    int len;
                    // Chunks are appended until read returns no more bytes; a read error is only
                    // printed, so the fetch goes on with whatever text was read.
                    while ((len = is.read(buf)) > 0) {
                        json = json + new String(buf, 0, len);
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
                // When the caller has set the flag, the thread ends without calling either
                // listener method.
                if (_stopFlag != null && _stopFlag.get()) {
                    return;
                }
                if (json == null || json.length() <= 0) {
                    listener.onGetAEInfoFailed(jsonPath, new Exception("invalid json data file!"));
                    return;
                }

                // The flag is checked again after parsing, since parsing is the slow step and a
                // stop may arrive meanwhile.
                LottieResult<LottieComposition> result = LottieCompositionFactory.fromJsonStringSync(json, null);
                if (_stopFlag != null && _stopFlag.get()) {
                    return;
                }

                if (result == null || result.getValue() == null) {
                    listener.onGetAEInfoFailed(jsonPath, new Exception("invalid json data file!"));
                    return;
                }

                LottieComposition composition = result.getValue();
                Rect rect = composition.getBounds();
                int width = 0;
                int height = 0;
                // Width and height stay 0 when the composition has no bounds.
                if (rect != null) {
                    width = rect.width();
                    height = rect.height();
                }
                long duration = composition.getDuration();

                Map<String, LottieImageAsset> imageAssets = composition.getImages();
                Map<String, LottieVideoAsset> videoAssets = composition.getVideos();
                // Failure is reported only when both asset maps are null or empty; a template with
                // just one kind of asset is accepted.
                if ((imageAssets == null || imageAssets.size() <= 0)
                        && (videoAssets == null || videoAssets.size() <= 0)) {
                    listener.onGetAEInfoFailed(jsonPath, new Exception("invalid json data file!"));
                    return;
                }

                // A list is created only when its first entry is seen, so a map with no entries
                // leaves that list null in the success callback.
                List<AssetInfo> imageList = null;
                for (Map.Entry<String, LottieImageAsset> entry : imageAssets.entrySet()) {
                    if (entry == null) continue;
                    if (imageList == null) {
                        imageList = new ArrayList<AssetInfo>();
                    }
                    LottieImageAsset imageAsset = entry.getValue();

                    AssetInfo assetInfo = new AssetInfo();
                    assetInfo.width = imageAsset.getWidth();
                    assetInfo.height = imageAsset.getHeight();
                    assetInfo.key = imageAsset.getFileName();
                    imageList.add(assetInfo);
                }
                List<AssetInfo> videoList = null;
                for (Map.Entry<String, LottieVideoAsset> entry : videoAssets.entrySet()) {
                    if (entry == null) continue;
                    if (videoList == null) {
                        videoList = new ArrayList<AssetInfo>();
                    }
                    LottieVideoAsset videoAsset = entry.getValue();

                    AssetInfo assetInfo = new AssetInfo();
                    assetInfo.width = videoAsset.getWidth();
                    assetInfo.height = videoAsset.getHeight();
                    assetInfo.key = videoAsset.getFileName();
                    videoList.add(assetInfo);
                }

                // Each AssetInfo key is the asset file name, which is the key callers use in
                // imagePaths and videoAssetPaths.
                listener.onGetAEInfoSuccess(jsonPath, width, height, duration, imageList, videoList);
            }
        }.start();

        return true;
    }

    public static interface OnVideoComposeStateListener {
        /**
         * 合成进度
         *
         * @param inputVideoPath AE工程配置描述文件路径
         * @param outputVideoPath 输出视频路径
         * @param percent 合成进度
         */
        void onProgress(String inputVideoPath, String outputVideoPath, int percent);

        /**
         * 合成结束
         *
         * @param inputVideoPath 输入视频路径
         * @param outputVideoPath 输出视频路径
         * @param durationMs 合成视频时长
         */
        void onFinish(String inputVideoPath, String outputVideoPath, long durationMs);

        /**
         * 合成被打断，异常结束
         *
         * @param inputVideoPath 输入视频路径
         * @param outputVideoPath 输出视频路径
         * @param e 异常信息
         */
        void onInterrupt(String inputVideoPath, String outputVideoPath, Exception e);
    }

    /**
     * 启动合成
     *
     * @param listener  状态监听
     */
    public boolean start(final OnVideoComposeStateListener listener) {
        // Any false return here happens on the caller's thread before a thread starts; later
        // failures are reported through the listener instead.
        if (inputVideoPath == null || jsonPath == null || imagePaths == null || outputPath == null || imagePaths.size() <= 0) {
            return false;
        }
        File file = new File(inputVideoPath);
        if (!file.exists() || !file.isFile()) {
            return false;
        }
        File jfile = new File(jsonPath);
        if (!jfile.exists() || !jfile.isFile()) {
            return false;
        }
        // Setting the previous flag asks an earlier run's encoder to stop before this run takes
        // over the field.
        if (this.stopFlag != null) {
            this.stopFlag.getAndSet(true);
        }
        this.stopFlag = new AtomicBoolean(false);
        // Returns to the caller right away; JSON reading, parsing and encoding all run on this
        // thread.
        new Thread() {
            @Override
            public void run() {
                String json = "";
                FileInputStream is = null;
                try {
                    byte[] buf = new byte[1024];
                    is = new FileInputStream(AEAudioBaseVideoComposer.this.jsonPath);
                    int len;
                    while ((len = is.read(buf)) > 0) {
                        json = json + new String(buf, 0, len);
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

                // This failure and the parse failure below call onInterrupt directly on this
                // worker thread, while encoder outcomes are posted to the main thread.
                if (json == null || json.length() <= 0) {
                    if (listener != null) {
                        listener.onInterrupt(AEAudioBaseVideoComposer.this.inputVideoPath, AEAudioBaseVideoComposer.this.outputPath, new Exception("invalid json data file!"));
                    }
                    return;
                }

                // The defaults are written back into the fields, so they persist into later runs.
                if (aspectRatio == null) {
                    aspectRatio = EVideoAspectRatioType.EAspect16V9;
                }
                if (qualityType == null) {
                    qualityType = EVideoComposeQualityType.EQualityNormal;
                }

                // The width is fixed by quality alone: 960 for low, 1280 for normal, 1920 for
                // high.
                if (qualityType == EVideoComposeQualityType.EQualityNormal) {
                    outputWidth = 1280;
                    maxDimension = 1280;
                } else if (qualityType == EVideoComposeQualityType.EQualityLow) {
                    outputWidth = 960;
                    maxDimension = 960;
                } else if (qualityType == EVideoComposeQualityType.EQualityHigh) {
                    outputWidth = 1920;
                    maxDimension = 1920;
                }

                // Integer math gives the height, for example 1280 * 9 / 16 = 720 for normal 16:9,
                // and 960 * 3 / 4 = 720 for low 4:3.
                if (aspectRatio == EVideoAspectRatioType.EAspect16V9) {
                    outputHeight = outputWidth * 9 / 16;
                } else if (aspectRatio == EVideoAspectRatioType.EAspect4V3) {
                    outputHeight = outputWidth * 3 / 4;
                } else if (aspectRatio == EVideoAspectRatioType.EAspect1V1) {
                    outputHeight = outputWidth;
                }

                LottieResult<LottieComposition> result = LottieCompositionFactory.fromJsonStringSync(json, null);
                // A template JSON that fails to parse is reported through onInterrupt.
                if (result == null || result.getValue() == null) {
                    if (listener != null) {
                        listener.onInterrupt(AEAudioBaseVideoComposer.this.inputVideoPath, AEAudioBaseVideoComposer.this.outputPath, new Exception("invalid json data file!"));
                    }
                    return;
                }
                final LottieComposition composition = result.getValue();

                final LottieDrawable drawable = new LottieDrawable();
                drawable.setComposition(composition);

                // The offscreen frame bitmap is sized to the template bounds, not to the output
                // size; scaling to the video happens per frame.
                final int width = composition.getBounds().width();
                final int height = composition.getBounds().height();

                final Bitmap frameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                frameBitmap.setHasAlpha(true);
                final Canvas bitmapCanvas = new Canvas(frameBitmap);
                // Extractors are created lazily on the first request for each video asset
                final Map<String, VideoAssetFrameExtractorData> assetFrames = new HashMap<String, VideoAssetFrameExtractorData>();
                // Every configured video asset gets a null placeholder, so the cleanup loops in
                // onFinish and onInterrupt skip assets whose extractor never started.
                if (videoAssetPaths != null) {
                    for (Map.Entry<String, String> entry : videoAssetPaths.entrySet()) {
                        assetFrames.put(entry.getKey(), null);
                    }
                }

                AudioBaseMarkComposer.ComposeConfigure configure = new AudioBaseMarkComposer.ComposeConfigure();
                configure.outputVideoWidth = outputHeight;
                configure.outputVideoHeight = outputWidth;
                // The frame rate is truncated to an int, so for example 29.97 becomes 29.
                configure.outputVideoFrameRate = (int) composition.getFrameRate();
                configure.duration = composition.getDuration();

                // Drawing this paint with CLEAR mode wipes the bitmap to transparent, so each
                // frame starts empty instead of stacking on the last.
                final Paint paint = new Paint();
                paint.setColor(Color.TRANSPARENT);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

                drawable.setVideoAssetDelegate(new FrameExtractableDrawable.VideoAssetDelegate() {
                    @Override
                    public Bitmap fetchBitmap(LottieVideoAsset videoAsset, long timeMs) {
                        if (videoAsset == null || videoAsset.getFileName() == null) return null;
                        // The first request for an asset finds the null placeholder and starts its
                        // extractor; later requests reuse the same data object.
                        VideoAssetFrameExtractorData data = assetFrames.get(videoAsset.getFileName());
                        if (data == null) {
                            data = new VideoAssetFrameExtractorData();
                            data.extractThread = new ExtractVideoFrameThread();
                            data.extractThread.timeScale = (float)Math.pow(10, Math.log10(timeMs));
                            data.extractThread.videoPath = videoAssetPaths.get(videoAsset.getFileName());
                            data.extractThread.frameQueue = data.frameQueue;
                            data.extractThread.stopFlag = data.stopFlag;
                            data.extractThread.failedFlag = data.doneFlag;
                            data.extractThread.start();
                            assetFrames.put(videoAsset.getFileName(), data);
                        }
                        // Once the extractor has flagged completion or failure, the asset yields
                        // null instead of waiting on the queue.
                        if (data.doneFlag.get()) return null;
                        try {
                            // Blocks until the extractor supplies the next frame; with a one-slot
                            // queue the extractor and the renderer advance frame by frame
                            // together.
                            return data.frameQueue.take();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            return null;
                        }
                    }
                });

                drawable.setImageAssetDelegate(new ImageAssetDelegate() {
                    @Override
                    public Bitmap fetchBitmap(LottieImageAsset asset) {
                        if (asset == null || asset.getFileName() == null) return null;
                        // Returns null for an asset with no mapped path.
                        String imagePath = imagePaths.get(asset.getFileName());
                        if (imagePath == null) return null;
                        Bitmap bitmap = null;
                        try {
                            BitmapFactory.Options op = new BitmapFactory.Options();
                            // The first decode reads only the image size, so the sample size is
                            // chosen before any pixels are loaded.
                            op.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(imagePath, op);
                            int originalWidth = op.outWidth;
                            int originalHeight = op.outHeight;
                            int sampleSize = 1;
                            // Example: a 2600x1200 file for a 1000x1000 asset gives dx 2.6 and dy
                            // 1.2; the smaller ratio truncates to 1, and the 0.6 fraction of dx
                            // adds one, so sampleSize is 2. A 4000x3000 file for the same asset
                            // gives 3.
                            if (originalWidth > 0 && originalHeight > 0 && (originalWidth > asset.getWidth() || originalHeight > asset.getHeight())) {
                                float dx = (float)originalWidth / asset.getWidth();
                                float dy = (float)originalHeight / asset.getHeight();
                                if (dx > dy) {
                                    sampleSize = (int) dy;
                                    if (dx - (int) dx > 0.5f) {
                                        sampleSize += 1;
                                    }
                                } else {
                                    sampleSize = (int) dx;
                                    if (dy - (int) dy > 0.5f) {
                                        sampleSize += 1;
                                    }
                                }
                            }
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inSampleSize = sampleSize;
                            bitmap = BitmapFactory.decodeFile(imagePath, options);
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return bitmap;
                    }
                });

                // The encoder gets its own quality enum, mapped one to one from this class's
                // setting.
                if (qualityType == EVideoComposeQualityType.EQualityLow) {
                    configure.qualityType = AudioBaseMarkComposer.EComposeQualityType.EQualityLow;
                } else if (qualityType == EVideoComposeQualityType.EQualityNormal) {
                    configure.qualityType = AudioBaseMarkComposer.EComposeQualityType.EQualityNormal;
                } else if (qualityType == EVideoComposeQualityType.EQualityHigh) {
                    configure.qualityType = AudioBaseMarkComposer.EComposeQualityType.EQualityHigh;
                }

                // Aspect ratios of the template bounds, used below to fit the frame bitmap into
                // each video canvas.
                final float heightOnWidth = (float) height / width;
                final float widthOnHeight = (float) width / height;

                final Rect frameRect = new Rect();
                // An ImageView is created only so the drawable has a callback set before it is
                // drawn.
                final ImageView view = new ImageView(appContext);

                final AudioBaseMarkComposer markComposer = new AudioBaseMarkComposer();
                // The run's stopFlag is handed to the encoder, so stop cancels encoding through
                // the same flag.
                if (!markComposer.start(AEAudioBaseVideoComposer.this.inputVideoPath, AEAudioBaseVideoComposer.this.outputPath, configure, AEAudioBaseVideoComposer.this.stopFlag, new AudioBaseMarkComposer.OnComposerStateListener() {
                    @Override
                    public boolean onFrameBitmapProcess(String inputVideoPath, String outputVideoPath, Canvas canvas, long durationMs, Object data) {
                        // The callback is attached on the first frame callback, which runs on the
                        // encoder's thread.
                        if (drawable.getCallback() == null) {
                            drawable.setCallback(view);
                        }
                        // The animation frame is drawn before the frame index advances, so the
                        // first encoded frame shows the drawable's starting frame.
                        bitmapCanvas.drawPaint(paint);
                        drawable.draw(bitmapCanvas);
                        // The index wraps to 0 once it reaches the maximum frame, so a template
                        // shorter than the video loops.
                        int frameIndex = drawable.getFrame();
                        float frameCount = drawable.getMaxFrame();
                        if (frameIndex >= frameCount) {
                            frameIndex = 0;
                        } else {
                            frameIndex += 1;
                        }
                        drawable.setFrame(frameIndex);
                        // Fits the template inside the canvas keeping its ratio. Example: a
                        // 1080x1920 template on a 1280x720 canvas first scales to width 1280 and
                        // height 2275, which is too tall, so height becomes 720 and width 720 *
                        // 0.5625 = 405.
                        int w = canvas.getWidth();
                        int h = canvas.getHeight();
                        int drawW = width;
                        int drawH = height;
                        if (drawW != w) {
                            drawW = w;
                            drawH = (int)(w * heightOnWidth);
                            if (drawH > h) {
                                drawH = h;
                                drawW = (int)(h * widthOnHeight);
                            }
                        } else if (drawH != h) {
                            drawH = h;
                            drawW = (int)(h * widthOnHeight);
                            if (drawW > w) {
                                drawW = w;
                                drawH = (int)(w * heightOnWidth);
                            }
                        }
                        // Centers the fitted rectangle; for the example above it spans 437 to 842
                        // across and the full 720 down.
                        frameRect.set((w - drawW)/2, (h - drawH)/2, (w + drawW)/2, (h + drawH)/2);
                        canvas.drawBitmap(frameBitmap, null, frameRect, null);
                        return true;
                    }

                    @Override
                    public void onProgress(String inputVideoPath, String outputVideoPath, int percent) {
                        if (listener != null) {
                            // Passes the template JSON path as the first argument, not the input
                            // video path.
                            listener.onProgress(AEAudioBaseVideoComposer.this.jsonPath, AEAudioBaseVideoComposer.this.outputPath, percent);
                        }
                    }

                    // Carries the duration over to the main thread, where it is handed to
                    // onFinish.
                    private class FinishHandler extends Handler{
                        private long duration;
                        public FinishHandler(Looper loop, long duration) {
                            super(loop);
                            this.duration = duration;
                        }

                        @Override
                        public void handleMessage(Message msg) {
                            if (msg == null || msg.what != 0x6200) {
                                return;
                            }
                            if (listener != null) {
                                listener.onFinish(AEAudioBaseVideoComposer.this.inputVideoPath, AEAudioBaseVideoComposer.this.outputPath, duration);
                            }
                        }
                    }
                    @Override
                    public void onFinish(String inputVideoPath, String outputVideoPath, long durationMs) {
                        // Marking every started extractor done makes later fetches return null,
                        // and clearing each queue frees its slot so an extractor blocked on put
                        // can move on.
                        for (Map.Entry<String, VideoAssetFrameExtractorData> entry : assetFrames.entrySet()) {
                            VideoAssetFrameExtractorData data = entry.getValue();
                            if (data == null) continue;
                            data.doneFlag.getAndSet(true);
                            data.stopFlag.getAndSet(true);
                            data.frameQueue.clear();
                        }
                        if (listener != null) {
                            // Posted to the main looper, so the listener's onFinish runs on the
                            // main thread; the handler ignores any message with a different what
                            // code.
                            new FinishHandler(Looper.getMainLooper(), durationMs).sendEmptyMessage(0x6200);
                        }
                    }

                    // Delivers the encoder's interruption on the main thread, with the error text
                    // taken from the encoder.
                    private class InterruptHandler extends Handler{
                        public InterruptHandler(Looper loop) {
                            super(loop);
                        }
                        @Override
                        public void handleMessage(Message msg) {
                            if (msg == null || msg.what != 0x6200) {
                                return;
                            }
                            if (listener != null) {
                                try {
                                    // Uses the JSON path as the first argument; an exception
                                    // thrown by the listener is caught and printed.
                                    listener.onInterrupt(AEAudioBaseVideoComposer.this.jsonPath, AEAudioBaseVideoComposer.this.outputPath, new Exception(markComposer.getError(AEAudioBaseVideoComposer.this.inputVideoPath)));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    @Override
                    public void onInterrupt(String inputVideoPath, String outputVideoPath) {
                        // Same extractor cleanup as in onFinish, done before the main-thread
                        // notice is posted.
                        for (Map.Entry<String, VideoAssetFrameExtractorData> entry : assetFrames.entrySet()) {
                            VideoAssetFrameExtractorData data = entry.getValue();
                            if (data == null) continue;
                            data.doneFlag.getAndSet(true);
                            data.stopFlag.getAndSet(true);
                            data.frameQueue.clear();
                        }
                        new InterruptHandler(Looper.getMainLooper()).sendEmptyMessage(0x6200);
                    }
                })) {
                    // When the encoder refuses to start, the failure is still reported on the main
                    // thread, with the encoder's error text for the input path.
                    new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            if (msg == null || msg.what != 0x6200) {
                                return;
                            }
                            if (listener != null) {
                                listener.onInterrupt(AEAudioBaseVideoComposer.this.jsonPath, AEAudioBaseVideoComposer.this.outputPath, new Exception(markComposer.getError(AEAudioBaseVideoComposer.this.inputVideoPath)));
                            }
                        }
                    }.sendEmptyMessage(0x6200);
                }
            }
        }.start();

        // True only means the worker thread was started; the outcome arrives through the listener.
        return true;
    }

    public void stop() {
        // Acts on whichever flag the latest start call created.
        this.stopFlag.getAndSet(true);
    }

    /**
     * AE合成时拉取视频资源数据信息
     */
    public class AssetInfo {
        /**
         * Sizes come from the template's asset entries, and key holds the asset file name.
         */
        public int width;
        public int height;
        public String key;
    }

    public class VideoAssetFrameExtractorData {
        public ExtractVideoFrameThread extractThread;
        /**
         * Capacity 1 makes the extractor's put wait until the renderer has taken the previous
         * frame.
         */
        public LinkedBlockingDeque<Bitmap> frameQueue = new LinkedBlockingDeque<Bitmap>(1);
        public AtomicBoolean stopFlag = new AtomicBoolean(false);
        /**
         * Passed to the extractor as its failedFlag; it is set both when extraction ends and when
         * it fails.
         */
        public AtomicBoolean doneFlag = new AtomicBoolean(false);
    }

    public class ExtractVideoFrameThread extends Thread {
        public String videoPath;
        public LinkedBlockingDeque<Bitmap> frameQueue;
        public AtomicBoolean stopFlag;
        public AtomicBoolean failedFlag;
        /**
         * Passed as is to VideoRetriever.extractMedia.
         */
        public float timeScale = 1;

        @Override
        public void run() {
            // If the path or queue is missing, or extractMedia returns false, the failure branch
            // at the end runs.
            if (videoPath == null || frameQueue == null
                    || !VideoRetriever.extractMedia(videoPath, timeScale, true, stopFlag, new VideoRetriever.OnExtractorStateListener() {

                @Override
                public void onVideoInfoExtract(String videoPath, long durationMs, int width, int height, int frameCount) {

                }

                @Override
                public void onFrameExtract(Bitmap bitmap, long index, boolean isFinalTime) {
                    // A null frame counts as failure: the flag is set and a 1x1 bitmap is queued
                    // so a renderer waiting on take is released.
                    if (bitmap == null) {
                        try {
                            if (failedFlag != null) failedFlag.getAndSet(true);
                            frameQueue.put(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                        return;
                    }
                    try {
                        // Waits here while the renderer still holds the previous frame in the
                        // one-slot queue.
                        frameQueue.put(bitmap);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFrameExtractFailed(String videoPath) {
                    // Same release as a null frame: flag the asset and queue a 1x1 bitmap.
                    try {
                        if (failedFlag != null) failedFlag.getAndSet(true);
                        frameQueue.put(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }

                @Override
                public void onFinish() {
                    // A placeholder is queued only when the queue is empty, so a last real frame
                    // still waiting is not replaced.
                    if (failedFlag != null) failedFlag.getAndSet(true);
                    if (frameQueue.isEmpty()) {
                        try {
                            frameQueue.put(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            })) {
                // Flags the asset and queues a 1x1 bitmap so a waiting renderer does not block
                // forever.
                try {
                    if (failedFlag != null) failedFlag.getAndSet(true);
                    frameQueue.put(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
    }
}
