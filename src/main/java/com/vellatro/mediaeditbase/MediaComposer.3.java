/*
 * Builds one output file from audio and video tracks kept in a ComposeContext: an MP4 through
 * MediaMuxer, or a raw MP3 stream when only audio is composed. startCompose first opens the output
 * sink, then sets up audio (file decoders, plus an AAC or MP3 encoder) while holding the
 * audio-track read lock, then video (an AVC encoder whose input surface is fed by a MISOSurface
 * with one layer per track) while holding the video-track read lock. Each phase raises a 0/1 flag
 * only when at least one usable track survives, and errors from every phase pile up in
 * composeContext.errorMessage. When either flag is set, an AudioMixThread and/or VideoMixThread is
 * started on the shared context, and two latches record which mixers exist. Each audio track hands
 * frames over through a LinkedBlockingDeque of capacity one, so its producer can be at most one
 * frame ahead of the consumer.
 */
package com.vellatro.mediaeditbase;
import android.graphics.Canvas;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Range;

import com.vellatro.mediaeditbase.jni.AudioResampler;
import com.vellatro.mediaeditbase.jni.MP3Encoder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.IntBuffer;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Audio + video compose
 */
public class MediaComposer {

    /**
     * EComposeMode:合成模式
     *
     * 1、EComposeDefault：音视频轨道合成到MP4文件中
     * 2、EComposeOnyAudio：仅合成音频轨道，以MP3编码输出
     * 3、EComposeOnyVideo：仅合成视频轨道
     */
    public enum  EComposeMode {
        /**
         * Opens an MP4 MediaMuxer and runs both the audio setup (AAC encoder) and the video setup
         * in startCompose.
         */
        EComposeDefault,
        /**
         * Writes to a plain FileOutputStream through MP3Encoder instead of a muxer; startCompose
         * skips the whole video setup in this mode, so no video encoder or input surface is
         * created.
         */
        EComposeOnyAudio,
        /**
         * Still opens the MP4 muxer, but startCompose skips the audio setup, so no audio decoder
         * or encoder is created and audioTrackIndex stays 0.
         */
        EComposeOnyVideo
    }

    /**
     * EVideoScaleType:视频缩放模式
     *
     * 1、EFitCenter： 居中缩放
     * 2、EFillCrop：  填充裁切
     */
    public enum  EVideoScaleType {
        /**
         * Gets no matching TextureRender value in startCompose: null is passed to
         * setLayerScaleType, which leaves the choice of fitting to the layer's own default.
         */
        EFitCenter,
        /**
         * The only value translated, becoming TextureRender.EScaleType.EFillCrop for the track's
         * layer.
         */
        EFillCrop
    }

    /**
     * EComposeQualityType:合成视频质量枚举
     *
     * 1、EQualityLow： 未指定输出尺寸时默认640x960
     * 2、EQualityNormal：  未指定输出尺寸时默认720x1280
     * 3、EQualityHigh：  未指定输出尺寸时默认1080x1920
     */
    public enum  EComposeQualityType {
        /**
         * Besides the default size, quality sets the video bitrate divisor in startCompose: pixels
         * × 32 / 64, that is half a bit per pixel per second; at the default 640×960 this gives
         * 307200 bps before encoder clamping.
         */
        EQualityLow,
        /**
         * Divisor 32, so the bitrate equals the pixel count: the default 720×1280 gives 921600
         * bps; any quality other than Low and High also takes this branch.
         */
        EQualityNormal,
        /**
         * Divisor 4, so the bitrate is eight times the pixel count: the default 1080×1920 gives
         * 16588800 bps, which is then clamped to the encoder's bitrate range.
         */
        EQualityHigh
    }

    /**
     * OnComposerStateListener:合成状态回调
     */
    public interface OnComposerStateListener {
        /**
         * 合成启动回调函数
         *
         * @param outputLength
         */
        void onStart(int outputLength);

        /**
         * 合成启动回调函数
         *
         * @param outputName
         */
        void onStart(String outputName);

        /**
         * 合成进度回调
         *
         * @param outputPath: 输出文件
         * @param outputTime: 当前输出时间
         * @param progress: 进度
         */
        void onProgress(String outputPath, long outputTime, int progress);

        /**
         * 合成成功完成
         *
         * @param outputPath
         * @param outputTime
         */
        void onFinish(String outputPath, long outputTime);

        /**
         * 合成中止
         *
         * @param outputPath
         */
        void onInterrupt(String outputPath);

        /**
         * 合成停止
         *
         * @param eCode
         */
        void onStop(int eCode);
    }

    //视频轨道基础参数
    public class VideoBaseTrack extends BaseTrack {
        /**
         * Source size of the track's picture, handed to the MISOSurface as the first two arguments
         * when its layer is created; share-source tracks take their size from the source layer
         * instead.
         */
        public int width;
        public int height;
        /**
         * The four scale values go to the layer constructors unchanged, in the order scaleX,
         * scaleY, scaleX2, scaleY2.
         */
        public float scaleX;
        public float scaleY;
        public float scaleX2;
        public float scaleY2;
        /**
         * clipRight, clipBottom, alpha and rotation go together to setLayerClip right after the
         * layer is created, so changing them later affects only whatever code reapplies them.
         */
        public float clipRight;
        public float clipBottom;
        public float alpha;
        public float rotation;
        /**
         * Passed as the layer's render filter; it may be null if the layer code accepts that.
         */
        public RenderFilter filter;
        /**
         * Only EFillCrop is mapped to a TextureRender scale type; every other value, including
         * null, ends up as a null scale type.
         */
        public EVideoScaleType scaleType;
        public int layerOrder;
        /**
         * Passed negated to file, surface and colors layers, and passed as it stands to canvas
         * layers.
         */
        public int rotation2;
        /**
         * Assigned by MISOSurface when startCompose creates the layer; the setLayerClip,
         * setLayerScaleType and getInputLayerSurface calls, and any ShareSourceVideoTrack pointing
         * at this track, address the layer through it.
         */
        public int layerId;
        //视频流偏转录制
        public VideoFrameOfferThread offerThread;

