/*
 * Holds the shared state and data types for composing media: audio and video tracks come in, are
 * encoded with MediaCodec or an MP3 encoder, and are written through a MediaMuxer or a file
 * stream. ComposeContext is the one object the worker threads share; it holds the encoders, the
 * muxer, the latches, the atomic flags, the track lists with their read-write locks, and a
 * capacity-one queue of AudioFrameData. Track classes run from BaseTrack through AudioBaseTrack
 * and VideoBaseTrack to file, external, canvas, colour-buffer, surface and shared-source inputs.
 * Each static accessor reads or writes one field of the instance passed to it and returns that
 * value. The listener interfaces are how callers supply frames and receive start, stop, progress,
 * finish and interrupt events.
 */
package com.vellatro.mediaeditbase;
import android.graphics.Canvas;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.vellatro.mediaeditbase.jni.AudioResampler;
import com.vellatro.mediaeditbase.jni.MP3Encoder;
import java.io.FileOutputStream;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Acts as a namespace for the nested types. Most of them are inner (non-static) classes, so
 * creating one needs an enclosing MediaComposer instance; only VideoFrame, AudioFrame, MediaInfo,
 * VideoInfo and AudioInfo are static and can be created on their own.
 */
public class MediaComposer {
    /**
     * One thread per audio track. The track field must be assigned before start(), because run
     * reads it once when it begins and never reads it again.
     */
    public class AudioFrameOfferThread extends Thread {
        public ComposeContext composeContext;
        public AudioBaseTrack track;

        @Override
        public void run() {
            // Copying the field into a local means the type test and the cast below both act on
            // the same object, even if the field is reassigned while run is executing.
            AudioBaseTrack track = this.track;
            // Dispatches on the runtime type. A FileAudioTrack goes to processTrack and an
            // ExternalInputAudioTrack goes to offerFrames. For any other AudioBaseTrack, or a null
            // track, both instanceof tests are false and run returns without doing anything.
            if (track instanceof FileAudioTrack) {
                processTrack((FileAudioTrack) track);
            } else if (track instanceof ExternalInputAudioTrack) {
                offerFrames((ExternalInputAudioTrack) track);
            }
        }
    }

