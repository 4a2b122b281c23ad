/*
 * Cuts a time range out of a media file and can crop the picture, writing the result as an MPEG-4
 * file on background threads. doClip checks the arguments, reads the track formats, and builds a
 * muxer. When the source has video it also builds a decoder, an AVC encoder and a MISOSurface
 * between them, then starts a thread and returns. The video thread decodes and draws frames into
 * the surface. The encode thread drains the encoder into the muxer and starts an audio thread,
 * which copies compressed audio samples unchanged. All threads share one MediaInfo per job, and
 * flags on it decide which thread releases resources and calls the listener last.
 */
package com.selnelor.mediaedit.tool;

import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Range;

import com.vellatro.mediaeditbase.MISOSurface;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Each instance keeps one MediaInfo per source path in mediaInfoMap, so jobs for different sources
 * each have their own state, and their error text can be read back later by path.
 */
public class VideoClipper {

    /**
     * Quality changes only the target bitrate, in bits per second. EQualityLow gives half the
     * pixel count, EQualityNormal (and null) the pixel count, and EQualityHigh eight times it. For
     * 1280x720 that is 460800, 921600 and 7372800, before the encoder's range clamp.
     */
    public enum EComposeQualityType {
        EQualityLow,
        EQualityNormal,
        EQualityHigh,
    }

    /**
     * Every callback is invoked from a worker thread, not from the thread that called start or
     * doClip.
     */
    public interface OnComposerStateListener {
        /**
         * timeUsed is the wall-clock milliseconds between doClip registering the job and the
         * teardown that precedes this call.
         */
        void onFinish(String sourcePath, String outPath, long timeUsed);
        /**
         * Called after resources are released and the target file is deleted, when the caller's
         * flag was set or a worker recorded a failure.
         */
        void onInterrupt(String sourcePath, String outPath);
        /**
         * progress is a whole percent. Within one job a value is sent only when it is larger than
         * the last one sent.
         */
        void onProgress(String sourcePath, String outPath, int progress);
    }


    public VideoClipper() {
        super();
    }

    /**
     * Returns the error text of the latest job registered for that path, or null. doClip clears
     * the text just before starting threads, so a started job reports null unless a worker later
     * recorded a failure. Calls rejected before the source file was found register nothing, so
     * they also give null or an older job's text.
     */
    public String getError(String sourcePath) {
        if (sourcePath != null) {
            MediaInfo mediaInfo = this.mediaInfoMap.get(sourcePath);
            if (mediaInfo != null) {
                return mediaInfo.errorMessage;
            }
        }

        return null;
    }

    /**
     * Keyed by source path. doClip's put replaces any earlier entry for the same path, and nothing
     * in this class removes entries.
     */
    public ConcurrentHashMap<String, MediaInfo> mediaInfoMap = new ConcurrentHashMap<>();

    /**
     * Per-job state shared by doClip and the three worker threads. Only doClip creates it, through
     * the private constructor. doClip uses the static get and set pairs, while the threads read
     * and write the fields directly.
     */
    public static class MediaInfo {
        public MediaExtractor videoExtractor;
        /**
         * -1 means no usable video track. doClip also resets it to -1 when the clip starts after
         * the track ends or the codec setup throws.
         */
        public int videoTrackIndex = -1;
        /**
         * Index returned by the muxer's addTrack. The encode thread sets it once the encoder
         * reports its output format.
         */
        public int videoMuxTrackIndex = -1;
        public MediaFormat videoFormat;
        public MediaCodec decoder;
        public MediaFormat outputFormat;
        public MediaCodec encoder;
        /**
         * Bound to the encoder's input surface as its output, while the decoder writes into one of
         * its input layers.
         */
        public MISOSurface surface;

        public MediaExtractor audioExtractor;
        public int audioTrackIndex = -1;
        /**
         * Index from addTrack for the audio format. It is set either by the encode thread along
         * with video, or by doClip on the audio-only path.
         */
        public int audioMuxTrackIndex = -1;
        public MediaFormat audioFormat;

        public String sourcePath;
        public String targetPath;

        public String errorMessage;
        public MediaMuxer muxer;
        ReentrantLock mLock = new ReentrantLock();
        /**
         * Wall-clock milliseconds taken when doClip registers the job, used for the timeUsed
         * passed to onFinish.
         */
        public long startTimeMillis;

        /**
         * Degrees from the source's KEY_ROTATION. A value of 90 or 270 swaps the target width and
         * height, and the layer receives the negated value.
         */
        public int rotation;
        public int sourceWidth;
        public int sourceHeight;
        public int targetWidth;
        public int targetHeight;
        /**
         * targetWidth times targetHeight after range fitting. It is the base of the bitrate
         * formula.
         */
        public int pixelCount;
        public int frameRate;
        public int targetFrameRate;

        public int sourceBitrate;
        public int targetBitrate;
        public int iFrameInterval;
        public int targetIFrameInterval;

        /**
         * Start of the kept range in microseconds, never negative after doClip. Every written
         * timestamp is shifted down by this value.
         */
        public long clipStartUs;
        /**
         * End of the kept range in microseconds, or negative to keep everything up to the end of
         * each track.
         */
        public long clipEndUs;

        /**
         * Largest track duration found. It is the fallback when a track lacks its own duration or
         * when progress has no better length, and it is the length the no-crop checks compare
         * against.
         */
        public long durationUs;
        public long videoDurationUs;
        public long audioDurationUs;

        /**
         * Fractions of the frame cut from each edge, each in [0, 1). doClip keeps left plus right,
         * and top plus bottom, below 1.
         */
        public float clipLeft;
        public float clipTop;
        public float clipRight;
        public float clipBottom;

        /**
         * Id returned by addSurfaceInputLayer. The decoder's output surface and the crop and
         * draw-state calls all refer to this layer.
         */
        public int inputLayerId;

        public AudioExtractAndMuxThread audioThread;
        public VideoExtractAndDecodeThread videoThread;
        public VideoEncodeAndMuxThread encodeThread;

        public EComposeQualityType quality;

        public OnComposerStateListener listener;
        public AtomicInteger lastReportedProgress = new AtomicInteger();
        /**
         * The caller's own flag, shared by reference. The workers poll it to stop and set it to
         * true on failure, so the caller's flag also turns true for a failed job. When it is null,
         * a failure installs a new flag instead.
         */
        public AtomicBoolean cancelled;

        /**
         * Highest percent reached by each side. It is updated only to larger values, and the
         * reported figure averages both sides when both tracks run.
         */
        public AtomicInteger audioProgress = new AtomicInteger(0);
        /**
         * Set by the audio thread before it touches anything, so tryFinish on the encode thread
         * leaves teardown to the audio side.
         */
        public AtomicBoolean audioStarted = new AtomicBoolean(false);

        public AtomicInteger videoProgress = new AtomicInteger(0);
        /**
         * Set when no more video will be produced: by the encode thread, by a video failure, or by
         * doClip on the audio-only path. finishTask waits for it.
         */
        public AtomicBoolean encodeFinished = new AtomicBoolean(false);
        /**
         * Set when the audio side has ended or failed. tryFinish checks it whenever audio was
         * started.
         */
        public AtomicBoolean stopRequested = new AtomicBoolean(false);

        private MediaInfo() {
        }

        /**
         * Each static setter stores the value and returns it, and each getter reads the field
         * back. No checks or copies are made.
         */
        public static float setClipLeft(MediaInfo info, float clipLeft) {
            info.clipLeft = clipLeft;
            return clipLeft;
        }

        public static int setAudioTrackIndex(MediaInfo info, int audioTrackIndex) {
            info.audioTrackIndex = audioTrackIndex;
            return audioTrackIndex;
        }

        public static long setStartTimeMillis(MediaInfo info, long startTimeMillis) {
            info.startTimeMillis = startTimeMillis;
            return startTimeMillis;
        }

        public static MediaCodec setDecoder(MediaInfo info, MediaCodec decoder) {
            info.decoder = decoder;
            return decoder;
        }

        public static MediaFormat setAudioFormat(MediaInfo info, MediaFormat audioFormat) {
            info.audioFormat = audioFormat;
            return audioFormat;
        }

        public static MediaMuxer setMuxer(MediaInfo info, MediaMuxer muxer) {
            info.muxer = muxer;
            return muxer;
        }

