/*
 * Composes several video and audio input tracks into one output, with the threads sharing state
 * through a ComposeContext. VideoFrameOfferThread runs one video track, pulls frames from that
 * track's source and hands each one over through a two-flag handshake. AudioMixThread starts
 * AudioEncodeAndMuxThread and starts an offer thread for each audio track when it first becomes
 * active. It then takes one chunk per active track, mixes them or inserts silence, and queues the
 * result with a running timestamp. The encode thread sends those chunks either to a MediaCodec
 * encoder feeding the shared muxer or, in audio-only mode, to an mp3 encoder writing to a stream.
 * Latches order the teardown: the mixer awaits each track's finishLatch and then queues an empty
 * end marker, and the encode thread ends with finishCompose.
 */
package com.vellatro.mediaeditbase;
import android.graphics.Canvas;
import android.media.MediaCodec;

import com.vellatro.mediaeditbase.jni.AudioResampler;
import com.vellatro.mediaeditbase.util.AudioUtil;
import com.vellatro.mediaeditbase.util.ByteUtil;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class MediaComposer {
    /**
     * 媒体合成状态监听
     *
     */
    public interface OnComposerStateListener {
        /**
         * 媒体合成开始
         */
        void onStart(String outputPath);

        /**
         * 媒体合成过程中，回调的编码进度
         */
        void onProgress(String outputPath, long encodedBytes, int progress);

        /**
         * 媒体合成完成时回调
         */
        void onFinish(String outputPath, long durationUs);

        /**
         * 媒体合成中断
         */
        void onInterrupt(String outputPath);

        /**
         * 输入轨道开始解码
         */
        void onStart(int trackIndex);

        /**
         * 输入轨道解码完成
         */
        void onStop(int trackIndex);
    }

    /**
     * 视频帧合成格式
     *
     */
    public static class VideoFrame {
        /**
         * Passed to the input surface's setLayerCurrentDrawReusePreFrame for this track's layer
         * each time the frame is offered.
         */
        public boolean isPlaceHolder;
        /**
         * rgba颜色
         */
        public int[] rgbColors;
        public byte[] yuvBytes;
        /**
         * 帧时间
         */
        public long presentationTimeUS;
    }

    /**
     * 视频轨道输入
     */
    public class VideoBaseTrack extends BaseTrack {
        /**
         * Handshake state: the offer thread sets frameReady under frameLock and notifies it, waits
         * on consumeLock until frameConsumed is true, then clears both flags before asking for the
         * next frame.
         */
        public AtomicBoolean frameReady = new AtomicBoolean(false);
        public Object frameLock = new Object();
        /**
         * Set by the consuming side; the offer thread resets it to false after seeing it, so each
         * frame needs its own acknowledgement.
         */
        public AtomicBoolean frameConsumed = new AtomicBoolean(false);
        public Object consumeLock = new Object();
        /**
         * Cleared by offerSurfaceFrames once the track's frame loop and stop callbacks have run.
         */
        public VideoFrameOfferThread offerThread;
        public float alpha;
        public float clipRight;
        public float clipBottom;
        public int width;
        public int height;
        public float scaleX;
        public float scaleY;
        public EVideoScaleType scaleType;
        public int rotation;
        public float rotation2;
        public RenderFilter filter;
        public int frameRate;
        /**
         * Identifies this track's layer on the input surface for the draw-state and frame-reuse
         * calls.
         */
        public int layerId;

        public float scaleX2;
        public float scaleY2;

        private VideoBaseTrack() {
            super();
        }
    }

    /**
     * 监听回调方式实现同步接口
     */
    public interface OnSurfaceInputTrackListener {
        /**
         * 输入数据输入源开始回调
         * @param trackId
         */
        void onStart(int trackId);

        /**
         * 获取下一帧，返回null时结束输入
         * @param trackId
         */
        VideoFrame onFrameAvailable(int trackId);

        /**
         * 输入数据输入源关闭回调
         * @param trackId
         */
        void onStop(int trackId);
    }

    /**
     * RGBA帧同步回调实现方式
     *
     */
    public class SurfaceInputTrack extends VideoBaseTrack {
        public boolean enabled;
        /**
         * Supplies frames synchronously: offerSurfaceFrames calls onStart once, then
         * onFrameAvailable until it returns null or throws, and onStop from its finally block.
         */
        public OnSurfaceInputTrackListener listener;

        public SurfaceInputTrack() {
            super();
        }

        public static boolean isEnabled(SurfaceInputTrack track) {
            return track.enabled;
        }

        /**
         * Returns the value it stored, so the call can be used as an expression.
         */
        public static boolean setEnabled(SurfaceInputTrack track, boolean enabled) {
            track.enabled = enabled;
            return enabled;
        }
    }

    /**
     * RGBA帧输入轨道
     */
    public class ColorsInputTrack extends VideoBaseTrack {
        public ReentrantReadWriteLock bufferLock = new ReentrantReadWriteLock();
        public IntBuffer colorBuffer;
        public OnColorsInputTrackListener listener;
        public boolean ready;
        public int width2;
        public int height2;

        public ColorsInputTrack() {
            super();
        }

        public static int getWidth2(ColorsInputTrack track) {
            return track.width2;
        }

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

    /**
     * canvas绘制回调实现方式
     */
    public class CanvasInputTrack extends VideoBaseTrack {
        public Canvas canvas;
        public OnCanvasInputTrackListener listener;

        public CanvasInputTrack() {
            super();
        }

        public static Canvas setCanvas(CanvasInputTrack track, Canvas canvas) {
            track.canvas = canvas;
            return canvas;
        }
    }

    /**
     * 输入类型枚举
     */
    public enum EComposeMode {
        /**
         * 视频合成包含视频和音频
         */
        EComposeDefault,
        /**
         * 合成视频的音频部分
         */
        EComposeOnyAudio,
        /**
         * 合成视频的视频部分
         */
        EComposeOnyVideo,
    }

    /**
     * 音频轨道数据
     */
    public class AudioBaseTrack extends BaseTrack {
        public AudioTransformer transformer;
        public LinkedBlockingDeque<AudioFrameData> frameQueue;
        public AudioFrameOfferThread offerThread;
        public float volume = 1f;
        public float pitch = 1f;
        public AudioResampler resampler;
        public int channelCount;
        public int bitDepth;
        public int sampleRate;

        private AudioBaseTrack() {
            super();
            // Capacity 1 means at most one chunk waits between the track's producer and the mixer;
            // the next insert has room only after the mixer takes the previous chunk.
            frameQueue = new LinkedBlockingDeque<>(1);
        }
    }

    /**
     * Carries one PCM chunk through the audio queues; an instance whose bytes and bufferInfo are
     * both null is the end-of-stream marker that the mixer queues last.
     */
    public class AudioFrameData {
        public MediaCodec.BufferInfo bufferInfo;
        public byte[] bytes;

        private AudioFrameData() {}

        public static byte[] setBytes(AudioFrameData data, byte[] bytes) {
            data.bytes = bytes;
            return bytes;
        }
    }

    /**
     * 输入给视频合成的输入线程
     */
    public class VideoFrameOfferThread extends Thread {
        public ComposeContext composeContext;
        public VideoBaseTrack track;

        /**
         * Runs a SurfaceInputTrack on the calling thread. It announces the start and pulls frames
         * from the listener until the listener returns null or throws, or the compose is
         * cancelled, the video finishes or the track is stopped. Each frame is published through
         * the frameReady/frameConsumed handshake.
         */
        public final void offerSurfaceFrames(SurfaceInputTrack track) {
            try {
                // Created before anything else, so code awaiting finishLatch blocks until this
                // method counts it down after the track's stop sequence.
                track.finishLatch = new CountDownLatch(1);
                //解码开始
                if (this.composeContext.stateListener != null) {
                    // A listener failure is printed and ignored, so it cannot prevent the track
                    // from starting.
                    try {
                        this.composeContext.stateListener.onStart(track.trackId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                track.started.getAndSet(true);
                //解码前让输入surface显示此layer
                this.composeContext.inputSurface.setLayerDrawState(track.layerId, 121);
                try {
                    //解码开始
                    track.listener.onStart(track.trackId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Set when the listener yields no frame; a null frame is the listener's
                // end-of-input signal.
                boolean stopFlag = false;
                while (!stopFlag &&
                        (composeContext.cancelled == null || !composeContext.cancelled.get()) &&
                        !composeContext.videoFinished.get() &&
                        !track.stopped.get()) {
                    VideoFrame frame;
                    try {
                        // An exception here is treated like null and ends this track's input.
                        frame = track.listener.onFrameAvailable(track.trackId);
                    } catch (Exception e) {
                        e.printStackTrace();
                        frame = null;
                    }
                    if (frame == null) {
                        stopFlag = true;
                        continue;
                    }
                    // The placeholder flag is applied to the layer before the frame is announced
                    // as ready.
                    composeContext.inputSurface.setLayerCurrentDrawReusePreFrame(track.layerId, frame.isPlaceHolder);
                    // Publish: set frameReady under frameLock and wake every thread waiting on it.
                    synchronized (track.frameLock) {
                        track.frameReady.getAndSet(true);
                        track.frameLock.notifyAll();
                    }
                    synchronized (track.consumeLock) {
                        // Waits in 33 ms slices, so cancellation, video completion or a track stop
                        // is noticed within one slice even if no consumer ever sets frameConsumed;
                        // the loop is left only through the reset below.
                        while (true) {
                            if (!track.frameConsumed.get()) {
                                try {
                                    track.consumeLock.wait(33);
                                    // Keeps waiting only while the frame is unconsumed and nothing
                                    // has ended; otherwise control falls through to the reset,
                                    // whether or not the frame was consumed.
                                    if (!track.frameConsumed.get() && (composeContext.cancelled == null || !composeContext.cancelled.get()) && !composeContext.videoFinished.get() && !track.stopped.get()) {
                                        continue;
                                    }
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                    // An interrupted or failed wait retries instead of ending the
                                    // track.
                                    continue;
                                }
                            }
                            // Resets the acknowledgement so the next frame needs a fresh one.
                            track.frameConsumed.getAndSet(false);
                            break;
                        }
                    }
                    // Cleared before the next frame is requested from the listener.
                    synchronized (track.frameLock) {
                        track.frameReady.getAndSet(false);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any other failure marks the track failed; the finally block still runs the stop
                // sequence.
                track.failed.getAndSet(true);
            } finally {
                //解码结束回调前最好也让输入surface隐藏此layer
                track.done.getAndSet(true);
                // Mirrors the call with 121 made before decoding, and comes after done is set but
                // before the listener's onStop.
                this.composeContext.inputSurface.setLayerDrawState(track.layerId, 122);
                try {
                    track.listener.onStop(track.trackId);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            // These steps run only if the finally block completes. The thread reference is cleared
            // and finishLatch released before the state listener's onStop, so waiters on the latch
            // may resume before that callback.
            track.offerThread = null;
            track.finishLatch.countDown();
            track.finishLatch = null;
            // Read once into a local, so the null check and the call use the same listener.
            OnComposerStateListener stateListener = this.composeContext.stateListener;
            if (stateListener != null) {
                try {
                    //最后解码结束回调
                    stateListener.onStop(track.trackId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void run() {
            // Dispatches on the track's runtime type with FileVideoTrack tested first; a track of
            // none of these types lets the thread end without doing anything.
            if (track instanceof FileVideoTrack) {
                offerFileFrames((FileVideoTrack) track);
            } else if (track instanceof SurfaceInputTrack) {
                offerSurfaceFrames((SurfaceInputTrack) track);
            } else if (track instanceof ColorsInputTrack) {
                offerColorsFrames((ColorsInputTrack) track);
            } else if (track instanceof CanvasInputTrack) {
                offerCanvasFrames((CanvasInputTrack) track);
            }
        }
    }

    /**
     * 输入给音频合成的输入线程
     */
    public class AudioFrameOfferThread extends Thread {
        public ComposeContext composeContext;
        public AudioBaseTrack track;
    }

    /**
     * 核心-音频混音
     */
    public class AudioMixThread extends Thread {
        public ComposeContext composeContext;

        private AudioMixThread() {}

        /**
         * Produces the audio stream for the encode thread. It starts AudioEncodeAndMuxThread, then
         * on each step takes one chunk from every track active at lastAudioPtsUs. It mixes those
         * chunks or passes a single one through, queues the result stamped with lastAudioPtsUs and
         * advances that time by the chunk's duration. It ends on cancellation, on video
         * completion, or when no track yields data and no track starts later.
         */
        @Override
        public void run() {
            try {
                // Counted down at the very end of this method, after the end marker has been
                // queued.
                composeContext.audioEncodeLatchA = new CountDownLatch(1);
                composeContext.audioEofFlag.getAndSet(true);
                composeContext.audioEncodeThread = new AudioEncodeAndMuxThread();
                composeContext.audioEncodeThread.composeContext = composeContext;
                composeContext.audioEncodeThread.start();
                // A zero-filled 4096-byte array allocated on first need and reused for every
                // silence chunk.
                byte[] silentAudioBytes = null;
                loop:
                while (composeContext.cancelled == null || !composeContext.cancelled.get()) {
                    if (composeContext.videoFinished.get()) {
                        break;
                    }
                    // Set when a track has not started yet, so time must keep advancing with
                    // silence instead of ending the loop.
                    boolean needCacheSilence = false;
                    ArrayList<AudioMixer.AudioTrackData> audioTrackDataList = null;
                    //拉取需要的音频数据
                    for (AudioBaseTrack track : composeContext.audioTracks) {
                        // A track is left out once it ended before the current time, or has
                        // failed, finished or been stopped.
                        if (track.endTime < composeContext.lastAudioPtsUs || track.failed.get() || track.done.get() || track.stopped.get()) {//过滤掉不参与本次混音的track
                            continue;
                        }
                        if (track.startTime > composeContext.lastAudioPtsUs) {//轨道在当前时间之后才开始，需要插入静音
                            needCacheSilence = true;
                            continue;
                        }
                        // Offer threads are started lazily, the first time their track is active.
                        if (track.offerThread == null) {
                            track.offerThread = new AudioFrameOfferThread();
                            track.offerThread.composeContext = composeContext;
                            track.offerThread.track = track;
                            track.offerThread.start();
                        }
                        // take blocks until this track's producer supplies a chunk, so one slow
                        // track holds back the whole mix step.
                        AudioFrameData firstFrameData = track.frameQueue.take();
                        // An empty chunk contributes nothing to this step.
                        if (firstFrameData == null || firstFrameData.bytes == null || firstFrameData.bytes.length <= 0) {
                            continue;
                        }
                        if (audioTrackDataList == null) {
                            audioTrackDataList = new ArrayList<>();
                        }
                        AudioMixer.AudioTrackData trackData = new AudioMixer.AudioTrackData();
                        trackData.audioBytes = firstFrameData.bytes;
                        audioTrackDataList.add(trackData);
                    }
                    if (composeContext.cancelled != null && composeContext.cancelled.get()) {
                        break;
                    }
                    if (composeContext.videoFinished.get()) {
                        break;
                    }
                    byte[] mixBytes = null;
                    //混音
                    if (audioTrackDataList != null) {
                        // Two or more chunks are combined by AudioUtil.mixAudios; a single chunk
                        // is passed through unmixed.
                        if (audioTrackDataList.size() > 1) {
                            mixBytes = AudioUtil.mixAudios(audioTrackDataList);
                        } else {
                            mixBytes = audioTrackDataList.get(0).audioBytes;
                        }
                    }
                    if (composeContext.cancelled != null && composeContext.cancelled.get()) {
                        break;
                    }
                    if (composeContext.videoFinished.get()) {
                        break;
                    }
                    long durationUs;
                    if (mixBytes != null) {//有可以进行混音的音频数据
                        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                        info.offset = 0;
                        info.size = mixBytes.length;
                        // Every queued chunk carries the key-frame flag and the current
                        // lastAudioPtsUs as its timestamp.
                        info.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
                        info.presentationTimeUs = composeContext.lastAudioPtsUs;
                        AudioFrameData frameData = new AudioFrameData();
                        frameData.bytes = mixBytes;
                        frameData.bufferInfo = info;
                        composeContext.audioFrameQueue.put(frameData);
                        // Duration is the byte count divided by composeContext.sourceStartTime,
                        // scaled to microseconds; for example, with a divisor of 176400, 4096
                        // bytes give about 23219 µs, and lastAudioPtsUs advances by that amount
                        // below.
                        durationUs = (long) ((float) mixBytes.length / composeContext.sourceStartTime * 1_000_000F);
                    } else {
                        // The loop ends here only when no track yields data and none starts later;
                        // a pending track keeps time moving with silence.
                        if (!needCacheSilence) {//已无可用数据，退出混音循环
                            break loop;
                        }
                        //需要插入静音
                        if (silentAudioBytes == null) {
                            silentAudioBytes = new byte[4096];
                        }
                        // Silence always uses 4096 bytes, so each silence step advances time by
                        // the same amount.
                        durationUs = (long) (4096F / composeContext.sourceStartTime * 1_000_000F);
                        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                        info.offset = 0;
                        info.size = 4096;
                        info.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
                        info.presentationTimeUs = composeContext.lastAudioPtsUs;
                        AudioFrameData frameData = new AudioFrameData();
                        frameData.bytes = silentAudioBytes;
                        frameData.bufferInfo = info;
                        composeContext.audioFrameQueue.put(frameData);
                    }
                    // Timestamps only grow, so successive queued chunks have increasing
                    // presentation times.
                    composeContext.lastAudioPtsUs += durationUs;
                }
            } catch (Exception e) {
                e.printStackTrace();
                recordComposeError(MediaComposer.this, composeContext, e);
            } finally {
                // The read lock is held while iterating audioTracks to stop and await every track.
                composeContext.audioTracksLock.readLock().lock();
                try {
                    for (AudioBaseTrack audioBaseTrack : composeContext.audioTracks) {
                        // Marking the track stopped and clearing the one-slot queue frees room for
                        // a producer waiting to insert, so it can see the stop and count down
                        // finishLatch, which the wait below depends on.
                        audioBaseTrack.stopped.getAndSet(true);
                        if (!audioBaseTrack.frameQueue.isEmpty()) {
                            audioBaseTrack.frameQueue.clear();
                        }
                        //等待轨道的输入线程结束
                        if (audioBaseTrack.finishLatch != null) {
                            try {
                                audioBaseTrack.finishLatch.await();
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }

                        }
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                } finally {
                    composeContext.audioTracksLock.readLock().unlock();
                }
            }
            try {
                // Queued only after all track producers have finished; its null bytes and
                // bufferInfo make the encode thread treat it as end of stream.
                composeContext.audioFrameQueue.put(new AudioFrameData());
            } catch (Exception e) {
                e.printStackTrace();
            }
            composeContext.audioMixThread = null;
            // Released last, so anything awaiting audioEncodeLatchA resumes only after the end
            // marker is queued and the mixer reference cleared.
            composeContext.audioEncodeLatchA.countDown();
            composeContext.audioEncodeLatchA = null;
        }

        public static ComposeContext setComposeContext(AudioMixThread audioMixThread, ComposeContext value) {
            audioMixThread.composeContext = value;
            return value;
        }
    }

    /**
     * 核心-对混音后的音频进行编码并写入
     *
     */
    public class AudioEncodeAndMuxThread extends Thread {
        public ComposeContext composeContext;

        /**
         * Consumes the mixer's queue until the end marker, cancellation or video completion. In
         * the other modes each chunk goes to audioEncoder, and encoded output is written to the
         * shared muxer. In EComposeOnyAudio mode chunks are mp3-encoded into mp3OutputStream.
         * Progress is reported after each chunk, and finishCompose runs in the finally block even
         * after an early return.
         */
        @Override
        public void run() {
            try {
                composeContext.videoMixLatchA = new CountDownLatch(1);
                // audioEncoder is started only when it will be used; the mp3 path never touches
                // it.
                if (composeContext.mode != EComposeMode.EComposeOnyAudio) {
                    composeContext.audioEncoder.start();
                }
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                boolean eofFlag = false;
                //编码输出缓冲
                byte[] bytes = null;
                while (!eofFlag && (composeContext.cancelled == null || !composeContext.cancelled.get()) && !composeContext.videoFinished.get()) {
                    //pcm数据
                    AudioFrameData frameData = composeContext.audioFrameQueue.take();
                    // The mixer's final empty AudioFrameData matches this test and becomes end of
                    // stream.
                    if (frameData == null || frameData.bufferInfo == null || frameData.bytes == null) {
                        eofFlag = true;
                    }
                    if (composeContext.mode != EComposeMode.EComposeOnyAudio) {
                        int index;
                        if (eofFlag) {
                            // At end of stream an empty input buffer flagged END_OF_STREAM is
                            // queued, stamped with the final lastAudioPtsUs; if no input buffer
                            // frees up within 500 ms, no flag is queued.
                            index = composeContext.audioEncoder.dequeueInputBuffer(500000L);
                            if (index >= 0) {
                                composeContext.audioEncoder.queueInputBuffer(index, 0, 0, composeContext.lastAudioPtsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            }
                        } else {
                            index = composeContext.audioEncoder.dequeueInputBuffer(500000L);
                            // With no input buffer after 500 ms the codec is flushed and this
                            // chunk is dropped.
                            if (index < 0) {
                                composeContext.audioEncoder.flush();
                                continue;
                            }
                            ByteBuffer eBuf = composeContext.audioEncoder.getInputBuffer(index);
                            eBuf.clear();
                            // Bytes are copied from position 0 with the chunk's own timestamp and
                            // flags; a chunk larger than the buffer makes put throw, which the
                            // outer catch records as a compose error.
                            eBuf.limit(frameData.bytes.length);
                            eBuf.put(frameData.bytes);
                            composeContext.audioEncoder.queueInputBuffer(index, 0, frameData.bytes.length, frameData.bufferInfo.presentationTimeUs, frameData.bufferInfo.flags);
                        }
                        // Output is polled without waiting during normal feeding, and with a 500
                        // ms timeout once end of stream has been queued.
                        index = composeContext.audioEncoder.dequeueOutputBuffer(bufferInfo, eofFlag ? 500000L : 0);
                        switch (index) {
                            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                                break;
                            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                                // The muxer track is added from the encoder's actual output
                                // format. audioMixLatch then signals that the audio track exists,
                                // and waiting on videoMixLatch, when it is set, holds the muxer
                                // start until the video side has added its track too.
                                composeContext.audioFormat = composeContext.audioEncoder.getOutputFormat();
                                if (composeContext.audioFormat == null) {
                                    recordComposeError(MediaComposer.this, composeContext, new RuntimeException("audio output format exception"));
                                    return;
                                }
                                composeContext.audioSelectIndex = composeContext.muxer.addTrack(composeContext.audioFormat);
                                composeContext.audioMixLatch.countDown();
                                if (composeContext.videoMixLatch != null) {
                                    try {
                                        composeContext.videoMixLatch.await();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // muxerLock plus the muxerStarted check ensure that only the first
                                // side to reach this point starts the muxer.
                                composeContext.muxerLock.lock();
                                try {
                                    if (!composeContext.muxerStarted) {
                                        ComposeContext.setMuxerStarted(composeContext, true);
                                        composeContext.muxer.start();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    recordComposeError(MediaComposer.this, composeContext, e);
                                    return;
                                } finally {
                                    composeContext.muxerLock.unlock();
                                }
                                break;
                            case MediaCodec.INFO_TRY_AGAIN_LATER:
                                break;
                            default:
                                if (index >= 0) {
                                    ByteBuffer encodeBuf;
                                    // Drains every ready output buffer into the muxer and releases
                                    // each one, stopping at END_OF_STREAM or when
                                    // dequeueOutputBuffer returns a negative status.
                                    while (index >= 0) {
                                        encodeBuf = composeContext.audioEncoder.getOutputBuffer(index);
                                        try {
                                            composeContext.muxer.writeSampleData(composeContext.audioSelectIndex, encodeBuf, bufferInfo);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            recordComposeError(MediaComposer.this, composeContext, e);
                                            return;
                                        }
                                        composeContext.audioEncoder.releaseOutputBuffer(index, false);
                                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                            break;
                                        }
                                        index = composeContext.audioEncoder.dequeueOutputBuffer(bufferInfo, eofFlag ? 500000L : 0);
                                    }
                                }
                        }
                    } else {//仅合成音频时使用mp3Encoder编码
                        if (eofFlag) {
                            // The 64 KiB output buffer is allocated once and shared by encode and
                            // flush.
                            if (bytes == null) {
                                bytes = new byte[64 * 1024];
                            }
                            // Flushing writes the encoder's remaining bytes, after which the loop
                            // ends.
                            int flush = composeContext.mp3Encoder.flush(bytes);
                            if (flush > 0) {
                                composeContext.mp3OutputStream.write(bytes, 0, flush);
                            }
                            break;
                        } else {
                            // Bytes become 16-bit samples, and buffer.length is passed as the
                            // sample count.
                            short[] buffer = ByteUtil.bytesToShorts(frameData.bytes);
                            if (bytes == null) {
                                bytes = new byte[64 * 1024];
                            }
                            int encSize = composeContext.mp3Encoder.encode(buffer, bytes, buffer.length);
                            if (encSize > 0) {
                                composeContext.mp3OutputStream.write(bytes, 0, encSize);
                            }
                        }
                    }
                    if (composeContext.stateListener != null) {
                        try {
                            long encodedTotal;
                            int progress = -1;
                            // In this branch progress is a percentage: a chunk stamped 5,000,000
                            // µs of a 10,000,000 µs total gives 50, and audioTrackCounter only
                            // moves up. With a video track (lastVideoTrackIndex >= 0) the reported
                            // value averages it with frameWriteCounter, so 50 and 30 give 40.
                            if (composeContext.videoStartPtsUs < Integer.MAX_VALUE) {
                                int percent = (int) (bufferInfo.presentationTimeUs * 100f / composeContext.totalDurationUs);
                                if (composeContext.audioTrackCounter.get() < percent)
                                    composeContext.audioTrackCounter.getAndSet(percent);
                                progress = composeContext.lastVideoTrackIndex >= 0 ?
                                        (composeContext.audioTrackCounter.get() + composeContext.frameWriteCounter.get()) / 2 :
                                        composeContext.audioTrackCounter.get();
                                // continue skips the callback, so onProgress fires only when
                                // progress rises above the last reported value.
                                if (progress <= composeContext.encodedFrames.get())
                                    continue;
                                composeContext.encodedFrames.getAndSet(progress);
                                encodedTotal = composeContext.lastAudioPtsUs;
                                composeContext.encodedBytes.getAndSet(encodedTotal);
                            } else {
                                // Here progress stays -1, and only a rise of lastAudioPtsUs above
                                // the last reported value triggers a callback.
                                encodedTotal = composeContext.lastAudioPtsUs;
                                if (encodedTotal <= composeContext.encodedBytes.get())
                                    continue;
                                composeContext.encodedBytes.getAndSet(encodedTotal);
                            }
                            // encodedBytes at this point holds the lastAudioPtsUs value stored
                            // above.
                            composeContext.stateListener.onProgress(composeContext.outputPath, composeContext.encodedBytes.get(), progress);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                recordComposeError(MediaComposer.this, composeContext, e);
            } finally {
                // Runs on normal end, error or cancellation: leftover chunks are dropped,
                // videoMixLatchA is released and its reference cleared, and only then does
                // finishCompose run.
                composeContext.audioFrameQueue.clear();
                composeContext.audioEncodeThread = null;
                composeContext.videoMixLatchA.countDown();
                composeContext.videoMixLatchA = null;
                finishCompose(MediaComposer.this, composeContext);
            }
        }
    }
}