    /**
     * Every thread of one compose shares this instance. Its atomic fields, latches and locks carry
     * their own thread-safety. The plain fields do not, so a value written to them on one thread
     * is only guaranteed visible on another after some happens-before edge, such as Thread.start,
     * a lock, or a latch countDown followed by await.
     */
    public class ComposeContext {
        public long startTimeUs;
        public MediaCodec videoEncoder;
        public MISOSurface inputSurface;
        public EComposeQualityType sourceQuality;
        public int outputWidth;
        public int outputHeight;
        public int outputBitRate;
        public EComposeQualityType outputQuality;
        public MediaFormat videoFormat;
        public int videoWidth;
        public int videoHeight;
        public int videoFrameRate;
        public int videoIFrameInterval;
        public int videoRotation;
        public int videoBitRate;
        public long videoStartPtsUs;
        public long lastVideoPtsUs;
        public String outputPath;
        public VideoMixThread videoMixThread;
        public AtomicBoolean cancelled;
        public VideoEncodeAndMuxThread videoEncodeThread;
        public long duration;
        /**
         * Each stage has three CountDownLatch fields: mix, encode and finish. They stay null until
         * a setter or caller assigns them, and a CountDownLatch cannot be reset once it reaches
         * zero, so each compose needs fresh latches.
         */
        public CountDownLatch videoMixLatch;
        public CountDownLatch videoEncodeLatch;
        public CountDownLatch videoFinishLatch;
        public MediaCodec audioEncoder;
        public MP3Encoder mp3Encoder;
        public long lastPtsUs;
        public long audioStartPtsUs;
        public long totalDurationUs;
        public long lastAudioPtsUs;
        public int pcmFormat;
        public int audioFrameTotal;
        public FileOutputStream mp3OutputStream;
        public MediaFormat audioFormat;
        public MediaMuxer muxer;
        public boolean muxerStarted;
        public String outputName;
        public OnComposerStateListener stateListener;
        public AudioMixThread audioMixThread;
        public AudioEncodeAndMuxThread audioEncodeThread;
        public CountDownLatch audioMixLatch;
        public CountDownLatch audioEncodeLatch;
        public CountDownLatch audioFinishLatch;
        /**
         * Starts in the default mode; the other EComposeMode constants produce audio only or video
         * only.
         */
        public EComposeMode composeMode = EComposeMode.EComposeDefault;
        /**
         * Defaults to true until setSynchronous changes it.
         */
        public boolean synchronous = true;
        /**
         * Starts at zero. Because it is an AtomicInteger, several offer threads can increment or
         * decrement it without a lock.
         */
        public AtomicInteger audioTrackCounter = new AtomicInteger(0);
        /**
         * ArrayList has no synchronization of its own. Threads that share this list rely on
         * audioTracksLock beside it: read lock for iteration, write lock for changes.
         */
        public ArrayList<AudioBaseTrack> audioTracks = new ArrayList<>();
        public ReentrantReadWriteLock audioTracksLock = new ReentrantReadWriteLock();
        /**
         * Default audio layout is stereo in and stereo out, 44100 samples per second, encoded at
         * 96000 bits per second. At that bit rate, ten seconds of output is about 96000 × 10 / 8 =
         * 120000 bytes.
         */
        public int inputChannelCount = 2;
        public int outputChannelCount = 2;
        public int sampleRate = 44100;
        public int audioBitRate = 96000;
        /**
         * A value of -1 can never be a valid list or track index, so it marks that no audio
         * selection has been made.
         */
        public int audioSelectIndex = -1;
        /**
         * With a capacity of one, put blocks while a frame is already waiting and offer returns
         * false. The producer can therefore run at most one frame ahead of whoever takes from the
         * queue.
         */
        public LinkedBlockingDeque<AudioFrameData> audioFrameQueue = new LinkedBlockingDeque<>(1);
        public AtomicBoolean audioEofFlag = new AtomicBoolean(false);
        public AtomicBoolean videoEofFlag = new AtomicBoolean(false);
        public AtomicInteger frameWriteCounter = new AtomicInteger(0);
        /**
         * volume starts at 1.0, while the three fade-related values start at 0.0.
         */
        public float startVolume = 0.0f;
        public float endVolume = 0.0f;
        public float fadeOutVolume = 0.0f;
        public float volume = 1.0f;
        public ArrayList<VideoBaseTrack> videoTracks = new ArrayList<>();
        public ReentrantReadWriteLock videoTracksLock = new ReentrantReadWriteLock();
        /**
         * An AtomicLong lets one thread publish a timestamp that another thread reads, without
         * holding either track lock.
         */
        public AtomicLong currentVideoPtsUs = new AtomicLong(0L);
        /**
         * Starts at -1, below every valid list index, until a video track index is recorded.
         */
        public int lastVideoTrackIndex = -1;
        public AtomicBoolean audioStarted = new AtomicBoolean(false);
        public AtomicBoolean videoStarted = new AtomicBoolean(false);
        /**
         * The no-argument AtomicLong and AtomicInteger constructors start at zero, so both
         * counters begin empty for each new context.
         */
        public AtomicLong encodedBytes = new AtomicLong();
        public AtomicInteger encodedFrames = new AtomicInteger();
        /**
         * A single lock for muxer access. It is reentrant, so the thread holding it may lock
         * again, but it must unlock as many times as it locked before another thread can acquire
         * it.
         */
        public ReentrantLock muxerLock = new ReentrantLock();
        /**
         * Three separate completion flags: one for audio, one for video, one for the whole
         * compose. Each can be set independently with compareAndSet.
         */
        public AtomicBoolean audioFinished = new AtomicBoolean(false);
        public AtomicBoolean videoFinished = new AtomicBoolean(false);
        public AtomicBoolean finished = new AtomicBoolean(false);

        /**
         * Static accessors take the context explicitly rather than using this. Passing a null
         * context throws NullPointerException when the field is read.
         */
        public static int getOutputChannelCount(ComposeContext composeContext) {
            return composeContext.outputChannelCount;
        }

        public static int getSampleRate(ComposeContext composeContext) {
            return composeContext.sampleRate;
        }

        public static int getAudioBitRate(ComposeContext composeContext) {
            return composeContext.audioBitRate;
        }

        public static MP3Encoder getMp3Encoder(ComposeContext composeContext) {
            return composeContext.mp3Encoder;
        }

        public static int getAudioFrameTotal(ComposeContext composeContext) {
            return composeContext.audioFrameTotal;
        }

        public static EComposeQualityType getOutputQuality(ComposeContext composeContext) {
            return composeContext.outputQuality;
        }

        public static MediaCodec getVideoEncoder(ComposeContext composeContext) {
            return composeContext.videoEncoder;
        }

