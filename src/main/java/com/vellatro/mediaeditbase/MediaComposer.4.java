/*
 * Registers input tracks on a ComposeContext that callers pass in as an untyped handle. The tracks
 * can be audio pulled from a listener, video drawn on a Canvas, pixel arrays, surface frames,
 * tracks read from a media file, or tracks that reuse another video track's picture. The add
 * methods check their arguments and the context's mode, build a track from the nested types, take
 * its id from hashCode(), and append it to the context's audio or video list under that list's
 * write lock. Most of them then call updateMaxTimestamps. The returned id is the key that
 * setVolume, setVideoRect and addShareSourceVideoTrack look up, scanning the lists from the newest
 * entry down; every add method returns 0 on failure.
 */
package com.vellatro.mediaeditbase;

import android.graphics.Canvas;
import android.media.AudioFormat;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.vellatro.mediaeditbase.jni.AudioResampler;
import java.nio.IntBuffer;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Declares no fields of its own, so all composition state lives in the context object handed to
 * each call.
 */
public class MediaComposer {

    // 合成模式：音视频、仅音频、仅视频
    public enum EComposeMode {
        /**
         * Default accepts both kinds of track; each Ony value makes the add methods refuse tracks
         * of the other kind, and addMediaFileTrack narrows a caller's mode to fit it.
         */
        EComposeDefault,
        EComposeOnyAudio,
        EComposeOnyVideo,
    }

    // 共享另一视频轨道画面的轨道
    public class ShareSourceVideoTrack extends VideoBaseTrack {

        /**
         * Set by addShareSourceVideoTrack, which refuses to point it at another
         * ShareSourceVideoTrack, so a chain of shares is at most one step long.
         */
        public VideoBaseTrack sourceTrack;

        public ShareSourceVideoTrack() {
            super();
        }

        /**
         * Static accessor that reads the field of the given track; a null track throws
         * NullPointerException.
         */
        public static VideoBaseTrack getSourceTrack(ShareSourceVideoTrack track) {
            return track.sourceTrack;
        }
    }

    public class CanvasInputTrack extends VideoBaseTrack {

        public Canvas canvas;
        public MediaComposer.OnCanvasInputTrackListener listener;

        public CanvasInputTrack() {
            super();
        }

        /**
         * Returns its argument so the assignment can be used as an expression.
         */
        public static Canvas setCanvas(CanvasInputTrack track, Canvas canvas) {
            track.canvas = canvas;
            return canvas;
        }
    }

    public class ColorsInputTrack extends VideoBaseTrack {

        /**
         * Size of the data the listener supplies, kept apart from the width and height inherited
         * from VideoBaseTrack that describe the picture.
         */
        public int width2;
        public int height2;
        /**
         * Allocated by addColorsInputTrack to width1 * height1 ints, so its capacity follows the
         * picture size, not width2 * height2.
         */
        public IntBuffer colorBuffer;
        /**
         * Starts from the isPauser argument of addColorsInputTrack.
         */
        public boolean ready;
        public MediaComposer.OnColorsInputTrackListener listener;

        /**
         * Each track owns its own read-write lock, so locking one pixel track never blocks
         * another.
         */
        public ReentrantReadWriteLock bufferLock = new ReentrantReadWriteLock();

        public ColorsInputTrack() {
            super();
        }

        public static int getWidth2(ColorsInputTrack track) {
            return track.width2;
        }

        /**
         * Writes the flag and returns the same value, as setCanvas does.
         */
        public static boolean setReady(ColorsInputTrack track, boolean ready) {
            track.ready = ready;
            return ready;
        }

        public static int getHeight2(ColorsInputTrack track) {
            return track.height2;
        }

        public static boolean isReady(ColorsInputTrack track) {
            return track.ready;
        }
    }

    public class SurfaceInputTrack extends VideoBaseTrack {

        /**
         * Initialised from the isExternal argument of addSurfaceInputTrack.
         */
        public boolean enabled;
        public MediaComposer.OnSurfaceInputTrackListener listener;

        public SurfaceInputTrack() {
            super();
        }

        public static boolean isEnabled(SurfaceInputTrack track) {
            return track.enabled;
        }

