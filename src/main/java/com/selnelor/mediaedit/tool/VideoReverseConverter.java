/*
 * Reverses a chosen time range of a media file, optionally changes its speed, and writes the
 * result as an MP4 with AAC audio and AVC video. startComposing reads the source track formats,
 * clamps the time range, sizes and configures the encoders and the MediaMuxer, and stores all of
 * it in one MediaInfo. It then starts one audio and one video worker thread, and each of them
 * starts further threads. Audio is decoded into per-chunk cache files, which are replayed newest
 * first through rawAudioQueue into a thread that reverses the samples inside each chunk, then
 * through encodedAudioQueue into the AAC encoder. Video frames are saved as bitmaps, decoded back
 * one at a time in reverse order and drawn onto the encoder's input surface. The two encode
 * threads wait on each other's latches before starting the muxer, and whichever of
 * finishExtraction and finishTask finds both sides done first releases the codecs and calls the
 * listener.
 */
package com.selnelor.mediaedit.tool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Range;

import com.vellatro.mediaeditbase.AudioTransformer;
import com.vellatro.mediaeditbase.MISOSurface;
import com.vellatro.mediaeditbase.TextureRender;
import com.vellatro.mediaeditbase.util.BitmapUtil;
import com.selnelor.mediaedit.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public class VideoReverseConverter {
    public VideoReverseConverter() {
        mediaInfos = new ConcurrentHashMap<String, MediaInfo>();
    }

    /**
     * Holds the MediaInfo of each started task, keyed by source path. Starting again on the same
     * path replaces the entry, so getError then reports only the newest task for that path. This
     * class never removes entries.
     */
    public ConcurrentHashMap<String, MediaInfo> mediaInfos;

    /**
     * Forwards unchanged to startComposing, so true means the worker threads are running and false
     * means nothing was started.
     */
    public boolean start(String path, String outputPath, long startTimeUs, long endTimeUs, boolean audio,
                         float speed, EComposeQualityType quality, final AtomicBoolean cancelled,
                         OnComposerStateListener listener) {
        return startComposing(path, outputPath, startTimeUs, endTimeUs, audio, speed, quality,
                cancelled, listener);
    }

    /**
     * Returns the error text of the task last started on path, or null when path is null or
     * unknown. startComposing resets the text to null just before it starts the threads. A
     * non-null value therefore explains why startComposing returned false, or it comes from
     * failTask or abortTask appending stack frames during the run.
     */
    public String getError(String path) {
        if (path == null) {
            return null;
        } else {
            MediaInfo mediaInfo = mediaInfos.get(path);
            if (mediaInfo == null) {
                return null;
            } else {
                return MediaInfo.getErrorMessage(mediaInfo);
            }
        }
    }

    /**
     * Stops and releases the codecs, the surface, the extractor and the muxer. Each sits in its
     * own try block so that one failure does not keep the rest from being released, and each
     * released field is set to null so a repeated call skips it. Both audio queues are cleared and
     * then given an empty AudioFrameData, the end-of-stream marker, so a thread blocked in take on
     * either queue wakes up and leaves its loop. The muxer is handled last, after both encoders
     * have been stopped.
     */
    public final void releaseCodecs(MediaInfo mediaInfo) {
        if (mediaInfo == null) {
            return;
        }

        MediaCodec videoEncoder = MediaInfo.getVideoEncoder(mediaInfo);
        if (videoEncoder != null) {
            try {
                videoEncoder.stop();
                videoEncoder.release();
                MediaInfo.setVideoEncoder(mediaInfo, null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        MISOSurface surface = MediaInfo.getSurface(mediaInfo);
        if (surface != null) {
            try {
                surface.release();
                MediaInfo.setSurface(mediaInfo, null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        MediaExtractor extractor = MediaInfo.getExtractor(mediaInfo);
        if (extractor != null) {
            try {
                extractor.release();
                MediaInfo.setExtractor(mediaInfo, null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        MediaExtractor transformerExtractor = MediaInfo.getExtractor(mediaInfo);
        if (transformerExtractor != null) {
            try {
                transformerExtractor.release();
                MediaInfo.setExtractor(mediaInfo, null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // clear comes before put so that a full 64-slot queue has room for the marker and put does
        // not block here.
        LinkedBlockingDeque<AudioFrameData> rawAudioQueue = MediaInfo.getRawAudioQueue(mediaInfo);
        if (rawAudioQueue != null) {
            try {
                rawAudioQueue.clear();
                rawAudioQueue.put(new AudioFrameData());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        LinkedBlockingDeque<AudioFrameData> encodedAudioQueue = mediaInfo.encodedAudioQueue;
        if (encodedAudioQueue != null) {
            try {
                encodedAudioQueue.clear();
                encodedAudioQueue.put(new AudioFrameData());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        MediaCodec audioDecoder = MediaInfo.getAudioDecoder(mediaInfo);
        if (audioDecoder != null) {
            try {
                audioDecoder.stop();
                audioDecoder.release();
                MediaInfo.setAudioDecoder(mediaInfo, null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        MediaCodec audioEncoder = MediaInfo.getAudioEncoder(mediaInfo);
        if (audioEncoder != null) {
            try {
                audioEncoder.stop();
                audioEncoder.release();
                MediaInfo.setAudioEncoder(mediaInfo, null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // MediaMuxer.stop writes the file's final index. If the muxer never started, stop throws,
        // and the catch only prints the exception.
        MediaMuxer muxer = MediaInfo.getMuxer(mediaInfo);
        if (muxer != null) {
            try {
                muxer.stop();
                muxer.release();
                MediaInfo.setMuxer(mediaInfo, null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Exit hook of the video encode thread. The video extract thread also calls it when it failed
     * before starting that encode thread. If audio extraction has started and extractDone is still
     * false, the audio side runs the cleanup later in finishExtraction, so this returns. Otherwise
     * the finished flag lets the release, the deletion of a cancelled output and the listener
     * callback happen only once.
     */
    public static void finishTask(VideoReverseConverter reverser, MediaInfo mediaInfo) {
        if (mediaInfo == null)
            return;
        // The latch and the flag are set before any early return. This releases an audio encode
        // thread that is waiting for the video track, and lets finishExtraction see that video is
        // finished even when it, not this call, does the cleanup.
        mediaInfo.videoTrackLatch.countDown();
        mediaInfo.inputDone.getAndSet(true);
        if (mediaInfo.extractStarted.get() && !mediaInfo.extractDone.get())
            return;
        // getAndSet returns the old value, so only the first caller to get past the checks goes on
        // to the cleanup.
        if (mediaInfo.finished.getAndSet(true))
            return;

        reverser.releaseCodecs(mediaInfo);

        // cancelled is true both when the caller cancelled and after failTask or abortTask. A
        // failed task therefore also loses its output file and reports onInterrupt instead of
        // onFinish.
        if (mediaInfo.cancelled != null && mediaInfo.cancelled.get()) {
            //task cancelled, delete result file
            File mergedFile = new File(mediaInfo.outputPath);
            mergedFile.delete();
        }

        if (mediaInfo.listener != null) {
            if (mediaInfo.cancelled != null && mediaInfo.cancelled.get()) {
                mediaInfo.listener.onInterrupt(mediaInfo.path, mediaInfo.outputPath);
            } else {
                // The reported time is wall-clock milliseconds since startComposing stored
                // startTimeMillis.
                mediaInfo.listener.onFinish(mediaInfo.path, mediaInfo.outputPath,
                        System.currentTimeMillis() - mediaInfo.startTimeMillis);
            }
        }
    }

    /**
     * Error path of the audio threads. It sets cancelled, so every worker loop that polls the flag
     * stops. It counts down audioTrackLatch, so a video encode thread waiting for the audio track
     * is released, and it sets extractDone. It does no cleanup itself: that happens when
     * finishTask or finishExtraction next finds both sides done.
     */
    public static void failTask(VideoReverseConverter reverser, MediaInfo mediaInfo, Exception e) {
        if (mediaInfo == null)
            return;

        if (e != null) {
            StackTraceElement[] stackTrace = e.getStackTrace();
            if (stackTrace != null) {
                if (mediaInfo.errorMessage == null) {
                    mediaInfo.errorMessage = "";
                }
                // Only stack frames are recorded, four lines each (file, class, method, line
                // number), not the exception type or message. A two-frame trace adds eight lines.
                // Each call appends to any text already there.
                for (StackTraceElement stackTraceElement : stackTrace) {
                    mediaInfo.errorMessage += stackTraceElement.getFileName() + "\n";
                    mediaInfo.errorMessage += stackTraceElement.getClassName() + "\n";
                    mediaInfo.errorMessage += stackTraceElement.getMethodName() + "\n";
                    mediaInfo.errorMessage += stackTraceElement.getLineNumber() + "\n";
                }
            }
        }

        // A fresh flag is created when start was given a null cancelled. The later cleanup reads
        // this same field to decide whether to delete the output and call onInterrupt.
        if (mediaInfo.cancelled != null) {
            mediaInfo.cancelled.getAndSet(true);
        } else {
            mediaInfo.cancelled = new AtomicBoolean(true);
        }
        mediaInfo.audioTrackLatch.countDown();
        mediaInfo.extractDone.getAndSet(true);
    }

    /**
     * Exit hook of the audio encode thread. It marks audio done and returns unless inputDone is
     * already set or the task has no video track. Whichever of this method and finishTask sees both flags does the single
     * cleanup.
     */
    public static void finishExtraction(VideoReverseConverter reverser, MediaInfo mediaInfo) {
        // Counting down audioTrackLatch here releases a video encode thread that is waiting for an
        // audio track that was never added, for example when this thread left its loop before the
        // encoder reported its output format.
        if (mediaInfo == null)
            return;

        mediaInfo.audioTrackLatch.countDown();
        mediaInfo.extractDone.getAndSet(true);
        // With no video track there is no video side to wait for, so this side goes ahead alone.
        // With a video track it returns until finishTask or abortTask has set inputDone.
        if (!mediaInfo.inputDone.get() && mediaInfo.videoTrackIndex >= 0)
            return;
        if (mediaInfo.finished.getAndSet(true))
            return;

        reverser.releaseCodecs(mediaInfo);

        if (mediaInfo.cancelled != null && mediaInfo.cancelled.get()) {
            //task cancelled, delete result file
            File mergedFile = new File(mediaInfo.outputPath);
            mergedFile.delete();
        }

        if (mediaInfo.listener != null) {
            if (mediaInfo.cancelled != null && mediaInfo.cancelled.get()) {
                mediaInfo.listener.onInterrupt(mediaInfo.path, mediaInfo.outputPath);
            } else {
                mediaInfo.listener.onFinish(mediaInfo.path, mediaInfo.outputPath,
                        System.currentTimeMillis() - mediaInfo.startTimeMillis);
            }
        }
    }

    /**
     * Error path of the video threads, also used by the audio extract thread when its cache folder
     * cannot be created. It records the stack frames and sets cancelled as failTask does, counts
     * down videoTrackLatch for a waiting audio encode thread, and sets inputDone. Like failTask,
     * it leaves the cleanup to the completion hooks.
     */
    public static void abortTask(VideoReverseConverter reverser, MediaInfo mediaInfo, Exception e) {
        if (mediaInfo == null)
            return;

        if (e != null) {
            StackTraceElement[] stackTrace = e.getStackTrace();
            if (stackTrace != null) {
                if (mediaInfo.errorMessage == null) {
                    mediaInfo.errorMessage = "";
                }
                for (StackTraceElement stackTraceElement : stackTrace) {
                    mediaInfo.errorMessage += stackTraceElement.getFileName() + "\n";
                    mediaInfo.errorMessage += stackTraceElement.getClassName() + "\n";
                    mediaInfo.errorMessage += stackTraceElement.getMethodName() + "\n";
                    mediaInfo.errorMessage += stackTraceElement.getLineNumber() + "\n";
                }
            }
        }

        if (mediaInfo.cancelled != null) {
            mediaInfo.cancelled.getAndSet(true);
        } else {
            mediaInfo.cancelled = new AtomicBoolean(true);
        }
        // Clearing the one-slot bitmap queue frees its slot, so a decode thread blocked in put can
        // finish its put and then see cancelled.
        mediaInfo.frameBitmapQueue.clear();
        mediaInfo.videoTrackLatch.countDown();
        mediaInfo.inputDone.getAndSet(true);
    }

    /**
     * Checks the request, builds the task's MediaInfo and starts the worker threads, returning
     * true once they are running. Every false return comes before any thread starts, and getError
     * gives the reason when one was recorded. The checks that run before a MediaInfo exists reject
     * a null path, output or listener, a speed of zero or below, an output path equal to the
     * input, a missing file, and an explicit end less than half a second after the start.
     */
    public final boolean startComposing(final String path, final String outputPath, long startTimeUs, long endTimeUs, final boolean audio,
                                        float speed, EComposeQualityType quality, final AtomicBoolean cancelled,
                                        OnComposerStateListener listener) {
        if (path == null
                || outputPath == null
                || speed <= 0
                || listener == null
                || path.equals(outputPath)) {
            return false;
        }
        // A negative start is treated as the beginning of the source.
        if (startTimeUs < 0) {
            startTimeUs = 0;
        }
        // A negative endTimeUs means "to the end of the source" and is resolved after the tracks
        // are read. Example: start 1,000,000 and end 1,200,000 gives a 0.2 s range and is rejected
        // here.
        if (endTimeUs >= 0 && endTimeUs < startTimeUs + 500000L) {
            return false;
        }
        File file = new File(path);
        if (!file.exists() || !file.isFile()) {
            return false;
        }

        final MediaInfo mediaInfo = new MediaInfo();
        // The task is registered before the tracks are read so that getError can report why
        // reading them failed. Registering replaces any earlier task on the same path.
        mediaInfos.put(path, mediaInfo);

        MediaInfo.setStartTimeMillis(mediaInfo, System.currentTimeMillis());
        MediaInfo.setPath(mediaInfo, path);
        MediaInfo.setOutputPath(mediaInfo, outputPath);
        MediaInfo.setStartTimeUs(mediaInfo, startTimeUs);
        MediaInfo.setEndTimeUs(mediaInfo, endTimeUs);
        MediaInfo.setAudioEnabled(mediaInfo, audio);
        MediaInfo.setSpeed(mediaInfo, speed);
        MediaInfo.setQuality(mediaInfo, quality);
        MediaInfo.setCancelled(mediaInfo, cancelled);
        MediaInfo.setListener(mediaInfo, listener);

        // A null quality falls back to normal, which also sets the 1280 size bound and the bitrate
        // factor used below.
        if (MediaInfo.getQuality(mediaInfo) == null) {
            MediaInfo.setQuality(mediaInfo, EComposeQualityType.EQualityNormal);
        }

        //Get Source Audio/Video Duration
        MediaExtractor extractor = null;
        // This extractor only reads track formats. The audio extract thread opens its own
        // extractor later, and the finally below releases this one on every path out of the block.
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(MediaInfo.getPath(mediaInfo));

            int trackCount = extractor.getTrackCount();
            // A file the extractor can open but that has no tracks fails here, and the finally
            // still releases the extractor.
            if (trackCount <= 0) {
                MediaInfo.setErrorMessage(mediaInfo, "Source file not exists any valid audio/video track!");
                return false;
            } else {
                // When several tracks share a kind, the last one wins, because each match
                // overwrites the stored index and format. Audio tracks are only considered when
                // audio is enabled; a disabled audio track falls through to the video test and is
                // ignored. maxSourceDurationUs ends up as the longest declared duration among the
                // tracks examined.
                for (int i = 0; i < trackCount; i++) {
                    MediaFormat format = extractor.getTrackFormat(i);

                    String str = format.getString(MediaFormat.KEY_MIME);
                    if (MediaInfo.isAudioEnabled(mediaInfo) && str.startsWith("audio/")) {
                        MediaInfo.setAudioTrackIndex(mediaInfo, i);
                        MediaInfo.setAudioFormat(mediaInfo, format);
                        //Get audio duration
                        if (format.containsKey(MediaFormat.KEY_DURATION)) {
                            MediaInfo.setSourceAudioDurationUs(mediaInfo, format.getLong(MediaFormat.KEY_DURATION));

                            if (MediaInfo.getMaxSourceDurationUs(mediaInfo) < MediaInfo.getSourceAudioDurationUs(mediaInfo)) {
                                MediaInfo.setMaxSourceDurationUs(mediaInfo, MediaInfo.getSourceAudioDurationUs(mediaInfo));
                            }
                        }
                        //Get audio PCM encoding
                        if (format.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                            // When this key is absent, sourcePcmEncoding stays 0 and the encoder
                            // setup below assumes 16-bit PCM.
                            MediaInfo.setSourcePcmEncoding(mediaInfo, format.getInteger(MediaFormat.KEY_PCM_ENCODING));
                        }
                        //Get audio channel count
                        if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                            MediaInfo.setSourceChannelCount(mediaInfo, format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
                        }
                        //Get audio sample rate
                        if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                            MediaInfo.setSourceSampleRate(mediaInfo, format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
                        }
                        //Get audio bitrate if present.
                        if (format.containsKey(MediaFormat.KEY_BIT_RATE)) {
                            MediaInfo.setSourceAudioBitrate(mediaInfo, format.getInteger(MediaFormat.KEY_BIT_RATE));
                        }
                    } else if (str.startsWith("video/")) {
                        MediaInfo.setVideoTrackIndex(mediaInfo, i);
                        MediaInfo.setVideoFormat(mediaInfo, format);
                        //Get video duration
                        if (format.containsKey(MediaFormat.KEY_DURATION)) {
                            MediaInfo.setSourceVideoDurationUs(mediaInfo, format.getLong(MediaFormat.KEY_DURATION));

                            if (MediaInfo.getMaxSourceDurationUs(mediaInfo) < MediaInfo.getSourceVideoDurationUs(mediaInfo)) {
                                MediaInfo.setMaxSourceDurationUs(mediaInfo, MediaInfo.getSourceVideoDurationUs(mediaInfo));
                            }
                        }
                        //Get video width
                        if (format.containsKey(MediaFormat.KEY_WIDTH)) {
                            MediaInfo.setSourceWidth(mediaInfo, format.getInteger(MediaFormat.KEY_WIDTH));
                        }
                        //Get video height
                        if (format.containsKey(MediaFormat.KEY_HEIGHT)) {
                            MediaInfo.setSourceHeight(mediaInfo, format.getInteger(MediaFormat.KEY_HEIGHT));
                        }
                        //Get video rotation if present.
                        if (format.containsKey(MediaFormat.KEY_ROTATION)) {
                            // Rotation later decides whether the output width and height are
                            // swapped, and how the extraction scale is computed in the video
                            // extract thread.
                            MediaInfo.setSourceRotation(mediaInfo, format.getInteger(MediaFormat.KEY_ROTATION));
                        }
                        //Get video frame rate if present.
                        if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                            // sourceFrameRate also drives frame dropping for speeds above 1. It
                            // stays 0 when the key is absent, and 0 turns the dropping off.
                            MediaInfo.setSourceFrameRate(mediaInfo, format.getInteger(MediaFormat.KEY_FRAME_RATE));
                        }
                        //Get video bitrate if present.
                        if (format.containsKey(MediaFormat.KEY_BIT_RATE)) {
                            MediaInfo.setSourceVideoBitrate(mediaInfo, format.getInteger(MediaFormat.KEY_BIT_RATE));
                        }
                        //Get video i-frame interval if present.
                        if (format.containsKey(MediaFormat.KEY_I_FRAME_INTERVAL)) {
                            MediaInfo.setSourceIFrameInterval(mediaInfo, format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL));
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure while reading the tracks is stored as the exception message followed by
            // four lines per stack frame, and the start ends with false. The setup catches below
            // use the same format.
            ex.printStackTrace();

            String strErr = ex.getLocalizedMessage() + "\n";
            StackTraceElement[] stackTrace = ex.getStackTrace();
            if (stackTrace != null) {
                for (StackTraceElement stackTraceElement : stackTrace) {
                    strErr += stackTraceElement.getFileName() + "\n";
                    strErr += stackTraceElement.getClassName() + "\n";
                    strErr += stackTraceElement.getMethodName() + "\n";
                    strErr += stackTraceElement.getLineNumber() + "\n";
                }
            }
            MediaInfo.setErrorMessage(mediaInfo, strErr);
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
        // Ends the start when neither kind of track is usable; this includes an audio-only file
        // with audio disabled.
        if (MediaInfo.getAudioTrackIndex(mediaInfo) < 0 && MediaInfo.getVideoTrackIndex(mediaInfo) < 0) {
            MediaInfo.setErrorMessage(mediaInfo, "Source file not exists any valid audio/video track!");
            return false;
        }
        // A start beyond the longest track fails. An end beyond it, or a negative end, is pulled
        // back to it. Example: a 10 s source with start 9.8 s and end -1 gets end 10 s, which is a
        // 0.2 s range and is rejected by the check after that.
        if (MediaInfo.getStartTimeUs(mediaInfo) > MediaInfo.getMaxSourceDurationUs(mediaInfo)) {
            MediaInfo.setErrorMessage(mediaInfo, "Source start time should not later than source total time!");
            return false;
        }
        if (MediaInfo.getEndTimeUs(mediaInfo) < 0 || MediaInfo.getEndTimeUs(mediaInfo) > MediaInfo.getMaxSourceDurationUs(mediaInfo)) {
            MediaInfo.setEndTimeUs(mediaInfo, MediaInfo.getMaxSourceDurationUs(mediaInfo));
        }
        if (MediaInfo.getEndTimeUs(mediaInfo) - MediaInfo.getStartTimeUs(mediaInfo) < 500000L) {
            MediaInfo.setErrorMessage(mediaInfo, "Source time range should not shorter than 0.5 second!");
            return false;
        }

        //Set Target Composition Parameters
        try {
            File tempFile = new File(outputPath);
            // outputPath needs a folder part. Without one, getParentFile returns null, the
            // exception is caught below, no muxer is created and the start returns false.
            if ((!tempFile.getParentFile().exists() || !tempFile.getParentFile().isDirectory()) && !tempFile.getParentFile().mkdirs()) {
                MediaInfo.setErrorMessage(mediaInfo, "Target directory create failed!\n" + tempFile.getParentFile().getPath());
                return false;
            }
            // The output is always MPEG-4 with orientation hint 0. For rotated sources the output
            // width and height are swapped further down instead.
            MediaInfo.setMuxer(mediaInfo, new MediaMuxer(MediaInfo.getOutputPath(mediaInfo), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4));
            MediaInfo.getMuxer(mediaInfo).setOrientationHint(0);
        } catch (Exception ex) {
            ex.printStackTrace();

            String strErr = ex.getLocalizedMessage() + "\n";
            StackTraceElement[] stackTrace = ex.getStackTrace();
            if (stackTrace != null) {
                for (StackTraceElement stackTraceElement : stackTrace) {
                    strErr += stackTraceElement.getFileName() + "\n";
                    strErr += stackTraceElement.getClassName() + "\n";
                    strErr += stackTraceElement.getMethodName() + "\n";
                    strErr += stackTraceElement.getLineNumber() + "\n";
                }
            }
            MediaInfo.setErrorMessage(mediaInfo, strErr);
        }
        // Also reached after the catch above: a null muxer means creating it failed and the error
        // message is already stored.
        if (MediaInfo.getMuxer(mediaInfo) == null) {
            return false;
        }

        //Find Proper Total Duration
        if (MediaInfo.getAudioTrackIndex(mediaInfo) >= 0 && MediaInfo.getSourceAudioDurationUs(mediaInfo) <= 0) {
            // A chosen track with no declared duration is assumed to last as long as the longest
            // track.
            MediaInfo.setSourceAudioDurationUs(mediaInfo, MediaInfo.getMaxSourceDurationUs(mediaInfo));
        }
        if (MediaInfo.getVideoTrackIndex(mediaInfo) >= 0 && MediaInfo.getSourceVideoDurationUs(mediaInfo) <= 0) {
            MediaInfo.setSourceVideoDurationUs(mediaInfo, MediaInfo.getMaxSourceDurationUs(mediaInfo));
        }

        //Find proper audio duration
        MediaInfo.setTrimDurationUs(mediaInfo, MediaInfo.getEndTimeUs(mediaInfo) - MediaInfo.getStartTimeUs(mediaInfo));
        // totalDurationUs becomes the part of the range that the audio actually covers. Example:
        // audio 8 s, video 10 s, start 2 s and end 10 s give min(10, 8) - 2 = 6 s. When there is
        // no audio duration it falls back to the trim length. A start at or past the end of the
        // audio drops the audio track but keeps the video.
        MediaInfo.setTotalDurationUs(mediaInfo, MediaInfo.getSourceAudioDurationUs(mediaInfo));
        if (MediaInfo.getTotalDurationUs(mediaInfo) <= 0) {
            MediaInfo.setTotalDurationUs(mediaInfo, MediaInfo.getTrimDurationUs(mediaInfo));
        } else if (MediaInfo.getStartTimeUs(mediaInfo) >= MediaInfo.getTotalDurationUs(mediaInfo)) {
            MediaInfo.setAudioFormat(mediaInfo, null);
            MediaInfo.setAudioTrackIndex(mediaInfo, -1);
        } else {
            MediaInfo.setTotalDurationUs(mediaInfo, Math.min(MediaInfo.getEndTimeUs(mediaInfo),
                    MediaInfo.getTotalDurationUs(mediaInfo))
                    - MediaInfo.getStartTimeUs(mediaInfo));
        }

        MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        //Prepare audio decoder and encoder
        if (MediaInfo.getAudioFormat(mediaInfo) != null) {
            // A null name means no decoder on the device handles the source audio. The else branch
            // then drops the audio track and stores a message, and that message is cleared again
            // before the threads start if video still goes ahead.
            String decoderName = codecList.findDecoderForFormat(MediaInfo.getAudioFormat(mediaInfo));
            if (decoderName != null) {
                try {
                    MediaInfo.setAudioDecoder(mediaInfo, MediaCodec.createByCodecName(decoderName));
                    // The decoder is configured without a surface, so it writes raw PCM into byte
                    // buffers that the audio extract thread copies out.
                    MediaInfo.getAudioDecoder(mediaInfo).configure(MediaInfo.getAudioFormat(mediaInfo), null, null, 0);
                    // The audio encoder is always AAC, whatever the source codec.
                    MediaInfo.setAudioEncoder(mediaInfo, MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC));
                    //Find audio encoder properties
                    MediaCodecInfo codecInfo = MediaInfo.getAudioEncoder(mediaInfo).getCodecInfo();
                    if (codecInfo != null) {
                        MediaCodecInfo.CodecCapabilities caps = codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_AUDIO_AAC);
                        MediaCodecInfo.AudioCapabilities encodeAudioCaps = caps.getAudioCapabilities();
                        //Find proper pcm encoding
                        if (MediaInfo.getSourcePcmEncoding(mediaInfo) != 0) {
                            // A declared source encoding is kept. Otherwise 16-bit PCM is assumed,
                            // and that value goes into the encoder format below.
                            MediaInfo.setPcmEncoding(mediaInfo, MediaInfo.getSourcePcmEncoding(mediaInfo));
                        } else {
                            MediaInfo.setPcmEncoding(mediaInfo, AudioFormat.ENCODING_PCM_16BIT);
                        }
                        //Find proper channel count
                        MediaInfo.setChannelCount(mediaInfo, MediaInfo.getSourceChannelCount(mediaInfo));
                        // The channel count is forced to at least 1 and at most what the encoder
                        // accepts. Example: a source with no channel count gives 0, which is
                        // raised to 1; a six-channel source on an encoder that accepts two inputs
                        // is cut to 2.
                        if (MediaInfo.getChannelCount(mediaInfo) < 1) {
                            MediaInfo.setChannelCount(mediaInfo, 1);
                        }
                        if (MediaInfo.getChannelCount(mediaInfo) > encodeAudioCaps.getMaxInputChannelCount()) {
                            MediaInfo.setChannelCount(mediaInfo, encodeAudioCaps.getMaxInputChannelCount());
                        }
                        //Find proper sample rate
                        MediaInfo.setSampleRate(mediaInfo, MediaInfo.getSourceSampleRate(mediaInfo));
                        // A missing source rate becomes 44100 Hz. The clamp uses the lower bound
                        // of the first supported range and the upper bound of the last, so a rate
                        // that falls in a gap between two ranges is left as it is. Example: with
                        // one range 8000 to 48000, a 96000 Hz source is encoded at 48000.
                        if (MediaInfo.getSampleRate(mediaInfo) <= 0) {
                            MediaInfo.setSampleRate(mediaInfo, 44100);
                        }
                        Range<Integer>[] sampleRateRanges = encodeAudioCaps.getSupportedSampleRateRanges();
                        if (sampleRateRanges != null && sampleRateRanges.length > 0) {
                            int min = sampleRateRanges[0].getLower();
                            int max = sampleRateRanges[sampleRateRanges.length - 1].getUpper();
                            if (MediaInfo.getSampleRate(mediaInfo) < min) {
                                MediaInfo.setSampleRate(mediaInfo, min);
                            } else if (MediaInfo.getSampleRate(mediaInfo) > max) {
                                MediaInfo.setSampleRate(mediaInfo, max);
                            }
                        }
                        //Find proper bitrate
                        MediaInfo.setAudioBitrate(mediaInfo, MediaInfo.getSourceAudioBitrate(mediaInfo));
                        // A missing source bitrate becomes 96000, then it is clamped to the
                        // encoder's range. Example: a 320,000 bps source on an encoder whose range
                        // ends at 256,000 is encoded at 256,000.
                        if (MediaInfo.getAudioBitrate(mediaInfo) <= 0) {
                            MediaInfo.setAudioBitrate(mediaInfo, 96000);
                        }
                        Range<Integer> audioBitrateRange = encodeAudioCaps.getBitrateRange();
                        if (audioBitrateRange != null) {
                            int min = audioBitrateRange.getLower();
                            int max = audioBitrateRange.getUpper();
                            if (MediaInfo.getAudioBitrate(mediaInfo) < min) {
                                MediaInfo.setAudioBitrate(mediaInfo, min);
                            } else if (MediaInfo.getAudioBitrate(mediaInfo) > max) {
                                MediaInfo.setAudioBitrate(mediaInfo, max);
                            }
                        }

                        MediaFormat encodeFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
                                MediaInfo.getSampleRate(mediaInfo), MediaInfo.getChannelCount(mediaInfo));
                        // The encoder's declared duration is the output length after the speed
                        // change, with a 0.5 s floor. Example: 6 s at speed 2 gives 3 s; 6 s at
                        // speed 20 gives 0.3 s, which is raised to 0.5 s.
                        long totalDurationUS = MediaInfo.getTotalDurationUs(mediaInfo);
                        if (MediaInfo.getSpeed(mediaInfo) != 1) {
                            totalDurationUS /= MediaInfo.getSpeed(mediaInfo);
                            if (totalDurationUS < 500000L) {
                                totalDurationUS = 500000L;
                            }
                        }
                        encodeFormat.setLong(MediaFormat.KEY_DURATION, totalDurationUS);
                        encodeFormat.setInteger(MediaFormat.KEY_PCM_ENCODING, MediaInfo.getPcmEncoding(mediaInfo));
                        encodeFormat.setInteger(MediaFormat.KEY_BIT_RATE, MediaInfo.getAudioBitrate(mediaInfo));

                        final int defaultProfile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
                        // AAC Low Complexity profile. It is fixed here and does not depend on the
                        // source.
                        encodeFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, defaultProfile);
                        // Each encoder input buffer may hold up to 65536 bytes, the same size as
                        // the 64 KiB arrays the audio threads use to read chunks.
                        encodeFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 65536);
                        MediaInfo.getAudioEncoder(mediaInfo).configure(encodeFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

                        // pcmBytesPerSecond turns chunk byte lengths into microseconds in
                        // AudioReverseThread. It uses the source rate and channel count, not the
                        // clamped encoder values: 44100 Hz 16-bit stereo gives 44100 × 2 × 2 =
                        // 176,400 bytes per second. Any encoding other than 8-bit counts as two
                        // bytes per sample.
                        int bytesPerSample = 0;
                        switch (MediaInfo.getSourcePcmEncoding(mediaInfo)) {
                            case AudioFormat.ENCODING_PCM_8BIT:
                                bytesPerSample = 1;
                                break;
                            default:
                                bytesPerSample = 2;
                                break;
                        }
                        MediaInfo.setPcmBytesPerSecond(mediaInfo, (long) (MediaInfo.getSourceSampleRate(mediaInfo) * bytesPerSample * MediaInfo.getSourceChannelCount(mediaInfo)));
                    }
                } catch (Exception ex) {
                    // A failure anywhere in the audio setup releases whatever codec was already
                    // created and drops only the audio track, so the task can still go on with
                    // video.
                    ex.printStackTrace();
                    if (MediaInfo.getAudioDecoder(mediaInfo) != null) {
                        MediaInfo.getAudioDecoder(mediaInfo).release();
                        MediaInfo.setAudioDecoder(mediaInfo, null);
                    }
                    if (MediaInfo.getAudioEncoder(mediaInfo) != null) {
                        MediaInfo.getAudioEncoder(mediaInfo).release();
                        MediaInfo.setAudioEncoder(mediaInfo, null);
                    }

                    MediaInfo.setAudioFormat(mediaInfo, null);
                    MediaInfo.setAudioTrackIndex(mediaInfo, -1);

                    String strErr = ex.getLocalizedMessage() + "\n";
                    StackTraceElement[] stackTrace = ex.getStackTrace();
                    if (stackTrace != null) {
                        for (StackTraceElement stackTraceElement : stackTrace) {
                            strErr += stackTraceElement.getFileName() + "\n";
                            strErr += stackTraceElement.getClassName() + "\n";
                            strErr += stackTraceElement.getMethodName() + "\n";
                            strErr += stackTraceElement.getLineNumber() + "\n";
                        }
                    }
                    MediaInfo.setErrorMessage(mediaInfo, strErr);
                }
            } else {
                // No decoder: audio is dropped and the reason is stored. The reason survives only
                // if video setup also fails and no track remains.
                MediaInfo.setAudioFormat(mediaInfo, null);
                MediaInfo.setAudioTrackIndex(mediaInfo, -1);
                MediaInfo.setErrorMessage(mediaInfo, "No support audio decoder for source file!");
            }
        }

        //Find proper video duration
        MediaInfo.setVideoDurationUs(mediaInfo, MediaInfo.getSourceVideoDurationUs(mediaInfo));
        // Same rule as the audio total: the part of the range the video covers, the trim length
        // when the duration is unknown, and no video when the start is at or past the end of the
        // video.
        if (MediaInfo.getVideoDurationUs(mediaInfo) <= 0) {
            MediaInfo.setVideoDurationUs(mediaInfo, MediaInfo.getTrimDurationUs(mediaInfo));
        } else if (MediaInfo.getStartTimeUs(mediaInfo) >= MediaInfo.getVideoDurationUs(mediaInfo)) {
            MediaInfo.setVideoFormat(mediaInfo, null);
            MediaInfo.setVideoTrackIndex(mediaInfo, -1);
        } else {
            MediaInfo.setVideoDurationUs(mediaInfo, Math.min(MediaInfo.getEndTimeUs(mediaInfo),
                    MediaInfo.getVideoDurationUs(mediaInfo))
                    - MediaInfo.getStartTimeUs(mediaInfo));
        }
        if (MediaInfo.getVideoFormat(mediaInfo) != null) {
            try {
                // The output is always AVC. Source frames reach the encoder as bitmaps drawn onto
                // its input surface, so no video decoder is created here.
                MediaInfo.setVideoEncoder(mediaInfo, MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC));
                //Find video encoder properties
                MediaCodecInfo codecInfo = MediaInfo.getVideoEncoder(mediaInfo).getCodecInfo();
                if (codecInfo != null) {
                    MediaCodecInfo.CodecCapabilities caps = codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
                    MediaCodecInfo.VideoCapabilities encodeVideoCaps = caps.getVideoCapabilities();

                    // w2 and h2 start at the stored source size. The quality picks a square bound,
                    // so the longer side is what gets limited.
                    int w2 = MediaInfo.getSourceWidth(mediaInfo);
                    int h2 = MediaInfo.getSourceHeight(mediaInfo);
                    int refWidth = 1280;
                    int refHeight;

                    switch (MediaInfo.getQuality(mediaInfo)) {
                        case EQualityLow:
                            refWidth = 960;
                            refHeight = 960;
                            break;
                        case EQualityNormal:
                            refWidth = 1280;
                            refHeight = 1280;
                            break;
                        case EQualityHigh:
                            refWidth = 1920;
                            refHeight = 1920;
                            break;
                        default:
                            refWidth = 1280;
                            refHeight = 1280;
                            break;
                    }
                    //Scale the size down to the quality limit, keeping the aspect ratio
                    if (w2 > refWidth) {

                        // The width is over the bound. If the height scaled to match fits, the
                        // width becomes the bound: at normal quality 1920x1080 gives h3 = 1280 ×
                        // 1080 / 1920 = 720, so 1280x720. Otherwise the height becomes the bound:
                        // 1440x2560 gives h3 = 2275, so w2 = 1280 × 0.5625 = 720 and h2 = 1280.
                        float widthPerHeight = (float) MediaInfo.getSourceWidth(mediaInfo) / MediaInfo.getSourceHeight(mediaInfo);
                        int h3 = (int) (refWidth * ((float) MediaInfo.getSourceHeight(mediaInfo) / (float) MediaInfo.getSourceWidth(mediaInfo)));
                        if (h3 <= refHeight) {
                            w2 = refWidth;
                            h2 = h3;
                        } else {
                            w2 = (int) (refHeight * widthPerHeight);
                            h2 = refHeight;
                        }
                    } else if (h2 > refHeight) {

                        // Only the height is over the bound, so the height becomes the bound and
                        // the width follows the aspect ratio. Example at normal quality: 1080x1920
                        // gives w3 = 1280 × 1080 / 1920 = 720, so 720x1280.
                        float widthPerHeight = (float) MediaInfo.getSourceWidth(mediaInfo) / MediaInfo.getSourceHeight(mediaInfo);
                        float heightPerWidth = (float) MediaInfo.getSourceHeight(mediaInfo) / MediaInfo.getSourceWidth(mediaInfo);
                        int w3 = (int) (refHeight * widthPerHeight);
                        if (w3 <= refWidth) {
                            w2 = w3;
                            h2 = refHeight;
                        } else {
                            w2 = refWidth;
                            h2 = (int) (refWidth * heightPerWidth);
                        }
                    }
                    // The ratios are taken before the encoder limits are applied, so clamping one
                    // side recomputes the other with the same shape. The height pass runs last, so
                    // the height wins when both sides are out of range.
                    float ratioWidthToHeight = w2 / (float) h2;
                    float ratioHeightToWidth = h2 / (float) w2;

                    Range<Integer> rangeWidth = encodeVideoCaps.getSupportedWidths();
                    Range<Integer> rangeHeight = encodeVideoCaps.getSupportedHeights();
                    if (rangeWidth != null) {
                        if (w2 < rangeWidth.getLower()) {
                            w2 = rangeWidth.getLower();
                        } else if (w2 > rangeWidth.getUpper()) {
                            w2 = rangeWidth.getUpper();
                        }
                        // Example: 1280x720 with a supported width range ending at 1024 gives w2 =
                        // 1024 and h2 = 1024 × 0.5625 = 576.
                        h2 = (int) (w2 * ratioHeightToWidth);
                    }
                    if (rangeHeight != null) {
                        if (h2 < rangeHeight.getLower()) {
                            h2 = rangeHeight.getLower();
                        } else if (h2 > rangeHeight.getUpper()) {
                            h2 = rangeHeight.getUpper();
                        }
                        w2 = (int) (h2 * ratioWidthToHeight);
                    }
                    //Keep width and height even
                    if (w2 % 2 != 0) {
                        w2--;
                    }
                    if (h2 % 2 != 0) {
                        h2--;
                    }
                    // Clamping again after rounding down to even numbers keeps each side inside
                    // the encoder range, even if a side then ends up odd.
                    if (rangeWidth != null) {
                        if (w2 < rangeWidth.getLower()) {
                            w2 = rangeWidth.getLower();
                        } else if (w2 > rangeWidth.getUpper()) {
                            w2 = rangeWidth.getUpper();
                        }
                    }
                    if (rangeHeight != null) {
                        if (h2 < rangeHeight.getLower()) {
                            h2 = rangeHeight.getLower();
                        } else if (h2 > rangeHeight.getUpper()) {
                            h2 = rangeHeight.getUpper();
                        }
                    }

                    // For 90 and 270 degree sources the sizes were computed from the stored width
                    // and height, so they are swapped. Example: stored 1920x1080 with rotation 90
                    // becomes a 720x1280 output at normal quality. pixelCount is taken after the
                    // swap, which does not change it.
                    if (MediaInfo.getSourceRotation(mediaInfo) == 90 || MediaInfo.getSourceRotation(mediaInfo) == 270) {
                        MediaInfo.setOutputWidth(mediaInfo, h2);
                        MediaInfo.setOutputHeight(mediaInfo, w2);
                    } else {
                        MediaInfo.setOutputWidth(mediaInfo, w2);
                        MediaInfo.setOutputHeight(mediaInfo, h2);
                    }
                    MediaInfo.setPixelCount(mediaInfo, MediaInfo.getOutputWidth(mediaInfo) * MediaInfo.getOutputHeight(mediaInfo));
                    //Find proper frame rate
                    MediaInfo.setOutputFrameRate(mediaInfo, MediaInfo.getSourceFrameRate(mediaInfo));

                    // The frame rate is the source rate capped at 30, or 30 when the rate is
                    // unknown. Example: a 60 fps source is encoded at 30.
                    if (MediaInfo.getOutputFrameRate(mediaInfo) <= 0
                            || MediaInfo.getOutputFrameRate(mediaInfo) > 30) {
                        MediaInfo.setOutputFrameRate(mediaInfo, 30);
                    }

                    //Find proper bitrate
                    long videoBitrate = (long) MediaInfo.getPixelCount(mediaInfo) * MediaInfo.getOutputFrameRate(mediaInfo) * 32;
                    // pixelCount × fps × 32 divided by a factor × fps leaves the bitrate as a
                    // multiple of the pixel count: half for low, one for normal, eight for high.
                    // Example: 1280x720 is 921,600 pixels, giving 460,800, 921,600 or 7,372,800
                    // bits per second before the encoder's range is applied.
                    if (MediaInfo.getQuality(mediaInfo) == EComposeQualityType.EQualityLow) {
                        MediaInfo.setOutputVideoBitrate(mediaInfo, (int) (videoBitrate
                                / (64 * MediaInfo.getOutputFrameRate(mediaInfo))));
                    } else if (MediaInfo.getQuality(mediaInfo) == EComposeQualityType.EQualityNormal) {
                        MediaInfo.setOutputVideoBitrate(mediaInfo, (int) (videoBitrate
                                / (32 * MediaInfo.getOutputFrameRate(mediaInfo))));
                    } else if (MediaInfo.getQuality(mediaInfo) == EComposeQualityType.EQualityHigh) {
                        MediaInfo.setOutputVideoBitrate(mediaInfo, (int) (videoBitrate
                                / (4 * MediaInfo.getOutputFrameRate(mediaInfo))));
                    } else {
                        MediaInfo.setOutputVideoBitrate(mediaInfo, (int) (videoBitrate
                                / (32 * MediaInfo.getOutputFrameRate(mediaInfo))));
                    }

                    // The encoder's supported bitrate range has the last word over the
                    // quality-based value.
                    Range<Integer> bitrateRange = encodeVideoCaps.getBitrateRange();
                    if (MediaInfo.getOutputVideoBitrate(mediaInfo) < bitrateRange.getLower()) {
                        MediaInfo.setOutputVideoBitrate(mediaInfo, bitrateRange.getLower());
                    }
                    if (MediaInfo.getOutputVideoBitrate(mediaInfo) > bitrateRange.getUpper()) {
                        MediaInfo.setOutputVideoBitrate(mediaInfo, bitrateRange.getUpper());
                    }
                }

                // The same formula again, used when the block above left no positive bitrate.
                if (MediaInfo.getOutputVideoBitrate(mediaInfo) <= 0) {
                    long videoBitrate = (long) MediaInfo.getPixelCount(mediaInfo) * MediaInfo.getOutputFrameRate(mediaInfo) * 32;
                    if (MediaInfo.getQuality(mediaInfo) == EComposeQualityType.EQualityLow) {
                        MediaInfo.setOutputVideoBitrate(mediaInfo, (int) (videoBitrate
                                / (64 * MediaInfo.getOutputFrameRate(mediaInfo))));
                    } else if (MediaInfo.getQuality(mediaInfo) == EComposeQualityType.EQualityNormal) {
                        MediaInfo.setOutputVideoBitrate(mediaInfo, (int) (videoBitrate
                                / (32 * MediaInfo.getOutputFrameRate(mediaInfo))));
                    } else if (MediaInfo.getQuality(mediaInfo) == EComposeQualityType.EQualityHigh) {
                        MediaInfo.setOutputVideoBitrate(mediaInfo, (int) (videoBitrate
                                / (4 * MediaInfo.getOutputFrameRate(mediaInfo))));
                    } else {
                        MediaInfo.setOutputVideoBitrate(mediaInfo, (int) (videoBitrate
                                / (32 * MediaInfo.getOutputFrameRate(mediaInfo))));
                    }
                }

                //Find proper i-frame-interval
                MediaInfo.setIFrameInterval(mediaInfo, 1);
                // One key frame per second. The declared duration follows the audio rule: divided
                // by speed, with a 0.5 s floor.
                MediaFormat textureFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                        MediaInfo.getOutputWidth(mediaInfo), MediaInfo.getOutputHeight(mediaInfo));
                long videoDurationUSec = MediaInfo.getVideoDurationUs(mediaInfo);
                if (MediaInfo.getSpeed(mediaInfo) != 1) {
                    videoDurationUSec /= MediaInfo.getSpeed(mediaInfo);
                    if (videoDurationUSec < 500000L) {
                        videoDurationUSec = 500000L;
                    }
                }
                textureFormat.setLong(MediaFormat.KEY_DURATION, videoDurationUSec);
                // Variable bitrate. COLOR_FormatSurface makes the encoder take its input from the
                // surface created below instead of from byte buffers.
                textureFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
                textureFormat.setInteger(MediaFormat.KEY_FRAME_RATE, MediaInfo.getOutputFrameRate(mediaInfo));
                textureFormat.setInteger(MediaFormat.KEY_BIT_RATE, MediaInfo.getOutputVideoBitrate(mediaInfo));
                textureFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                textureFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, MediaInfo.getIFrameInterval(mediaInfo));

                MediaInfo.getVideoEncoder(mediaInfo).configure(textureFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                // The MISOSurface is created at the output size and bound to the encoder's input
                // surface. The video extract thread later renders each reversed frame through it.
                MediaInfo.setSurface(mediaInfo, new MISOSurface(MediaInfo.getOutputWidth(mediaInfo),
                        MediaInfo.getOutputHeight(mediaInfo)));
                MediaInfo.getSurface(mediaInfo).bindOutputSurface(
                        MediaInfo.getVideoEncoder(mediaInfo).createInputSurface());
            } catch (Exception ex) {
                // A failure in the video setup releases the encoder and surface and drops only the
                // video track. Its message is appended after any audio message, so both stay
                // readable if nothing remains.
                ex.printStackTrace();

                if (MediaInfo.getVideoEncoder(mediaInfo) != null) {
                    MediaInfo.getVideoEncoder(mediaInfo).release();
                    MediaInfo.setVideoEncoder(mediaInfo, null);
                }
                if (MediaInfo.getSurface(mediaInfo) != null) {
                    MediaInfo.getSurface(mediaInfo).release();
                    MediaInfo.setSurface(mediaInfo, null);
                }

                MediaInfo.setVideoFormat(mediaInfo, null);
                MediaInfo.setVideoTrackIndex(mediaInfo, -1);

                String strErr = ex.getLocalizedMessage() + "\n";
                StackTraceElement[] stackTrace = ex.getStackTrace();
                if (stackTrace != null) {
                    for (StackTraceElement stackTraceElement : stackTrace) {
                        strErr += stackTraceElement.getFileName() + "\n";
                        strErr += stackTraceElement.getClassName() + "\n";
                        strErr += stackTraceElement.getMethodName() + "\n";
                        strErr += stackTraceElement.getLineNumber() + "\n";
                    }
                }
                if (MediaInfo.getErrorMessage(mediaInfo) == null) {
                    MediaInfo.setErrorMessage(mediaInfo, strErr);
                } else {
                    MediaInfo.setErrorMessage(mediaInfo, MediaInfo.getErrorMessage(mediaInfo) + strErr);
                }
            }
        }

        // Both tracks were dropped or failed. The muxer was already created, so it is released and
        // its file deleted; the stored messages stay readable through getError.
        if (MediaInfo.getAudioTrackIndex(mediaInfo) < 0 && MediaInfo.getVideoTrackIndex(mediaInfo) < 0) {
            //Source file not valid
            MediaInfo.getMuxer(mediaInfo).release();
            File tempFile = new File(MediaInfo.getOutputPath(mediaInfo));
            tempFile.delete();
            return false;
        }

        // From here the task runs, so a message left by a dropped track is cleared. Later text
        // only comes from the worker threads.
        MediaInfo.setErrorMessage(mediaInfo, null);

        //Start Audio Process Thread
        if (MediaInfo.getAudioTrackIndex(mediaInfo) >= 0) {
            // The audio extract thread starts the audio decoder and encoder itself, and launches
            // the reverse and encode threads.
            MediaInfo.setAudioExtractThread(mediaInfo, new AudioExtractAndDecodeThread());
            AudioExtractAndDecodeThread.setMediaInfo(MediaInfo.getAudioExtractThread(mediaInfo), mediaInfo);
            MediaInfo.getAudioExtractThread(mediaInfo).start();
        }
        //Start Video Process Thread
        if (MediaInfo.getVideoTrackIndex(mediaInfo) >= 0) {
            // The video extract thread starts the video encoder and its encode thread. Audio and
            // video run in parallel and only meet at the muxer latches and the completion flags.
            MediaInfo.setVideoExtractThread(mediaInfo, new VideoExtractAndDecodeThread());
            VideoExtractAndDecodeThread.setMediaInfo(MediaInfo.getVideoExtractThread(mediaInfo), mediaInfo);
            MediaInfo.getVideoExtractThread(mediaInfo).start();
        }
        return true;
    }

    /**
     * Selects the square size bound (960, 1280 or 1920) and the bitrate factor (half, one or eight
     * times the pixel count) used by startComposing. A null quality is treated as normal.
     */
    public enum EComposeQualityType {
        EQualityLow,
        EQualityNormal,
        EQualityHigh;
    }

    //Audio(Reverse) Process Thread
    public class AudioReverseThread extends Thread {
        /**
         * Second audio stage: it takes decoded PCM chunks, which arrive newest first, reverses the
         * samples inside each chunk and passes them on with new, rising timestamps. setMediaInfo
         * must be called before start, because run uses this field right away.
         */
        public MediaInfo mediaInfo;

        private AudioReverseThread() {
            super();
            this.mediaInfo = null;
        }

        public static MediaInfo setMediaInfo(AudioReverseThread thread, MediaInfo mediaInfo) {
            thread.mediaInfo = mediaInfo;
            return mediaInfo;
        }

        /**
         * Loops until the end marker or cancellation, then always sends an end marker on to the
         * encode thread. The incoming timestamp is ignored. Each output chunk gets nextPtsUs,
         * which starts where the extract thread set it and grows by the chunk's play time, so the
         * output timestamps follow each other without gaps. The five cache arrays are reused
         * across chunks for as long as their lengths fit.
         */
        @Override
        public void run() {
            byte[] audioFrameCache = null;
            byte[] channelLeftCache = null;
            byte[] channelRightCache = null;
            byte[] channelLeftReverseCache = null;
            byte[] channelRightReverseCache = null;
            byte[] transformCache = null;
            try {
                // cancelled may be null when the caller passed none, so each check tests for null
                // first.
                while (this.mediaInfo.cancelled == null || !this.mediaInfo.cancelled.get()) {
                    //Read pcm frame from queue, reverse it and put into encode queue.
                    AudioFrameData frameData = this.mediaInfo.rawAudioQueue.take();
                    // An empty AudioFrameData is the end marker. When a transformer exists and the
                    // task is not cancelled, the samples it still holds are flushed and drained in
                    // reads of up to 64 KiB before the loop ends, with the marker object reused to
                    // carry them.
                    if (frameData.bufferInfo == null || frameData.bytes == null) {
                        //End of stream, drain frames still held by the transformer
                        if (this.mediaInfo.transformer != null
                                && (this.mediaInfo.cancelled == null || !this.mediaInfo.cancelled.get())) {
                            this.mediaInfo.transformer.flushStream();
                            int bytesCount = 0;
                            do {
                                if (transformCache == null) {
                                    transformCache = new byte[65536];
                                }
                                bytesCount = this.mediaInfo.transformer.readBytesFromStream(transformCache, transformCache.length);
                                if (bytesCount > 0) {
                                    byte[] cacheBytes = new byte[bytesCount];
                                    System.arraycopy(transformCache, 0, cacheBytes, 0, cacheBytes.length);
                                    AudioFrameData.setBytes(frameData, cacheBytes);
                                    if (frameData.bufferInfo == null) {
                                        frameData.bufferInfo = new MediaCodec.BufferInfo();
                                    }
                                    frameData.bufferInfo.offset = 0;
                                    frameData.bufferInfo.size = cacheBytes.length;
                                    frameData.bufferInfo.presentationTimeUs = this.mediaInfo.nextPtsUs;

                                    // put blocks while the 64-slot encoded queue is full, so this
                                    // thread cannot run far ahead of the encoder.
                                    this.mediaInfo.encodedAudioQueue.put(frameData);
                                    // Example: a 4096-byte chunk at 176,400 bytes per second
                                    // advances the timestamp by 4096 / 176400 × 1,000,000, which
                                    // is about 23,219 µs.
                                    this.mediaInfo.nextPtsUs += (long) ((float) cacheBytes.length / this.mediaInfo.pcmBytesPerSecond * 1E06F);
                                }
                            } while (bytesCount > 0);
                        }
                        break;
                    }

                    byte[] reversePCMBytes = null;
                    // Stereo chunks are split into two mono arrays, each reversed on its own and
                    // then merged back. A single reversal over interleaved samples would exchange
                    // left and right. Each helper is given a cache array, and the cache is
                    // replaced whenever the returned array has a different length.
                    if (this.mediaInfo.channelCount == 2) {
                        byte[] bytes1 = null;
                        byte[] bytes2 = null;
                        if (this.mediaInfo.pcmEncoding == AudioFormat.ENCODING_PCM_8BIT) {
                            bytes1 = Utils.getPCM8MonoBytesFromPCM8StereoBytes(frameData.bytes, true, channelLeftCache);
                            if (channelLeftCache == null || channelLeftCache.length != bytes1.length) {
                                channelLeftCache = bytes1;
                            }
                            bytes2 = Utils.getPCM8MonoBytesFromPCM8StereoBytes(frameData.bytes, false, channelRightCache);
                            if (channelRightCache == null || channelRightCache.length != bytes2.length) {
                                channelRightCache = bytes2;
                            }
                        } else {
                            bytes1 = Utils.getPCM16MonoBytesFromPCM16StereoBytes(frameData.bytes, true, channelLeftCache);
                            if (channelLeftCache == null || channelLeftCache.length != bytes1.length) {
                                channelLeftCache = bytes1;
                            }
                            bytes2 = Utils.getPCM16MonoBytesFromPCM16StereoBytes(frameData.bytes, false, channelRightCache);
                            if (channelRightCache == null || channelRightCache.length != bytes2.length) {
                                channelRightCache = bytes2;
                            }
                        }

                        byte[] reverseBytes1;
                        byte[] reverseBytes2;
                        if (this.mediaInfo.pcmEncoding == AudioFormat.ENCODING_PCM_8BIT) {
                            // The second argument is the bytes per sample for the current
                            // encoding: 1 for 8-bit and 2 for 16-bit.
                            reverseBytes1 = Utils.reversePCMMonoBytes(bytes1, 1, channelLeftReverseCache);
                            if (channelLeftReverseCache == null || channelLeftReverseCache.length != reverseBytes1.length) {
                                channelLeftReverseCache = reverseBytes1;
                            }
                            reverseBytes2 = Utils.reversePCMMonoBytes(bytes2, 1, channelRightReverseCache);
                            if (channelRightReverseCache == null || channelRightReverseCache.length != reverseBytes2.length) {
                                channelRightReverseCache = reverseBytes2;
                            }
                        } else {
                            reverseBytes1 = Utils.reversePCMMonoBytes(bytes1, 2, channelLeftReverseCache);
                            if (channelLeftReverseCache == null || channelLeftReverseCache.length != reverseBytes1.length) {
                                channelLeftReverseCache = reverseBytes1;
                            }
                            reverseBytes2 = Utils.reversePCMMonoBytes(bytes2, 2, channelRightReverseCache);
                            if (channelRightReverseCache == null || channelRightReverseCache.length != reverseBytes2.length) {
                                channelRightReverseCache = reverseBytes2;
                            }
                        }

                        // The merged stereo chunk is the same size as the input chunk, so its byte
                        // length converts to play time with the same pcmBytesPerSecond.
                        reversePCMBytes = Utils.mergePCM2ChannelMonoBytesToPCMStereoBytes(reverseBytes1, reverseBytes2);
                        // Speed changes go through AudioTransformer, and only for 16-bit PCM;
                        // 8-bit audio is passed on at its original speed even when speed is not 1.
                        // The transformer is created on first use with the source rate and channel
                        // count, and fed the reversed chunk. Its output is read back further down.
                        if (this.mediaInfo.speed != 1
                                && this.mediaInfo.pcmEncoding == AudioFormat.ENCODING_PCM_16BIT) {
                            if (this.mediaInfo.transformer == null) {
                                this.mediaInfo.transformer = new AudioTransformer(
                                        this.mediaInfo.sourceSampleRate, this.mediaInfo.sourceChannelCount);
                            }

                            this.mediaInfo.transformer.setSpeed(this.mediaInfo.speed);
                            this.mediaInfo.transformer.writeBytesToStream(reversePCMBytes, reversePCMBytes.length);
                        } else {
                            AudioFrameData.setBytes(frameData, reversePCMBytes);

                            frameData.bufferInfo.offset = 0;
                            frameData.bufferInfo.size = reversePCMBytes.length;
                            frameData.bufferInfo.presentationTimeUs = this.mediaInfo.nextPtsUs;

                            this.mediaInfo.encodedAudioQueue.put(frameData);
                            this.mediaInfo.nextPtsUs += (long) ((float) reversePCMBytes.length / this.mediaInfo.pcmBytesPerSecond * 1E06F);
                        }
                    } else {
                        //Mono Channel
                        byte[] bytesReverse = frameData.bytes;
                        // Mono follows the same rules without splitting: 8-bit goes straight on,
                        // and 16-bit goes through the transformer when speed is not 1.
                        if (this.mediaInfo.pcmEncoding == AudioFormat.ENCODING_PCM_8BIT) {
                            reversePCMBytes = Utils.reversePCMMonoBytes(bytesReverse, 1, audioFrameCache);
                            if (audioFrameCache == null || audioFrameCache.length != reversePCMBytes.length) {
                                audioFrameCache = reversePCMBytes;
                            }

                            AudioFrameData.setBytes(frameData, reversePCMBytes);

                            frameData.bufferInfo.offset = 0;
                            frameData.bufferInfo.size = reversePCMBytes.length;
                            frameData.bufferInfo.presentationTimeUs = this.mediaInfo.nextPtsUs;

                            this.mediaInfo.encodedAudioQueue.put(frameData);
                            this.mediaInfo.nextPtsUs += (long) ((float) reversePCMBytes.length / this.mediaInfo.pcmBytesPerSecond * 1E06F);
                        } else {
                            reversePCMBytes = Utils.reversePCMMonoBytes(bytesReverse, 2, audioFrameCache);
                            if (audioFrameCache == null || audioFrameCache.length != reversePCMBytes.length) {
                                audioFrameCache = reversePCMBytes;
                            }
                            if (this.mediaInfo.speed != 1
                                    && this.mediaInfo.pcmEncoding == AudioFormat.ENCODING_PCM_16BIT) {
                                if (this.mediaInfo.transformer == null) {
                                    this.mediaInfo.transformer = new AudioTransformer(
                                            this.mediaInfo.sourceSampleRate, this.mediaInfo.sourceChannelCount);
                                }
                                this.mediaInfo.transformer.setSpeed(this.mediaInfo.speed);
                                this.mediaInfo.transformer.writeBytesToStream(reversePCMBytes, reversePCMBytes.length);
                            } else {
                                AudioFrameData.setBytes(frameData, reversePCMBytes);

                                frameData.bufferInfo.offset = 0;
                                frameData.bufferInfo.size = reversePCMBytes.length;
                                frameData.bufferInfo.presentationTimeUs = this.mediaInfo.nextPtsUs;

                                this.mediaInfo.encodedAudioQueue.put(frameData);
                                this.mediaInfo.nextPtsUs += (long) ((float) reversePCMBytes.length / this.mediaInfo.pcmBytesPerSecond * 1E06F);
                            }
                        }
                    }

                    //Check if transformed frames exist
                    if (this.mediaInfo.transformer != null) {
                        // Drains whatever the transformer has ready after each chunk, in reads of
                        // up to 64 KiB. Each read is copied into its own array of exact length and
                        // stamped with nextPtsUs. Anything not yet ready stays in the transformer
                        // until a later chunk or the flush at the end marker.
                        int bytesCount = 0;
                        do {
                            if (transformCache == null) {
                                transformCache = new byte[65536];
                            }
                            bytesCount = this.mediaInfo.transformer.readBytesFromStream(transformCache, transformCache.length);
                            if (bytesCount > 0) {
                                byte[] cacheBytes = new byte[bytesCount];
                                System.arraycopy(transformCache, 0, cacheBytes, 0, cacheBytes.length);
                                AudioFrameData.setBytes(frameData, cacheBytes);
                                frameData.bufferInfo.offset = 0;
                                frameData.bufferInfo.size = cacheBytes.length;
                                frameData.bufferInfo.presentationTimeUs = this.mediaInfo.nextPtsUs;

                                this.mediaInfo.encodedAudioQueue.put(frameData);
                                this.mediaInfo.nextPtsUs += (long) ((float) cacheBytes.length / this.mediaInfo.pcmBytesPerSecond * 1E06F);
                            }
                        } while (bytesCount > 0);
                    }
                }
                //Notify EOF
                this.mediaInfo.encodedAudioQueue.put(new AudioFrameData());
            } catch (Exception ex) {
                ex.printStackTrace();

                // failTask cancels the task. The marker sent afterwards lets the encode thread
                // stop waiting on its queue.
                VideoReverseConverter.failTask(VideoReverseConverter.this, mediaInfo, ex);
                try {
                    //Notify EOF
                    this.mediaInfo.encodedAudioQueue.put(new AudioFrameData());
                } catch (Exception ex1) {
                    ex1.printStackTrace();
                }
            }
        }
    }

    //Audio(Encode & Mux) Process Thread
    public class AudioEncodeAndMuxThread extends Thread {
        /**
         * Last audio stage: it feeds reversed PCM chunks from encodedAudioQueue into the AAC
         * encoder and writes the encoded output to the muxer. It adds the audio track when the
         * encoder reports its format. Every exit, including the early return, goes through
         * finishExtraction.
         */
        public MediaInfo mediaInfo;

        private AudioEncodeAndMuxThread() {
            super();
            this.mediaInfo = null;
        }

        public static MediaInfo setMediaInfo(AudioEncodeAndMuxThread thread, MediaInfo mediaInfo) {
            thread.mediaInfo = mediaInfo;
            return mediaInfo;
        }

        /**
         * Each pass queues at most one chunk, then drains all encoder output that is ready without
         * waiting. On the end marker it flushes the encoder instead of queuing, drains once more
         * and leaves the loop.
         */
        @Override
        public void run() {
            try {
                boolean abort = false;
                MediaCodec.BufferInfo encodedBufferInfo = new MediaCodec.BufferInfo();
                while (true) {
                    if (abort || (this.mediaInfo.cancelled != null && this.mediaInfo.cancelled.get())) {
                        break;
                    }
                    //Read reversed frame object, and encode it.
                    AudioFrameData frameData = this.mediaInfo.encodedAudioQueue.take();
                    // A marker or cancellation only ends the loop at the top of the next pass, so
                    // the current pass still runs its output drain.
                    if (frameData.bufferInfo == null || frameData.bytes == null) {
                        abort = true;
                    }

                    if (!abort) {
                        // Waits up to 0.5 s for an input buffer. On timeout the encoder is flushed
                        // and the loop goes back to take the next chunk.
                        int inputIndex = this.mediaInfo.audioEncoder.dequeueInputBuffer(500000L);
                        if (inputIndex < 0) {
                            this.mediaInfo.audioEncoder.flush();
                            continue;
                        }
                        ByteBuffer inputByteBuffer = this.mediaInfo.audioEncoder.getInputBuffer(inputIndex);
                        inputByteBuffer.clear();
                        // The limit is set to the chunk length before put. A chunk larger than the
                        // buffer's capacity throws, which ends this thread through failTask.
                        inputByteBuffer.limit(frameData.bytes.length);

                        inputByteBuffer.put(frameData.bytes);
                        // The chunk's timestamp, set by AudioReverseThread from nextPtsUs, becomes
                        // the encoded sample's timestamp. flags are 0 because no audio stage sets
                        // them.
                        this.mediaInfo.audioEncoder.queueInputBuffer(inputIndex, 0, frameData.bytes.length, frameData.bufferInfo.presentationTimeUs, frameData.bufferInfo.flags);
                    } else {
                        this.mediaInfo.audioEncoder.flush();
                    }

                    int encodeStatus = this.mediaInfo.audioEncoder.dequeueOutputBuffer(encodedBufferInfo, 0);
                    // An encoder reports its output format before its first encoded buffer, and a
                    // muxer can only start after every track has been added. So the track is
                    // added, audioTrackLatch is counted down, and when video exists this thread
                    // waits for the video track. Whichever encode thread takes muxerLock first
                    // starts the muxer; the muxerStarted check keeps the second one from starting
                    // it again.
                    if (encodeStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        this.mediaInfo.audioOutputFormat = this.mediaInfo.audioEncoder.getOutputFormat();
                        if (this.mediaInfo.audioOutputFormat != null) {
                            //Add Audio Track
                            this.mediaInfo.audioMuxerTrack = this.mediaInfo.muxer.addTrack(this.mediaInfo.audioOutputFormat);
                            //count down audio latch
                            this.mediaInfo.audioTrackLatch.countDown();
                            if (this.mediaInfo.videoEncoder != null) {
                                try {
                                    //wait for video latch
                                    this.mediaInfo.videoTrackLatch.await();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            //Start Muxer
                            this.mediaInfo.muxerLock.lock();
                            try {
                                if (!this.mediaInfo.muxerStarted) {
                                    MediaInfo.setMuxerStarted(mediaInfo, true);
                                    this.mediaInfo.muxer.start();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            } finally {
                                this.mediaInfo.muxerLock.unlock();
                            }
                        } else {
                            // A null output format cancels the task. The return still passes
                            // through the finally, so finishExtraction runs.
                            VideoReverseConverter.failTask(VideoReverseConverter.this, this.mediaInfo, new RuntimeException("audio output format exception"));
                            return;
                        }
                    } else {
                        while (encodeStatus >= 0) {
                            ByteBuffer outputBuffer = this.mediaInfo.audioEncoder.getOutputBuffer(encodeStatus);
                            try {
                                // A failed write is printed and the loop goes on; it does not end
                                // the task.
                                this.mediaInfo.muxer.writeSampleData(this.mediaInfo.audioMuxerTrack, outputBuffer, encodedBufferInfo);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            if (this.mediaInfo.listener != null) {
                                // Audio encode progress is the encoded timestamp as a share of the
                                // output length. Example: 6 s of audio at speed 2 gives 3 s, and a
                                // sample at 1.5 s gives 50.
                                long encodeTime = this.mediaInfo.totalDurationUs;
                                if (this.mediaInfo.speed != 1) {
                                    encodeTime = (long) (encodeTime / this.mediaInfo.speed);
                                }
                                int currProgress = (int) (encodedBufferInfo.presentationTimeUs * 100.f / encodeTime);
                                if (this.mediaInfo.audioEncodeProgress.get() < currProgress) {
                                    this.mediaInfo.audioEncodeProgress.getAndSet(currProgress);
                                }
                                // The overall figure averages all six stage counters when a video
                                // track exists, otherwise the three audio ones. Example: audio 60,
                                // 60, 30 and video 90, 40, 20 add up to 300, which gives 50. It is
                                // only reported when it is larger than the last reported value.
                                int totalProgress = this.mediaInfo.videoTrackIndex >= 0 ?
                                        (this.mediaInfo.audioExtractProgress.get()
                                                + this.mediaInfo.audioDecodeProgress.get()
                                                + this.mediaInfo.audioEncodeProgress.get()
                                                + this.mediaInfo.videoExtractProgress.get()
                                                + this.mediaInfo.videoDecodeProgress.get()
                                                + this.mediaInfo.videoEncodeProgress.get()) / 6 :
                                        (this.mediaInfo.audioExtractProgress.get()
                                                + this.mediaInfo.audioDecodeProgress.get()
                                                + this.mediaInfo.audioEncodeProgress.get()) / 3;
                                if (totalProgress > this.mediaInfo.reportedProgress.get()) {
                                    this.mediaInfo.reportedProgress.getAndSet(totalProgress);
                                    try {
                                        this.mediaInfo.listener.onProgress(this.mediaInfo.path, this.mediaInfo.outputPath, totalProgress);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                            // Each output buffer is released right after it is written, and the
                            // next one is fetched without waiting, so the drain stops at the first
                            // status that is not a buffer.
                            this.mediaInfo.audioEncoder.releaseOutputBuffer(encodeStatus, false);

                            encodeStatus = this.mediaInfo.audioEncoder.dequeueOutputBuffer(encodedBufferInfo, 0);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                VideoReverseConverter.failTask(VideoReverseConverter.this, this.mediaInfo, ex);
            } finally {
                // Runs on every exit, including the early return when no output format came back.
                VideoReverseConverter.finishExtraction(VideoReverseConverter.this, mediaInfo);
            }
        }
    }

    //Audio(Extract & Decode) Process Thread
    public class AudioExtractAndDecodeThread extends Thread {
        /**
         * First audio stage: it decodes the trimmed audio range to PCM, saves each decoded chunk
         * to a cache file named by its timestamp, then reads the files back newest first into
         * rawAudioQueue. It starts the codecs, the reverse thread and the encode thread, so every
         * exit path also pushes an end marker to let them finish.
         */
        public MediaInfo mediaInfo;

        private AudioExtractAndDecodeThread() {
            super();
            this.mediaInfo = null;
        }

        public static MediaInfo setMediaInfo(AudioExtractAndDecodeThread thread, MediaInfo mediaInfo) {
            thread.mediaInfo = mediaInfo;
            return mediaInfo;
        }

        @Override
        public void run() {
            // Cache files live under the output's folder in temp<ms>/audio<ms>/<hash of source
            // path>. The video thread builds a similar tree with video<ms>.
            String tempFolder = "temp" + System.currentTimeMillis();
            String audioFolder = "audio" + System.currentTimeMillis();
            String cacheFolder = null;
            String frameCacheDir = null;
            try {
                // Once extractStarted is set, finishTask leaves the cleanup to finishExtraction,
                // because the audio side now has threads using the codecs.
                MediaInfo.getExtractStarted(mediaInfo).getAndSet(true);

                MediaInfo.setExtractor(this.mediaInfo, new MediaExtractor());
                MediaInfo.getExtractor(this.mediaInfo).setDataSource(MediaInfo.getPath(mediaInfo));
                MediaInfo.getExtractor(this.mediaInfo).selectTrack(MediaInfo.getAudioTrackIndex(this.mediaInfo));
                // The encoder and decoder start here. The reverse and encode threads start before
                // decoding and block on their empty queues until chunks arrive.
                MediaInfo.getAudioEncoder(this.mediaInfo).start();
                MediaInfo.getAudioDecoder(this.mediaInfo).start();
                //Start reverse thread
                MediaInfo.setAudioReverseThread(mediaInfo, new AudioReverseThread());
                AudioReverseThread.setMediaInfo(MediaInfo.getAudioReverseThread(mediaInfo), mediaInfo);
                MediaInfo.getAudioReverseThread(mediaInfo).start();
                //Start encode and mux thread
                MediaInfo.setAudioEncodeThread(mediaInfo, new AudioEncodeAndMuxThread());
                AudioEncodeAndMuxThread.setMediaInfo(MediaInfo.getAudioEncodeThread(mediaInfo), mediaInfo);
                MediaInfo.getAudioEncodeThread(mediaInfo).start();

                // The cache folder is the output file's folder, which is created again if it has
                // disappeared since startComposing.
                File parentFolder = new File(MediaInfo.getOutputPath(this.mediaInfo)).getParentFile();
                if (parentFolder.exists() && parentFolder.isDirectory()) {
                    cacheFolder = parentFolder.getPath();
                } else if (parentFolder.mkdirs()) {
                    cacheFolder = parentFolder.getPath();
                } else {
                    //Directory failed, notify reverse thread to stop work.
                    MediaInfo.getRawAudioQueue(mediaInfo).put(new AudioFrameData());
                    // The end marker lets the reverse thread stop, and it then sends a marker to
                    // the encode thread. abortTask is used here, so inputDone is set, and
                    // extractDone is left to the encode thread's exit through finishExtraction.
                    VideoReverseConverter.abortTask(VideoReverseConverter.this, this.mediaInfo, new RuntimeException("cache directory create failed"));
                    return;
                }

                String frameDir = cacheFolder + "/" + tempFolder + "/" + audioFolder + "/" + MediaInfo.getPath(mediaInfo).hashCode();
                File frameFolder = new File(frameDir);
                if ((!frameFolder.exists() || !frameFolder.isDirectory()) && !frameFolder.mkdirs()) {
                    //Directory failed, notify reverse thread to stop work.
                    MediaInfo.getRawAudioQueue(mediaInfo).put(new AudioFrameData());
                    VideoReverseConverter.abortTask(VideoReverseConverter.this, this.mediaInfo, new RuntimeException("cache directory create failed"));
                    return;
                }
                frameCacheDir = frameDir;

                //Audio frame timestamps
                ArrayList<Long> audioTimestamps = new ArrayList<Long>();

                // Decoder input waits up to 0.5 s. Decoded chunks are copied through a 64 KiB
                // array that grows when a chunk is larger.
                final int TIMEOUT_USEC = 500000;

                final int BUFFER_SIZE = 64 * 1024;
                byte[] bufferBytes = new byte[BUFFER_SIZE];
                MediaCodec.BufferInfo decodeInfo = new MediaCodec.BufferInfo();

                boolean inputEnd = false;

                // The seek lands on the sync sample closest to the start, so the first sample may
                // be slightly before or after startTimeUs. A sample before it gets a negative
                // relative timestamp.
                if (MediaInfo.getStartTimeUs(this.mediaInfo) > 0) {
                    MediaInfo.getExtractor(this.mediaInfo).seekTo(MediaInfo.getStartTimeUs(this.mediaInfo), MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                }
                while (!inputEnd && (MediaInfo.getCancelled(mediaInfo) == null || !MediaInfo.getCancelled(mediaInfo).get())) {
                    int inputBufferIndex = MediaInfo.getAudioDecoder(this.mediaInfo).dequeueInputBuffer(TIMEOUT_USEC);
                    // No free input buffer within the timeout: the decoder is flushed and the loop
                    // retries without advancing the extractor, so the same sample is read again.
                    if (inputBufferIndex < 0) {
                        MediaInfo.getAudioDecoder(this.mediaInfo).flush();
                        continue;
                    }
                    ByteBuffer inputBuffer = MediaInfo.getAudioDecoder(this.mediaInfo).getInputBuffer(inputBufferIndex);
                    int chunkSize = MediaInfo.getExtractor(this.mediaInfo).readSampleData(inputBuffer, 0);
                    if (chunkSize < 0) {
                        //End Of Audio
                        MediaInfo.getAudioDecoder(this.mediaInfo).queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputEnd = true;
                    }

                    if (!inputEnd) {
                        // A negative chunk size or a sample after endTimeUs ends the input with an
                        // empty end-of-stream buffer. Timestamps given to the decoder are relative
                        // to startTimeUs. Example: with start 2 s, a sample at 2.5 s is queued at
                        // 500,000 µs.
                        long presentationTimeUs = MediaInfo.getExtractor(this.mediaInfo).getSampleTime();
                        //Trim audio track end
                        if (presentationTimeUs > MediaInfo.getEndTimeUs(this.mediaInfo)) {
                            //End Of Trimmed Audio
                            MediaInfo.getAudioDecoder(this.mediaInfo).queueInputBuffer(inputBufferIndex, 0, 0, presentationTimeUs - MediaInfo.getStartTimeUs(this.mediaInfo), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputEnd = true;
                        } else {
                            MediaInfo.getAudioDecoder(this.mediaInfo).queueInputBuffer(inputBufferIndex, 0, chunkSize, presentationTimeUs - MediaInfo.getStartTimeUs(this.mediaInfo), MediaInfo.getExtractor(this.mediaInfo).getSampleFlags());
                        }
                    }
                    if (inputEnd) {
                        MediaInfo.getAudioDecoder(this.mediaInfo).flush();
                    }

                    int decodeOutIndex = MediaInfo.getAudioDecoder(this.mediaInfo).dequeueOutputBuffer(decodeInfo, 0);
                    while (decodeOutIndex >= 0) {
                        ByteBuffer outputBuffer = MediaInfo.getAudioDecoder(this.mediaInfo).getOutputBuffer(decodeOutIndex);
                        // Each non-empty output is written whole to its own file named by its
                        // timestamp, and the timestamp is recorded in decode order for the replay
                        // below. If the write fails, the exception is printed and the chunk is
                        // left out, because its timestamp is only added after a successful write.
                        if (decodeInfo.size > 0) {
                            outputBuffer.position(decodeInfo.offset);
                            outputBuffer.limit(decodeInfo.offset + decodeInfo.size);
                            // bufferBytes only ever grows. After decoding it is as large as the
                            // biggest chunk written, which the single read call in the replay
                            // relies on.
                            if (bufferBytes.length < decodeInfo.size) {
                                bufferBytes = new byte[decodeInfo.size];
                            }

                            outputBuffer.get(bufferBytes, decodeInfo.offset, decodeInfo.size);
                            outputBuffer.position(decodeInfo.offset);

                            long timestamp = decodeInfo.presentationTimeUs;
                            FileOutputStream outputStream = null;
                            try {
                                String cachePath = frameDir + "/" + timestamp;
                                outputStream = new FileOutputStream(cachePath);

                                outputStream.write(bufferBytes, 0, decodeInfo.size);
                                outputStream.flush();

                                audioTimestamps.add(timestamp);

                                if (this.mediaInfo.listener != null) {
                                    //compute progress
                                    int currProgress = (int) ((timestamp - MediaInfo.getStartTimeUs(this.mediaInfo)) * 100.f / MediaInfo.getTotalDurationUs(this.mediaInfo));
                                    if (this.mediaInfo.audioExtractProgress.get() < currProgress) {
                                        this.mediaInfo.audioExtractProgress.getAndSet(currProgress);
                                    }
                                    int totalProgress = this.mediaInfo.videoTrackIndex >= 0 ?
                                            (this.mediaInfo.audioExtractProgress.get()
                                                    + this.mediaInfo.audioDecodeProgress.get()
                                                    + this.mediaInfo.audioEncodeProgress.get()
                                                    + this.mediaInfo.videoExtractProgress.get()
                                                    + this.mediaInfo.videoDecodeProgress.get()
                                                    + this.mediaInfo.videoEncodeProgress.get()) / 6 :
                                            (this.mediaInfo.audioExtractProgress.get()
                                                    + this.mediaInfo.audioDecodeProgress.get()
                                                    + this.mediaInfo.audioEncodeProgress.get()) / 3;
                                    if (totalProgress > this.mediaInfo.reportedProgress.get()) {
                                        this.mediaInfo.reportedProgress.getAndSet(totalProgress);
                                        try {
                                            this.mediaInfo.listener.onProgress(this.mediaInfo.path, this.mediaInfo.outputPath, totalProgress);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            } finally {
                                if (outputStream != null) {
                                    try {
                                        outputStream.close();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        }
                        MediaInfo.getAudioDecoder(this.mediaInfo).releaseOutputBuffer(decodeOutIndex, false);
                        decodeOutIndex = MediaInfo.getAudioDecoder(this.mediaInfo).dequeueOutputBuffer(decodeInfo, 0);
                    }

                    // The extractor only advances after a sample has been queued, and not once
                    // input has ended.
                    if (!inputEnd) {
                        MediaInfo.getExtractor(this.mediaInfo).advance();
                    }
                }

                //Prepare first pts
                if (audioTimestamps.size() > 0) {
                    // The first output timestamp is the gap between the last decoded chunk and the
                    // end of the range, divided by speed; AudioReverseThread counts on from there.
                    // Example: total 6 s, last chunk at 5,976,000 µs and speed 1 give 24,000 µs.
                    long lastPointUS = audioTimestamps.get(audioTimestamps.size() - 1);
                    lastPointUS = (long) ((MediaInfo.getTotalDurationUs(this.mediaInfo) - lastPointUS) / MediaInfo.getSpeed(this.mediaInfo));
                    MediaInfo.setNextPtsUs(mediaInfo, lastPointUS);
                }
                //Put cached frames into raw audio queue in reverse order
                for (int i = audioTimestamps.size() - 1; i >= 0; i--) {
                    // Replays the cached chunks newest first. Each file is read with one read call
                    // into bufferBytes, copied into its own array and queued. put blocks while the
                    // 64-slot queue is full, so reading keeps pace with the reverse thread.
                    if (MediaInfo.getCancelled(mediaInfo) != null && MediaInfo.getCancelled(mediaInfo).get()) {
                        break;
                    }
                    long timestamp = audioTimestamps.get(i);
                    String cachePath = frameDir + "/" + timestamp;
                    File cacheFile = new File(cachePath);

                    FileInputStream inputStream = null;
                    try {
                        inputStream = new FileInputStream(cacheFile);
                        int byteCount = inputStream.read(bufferBytes);
                        if (byteCount > 0) {
                            MediaCodec.BufferInfo frameInfo = new MediaCodec.BufferInfo();
                            frameInfo.offset = 0;
                            frameInfo.size = byteCount;
                            // This timestamp is (total - original) / speed, the chunk's place in
                            // the reversed output. AudioReverseThread replaces it with nextPtsUs,
                            // but the progress below still uses it.
                            frameInfo.presentationTimeUs = (long) ((MediaInfo.getTotalDurationUs(this.mediaInfo) - timestamp) / MediaInfo.getSpeed(this.mediaInfo));
                            AudioFrameData frameData = new AudioFrameData();
                            byte[] cacheBytes = new byte[byteCount];
                            System.arraycopy(bufferBytes, 0, cacheBytes, 0, cacheBytes.length);
                            AudioFrameData.setBytes(frameData, cacheBytes);

                            AudioFrameData.setBufferInfo(frameData, frameInfo);

                            MediaInfo.getRawAudioQueue(this.mediaInfo).put(frameData);

                            if (this.mediaInfo.listener != null) {
                                //compute progress
                                int currProgress = (int) ((frameInfo.presentationTimeUs - MediaInfo.getStartTimeUs(this.mediaInfo)) * MediaInfo.getSpeed(this.mediaInfo) * 100.f / MediaInfo.getTotalDurationUs(this.mediaInfo));
                                if (this.mediaInfo.audioDecodeProgress.get() < currProgress) {
                                    this.mediaInfo.audioDecodeProgress.getAndSet(currProgress);
                                }
                                int totalProgress = this.mediaInfo.videoTrackIndex >= 0 ?
                                        (this.mediaInfo.audioExtractProgress.get()
                                                + this.mediaInfo.audioDecodeProgress.get()
                                                + this.mediaInfo.audioEncodeProgress.get()
                                                + this.mediaInfo.videoExtractProgress.get()
                                                + this.mediaInfo.videoDecodeProgress.get()
                                                + this.mediaInfo.videoEncodeProgress.get()) / 6 :
                                        (this.mediaInfo.audioExtractProgress.get()
                                                + this.mediaInfo.audioDecodeProgress.get()
                                                + this.mediaInfo.audioEncodeProgress.get()) / 3;
                                if (totalProgress > this.mediaInfo.reportedProgress.get()) {
                                    this.mediaInfo.reportedProgress.getAndSet(totalProgress);
                                    try {
                                        this.mediaInfo.listener.onProgress(this.mediaInfo.path, this.mediaInfo.outputPath, totalProgress);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        // Each cache file is deleted right after its read attempt, whether or not
                        // the read succeeded.
                        cacheFile.delete();
                    }
                }
                //Notify reverse thread to stop work.
                MediaInfo.getRawAudioQueue(this.mediaInfo).put(new AudioFrameData());
            } catch (Exception ex) {
                ex.printStackTrace();
                // On failure the task is cancelled so the other audio threads stop, and the marker
                // wakes the reverse thread if it is blocked in take.
                VideoReverseConverter.failTask(VideoReverseConverter.this, this.mediaInfo, ex);
                try {
                    MediaInfo.getRawAudioQueue(this.mediaInfo).put(new AudioFrameData());
                } catch (Exception ex1) {
                    ex1.printStackTrace();
                }
            } finally {
                // Deletes the remaining cache files, then each folder up the tree. File.delete
                // does not remove a folder that still has anything in it, so a temp folder that
                // also holds the video thread's files stays in place.
                if (frameCacheDir != null) {
                    File tempFolderObj = new File(frameCacheDir);
                    if (tempFolderObj.exists() && tempFolderObj.isDirectory()) {
                        File[] subFileList = tempFolderObj.listFiles();
                        if (subFileList != null) {
                            for (File file : subFileList) {
                                file.delete();
                            }
                        }
                        tempFolderObj.delete();
                        tempFolderObj = new File(cacheFolder + "/" + tempFolder + "/" + audioFolder);//Clear audio folder
                        if (tempFolderObj.exists() && tempFolderObj.isDirectory()) {
                            tempFolderObj.delete();
                        }
                        tempFolderObj = new File(cacheFolder + "/" + tempFolder);//Clear cache folder
                        if (tempFolderObj.exists() && tempFolderObj.isDirectory()) {
                            tempFolderObj.delete();
                        }
                    }
                }
            }
        }
    }

    //Video(Encode & Mux) Process Thread
    public class VideoEncodeAndMuxThread extends Thread {
        /**
         * Last video stage: it drains encoded AVC output from the encoder, whose input is the
         * surface the video extract thread draws on, and writes it to the muxer. Every exit goes
         * through finishTask.
         */
        public MediaInfo mediaInfo;

        private VideoEncodeAndMuxThread() {
            super();
            this.mediaInfo = null;
        }

        public static MediaInfo setMediaInfo(VideoEncodeAndMuxThread thread, MediaInfo mediaInfo) {
            thread.mediaInfo = mediaInfo;
            return mediaInfo;
        }

        /**
         * Nothing is queued as input here, because frames arrive through the surface. Each pass
         * waits for output, then drains what is ready. The loop ends after a buffer carries the
         * end-of-stream flag, which follows signalEndOfInputStream from the extract thread, or on
         * cancellation.
         */
        @Override
        public void run() {
            try {
                boolean abort = false;
                MediaCodec.BufferInfo encodedBufferInfo = new MediaCodec.BufferInfo();
                while (true) {
                    if (abort || (this.mediaInfo.cancelled != null && this.mediaInfo.cancelled.get())) {
                        break;
                    }

                    // The flag is checked at the top of the next pass, so one more dequeue runs
                    // after the flush before the loop ends.
                    if ((encodedBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        //End of stream reached, finish after this round
                        this.mediaInfo.videoEncoder.flush();
                        abort = true;
                    }

                    // Waits up to 1 s per pass, so a cancellation is noticed within about a second
                    // even when no frames arrive.
                    int encodeStatus = this.mediaInfo.videoEncoder.dequeueOutputBuffer(encodedBufferInfo, 1000000L);
                    // Mirror of the audio side: it adds the video track, counts down
                    // videoTrackLatch, waits for the audio track when an audio encoder exists,
                    // then starts the muxer once under muxerLock.
                    if (encodeStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        this.mediaInfo.videoOutputFormat = this.mediaInfo.videoEncoder.getOutputFormat();
                        if (this.mediaInfo.videoOutputFormat != null) {
                            //Add Video Track
                            this.mediaInfo.videoMuxerTrack = this.mediaInfo.muxer.addTrack(this.mediaInfo.videoOutputFormat);
                            //count down video latch
                            this.mediaInfo.videoTrackLatch.countDown();
                            if (this.mediaInfo.audioEncoder != null) {
                                try {
                                    //wait for audio latch
                                    this.mediaInfo.audioTrackLatch.await();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            //Start Muxer
                            this.mediaInfo.muxerLock.lock();
                            try {
                                if (!this.mediaInfo.muxerStarted) {
                                    MediaInfo.setMuxerStarted(mediaInfo, true);
                                    this.mediaInfo.muxer.start();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            } finally {
                                this.mediaInfo.muxerLock.unlock();
                            }
                        } else {
                            // A null format aborts the task; the finally still calls finishTask.
                            VideoReverseConverter.abortTask(VideoReverseConverter.this, this.mediaInfo, new RuntimeException("video output format exception"));
                            return;
                        }
                    } else {
                        while (encodeStatus >= 0) {
                            ByteBuffer outputBuffer = this.mediaInfo.videoEncoder.getOutputBuffer(encodeStatus);

                            try {
                                this.mediaInfo.muxer.writeSampleData(this.mediaInfo.videoMuxerTrack, outputBuffer, encodedBufferInfo);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            // The timestamp is read before the buffer is released and before the
                            // next dequeue overwrites encodedBufferInfo.
                            long encodeTime = encodedBufferInfo.presentationTimeUs;

                            this.mediaInfo.videoEncoder.releaseOutputBuffer(encodeStatus, false);
                            encodeStatus = this.mediaInfo.videoEncoder.dequeueOutputBuffer(encodedBufferInfo, 0);

                            if (this.mediaInfo.listener != null) {
                                // Example: 10 s of video at speed 2 gives 5 s, and a frame at 2.5
                                // s gives 50.
                                long totalTime = this.mediaInfo.videoDurationUs;
                                if (this.mediaInfo.speed != 1) {
                                    totalTime = (long) (totalTime / this.mediaInfo.speed);
                                }
                                int currProgress = (int) (encodeTime * 100.f / totalTime);
                                if (this.mediaInfo.videoEncodeProgress.get() < currProgress) {
                                    this.mediaInfo.videoEncodeProgress.getAndSet(currProgress);
                                }
                                int totalProgress = this.mediaInfo.videoTrackIndex >= 0 ?
                                        (this.mediaInfo.audioExtractProgress.get()
                                                + this.mediaInfo.audioDecodeProgress.get()
                                                + this.mediaInfo.audioEncodeProgress.get()
                                                + this.mediaInfo.videoExtractProgress.get()
                                                + this.mediaInfo.videoDecodeProgress.get()
                                                + this.mediaInfo.videoEncodeProgress.get()) / 6 :
                                        (this.mediaInfo.audioExtractProgress.get()
                                                + this.mediaInfo.audioDecodeProgress.get()
                                                + this.mediaInfo.audioEncodeProgress.get()) / 3;
                                if (totalProgress > this.mediaInfo.reportedProgress.get()) {
                                    this.mediaInfo.reportedProgress.getAndSet(totalProgress);
                                    try {
                                        this.mediaInfo.listener.onProgress(this.mediaInfo.path, this.mediaInfo.outputPath, totalProgress);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                VideoReverseConverter.abortTask(VideoReverseConverter.this, this.mediaInfo, ex);
            } finally {
                // Runs on every exit, so the video side's flags are always set once this thread
                // ends.
                VideoReverseConverter.finishTask(VideoReverseConverter.this, mediaInfo);
            }
        }
    }

    //Video(Extract) Process Thread
    public class VideoExtractAndDecodeThread extends Thread {
        /**
         * First video stage: it extracts the trimmed frames as scaled bitmaps into cache files,
         * then walks them newest first and renders each onto the encoder's input surface with a
         * reversed presentation time. A VideoFrameBitmapDecodeThread, started on the first draw,
         * decodes the files in the same order and hands over bitmaps through the one-slot
         * frameBitmapQueue.
         */
        public MediaInfo mediaInfo;

        private VideoExtractAndDecodeThread() {
            super();
            this.mediaInfo = null;
        }

        public static MediaInfo setMediaInfo(VideoExtractAndDecodeThread thread, MediaInfo mediaInfo) {
            thread.mediaInfo = mediaInfo;
            return mediaInfo;
        }

        @Override
        public void run() {
            // Same folder layout as the audio side, with video<ms> in place of audio<ms>.
            String tempFolder = "temp" + System.currentTimeMillis();
            String videoFolder = "video" + System.currentTimeMillis();
            String cacheFolder = null;
            String frameCacheDir = null;
            try {
                // The encoder is started before its drain thread, because dequeueing output from
                // an encoder that has not started throws.
                MediaInfo.getVideoEncoder(this.mediaInfo).start();
                //Start encode and mux thread
                MediaInfo.setVideoEncodeThread(this.mediaInfo, new VideoEncodeAndMuxThread());
                VideoEncodeAndMuxThread.setMediaInfo(MediaInfo.getVideoEncodeThread(this.mediaInfo), mediaInfo);
                MediaInfo.getVideoEncodeThread(this.mediaInfo).start();

                File parentFolder = new File(MediaInfo.getOutputPath(this.mediaInfo)).getParentFile();
                if (parentFolder.exists() && parentFolder.isDirectory()) {
                    cacheFolder = parentFolder.getPath();
                } else if (parentFolder.mkdirs()) {
                    cacheFolder = parentFolder.getPath();
                } else {
                    //Directory failed, signal end of input to the encoder.
                    try {
                        // Both the end-of-input signal and the cancellation set by abortTask make
                        // the encode thread, already running, leave its loop.
                        MediaInfo.getVideoEncoder(mediaInfo).signalEndOfInputStream();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    VideoReverseConverter.abortTask(VideoReverseConverter.this, this.mediaInfo, new RuntimeException("cache directory create failed"));
                    return;
                }

                final String frameDir = cacheFolder + "/" + tempFolder + "/" + videoFolder + "/" + MediaInfo.getPath(this.mediaInfo).hashCode();
                File frameFolder = new File(frameDir);
                if ((!frameFolder.exists() || !frameFolder.isDirectory()) && !frameFolder.mkdirs()) {
                    //Directory failed, signal end of input to the encoder.
                    try {
                        MediaInfo.getVideoEncoder(mediaInfo).signalEndOfInputStream();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    VideoReverseConverter.abortTask(VideoReverseConverter.this, this.mediaInfo, new RuntimeException("cache directory create failed"));
                    return;
                }
                frameCacheDir = frameDir;

                // Filled by the extraction callback in extraction order, with times relative to
                // startTimeUs. The render loop and the decode thread both walk it from the end.
                final ArrayList<Long> timestamps = new ArrayList<>();
                //Extract all frames, and save to files.
                float temp_scale = 1.f;
                // The scale handed to extraction is the output size matching the stored height,
                // divided by that height, capped at 1; other rotation values keep 1. Example: a
                // 1920x1080 source with a 1280x720 output gets 720 / 1080, about 0.667.
                if (Math.abs(MediaInfo.getSourceRotation(mediaInfo)) == 90 || Math.abs(MediaInfo.getSourceRotation(mediaInfo)) == 270) {
                    temp_scale = (float) MediaInfo.getOutputWidth(mediaInfo) / MediaInfo.getSourceHeight(mediaInfo);
                    if (temp_scale > 1.f) {
                        temp_scale = 1.f;
                    }
                } else if (MediaInfo.getSourceRotation(mediaInfo) == 0 || Math.abs(MediaInfo.getSourceRotation(mediaInfo)) == 180) {
                    temp_scale = (float) MediaInfo.getOutputHeight(mediaInfo) / MediaInfo.getSourceHeight(mediaInfo);
                    if (temp_scale > 1.f) {
                        temp_scale = 1.f;
                    }
                }
                // The callback fills timestamps and the cache folder, and the render loop further
                // down uses whatever is there once this call has returned. The failure callback
                // throws; an exception that reaches this thread ends in its catch, which aborts
                // the task.
                VideoRetriever.extractMedia(MediaInfo.getPath(mediaInfo), temp_scale, Integer.MAX_VALUE, Integer.MAX_VALUE,
                        MediaInfo.getStartTimeUs(this.mediaInfo), MediaInfo.getEndTimeUs(this.mediaInfo),
                        false, MediaInfo.getCancelled(this.mediaInfo), new VideoRetriever.OnExtractorStateListener() {
                            @Override
                            public void onVideoInfoExtract(String mimeType, long videoDurationUs, int videoWidth, int videoHeight, int videoRotation) {
                            }

                            @Override
                            public void onFrameExtract(Bitmap bmp, long timeUs, boolean isKeyFrame) {
                                // A null bitmap is skipped, so no timestamp is recorded for it.
                                if (bmp == null) {
                                    return;
                                }
                                //Time relative to the start time
                                timeUs -= VideoExtractAndDecodeThread.this.mediaInfo.startTimeUs;

                                MediaInfo info = VideoExtractAndDecodeThread.this.mediaInfo;
                                // tempStorageSize keeps the largest rowBytes × output height seen,
                                // and the decode thread uses it as the size of its shared decode
                                // buffer. Example: a 1280-pixel ARGB_8888 row is 5120 bytes, and
                                // an output height of 720 gives 3,686,400.
                                int storageSize = bmp.getRowBytes() * info.outputHeight;
                                if (info.tempStorageSize < storageSize) {
                                    info.tempStorageSize = storageSize;
                                }
                                // A frame that cannot be saved is left out of timestamps, so
                                // neither the render loop nor the decode thread tries to read it.
                                if (!BitmapUtil.saveBitmap(bmp, frameDir + "/" + timeUs)) {
                                    return;
                                }
                                timestamps.add(timeUs);

                                if (VideoExtractAndDecodeThread.this.mediaInfo.listener != null) {
                                    //compute progress
                                    int currProgress = (int) (timeUs * 100.f / VideoExtractAndDecodeThread.this.mediaInfo.maxSourceDurationUs);
                                    if (VideoExtractAndDecodeThread.this.mediaInfo.videoExtractProgress.get() < currProgress) {
                                        VideoExtractAndDecodeThread.this.mediaInfo.videoExtractProgress.getAndSet(currProgress);
                                    }
                                    int totalProgress = VideoExtractAndDecodeThread.this.mediaInfo.videoTrackIndex >= 0 ?
                                            (VideoExtractAndDecodeThread.this.mediaInfo.audioExtractProgress.get()
                                                    + VideoExtractAndDecodeThread.this.mediaInfo.audioDecodeProgress.get()
                                                    + VideoExtractAndDecodeThread.this.mediaInfo.audioEncodeProgress.get()
                                                    + VideoExtractAndDecodeThread.this.mediaInfo.videoExtractProgress.get()
                                                    + VideoExtractAndDecodeThread.this.mediaInfo.videoDecodeProgress.get()
                                                    + VideoExtractAndDecodeThread.this.mediaInfo.videoEncodeProgress.get()) / 6 :
                                            (VideoExtractAndDecodeThread.this.mediaInfo.audioExtractProgress.get()
                                                    + VideoExtractAndDecodeThread.this.mediaInfo.audioDecodeProgress.get()
                                                    + VideoExtractAndDecodeThread.this.mediaInfo.audioEncodeProgress.get()) / 3;
                                    if (totalProgress > VideoExtractAndDecodeThread.this.mediaInfo.reportedProgress.get()) {
                                        VideoExtractAndDecodeThread.this.mediaInfo.reportedProgress.getAndSet(totalProgress);
                                        try {
                                            VideoExtractAndDecodeThread.this.mediaInfo.listener.onProgress(VideoExtractAndDecodeThread.this.mediaInfo.path, VideoExtractAndDecodeThread.this.mediaInfo.outputPath, totalProgress);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onFrameExtractFailed(String errorMessage) {
                                throw new RuntimeException(errorMessage);
                            }

                            @Override
                            public void onFinish() {
                            }
                        });
                // The surface is locked while a canvas layer of the output size is added. That
                // layer's onDraw callback paints each frame's pixels.
                MediaInfo.getSurface(mediaInfo).lockOutputSurface();
                MediaInfo.getSurface(mediaInfo).initRender();
                MediaInfo.setLayerId(mediaInfo,
                        MediaInfo.getSurface(mediaInfo).addCanvasInputLayer(MediaInfo.getOutputWidth(mediaInfo), MediaInfo.getOutputHeight(mediaInfo), 0, 0, 0, 0, null, 0,
                                new TextureRender.OnCanvasDrawListener() {
                                    @Override
                                    public boolean onDraw(Canvas canvas, long timeUS) {
                                        // The decode thread is started on the first draw, when
                                        // timestamps is already complete. Each draw takes the next
                                        // decoded bitmap, blocking until the decode thread
                                        // supplies one, paints it at the top-left and deletes that
                                        // frame's file. true means the frame was drawn. After an
                                        // exception the file is still deleted and false is
                                        // returned.
                                        if (VideoExtractAndDecodeThread.this.mediaInfo.frameDecodeThread == null) {
                                            VideoExtractAndDecodeThread.this.mediaInfo.frameDecodeThread = new VideoFrameBitmapDecodeThread();
                                            VideoExtractAndDecodeThread.this.mediaInfo.frameDecodeThread.mediaInfo = VideoExtractAndDecodeThread.this.mediaInfo;

                                            VideoExtractAndDecodeThread.this.mediaInfo.frameDecodeThread.framePathPrefix = frameDir;

                                            VideoExtractAndDecodeThread.this.mediaInfo.frameDecodeThread.frameTimestamps = timestamps;
                                            VideoExtractAndDecodeThread.this.mediaInfo.frameDecodeThread.start();
                                        }

                                        String framePath = frameDir + "/" + timeUS;
                                        try {
                                            Bitmap bmp = VideoExtractAndDecodeThread.this.mediaInfo.frameBitmapQueue.take();
                                            if (bmp != null) {
                                                canvas.drawBitmap(bmp, 0, 0, null);
                                                //Delete frame file.
                                                File frameFile = new File(framePath);
                                                frameFile.delete();
                                                return true;
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                            //Delete frame file.
                                            File frameFile = new File(framePath);
                                            frameFile.delete();
                                        }
                                        return false;
                                    }
                                }, null));
                MediaInfo.getSurface(mediaInfo).unlockOutputSurface();
                MediaInfo.getSurface(mediaInfo).setLayerDrawState(MediaInfo.getLayerId(mediaInfo), 121);

                // Walks the frames newest first. reverseTime is the frame's position in the
                // reversed clip: with 10 s of video, a frame at 9.9 s lands at 0.1 s.
                long lastPointUS = -1;
                for (int i = timestamps.size() - 1; i >= 0; i--) {
                    long timestamp = timestamps.get(i);
                    if (MediaInfo.getCancelled(mediaInfo) != null
                            && MediaInfo.getCancelled(mediaInfo).get()) {
                        break;
                    }
                    // lastPointUS holds the reverseTime of the last frame kept, and -1 before the
                    // first one, so the first frame is always drawn.
                    long reverseTime = MediaInfo.getVideoDurationUs(mediaInfo) - timestamp;
                    // Above speed 1, any frame closer to the last kept frame than speed × the
                    // source frame interval is dropped. Example: 30 fps and speed 2 give 33,333 ×
                    // 2 = 66,666 µs, so with frames every 33,333 µs every other frame is kept. A
                    // dropped frame still takes one bitmap from the queue, because the decode
                    // thread makes one bitmap per timestamp in this same order; otherwise later
                    // frames would be paired with the wrong pictures.
                    if (MediaInfo.getSpeed(mediaInfo) > 1 && MediaInfo.getSourceFrameRate(mediaInfo) > 0) {
                        long intervalTime = (long) ((long) (1000000 / MediaInfo.getSourceFrameRate(mediaInfo)) * MediaInfo.getSpeed(mediaInfo));
                        if (lastPointUS >= 0 && reverseTime - lastPointUS < intervalTime) {
                            String framePath = frameDir + "/" + timestamp;
                            File frameFile = new File(framePath);
                            frameFile.delete();
                            //Consume the bitmap decoded for the skipped frame
                            try {
                                MediaInfo.getFrameBitmapQueue(mediaInfo).take();
                            } catch (Exception ex) {
                                //Ignored
                            }
                            continue;
                        }
                        lastPointUS = reverseTime;
                    }
                    MediaInfo.getSurface(mediaInfo).lockOutputSurface();
                    MediaInfo.getSurface(mediaInfo).drawFrame(timestamp);
                    // The reversed time divided by speed, times 1000, turns microseconds into
                    // nanoseconds. Example: 1,000,000 µs at speed 2 gives 500,000 µs, which is
                    // passed on as 500,000,000.
                    long dispatchTime = (long) (reverseTime / MediaInfo.getSpeed(mediaInfo) * 1e3f);
                    MediaInfo.getSurface(mediaInfo).setPresentationTime(dispatchTime);
                    MediaInfo.getSurface(mediaInfo).flushAllInputToOutput();
                    MediaInfo.getSurface(mediaInfo).unlockOutputSurface();

                    if (MediaInfo.getListener(mediaInfo) != null) {
                        //compute progress
                        int currProgress = (int) ((MediaInfo.getVideoDurationUs(mediaInfo) - timestamp) * 100.f / MediaInfo.getVideoDurationUs(mediaInfo));
                        if (MediaInfo.getVideoDecodeProgress(mediaInfo).get() < currProgress) {
                            MediaInfo.getVideoDecodeProgress(mediaInfo).getAndSet(currProgress);
                        }
                        int totalProgress = MediaInfo.getVideoTrackIndex(mediaInfo) >= 0 ?
                                (MediaInfo.getAudioExtractProgress(mediaInfo).get()
                                        + MediaInfo.getAudioDecodeProgress(mediaInfo).get()
                                        + MediaInfo.getAudioEncodeProgress(mediaInfo).get()
                                        + MediaInfo.getVideoExtractProgress(mediaInfo).get()
                                        + MediaInfo.getVideoDecodeProgress(mediaInfo).get()
                                        + MediaInfo.getVideoEncodeProgress(mediaInfo).get()) / 6 :
                                (MediaInfo.getAudioExtractProgress(mediaInfo).get()
                                        + MediaInfo.getAudioDecodeProgress(mediaInfo).get()
                                        + MediaInfo.getAudioEncodeProgress(mediaInfo).get()) / 3;
                        if (totalProgress > MediaInfo.getReportedProgress(mediaInfo).get()) {
                            MediaInfo.getReportedProgress(mediaInfo).getAndSet(totalProgress);
                            try {
                                MediaInfo.getListener(mediaInfo).onProgress(MediaInfo.getPath(mediaInfo), MediaInfo.getOutputPath(mediaInfo), totalProgress);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
                // After the last frame the encoder is told that input has ended. It then emits its
                // remaining output ending with an end-of-stream buffer, which ends the encode
                // thread's loop.
                MediaInfo.getSurface(mediaInfo).setLayerDrawState(MediaInfo.getLayerId(mediaInfo), 122);
                //Notify EOF
                MediaInfo.getVideoEncoder(mediaInfo).signalEndOfInputStream();
            } catch (Exception ex) {
                ex.printStackTrace();
                // abortTask cancels the task and, by clearing frameBitmapQueue, unblocks a decode
                // thread stuck in put.
                VideoReverseConverter.abortTask(VideoReverseConverter.this, this.mediaInfo, ex);
                try {
                    //Notify EOF
                    MediaInfo.getVideoEncoder(mediaInfo).signalEndOfInputStream();
                } catch (Exception ex1) {
                    ex1.printStackTrace();
                }

                // When the failure came before the encode thread started, nothing else reaches
                // finishTask, so it runs here.
                if (MediaInfo.getVideoEncodeThread(this.mediaInfo) == null) {
                    VideoReverseConverter.finishTask(VideoReverseConverter.this, this.mediaInfo);
                }
            } finally {
                // Same cleanup as the audio thread: the remaining frame files, then each folder up
                // the tree, each removed only when empty.
                if (frameCacheDir != null) {
                    File tempFolderObj = new File(frameCacheDir);
                    if (tempFolderObj.exists() && tempFolderObj.isDirectory()) {
                        File[] subFileList = tempFolderObj.listFiles();
                        if (subFileList != null) {
                            for (File file : subFileList) {
                                file.delete();
                            }
                        }
                        tempFolderObj.delete();
                        tempFolderObj = new File(cacheFolder + "/" + tempFolder + "/" + videoFolder);//Clear video folder
                        if (tempFolderObj.exists() && tempFolderObj.isDirectory()) {
                            tempFolderObj.delete();
                        }
                        tempFolderObj = new File(cacheFolder + "/" + tempFolder);//Clear cache folder
                        if (tempFolderObj.exists() && tempFolderObj.isDirectory()) {
                            tempFolderObj.delete();
                        }
                    }
                }
            }
        }
    }

    //Video(Decode) Process Thread
    public class VideoFrameBitmapDecodeThread extends Thread {
        /**
         * Decodes the cached frame files newest first, the same order the render loop uses, and
         * puts one bitmap per timestamp into frameBitmapQueue. The queue holds one bitmap, so put
         * blocks until the render side takes it, and at most one decoded frame waits. All three
         * fields must be set before start, because run uses them right away.
         */
        public MediaInfo mediaInfo;
        public String framePathPrefix;
        public ArrayList<Long> frameTimestamps;

        /**
         * When a file cannot be decoded, or decoding throws, a 1x1 placeholder goes in its place,
         * so each timestamp still yields exactly one bitmap.
         */
        @Override
        public void run() {
            try {
                for (int i = frameTimestamps.size() - 1; i >= 0; i--) {
                    // On cancellation one placeholder is put so that a render thread blocked in
                    // take wakes up, then the loop stops.
                    if (mediaInfo.cancelled != null && mediaInfo.cancelled.get()) {
                        mediaInfo.frameBitmapQueue.put(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
                        break;
                    }
                    long timestamp = frameTimestamps.get(i);
                    String framePath = framePathPrefix + "/" + timestamp;

                    try {
                        // The decode options and their temporary buffer are created once, sized by
                        // the largest frame seen during extraction, and reused for every decode by
                        // this thread. While tempStorageSize is 0 the options stay null and
                        // BitmapFactory uses its defaults.
                        if (mediaInfo.tempStorageSize > 0 && mediaInfo.bitmapOptions == null) {
                            mediaInfo.bitmapOptions = new BitmapFactory.Options();
                            mediaInfo.bitmapOptions.inTempStorage = new byte[mediaInfo.tempStorageSize];
                        }
                        final Bitmap bmp = BitmapFactory.decodeFile(framePath, mediaInfo.bitmapOptions);
                        if (bmp != null) {
                            //Put bmp in frame queue, and render it.
                            mediaInfo.frameBitmapQueue.put(bmp);
                        } else {
                            // A null decode result also becomes a placeholder, so the render side
                            // stays one bitmap per timestamp.
                            mediaInfo.frameBitmapQueue.put(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        mediaInfo.frameBitmapQueue.put(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // abortTask clears the queue first, so the placeholder put right after has room
                // and wakes a render thread blocked in take.
                VideoReverseConverter.abortTask(VideoReverseConverter.this, this.mediaInfo, ex);
                try {
                    mediaInfo.frameBitmapQueue.put(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
                } catch (Exception ex1) {
                    ex1.printStackTrace();
                }
            }
        }
    }

    /**
     * Callbacks for one task, identified by source and output path. onFinish or onInterrupt comes
     * at most once, from whichever thread completes the task. onProgress can arrive from any of
     * the worker threads.
     */
    public interface OnComposerStateListener {
        /**
         * time is the elapsed wall-clock milliseconds since the task started.
         */
        void onFinish(String path, String outputPath, long time);

        /**
         * Called instead of onFinish whenever cancelled is set at cleanup, which includes every
         * failTask and abortTask. The output file has already been deleted by then.
         */
        void onInterrupt(String path, String outputPath);//user cancelled

        void onProgress(String path, String outputPath, int progress);//progress [0,100]
    }

    //MediaInfo type for each video compose task
    //All process threads will stop when cancelled variable set true
    public class MediaInfo {
        /**
         * One task's whole state. startComposing writes it before the threads start, and all
         * worker threads then share it. Signals between threads go through the atomic flags, the
         * two latches, the blocking queues and muxerLock.
         */
        public String path;
        public String outputPath;
        /**
         * Trim range in source microseconds. Both are -1 until startComposing sets them, and a
         * negative end is resolved to the longest track.
         */
        public long startTimeUs;
        public long endTimeUs;
        public boolean audioEnabled;
        /**
         * Output rate: output times are source times divided by it, so 2 halves the length.
         */
        public float speed;
        public EComposeQualityType quality;
        /**
         * Shared stop flag, possibly the caller's own object. It may be null until failTask or
         * abortTask creates one, so every reader checks for null.
         */
        public AtomicBoolean cancelled;
        /**
         * The three audio and three video stage counters are each raised only when a larger value
         * is computed, and they are averaged into reportedProgress.
         */
        public AtomicInteger audioExtractProgress;
        public AtomicInteger audioDecodeProgress;
        public AtomicInteger audioEncodeProgress;
        public MediaExtractor extractor;
        public MediaCodec audioDecoder;
        /**
         * Created on first use by AudioReverseThread when speed is not 1 and the PCM is 16-bit;
         * null otherwise.
         */
        public AudioTransformer transformer;
        public MediaCodec audioEncoder;
        public MediaFormat audioFormat;
        public MediaFormat audioOutputFormat;
        public long sourceAudioDurationUs;
        /**
         * Audio length within the trim range. It is the base for the reversed audio timestamps,
         * the encoder duration and audio progress.
         */
        public long totalDurationUs;
        /**
         * Bytes of source PCM per second, used to turn chunk lengths into timestamp steps.
         */
        public long pcmBytesPerSecond;
        /**
         * Next output audio timestamp. The extract thread sets it once before queuing the first
         * chunk, and afterwards only AudioReverseThread advances it.
         */
        public long nextPtsUs;
        public int sourcePcmEncoding;
        public int sourceChannelCount;
        public int sourceSampleRate;
        public int sourceAudioBitrate;
        public int pcmEncoding;
        public int channelCount;
        public int sampleRate;
        public int audioBitrate;
        /**
         * Source track indexes, -1 when a track is absent or dropped; -1 also means that side gets
         * no threads.
         */
        public int audioTrackIndex;
        /**
         * Muxer track ids, -1 until the matching encoder reports its format.
         */
        public int audioMuxerTrack;
        public AudioExtractAndDecodeThread audioExtractThread;
        public AudioReverseThread audioReverseThread;
        public AudioEncodeAndMuxThread audioEncodeThread;
        /**
         * Both queues hold at most 64 chunks, so a full queue makes the producer's put wait. An
         * AudioFrameData with null fields marks the end.
         */
        public LinkedBlockingDeque<AudioFrameData> rawAudioQueue;
        public LinkedBlockingDeque<AudioFrameData> encodedAudioQueue;
        /**
         * Counted down when the audio track is added, or when the audio side fails or ends. The
         * video encode thread waits on it before starting the muxer.
         */
        public CountDownLatch audioTrackLatch;
        /**
         * extractStarted is set when the audio extract thread begins, and extractDone when the
         * audio side has ended or failed. finishTask leaves the cleanup to the audio side while
         * the first is set and the second is not.
         */
        public AtomicBoolean extractStarted;
        public AtomicBoolean extractDone;
        public AtomicInteger videoExtractProgress;
        public AtomicInteger videoDecodeProgress;
        public AtomicInteger videoEncodeProgress;
        public MISOSurface surface;
        /**
         * Largest rowBytes × output height of any extracted frame; 0 until the first frame is
         * saved.
         */
        public int tempStorageSize;
        public BitmapFactory.Options bitmapOptions;
        public MediaCodec videoEncoder;
        public int videoTrackIndex;
        public int videoMuxerTrack;
        public MediaFormat videoFormat;
        public MediaFormat videoOutputFormat;
        public long sourceVideoDurationUs;
        /**
         * Video length within the trim range, the base for reversed frame times and video
         * progress.
         */
        public long videoDurationUs;
        public int sourceWidth;
        public int sourceHeight;
        public int sourceRotation;
        public int sourceFrameRate;
        public int sourceVideoBitrate;
        public int sourceIFrameInterval;
        public int outputWidth;
        public int outputHeight;
        public int pixelCount;
        public int outputFrameRate;
        public int outputVideoBitrate;
        public int iFrameInterval;
        /**
         * Id returned when the canvas layer was added, used to set that layer's draw state.
         */
        public int layerId;
        /**
         * One slot: the decode thread can be at most one bitmap ahead of the renderer.
         */
        public LinkedBlockingDeque<Bitmap> frameBitmapQueue;
        public VideoExtractAndDecodeThread videoExtractThread;
        public VideoFrameBitmapDecodeThread frameDecodeThread;
        public VideoEncodeAndMuxThread videoEncodeThread;
        /**
         * videoTrackLatch mirrors audioTrackLatch for the video side, and inputDone marks the
         * video side as finished, which finishExtraction waits for.
         */
        public CountDownLatch videoTrackLatch;
        public AtomicBoolean inputDone;
        public long startTimeMillis;
        /**
         * Longest declared duration among the tracks read, the limit for the trim range.
         */
        public long maxSourceDurationUs;
        /**
         * End minus start after the range is resolved. It is the fallback length for tracks
         * without their own duration.
         */
        public long trimDurationUs;
        /**
         * Last overall progress sent to the listener; a value is only sent when it is larger than
         * this one.
         */
        public AtomicInteger reportedProgress;
        public MediaMuxer muxer;
        /**
         * Read and written only while muxerLock is held, so the muxer is started once.
         */
        public boolean muxerStarted;
        public ReentrantLock muxerLock;
        /**
         * Null while the task runs normally. Setup failures and failTask or abortTask write or
         * extend it.
         */
        public String errorMessage;
        public OnComposerStateListener listener;
        /**
         * Set by whichever completion hook gets past its checks first; the getAndSet makes the
         * cleanup run once.
         */
        public AtomicBoolean finished;

        /**
         * Start and end of -1 mark values that startComposing always overwrites; speed 1 and audio
         * enabled are the defaults. The queue sizes bound memory: 64 chunks for each audio queue
         * and one bitmap for video.
         */
        private MediaInfo() {
            super();

            startTimeUs = -1L;
            endTimeUs = -1L;

            audioEnabled = true;
            speed = 1.f;

            audioExtractProgress = new AtomicInteger(0);
            audioDecodeProgress = new AtomicInteger(0);
            audioEncodeProgress = new AtomicInteger(0);

            audioTrackIndex = -1;
            audioMuxerTrack = -1;
            rawAudioQueue = new LinkedBlockingDeque<AudioFrameData>(64);
            encodedAudioQueue = new LinkedBlockingDeque<AudioFrameData>(64);
            audioTrackLatch = new CountDownLatch(1);

            extractStarted = new AtomicBoolean(false);
            extractDone = new AtomicBoolean(false);

            videoExtractProgress = new AtomicInteger(0);
            videoDecodeProgress = new AtomicInteger(0);
            videoEncodeProgress = new AtomicInteger(0);

            videoTrackIndex = -1;
            videoMuxerTrack = -1;
            frameBitmapQueue = new LinkedBlockingDeque<Bitmap>(1);
            videoTrackLatch = new CountDownLatch(1);
            inputDone = new AtomicBoolean(false);

            reportedProgress = new AtomicInteger();
            muxerLock = new ReentrantLock();
            finished = new AtomicBoolean(false);
        }

        /**
         * The static accessors from here to the end of the class each read or write a single
         * field, and every setter returns the value it stored.
         */
        public static int getSampleRate(MediaInfo info) {
            return info.sampleRate;
        }

        public static int getAudioBitrate(MediaInfo info) {
            return info.audioBitrate;
        }

        public static long getVideoDurationUs(MediaInfo info) {
            return info.videoDurationUs;
        }

        public static long getStartTimeUs(MediaInfo info) {
            return info.startTimeUs;
        }

        public static MediaCodec getVideoEncoder(MediaInfo info) {
            return info.videoEncoder;
        }

        public static int getOutputWidth(MediaInfo info) {
            return info.outputWidth;
        }

        public static int getOutputHeight(MediaInfo info) {
            return info.outputHeight;
        }

        public static int getPixelCount(MediaInfo info) {
            return info.pixelCount;
        }

        public static int getOutputFrameRate(MediaInfo info) {
            return info.outputFrameRate;
        }

        public static int getOutputVideoBitrate(MediaInfo info) {
            return info.outputVideoBitrate;
        }

        public static int getIFrameInterval(MediaInfo info) {
            return info.iFrameInterval;
        }

        public static MISOSurface getSurface(MediaInfo info) {
            return info.surface;
        }

        public static AudioExtractAndDecodeThread getAudioExtractThread(MediaInfo info) {
            return info.audioExtractThread;
        }

        public static long getEndTimeUs(MediaInfo info) {
            return info.endTimeUs;
        }

        public static VideoExtractAndDecodeThread getVideoExtractThread(MediaInfo info) {
            return info.videoExtractThread;
        }

        public static LinkedBlockingDeque<Bitmap> getFrameBitmapQueue(MediaInfo info) {
            return info.frameBitmapQueue;
        }

        public static AtomicBoolean getExtractStarted(MediaInfo info) {
            return info.extractStarted;
        }

        public static MediaExtractor getExtractor(MediaInfo info) {
            return info.extractor;
        }

        public static boolean isAudioEnabled(MediaInfo info) {
            return info.audioEnabled;
        }

        public static LinkedBlockingDeque<AudioFrameData> getRawAudioQueue(MediaInfo info) {
            return info.rawAudioQueue;
        }

        public static AudioReverseThread getAudioReverseThread(MediaInfo info) {
            return info.audioReverseThread;
        }

        public static AudioEncodeAndMuxThread getAudioEncodeThread(MediaInfo info) {
            return info.audioEncodeThread;
        }

        public static float getSpeed(MediaInfo info) {
            return info.speed;
        }

        public static AtomicInteger getAudioExtractProgress(MediaInfo info) {
            return info.audioExtractProgress;
        }

        public static AtomicInteger getAudioDecodeProgress(MediaInfo info) {
            return info.audioDecodeProgress;
        }

        public static AtomicInteger getAudioEncodeProgress(MediaInfo info) {
            return info.audioEncodeProgress;
        }

        public static float setSpeed(MediaInfo info, float speed) {
            info.speed = speed;
            return speed;
        }

        public static int setAudioTrackIndex(MediaInfo info, int audioTrackIndex) {
            info.audioTrackIndex = audioTrackIndex;
            return audioTrackIndex;
        }

        public static long setStartTimeMillis(MediaInfo info, long startTimeMillis) {
            info.startTimeMillis = startTimeMillis;
            return startTimeMillis;
        }

        public static MediaCodec setAudioDecoder(MediaInfo info, MediaCodec audioDecoder) {
            info.audioDecoder = audioDecoder;
            return audioDecoder;
        }

        public static MediaExtractor setExtractor(MediaInfo info, MediaExtractor extractor) {
            info.extractor = extractor;
            return extractor;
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

        public static AudioEncodeAndMuxThread setAudioEncodeThread(MediaInfo info, AudioEncodeAndMuxThread thread) {
            info.audioEncodeThread = thread;
            return thread;
        }

        public static AudioExtractAndDecodeThread setAudioExtractThread(MediaInfo info, AudioExtractAndDecodeThread thread) {
            info.audioExtractThread = thread;
            return thread;
        }

        public static AudioReverseThread setAudioReverseThread(MediaInfo info, AudioReverseThread thread) {
            info.audioReverseThread = thread;
            return thread;
        }

        public static EComposeQualityType setQuality(MediaInfo info, EComposeQualityType quality) {
            info.quality = quality;
            return quality;
        }

        public static OnComposerStateListener getListener(MediaInfo info) {
            return info.listener;
        }

        public static OnComposerStateListener setListener(MediaInfo info, OnComposerStateListener listener) {
            info.listener = listener;
            return listener;
        }

        public static VideoEncodeAndMuxThread setVideoEncodeThread(MediaInfo info, VideoEncodeAndMuxThread thread) {
            info.videoEncodeThread = thread;
            return thread;
        }

        public static VideoExtractAndDecodeThread setVideoExtractThread(MediaInfo info, VideoExtractAndDecodeThread thread) {
            info.videoExtractThread = thread;
            return thread;
        }

        public static String setErrorMessage(MediaInfo info, String errorMessage) {
            info.errorMessage = errorMessage;
            return errorMessage;
        }

        public static AtomicBoolean setCancelled(MediaInfo info, AtomicBoolean cancelled) {
            info.cancelled = cancelled;
            return cancelled;
        }

        public static boolean setAudioEnabled(MediaInfo info, boolean audioEnabled) {
            info.audioEnabled = audioEnabled;
            return audioEnabled;
        }

        public static AtomicInteger getVideoExtractProgress(MediaInfo info) {
            return info.videoExtractProgress;
        }

        public static int setSourcePcmEncoding(MediaInfo info, int sourcePcmEncoding) {
            info.sourcePcmEncoding = sourcePcmEncoding;
            return sourcePcmEncoding;
        }

        public static long setSourceAudioDurationUs(MediaInfo info, long sourceAudioDurationUs) {
            info.sourceAudioDurationUs = sourceAudioDurationUs;
            return sourceAudioDurationUs;
        }

        public static MediaCodec setAudioEncoder(MediaInfo info, MediaCodec audioEncoder) {
            info.audioEncoder = audioEncoder;
            return audioEncoder;
        }

        public static MediaFormat setVideoFormat(MediaInfo info, MediaFormat videoFormat) {
            info.videoFormat = videoFormat;
            return videoFormat;
        }

        public static String getErrorMessage(MediaInfo info) {
            return info.errorMessage;
        }

        public static String setPath(MediaInfo info, String path) {
            info.path = path;
            return path;
        }

        public static boolean setMuxerStarted(MediaInfo info, boolean muxerStarted) {
            info.muxerStarted = muxerStarted;
            return muxerStarted;
        }

        public static AtomicInteger getVideoDecodeProgress(MediaInfo info) {
            return info.videoDecodeProgress;
        }

        public static int getAudioTrackIndex(MediaInfo info) {
            return info.audioTrackIndex;
        }

        public static int setSourceChannelCount(MediaInfo info, int sourceChannelCount) {
            info.sourceChannelCount = sourceChannelCount;
            return sourceChannelCount;
        }

        public static long setMaxSourceDurationUs(MediaInfo info, long maxSourceDurationUs) {
            info.maxSourceDurationUs = maxSourceDurationUs;
            return maxSourceDurationUs;
        }

        public static MediaCodec setVideoEncoder(MediaInfo info, MediaCodec videoEncoder) {
            info.videoEncoder = videoEncoder;
            return videoEncoder;
        }

        public static String setOutputPath(MediaInfo info, String outputPath) {
            info.outputPath = outputPath;
            return outputPath;
        }

        public static AtomicInteger getVideoEncodeProgress(MediaInfo info) {
            return info.videoEncodeProgress;
        }

        public static int setSourceSampleRate(MediaInfo info, int sourceSampleRate) {
            info.sourceSampleRate = sourceSampleRate;
            return sourceSampleRate;
        }

        public static long setSourceVideoDurationUs(MediaInfo info, long sourceVideoDurationUs) {
            info.sourceVideoDurationUs = sourceVideoDurationUs;
            return sourceVideoDurationUs;
        }

        public static MediaFormat getAudioFormat(MediaInfo info) {
            return info.audioFormat;
        }

        public static AtomicInteger getReportedProgress(MediaInfo info) {
            return info.reportedProgress;
        }

        public static int setSourceAudioBitrate(MediaInfo info, int sourceAudioBitrate) {
            info.sourceAudioBitrate = sourceAudioBitrate;
            return sourceAudioBitrate;
        }

        public static long getSourceAudioDurationUs(MediaInfo info) {
            return info.sourceAudioDurationUs;
        }

        public static long setTrimDurationUs(MediaInfo info, long trimDurationUs) {
            info.trimDurationUs = trimDurationUs;
            return trimDurationUs;
        }

        public static EComposeQualityType getQuality(MediaInfo info) {
            return info.quality;
        }

        public static int setVideoTrackIndex(MediaInfo info, int videoTrackIndex) {
            info.videoTrackIndex = videoTrackIndex;
            return videoTrackIndex;
        }

        public static long getMaxSourceDurationUs(MediaInfo info) {
            return info.maxSourceDurationUs;
        }

        public static long setTotalDurationUs(MediaInfo info, long totalDurationUs) {
            info.totalDurationUs = totalDurationUs;
            return totalDurationUs;
        }

        public static VideoEncodeAndMuxThread getVideoEncodeThread(MediaInfo info) {
            return info.videoEncodeThread;
        }

        public static int getSourcePcmEncoding(MediaInfo info) {
            return info.sourcePcmEncoding;
        }

        public static int setSourceWidth(MediaInfo info, int sourceWidth) {
            info.sourceWidth = sourceWidth;
            return sourceWidth;
        }

        public static long setPcmBytesPerSecond(MediaInfo info, long pcmBytesPerSecond) {
            info.pcmBytesPerSecond = pcmBytesPerSecond;
            return pcmBytesPerSecond;
        }

        public static AtomicBoolean getCancelled(MediaInfo info) {
            return info.cancelled;
        }

        public static int getSourceChannelCount(MediaInfo info) {
            return info.sourceChannelCount;
        }

        public static int setSourceHeight(MediaInfo info, int sourceHeight) {
            info.sourceHeight = sourceHeight;
            return sourceHeight;
        }

        public static long setVideoDurationUs(MediaInfo info, long videoDurationUs) {
            info.videoDurationUs = videoDurationUs;
            return videoDurationUs;
        }

        public static int getLayerId(MediaInfo info) {
            return info.layerId;
        }

        public static int getSourceSampleRate(MediaInfo info) {
            return info.sourceSampleRate;
        }

        public static int setSourceRotation(MediaInfo info, int sourceRotation) {
            info.sourceRotation = sourceRotation;
            return sourceRotation;
        }

        public static long setStartTimeUs(MediaInfo info, long startTimeUs) {
            info.startTimeUs = startTimeUs;
            return startTimeUs;
        }

        public static int getSourceAudioBitrate(MediaInfo info) {
            return info.sourceAudioBitrate;
        }

        public static int setSourceFrameRate(MediaInfo info, int sourceFrameRate) {
            info.sourceFrameRate = sourceFrameRate;
            return sourceFrameRate;
        }

        public static long setEndTimeUs(MediaInfo info, long endTimeUs) {
            info.endTimeUs = endTimeUs;
            return endTimeUs;
        }

        public static int setSourceVideoBitrate(MediaInfo info, int sourceVideoBitrate) {
            info.sourceVideoBitrate = sourceVideoBitrate;
            return sourceVideoBitrate;
        }

        public static long setNextPtsUs(MediaInfo info, long nextPtsUs) {
            info.nextPtsUs = nextPtsUs;
            return nextPtsUs;
        }

        public static String getPath(MediaInfo info) {
            return info.path;
        }

        public static int getVideoTrackIndex(MediaInfo info) {
            return info.videoTrackIndex;
        }

        public static int setSourceIFrameInterval(MediaInfo info, int sourceIFrameInterval) {
            info.sourceIFrameInterval = sourceIFrameInterval;
            return sourceIFrameInterval;
        }

        public static int setPcmEncoding(MediaInfo info, int pcmEncoding) {
            info.pcmEncoding = pcmEncoding;
            return pcmEncoding;
        }

        public static MediaFormat getVideoFormat(MediaInfo info) {
            return info.videoFormat;
        }

        public static int setChannelCount(MediaInfo info, int channelCount) {
            info.channelCount = channelCount;
            return channelCount;
        }

        public static long getSourceVideoDurationUs(MediaInfo info) {
            return info.sourceVideoDurationUs;
        }

        public static int getSourceWidth(MediaInfo info) {
            return info.sourceWidth;
        }

        public static int setSampleRate(MediaInfo info, int sampleRate) {
            info.sampleRate = sampleRate;
            return sampleRate;
        }

        public static int getSourceHeight(MediaInfo info) {
            return info.sourceHeight;
        }

        public static int setAudioBitrate(MediaInfo info, int audioBitrate) {
            info.audioBitrate = audioBitrate;
            return audioBitrate;
        }

        public static int getSourceRotation(MediaInfo info) {
            return info.sourceRotation;
        }

        public static int setOutputWidth(MediaInfo info, int outputWidth) {
            info.outputWidth = outputWidth;
            return outputWidth;
        }

        public static int getSourceFrameRate(MediaInfo info) {
            return info.sourceFrameRate;
        }

        public static int setOutputHeight(MediaInfo info, int outputHeight) {
            info.outputHeight = outputHeight;
            return outputHeight;
        }

        public static int setPixelCount(MediaInfo info, int pixelCount) {
            info.pixelCount = pixelCount;
            return pixelCount;
        }

        public static MediaMuxer getMuxer(MediaInfo info) {
            return info.muxer;
        }

        public static int setOutputFrameRate(MediaInfo info, int outputFrameRate) {
            info.outputFrameRate = outputFrameRate;
            return outputFrameRate;
        }

        public static String getOutputPath(MediaInfo info) {
            return info.outputPath;
        }

        public static int setOutputVideoBitrate(MediaInfo info, int outputVideoBitrate) {
            info.outputVideoBitrate = outputVideoBitrate;
            return outputVideoBitrate;
        }

        public static long getTrimDurationUs(MediaInfo info) {
            return info.trimDurationUs;
        }

        public static int setIFrameInterval(MediaInfo info, int iFrameInterval) {
            info.iFrameInterval = iFrameInterval;
            return iFrameInterval;
        }

        public static long getTotalDurationUs(MediaInfo info) {
            return info.totalDurationUs;
        }

        public static int setLayerId(MediaInfo info, int layerId) {
            info.layerId = layerId;
            return layerId;
        }

        public static MediaCodec getAudioDecoder(MediaInfo info) {
            return info.audioDecoder;
        }

        public static MediaCodec getAudioEncoder(MediaInfo info) {
            return info.audioEncoder;
        }

        public static int getPcmEncoding(MediaInfo info) {
            return info.pcmEncoding;
        }

        public static int getChannelCount(MediaInfo info) {
            return info.channelCount;
        }
    }

    //AudioFrameData type for mediacodec decoded audio frames
    public class AudioFrameData {
        /**
         * A PCM chunk with its timing info as it moves through the audio queues. An instance whose
         * bufferInfo or bytes is null is the end-of-stream marker for both audio queues.
         */
        public MediaCodec.BufferInfo bufferInfo;
        public byte[] bytes;

        /**
         * Leaves both fields null, so a newly made instance already serves as the end marker.
         */
        private AudioFrameData() {
        }

        public static MediaCodec.BufferInfo setBufferInfo(AudioFrameData frameData, MediaCodec.BufferInfo bufferInfo) {
            frameData.bufferInfo = bufferInfo;
            return bufferInfo;
        }

        public static byte[] setBytes(AudioFrameData frameData, byte[] bytes) {
            frameData.bytes = bytes;
            return bytes;
        }
    }
}