        public static int getVideoWidth(ComposeContext composeContext) {
            return composeContext.videoWidth;
        }

        public static int getVideoHeight(ComposeContext composeContext) {
            return composeContext.videoHeight;
        }

        public static int getVideoFrameRate(ComposeContext composeContext) {
            return composeContext.videoFrameRate;
        }

        public static int getVideoIFrameInterval(ComposeContext composeContext) {
            return composeContext.videoIFrameInterval;
        }

        public static int getVideoRotation(ComposeContext composeContext) {
            return composeContext.videoRotation;
        }

        public static int getVideoBitRate(ComposeContext composeContext) {
            return composeContext.videoBitRate;
        }

        public static int getOutputWidth(ComposeContext composeContext) {
            return composeContext.outputWidth;
        }

        public static CountDownLatch getAudioMixLatch(ComposeContext composeContext) {
            return composeContext.audioMixLatch;
        }

        public static CountDownLatch getVideoMixLatch(ComposeContext composeContext) {
            return composeContext.videoMixLatch;
        }

        public static AudioMixThread getAudioMixThread(ComposeContext composeContext) {
            return composeContext.audioMixThread;
        }

        public static VideoMixThread getVideoMixThread(ComposeContext composeContext) {
            return composeContext.videoMixThread;
        }

        public static int getOutputHeight(ComposeContext composeContext) {
            return composeContext.outputHeight;
        }

        public static AtomicBoolean getVideoFinished(ComposeContext composeContext) {
            return composeContext.videoFinished;
        }

        public static int getOutputBitRate(ComposeContext composeContext) {
            return composeContext.outputBitRate;
        }

        /**
         * Each setter returns the value it stored, so it can be used inside an expression. For
         * example, setSampleRate(ctx, 48000) both stores 48000 and evaluates to 48000.
         */
        public static int setInputChannelCount(ComposeContext composeContext, int i) {
            composeContext.inputChannelCount = i;
            return i;
        }

        public static long setAudioStartPtsUs(ComposeContext composeContext, long j) {
            composeContext.audioStartPtsUs = j;
            return j;
        }

        public static MediaCodec setAudioEncoder(ComposeContext composeContext, MediaCodec mediaCodec) {
            composeContext.audioEncoder = mediaCodec;
            return mediaCodec;
        }

        public static MediaMuxer setMuxer(ComposeContext composeContext, MediaMuxer mediaMuxer) {
            composeContext.muxer = mediaMuxer;
            return mediaMuxer;
        }

        public static MISOSurface setInputSurface(ComposeContext composeContext, MISOSurface surface) {
            composeContext.inputSurface = surface;
            return surface;
        }

        public static AudioMixThread setAudioMixThread(ComposeContext composeContext, AudioMixThread thread) {
            composeContext.audioMixThread = thread;
            return thread;
        }

        public static EComposeQualityType setOutputQuality(ComposeContext composeContext, EComposeQualityType eComposeQualityType) {
            composeContext.outputQuality = eComposeQualityType;
            return eComposeQualityType;
        }

        public static OnComposerStateListener setStateListener(ComposeContext composeContext, OnComposerStateListener listener) {
            composeContext.stateListener = listener;
            return listener;
        }

        public static VideoMixThread setVideoMixThread(ComposeContext composeContext, VideoMixThread thread) {
            composeContext.videoMixThread = thread;
            return thread;
        }

        public static MP3Encoder setMp3Encoder(ComposeContext composeContext, MP3Encoder encoder) {
            composeContext.mp3Encoder = encoder;
            return encoder;
        }

        public static FileOutputStream setMp3OutputStream(ComposeContext composeContext, FileOutputStream stream) {
            composeContext.mp3OutputStream = stream;
            return stream;
        }

        public static String setOutputPath(ComposeContext composeContext, String str) {
            composeContext.outputPath = str;
            return str;
        }

        public static CountDownLatch setAudioMixLatch(ComposeContext composeContext, CountDownLatch countDownLatch) {
            composeContext.audioMixLatch = countDownLatch;
            return countDownLatch;
        }

        /**
         * Replaces the whole AtomicBoolean object rather than setting its value. A thread that
         * already fetched the old object through getCancelled keeps watching that old instance and
         * will not see flags set on the new one.
         */
        public static AtomicBoolean setCancelled(ComposeContext composeContext, AtomicBoolean atomicBoolean) {
            composeContext.cancelled = atomicBoolean;
            return atomicBoolean;
        }