        /**
         * Stores the flag and echoes it back.
         */
        public static boolean setEnabled(SurfaceInputTrack track, boolean enabled) {
            track.enabled = enabled;
            return enabled;
        }
    }

    public class VideoBaseTrack extends BaseTrack {

        // 素材原始宽度和高度
        public int width;
        public int height;
        // 素材画面旋转角度
        public int rotation2;
        // 帧率
        public int frameRate;

        // 由 setVideoRect 设置的画面区域
        public float scaleX;
        /**
         * These four floats are copied unchanged from setVideoRect's arguments; no ordering or
         * range is checked.
         */
        public float scaleY;
        public float scaleX2;
        public float scaleY2;

        // 画面缩放方式
        public EVideoScaleType scaleType;

        public float clipRight;
        public float clipBottom;

        /**
         * A float angle distinct from rotation2, the int source rotation that the add methods
         * fill.
         */
        public float rotation;
        public float alpha;

        public int layerId;

        public VideoFrameOfferThread offerThread;
        /**
         * frameReady and frameConsumed both begin false, and each has its own monitor object next
         * to it.
         */
        public AtomicBoolean frameReady = new AtomicBoolean(false);
        public Object frameLock = new Object();
        public AtomicBoolean frameConsumed = new AtomicBoolean(false);
        public Object consumeLock = new Object();

        public RenderFilter filter;

        /**
         * Private, yet the subclasses nested in MediaComposer can call it through super(), because
         * Java grants private access within one top-level class.
         */
        private VideoBaseTrack() {
            super();
        }
    }

    public class ExternalInputAudioTrack extends AudioBaseTrack {

        public OnAudioInputTrackListener audioListener;

        public ExternalInputAudioTrack() {
            super();
        }

        public static OnAudioInputTrackListener getAudioListener(ExternalInputAudioTrack track) {
            return track.audioListener;
        }
    }

    public class AudioBaseTrack extends BaseTrack {

        /**
         * bitDepth holds the caller's bit depth for listener tracks, but addMediaFileTrack stores
         * an AudioFormat encoding constant here instead.
         */
        public int channelCount;
        public int sampleRate;
        public int bitDepth;
        // PCM 帧缓存队列
        public LinkedBlockingDeque<AudioFrameData> frameQueue = new LinkedBlockingDeque<>(1);

        /**
         * Volume and pitch start at 1.0, and setVolume keeps volume at zero or above. The frame
         * queue above is bounded to one entry, so a second frame cannot enter until the first is
         * taken.
         */
        public float volume = 1.0F;
        public float pitch = 1.0F;

        public AudioTransformer transformer;
        public AudioResampler resampler;
        public AudioFrameOfferThread offerThread;

        /**
         * Private for the same reason as VideoBaseTrack's constructor; only the nested subclasses
         * can create an instance.
         */
        private AudioBaseTrack() {
            super();
        }
    }

    /**
     * Callback contract for a CanvasInputTrack; every method receives the id that
     * addCanvasInputTrack returned.
     */
    public interface OnCanvasInputTrackListener {

        void onStart(int trackId);

        boolean onDraw(int trackId, Canvas canvas);

        void onStop(int trackId);
    }

    /**
     * Callback contract for a ColorsInputTrack; onVideoInput supplies a frame on request, and
     * onVideoFrameOnLock takes a frame together with the track id.
     */
    public interface OnColorsInputTrackListener {

        void onStart(int trackId);

        VideoFrame onVideoInput(int trackId);

        void onStop(int trackId);

        void onVideoFrameOnLock(int trackId, VideoFrame videoFrame);
    }

    public interface OnSurfaceInputTrackListener {

        void onStart(int trackId);

        VideoFrame onFrameAvailable(int trackId);

        void onStop(int trackId);
    }

    /**
     * Callback contract for an ExternalInputAudioTrack; onAudioInput returns one frame per call.
     */
    public interface OnAudioInputTrackListener {

        void onStart(int trackId);

        AudioFrame onAudioInput(int trackId);

        void onStop(int trackId);
    }