        //阻断控制
        public AtomicBoolean frameReady = new AtomicBoolean(false);
        public Object frameLock = new Object();
        /**
         * Set to true, with notifyAll on consumeLock, from the layer's OnFrameConsumeListener, so
         * a thread waiting on consumeLock learns that the surface has taken the current frame. A
         * waiter should check and reset the flag while holding consumeLock, so a notify that comes
         * before the wait is not lost.
         */
        public AtomicBoolean frameConsumed = new AtomicBoolean(false);
        public Object consumeLock = new Object();

        /**
         * The constructor is private, so tracks are made only from code inside MediaComposer.
         * Since the class is an inner (non-static) class, every instance is tied to an enclosing
         * MediaComposer.
         */
        private VideoBaseTrack() {
            super();
        }
    }

    //音频轨道基础参数
    public class AudioBaseTrack extends BaseTrack {
        /**
         * Format of the track's PCM; startCompose does not read these, because the mixed output
         * format comes from the context (default 44100 Hz, stereo, 16-bit).
         */
        public int sampleRate;
        public int channelCount;
        public int pcmEncoding;
        //音频操作
        public AudioResampler resampler;
        public AudioTransformer transformer;
        //音频流偏转录制
        public AudioFrameOfferThread offerThread;
        /**
         * Gain and pitch factors; 1.0 stands for unchanged, and startCompose neither reads nor
         * checks them.
         */
        public float volume = 1.0F;
        public float pitch = 1.0F;

        //队列
        public LinkedBlockingDeque<AudioFrameData> frameQueue = new LinkedBlockingDeque<>(1);

        /**
         * Private for the same reason as the video track constructor: only MediaComposer code
         * creates audio tracks.
         */
        private AudioBaseTrack() {
            super();
        }
    }

    //共享其他视频轨道画面的轨道
    public class ShareSourceVideoTrack extends VideoBaseTrack {
        /**
         * Its layerId is read when the sharing layer is built, so the source must already have its
         * layer by then; a null source makes startCompose skip this track completely.
         */
        public VideoBaseTrack sourceTrack;
    }

    //画布输入轨道
    public class CanvasInputTrack extends VideoBaseTrack {
        /**
         * Filled by startCompose from getCanvasLayerCanvas after the canvas layer is created, so
         * it is only valid once composing has started.
         */
        public Canvas canvas;
        public OnCanvasInputTrackListener listener;
    }

    //颜色数据输入轨道
    public class ColorsInputTrack extends VideoBaseTrack {
        /**
         * Passed to addColorsInputLayer as its third and fourth arguments, after width and height.
         */
        public int width2;
        public int height2;
        /**
         * Returned by reference to the renderer's fetch callback; the read lock is held only while
         * the reference is read, not while the pixels are used.
         */
        public IntBuffer colorBuffer;
        public OnColorsInputTrackListener listener;
        /**
         * Read once, when the colors layer is created; later changes reach the layer only through
         * other calls.
         */
        public boolean ready;
        /**
         * The fetch callback takes the read lock, so code that replaces colorBuffer while holding
         * the write lock cannot swap it during that read.
         */
        public ReentrantReadWriteLock bufferLock = new ReentrantReadWriteLock();
    }

    //Surface输入轨道
    public class SurfaceInputTrack extends VideoBaseTrack {
        public OnSurfaceInputTrackListener listener;
        /**
         * Passed as the initial enabled state when the surface layer is created.
         */
        public boolean enabled;
    }