        /**
         * muxerStarted is a plain boolean. Another thread is guaranteed to see the new value only
         * after a synchronizing action such as taking muxerLock.
         */
        public static boolean setMuxerStarted(ComposeContext composeContext, boolean started) {
            composeContext.muxerStarted = started;
            return started;
        }

        public static int setOutputChannelCount(ComposeContext composeContext, int i) {
            composeContext.outputChannelCount = i;
            return i;
        }

        public static long setVideoStartPtsUs(ComposeContext composeContext, long j) {
            composeContext.videoStartPtsUs = j;
            return j;
        }

        public static MediaCodec setVideoEncoder(ComposeContext composeContext, MediaCodec mediaCodec) {
            composeContext.videoEncoder = mediaCodec;
            return mediaCodec;
        }

        public static EComposeQualityType getSourceQuality(ComposeContext composeContext) {
            return composeContext.sourceQuality;
        }

        public static String setOutputName(ComposeContext composeContext, String str) {
            composeContext.outputName = str;
            return str;
        }

        public static CountDownLatch setVideoMixLatch(ComposeContext composeContext, CountDownLatch countDownLatch) {
            composeContext.videoMixLatch = countDownLatch;
            return countDownLatch;
        }

        /**
         * synchronous is a plain field, so the same visibility rule applies: set it before worker
         * threads start, or publish it through a lock.
         */
        public static boolean setSynchronous(ComposeContext composeContext, boolean value) {
            composeContext.synchronous = value;
            return value;
        }

        public static float getStartVolume(ComposeContext composeContext) {
            return composeContext.startVolume;
        }

        public static int setSampleRate(ComposeContext composeContext, int i) {
            composeContext.sampleRate = i;
            return i;
        }

        public static int setAudioBitRate(ComposeContext composeContext, int i) {
            composeContext.audioBitRate = i;
            return i;
        }

        /**
         * Returns the shared AtomicLong itself rather than a copy of its value. Any set through
         * the result is visible to every holder of this context.
         */
        public static AtomicLong getCurrentVideoPtsUs(ComposeContext composeContext) {
            return composeContext.currentVideoPtsUs;
        }

        public static float getEndVolume(ComposeContext composeContext) {
            return composeContext.endVolume;
        }

        public static int setVideoWidth(ComposeContext composeContext, int i) {
            composeContext.videoWidth = i;
            return i;
        }

        public static float getFadeOutVolume(ComposeContext composeContext) {
            return composeContext.fadeOutVolume;
        }

        public static int setVideoHeight(ComposeContext composeContext, int i) {
            composeContext.videoHeight = i;
            return i;
        }

        public static float getVolume(ComposeContext composeContext) {
            return composeContext.volume;
        }

        public static int setVideoFrameRate(ComposeContext composeContext, int i) {
            composeContext.videoFrameRate = i;
            return i;
        }

        public static int setVideoIFrameInterval(ComposeContext composeContext, int i) {
            composeContext.videoIFrameInterval = i;
            return i;
        }

        /**
         * Callers that read the list from getAudioTracks hold this lock's read side while
         * iterating, and its write side while adding or removing tracks.
         */
        public static ReentrantReadWriteLock getAudioTracksLock(ComposeContext composeContext) {
            return composeContext.audioTracksLock;
        }

        public static int setVideoRotation(ComposeContext composeContext, int i) {
            composeContext.videoRotation = i;
            return i;
        }

        /**
         * Returns the live list, not a copy, with a raw ArrayList type. Element reads therefore
         * need a cast to AudioBaseTrack, and changes made through the result change the context's
         * own list.
         */
        public static ArrayList getAudioTracks(ComposeContext composeContext) {
            return composeContext.audioTracks;
        }

        public static int setVideoBitRate(ComposeContext composeContext, int i) {
            composeContext.videoBitRate = i;
            return i;
        }

        public static ReentrantReadWriteLock getVideoTracksLock(ComposeContext composeContext) {
            return composeContext.videoTracksLock;
        }

        /**
         * Like getAudioTracks, this returns the live raw list; it is paired with
         * getVideoTracksLock.
         */
        public static ArrayList getVideoTracks(ComposeContext composeContext) {
            return composeContext.videoTracks;
        }

        public static EComposeMode getComposeMode(ComposeContext composeContext) {
            return composeContext.composeMode;
        }