    /**
     * 增加音频轨道输入源
     *
     * @param _handle      合成上下文对象
     * @param channelCount 音频采样通道数
     * @param bitDepth     音频采样精度
     * @param sampleRate   音频采样频率
     * @param frameSamples 音频帧采样信息
     * @param listener     音频数据输入接口实例
     * @return 轨道编号，参数非法或不允许添加时返回0
     */
    public int addAudioInputTrack(final Object _handle, int channelCount, int bitDepth, int sampleRate, int frameSamples,
                                  final OnAudioInputTrackListener listener) {
        // bitDepth may be 0, while the other numeric arguments must be positive; frameSamples is
        // only checked here and is not stored on the track.
        if(_handle == null || channelCount <= 0 || bitDepth < 0 || sampleRate <= 0 || frameSamples <= 0
                || listener == null || !(_handle instanceof ComposeContext)) {
            return 0;
        }

        final ComposeContext context = (ComposeContext)_handle;
        // 已结束或仅视频模式下不添加音频轨
        if(context.finished.get() || context.mode == EComposeMode.EComposeOnyVideo) {
            return 0;
        }

        ExternalInputAudioTrack audioTrack = new ExternalInputAudioTrack();
        // The id is the track's hashCode(), so it is known before the track enters the list and is
        // returned unchanged.
        audioTrack.trackId = audioTrack.hashCode();
        audioTrack.bitDepth = bitDepth;
        audioTrack.channelCount = channelCount;
        audioTrack.sampleRate = sampleRate;
        audioTrack.audioListener = listener;
        // 起始时间为0，结束时间取最大值表示不限时长
        audioTrack.startTime = 0;
        audioTrack.endTime = Integer.MAX_VALUE;
        // The list is changed only while holding the write lock, so readers holding the read lock
        // never see it half updated; the finally block releases the lock even if add throws.
        context.audioTracksLock.writeLock().lock();
        try {
            context.audioTracks.add(audioTrack);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            context.audioTracksLock.writeLock().unlock();
        }

        // Called after the lock is released, so it sees the newly added track.
        updateMaxTimestamps(_handle);

        return audioTrack.trackId;
    }

    /**
     * 增加画布绘制输入轨道
     *
     * @param _handle   合成上下文对象
     * @param width    视频画面宽度，单位px
     * @param height   视频画面高度，单位px
     * @param listener 画布绘制接口实例
     * @return 轨道编号，参数非法或不允许添加时返回0
     */
    public int addCanvasInputTrack(final Object _handle, int width, int height, final OnCanvasInputTrackListener listener) {
        if(_handle == null || width <= 0 || height <= 0 || listener == null || !(_handle instanceof ComposeContext)) {
            return 0;
        }

        final ComposeContext context = (ComposeContext)_handle;
        // A finished context or an audio-only composition accepts no video track.
        if(context.finished.get() || context.mode == EComposeMode.EComposeOnyAudio) {
            return 0;
        }

        CanvasInputTrack videoTrack = new CanvasInputTrack();
        videoTrack.trackId = videoTrack.hashCode();
        videoTrack.width = width;
        videoTrack.height = height;
        videoTrack.listener = listener;
        // 起始时间为0，结束时间取最大值表示不限时长
        videoTrack.startTime = 0;
        videoTrack.endTime = Integer.MAX_VALUE;
        context.videoTracksLock.writeLock().lock();
        try {
            context.videoTracks.add(videoTrack);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            context.videoTracksLock.writeLock().unlock();
        }

        updateMaxTimestamps(_handle);

        return videoTrack.trackId;
    }