        public static MISOSurface setSurface(MediaInfo info, MISOSurface surface) {
            info.surface = surface;
            return surface;
        }

        public static AudioExtractAndMuxThread setAudioThread(MediaInfo info, AudioExtractAndMuxThread audioThread) {
            info.audioThread = audioThread;
            return audioThread;
        }

        public static EComposeQualityType getQuality(MediaInfo info) {
            return info.quality;
        }

        public static EComposeQualityType setQuality(MediaInfo info, EComposeQualityType quality) {
            info.quality = quality;
            return quality;
        }

        public static OnComposerStateListener setListener(MediaInfo info, OnComposerStateListener listener) {
            info.listener = listener;
            return listener;
        }

        public static VideoExtractAndDecodeThread setVideoThread(MediaInfo info, VideoExtractAndDecodeThread videoThread) {
            info.videoThread = videoThread;
            return videoThread;
        }

        public static String setErrorMessage(MediaInfo info, String errorMessage) {
            info.errorMessage = errorMessage;
            return errorMessage;
        }

        public static AtomicBoolean setCancelled(MediaInfo info, AtomicBoolean cancelled) {
            info.cancelled = cancelled;
            return cancelled;
        }

        public static float setClipTop(MediaInfo info, float clipTop) {
            info.clipTop = clipTop;
            return clipTop;
        }

        public static int getAudioTrackIndex(MediaInfo info) {
            return info.audioTrackIndex;
        }

        public static int setVideoTrackIndex(MediaInfo info, int videoTrackIndex) {
            info.videoTrackIndex = videoTrackIndex;
            return videoTrackIndex;
        }

        public static long setAudioDurationUs(MediaInfo info, long audioDurationUs) {
            info.audioDurationUs = audioDurationUs;
            return audioDurationUs;
        }

        public static MediaCodec setEncoder(MediaInfo info, MediaCodec encoder) {
            info.encoder = encoder;
            return encoder;
        }

        public static MediaFormat setVideoFormat(MediaInfo info, MediaFormat videoFormat) {
            info.videoFormat = videoFormat;
            return videoFormat;
        }

        public static String setSourcePath(MediaInfo info, String sourcePath) {
            info.sourcePath = sourcePath;
            return sourcePath;
        }

        public static float setClipRight(MediaInfo info, float clipRight) {
            info.clipRight = clipRight;
            return clipRight;
        }

        public static int setSourceWidth(MediaInfo info, int sourceWidth) {
            info.sourceWidth = sourceWidth;
            return sourceWidth;
        }

        public static long setDurationUs(MediaInfo info, long durationUs) {
            info.durationUs = durationUs;
            return durationUs;
        }

        public static MediaFormat getAudioFormat(MediaInfo info) {
            return info.audioFormat;
        }

        public static String setTargetPath(MediaInfo info, String targetPath) {
            info.targetPath = targetPath;
            return targetPath;
        }

        public static float setClipBottom(MediaInfo info, float clipBottom) {
            info.clipBottom = clipBottom;
            return clipBottom;
        }

        public static int setSourceHeight(MediaInfo info, int sourceHeight) {
            info.sourceHeight = sourceHeight;
            return sourceHeight;
        }

        public static long getAudioDurationUs(MediaInfo info) {
            return info.audioDurationUs;
        }

        public static long setVideoDurationUs(MediaInfo info, long videoDurationUs) {
            info.videoDurationUs = videoDurationUs;
            return videoDurationUs;
        }

        public static int setRotation(MediaInfo info, int rotation) {
            info.rotation = rotation;
            return rotation;
        }

        public static long getDurationUs(MediaInfo info) {
            return info.durationUs;
        }

        public static long setClipStartUs(MediaInfo info, long clipStartUs) {
            info.clipStartUs = clipStartUs;
            return clipStartUs;
        }

        public static int getVideoTrackIndex(MediaInfo info) {
            return info.videoTrackIndex;
        }

        public static int setFrameRate(MediaInfo info, int frameRate) {
            info.frameRate = frameRate;
            return frameRate;
        }

        public static long setClipEndUs(MediaInfo info, long clipEndUs) {
            info.clipEndUs = clipEndUs;
            return clipEndUs;
        }

        public static int setSourceBitrate(MediaInfo info, int sourceBitrate) {
            info.sourceBitrate = sourceBitrate;
            return sourceBitrate;
        }

        public static MediaFormat getVideoFormat(MediaInfo info) {
            return info.videoFormat;
        }

        public static int setIFrameInterval(MediaInfo info, int iFrameInterval) {
            info.iFrameInterval = iFrameInterval;
            return iFrameInterval;
        }

        public static String getSourcePath(MediaInfo info) {
            return info.sourcePath;
        }

        public static int setAudioMuxTrackIndex(MediaInfo info, int audioMuxTrackIndex) {
            info.audioMuxTrackIndex = audioMuxTrackIndex;
            return audioMuxTrackIndex;
        }

        public static long getVideoDurationUs(MediaInfo info) {
            return info.videoDurationUs;
        }

        public static int getSourceWidth(MediaInfo info) {
            return info.sourceWidth;
        }

        public static int setTargetWidth(MediaInfo info, int targetWidth) {
            info.targetWidth = targetWidth;
            return targetWidth;
        }

        public static int getSourceHeight(MediaInfo info) {
            return info.sourceHeight;
        }

        public static int setTargetHeight(MediaInfo info, int targetHeight) {
            info.targetHeight = targetHeight;
            return targetHeight;
        }

        public static int getRotation(MediaInfo info) {
            return info.rotation;
        }

        public static int setPixelCount(MediaInfo info, int pixelCount) {
            info.pixelCount = pixelCount;
            return pixelCount;
        }

        public static int getFrameRate(MediaInfo info) {
            return info.frameRate;
        }

        public static int setTargetFrameRate(MediaInfo info, int targetFrameRate) {
            info.targetFrameRate = targetFrameRate;
            return targetFrameRate;
        }

        public static int setTargetBitrate(MediaInfo info, int targetBitrate) {
            info.targetBitrate = targetBitrate;
            return targetBitrate;
        }

        public static MediaMuxer getMuxer(MediaInfo info) {
            return info.muxer;
        }

        public static int setTargetIFrameInterval(MediaInfo info, int targetIFrameInterval) {
            info.targetIFrameInterval = targetIFrameInterval;
            return targetIFrameInterval;
        }

        public static AudioExtractAndMuxThread getAudioThread(MediaInfo info) {
            return info.audioThread;
        }

        public static String getTargetPath(MediaInfo info) {
            return info.targetPath;
        }

        public static MediaCodec getEncoder(MediaInfo info) {
            return info.encoder;
        }

        public static int getTargetWidth(MediaInfo info) {
            return info.targetWidth;
        }

        public static int getTargetHeight(MediaInfo info) {
            return info.targetHeight;
        }

        public static int getPixelCount(MediaInfo info) {
            return info.pixelCount;
        }

        public static int getTargetFrameRate(MediaInfo info) {
            return info.targetFrameRate;
        }

        public static int getTargetBitrate(MediaInfo info) {
            return info.targetBitrate;
        }

        public static int getTargetIFrameInterval(MediaInfo info) {
            return info.targetIFrameInterval;
        }

        public static MISOSurface getSurface(MediaInfo info) {
            return info.surface;
        }

        public static VideoExtractAndDecodeThread getVideoThread(MediaInfo info) {
            return info.videoThread;
        }

        public static long getClipStartUs(MediaInfo info) {
            return info.clipStartUs;
        }

    }

    // 记录音频线程错误
    public static void recordFailure(VideoClipper composer, MediaInfo mediaInfo, Exception e) {
        // Appends four lines per stack frame (file, class, method, line number) to errorMessage,
        // without the exception message. It then marks the job cancelled and sets stopRequested,
        // so the audio side counts as ended. The composer argument is not read.
        if (mediaInfo == null) {
            return;
        }

        if (e != null) {
            StackTraceElement[] traces = e.getStackTrace();
            if (traces != null) {
                if (mediaInfo.errorMessage == null) {
                    mediaInfo.errorMessage = "";
                }

                for (int index = 0; index < traces.length; index++) {
                    mediaInfo.errorMessage += traces[index].getFileName() + "\n";
                    mediaInfo.errorMessage += traces[index].getClassName() + "\n";
                    mediaInfo.errorMessage += traces[index].getMethodName() + "\n";
                    mediaInfo.errorMessage += traces[index].getLineNumber() + "\n";
                }
            }
        }

        // Setting the flag makes every worker loop that polls it leave on its next pass.
        if (mediaInfo.cancelled != null) {
            mediaInfo.cancelled.getAndSet(true);
        } else {
            mediaInfo.cancelled = new AtomicBoolean(true);
        }

        mediaInfo.stopRequested.getAndSet(true);
    }