        /**
         * Returns the flag object itself, so compareAndSet on the result changes the context's own
         * state.
         */
        public static AtomicBoolean getAudioFinished(ComposeContext composeContext) {
            return composeContext.audioFinished;
        }

        public static boolean isSynchronous(ComposeContext composeContext) {
            return composeContext.synchronous;
        }

        public static MISOSurface getInputSurface(ComposeContext composeContext) {
            return composeContext.inputSurface;
        }

        public static long getDuration(ComposeContext composeContext) {
            return composeContext.duration;
        }

        public static long getStartTimeUs(ComposeContext composeContext) {
            return composeContext.startTimeUs;
        }

        public static String getOutputPath(ComposeContext composeContext) {
            return composeContext.outputPath;
        }

        public static AtomicBoolean getCancelled(ComposeContext composeContext) {
            return composeContext.cancelled;
        }

        public static OnComposerStateListener getStateListener(ComposeContext composeContext) {
            return composeContext.stateListener;
        }

        public static String getOutputName(ComposeContext composeContext) {
            return composeContext.outputName;
        }

        public static int getPcmFormat(ComposeContext composeContext) {
            return composeContext.pcmFormat;
        }

        public static FileOutputStream getMp3OutputStream(ComposeContext composeContext) {
            return composeContext.mp3OutputStream;
        }

        public static MediaMuxer getMuxer(ComposeContext composeContext) {
            return composeContext.muxer;
        }

        public static MediaCodec getAudioEncoder(ComposeContext composeContext) {
            return composeContext.audioEncoder;
        }

        public static int getInputChannelCount(ComposeContext composeContext) {
            return composeContext.inputChannelCount;
        }
    }

    /**
     * Holds a reference to another VideoBaseTrack, so a second track can point at the same source
     * instead of owning its own input.
     */
    public class ShareSourceVideoTrack extends VideoBaseTrack {
        public VideoBaseTrack sourceTrack;

        public ShareSourceVideoTrack() {
            super();
        }

        public static VideoBaseTrack getSourceTrack(ShareSourceVideoTrack videoShareSourceInfo) {
            return videoShareSourceInfo.sourceTrack;
        }
    }

    /**
     * The canvas field starts null until setCanvas stores one. OnCanvasInputTrackListener.onDraw
     * receives a Canvas along with the track id.
     */
    public class CanvasInputTrack extends VideoBaseTrack {
        public Canvas canvas;
        public OnCanvasInputTrackListener listener;

        public CanvasInputTrack() {
            super();
        }

        public static Canvas setCanvas(CanvasInputTrack videoCanvasInputInfo, Canvas canvas2) {
            videoCanvasInputInfo.canvas = canvas2;
            return canvas2;
        }
    }

    /**
     * frameWidth and frameHeight describe the frame held in colorBuffer. bufferLock lets readers
     * share the buffer while a writer has exclusive access.
     */
    public class ColorsInputTrack extends VideoBaseTrack {
        public int frameWidth;
        public int frameHeight;
        public IntBuffer colorBuffer;
        public OnColorsInputTrackListener listener;
        /**
         * ready is a plain boolean defaulting to false. It is read and written through isReady and
         * setReady, with no synchronization of its own.
         */
        public boolean ready;
        public ReentrantReadWriteLock bufferLock = new ReentrantReadWriteLock();

        public ColorsInputTrack() {
            super();
        }

        public static int getFrameWidth(ColorsInputTrack videoColorsInputInfo) {
            return videoColorsInputInfo.frameWidth;
        }

        public static boolean setReady(ColorsInputTrack videoColorsInputInfo, boolean z) {
            videoColorsInputInfo.ready = z;
            return z;
        }

        public static int getFrameHeight(ColorsInputTrack videoColorsInputInfo) {
            return videoColorsInputInfo.frameHeight;
        }

        public static boolean isReady(ColorsInputTrack videoColorsInputInfo) {
            return videoColorsInputInfo.ready;
        }
    }

    public class SurfaceInputTrack extends VideoBaseTrack {
        public OnSurfaceInputTrackListener listener;
        /**
         * Defaults to false, so a new SurfaceInputTrack reports disabled until setEnabled(track,
         * true) is called.
         */
        public boolean enabled;

        public SurfaceInputTrack() {
            super();
        }

        public static boolean isEnabled(SurfaceInputTrack videoSurfaceInputInfo) {
            return videoSurfaceInputInfo.enabled;
        }

        public static boolean setEnabled(SurfaceInputTrack videoSurfaceInputInfo, boolean z) {
            videoSurfaceInputInfo.enabled = z;
            return z;
        }
    }