    /**
     * 增加像素数据输入轨道
     *
     * @param _handle   合成上下文对象
     * @param width1   画面宽度，单位px
     * @param height1  画面高度，单位px
     * @param width2  输入数据宽度
     * @param height2 输入数据高度
     * @param frameRate 目标帧率
     * @param rotation 画面旋转角度
     * @param listener 像素数据输入接口实例
     * @return 轨道编号，参数非法或不允许添加时返回0
     */
    public int addColorsInputTrack(final Object _handle, int width1, int height1, int width2, int height2,
                                   int frameRate, int frameCapacity, int usage, int rotation, boolean isPauser,
                                   final OnColorsInputTrackListener listener) {
        if(_handle == null || width1 <= 0 || height1 <= 0 || width2 <= 0 || height2 <= 0 || frameRate <= 0
                || listener == null || !(_handle instanceof ComposeContext)) {
            return 0;
        }

        final ComposeContext context = (ComposeContext)_handle;
        if(context.finished.get() || context.mode == EComposeMode.EComposeOnyAudio) {
            return 0;
        }

        ColorsInputTrack videoTrack = new ColorsInputTrack();
        videoTrack.trackId = videoTrack.hashCode();
        videoTrack.width = width1;
        videoTrack.height = height1;
        videoTrack.width2 = width2;
        videoTrack.height2 = height2;
        videoTrack.frameRate = frameRate;
        videoTrack.rotation2 = rotation;
        // The ready flag starts as isPauser rather than false.
        ColorsInputTrack.setReady(videoTrack, isPauser);
        videoTrack.listener = listener;
        // 起始时间为0，结束时间取最大值表示不限时长
        videoTrack.startTime = 0;
        videoTrack.endTime = Integer.MAX_VALUE;
        // Sized from the picture, for example 1280 x 720 gives 921,600 ints, about 3.5 MB on the
        // heap.
        videoTrack.colorBuffer = IntBuffer.allocate(width1 * height1);
        context.videoTracksLock.writeLock().lock();
        try {
            context.videoTracks.add(videoTrack);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            context.videoTracksLock.writeLock().unlock();
        }

        updateMaxTimestamps(_handle);

        return videoTrack.trackId;
    }

    /**
     * 增加文件内资源轨道源
     *
     * @param _handle   合成上下文对象
     * @param filePath   多媒体文件路径
     * @param mode 参考 EComposeMode 定义
     * @return 轨道编号；参数非法、文件无法读取或无可用轨道时返回0
     */
    public int addMediaFileTrack(final Object _handle, final String filePath, final EComposeMode mode) {
        if (_handle == null || !(_handle instanceof ComposeContext)) {
            return 0;
        }

        // A null mode is treated as EComposeDefault.
        EComposeMode _mode = mode == null ? EComposeMode.EComposeDefault : mode;

        final ComposeContext context = (ComposeContext) _handle;
        if (context.finished.get()) {
            return 0;
        }

        // The caller's mode is made to fit the context. With an audio-only context, a video-only
        // request becomes audio-only and Default stays Default; the video-only context is the
        // mirror case.
        if (context.mode == EComposeMode.EComposeOnyAudio) {
            _mode = _mode == EComposeMode.EComposeOnyVideo ? EComposeMode.EComposeOnyAudio : _mode;
        } else if (context.mode == EComposeMode.EComposeOnyVideo) {
            _mode = _mode == EComposeMode.EComposeOnyAudio ? EComposeMode.EComposeOnyVideo : _mode;
        }

        // These locals gather what the extractor reports; the tracks are built only after the
        // extractor is released.
        long audioTimeUs = 0;
        FileAudioTrack audioTrack = null;

        long videoTimeUs = 0;
        FileVideoTrack videoTrack = null;

        MediaExtractor extractor = null;

        boolean hasAudio = false, hasVideo = false;

        // 0 is returned if neither addition below runs, for example when the only kind of track
        // in the file does not fit the context mode.
        int trackId = 0;
        int audioTrackIndex = -1, videoTrackIndex = -1;
        MediaFormat audioFormat = null, videoFormat = null;
        int sampleRate = 0, pcmEncoding = 0, channelCount = 0;
        int width = 0, height = 0, trackFrameRate = 0, trackRotation = 0;

        try {
            extractor = new MediaExtractor();
            // If the path cannot be opened this throws, and the Exception handler below returns 0.
            extractor.setDataSource(filePath);

            // 没有轨道时不进入循环，下方判断返回0
            int trackCount = extractor.getTrackCount();
            for (int i = 0; i < trackCount; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                // hasAudio and hasVideo record that the file contains that kind of track even when
                // the mode skips it, which the check after the loop relies on.
                if (mime.startsWith("audio/")) {
                    if (_mode == EComposeMode.EComposeOnyVideo) {
                        hasAudio = true;
                        continue;
                    }
                    hasAudio = true;
                    if (format.containsKey(MediaFormat.KEY_DURATION)) {
                        audioTimeUs = format.getLong(MediaFormat.KEY_DURATION);
                    }
                    if (format.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                        pcmEncoding = format.getInteger(MediaFormat.KEY_PCM_ENCODING);
                    }
                    if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                        channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    }
                    if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                        sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    }
                    if (format.containsKey(MediaFormat.KEY_BIT_RATE)) {
                        format.getInteger(MediaFormat.KEY_BIT_RATE);
                    }
                    // With several audio tracks the last one wins, and a key missing from it keeps
                    // the value read from an earlier track, because the locals are not reset
                    // between iterations.
                    audioTrackIndex = i;
                    audioFormat = format;

                    // Defaults fill anything still unknown: an encoding of 0 becomes 16-bit PCM,
                    // no channel count becomes 1 channel, and no sample rate becomes 44100 Hz.
                    if (pcmEncoding == 0) {
                        pcmEncoding = AudioFormat.ENCODING_PCM_16BIT;
                    }
                    if (channelCount <= 0) {
                        channelCount = 1;
                    }
                    if (sampleRate <= 0) {
                        sampleRate = 44100;
                    }
                } else if (mime.startsWith("video/")) {
                    if (_mode == EComposeMode.EComposeOnyAudio) {
                        hasVideo = true;
                        continue;
                    }
                    hasVideo = true;
                    if (format.containsKey(MediaFormat.KEY_DURATION)) {
                        videoTimeUs = format.getLong(MediaFormat.KEY_DURATION);
                    }
                    if (format.containsKey(MediaFormat.KEY_WIDTH)) {
                        width = format.getInteger(MediaFormat.KEY_WIDTH);
                    }
                    if (format.containsKey(MediaFormat.KEY_HEIGHT)) {
                        height = format.getInteger(MediaFormat.KEY_HEIGHT);
                    }
                    if (format.containsKey(MediaFormat.KEY_ROTATION)) {
                        trackRotation = format.getInteger(MediaFormat.KEY_ROTATION);
                    }
                    if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                        trackFrameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
                    }
                    if (format.containsKey(MediaFormat.KEY_BIT_RATE)) {
                        format.getInteger(MediaFormat.KEY_BIT_RATE);
                    }
                    if (format.containsKey(MediaFormat.KEY_I_FRAME_INTERVAL)) {
                        format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL);
                    }
                    videoTrackIndex = i;
                    videoFormat = format;