    // 记录视频线程错误
    public static void recordEncodeFailure(VideoClipper composer, MediaInfo mediaInfo, Exception e) {
        // Builds the same frame text as recordFailure but marks the video side done through
        // encodeFinished. finishTask on the audio thread can then go on to the teardown instead of
        // waiting.
        if (mediaInfo == null) {
            return;
        }

        if (e != null) {
            StackTraceElement[] traces = e.getStackTrace();
            if (traces != null) {
                if (mediaInfo.errorMessage == null) {
                    mediaInfo.errorMessage = "";
                }

                for (int index = 0; index < traces.length; index++) {
                    mediaInfo.errorMessage += traces[index].getFileName() + "\n";
                    mediaInfo.errorMessage += traces[index].getClassName() + "\n";
                    mediaInfo.errorMessage += traces[index].getMethodName() + "\n";
                    mediaInfo.errorMessage += traces[index].getLineNumber() + "\n";
                }
            }
        }

        if (mediaInfo.cancelled != null) {
            mediaInfo.cancelled.getAndSet(true);
        } else {
            mediaInfo.cancelled = new AtomicBoolean(true);
        }

        mediaInfo.encodeFinished.getAndSet(true);
    }

    /**
     * Run by the audio thread on its way out. It records that audio has stopped and continues only
     * when the video side already set encodeFinished. Otherwise tryFinish, running later on the
     * encode thread, sees stopRequested and does the teardown, so the side that ends second
     * releases resources and notifies the listener.
     */
    public static void finishTask(VideoClipper composer, MediaInfo mediaInfo) {
        if (mediaInfo == null) {
            return;
        }

        mediaInfo.stopRequested.getAndSet(true);
        if (!mediaInfo.encodeFinished.get()) {
            return;
        }
        composer.releaseResources(mediaInfo);

        if (mediaInfo.listener != null) {
            // A cancelled or failed job loses its partial output before onInterrupt. The muxer was
            // already stopped and released above, so the file is closed when it is deleted.
            if (mediaInfo.cancelled != null && mediaInfo.cancelled.get()) {
                // 删除目标文件
                File targetFile = new File(mediaInfo.targetPath);
                targetFile.delete();

                mediaInfo.listener.onInterrupt(mediaInfo.sourcePath, mediaInfo.targetPath);
            } else {
                mediaInfo.listener.onFinish(mediaInfo.sourcePath, mediaInfo.targetPath, System.currentTimeMillis() - mediaInfo.startTimeMillis);
            }
        }
    }

    /**
     * Counterpart of finishTask for the video side. It runs from the encode thread's finally
     * block, and from the video thread when that thread failed before creating the encode thread.
     * With no audio thread, audioStarted stays false and it proceeds at once.
     */
    public static void tryFinish(VideoClipper composer, MediaInfo mediaInfo) {
        if (mediaInfo == null) {
            return;
        }

        mediaInfo.encodeFinished.getAndSet(true);
        // Audio is still writing into the shared muxer, so teardown is left to finishTask, which
        // will find encodeFinished already set.
        if (mediaInfo.audioStarted.get() && !mediaInfo.stopRequested.get()) {
            // 音频线程没结束
            return;
        }

        // Releasing here stops the muxer before the listener runs, so onFinish sees a complete
        // file.
        composer.releaseResources(mediaInfo);
        if (mediaInfo.listener != null) {
            if (mediaInfo.cancelled != null && mediaInfo.cancelled.get()) {
                // 删除目标文件
                File targetFile = new File(mediaInfo.targetPath);
                targetFile.delete();

                mediaInfo.listener.onInterrupt(mediaInfo.sourcePath, mediaInfo.targetPath);
            } else {
                mediaInfo.listener.onFinish(mediaInfo.sourcePath, mediaInfo.targetPath, System.currentTimeMillis() - mediaInfo.startTimeMillis);
            }
        }
    }

    /**
     * Reads compressed video samples, feeds the decoder and has each kept frame drawn through the
     * surface into the encoder. It starts both codecs and only then the encode thread, so the
     * encoder is running before anything dequeues its output.
     */
    public class VideoExtractAndDecodeThread extends Thread {

        public MediaInfo mediaInfo;

        private VideoExtractAndDecodeThread() {
            super();
        }