    /**
     * Pairs a file path with the extractor, decoder and format used to read it, and may link to
     * the FileAudioTrack from the same file through audioTrack.
     */
    public class FileVideoTrack extends VideoBaseTrack {
        public String path;
        public FileAudioTrack audioTrack;
        public MediaExtractor extractor;
        public MediaCodec decoder;
        public MediaFormat format;
        public long sampleTimeUs;
        /**
         * A value of -1 means no timestamp has been recorded yet. trackIndex uses -1 the same way,
         * because MediaExtractor numbers its tracks from zero.
         */
        public long firstPtsUs = -1L;
        public long lastPtsUs = -1L;
        public int trackIndex = -1;

        public FileVideoTrack() {
            super();
        }

        public static MediaCodec setDecoder(FileVideoTrack videoFileInputInfo, MediaCodec mediaCodec) {
            videoFileInputInfo.decoder = mediaCodec;
            return mediaCodec;
        }

        public static MediaExtractor getExtractor(FileVideoTrack videoFileInputInfo) {
            return videoFileInputInfo.extractor;
        }

        public static MediaExtractor setExtractor(FileVideoTrack videoFileInputInfo, MediaExtractor mediaExtractor) {
            videoFileInputInfo.extractor = mediaExtractor;
            return mediaExtractor;
        }

        public static String getPath(FileVideoTrack videoFileInputInfo) {
            return videoFileInputInfo.path;
        }

        public static MediaFormat getFormat(FileVideoTrack videoFileInputInfo) {
            return videoFileInputInfo.format;
        }

        public static int getTrackIndex(FileVideoTrack videoFileInputInfo) {
            return videoFileInputInfo.trackIndex;
        }

        public static long getFirstPtsUs(FileVideoTrack videoFileInputInfo) {
            return videoFileInputInfo.firstPtsUs;
        }

        public static long getLastPtsUs(FileVideoTrack videoFileInputInfo) {
            return videoFileInputInfo.lastPtsUs;
        }

        public static FileAudioTrack getAudioTrack(FileVideoTrack videoFileInputInfo) {
            return videoFileInputInfo.audioTrack;
        }

        public static MediaCodec getDecoder(FileVideoTrack videoFileInputInfo) {
            return videoFileInputInfo.decoder;
        }
    }

    /**
     * Adds geometry, filter and frame-handshake state to BaseTrack. clip* and region* are
     * four-sided float rectangles; scaleType picks fit-center or fill-crop.
     */
    public class VideoBaseTrack extends BaseTrack {
        public int width;
        public int height;
        public float clipLeft;
        public float clipTop;
        public float clipRight;
        public float clipBottom;
        public float regionLeft;
        public float regionTop;
        public float regionRight;
        public float regionBottom;
        public RenderFilter filter;
        public EVideoScaleType scaleType;
        public int frameRate;
        public int rotation;
        public int layerId;
        public VideoFrameOfferThread offerThread;
        /**
         * Each flag is paired with its own plain Object, which can serve as a monitor for
         * synchronized blocks, wait and notify, kept separate for producing and for consuming.
         */
        public AtomicBoolean frameReady = new AtomicBoolean(false);
        public Object frameLock = new Object();
        public AtomicBoolean frameConsumed = new AtomicBoolean(false);
        public Object consumeLock = new Object();

        /**
         * Even though the constructor is private, the sibling subclasses can still call super().
         * Java grants private access across every class nested in the same top-level class.
         */
        private VideoBaseTrack() {
            super();
        }
    }

    /**
     * Gets its frames from the caller through OnAudioInputTrackListener.onAudioInput instead of
     * from a file.
     */
    public class ExternalInputAudioTrack extends AudioBaseTrack {
        public OnAudioInputTrackListener audioListener;

        public ExternalInputAudioTrack() {
            super();
        }

        public static OnAudioInputTrackListener getAudioListener(ExternalInputAudioTrack audioExternalInputInfo) {
            return audioExternalInputInfo.audioListener;
        }
    }

    public class FileAudioTrack extends AudioBaseTrack {
        public String path;
        public long durationUs;
        public FileVideoTrack videoTrack;
        public MediaExtractor extractor;
        public MediaCodec decoder;
        public MediaFormat format;
        /**
         * startUs and endUs default to -1, meaning no bound has been set. trackIndex uses -1
         * because extractor track numbers start at zero.
         */
        public long startUs = -1L;
        public long endUs = -1L;
        public int trackIndex = -1;