    /**
     * 开始合成
     *
     * @param inputName 保存输出文件名（绝对路径）
     * @param cancelled 取消控制
     * @param listener  进度回调
     * @return
     */
    public final boolean startCompose(Object context,
                                      String inputName,
                                      AtomicBoolean cancelled,
                                      OnComposerStateListener listener) {
        // Only a ComposeContext that has not yet started is accepted; any other object, a null, or
        // a second call on a running context drops through to return false without touching
        // anything.
        if (context != null &&
            context instanceof ComposeContext &&
            !((ComposeContext) context).started.get()) {
            // The caller's output path, cancel flag and listener are stored on the context before
            // anything can fail, so the mixer threads started later read them from there.
            final ComposeContext composeContext = (ComposeContext) context;
            composeContext.outputPath = inputName;
            composeContext.cancelled = cancelled;
            composeContext.stateListener = listener;
            // The context is marked started before the output is prepared, which blocks a second
            // startCompose on it; only the directory failure below resets the flag.
            composeContext.started.getAndSet(true);

            //prepare output file
            String tmpErrorMessage = null;
            // Opening the output sink has to succeed before any codec work is done; any exception
            // here is turned into errorMessage and then caught by the null check below.
            try {
                File directoryFile = new File(inputName);
                // The parent directory is created when it is missing or is not a directory. Only a
                // failed mkdirs stops the call, and it clears started so that the context can be
                // used again.
                if ((!directoryFile.getParentFile().exists() ||
                    !directoryFile.getParentFile().isDirectory()) &&
                    !directoryFile.getParentFile().mkdirs()) {
                    // Only this early exit puts started back to false; the later failure returns
                    // keep it set.
                    composeContext.started.getAndSet(false);
                    composeContext.errorMessage = "Target directory create fail!\n" + directoryFile.getParentFile().getPath();
                    return false;
                }

                //创建混合文件
                if (composeContext.mode == EComposeMode.EComposeOnyAudio) {
                    // In audio-only mode the encoded MP3 bytes go straight into this stream, since
                    // no container is used.
                    composeContext.mp3OutputStream = new FileOutputStream(composeContext.outputPath);

                } else {
                    // Orientation hint 0 stores no rotation in the MP4; per-track rotation is
                    // applied while drawing the layers.
                    composeContext.muxer = new MediaMuxer(composeContext.outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                    composeContext.muxer.setOrientationHint(0);
                }

            } catch (Exception e) {
                // The error text is the localized message followed by file, class, method and line
                // of each stack frame, one per line, and the same layout is used in every catch
                // block below.
                e.printStackTrace();
                tmpErrorMessage = e.getLocalizedMessage() + "\n";
                StackTraceElement[] stackTraceElements = e.getStackTrace();
                if (stackTraceElements != null) {
                    for (StackTraceElement element : stackTraceElements) {
                        tmpErrorMessage += element.getFileName() + "\n";
                        tmpErrorMessage += element.getClassName() + "\n";
                        tmpErrorMessage += element.getMethodName() + "\n";
                        tmpErrorMessage += element.getLineNumber() + "\n";
                    }
                }
                composeContext.errorMessage = tmpErrorMessage;
            }

            //创建文件合成器
            if (composeContext.mode == EComposeMode.EComposeOnyAudio && composeContext.mp3OutputStream == null ||
                composeContext.mode != EComposeMode.EComposeOnyAudio && composeContext.muxer == null) {
                //将所有文件流释放
                releaseResources(composeContext);
                // Reached when the sink required for the mode is null, which happens when opening
                // it threw. releaseResources closes whatever was opened, and started remains true.
                return false;
            }
            // The sink is open, so the message is cleared; codec setup below adds to it from an
            // empty start.
            composeContext.errorMessage = null;

            //prepare音频合成
            int audioTrackIndex = 0;
            // Created lazily, at most once, and shared by the audio and video decoder lookups;
            // REGULAR_CODECS lists only codecs usable for ordinary playback.
            MediaCodecList mediaCodecList = null;
            // Video-only mode skips all audio setup, so audioTrackIndex stays 0 and no audio mixer
            // is started.
            if (composeContext.mode != EComposeMode.EComposeOnyVideo) {
                // The read lock keeps the track list from being changed by a writer while it is
                // iterated and while decoders are attached.
                composeContext.audioTracksLock.readLock().lock();
                try {
                    //prepare audio decoder
                    Iterator<?> iterator = composeContext.audioTracks.iterator();
                    // audioTrackIndex works as a flag, not an index: it becomes 1 once any
                    // non-null track gets past the checks below.
                    while (iterator.hasNext()) {
                        AudioBaseTrack audioTrack = (AudioBaseTrack) iterator.next();
                        if (audioTrack == null) continue;
                        // Only file tracks need a decoder; every other AudioBaseTrack counts as
                        // soon as it is non-null.
                        if (audioTrack instanceof FileAudioTrack) {
                            final FileAudioTrack fileAudioTrack = (FileAudioTrack) audioTrack;
                            if (mediaCodecList == null) {
                                mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
                            }
                            // The decoder is looked up by the track's own MediaFormat; a null
                            // result adds a message, and only an exception from creating or
                            // configuring the codec skips the track.
                            final String decoderName = mediaCodecList.findDecoderForFormat(fileAudioTrack.format);
                            // With no decoder found, the track gets no decoder, yet it still
                            // reaches the line that sets the flag.
                            if (decoderName == null) {
                                if (composeContext.errorMessage == null) {
                                    composeContext.errorMessage = "No support audio decoder for audio track " + fileAudioTrack.trackId + "\n";
                                } else {
                                    composeContext.errorMessage += "No support audio decoder for audio track " + fileAudioTrack.trackId + "\n";
                                }

                            } else {
                                try {
                                    //create audio decoder
                                    fileAudioTrack.decoder = MediaCodec.createByCodecName(decoderName);
                                    // Configured with no surface, so the decoder hands back PCM in
                                    // byte buffers for the mixer to read.
                                    fileAudioTrack.decoder.configure(fileAudioTrack.format, null, null, 0);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // failed marks the track so that later stages can tell this
                                    // track has no working decoder.
                                    fileAudioTrack.failed.getAndSet(true);
                                    tmpErrorMessage = e.getLocalizedMessage() + "\n";
                                    StackTraceElement[] stackTraceElements = e.getStackTrace();
                                    if (stackTraceElements != null) {
                                        for (StackTraceElement element : stackTraceElements) {
                                            tmpErrorMessage += element.getFileName() + "\n";
                                            tmpErrorMessage += element.getClassName() + "\n";
                                            tmpErrorMessage += element.getMethodName() + "\n";
                                            tmpErrorMessage += element.getLineNumber() + "\n";
                                        }
                                    }
                                    if (composeContext.errorMessage == null) {
                                        composeContext.errorMessage = tmpErrorMessage;
                                    } else {
                                        composeContext.errorMessage += tmpErrorMessage;
                                    }
                                    //解码器创建失败的轨道不计入有效轨道
                                    continue;
                                }
                            }
                        }
                        // Reached by every non-null track that was not skipped above.
                        audioTrackIndex = 1;
                    }
                    // The encoder is set up only when at least one audio track counts, so an empty
                    // audio list leaves audioEncoder and mp3Encoder null.
                    if (audioTrackIndex != 0) {
                        //AAC / MP3 encoder parameter setup
                        if (composeContext.mode != EComposeMode.EComposeOnyAudio) {
                            // createEncoderByType picks the platform's first AAC encoder, and the
                            // limits below are read from that codec's capabilities.
                            composeContext.audioEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                            final MediaCodecInfo audioCodecInfo = composeContext.audioEncoder.getCodecInfo();
                            if (audioCodecInfo != null) {
                                final MediaCodecInfo.AudioCapabilities audioCapabilities = audioCodecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_AUDIO_AAC).getAudioCapabilities();
                                // Value 2 is AudioFormat.ENCODING_PCM_16BIT, which is why the byte
                                // rate is computed later as sampleRate × 2 bytes × channels, for
                                // example 44100 × 2 × 2 = 176400 bytes per second.
                                composeContext.pcmEncoding = 2;
                                //输出固定为立体声道
                                composeContext.outputChannelCount = 2;
                                // Stereo is reduced only when the encoder accepts fewer input
                                // channels; for an encoder with a maximum of 1 this gives mono.
                                if (composeContext.outputChannelCount > audioCapabilities.getMaxInputChannelCount()) {
                                    composeContext.outputChannelCount = audioCapabilities.getMaxInputChannelCount();
                                }

                                //audio sample rate
                                composeContext.sampleRate = composeContext.audioSampleRate;
                                // A missing or non-positive requested rate falls back to 44100 Hz.
                                if (composeContext.sampleRate <= 0) {
                                    composeContext.sampleRate = 44100;
                                }
                                // The rate is clamped between the lower bound of the first range
                                // and the upper bound of the last one, which assumes the ranges
                                // are in rising order; a rate that falls in a gap between ranges
                                // is left unchanged.
                                Range<Integer>[] sampleRates = audioCapabilities.getSupportedSampleRateRanges();
                                if (sampleRates != null &&
                                    sampleRates.length > 0) {
                                    // Example: with ranges [8000,48000], a requested 96000 becomes
                                    // 48000 and a requested 4000 becomes 8000.
                                    int minSampleRate = sampleRates[0].getLower();
                                    int maxSampleRate = sampleRates[sampleRates.length - 1].getUpper();
                                    if (composeContext.sampleRate < minSampleRate) {
                                        composeContext.sampleRate = minSampleRate;

                                    } else if (composeContext.sampleRate > maxSampleRate) {
                                        composeContext.sampleRate = maxSampleRate;
                                    }
                                }

                                // The AAC path always starts from 96000 bps and ignores
                                // audioBitRate, which only the MP3 path reads; the value is then
                                // fitted into the encoder's bitrate range.
                                composeContext.bitRate = 96000;
                                Range<Integer> bitrates = audioCapabilities.getBitrateRange();
                                if (bitrates != null) {
                                    int minBitrate = bitrates.getLower();
                                    int maxBitrate = bitrates.getUpper();
                                    if (composeContext.bitRate < minBitrate) {
                                        composeContext.bitRate = minBitrate;

                                    } else if (composeContext.bitRate > maxBitrate) {
                                        composeContext.bitRate = maxBitrate;
                                    }
                                }

                                // The format uses the clamped rate and channel count, so the mixer
                                // has to resample every track to these values before encoding.
                                MediaFormat audioFormat = MediaFormat.createAudioFormat(
                                        MediaFormat.MIMETYPE_AUDIO_AAC,
                                        composeContext.sampleRate,
                                        composeContext.outputChannelCount);
                                audioFormat.setLong(MediaFormat.KEY_DURATION, composeContext.audioDuration);
                                // Declares 16-bit input PCM, matching the 2-byte samples the
                                // byte-rate formula counts.
                                audioFormat.setInteger(MediaFormat.KEY_PCM_ENCODING, composeContext.pcmEncoding);
                                audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, composeContext.bitRate);
                                audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                                // Each encoder input buffer holds up to 64 KiB, which is about
                                // 0.37 s of 44100 Hz 16-bit stereo PCM (65536 / 176400).
                                audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1024 * 64);
                                // The encoder is configured but not started here; starting and
                                // draining it are left to later stages.
                                composeContext.audioEncoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                            }

                        } else {
                            // The MP3 path does not consult any capabilities: stereo 16-bit is
                            // fixed, and rate and bitrate come from the context with 44100 Hz and
                            // 96000 bps as defaults.
                            composeContext.pcmEncoding = 2;
                            composeContext.outputChannelCount = 2;

                            //audio sample rate
                            composeContext.sampleRate = composeContext.audioSampleRate;
                            if (composeContext.sampleRate <= 0) {
                                composeContext.sampleRate = 44100;
                            }

                            // Unlike the AAC path, the caller's audioBitRate is used here whenever
                            // it is positive.
                            composeContext.bitRate = composeContext.audioBitRate;
                            if (composeContext.bitRate <= 0) {
                                composeContext.bitRate = 96000;
                            }

                            //创建编码器
                            composeContext.mp3Encoder = new MP3Encoder();
                            // The encoder is initialised with the final rate, channel count and
                            // bitrate; the last argument is passed as it stands.
                            composeContext.mp3Encoder.init(composeContext.sampleRate,
                                                           composeContext.outputChannelCount,
                                                           composeContext.bitRate,
                                                           5);
                        }

                        //每秒PCM字节数
                        composeContext.audioBytesPerSecond = (long) (composeContext.sampleRate * 2 * composeContext.outputChannelCount);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    tmpErrorMessage = e.getLocalizedMessage() + "\n";
                    StackTraceElement[] stackTraceElements = e.getStackTrace();
                    if (stackTraceElements != null) {
                        for (StackTraceElement element : stackTraceElements) {
                            tmpErrorMessage += element.getFileName() + "\n";
                            tmpErrorMessage += element.getClassName() + "\n";
                            tmpErrorMessage += element.getMethodName() + "\n";
                            tmpErrorMessage += element.getLineNumber() + "\n";
                        }
                    }
                    if (composeContext.errorMessage == null) {
                        composeContext.errorMessage = tmpErrorMessage;
                    } else {
                        composeContext.errorMessage += tmpErrorMessage;
                    }
                    // Any exception during audio setup turns off audio completely, even when some
                    // tracks had already been prepared, so composing goes on with video only or
                    // fails.
                    audioTrackIndex = 0;

                } finally {
                    // The read lock is released in finally, so a failure cannot leave the track
                    // list locked.
                    composeContext.audioTracksLock.readLock().unlock();
                }
            }

            //prepare视频合成
            int videoTrackIndex = 0;
            // Audio-only mode skips all video setup, so videoTrackIndex stays 0 and no video
            // encoder or surface is created.
            if (composeContext.mode != EComposeMode.EComposeOnyAudio) {
                // The video-track read lock is held across encoder and layer setup, so the layer
                // list matches a single snapshot of videoTracks.
                composeContext.videoTracksLock.readLock().lock();
                try {
                    //prepare video width、height、framerate、bitrate、colorformat
                    composeContext.outputQuality = composeContext.sourceQuality;
                    // createEncoderByType picks the platform's first AVC encoder; all size and
                    // bitrate limits below come from that codec's capabilities.
                    composeContext.videoEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                    final MediaCodecInfo videoCodecInfo = composeContext.videoEncoder.getCodecInfo();
                    // When codec info is missing, the whole size and bitrate block is skipped and
                    // the output fields keep their earlier values.
                    if (videoCodecInfo != null) {
                        final MediaCodecInfo.VideoCapabilities videoCapabilities = videoCodecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC).getVideoCapabilities();
                        // A caller-given size is used only when both sides are positive; otherwise
                        // the quality preset decides the size.
                        int videoWidth = composeContext.videoWidth;
                        int videoHeight = composeContext.videoHeight;
                        if (videoWidth <= 0 ||
                            videoHeight <= 0) {
                            // Presets are portrait: Low 640×960, High 1080×1920, and anything else
                            // 720×1280.
                            if (composeContext.outputQuality == EComposeQualityType.EQualityLow) {
                                videoWidth = 640;
                                videoHeight = 960;

                            } else if (composeContext.outputQuality == EComposeQualityType.EQualityHigh) {
                                videoWidth = 1080;
                                videoHeight = 1920;

                            } else {
                                videoWidth = 720;
                                videoHeight = 1280;
                            }
                        }
                        // The aspect ratio is taken before clamping, so each clamp below can
                        // recompute the other side and keep the shape.
                        final float widthF = videoWidth, heightF = videoHeight;
                        final float scaleWidthHeight = widthF / heightF;
                        final float scaleHeightWidth = heightF / widthF;
                        // Each side is clamped in turn and the other side is recomputed by
                        // truncation. For example, 1080×1920 with a height limit of 1088 ends up
                        // as 612×1088 (1088 × 0.5625 = 612).
                        Range<Integer> widths = videoCapabilities.getSupportedWidths();
                        Range<Integer> heights = videoCapabilities.getSupportedHeights();

                        //clamp to the encoder's range, keeping the aspect ratio
                        if (widths != null) {
                            // A width clamp recomputes the height, which the height clamp below
                            // may change again; the height step runs last, so its result wins.
                            int minWidth = widths.getLower();
                            if (videoWidth < minWidth) {
                                videoWidth = widths.getLower();

                            } else if (videoWidth > widths.getUpper()) {
                                videoWidth = widths.getUpper();
                            }
                            // The cast truncates: 720×1280 clamped to a width of 700 gives a
                            // height of (int)(700 × 1.7777) = 1244.
                            videoHeight = (int) (videoWidth * scaleHeightWidth);
                        }
                        // Height runs last, so when both limits bind, the height limit decides and
                        // the width follows from the ratio.
                        if (heights != null) {
                            int minHeight = heights.getLower();
                            if (videoHeight < minHeight) {
                                videoHeight = heights.getLower();

                            } else if (videoHeight > heights.getUpper()) {
                                videoHeight = heights.getUpper();
                            }
                            // Truncation can make the width odd, for example 1081 × 0.5625 =
                            // 608.06 gives 608, while 1083 gives 609; the step below makes both
                            // sides even.
                            videoWidth = (int) (videoHeight * scaleWidthHeight);
                        }

                        //modify video width/height by step
                        if (videoWidth % 2 != 0) videoWidth --;
                        // Odd sides are lowered by one, because AVC encoders with 4:2:0 chroma
                        // need even dimensions; for example, 609 becomes 608.
                        if (videoHeight % 2 != 0) videoHeight --;
                        // A final clamp puts any side the even step pushed below a lower bound
                        // back inside the encoder limits; this can move the ratio by a pixel.
                        if (widths != null) {
                            if (videoWidth < widths.getLower()) {
                                videoWidth = widths.getLower();

                            } else if (videoWidth > widths.getUpper()) {
                                videoWidth = widths.getUpper();
                            }
                        }
                        if (heights != null) {
                            if (videoHeight < heights.getLower()) {
                                videoHeight = heights.getLower();

                            } else if (videoHeight > heights.getUpper()) {
                                videoHeight = heights.getUpper();
                            }
                        }

                        //update
                        composeContext.outputWidth = videoWidth;
                        // The pixel count is stored and used by the bitrate formula; at 720×1280
                        // it is 921600.
                        composeContext.outputHeight = videoHeight;
                        // Both factors are ints, so the product overflows only far above any size
                        // an AVC encoder reports.
                        composeContext.outputPixelCount = composeContext.outputWidth * composeContext.outputHeight;
                        // Frame rate is capped at 30 fps, and a missing, zero or negative rate
                        // also becomes 30.
                        composeContext.outputFrameRate = composeContext.videoFrameRate;
                        // Example: a requested 60 fps or 0 fps both give 30, while 24 stays 24.
                        if (composeContext.outputFrameRate <= 0 ||
                            composeContext.outputFrameRate > 30) {
                            composeContext.outputFrameRate = 30;
                        }
                        // The intermediate product is a long. At 1080×1920, 30 fps gives 2073600 ×
                        // 30 × 32 = 1990656000, which is near the int limit.
                        composeContext.videoBitRate = (int) ((long) composeContext.outputPixelCount * composeContext.outputFrameRate * 32
                                / (composeContext.outputFrameRate * (composeContext.outputQuality == EComposeQualityType.EQualityLow ? 64 : composeContext.outputQuality == EComposeQualityType.EQualityHigh ? 4 : 32)));
                        // The computed bitrate is fitted into the encoder's bitrate range, so a
                        // high-quality request may be cut to the device maximum.
                        Range<Integer> bitrates = videoCapabilities.getBitrateRange();
                        // Both bounds are checked separately; with a valid range, at most one of
                        // them applies.
                        if (composeContext.videoBitRate < bitrates.getLower()) {
                            composeContext.videoBitRate = bitrates.getLower();
                        }
                        if (composeContext.videoBitRate > bitrates.getUpper()) {
                            composeContext.videoBitRate = bitrates.getUpper();
                        }
                    }

                    // Fallback used when the capability block did not run: the same formula in int
                    // arithmetic, with the fps factor cancelling out so the result is pixels × 32
                    // / divisor.
                    if (composeContext.videoBitRate <= 0) {
                        // With 30 fps at 1080×1920 the product is 1990656000, which still fits in
                        // an int before the division.
                        composeContext.videoBitRate = composeContext.outputPixelCount * composeContext.outputFrameRate * 32;
                        composeContext.videoBitRate /= composeContext.outputFrameRate * (composeContext.outputQuality == EComposeQualityType.EQualityLow ? 64 : composeContext.outputQuality == EComposeQualityType.EQualityHigh ? 4 : 32);
                    }
                    // The I-frame interval is in seconds, so a keyframe is requested about once
                    // per second.
                    composeContext.videoIFrameInterval = 1;
                    //compose normal media
                    MediaFormat videoFormat = MediaFormat.createVideoFormat(
                            MediaFormat.MIMETYPE_VIDEO_AVC,
                            composeContext.outputWidth,
                            composeContext.outputHeight);
                    // The duration goes into the format as stored; the encoder does not need it,
                    // and other stages may read it.
                    videoFormat.setLong(MediaFormat.KEY_DURATION, composeContext.videoDuration);
                    // VBR lets the encoder vary the rate around KEY_BIT_RATE instead of holding it
                    // constant.
                    videoFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
                    videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, composeContext.outputFrameRate);
                    videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, composeContext.videoBitRate);
                    // COLOR_FormatSurface is required for createInputSurface below: frames reach
                    // the encoder as GL renders into its surface, not as byte buffers.
                    videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                    videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, composeContext.videoIFrameInterval);
                    // configure has to happen before createInputSurface, which MediaCodec allows
                    // only between configure and start.
                    composeContext.videoEncoder.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

                    //create input surface
                    composeContext.inputSurface = new MISOSurface(composeContext.outputWidth, composeContext.outputHeight);
                    // The encoder's input surface becomes the MISOSurface output, so every layer
                    // composed onto it is encoded at outputWidth × outputHeight.
                    composeContext.inputSurface.bindOutputSurface(composeContext.videoEncoder.createInputSurface());
                    // The output surface stays locked from here until unlockOutputSurface after
                    // the layer loop, so layers are added before rendering begins.
                    composeContext.inputSurface.lockOutputSurface();
                    // The renderer is initialised after the output surface is bound and before any
                    // layer is added, since the layer calls below depend on it.
                    composeContext.inputSurface.initRender();
                    // The background flag and RGBA colour are set once here, before any layer is
                    // added.
                    composeContext.inputSurface.setDrawBackgroundColor(composeContext.drawBackgroundColor);
                    composeContext.inputSurface.setBackgroundColor(composeContext.backgroundRed,
                                                                   composeContext.backgroundGreen,
                                                                   composeContext.backgroundBlue,
                                                                   composeContext.backgroundAlpha);
                    // Integer division: 30 fps gives 33333 µs per frame and 24 fps gives 41666 µs,
                    // so timestamps built from it lag slightly behind the exact rate.
                    composeContext.frameIntervalUs = (long) (1000000 / composeContext.outputFrameRate);

                    //prepare video decoder、input layers
                    Iterator<?> iterator = composeContext.videoTracks.iterator();
                    // Layers are added in the order of videoTracks, so a share-source track has to
                    // come after its source track to read a valid layerId.
                    while (iterator.hasNext()) {
                        VideoBaseTrack videoTrack = (VideoBaseTrack) iterator.next();
                        if (videoTrack == null) continue;
                        // File tracks get a decoder that renders straight into their layer's input
                        // surface, so decoded frames never pass through Java memory.
                        if (videoTrack instanceof FileVideoTrack) {
                            final FileVideoTrack fileVideoTrack = (FileVideoTrack) videoTrack;
                            // Reuses the codec list from the audio setup, or creates it when no
                            // audio file track needed one.
                            if (mediaCodecList == null) {
                                mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
                            }
                            // Looked up by the track's format; when none is found, a message is
                            // added and the track still sets the flag, although it has no decoder
                            // or layer.
                            final String decoderName = mediaCodecList.findDecoderForFormat(fileVideoTrack.format);
                            if (decoderName == null) {
                                if (composeContext.errorMessage == null) {
                                    composeContext.errorMessage = "No support video decoder for audio track " + fileVideoTrack.trackId + "\n";
                                } else {
                                    composeContext.errorMessage += "No support video decoder for audio track " + fileVideoTrack.trackId + "\n";
                                }

                            } else {
                                try {
                                    //create video decoder
                                    fileVideoTrack.decoder = MediaCodec.createByCodecName(decoderName);
                                    // The layer is created before the decoder is configured,
                                    // because configure needs the layer's input surface; rotation2
                                    // is negated on the way in.
                                    fileVideoTrack.layerId = composeContext.inputSurface.addSurfaceInputLayer(fileVideoTrack.width,
                                                                                                              fileVideoTrack.height,
                                                                                                              fileVideoTrack.scaleX,
                                                                                                              fileVideoTrack.scaleY,
                                                                                                              fileVideoTrack.scaleX2,
                                                                                                              fileVideoTrack.scaleY2,
                                                                                                              fileVideoTrack.filter,
                                                                                                              -fileVideoTrack.rotation2,
                                                                                                              new MISOSurface.OnFrameConsumeListener() {
                                                                                                                  @Override
                                                                                                                  public void onFrameConsumed(int layerId) {
                                                                                                                      // Runs on whatever thread the surface calls it from;
                                                                                                                      // setting the flag and notifying under consumeLock
                                                                                                                      // wake a thread that is waiting for this track's
                                                                                                                      // frame to be drawn.
                                                                                                                      synchronized (fileVideoTrack.consumeLock) {
                                                                                                                          fileVideoTrack.frameConsumed.getAndSet(true);
                                                                                                                          fileVideoTrack.consumeLock.notifyAll();
                                                                                                                      }
                                                                                                                  }
                                                                                                              });
                                    // Clip, alpha and rotation are applied right after the layer
                                    // exists, before any frame is rendered.
                                    composeContext.inputSurface.setLayerClip(fileVideoTrack.layerId,
                                                                             fileVideoTrack.clipRight,
                                                                             fileVideoTrack.clipBottom,
                                                                             fileVideoTrack.alpha,
                                                                             fileVideoTrack.rotation);
                                    // Only EFillCrop maps to a renderer scale type; EFitCenter and
                                    // null pass null.
                                    TextureRender.EScaleType eScaleType = null;
                                    if (fileVideoTrack.scaleType == EVideoScaleType.EFillCrop) {
                                        eScaleType = TextureRender.EScaleType.EFillCrop;
                                    }
                                    composeContext.inputSurface.setLayerScaleType(fileVideoTrack.layerId, eScaleType);
                                    // The decoder outputs to the layer's surface; it is configured
                                    // here, and starting it is left to later stages.
                                    fileVideoTrack.decoder.configure(fileVideoTrack.format, composeContext.inputSurface.getInputLayerSurface(fileVideoTrack.layerId), null, 0);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // A file track whose decoder or layer setup throws is marked
                                    // failed and skipped without a message, unlike the audio case,
                                    // which records the exception text.
                                    fileVideoTrack.failed.getAndSet(true);
                                    //解码器创建失败的轨道不计入有效轨道
                                    continue;
                                }
                            }

                        } else if (videoTrack instanceof SurfaceInputTrack) {
                            // Surface tracks get a layer but no decoder; whatever the listener
                            // side draws into the layer's surface becomes the picture.
                            final SurfaceInputTrack surfaceInputTrack = (SurfaceInputTrack) videoTrack;
                            // This overload also takes the enabled flag, so a surface layer can
                            // start out switched off.
                            surfaceInputTrack.layerId = composeContext.inputSurface.addSurfaceInputLayer(surfaceInputTrack.width,
                                                                                                         surfaceInputTrack.height,
                                                                                                         surfaceInputTrack.scaleX,
                                                                                                         surfaceInputTrack.scaleY,
                                                                                                         surfaceInputTrack.scaleX2,
                                                                                                         surfaceInputTrack.scaleY2,
                                                                                                         surfaceInputTrack.filter,
                                                                                                         -surfaceInputTrack.rotation2,
                                                                                                         surfaceInputTrack.enabled,
                                                                                                         new MISOSurface.OnFrameConsumeListener() {
                                                                                                             @Override
                                                                                                             public void onFrameConsumed(int layerId) {
                                                                                                                 synchronized (surfaceInputTrack.consumeLock) {
                                                                                                                     surfaceInputTrack.frameConsumed.getAndSet(true);
                                                                                                                     surfaceInputTrack.consumeLock.notifyAll();
                                                                                                                 }
                                                                                                             }
                                                                                                         });
                            composeContext.inputSurface.setLayerClip(surfaceInputTrack.layerId,
                                                                     surfaceInputTrack.clipRight,
                                                                     surfaceInputTrack.clipBottom,
                                                                     surfaceInputTrack.alpha,
                                                                     surfaceInputTrack.rotation);
                            TextureRender.EScaleType eScaleType = null;
                            if (surfaceInputTrack.scaleType == EVideoScaleType.EFillCrop) {
                                eScaleType = TextureRender.EScaleType.EFillCrop;
                            }
                            composeContext.inputSurface.setLayerScaleType(surfaceInputTrack.layerId, eScaleType);

                        } else if (videoTrack instanceof ColorsInputTrack) {
                            final ColorsInputTrack colorsInputTrack = (ColorsInputTrack) videoTrack;
                            // Colors layers pull pixels through the fetch callback below instead
                            // of through a surface; both pairs of sizes and the ready flag go in
                            // when the layer is created.
                            colorsInputTrack.layerId = composeContext.inputSurface.addColorsInputLayer(colorsInputTrack.width,
                                                                                                       colorsInputTrack.height,
                                                                                                       colorsInputTrack.width2,
                                                                                                       colorsInputTrack.height2,
                                                                                                       colorsInputTrack.scaleX,
                                                                                                       colorsInputTrack.scaleY,
                                                                                                       colorsInputTrack.scaleX2,
                                                                                                       colorsInputTrack.scaleY2,
                                                                                                       colorsInputTrack.filter,
                                                                                                       -colorsInputTrack.rotation2,
                                                                                                       colorsInputTrack.ready,
                                                                                                       new TextureRender.OnColorsFetchListener() {
                                                                                                           @Override
                                                                                                           public IntBuffer onFetchColors(long timestampUs) {
                                                                                                               // The read lock only guards reading the colorBuffer
                                                                                                               // reference; the caller then uses the returned
                                                                                                               // buffer after the lock is released.
                                                                                                               colorsInputTrack.bufferLock.readLock().lock();
                                                                                                               try {
                                                                                                                   // May return null if no buffer has been set; the
                                                                                                                   // renderer receives whatever reference is current at
                                                                                                                   // that timestamp.
                                                                                                                   return colorsInputTrack.colorBuffer;

                                                                                                               } catch (Exception e) {
                                                                                                                   e.printStackTrace();
                                                                                                                   return null;

                                                                                                               } finally {
                                                                                                                   colorsInputTrack.bufferLock.readLock().unlock();
                                                                                                               }
                                                                                                           }
                                                                                                       },
                                                                                                       new MISOSurface.OnFrameConsumeListener() {
                                                                                                           @Override
                                                                                                           public void onFrameConsumed(int layerId) {
                                                                                                               synchronized (colorsInputTrack.consumeLock) {
                                                                                                                   colorsInputTrack.frameConsumed.getAndSet(true);
                                                                                                                   colorsInputTrack.consumeLock.notifyAll();
                                                                                                               }
                                                                                                           }
                                                                                                       });
                            composeContext.inputSurface.setLayerClip(colorsInputTrack.layerId,
                                                                     colorsInputTrack.clipRight,
                                                                     colorsInputTrack.clipBottom,
                                                                     colorsInputTrack.alpha,
                                                                     colorsInputTrack.rotation);
                            TextureRender.EScaleType eScaleType = null;
                            if (colorsInputTrack.scaleType == EVideoScaleType.EFillCrop) {
                                eScaleType = TextureRender.EScaleType.EFillCrop;
                            }
                            composeContext.inputSurface.setLayerScaleType(colorsInputTrack.layerId, eScaleType);

                        } else if (videoTrack instanceof CanvasInputTrack) {
                            final CanvasInputTrack canvasInputTrack = (CanvasInputTrack) videoTrack;
                            // Canvas layers are drawn through a Canvas that the surface provides;
                            // unlike the other layers, rotation2 is passed without negation.
                            canvasInputTrack.layerId = composeContext.inputSurface.addCanvasInputLayer(canvasInputTrack.width,
                                                                                                       canvasInputTrack.height,
                                                                                                       canvasInputTrack.scaleX,
                                                                                                       canvasInputTrack.scaleY,
                                                                                                       canvasInputTrack.scaleX2,
                                                                                                       canvasInputTrack.scaleY2,
                                                                                                       canvasInputTrack.filter,
                                                                                                       canvasInputTrack.rotation2,
                                                                                                       new TextureRender.OnCanvasDrawListener() {
                                                                                                           @Override
                                                                                                           public boolean onDraw(Canvas canvas, long timestampUs) {
                                                                                                               // The draw callback draws nothing and always returns
                                                                                                               // true; content comes from code that draws into
                                                                                                               // canvasInputTrack.canvas.
                                                                                                               return true;
                                                                                                           }
                                                                                                       },
                                                                                                       new MISOSurface.OnFrameConsumeListener() {
                                                                                                           @Override
                                                                                                           public void onFrameConsumed(int layerId) {
                                                                                                               synchronized (canvasInputTrack.consumeLock) {
                                                                                                                   canvasInputTrack.frameConsumed.getAndSet(true);
                                                                                                                   canvasInputTrack.consumeLock.notifyAll();
                                                                                                               }
                                                                                                           }
                                                                                                       });
                            // The Canvas is fetched after the layer exists and stored on the
                            // track, so canvas drawing can start only after startCompose has
                            // reached this point.
                            canvasInputTrack.canvas = composeContext.inputSurface.getCanvasLayerCanvas(canvasInputTrack.layerId);
                            composeContext.inputSurface.setLayerClip(canvasInputTrack.layerId,
                                                                     canvasInputTrack.clipRight,
                                                                     canvasInputTrack.clipBottom,
                                                                     canvasInputTrack.alpha,
                                                                     canvasInputTrack.rotation);
                            TextureRender.EScaleType eScaleType = null;
                            if (canvasInputTrack.scaleType == EVideoScaleType.EFillCrop) {
                                eScaleType = TextureRender.EScaleType.EFillCrop;
                            }
                            composeContext.inputSurface.setLayerScaleType(canvasInputTrack.layerId, eScaleType);

                        } else if (videoTrack instanceof ShareSourceVideoTrack) {
                            ShareSourceVideoTrack shareSourceVideoTrack = (ShareSourceVideoTrack) videoTrack;
                            // A share-source track with no source gets no layer and, because of
                            // the check further down, never counts as a valid track.
                            if (shareSourceVideoTrack.sourceTrack == null) continue;
                            // The new layer displays the source layer's picture with its own
                            // scale, filter, clip and scale type; it takes no size or rotation2 of
                            // its own.
                            shareSourceVideoTrack.layerId = composeContext.inputSurface.addShareSourceLayer(shareSourceVideoTrack.sourceTrack.layerId,
                                                                                                            shareSourceVideoTrack.scaleX,
                                                                                                            shareSourceVideoTrack.scaleY,
                                                                                                            shareSourceVideoTrack.scaleX2,
                                                                                                            shareSourceVideoTrack.scaleY2,
                                                                                                            shareSourceVideoTrack.filter);
                            composeContext.inputSurface.setLayerClip(shareSourceVideoTrack.layerId,
                                                                     shareSourceVideoTrack.clipRight,
                                                                     shareSourceVideoTrack.clipBottom,
                                                                     shareSourceVideoTrack.alpha,
                                                                     shareSourceVideoTrack.rotation);
                            TextureRender.EScaleType eScaleType = null;
                            if (shareSourceVideoTrack.scaleType == EVideoScaleType.EFillCrop) {
                                eScaleType = TextureRender.EScaleType.EFillCrop;
                            }
                            composeContext.inputSurface.setLayerScaleType(shareSourceVideoTrack.layerId, eScaleType);
                        }

                        //共享画面轨道不计入有效轨道
                        if (videoTrack instanceof ShareSourceVideoTrack) continue;
                        // Set by every handled non-share track, including file tracks that found
                        // no decoder, while failed file tracks skipped earlier through continue.
                        videoTrackIndex = 1;
                    }
                    // Unlocking after all layers exist lets rendering start with the complete
                    // layer set.
                    composeContext.inputSurface.unlockOutputSurface();

                } catch (Exception e) {
                    e.printStackTrace();
                    tmpErrorMessage = e.getLocalizedMessage() + "\n";
                    StackTraceElement[] stackTraceElements = e.getStackTrace();
                    if (stackTraceElements != null) {
                        for (StackTraceElement element : stackTraceElements) {
                            tmpErrorMessage += element.getFileName() + "\n";
                            tmpErrorMessage += element.getClassName() + "\n";
                            tmpErrorMessage += element.getMethodName() + "\n";
                            tmpErrorMessage += element.getLineNumber() + "\n";
                        }
                    }
                    if (composeContext.errorMessage == null) {
                        composeContext.errorMessage = tmpErrorMessage;
                    } else {
                        composeContext.errorMessage += tmpErrorMessage;
                    }
                    // Any exception in video setup turns off video entirely, so composing goes on
                    // with audio only or fails.
                    videoTrackIndex = 0;

                } finally {
                    // Released in finally, so a failing encoder or layer call cannot leave
                    // videoTracks locked.
                    composeContext.videoTracksLock.readLock().unlock();
                }
            }

            //start compose
            if (audioTrackIndex == 0 &&
                videoTrackIndex == 0) {
                //将所有文件流释放
                releaseResources(composeContext);
                // The empty or partly written output file is deleted, so a failed start leaves no
                // file behind.
                new File(composeContext.outputPath).delete();
                //补充error信息
                if (composeContext.errorMessage == null) {
                    // The final message is added after any codec errors, so the caller sees both
                    // why tracks failed and that none remained.
                    composeContext.errorMessage = "Not exists valid audio/video track!";
                } else {
                    composeContext.errorMessage += "Not existes valid audio/video track!";
                }
                return false;
            }

            //create and start audio mix thread
            composeContext.errorMessage = null;
            // Each latch has a count of one and is released by its mixer, so code that waits on
            // both latches waits for every mixer that was started.
            composeContext.audioMixLatch = new CountDownLatch(1);
            composeContext.videoMixLatch = new CountDownLatch(1);
            // The audio mixer starts only if the audio flag survived; it reads all its state from
            // composeContext.
            if (audioTrackIndex != 0) {
                composeContext.audioMixThread = new AudioMixThread();
                composeContext.audioMixThread.composeContext = composeContext;
                composeContext.audioMixThread.start();

            } else {
                //线程不执行则直接激发阻断事件
                composeContext.audioMixLatch.countDown();
                // The latch is counted down before it is cleared, so any thread already holding a
                // reference passes through, while a null latch marks that no audio mixer exists.
                composeContext.audioMixLatch = null;
            }

            //create and start video mix thread
            if (videoTrackIndex != 0) {
                // The video mixer starts after the audio mixer and shares the same context, along
                // with its encoder, surface and track lists.
                composeContext.videoMixThread = new VideoMixThread();
                composeContext.videoMixThread.composeContext = composeContext;
                composeContext.videoMixThread.start();

            } else {
                //线程不执行则直接激发阻断事件
                composeContext.videoMixLatch.countDown();
                // Same pattern as audio: counted down, then cleared, so that nothing waits for a
                // video mixer that never ran.
                composeContext.videoMixLatch = null;
            }

            //callback
            if (composeContext.stateListener != null) {
                // A listener exception is caught and printed, so a faulty callback cannot turn a
                // started compose into a false return.
                try {
                    // Only the String overload of onStart is called, with the output path.
                    composeContext.stateListener.onStart(composeContext.outputPath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // True means at least one mixer thread is running; results arrive later through the
            // listener and the context.
            return true;
        }

        // Reached for a null or foreign context, or for one that is already started; no state is
        // changed and errorMessage is not set.
        return false;
    }
}