        @Override
        public void run() {
            try {
                // Opens a new extractor, because the probe extractor in doClip was released.
                // Selecting only the video track makes readSampleData return video samples alone.
                mediaInfo.videoExtractor = new MediaExtractor();
                mediaInfo.videoExtractor.setDataSource(mediaInfo.sourcePath);
                mediaInfo.videoExtractor.selectTrack(mediaInfo.videoTrackIndex);

                mediaInfo.surface.lockOutputSurface();
                mediaInfo.surface.initRender();
                mediaInfo.inputLayerId = mediaInfo.surface.addSurfaceInputLayer(
                        mediaInfo.sourceWidth, mediaInfo.sourceHeight,
                        0.0f, 0.0f, 0.0f, 0.0f, null,
                        -mediaInfo.rotation, null);
                mediaInfo.surface.setLayerClip(mediaInfo.inputLayerId, mediaInfo.clipLeft, mediaInfo.clipTop, mediaInfo.clipRight, mediaInfo.clipBottom);

                // The rotation key is forced to 0 here and the muxer's orientation hint is 0. The
                // negated rotation handed to the layer above is therefore the only place the
                // source rotation is passed on.
                mediaInfo.videoFormat.setInteger(MediaFormat.KEY_ROTATION, 0);
                mediaInfo.decoder.configure(mediaInfo.videoFormat,
                        mediaInfo.surface.getInputLayerSurface(mediaInfo.inputLayerId),
                        null, 0);
                mediaInfo.surface.unlockOutputSurface();

                mediaInfo.surface.setLayerDrawState(mediaInfo.inputLayerId, 121);

                // The encoder's input surface was created in doClip before this start, as
                // MediaCodec requires for surface input.
                mediaInfo.encoder.start();
                mediaInfo.decoder.start();

                mediaInfo.encodeThread = new VideoEncodeAndMuxThread();
                mediaInfo.encodeThread.mediaInfo = mediaInfo;
                mediaInfo.encodeThread.start();

                boolean isEof = false;
                boolean inputEof = false;
                BufferInfo info = new BufferInfo();

                // The seek lands on the sync frame at or before clipStartUs. Frames before the
                // start can still be decoded, and they are released below without being drawn.
                if (mediaInfo.clipStartUs > 0) {
                    mediaInfo.videoExtractor.seekTo(mediaInfo.clipStartUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                }

                while (!isEof && (mediaInfo.cancelled == null || !mediaInfo.cancelled.get())) {
                    // Once end of stream has been queued, no more input is requested, and -1 skips
                    // the feeding block.
                    int inputBufferIndex = inputEof ? -1 : mediaInfo.decoder.dequeueInputBuffer(500000);

                    // When no input buffer frees up within 0.5 s, or end of stream has already
                    // been queued, no sample is fed on this pass and only the output is drained.
                    if (inputBufferIndex >= 0) {
                        ByteBuffer inputBuffer = mediaInfo.decoder.getInputBuffer(inputBufferIndex);

                        // A negative size means the extractor has no more samples. An empty buffer
                        // carrying END_OF_STREAM is then queued instead, and the block below is
                        // skipped.
                        int chunkSize = mediaInfo.videoExtractor.readSampleData(inputBuffer, 0);
                        if (chunkSize < 0) {
                            inputEof = true;
                            mediaInfo.decoder.queueInputBuffer(inputBufferIndex,
                                    0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);

                        }

                        if (!inputEof) {
                            // Samples are queued with source timestamps. The shift by clipStartUs
                            // happens only when a frame is drawn.
                            long presentationTimeUs = mediaInfo.videoExtractor.getSampleTime();
                            mediaInfo.decoder.queueInputBuffer(inputBufferIndex,
                                    0, chunkSize,
                                    presentationTimeUs, mediaInfo.videoExtractor.getSampleFlags());
                        }
                    }

                    // After end of stream is queued, output still pending in the decoder is
                    // drained until the decoder's own end-of-stream buffer comes out.
                    int decodeStatus = mediaInfo.decoder.dequeueOutputBuffer(info, inputEof ? 500000 : 0);

                    // Only a real buffer index gets past this check. The retry and change codes
                    // need no action, because the decoder renders to a surface rather than
                    // returning bytes.
                    if (decodeStatus != MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED
                            && decodeStatus != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED
                            && decodeStatus != MediaCodec.INFO_TRY_AGAIN_LATER) {
                        // A frame later than clipEndUs ends decoding without being drawn, even
                        // before the decoder's own end of stream. For example, with clipEndUs
                        // 5,000,000 a frame at 5,033,333 stops the loop.
                        if (mediaInfo.clipEndUs >= 0 && info.presentationTimeUs > mediaInfo.clipEndUs) {
                            mediaInfo.decoder.releaseOutputBuffer(decodeStatus, false);
                            isEof = true;
                        } else {
                            // Drains every output buffer that is ready, with zero timeout, so
                            // decoded frames do not pile up between input feeds.
                            while (decodeStatus >= 0) {
                                // Empty buffers, and frames before the clip start, are released
                                // without rendering, so no frame is drawn for them.
                                if (info.size <= 0 || info.presentationTimeUs < mediaInfo.clipStartUs) {
                                    mediaInfo.decoder.releaseOutputBuffer(decodeStatus, false);
                                } else {
                                    // With clipStartUs 2,000,000, a frame at 2,040,000 is drawn at
                                    // 40,000 microseconds and handed on as 40,000,000 after the
                                    // multiply by 1000, so the output timeline starts near zero.
                                    info.presentationTimeUs -= mediaInfo.clipStartUs;

                                    // Rendering sends the frame to the layer's surface. The draw
                                    // calls then run between lockOutputSurface and
                                    // unlockOutputSurface, just as the setup calls above do.
                                    mediaInfo.decoder.releaseOutputBuffer(decodeStatus, true);

                                    mediaInfo.surface.lockOutputSurface();
                                    mediaInfo.surface.drawFrame(info.presentationTimeUs);
                                    mediaInfo.surface.setPresentationTime(info.presentationTimeUs * 1000);
                                    mediaInfo.surface.flushAllInputToOutput();
                                    mediaInfo.surface.unlockOutputSurface();
                                }

                                // The decoder's own end of stream also ends the outer loop.
                                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                    isEof = true;
                                }

                                decodeStatus = mediaInfo.decoder.dequeueOutputBuffer(info, 0);
                            }
                        }
                    }

                    // The extractor advances only after its current sample was actually queued.
                    // When no input buffer was free, the same sample is read again on the next
                    // pass.
                    if (!isEof) {
                        if (inputBufferIndex >= 0 && !inputEof) {
                            mediaInfo.videoExtractor.advance();
                        }
                    } else {
                        // Tells the encoder no more frames will come, which leads it to emit
                        // END_OF_STREAM and lets the encode thread leave its loop.
                        mediaInfo.encoder.signalEndOfInputStream();
                    }
                }
            } catch (Exception e) {
                // recordEncodeFailure sets cancelled and encodeFinished. The end-of-stream signal
                // then goes in its own try, since the encoder may not have started.
                e.printStackTrace();
                recordEncodeFailure(VideoClipper.this, mediaInfo, e);

                try {
                    mediaInfo.encoder.signalEndOfInputStream();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }

                // When the failure came before the encode thread started, nothing else reaches
                // tryFinish, so it runs here.
                if (mediaInfo.encodeThread == null) {
                    tryFinish(VideoClipper.this, mediaInfo);
                }
            }
        }
    }

    /**
     * Pulls encoded AVC output, starts the muxer once the output format is known, writes samples
     * and reports progress. Its finally block runs tryFinish on every exit path.
     */
    public class VideoEncodeAndMuxThread extends Thread {
        public MediaInfo mediaInfo;

        public VideoEncodeAndMuxThread() {
            super();
        }