        public FileAudioTrack() {
            super();
        }

        public static MediaCodec setDecoder(FileAudioTrack audioFileInputInfo, MediaCodec mediaCodec) {
            audioFileInputInfo.decoder = mediaCodec;
            return mediaCodec;
        }

        public static MediaExtractor setExtractor(FileAudioTrack audioFileInputInfo, MediaExtractor mediaExtractor) {
            audioFileInputInfo.extractor = mediaExtractor;
            return mediaExtractor;
        }

        public static String getPath(FileAudioTrack audioFileInputInfo) {
            return audioFileInputInfo.path;
        }

        public static MediaFormat getFormat(FileAudioTrack audioFileInputInfo) {
            return audioFileInputInfo.format;
        }

        public static int getTrackIndex(FileAudioTrack audioFileInputInfo) {
            return audioFileInputInfo.trackIndex;
        }

        public static long getStartUs(FileAudioTrack audioFileInputInfo) {
            return audioFileInputInfo.startUs;
        }

        public static long getEndUs(FileAudioTrack audioFileInputInfo) {
            return audioFileInputInfo.endUs;
        }

        public static FileVideoTrack getVideoTrack(FileAudioTrack audioFileInputInfo) {
            return audioFileInputInfo.videoTrack;
        }

        public static MediaCodec getDecoder(FileAudioTrack audioFileInputInfo) {
            return audioFileInputInfo.decoder;
        }

        public static MediaExtractor getExtractor(FileAudioTrack audioFileInputInfo) {
            return audioFileInputInfo.extractor;
        }
    }

    /**
     * Per-track audio state. volume and pitch default to 1.0, while sampleRate, channelCount and
     * bitDepth default to 0 until assigned.
     */
    public class AudioBaseTrack extends BaseTrack {
        public int sampleRate;
        public int channelCount;
        public int bitDepth;
        public AudioResampler resampler;
        public AudioTransformer transformer;
        public AudioFrameOfferThread offerThread;
        public float volume = 1.0f;
        public float pitch = 1.0f;
        /**
         * Each track gets its own capacity-one queue, separate from
         * ComposeContext.audioFrameQueue. A put on a full queue blocks until the waiting frame is
         * taken.
         */
        public LinkedBlockingDeque<AudioFrameData> frameQueue = new LinkedBlockingDeque<>(1);

        private AudioBaseTrack() {
            super();
        }
    }

    /**
     * Pairs a MediaCodec.BufferInfo, which carries offset, size, presentationTimeUs and flags,
     * with the byte array those values describe.
     */
    public class AudioFrameData {
        public MediaCodec.BufferInfo bufferInfo;
        public byte[] bytes;

        /**
         * The constructor is private, so these objects can only be created from code inside
         * MediaComposer.
         */
        private AudioFrameData() {}

        /**
         * Stores the array reference as given. Later writes to the caller's array are therefore
         * seen through this object.
         */
        public static byte[] setBytes(AudioFrameData audioInputQueueData, byte[] bArr) {
            audioInputQueueData.bytes = bArr;
            return bArr;
        }
    }

    /**
     * Common lifecycle state for every track. startTime and endTime default to -1, speed defaults
     * to 1.0, and the four AtomicBoolean flags all start false.
     */
    public class BaseTrack {
        public int trackId;
        /**
         * finishLatch stays null until assigned. A thread waiting on it blocks until its count
         * reaches zero.
         */
        public CountDownLatch finishLatch;
        public long startTime = -1L;
        public long endTime = -1L;
        public float speed = 1.0f;
        public AtomicBoolean started = new AtomicBoolean(false);
        public AtomicBoolean finished = new AtomicBoolean(false);
        public AtomicBoolean stopped = new AtomicBoolean(false);
        public AtomicBoolean done = new AtomicBoolean(false);

        private BaseTrack() {}
    }

    public static class VideoFrame {
        public byte[] yuvBytes;
        public int[] rgbColors;
        public boolean isPlaceHolder;
        public long presentationTimeUS;
    }

    /**
     * length is kept separately from audioBytes, so the array may be larger than the valid data.
     * For example, a 4096-byte array with length 1024 holds 1024 usable bytes.
     */
    public static class AudioFrame {
        public byte[] audioBytes;
        public int length;
        public long presentationTimeUS;
    }