                    // A stream without a frame rate is treated as 30 fps.
                    if (trackFrameRate <= 0) {
                        trackFrameRate = 30;
                    }
                }
            }
        } catch (Exception e) {
            // Any Exception from reading the file releases the extractor and reports failure as 0.
            e.printStackTrace();
            if (extractor != null) {
                try {
                    extractor.release();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            return 0;
        } catch (Throwable t) {
            // Errors that are not Exceptions also release the extractor, and are then rethrown
            // unchanged.
            if (extractor != null) {
                try {
                    extractor.release();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            throw t;
        }

        try {
            // Only the MediaFormat objects and indices are kept, so the extractor is released
            // before any track is built.
            extractor.release();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Example: an audio-only file with mode EComposeOnyVideo has hasVideo false, so this
        // returns 0; the same file with EComposeDefault goes on and adds just the audio track.
        if ((!hasAudio && !hasVideo) || (!hasAudio && _mode == EComposeMode.EComposeOnyAudio)
                || (!hasVideo && _mode == EComposeMode.EComposeOnyVideo)) {
            return 0;
        }

        // Start is 0 and end is the stream duration in microseconds, or 0 if the format gave no
        // duration.
        if (hasAudio && (_mode == EComposeMode.EComposeDefault || _mode == EComposeMode.EComposeOnyAudio)) {
            audioTrack = new FileAudioTrack();
            audioTrack.path = filePath;
            audioTrack.format = audioFormat;
            audioTrack.trackIndex = audioTrackIndex;

            // Receives the encoding constant, for example AudioFormat.ENCODING_PCM_16BIT, not a
            // number of bits.
            audioTrack.bitDepth = pcmEncoding;
            audioTrack.channelCount = channelCount;
            audioTrack.sampleRate = sampleRate;

            audioTrack.durationUs = audioTimeUs;
            audioTrack.startUs = 0;
            audioTrack.endUs = audioTimeUs;

            audioTrack.startTime = 0;
            audioTrack.endTime = audioTimeUs;
        }

        // Built like the audio track, with the width, height, rotation and defaulted frame rate
        // read in the loop.
        if (hasVideo && (_mode == EComposeMode.EComposeDefault || _mode == EComposeMode.EComposeOnyVideo)) {
            videoTrack = new FileVideoTrack();
            videoTrack.path = filePath;
            videoTrack.format = videoFormat;
            videoTrack.trackIndex = videoTrackIndex;

            videoTrack.width = width;
            videoTrack.height = height;
            videoTrack.frameRate = trackFrameRate;
            videoTrack.rotation2 = trackRotation;

            videoTrack.durationUs = videoTimeUs;
            videoTrack.startUs = 0;
            videoTrack.endUs = videoTimeUs;

            videoTrack.startTime = 0;
            videoTrack.endTime = videoTimeUs;
        }

        // The context mode is checked again here. With an audio-only context and a Default
        // request, both tracks are built but only this audio track is added, and its id still
        // comes from the video track's hashCode.
        if (audioTrack != null && context.mode != EComposeMode.EComposeOnyVideo) {

            // 若同时存在音频与视频轨，使用视频轨编号做为轨道ID
            trackId = videoTrack != null ? videoTrack.hashCode() : audioTrack.hashCode();
            // Giving both parts one id lets setVolume and setVideoRect reach the audio and the
            // video of the same file with the single returned value.
            audioTrack.trackId = trackId;
            // Each track links to its partner; the link is null when the other kind was not built.
            audioTrack.videoTrack = videoTrack;
            context.audioTracksLock.writeLock().lock();
            try {
                context.audioTracks.add(audioTrack);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                context.audioTracksLock.writeLock().unlock();
            }
        }

        if (videoTrack != null && context.mode != EComposeMode.EComposeOnyAudio) {

            // Assigns the same hashCode that the audio block used, so trackId does not change when
            // both tracks are added.
            trackId = videoTrack.trackId = videoTrack.hashCode();
            videoTrack.audioTrack = audioTrack;
            context.videoTracksLock.writeLock().lock();
            try {
                context.videoTracks.add(videoTrack);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                context.videoTracksLock.writeLock().unlock();
            }
        }

        // Called even when neither add ran; in that case 0 is returned.
        updateMaxTimestamps(_handle);

        return trackId;
    }

    /**
     * 增加共享已有视频轨道画面的轨道
     *
     * @param _handle 合成上下文对象
     * @param trackId 被共享的视频轨道编号
     * @return 新轨道编号，未找到可共享的轨道时返回0
     */
    public int addShareSourceVideoTrack(final Object _handle, final int trackId) {
        // Unlike the other add methods, this one does not check context.finished.
        if (_handle == null || !(_handle instanceof ComposeContext)) {
            return 0;
        }

        final ComposeContext context = (ComposeContext) _handle;

        VideoBaseTrack sourceTrack = null;
        context.videoTracksLock.readLock().lock();
        try {
            // Searches newest first, so if two tracks share an id the most recently added one is
            // chosen.
            for (int i = context.videoTracks.size() - 1; i >= 0; i--) {
                VideoBaseTrack videoTrack = context.videoTracks.get(i);
                if (videoTrack != null && videoTrack.trackId == trackId) {
                    sourceTrack = videoTrack;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            context.videoTracksLock.readLock().unlock();
        }

        // 共享轨道本身不能再被共享
        if (sourceTrack == null || sourceTrack instanceof ShareSourceVideoTrack) {
            // Fails with 0 when the id is unknown, belongs to an audio track only, or names a
            // share track.
            return 0;
        }

        ShareSourceVideoTrack shareTrack = new ShareSourceVideoTrack();
        shareTrack.sourceTrack = sourceTrack;
        int shareTrackId = shareTrack.hashCode();
        shareTrack.trackId = shareTrackId;
        // Width, height and end time are copied once here; later changes to the source track are
        // not copied over.
        shareTrack.width = sourceTrack.width;
        shareTrack.height = sourceTrack.height;
        shareTrack.startTime = 0;
        shareTrack.endTime = sourceTrack.endTime;
        context.videoTracksLock.writeLock().lock();
        try {
            context.videoTracks.add(shareTrack);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            context.videoTracksLock.writeLock().unlock();
        }

        return shareTrackId;
    }

    public int addSurfaceInputTrack(final Object _handle
            , int width, int height, int frameRate, int frameCapacity, int usage, int rotation, boolean isExternal
            , final OnSurfaceInputTrackListener listener) {
        // Checks only for a null handle and the sizes; the handle is then cast directly to
        // ComposeContext.
        if(_handle == null || width <= 0 || height <= 0 || frameRate <= 0 || listener == null) {
            return 0;
        }

        final ComposeContext context = (ComposeContext)_handle;
        if(context.finished.get() || context.mode == EComposeMode.EComposeOnyAudio) {
            return 0;
        }

        SurfaceInputTrack videoTrack = new SurfaceInputTrack();
        videoTrack.trackId = videoTrack.hashCode();

        // 赋值原始宽高
        videoTrack.width = width;
        videoTrack.height = height;
        videoTrack.frameRate = frameRate;

        // 画面旋转角度设定
        videoTrack.rotation2 = rotation;

        videoTrack.listener = listener;
        // Surface轨道起始时间为0，结束时间取最大值表示不限时长
        videoTrack.startTime = 0;
        // Uses Long.MAX_VALUE for the open end, while the other listener tracks use
        // Integer.MAX_VALUE.
        videoTrack.endTime = Long.MAX_VALUE;

        // The enabled flag carries the isExternal argument.
        SurfaceInputTrack.setEnabled(videoTrack, isExternal);

        context.videoTracksLock.writeLock().lock();
        try {
            context.videoTracks.add(videoTrack);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            context.videoTracksLock.writeLock().unlock();
        }

        updateMaxTimestamps(_handle);

        return videoTrack.trackId;
    }

    /**
     * 调整音频轨道的音量
     *
     * @param _handle 合成上下文对象
     * @param trackId      轨道编号
     * @param volume  音量值，小于0时按0处理
     * @return 是否找到该轨道
     */
    public final boolean setVolume(final Object _handle, final int trackId, float volume) {
        if (_handle == null || !(_handle instanceof ComposeContext)) {
            return false;
        }

        // Only negative values are clamped, for example -0.5 becomes 0.0; values above 1.0 pass
        // through unchanged.
        if (volume < 0.0F) {
            volume = 0.0F;
        }

        final ComposeContext context = (ComposeContext) _handle;

        boolean existTrack = false;
        // Takes the write lock because it changes a track in the list, which keeps it from running
        // while readers scan the list.
        context.audioTracksLock.writeLock().lock();
        try {
            // Newest first; the loop stops at the first match, so at most one track is changed.
            for (int i = context.audioTracks.size() - 1; i >= 0; i--) {
                AudioBaseTrack audioTrack = context.audioTracks.get(i);
                if (audioTrack != null && audioTrack.trackId == trackId) {
                    existTrack = true;
                    audioTrack.volume = volume;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            context.audioTracksLock.writeLock().unlock();
        }

        return existTrack;
    }

    /**
     * 设置视频轨道的画面区域
     *
     * @param _handle 合成上下文对象
     * @param trackId      轨道编号
     * @param posX         区域参数，写入 scaleX
     * @param posY         区域参数，写入 scaleY
     * @param bottomX      区域参数，写入 scaleX2
     * @param bottomY      区域参数，写入 scaleY2
     * @return 是否找到该轨道
     */
    public final boolean setVideoRect(final Object _handle, final int trackId
                                            , float posX, float posY, float bottomX, float bottomY) {
        if (_handle == null || !(_handle instanceof ComposeContext)) {
            return false;
        }

        final ComposeContext context = (ComposeContext) _handle;

        boolean existTrack = false;
        // Same lookup as setVolume but over the video tracks; returns false when only an audio
        // track has this id.
        context.videoTracksLock.writeLock().lock();
        try {
            for (int i = context.videoTracks.size() - 1; i >= 0; i--) {
                VideoBaseTrack videoTrack = context.videoTracks.get(i);
                if (videoTrack != null && videoTrack.trackId == trackId) {
                    existTrack = true;

                    videoTrack.scaleX = posX;
                    videoTrack.scaleY = posY;
                    videoTrack.scaleX2 = bottomX;
                    videoTrack.scaleY2 = bottomY;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            context.videoTracksLock.writeLock().unlock();
        }

        return existTrack;
    }
}