        @Override
        public void run() {
            try {
                boolean isEof = false;
                BufferInfo info = new BufferInfo();

                while (!isEof && (mediaInfo.cancelled == null || !mediaInfo.cancelled.get())) {
                    // The one-second wait per dequeue means the cancelled flag is checked at least
                    // about once a second.
                    int outputBufferIndex = mediaInfo.encoder.dequeueOutputBuffer(info, 1000000);

                    switch (outputBufferIndex) {
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED: {
                            // MediaMuxer needs every track added before start. That is why the
                            // audio track is added here together with video, and why the audio
                            // thread starts only after the muxer does.
                            mediaInfo.outputFormat = mediaInfo.encoder.getOutputFormat();

                            if (mediaInfo.outputFormat == null) {
                                recordEncodeFailure(VideoClipper.this, mediaInfo, new RuntimeException("video output format exception"));
                                return;
                            } else {
                                mediaInfo.videoMuxTrackIndex = mediaInfo.muxer.addTrack(mediaInfo.outputFormat);

                                if (mediaInfo.audioFormat != null) {
                                    mediaInfo.audioMuxTrackIndex = mediaInfo.muxer.addTrack(mediaInfo.audioFormat);
                                }
                                mediaInfo.muxer.start();

                                // audioTrackIndex is -1 when the source has no audio or doClip
                                // dropped it. In that case the audio format is null too, and no
                                // audio track or thread exists.
                                if (mediaInfo.audioTrackIndex >= 0) {
                                    mediaInfo.audioThread = new AudioExtractAndMuxThread();
                                    mediaInfo.audioThread.mediaInfo = mediaInfo;
                                    mediaInfo.audioThread.start();
                                }
                            }
                        }

                        // The format-change block has no break, so execution falls into this one.
                        case MediaCodec.INFO_TRY_AGAIN_LATER:
                            break;

                        default: {
                            // Drains every ready output buffer. A failed write is printed and
                            // skipped so the job keeps going.
                            while (outputBufferIndex >= 0) {
                                ByteBuffer encodedData = mediaInfo.encoder.getOutputBuffer(outputBufferIndex);
                                try {
                                    mediaInfo.muxer.writeSampleData(mediaInfo.videoMuxTrackIndex, encodedData, info);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Copied before the next dequeue overwrites info.
                                long presentationTimeUs = info.presentationTimeUs;

                                mediaInfo.encoder.releaseOutputBuffer(outputBufferIndex, false);

                                outputBufferIndex = mediaInfo.encoder.dequeueOutputBuffer(info, 0);

                                if (mediaInfo.listener != null) {
                                    // With clipStartUs 2,000,000 and clipEndUs 12,000,000 the span
                                    // is 10,000,000 microseconds, so a sample at 5,000,000
                                    // (already shifted) gives 50. Without an end, the video track
                                    // duration is used, then the overall duration.
                                    long durationUs = mediaInfo.clipEndUs >= 0 ? mediaInfo.clipEndUs : mediaInfo.videoDurationUs;
                                    if (durationUs <= 0) {
                                        durationUs = mediaInfo.durationUs;
                                    }

                                    durationUs -= mediaInfo.clipStartUs;
                                    int progress = (int) (presentationTimeUs * 100.0f / durationUs);
                                    if (mediaInfo.videoProgress.get() < progress) {
                                        mediaInfo.videoProgress.getAndSet(progress);
                                    }

                                    if (mediaInfo.audioTrackIndex >= 0) {
                                        // With audio at 40 and video at 60 the combined value is
                                        // 50. It is sent only when it beats lastReportedProgress.
                                        progress = (mediaInfo.audioProgress.get() + mediaInfo.videoProgress.get()) / 2;
                                    } else {
                                        progress = mediaInfo.videoProgress.get();
                                    }
                                    if (progress > mediaInfo.lastReportedProgress.get()) {
                                        mediaInfo.lastReportedProgress.getAndSet(progress);

                                        try {
                                            mediaInfo.listener.onProgress(mediaInfo.sourcePath, mediaInfo.targetPath, progress);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                            break;
                        }
                    }

                    // The encoder's end-of-stream flag, which follows signalEndOfInputStream on
                    // the video thread, ends the loop.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        isEof = true;
                    }
                }

                // Normal exit. The finally block below also runs after the early return on a null
                // output format.
                mediaInfo.encodeFinished.getAndSet(true);
            } catch (Exception e) {
                e.printStackTrace();
                recordEncodeFailure(VideoClipper.this, mediaInfo, e);
            } finally {
                tryFinish(VideoClipper.this, mediaInfo);
            }
        }
    }

    /**
     * Copies compressed audio samples from the source straight into the muxer without decoding,
     * shifting them by clipStartUs. It always runs finishTask when it leaves.
     */
    public class AudioExtractAndMuxThread extends Thread {

        public MediaInfo mediaInfo;

        private AudioExtractAndMuxThread() {
            super();
        }

        @Override
        public void run() {
            try {
                // Set before any work, so that tryFinish, on the encode thread, defers teardown to
                // this thread's finishTask.
                mediaInfo.audioStarted.getAndSet(true);

                mediaInfo.audioExtractor = new MediaExtractor();
                mediaInfo.audioExtractor.setDataSource(mediaInfo.sourcePath);
                mediaInfo.audioExtractor.selectTrack(mediaInfo.audioTrackIndex);

                // One 64 KiB direct buffer is reused for every sample, and each sample is written
                // before the next read overwrites it.
                ByteBuffer inputBuffer = ByteBuffer.allocateDirect(65536).order(ByteOrder.nativeOrder());

                if (mediaInfo.clipStartUs > 0) {
                    // The seek lands on the sync sample at or before clipStartUs, so reading
                    // starts there.
                    mediaInfo.audioExtractor.seekTo(mediaInfo.clipStartUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                }

                while (mediaInfo.cancelled == null || !mediaInfo.cancelled.get()) {
                    int chunkSize = mediaInfo.audioExtractor.readSampleData(inputBuffer, 0);
                    if (chunkSize < 0) {
                        break;
                    }

                    // Stops at the first sample whose time passes clipEndUs. A negative end keeps
                    // reading to the end of the track.
                    if (mediaInfo.clipEndUs >= 0) {
                        if (mediaInfo.audioExtractor.getSampleTime() > mediaInfo.clipEndUs) {
                            break;
                        }
                    }

                    BufferInfo bufferInfo = new BufferInfo();
                    bufferInfo.offset = 0;
                    bufferInfo.size = chunkSize;
                    bufferInfo.flags = mediaInfo.audioExtractor.getSampleFlags();

                    // Uses the same shift as video, so both tracks share a timeline that begins at
                    // the clip start.
                    bufferInfo.presentationTimeUs = mediaInfo.audioExtractor.getSampleTime();

                    bufferInfo.presentationTimeUs -= mediaInfo.clipStartUs;

                    try {
                        mediaInfo.muxer.writeSampleData(mediaInfo.audioMuxTrackIndex, inputBuffer, bufferInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (mediaInfo.listener != null) {
                        // Same formula as the video side, but it falls back to the audio track's
                        // duration. Example: a span of 8,000,000 microseconds and a sample at
                        // 2,000,000 give 25.
                        long durationUs = mediaInfo.clipEndUs >= 0 ? mediaInfo.clipEndUs : mediaInfo.audioDurationUs;
                        if (durationUs <= 0) {
                            durationUs = mediaInfo.durationUs;
                        }
                        durationUs -= mediaInfo.clipStartUs;
                        int progress = (int) (bufferInfo.presentationTimeUs * 100.0f / durationUs);
                        if (mediaInfo.audioProgress.get() < progress) {
                            mediaInfo.audioProgress.getAndSet(progress);
                        }

                        // When a video track exists, the average of both sides is reported;
                        // otherwise audio progress alone is used.
                        if (mediaInfo.videoTrackIndex >= 0) {
                            progress = (mediaInfo.audioProgress.get() + mediaInfo.videoProgress.get()) / 2;
                        } else {
                            progress = mediaInfo.audioProgress.get();
                        }
                        if (progress > mediaInfo.lastReportedProgress.get()) {
                            mediaInfo.lastReportedProgress.getAndSet(progress);
                            try {
                                mediaInfo.listener.onProgress(mediaInfo.sourcePath, mediaInfo.targetPath, progress);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Moves to the next sample after each write. Setting cancelled ends the loop
                    // at the next check.
                    mediaInfo.audioExtractor.advance();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // recordFailure marks the job cancelled and audio as ended. finishTask in the
                // finally block then either tears down or leaves it to tryFinish.
                recordFailure(VideoClipper.this, mediaInfo,e);
            } finally {
                finishTask(VideoClipper.this, mediaInfo);
            }
        }
    }

    /**
     * Releases the extractors, codecs, surface and muxer of a job, each in its own try, so one
     * failing release does not stop the others. finishTask and tryFinish call it just before
     * notifying the listener.
     */
    public final void releaseResources(MediaInfo mediaInfo) {
        if (mediaInfo == null) {
            return;
        }
        if (mediaInfo.videoExtractor != null) {
            try {
                mediaInfo.videoExtractor.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (mediaInfo.decoder != null) {
            try {
                mediaInfo.decoder.stop();
                mediaInfo.decoder.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (mediaInfo.encoder != null) {
            try {
                mediaInfo.encoder.stop();
                mediaInfo.encoder.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (mediaInfo.surface != null) {
            try {
                mediaInfo.surface.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (mediaInfo.audioExtractor != null) {
            try {
                mediaInfo.audioExtractor.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Stopping the muxer finishes the MPEG-4 file before release. Any deletion of a cancelled
        // output happens after this returns.
        if (mediaInfo.muxer != null) {
            try {
                mediaInfo.muxer.stop();
                mediaInfo.muxer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Validates the arguments, probes the source, prepares the muxer and codecs, and starts the
     * worker threads. true means the job started and its result arrives through the listener.
     * false means nothing runs, and getError may hold the reason. Crop values are edge fractions
     * and times are microseconds.
     */
    public final boolean doClip(final String sourcePath, final String targetPath,
                  float clipLeft, float clipTop,
                  float clipRight, float clipBottom,
                  long startUs, long endUs,
                  final EComposeQualityType quality,
                  final AtomicBoolean cancelled,
                  final OnComposerStateListener listener) {

        // A crop fraction of 1 or more, a missing path or listener, or writing over the source is
        // refused before the job is registered.
        if (sourcePath == null
                || targetPath == null
                || (clipLeft >= 1.0f)
                || (clipTop >= 1.0f)
                || (clipRight >= 1.0f)
                || (clipBottom >= 1.0f)
                || listener == null
                || sourcePath.equals(targetPath)) {
            // Invalid parameters
            return false;
        }

        // A negative fraction counts as no crop on that edge.
        if (clipLeft < 0.0f) {
            clipLeft = 0.0f;
        }

        if (clipTop < 0.0f) {
            clipTop = 0.0f;
        }

        if (clipRight < 0.0f) {
            clipRight = 0.0f;
        }

        if (clipBottom < 0.0f) {
            clipBottom = 0.0f;
        }

        // Left 0.25 and right 0.25 leave a width fraction of 0.5. Left 0.6 and right 0.5 give -0.1
        // and are refused.
        float tmpWidth = 1.0f - clipLeft - clipRight;
        if (tmpWidth <= 0.0f) {
            return false;
        }

        float tmpHeight = 1.0f - clipTop - clipBottom;
        if (tmpHeight <= 0.0f) {
            return false;
        }

        // A negative start means the beginning.
        if (startUs < 0) {
            startUs = 0;
        }

        // A given end must lie at least 0.5 s after the start, so endUs 1,400,000 with startUs
        // 1,000,000 is refused. A negative end means up to the end of the source.
        if (endUs >= 0 && endUs < startUs + 500000L) {
            return false;
        }

        File sourceFile = new File(sourcePath);
        if (!sourceFile.exists() || !sourceFile.isFile()) {
            return false;
        }

        MediaInfo mediaInfo = new MediaInfo();

        // From here on the job is registered, so later failures leave text for getError.
        mediaInfoMap.put(sourcePath, mediaInfo);

        MediaInfo.setStartTimeMillis(mediaInfo, System.currentTimeMillis());
        MediaInfo.setSourcePath(mediaInfo, sourcePath);
        MediaInfo.setTargetPath(mediaInfo, targetPath);
        MediaInfo.setClipLeft(mediaInfo, clipLeft);
        MediaInfo.setClipTop(mediaInfo, clipTop);
        MediaInfo.setClipRight(mediaInfo, clipRight);
        MediaInfo.setClipBottom(mediaInfo, clipBottom);
        MediaInfo.setClipStartUs(mediaInfo, startUs);
        MediaInfo.setClipEndUs(mediaInfo, endUs);
        MediaInfo.setQuality(mediaInfo, quality);
        MediaInfo.setCancelled(mediaInfo, cancelled);
        MediaInfo.setListener(mediaInfo, listener);

        MediaExtractor sourceExtractor = null;
        try {
            sourceExtractor = new MediaExtractor();

            sourceExtractor.setDataSource(MediaInfo.getSourcePath(mediaInfo));

            int trackCount = sourceExtractor.getTrackCount();

            // A file with no tracks at all is refused with a message. Tracks that are neither
            // audio nor video are passed over by the loop below.
            if (trackCount <= 0) {
                MediaInfo.setErrorMessage(mediaInfo, "Source file not exists valid video track!");
                return false;
            }

            // When several tracks share a type, the last one found is used. durationUs keeps the
            // largest duration seen.
            for (int index = 0; index < trackCount; index++) {
                MediaFormat format = sourceExtractor.getTrackFormat(index);
                String mime = format.getString(MediaFormat.KEY_MIME);

                if (mime.startsWith("audio/")) {
                    //  Audio
                    MediaInfo.setAudioTrackIndex(mediaInfo, index);
                    MediaInfo.setAudioFormat(mediaInfo, format);

                    if (format.containsKey(MediaFormat.KEY_DURATION)) {
                        MediaInfo.setAudioDurationUs(mediaInfo, format.getLong(MediaFormat.KEY_DURATION));
                        if (MediaInfo.getDurationUs(mediaInfo) < MediaInfo.getAudioDurationUs(mediaInfo)) {
                            MediaInfo.setDurationUs(mediaInfo, MediaInfo.getAudioDurationUs(mediaInfo));
                        }
                    }
                } else if (mime.startsWith("video/")) {
                    //  Video
                    MediaInfo.setVideoTrackIndex(mediaInfo, index);

                    MediaInfo.setVideoFormat(mediaInfo, format);

                    if (format.containsKey(MediaFormat.KEY_DURATION)) {
                        MediaInfo.setVideoDurationUs(mediaInfo, format.getLong(MediaFormat.KEY_DURATION));
                        if (MediaInfo.getDurationUs(mediaInfo) < MediaInfo.getVideoDurationUs(mediaInfo)) {
                            MediaInfo.setDurationUs(mediaInfo, MediaInfo.getVideoDurationUs(mediaInfo));
                        }
                    }

                    if (format.containsKey(MediaFormat.KEY_WIDTH)) {
                        MediaInfo.setSourceWidth(mediaInfo, format.getInteger(MediaFormat.KEY_WIDTH));
                    }

                    if (format.containsKey(MediaFormat.KEY_HEIGHT)) {
                        MediaInfo.setSourceHeight(mediaInfo, format.getInteger(MediaFormat.KEY_HEIGHT));
                    }

                    if (format.containsKey(MediaFormat.KEY_ROTATION)) {
                        MediaInfo.setRotation(mediaInfo, format.getInteger(MediaFormat.KEY_ROTATION));
                    }

                    if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                        MediaInfo.setFrameRate(mediaInfo, format.getInteger(MediaFormat.KEY_FRAME_RATE));
                    }

                    if (format.containsKey(MediaFormat.KEY_BIT_RATE)) {
                        // Source bit rate
                        MediaInfo.setSourceBitrate(mediaInfo, format.getInteger(MediaFormat.KEY_BIT_RATE));
                    }

                    if (format.containsKey(MediaFormat.KEY_I_FRAME_INTERVAL)) {
                        MediaInfo.setIFrameInterval(mediaInfo, format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL));
                    }
                }
            }

        } catch (Exception e) {
            // The error text starts with the exception message, followed by four lines per stack
            // frame.
            e.printStackTrace();
            String errorMessage = e.getLocalizedMessage() + "\n";
            StackTraceElement[] traces = e.getStackTrace();
            if (traces != null) {
                for (int index = 0; index < traces.length; index++) {
                    errorMessage += traces[index].getFileName() + "\n";
                    errorMessage += traces[index].getClassName() + "\n";
                    errorMessage += traces[index].getMethodName() + "\n";
                    errorMessage += traces[index].getLineNumber() + "\n";
                }
            }
            MediaInfo.setErrorMessage(mediaInfo, errorMessage);
            return false;
        } finally {
            // Runs on every path out of the probe, including the returns inside it.
            if (sourceExtractor != null) {
                try {
                    sourceExtractor.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (MediaInfo.getAudioTrackIndex(mediaInfo) < 0
                && MediaInfo.getVideoTrackIndex(mediaInfo) < 0) {
            // No track
            return false;
        }

        // Cropping requires a video track, so an audio-only source never counts as cropped.
        boolean doClip = false;
        if (MediaInfo.getVideoTrackIndex(mediaInfo) >= 0) {
            doClip = (clipLeft > 0.0f) ||
                    (clipTop > 0.0f) ||
                    (clipRight > 0.0f) ||
                    (clipBottom > 0.0f);
        }

        // With durationUs 10,000,000, startUs 0 and endUs -1, the span equals the source, and a
        // job without cropping is refused as needless. startUs 9,800,000 gives 200,000, which is
        // refused as shorter than 0.5 s. With cropping, both cases pass.
        long clipDurationUs = endUs < 0 ? MediaInfo.getDurationUs(mediaInfo) : endUs;

        clipDurationUs -= startUs;
        if (!doClip && (clipDurationUs < 500000L
                || clipDurationUs >= MediaInfo.getDurationUs(mediaInfo))) {
            // 不裁剪画面时，时长过短或与源相同则不处理
            if (clipDurationUs < 500000L) {
                MediaInfo.setErrorMessage(mediaInfo, "Target time range should not shorter than 0.5 second");
            } else if (clipDurationUs >= MediaInfo.getDurationUs(mediaInfo)) {
                MediaInfo.setErrorMessage(mediaInfo, "Target time range equal to source, no need clip!");
            } else {
                return false;
            }
            return false;
        }

        // A track without its own duration takes the overall duration.
        if (MediaInfo.getAudioTrackIndex(mediaInfo) >= 0 &&
                MediaInfo.getAudioDurationUs(mediaInfo) <= 0) {
            MediaInfo.setAudioDurationUs(mediaInfo, MediaInfo.getDurationUs(mediaInfo));
        }

        if (MediaInfo.getVideoTrackIndex(mediaInfo) >= 0 &&
                MediaInfo.getVideoDurationUs(mediaInfo) <= 0) {
            MediaInfo.setVideoDurationUs(mediaInfo, MediaInfo.getDurationUs(mediaInfo));
        }

        long audioDurationUs = MediaInfo.getAudioDurationUs(mediaInfo);
        long videoDurationUs = MediaInfo.getVideoDurationUs(mediaInfo);

        // A start beyond a track's end drops that track, so the job keeps only the other one.
        if (MediaInfo.getClipStartUs(mediaInfo) > audioDurationUs) {
            MediaInfo.setAudioTrackIndex(mediaInfo, -1);
            MediaInfo.setAudioFormat(mediaInfo, null);
            audioDurationUs = 0;
        }

        if (MediaInfo.getClipStartUs(mediaInfo) > videoDurationUs) {
            MediaInfo.setVideoTrackIndex(mediaInfo, -1);
            MediaInfo.setVideoFormat(mediaInfo, null);
            videoDurationUs = 0;
        }

        if (audioDurationUs <= 0 && videoDurationUs <= 0) {
            // 音视频时间范围都超界才出错
            MediaInfo.setErrorMessage(mediaInfo, "Target time range invalid!");
            return false;
        }

        try {
            File targetFile = new File(targetPath);
            // Missing parent directories are created, and the MediaMuxer constructor then creates
            // the output file.
            if (!targetFile.getParentFile().exists()
                    || !targetFile.getParentFile().isDirectory()) {
                if (!targetFile.getParentFile().mkdirs()) {
                    MediaInfo.setErrorMessage(mediaInfo, "Target directory create failed!\n" + targetFile.getParentFile().getPath());
                    return false;
                }
            }
            MediaInfo.setMuxer(mediaInfo, new MediaMuxer(MediaInfo.getTargetPath(mediaInfo),MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4));
            // With hint 0, the output carries no rotation metadata.
            MediaInfo.getMuxer(mediaInfo).setOrientationHint(0);
        } catch (Exception e) {
            e.printStackTrace();
            String errorMessage = e.getLocalizedMessage() + "\n";
            StackTraceElement[] traces = e.getStackTrace();
            if (traces != null) {
                for (int index = 0; index < traces.length; index++) {
                    errorMessage += traces[index].getFileName() + "\n";
                    errorMessage += traces[index].getClassName() + "\n";
                    errorMessage += traces[index].getMethodName() + "\n";
                    errorMessage += traces[index].getLineNumber() + "\n";
                }
            }
            MediaInfo.setErrorMessage(mediaInfo, errorMessage);
        }

        // A muxer exception only records its message above, and this check turns it into a false
        // return.
        if (MediaInfo.getMuxer(mediaInfo) == null) {
            return false;
        }

        // videoDurationUs is 0 here when there is no video track or the start lies past it, so
        // only audio is copied. The muxer starts now with its single track, because no encoder
        // will report a format.
        if (videoDurationUs <= 0) {
            // Audio extract and mux
            MediaInfo.setErrorMessage(mediaInfo, null);

            MediaInfo.setAudioMuxTrackIndex(mediaInfo, MediaInfo.getMuxer(mediaInfo).addTrack(MediaInfo.getAudioFormat(mediaInfo)));
            MediaInfo.getMuxer(mediaInfo).start();

            // No video is encoded on this path.
            mediaInfo.encodeFinished.getAndSet(true);
            // The audio thread is created after encodeFinished is set, so its finishTask goes
            // straight to teardown.
            MediaInfo.setAudioThread(mediaInfo, new AudioExtractAndMuxThread());
            MediaInfo.getAudioThread(mediaInfo).mediaInfo = mediaInfo;
            MediaInfo.getAudioThread(mediaInfo).start();
        } else {
            // Video extract, decode, encode and mux
            if (MediaInfo.getVideoTrackIndex(mediaInfo) >= 0) {
                try {
                    MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
                    // findDecoderForFormat gives the name of a regular codec able to decode this
                    // format, or null. With none, the muxer is released and the new target file
                    // deleted.
                    String hardwareDecoder = list.findDecoderForFormat(MediaInfo.getVideoFormat(mediaInfo));
                    if (hardwareDecoder == null) {
                        MediaInfo.getMuxer(mediaInfo).release();
                        File targetFile = new File(MediaInfo.getTargetPath(mediaInfo));
                        targetFile.delete();
                        MediaInfo.setErrorMessage(mediaInfo, "No support video decoder for Source file!");
                        return false;
                    }
                    MediaInfo.setDecoder(mediaInfo, MediaCodec.createByCodecName(hardwareDecoder));

                    // The output is always AVC, whatever the source codec is.
                    MediaInfo.setEncoder(mediaInfo, MediaCodec.createEncoderByType("video/avc"));

                    MediaCodecInfo  codecInfo = MediaInfo.getEncoder(mediaInfo).getCodecInfo();
                    if (codecInfo != null) {
                        MediaCodecInfo.VideoCapabilities capabilities = codecInfo.
                                getCapabilitiesForType("video/avc").getVideoCapabilities();

                        int targetWidth = MediaInfo.getSourceWidth(mediaInfo);
                        int targetHeight = MediaInfo.getSourceHeight(mediaInfo);

                        // For a source rotated 90 or 270 degrees, the encoded width is the source
                        // height. A 1920x1080 source at 90 gives 1080x1920 before cropping.
                        if (MediaInfo.getRotation(mediaInfo) == 90 || MediaInfo.getRotation(mediaInfo) == 270) {
                            MediaInfo.setTargetWidth(mediaInfo, targetHeight);
                            MediaInfo.setTargetHeight(mediaInfo, targetWidth);
                            targetWidth = MediaInfo.getTargetWidth(mediaInfo);
                            targetHeight = MediaInfo.getTargetHeight(mediaInfo);
                        } else {
                            MediaInfo.setTargetWidth(mediaInfo, targetWidth);
                            MediaInfo.setTargetHeight(mediaInfo, targetHeight);
                        }

                        // The compound assignment truncates to int, so 1080 with a width fraction
                        // of 0.5 gives 540.
                        targetWidth *= tmpWidth;
                        targetHeight *= tmpHeight;

                        // Both ratios are kept so clamping one side can rescale the other. For
                        // example, 540x1920 gives aspect 0.28125.
                        float aspect = targetWidth / (1.0f * targetHeight);
                        float reAspect = targetHeight / (1.0f * targetWidth);

                        Range<Integer> widthRange = capabilities.getSupportedWidths();
                        Range<Integer> heightRange = capabilities.getSupportedHeights();

                        // Width is clamped to the encoder's range and the height recomputed from
                        // it. Then height is clamped and the width recomputed. If the second step
                        // moves the width out of range again, the final clamp below fixes it
                        // without keeping the ratio.
                        if (widthRange != null) {
                            if (targetWidth < widthRange.getLower()) {
                                targetWidth = widthRange.getLower();
                            } else if (targetWidth > widthRange.getUpper()) {
                                targetWidth = widthRange.getUpper();
                            }
                            targetHeight = (int) (targetWidth * reAspect);
                        }

                        if (heightRange != null) {
                            if (targetHeight < heightRange.getLower()) {
                                targetHeight = heightRange.getLower();
                            } else if (targetHeight > heightRange.getUpper()) {
                                targetHeight = heightRange.getUpper();
                            }
                            targetWidth = (int) (targetHeight * aspect);
                        }

                        // 宽高取偶数
                        if (targetWidth % 2 != 0) {
                            // Odd sizes drop by one, so 541 becomes 540.
                            targetWidth--;
                        }

                        if (targetHeight % 2 != 0) {
                            targetHeight--;
                        }

                        // The final clamp keeps both sides inside the encoder's supported ranges
                        // after the rounding.
                        if (widthRange != null) {
                            if (targetWidth < widthRange.getLower()) {
                                targetWidth = widthRange.getLower();
                            } else if (targetWidth > widthRange.getUpper()) {
                                targetWidth = widthRange.getUpper();
                            }
                        }

                        if (heightRange != null) {
                            if (targetHeight < heightRange.getLower()) {
                                targetHeight = heightRange.getLower();
                            } else if (targetHeight > heightRange.getUpper()) {
                                targetHeight = heightRange.getUpper();
                            }
                        }

                        MediaInfo.setTargetWidth(mediaInfo, targetWidth);
                        MediaInfo.setTargetHeight(mediaInfo, targetHeight);
                        // The pixel count feeds both bitrate formulas below.
                        int pixelCount = MediaInfo.getTargetWidth(mediaInfo) * MediaInfo.getTargetHeight(mediaInfo);
                        MediaInfo.setPixelCount(mediaInfo, pixelCount);

                        // A 60 fps source is encoded at 30. A source without a frame rate, or with
                        // 0, is also given 30.
                        MediaInfo.setTargetFrameRate(mediaInfo, MediaInfo.getFrameRate(mediaInfo));

                        if (MediaInfo.getTargetFrameRate(mediaInfo) <= 0
                                || MediaInfo.getTargetFrameRate(mediaInfo) > 30) {
                            MediaInfo.setTargetFrameRate(mediaInfo, 30);
                        }

                        // The pixel count times the frame rate times 32 is long arithmetic, so
                        // large frames do not wrap around before the division below. At
                        // 1920x1080 and 30 fps it reaches 1990656000.
                        long bitrate = (long) MediaInfo.getPixelCount(mediaInfo) * MediaInfo.getTargetFrameRate(mediaInfo);

                        bitrate *= 32;
                        // Capped at Integer.MAX_VALUE before narrowing. The quality branch right
                        // after replaces this value.
                        MediaInfo.setTargetBitrate(mediaInfo, (int) Math.min(bitrate, Integer.MAX_VALUE));

                        // Scale bitrate by quality
                        if (MediaInfo.getQuality(mediaInfo) == EComposeQualityType.EQualityLow) {
                            // Dividing by the frame rate times 64 leaves half the pixel count. At
                            // 1920x1080 and 30 fps, 1990656000 / 1920 = 1036800 bits per second,
                            // while Normal gives 2073600 and High 16588800.
                            MediaInfo.setTargetBitrate(mediaInfo, (int) (bitrate / (MediaInfo.getTargetFrameRate(mediaInfo) * 64)));
                        } else if (MediaInfo.getQuality(mediaInfo) == EComposeQualityType.EQualityNormal) {
                            MediaInfo.setTargetBitrate(mediaInfo, (int) (bitrate / (MediaInfo.getTargetFrameRate(mediaInfo) * 32)));
                        } else if (MediaInfo.getQuality(mediaInfo) == EComposeQualityType.EQualityHigh) {
                            MediaInfo.setTargetBitrate(mediaInfo, (int) (bitrate / (MediaInfo.getTargetFrameRate(mediaInfo) * 4)));
                        } else {
                            MediaInfo.setTargetBitrate(mediaInfo, (int) (bitrate / (MediaInfo.getTargetFrameRate(mediaInfo) * 32)));
                        }

                        // The result is clamped into the encoder's advertised bitrate range, so a
                        // small crop still gets at least the lower bound.
                        Range<Integer> bitrateRange = capabilities.getBitrateRange();

                        if (MediaInfo.getTargetBitrate(mediaInfo) < bitrateRange.getLower()) {
                            MediaInfo.setTargetBitrate(mediaInfo, bitrateRange.getLower());
                        }

                        if (MediaInfo.getTargetBitrate(mediaInfo) > bitrateRange.getUpper()) {
                            MediaInfo.setTargetBitrate(mediaInfo, bitrateRange.getUpper());
                        }
                    }

                    // Runs when the capability block did not leave a positive bitrate, and applies
                    // the same quality formula.
                    if (MediaInfo.getTargetBitrate(mediaInfo) <= 0) {
                        long bitrate = (long) MediaInfo.getPixelCount(mediaInfo) * MediaInfo.getTargetFrameRate(mediaInfo);

                        bitrate *= 32;
                        MediaInfo.setTargetBitrate(mediaInfo, (int) Math.min(bitrate, Integer.MAX_VALUE));

                        // Scale bitrate by quality
                        if (MediaInfo.getQuality(mediaInfo) == EComposeQualityType.EQualityLow) {
                            MediaInfo.setTargetBitrate(mediaInfo, (int) (bitrate / (MediaInfo.getTargetFrameRate(mediaInfo) * 64)));
                        } else if (MediaInfo.getQuality(mediaInfo) == EComposeQualityType.EQualityNormal) {
                            MediaInfo.setTargetBitrate(mediaInfo, (int) (bitrate / (MediaInfo.getTargetFrameRate(mediaInfo) * 32)));
                        } else if (MediaInfo.getQuality(mediaInfo) == EComposeQualityType.EQualityHigh) {
                            MediaInfo.setTargetBitrate(mediaInfo, (int) (bitrate / (MediaInfo.getTargetFrameRate(mediaInfo) * 4)));
                        } else {
                            MediaInfo.setTargetBitrate(mediaInfo, (int) (bitrate / (MediaInfo.getTargetFrameRate(mediaInfo) * 32)));
                        }
                    }

                    // Requests one key frame per second of output.
                    MediaInfo.setTargetIFrameInterval(mediaInfo, 1);

                    MediaFormat encodeFormat = MediaFormat.createVideoFormat("video/avc", MediaInfo.getTargetWidth(mediaInfo), MediaInfo.getTargetHeight(mediaInfo));

                    encodeFormat.setLong(MediaFormat.KEY_DURATION, MediaInfo.getVideoDurationUs(mediaInfo));
                    // Variable bitrate is requested. COLOR_FormatSurface means frames arrive
                    // through the input surface rather than through buffers.
                    encodeFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
                    encodeFormat.setInteger(MediaFormat.KEY_FRAME_RATE, MediaInfo.getTargetFrameRate(mediaInfo));
                    encodeFormat.setInteger(MediaFormat.KEY_BIT_RATE, MediaInfo.getTargetBitrate(mediaInfo));
                    encodeFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

                    encodeFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, MediaInfo.getTargetIFrameInterval(mediaInfo));

                    // Configured here, and then the input surface is created from it. The video
                    // thread calls start later, which keeps MediaCodec's order of configure, input
                    // surface, then start.
                    MediaInfo.getEncoder(mediaInfo).configure(encodeFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

                    // The surface is sized to the encoded frame and outputs into the encoder's
                    // input surface.
                    MediaInfo.setSurface(mediaInfo, new MISOSurface(MediaInfo.getTargetWidth(mediaInfo), MediaInfo.getTargetHeight(mediaInfo)));

                    MediaInfo.getSurface(mediaInfo).bindOutputSurface(MediaInfo.getEncoder(mediaInfo).createInputSurface());
                } catch (Exception e) {
                    // A setup failure drops the video track and records the message. The check
                    // below then releases the muxer, deletes the target file and returns false.
                    e.printStackTrace();

                    if (MediaInfo.getEncoder(mediaInfo) != null) {
                        MediaInfo.getEncoder(mediaInfo).release();
                        MediaInfo.setEncoder(mediaInfo, null);
                    }

                    if (MediaInfo.getSurface(mediaInfo) != null) {
                        MediaInfo.getSurface(mediaInfo).release();
                        MediaInfo.setSurface(mediaInfo, null);
                    }

                    MediaInfo.setVideoFormat(mediaInfo, null);
                    MediaInfo.setVideoTrackIndex(mediaInfo, -1);

                    String errorMessage = e.getLocalizedMessage() + "\n";
                    StackTraceElement[] traces = e.getStackTrace();
                    if (traces != null) {
                        for (int index = 0; index < traces.length; index++) {
                            errorMessage += traces[index].getFileName() + "\n";
                            errorMessage += traces[index].getClassName() + "\n";
                            errorMessage += traces[index].getMethodName() + "\n";
                            errorMessage += traces[index].getLineNumber() + "\n";
                        }
                    }
                    MediaInfo.setErrorMessage(mediaInfo, errorMessage);
                }
            }

            if (MediaInfo.getVideoTrackIndex(mediaInfo) < 0) {
                MediaInfo.getMuxer(mediaInfo).release();
                File targetFile = new File(MediaInfo.getTargetPath(mediaInfo));
                targetFile.delete();
                return false;
            }

            // Cleared before any thread starts, so any error text from now on comes from the
            // workers.
            MediaInfo.setErrorMessage(mediaInfo, null);
            // The video thread drives the rest: it starts the codecs and the encode thread, which
            // in turn may start the audio thread.
            MediaInfo.setVideoThread(mediaInfo, new VideoExtractAndDecodeThread());
            MediaInfo.getVideoThread(mediaInfo).mediaInfo = mediaInfo;
            MediaInfo.getVideoThread(mediaInfo).start();
        }

        // true only means threads were started. Completion or interruption is reported through the
        // listener.
        return true;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Public API

    public boolean start(final String sourcePath, final String targetPath,
                               float clipLeft, float clipTop,
                               float clipRight, float clipBottom,
                               long startUs, long endUs,
                               final EComposeQualityType quality,
                               final AtomicBoolean cancelled,
                               final OnComposerStateListener listener) {
        // Full form: crop and time range in one call, passed unchanged to doClip.
        return doClip(sourcePath, targetPath, clipLeft, clipTop, clipRight, clipBottom, startUs, endUs, quality, cancelled, listener);
    }

    public boolean start(final String sourcePath, final String targetPath,
                         float clipLeft, float clipTop,
                         float clipRight, float clipBottom,
                         final EComposeQualityType quality,
                         final AtomicBoolean cancelled,
                         final OnComposerStateListener listener) {

        // Crop only. -1 for both times keeps the whole duration: doClip turns the start into 0,
        // and a negative end means no end.
        return start(sourcePath, targetPath, clipLeft, clipTop, clipRight, clipBottom, -1, -1,quality, cancelled, listener);
    }

    public boolean start(final String sourcePath, final String targetPath,
                         final long startUs, final long endUs,
                         final EComposeQualityType quality,
                         final AtomicBoolean cancelled,
                         final OnComposerStateListener listener) {

        // Time range only. Zero crop means doClip treats the job as uncropped, so the range must
        // be at least 0.5 s and shorter than the source.
        return start(sourcePath, targetPath, 0,0,0,0, startUs, endUs, quality, cancelled, listener);
    }
}