    /**
     * Summary of one media source: its duration plus one info entry per audio track and per video
     * track.
     */
    public static class MediaInfo {
        public long duration;
        public ArrayList<AudioInfo> audioInfoList;
        public ArrayList<VideoInfo> videoInfoList;
    }

    /**
     * frameRate is a float, so a non-integer rate such as 29.97 fits without rounding. The
     * remaining fields are whole numbers.
     */
    public static class VideoInfo {
        public MediaFormat mediaFormat;
        public int iFrameInterval;
        public int rotateAngle;
        public int trackIndex;
        public int width;
        public int height;
        public float frameRate;
        public int bitRate;
        public long duration;
    }

    /**
     * trackIndex records which extractor track this entry was read from, alongside its format and
     * numeric audio properties.
     */
    public static class AudioInfo {
        public MediaFormat mediaFormat;
        public int pcmFormat;
        public int sampleRate;
        public int channelCount;
        public int bitRate;
        public long duration;
        public int trackIndex;
    }

    /**
     * Video scale type
     */
    public enum EVideoScaleType {
        /**
         * Two ways of scaling a frame into its region: fit the whole frame inside it, or fill the
         * region and crop the overflow.
         */
        EFitCenter,
        EFillCrop
    }

    /**
     * compose quality type
     */
    public enum EComposeQualityType {
        /**
         * Ordered from low to high, so ordinal() gives 0, 1 and 2 respectively.
         */
        EQualityLow,
        EQualityNormal,
        EQualityHigh,
    }

    /**
     * compose mode
     */
    public enum EComposeMode{
        /**
         * 视频生成，默认
         */
        EComposeDefault,
        /**
         * 只生成音频
         */
        EComposeOnyAudio,
        /**
         * 只生成视频
         */
        EComposeOnyVideo,
    }

    /*
     * audio input interface
     * */
    public interface OnAudioInputTrackListener {
        /*
         * input audio, data and presentation time
         * @param trackId track id
         * @return AudioFrame
         * */
        AudioFrame onAudioInput(int trackId);

        /*
         * start
         * @param trackId track id
         * */
        void onStart(int trackId);

        /*
         * stop
         * @param trackId track id
         * */
        void onStop(int trackId);

    }

    /*
     * colors input interface
     * */
    public interface OnColorsInputTrackListener {
        /*
         * input video, data and presentation time
         * @param trackId track id
         * @return VideoFrame
         * */
        VideoFrame onVideoInput(int trackId);

        /*
         * input video, data and presentation time
         * @param trackId track id
         * @param frame 帧信息
         * */
        void onVideoFrameOnLock(int trackId, VideoFrame frame);

        /*
         * start
         * @param trackId track id
         * */
        void onStart(int trackId);

        /*
         * stop
         * @param trackId track id
         * */
        void onStop(int trackId);

    }

    /*
     * Canvas input interface
     * */
    public interface OnCanvasInputTrackListener {
        /*
         * Input video and write data
         * @param trackId track id
         * @param canvas Canvas
         * @return has content
         * */
        boolean onDraw(int trackId, Canvas canvas);

        /*
         * start
         * @param trackId track id
         * */
        void onStart(int trackId);

        /*
         * stop
         * @param trackId track id
         * */
        void onStop(int trackId);
    }

    /*
     * Surface input interface
     * */
    public interface OnSurfaceInputTrackListener {
        /*
         * Input video, data and presentation time
         * @param trackId track id
         * @return VideoFrame
         * */
        VideoFrame onFrameAvailable(int trackId);

        /*
         * start
         * @param trackId track id
         * */
        void onStart(int trackId);

        /*
         * stop
         * @param trackId track id
         * */
        void onStop(int trackId);
    }

    /**
     * video composer listener
     */
    public interface OnComposerStateListener {
        /**
         * progress callback.
         * @param path compose output path
         * @param timeMS current process time
         * @param percent progress percentage
         */
        void onProgress(String path, long timeMS, int percent);

        /**
         * started successfully.
         */
        void onStart(String path);

        /**
         * Overloads onStart(String): a call with an int argument resolves to this version at
         * compile time, so implementations must provide both methods.
         */
        void onStart(int audioTrackCount);

        /**
         * Paired with the int overload of onStart and takes the same kind of argument.
         */
        void onStop(int audioTrackCount);

        /**
         * compose finished callback
         * @param path compose output path
         * @param timeMS use timestamp
         */
        void onFinish(String path, long timeMS);

        /**
         * compose interrupt
         * @param path compose output path
         */
        void onInterrupt(String path);
    }
}
