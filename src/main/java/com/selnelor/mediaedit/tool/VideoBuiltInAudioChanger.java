/*
 * Replaces or mixes the audio of a video file and writes the result to a new MPEG-4 file, copying
 * the video samples unchanged. startComposition checks the paths and time ranges, probes the
 * source file and an optional second audio file ("target") with MediaExtractor, configures the
 * audio decoders, an AAC encoder and a MediaMuxer, and stores everything in one MediaInfo. Worker
 * threads share that MediaInfo: decode threads push 4096-byte stereo PCM frames into bounded
 * queues, a mix thread scales and combines them into an encode queue, and an encode thread feeds
 * the AAC encoder. When the encoder reports its output format, the encode thread adds the muxer
 * tracks, starts the muxer and launches the video copy thread. finishAudio and finishVideo each
 * mark one side done, and the one that finds the other side done or absent releases everything and
 * notifies the listener.
 */
package com.selnelor.mediaedit.tool;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Range;

import com.vellatro.mediaeditbase.AudioMixer;
import com.vellatro.mediaeditbase.jni.AudioResampler;
import com.vellatro.mediaeditbase.util.AudioUtil;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Each run keeps its state in its own MediaInfo, which the worker threads receive directly;
 * mediaInfos holds only the latest MediaInfo per source path, so getError can look it up.
 */
public class VideoBuiltInAudioChanger {
    public static enum EComposeQualityType {
        EQualityLow,
        EQualityNormal,
        EQualityHigh,
    }

    /**
     * Callbacks run on the worker threads, not on the thread that called start, so implementations
     * must hand UI work over themselves.
     */
    public interface OnComposerStateListener {
        /**
         * progress is presentation time as a percentage of duration; when the muxer holds both an
         * audio and a video track it is the integer mean of the two percentages, and it is
         * reported only when it rises above the last value sent.
         */
        public abstract void onProgress(String sourcePath, String targetPath, int progress);
        /**
         * consumedMilliSeconds is the wall-clock time from the stamp taken in startComposition to
         * the moment the finishing routine runs.
         */
        public abstract void onFinish(String sourcePath, String targetPath, long consumedMilliSeconds);
        /**
         * Called instead of onFinish when the cancel flag is set at finish time, whether the
         * caller set it or an error handler did; the partial output file has already been deleted.
         */
        public abstract void onInterrupt(String sourcePath, String targetPath);
    }
    public VideoBuiltInAudioChanger() {
    }

    /**
     * Delegates to startComposition with the same arguments; true means the worker threads were
     * started and the result will arrive through the listener.
     */
    public boolean start(String sourcePath, String targetPath, String outputPath, float sourceVolume, float targetVolume, long sourceStartUs, long sourceEndUs,
            long targetStartUs, long targetEndUs, AtomicBoolean cancelled, OnComposerStateListener listener) {
        return startComposition(sourcePath, targetPath, outputPath, sourceVolume, targetVolume, sourceStartUs, sourceEndUs, targetStartUs, targetEndUs, cancelled, listener);
    }

    /**
     * Returns the message recorded on the most recent MediaInfo for this source path, or null when
     * no run is stored or no message was set. A successful start clears the message, so text read
     * afterwards comes from the worker error handlers.
     */
    public String getError(String sourcePath) {
        if (sourcePath != null) {
            MediaInfo info = mediaInfos.get(sourcePath);
            if (info != null) {
                return info.errorMessage;
            }
        }
        return null;
    }

    /**
     * Marks the video side done and, if the audio side is also done or no audio track was added to
     * the muxer, releases all resources and reports the outcome.
     */
    public static void finishVideo(VideoBuiltInAudioChanger composer, MediaInfo info) {
        if (info == null) {
            return;
        }
        // The flag is set before the check below, so that finishAudio on another thread, seeing
        // video done, can take over the final release if the audio side finishes later.
        info.videoDone.getAndSet(true);
        // muxAudioTrack stays -1 on the path with no usable audio, where the muxer was started
        // with the video track alone; video completion then ends the whole run.
        if (info.audioDone.get() || info.muxAudioTrack < 0) {
            composer.releaseResources(info);
            if (info.listener != null) {
                // A set cancel flag means the run was stopped or failed, so the half-written
                // output is deleted before onInterrupt is called.
                if (info.cancelled != null && info.cancelled.get()) {
                    File file = new File(info.outputPath);
                    file.delete();
                    info.listener.onInterrupt(info.sourcePath, info.outputPath);
                } else {
                    // The elapsed time is measured from startTimeMs, which startComposition sets
                    // before probing begins.
                    info.listener.onFinish(info.sourcePath, info.outputPath, System.currentTimeMillis() - info.startTimeMs);
                }
            }
        }
    }

    /**
     * Mirror of finishVideo for the audio side: marks audio done and finishes the run when video
     * is done or was never added to the muxer.
     */
    public static void finishAudio(VideoBuiltInAudioChanger composer, MediaInfo info) {
        if (info == null) {
            return;
        }
        info.audioDone.getAndSet(true);
        // muxVideoTrack stays -1 when audio ends before the encoder's format change added the
        // tracks, because the video thread is started only at that point; the audio side then
        // finalises alone.
        if (info.videoDone.get() || info.muxVideoTrack < 0) {
            composer.releaseResources(info);
            if (info.listener != null) {
                if (info.cancelled != null && info.cancelled.get()) {
                    File file = new File(info.outputPath);
                    file.delete();
                    info.listener.onInterrupt(info.sourcePath, info.outputPath);
                } else {
                    info.listener.onFinish(info.sourcePath, info.outputPath, System.currentTimeMillis() - info.startTimeMs);
                }
            }
        }
    }

    /**
     * Records an audio-side failure: appends four lines per stack frame (file, class, method, line
     * number) to errorMessage, raises the cancel flag and marks audio done. It releases nothing
     * itself; the calling thread's finish path does that.
     */
    public static void onAudioError(VideoBuiltInAudioChanger composer, MediaInfo info, Exception e) {
        if (info == null) {
            return;
        }
        if (e != null) {
            StackTraceElement[] elements = e.getStackTrace();
            if (elements != null) {
                // Any earlier message is kept, and the new trace is appended after it.
                if (info.errorMessage == null) {
                    info.errorMessage = "";
                }
                for (StackTraceElement element : elements) {
                    info.errorMessage = info.errorMessage + element.getFileName() + "\n";
                    info.errorMessage = info.errorMessage + element.getClassName() + "\n";
                    info.errorMessage = info.errorMessage + element.getMethodName() + "\n";
                    info.errorMessage = info.errorMessage + element.getLineNumber() + "\n";
                }
            }
        }
        // Raising the shared flag stops the video, decode, mix and encode loops at their next
        // check. When the caller passed null, a fresh flag is installed so that the finish
        // routines still take the interrupt branch.
        if (info.cancelled != null) {
            info.cancelled.getAndSet(true);
        } else {
            info.cancelled = new AtomicBoolean(true);
        }
        // audioDone is set here as well as in finishAudio, so a video thread that finishes
        // afterwards sees the audio side as done.
        info.audioDone.getAndSet(true);
    }

    /**
     * Same recording and cancellation as onAudioError, for a failure in the video copy thread; it
     * marks video done and leaves the release to finishVideo.
     */
    public static void onVideoError(VideoBuiltInAudioChanger composer, MediaInfo info, Exception e) {
        if (info == null) {
            return;
        }
        if (e != null) {
            StackTraceElement[] elements = e.getStackTrace();
            if (elements != null) {
                if (info.errorMessage == null) {
                    info.errorMessage = "";
                }
                for (StackTraceElement element : elements) {
                    info.errorMessage = info.errorMessage + element.getFileName() + "\n";
                    info.errorMessage = info.errorMessage + element.getClassName() + "\n";
                    info.errorMessage = info.errorMessage + element.getMethodName() + "\n";
                    info.errorMessage = info.errorMessage + element.getLineNumber() + "\n";
                }
            }
        }
        if (info.cancelled != null) {
            info.cancelled.getAndSet(true);
        } else {
            info.cancelled = new AtomicBoolean(true);
        }
        info.videoDone.getAndSet(true);
    }

    /**
     * Releases every codec, extractor and the muxer attached to info. Each object has its own try,
     * so a failure on one does not keep the others from being released. Resamplers are not handled
     * here; the decode threads destroy their own.
     */
    public final void releaseResources(MediaInfo info) {
        if (info == null) {
            return;
        }
        if (info.sourceExtractor != null) {
            try {
                info.sourceExtractor.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (info.sourceDecoder != null) {
            try {
                info.sourceDecoder.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (info.targetExtractor != null) {
            try {
                info.targetExtractor.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (info.targetDecoder != null) {
            try {
                info.targetDecoder.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (info.videoExtractor != null) {
            try {
                info.videoExtractor.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The encoder is stopped before release. stop on the muxer finalises the MPEG-4 file, so
        // the output is only complete after this block.
        if (info.encoder != null) {
            try {
                info.encoder.stop();
                info.encoder.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (info.muxer != null) {
            try {
                info.muxer.stop();
                info.muxer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Validates the request, probes the inputs, prepares codecs and the muxer, then starts the
     * worker threads and returns true. It returns false on any validation or setup failure; once
     * the MediaInfo exists, getError gives the reason. All progress and completion after a true
     * return are asynchronous, through the listener.
     */
    public final boolean startComposition(String sourcePath, String targetPath, String outputPath, float sourceVolume, float targetVolume, long sourceStartUs, long sourceEndUs,
            long targetStartUs, long targetEndUs, AtomicBoolean cancelled, OnComposerStateListener listener) {
        // A source equal to the output is rejected, because creating the muxer at outputPath would
        // truncate the file the extractors still read.
        if (sourcePath == null || outputPath == null || listener == null || sourcePath.equals(outputPath)) {
            return false;
        }
        // Negative start times are treated as the beginning of the file.
        if (sourceStartUs < 0) {
            sourceStartUs = 0;
        }
        if (targetStartUs < 0) {
            targetStartUs = 0;
        }
        File file = new File(sourcePath);
        if (!(file.exists() && file.isFile())) {
            return false;
        }
        // Mixing needs a target path, a positive target volume and an existing regular file;
        // otherwise only the source audio is processed.
        boolean mix = true;
        if (targetPath == null || targetVolume <= 0) {
            mix = false;
        } else {
            file = new File(targetPath);
            if (!(file.exists() && file.isFile())) {
                mix = false;
            }
        }
        if (mix && targetVolume <= 0) {
            return false;
        }
        if (!mix) {
            // Without mixing, an explicit source end must leave at least 0.5 s after the start.
            // For example, start 2,000,000 and end 2,300,000 fails because 2,300,000 < 2,500,000,
            // while an end of -1 means "to the end" and passes.
            if (!(sourceEndUs < 0 || sourceEndUs >= sourceStartUs + 500000L)) {
                return false;
            }
        }
        if (mix) {
            // With mixing, the same 0.5 s minimum applies to the target range. Start 1,000,000
            // with end 1,200,000 fails; a negative end is replaced later with the source audio
            // duration.
            if (!(targetEndUs < 0 || targetEndUs >= targetStartUs + 500000L)) {
                return false;
            }
        }
        // The MediaInfo is registered before probing, so errors set by the probe below are visible
        // through getError.
        MediaInfo info = new MediaInfo();
        mediaInfos.put(sourcePath, info);
        MediaInfo.setStartTimeMs(info, System.currentTimeMillis());
        MediaInfo.setSourcePath(info, sourcePath);
        MediaInfo.setTargetPath(info, targetPath);
        MediaInfo.setOutputPath(info, outputPath);
        MediaInfo.setSourceVolume(info, sourceVolume);
        MediaInfo.setTargetVolume(info, targetVolume);
        MediaInfo.setSourceStartUs(info, sourceStartUs);
        MediaInfo.setSourceEndUs(info, sourceEndUs);
        MediaInfo.setTargetStartUs(info, targetStartUs);
        MediaInfo.setTargetEndUs(info, targetEndUs);
        MediaInfo.setCancelled(info, cancelled);
        MediaInfo.setListener(info, listener);
        // One extractor variable serves both probes; the finally below releases whichever instance
        // is current on every exit, including the early returns.
        MediaExtractor extractor = null;
        MediaMuxer muxer = null;
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(MediaInfo.getSourcePath(info));
            int trackCount = extractor.getTrackCount();
            if (trackCount <= 0) {
                MediaInfo.setErrorMessage(info, "Source not any valid audio/video track!");
                return false;
            }
            // When a file has several tracks of one kind, the last audio and the last video track
            // found are the ones used. sourceTotalUs ends up as the longest declared duration. For
            // example, audio 10,020,000 and video 10,000,000 give a total of 10,020,000.
            for (int index = 0; index < trackCount; index++) {
                MediaFormat format = extractor.getTrackFormat(index);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("audio/")) {
                    MediaInfo.setSourceAudioTrack(info, index);
                    MediaInfo.setSourceAudioFormat(info, format);
                    if (format.containsKey(MediaFormat.KEY_DURATION)) {
                        MediaInfo.setSourceAudioDurationUs(info, format.getLong(MediaFormat.KEY_DURATION));
                        if (MediaInfo.getSourceTotalUs(info) < MediaInfo.getSourceAudioDurationUs(info)) {
                            MediaInfo.setSourceTotalUs(info, MediaInfo.getSourceAudioDurationUs(info));
                        }
                    }
                    // Missing keys leave the fields at 0; in particular, a source sample rate of 0
                    // differs from the encoder rate and so sends every decoded buffer through the
                    // resampling branch.
                    if (format.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                        MediaInfo.setSourcePcmEncoding(info, format.getInteger(MediaFormat.KEY_PCM_ENCODING));
                    }
                    if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                        MediaInfo.setSourceChannelCount(info, format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
                    }
                    if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                        MediaInfo.setSourceSampleRate(info, format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
                    }
                    if (format.containsKey(MediaFormat.KEY_BIT_RATE)) {
                        MediaInfo.setSourceBitrate(info, format.getInteger(MediaFormat.KEY_BIT_RATE));
                    }
                } else if (mime.startsWith("video/")) {
                    MediaInfo.setVideoTrack(info, index);
                    MediaInfo.setVideoFormat(info, format);
                    if (format.containsKey(MediaFormat.KEY_DURATION)) {
                        MediaInfo.setVideoDurationUs(info, format.getLong(MediaFormat.KEY_DURATION));
                        if (MediaInfo.getSourceTotalUs(info) < MediaInfo.getVideoDurationUs(info)) {
                            MediaInfo.setSourceTotalUs(info, MediaInfo.getVideoDurationUs(info));
                        }
                    }
                    if (format.containsKey(MediaFormat.KEY_ROTATION)) {
                        MediaInfo.setVideoRotation(info, format.getInteger(MediaFormat.KEY_ROTATION));
                    }
                }
            }
            // A source without a video track is rejected, since the output is built around copying
            // that track.
            if (MediaInfo.getVideoTrack(info) < 0) {
                MediaInfo.setErrorMessage(info, "Source not any valid video track!");
                return false;
            }
            // This probe runs whenever a target path and a positive target volume are given. An
            // exception from setDataSource lands in the catch below and fails the start.
            if (MediaInfo.getTargetVolume(info) > 0 && MediaInfo.getTargetPath(info) != null) {
                // The source extractor is released before the variable is reused for the target,
                // so the finally below only has to release the latest one.
                extractor.release();
                extractor = new MediaExtractor();
                extractor.setDataSource(MediaInfo.getTargetPath(info));
                trackCount = extractor.getTrackCount();
                // Only audio tracks of the target are recorded; unlike the source, no duration is
                // read from them.
                if (mix && trackCount <= 0) {
                    MediaInfo.setErrorMessage(info, "Target has not any valid audio/video track!");
                    return false;
                }
                for (int index = 0; index < trackCount; index++) {
                    MediaFormat format = extractor.getTrackFormat(index);
                    String mime = format.getString(MediaFormat.KEY_MIME);
                    if (mime.startsWith("audio/")) {
                        MediaInfo.setTargetAudioTrack(info, index);
                        MediaInfo.setTargetAudioFormat(info, format);
                        if (format.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                            MediaInfo.setTargetPcmEncoding(info, format.getInteger(MediaFormat.KEY_PCM_ENCODING));
                        }
                        if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                            MediaInfo.setTargetChannelCount(info, format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
                        }
                        if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                            MediaInfo.setTargetSampleRate(info, format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
                        }
                        if (format.containsKey(MediaFormat.KEY_BIT_RATE)) {
                            MediaInfo.setTargetBitrate(info, format.getInteger(MediaFormat.KEY_BIT_RATE));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // The message is the exception's localized text followed by file, class, method and
            // line number for each stack frame, one item per line. The same format is repeated in
            // the other setup catches.
            e.printStackTrace();
            String errorMessage = e.getLocalizedMessage() + "\n";
            StackTraceElement[] elements = e.getStackTrace();
            if (elements != null) {
                for (StackTraceElement element : elements) {
                    errorMessage = errorMessage + element.getFileName() + "\n";
                    errorMessage = errorMessage + element.getClassName() + "\n";
                    errorMessage = errorMessage + element.getMethodName() + "\n";
                    errorMessage = errorMessage + element.getLineNumber() + "\n";
                }
            }
            MediaInfo.setErrorMessage(info, errorMessage);
            return false;
        } finally {
            if (extractor != null) {
                try {
                    extractor.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                extractor = null;
            }
        }
        // A start beyond the longest track duration leaves nothing to process.
        if (MediaInfo.getSourceStartUs(info) > MediaInfo.getSourceTotalUs(info)) {
            MediaInfo.setErrorMessage(info, "Source start time should not later than source total time");
            return false;
        }
        // A negative or overlong source end is clamped to the total. For example, with a total of
        // 10,000,000, an end of -1 becomes 10,000,000.
        if (MediaInfo.getSourceEndUs(info) < 0 || MediaInfo.getSourceEndUs(info) > MediaInfo.getSourceTotalUs(info)) {
            MediaInfo.setSourceEndUs(info, MediaInfo.getSourceTotalUs(info));
        }
        // Checked again after clamping: start 9,800,000 with a total of 10,000,000 gives 200,000
        // µs, which is under 500,000, so the start fails.
        if (MediaInfo.getSourceEndUs(info) - MediaInfo.getSourceStartUs(info) < 500000L) {
            MediaInfo.setErrorMessage(info, "Source time range should not shorter than 0.5 second!");
            return false;
        }
        File tempFile = null;
        MediaCodec sourceDecoder = null;
        MediaCodec targetDecoder = null;
        try {
            tempFile = new File(outputPath);
            // The parent directory is created when missing; failure to create it is reported with
            // its path.
            if (!(tempFile.getParentFile().exists() && tempFile.getParentFile().isDirectory()) && !tempFile.getParentFile().mkdirs()) {
                MediaInfo.setErrorMessage(info, "Target directory create fail!\n" + tempFile.getParentFile().getPath());
                return false;
            }
            // Creating the muxer creates or truncates the output file. Orientation is set to 0 for
            // now; the real rotation is applied just before the muxer starts, once tracks are
            // added.
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            MediaInfo.setMuxer(info, muxer);
            muxer.setOrientationHint(0);
        } catch (Exception e) {
            e.printStackTrace();
            String errorMessage = e.getLocalizedMessage() + "\n";
            StackTraceElement[] elements = e.getStackTrace();
            if (elements != null) {
                for (StackTraceElement element : elements) {
                    errorMessage = errorMessage + element.getFileName() + "\n";
                    errorMessage = errorMessage + element.getClassName() + "\n";
                    errorMessage = errorMessage + element.getMethodName() + "\n";
                    errorMessage = errorMessage + element.getLineNumber() + "\n";
                }
            }
            MediaInfo.setErrorMessage(info, errorMessage);
        }
        if (MediaInfo.getMuxer(info) == null) {
            return false;
        }
        // REGULAR_CODECS limits the search to codecs suitable for normal use, and the same list
        // serves both decoder lookups.
        MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        String decoderName = null;
        // The source is decoded only when its volume is positive and an audio track exists. A
        // missing or failing decoder does not fail the start: the source audio track is cleared,
        // so the output carries the target audio alone, or no audio at all.
        if (MediaInfo.getSourceVolume(info) > 0 && MediaInfo.getSourceAudioFormat(info) != null) {
            decoderName = list.findDecoderForFormat(MediaInfo.getSourceAudioFormat(info));
            if (decoderName != null) {
                try {
                    sourceDecoder = MediaCodec.createByCodecName(decoderName);
                    MediaInfo.setSourceDecoder(info, sourceDecoder);
                    sourceDecoder.configure(MediaInfo.getSourceAudioFormat(info), null, null, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (MediaInfo.getSourceDecoder(info) != null) {
                        MediaInfo.getSourceDecoder(info).release();
                        MediaInfo.setSourceDecoder(info, null);
                    }
                    // Resetting the track to -1 is what keeps the source decode thread from being
                    // started and the mix thread from reading the source queue.
                    MediaInfo.setSourceAudioFormat(info, null);
                    MediaInfo.setSourceAudioTrack(info, -1);
                    String errorMessage = e.getLocalizedMessage() + "\n";
                    StackTraceElement[] elements = e.getStackTrace();
                    if (elements != null) {
                        for (StackTraceElement element : elements) {
                            errorMessage = errorMessage + element.getFileName() + "\n";
                            errorMessage = errorMessage + element.getClassName() + "\n";
                            errorMessage = errorMessage + element.getMethodName() + "\n";
                            errorMessage = errorMessage + element.getLineNumber() + "\n";
                        }
                    }
                    MediaInfo.setErrorMessage(info, errorMessage);
                }
            } else {
                MediaInfo.setSourceAudioFormat(info, null);
                MediaInfo.setSourceAudioTrack(info, -1);
            }
        } else {
            MediaInfo.setSourceAudioFormat(info, null);
            MediaInfo.setSourceAudioTrack(info, -1);
        }
        // Same handling for the target audio. Its error text is appended to any source decoder
        // error rather than replacing it.
        if (MediaInfo.getTargetVolume(info) > 0 && MediaInfo.getTargetAudioFormat(info) != null) {
            decoderName = list.findDecoderForFormat(MediaInfo.getTargetAudioFormat(info));
            if (decoderName != null) {
                try {
                    targetDecoder = MediaCodec.createByCodecName(decoderName);
                    MediaInfo.setTargetDecoder(info, targetDecoder);
                    MediaInfo.getTargetDecoder(info).configure(MediaInfo.getTargetAudioFormat(info), null, null, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (MediaInfo.getTargetDecoder(info) != null) {
                        MediaInfo.getTargetDecoder(info).release();
                        MediaInfo.setTargetDecoder(info, null);
                    }
                    MediaInfo.setTargetAudioFormat(info, null);
                    MediaInfo.setTargetAudioTrack(info, -1);
                    String errorMessage = e.getLocalizedMessage() + "\n";
                    StackTraceElement[] elements = e.getStackTrace();
                    if (elements != null) {
                        for (StackTraceElement element : elements) {
                            errorMessage = errorMessage + element.getFileName() + "\n";
                            errorMessage = errorMessage + element.getClassName() + "\n";
                            errorMessage = errorMessage + element.getMethodName() + "\n";
                            errorMessage = errorMessage + element.getLineNumber() + "\n";
                        }
                    }
                    // Decoder errors collected here are cleared further down when setup succeeds,
                    // so they only survive when the encoder setup also fails.
                    if (MediaInfo.getErrorMessage(info) == null) {
                        MediaInfo.setErrorMessage(info, errorMessage);
                    } else {
                        MediaInfo.setErrorMessage(info, MediaInfo.getErrorMessage(info) + errorMessage);
                    }
                }
            } else {
                MediaInfo.setTargetAudioFormat(info, null);
                MediaInfo.setTargetAudioTrack(info, -1);
            }
        } else {
            MediaInfo.setTargetAudioFormat(info, null);
            MediaInfo.setTargetAudioTrack(info, -1);
        }
        // The encoder is needed only when at least one audio input survived the decoder setup;
        // otherwise the video-only path below is taken.
        if (MediaInfo.getSourceAudioTrack(info) >= 0 || MediaInfo.getTargetAudioTrack(info) >= 0) {
            // When the source audio track declared no duration, the longest track duration is used
            // instead.
            if (MediaInfo.getSourceAudioDurationUs(info) <= 0) {
                MediaInfo.setSourceAudioDurationUs(info, MediaInfo.getSourceTotalUs(info));
            }
            // The mix thread stops producing frames once its clock passes this value, so the
            // output audio is no longer than the source audio.
            MediaInfo.setMixDurationUs(info, MediaInfo.getSourceAudioDurationUs(info));
            // A target without an explicit end is cut at the source audio duration.
            if (MediaInfo.getTargetEndUs(info) < 0) {
                MediaInfo.setTargetEndUs(info, MediaInfo.getSourceAudioDurationUs(info));
            }
            try {
                MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                MediaInfo.setEncoder(info, encoder);
                MediaCodecInfo encoderInfo = MediaInfo.getEncoder(info).getCodecInfo();
                if (encoderInfo != null) {
                    MediaCodecInfo.AudioCapabilities capabilities = encoderInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_AUDIO_AAC).getAudioCapabilities();
                    // The decode threads produce 16-bit stereo PCM, so the encoder is configured
                    // for 16-bit samples and two channels, lowered only when the encoder reports
                    // fewer input channels.
                    MediaInfo.setEncoderPcmEncoding(info, AudioFormat.ENCODING_PCM_16BIT);
                    MediaInfo.setChannelCount(info, 2);
                    if (MediaInfo.getChannelCount(info) > capabilities.getMaxInputChannelCount()) {
                        MediaInfo.setChannelCount(info, capabilities.getMaxInputChannelCount());
                    }
                    // 44100 Hz is clamped into the encoder's range, from the lowest bound of the
                    // first range to the highest bound of the last. For example, with a range of
                    // 8000–48000, 44100 is kept; with 8000–32000 it becomes 32000. The decode
                    // threads resample to whatever value results.
                    MediaInfo.setSampleRate(info, 44100);
                    Range<Integer>[] sampleRateRanges = capabilities.getSupportedSampleRateRanges();
                    if (sampleRateRanges != null && sampleRateRanges.length > 0) {
                        int lower = sampleRateRanges[0].getLower();
                        int upper = sampleRateRanges[sampleRateRanges.length - 1].getUpper();
                        if (MediaInfo.getSampleRate(info) < lower) {
                            MediaInfo.setSampleRate(info, lower);
                        } else if (MediaInfo.getSampleRate(info) > upper) {
                            MediaInfo.setSampleRate(info, upper);
                        }
                    }
                    // 96000 b/s is clamped into the encoder's bitrate range. For example,
                    // 8000–320000 keeps 96000, while an upper bound of 64000 lowers it to 64000.
                    MediaInfo.setEncoderBitrate(info, 96000);
                    Range<Integer> bitRateRange = capabilities.getBitrateRange();
                    if (bitRateRange != null) {
                        int lower = bitRateRange.getLower();
                        int upper = bitRateRange.getUpper();
                        if (MediaInfo.getEncoderBitrate(info) < lower) {
                            MediaInfo.setEncoderBitrate(info, lower);
                        } else if (MediaInfo.getEncoderBitrate(info) > upper) {
                            MediaInfo.setEncoderBitrate(info, upper);
                        }
                    }
                    MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, MediaInfo.getSampleRate(info), MediaInfo.getChannelCount(info));
                    format.setLong(MediaFormat.KEY_DURATION, MediaInfo.getMixDurationUs(info));
                    format.setInteger(MediaFormat.KEY_PCM_ENCODING, MediaInfo.getEncoderPcmEncoding(info));
                    format.setInteger(MediaFormat.KEY_BIT_RATE, MediaInfo.getEncoderBitrate(info));
                    format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                    // The input size limit is well above the 4096-byte frames the mix thread
                    // produces, and mixed frames are no larger than their inputs.
                    format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 65536);
                    MediaInfo.getEncoder(info).configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    // Bytes per second of 16-bit PCM: 44100 × 2 bytes × 2 channels = 176400. The
                    // mix thread divides frame lengths by this value to advance its clock.
                    MediaInfo.setBytesPerSecond(info, MediaInfo.getSampleRate(info) * 2 * MediaInfo.getChannelCount(info));
                }
            } catch (Exception e) {
                // On encoder failure, every codec created so far and the muxer are released, and
                // the empty output file is deleted before returning false.
                e.printStackTrace();
                if (MediaInfo.getSourceDecoder(info) != null) {
                    MediaInfo.getSourceDecoder(info).release();
                    MediaInfo.setSourceDecoder(info, null);
                }
                if (MediaInfo.getTargetDecoder(info) != null) {
                    MediaInfo.getTargetDecoder(info).release();
                    MediaInfo.setTargetDecoder(info, null);
                }
                if (MediaInfo.getEncoder(info) != null) {
                    MediaInfo.getEncoder(info).release();
                    MediaInfo.setEncoder(info, null);
                }
                MediaInfo.getMuxer(info).release();
                tempFile.delete();
                String errorMessage = e.getLocalizedMessage() + "\n";
                StackTraceElement[] elements = e.getStackTrace();
                if (elements != null) {
                    for (StackTraceElement element : elements) {
                        errorMessage = errorMessage + element.getFileName() + "\n";
                        errorMessage = errorMessage + element.getClassName() + "\n";
                        errorMessage = errorMessage + element.getMethodName() + "\n";
                        errorMessage = errorMessage + element.getLineNumber() + "\n";
                    }
                }
                if (MediaInfo.getErrorMessage(info) == null) {
                    MediaInfo.setErrorMessage(info, errorMessage);
                } else {
                    MediaInfo.setErrorMessage(info, MediaInfo.getErrorMessage(info) + errorMessage);
                }
                return false;
            }
        }
        // A successful setup clears messages left by decoder failures, so getError returns null
        // unless a worker reports an error later.
        MediaInfo.setErrorMessage(info, null);
        // The mix thread starts first, because it starts the encoder and the encode thread; the
        // decode threads then fill queues that the mix thread is already waiting on.
        if (MediaInfo.getSourceAudioTrack(info) >= 0 || MediaInfo.getTargetAudioTrack(info) >= 0) {
            MediaInfo.setMixThread(info, new AudioMixThread());
            AudioMixThread.attachInfo(MediaInfo.getMixThread(info), info);
            MediaInfo.getMixThread(info).start();
            if (MediaInfo.getSourceAudioTrack(info) >= 0) {
                MediaInfo.setSourceDecodeThread(info, new AudioSourceExtractAndDecodeThread());
                AudioSourceExtractAndDecodeThread.attachInfo(MediaInfo.getSourceDecodeThread(info), info);
                MediaInfo.getSourceDecodeThread(info).start();
            }
            if (MediaInfo.getTargetAudioTrack(info) >= 0) {
                MediaInfo.setTargetDecodeThread(info, new AudioTargetExtractAndDecodeThread());
                AudioTargetExtractAndDecodeThread.attachInfo(MediaInfo.getTargetDecodeThread(info), info);
                MediaInfo.getTargetDecodeThread(info).start();
            }
        } else {
            // Without audio, the video track is added and the muxer started here, since no encoder
            // format change will do it. Rotation has to be set before start.
            MediaInfo.setMuxVideoTrack(info, MediaInfo.getMuxer(info).addTrack(MediaInfo.getVideoFormat(info)));
            MediaInfo.getMuxer(info).setOrientationHint(MediaInfo.getVideoRotation(info));
            MediaInfo.getMuxer(info).start();
            MediaInfo.setVideoThread(info, new VideoExtractAndMuxThread());
            VideoExtractAndMuxThread.attachInfo(MediaInfo.getVideoThread(info), info);
            MediaInfo.getVideoThread(info).start();
        }
        return true;
    }

    /**
     *  Videos
     * */
    public class VideoExtractAndMuxThread extends Thread {
        /**
         * Run state shared with the other threads; attachInfo must set it before start, because
         * run reads it immediately.
         */
        public MediaInfo info;

        private VideoExtractAndMuxThread() {
        }

        /**
         * Stores the MediaInfo on the thread and returns it unchanged.
         */
        public static MediaInfo attachInfo(final VideoExtractAndMuxThread audioThread, MediaInfo audioInfo) {
            audioThread.info = audioInfo;
            return audioInfo;
        }

        /**
         * Copies the compressed video samples of the source, unchanged, into the muxer's video
         * track. The track must already be added and the muxer started, which happens either in
         * startComposition's video-only branch or in the encode thread on the format change.
         */
        @Override
        public void run() {
            try {
                info.videoExtractor = new MediaExtractor();
                info.videoExtractor.setDataSource(info.sourcePath);
                info.videoExtractor.selectTrack(info.videoTrack);
                // A 4 MiB direct buffer is reused for every sample, so a single sample has to fit
                // in it.
                ByteBuffer videoInputBuffer = ByteBuffer.allocateDirect(4194304).order(ByteOrder.nativeOrder());
                // Re-checks cancellation before every sample; a null flag means the run cannot be
                // cancelled.
                while (info.cancelled == null || !info.cancelled.get()) {
                    int videoSize = info.videoExtractor.readSampleData(videoInputBuffer, 0);
                    // A negative size means the extractor has no more samples on the selected
                    // track.
                    if (videoSize < 0) {
                        break;
                    }
                    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                    // Presentation time and sample flags are copied from the extractor, so sync
                    // frames keep their key-frame flag in the output.
                    bufferInfo.presentationTimeUs = info.videoExtractor.getSampleTime();
                    bufferInfo.offset = 0;
                    bufferInfo.size = videoSize;
                    bufferInfo.flags = info.videoExtractor.getSampleFlags();
                    // A failed write is printed and that sample is skipped; the copy goes on with
                    // the next sample.
                    try {
                        info.muxer.writeSampleData(info.muxVideoTrack, videoInputBuffer, bufferInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (info.listener != null){
                        // Progress is presentation time over video duration. For example,
                        // 5,000,000 of 20,000,000 gives 25. It is stored only when higher than
                        // before.
                        int temp = (int) (bufferInfo.presentationTimeUs * 100.0f / info.videoDurationUs);
                        if (info.videoProgress.get() < temp) {
                            info.videoProgress.getAndSet(temp);
                        }
                        int progress;
                        // With an audio track in the muxer, progress is the mean of both sides:
                        // audio 30 and video 25 give 27.
                        if (info.muxAudioTrack >= 0) {
                            progress = (info.audioProgress.get() + info.videoProgress.get()) / 2;
                        } else {
                            progress = info.videoProgress.get();
                        }
                        // lastProgress is shared with the encode thread, so the listener only sees
                        // increasing values from either thread.
                        if (progress > info.lastProgress.get()) {
                            info.lastProgress.getAndSet(progress);
                            try {
                                info.listener.onProgress(info.sourcePath, info.outputPath, progress);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    info.videoExtractor.advance();
                }
            } catch (Exception e) {
                e.printStackTrace();
                onVideoError(VideoBuiltInAudioChanger.this, info, e);
            } finally {
                // Runs on every exit, normal or not, so the run is finalised when audio is already
                // done.
                finishVideo(VideoBuiltInAudioChanger.this, info);
            }
        }
    }

    /**
     *  Audio
     * */
    public class AudioFrameData {
        /**
         * Left null by the decode threads and in end markers; the mix thread sets size,
         * presentation time and flags before handing frames to the encoder.
         */
        public MediaCodec.BufferInfo bufferInfo;
        /**
         * PCM bytes: 4096-byte stereo chunks from the decoders, or mixed chunks from the mix
         * thread. A frame whose bytes are null marks the end of its stream.
         */
        public byte[] bytes;
    }

    /**
     * Decodes the target file's audio from targetStartUs up to targetEndUs into 16-bit stereo PCM
     * at the encoder sample rate, and queues it in 4096-byte frames on targetFrames, ending with
     * an empty marker frame. Unlike the source thread, it also stops when the mix thread sets
     * targetSkipped.
     */
    public class AudioTargetExtractAndDecodeThread extends Thread {
        /**
         * Run state shared with the other threads; attachInfo must set it before start.
         */
        public MediaInfo info;

        private AudioTargetExtractAndDecodeThread() {
        }

        /**
         * Stores the MediaInfo on the thread and returns it unchanged.
         */
        public static MediaInfo attachInfo(final AudioTargetExtractAndDecodeThread audioThread, MediaInfo audioInfo) {
            audioThread.info = audioInfo;
            return audioInfo;
        }

        /**
         * The timed offer lets each wait on a full queue re-check targetSkipped every 0.5 s; when
         * the flag is seen, the frame is dropped instead of queued.
         */
        private void putFrame(AudioFrameData frameData) throws InterruptedException {
            // gives up once the mix thread has stopped reading this queue
            while (!info.targetSkipped.get() && !info.targetFrames.offer(frameData, 500000L, TimeUnit.MICROSECONDS)) {
            }
        }

        /**
         * Feeds extractor samples to the decoder, drains the decoded PCM, converts it to stereo at
         * the encoder rate, and repacks it into fixed 4096-byte frames. Bytes that do not fill a
         * frame wait in a pending array until the next buffer arrives.
         */
        @Override
        public void run() {
            try {
                info.targetExtractor = new MediaExtractor();
                info.targetExtractor.setDataSource(info.targetPath);
                info.targetExtractor.selectTrack(info.targetAudioTrack);
                // The decoder was created and configured in startComposition, so only start is
                // needed here.
                info.targetDecoder.start();
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                boolean sawInputEOS = false;
                ByteBuffer decodeInputBuffer;
                ByteBuffer decodeOutputBuffer;
                int inputIndex;
                int outputIndex;
                // tempOutputBufferSize counts the bytes already in the pending frame held by
                // bytes.
                int tempOutputBufferSize = 0;
                byte[] tempOutputBuffer = null;
                byte[] bytes = null;
                AudioFrameData frameData;
                byte[] leftBytes = null;
                byte[] rightBytes = null;
                byte[] leftSampleRateConvertBytes = null;
                byte[] rightSampleRateConvertBytes = null;
                byte[] stereoBytes;
                ByteBuffer resampleInputBuffer = null;
                ByteBuffer resampleOutputBuffer = null;
                // Seeking to the closest sync sample lands on the sync sample nearest
                // targetStartUs, which can be slightly before or after it.
                if (info.targetStartUs > 0) {
                    info.targetExtractor.seekTo(info.targetStartUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                }
                // The loop ends at end of input, on cancellation, or once the mix thread no longer
                // reads the target queue.
                while (!sawInputEOS && (info.cancelled == null || !info.cancelled.get()) && !info.targetSkipped.get()) {
                    // If no input buffer frees up within 0.5 s, the decoder is flushed and the
                    // loop tries again.
                    inputIndex = info.targetDecoder.dequeueInputBuffer(500000L);
                    if (inputIndex < 0) {
                        info.targetDecoder.flush();
                        continue;
                    }
                    decodeInputBuffer = info.targetDecoder.getInputBuffer(inputIndex);
                    int sampleSize = info.targetExtractor.readSampleData(decodeInputBuffer, 0);
                    if (sampleSize < 0) {
                        // End of the file: an empty buffer flagged end of stream is queued, and
                        // the decoder's remaining output is drained below.
                        info.targetDecoder.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        sawInputEOS = true;
                    }
                    if (!sawInputEOS) {
                        long presentationTimeUs = info.targetExtractor.getSampleTime();
                        // Samples past targetEndUs end the stream early. For example, with an end
                        // of 8,000,000, a sample at 8,010,000 sends end of stream instead of data.
                        if (presentationTimeUs > info.targetEndUs) {
                            info.targetDecoder.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            sawInputEOS = true;
                        } else {
                            info.targetDecoder.queueInputBuffer(inputIndex, 0, sampleSize, presentationTimeUs, info.targetExtractor.getSampleFlags());
                        }
                    }
                    // Once end of stream is queued, the decoder output is drained with a wait for
                    // each buffer.
                    long outputTimeoutUs = sawInputEOS ? 500000L : 0L;
                    outputIndex = info.targetDecoder.dequeueOutputBuffer(bufferInfo, outputTimeoutUs);

                    // Drains every output buffer that is ready. A negative index, whether it means
                    // try again or a format or buffer change, ends the drain for this pass.
                    while (outputIndex >= 0) {

                        // Buffers with no payload, such as a bare end-of-stream buffer, are
                        // released without producing PCM.
                        if (bufferInfo.size <= 0) {
                            info.targetDecoder.releaseOutputBuffer(outputIndex, false);
                            outputIndex = info.targetDecoder.dequeueOutputBuffer(bufferInfo, outputTimeoutUs);
                            continue;
                        }
                        decodeOutputBuffer = info.targetDecoder.getOutputBuffer(outputIndex);
                        decodeOutputBuffer.position(bufferInfo.offset);
                        decodeOutputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                        // The copy array is reused while the decoded size stays the same, and
                        // reallocated when it changes.
                        if (tempOutputBuffer == null || tempOutputBuffer.length != bufferInfo.size) {
                            tempOutputBuffer = new byte[bufferInfo.size];
                        }
                        decodeOutputBuffer.get(tempOutputBuffer);
                        // The position is reset after copying, leaving the codec buffer as it was
                        // before release.
                        decodeOutputBuffer.position(bufferInfo.offset);
                        /* resample if need */
                        if (info.targetSampleRate != info.sampleRate) {
                            /*
                             *  only 16 bit pcm is supported, and each channel is resampled on its own.
                             * */
                            if (info.targetResampler == null) {
                                // The resampler is created on the first buffer whose rate differs
                                // and is kept for the rest of the run; the finally block destroys
                                // it.
                                info.targetResampler = new AudioResampler();
                                // info.targetSampleRate to info.sampleRate
                                info.targetResampler.create(info.targetSampleRate, info.sampleRate, 4096);
                            }
                            // Target channel count decides the path: mono is resampled once and
                            // duplicated, stereo is split and each half resampled. Any other count
                            // yields no PCM.
                            if (info.targetChannelCount == 1) {
                                /*
                                 *  mono: resample once and copy the result into both channels.
                                 * */
                                if (resampleInputBuffer == null) {
                                    // The direct input buffer holds at least 4096 bytes and is
                                    // replaced by a larger one when a decoded buffer exceeds that
                                    // size.
                                    if (tempOutputBuffer.length <= 4096) {
                                        resampleInputBuffer = ByteBuffer.allocateDirect(4096).order(ByteOrder.nativeOrder());
                                    } else {
                                        resampleInputBuffer = ByteBuffer.allocateDirect(tempOutputBuffer.length).order(ByteOrder.nativeOrder());
                                    }
                                } else {
                                    if (tempOutputBuffer.length > 4096) {
                                        resampleInputBuffer = ByteBuffer.allocateDirect(tempOutputBuffer.length).order(ByteOrder.nativeOrder());
                                    }
                                }
                                // The output buffer is kept at twice the input capacity, so it
                                // grows whenever the input buffer does.
                                if (resampleOutputBuffer == null || resampleOutputBuffer.capacity() < resampleInputBuffer.capacity() * 2) {
                                    resampleOutputBuffer = ByteBuffer.allocateDirect(resampleInputBuffer.capacity() * 2).order(ByteOrder.nativeOrder());
                                }
                                resampleInputBuffer.clear();
                                resampleOutputBuffer.clear();
                                resampleInputBuffer.put(tempOutputBuffer);
                                // A positive return is used as the number of resampled bytes to
                                // copy out of the output buffer; zero or less produces no stereo
                                // data for this buffer.
                                int leftRet = info.targetResampler.resampleEx(resampleInputBuffer, resampleOutputBuffer, tempOutputBuffer.length);
                                if (leftRet > 0) {
                                    if (leftSampleRateConvertBytes == null || leftSampleRateConvertBytes.length != leftRet) {
                                        leftSampleRateConvertBytes = new byte[leftRet];
                                    }
                                    resampleOutputBuffer.position(0);
                                    resampleOutputBuffer.get(leftSampleRateConvertBytes, 0, leftRet);
                                    // Duplicating the mono samples into both channels doubles the
                                    // byte count. For example, 2000 resampled bytes become 4000
                                    // stereo bytes.
                                    stereoBytes = AudioUtil.mergePCMMonoBytesToPCMStereoBytes(leftSampleRateConvertBytes, leftSampleRateConvertBytes, new byte[leftSampleRateConvertBytes.length * 2]);
                                } else {
                                    stereoBytes = null;
                                }
                                leftBytes = tempOutputBuffer;
                            } else if (info.targetChannelCount == 2) {
                                /*
                                 *  stereo: split into channels, resample each, then merge them again.
                                 * */
                                if (resampleInputBuffer == null) {
                                    if (tempOutputBuffer.length <= 4096) {
                                        resampleInputBuffer = ByteBuffer.allocateDirect(4096).order(ByteOrder.nativeOrder());
                                    } else {
                                        resampleInputBuffer = ByteBuffer.allocateDirect(tempOutputBuffer.length).order(ByteOrder.nativeOrder());
                                    }
                                } else {
                                    if (tempOutputBuffer.length > 4096) {
                                        resampleInputBuffer = ByteBuffer.allocateDirect(tempOutputBuffer.length).order(ByteOrder.nativeOrder());
                                    }
                                }
                                if (resampleOutputBuffer == null || resampleOutputBuffer.capacity() < resampleInputBuffer.capacity() * 2) {
                                    resampleOutputBuffer = ByteBuffer.allocateDirect(resampleInputBuffer.capacity() * 2).order(ByteOrder.nativeOrder());
                                }
                                // Each channel gets half of the interleaved bytes: a 4096-byte
                                // stereo buffer gives 2048 bytes per channel.
                                if (leftBytes == null || leftBytes.length != tempOutputBuffer.length / 2) {
                                    leftBytes = new byte[tempOutputBuffer.length / 2];
                                }
                                leftBytes = AudioUtil.getPCM16MonoBytesFromPCM16StereoBytes(tempOutputBuffer, true, leftBytes);
                                resampleInputBuffer.clear();
                                resampleOutputBuffer.clear();
                                resampleInputBuffer.put(leftBytes);
                                int leftRet = info.targetResampler.resampleEx(resampleInputBuffer, resampleOutputBuffer, leftBytes.length);
                                if (leftRet > 0) {
                                    if (leftSampleRateConvertBytes == null || leftSampleRateConvertBytes.length != leftRet) {
                                        leftSampleRateConvertBytes = new byte[leftRet];
                                    }
                                    resampleOutputBuffer.position(0);
                                    resampleOutputBuffer.get(leftSampleRateConvertBytes, 0, leftRet);
                                }

                                if (rightBytes == null || rightBytes.length != tempOutputBuffer.length / 2) {
                                    rightBytes = new byte[tempOutputBuffer.length / 2];
                                }
                                rightBytes = AudioUtil.getPCM16MonoBytesFromPCM16StereoBytes(tempOutputBuffer, false, rightBytes);
                                resampleInputBuffer.clear();
                                resampleOutputBuffer.clear();
                                resampleInputBuffer.put(rightBytes);
                                // The right channel has its own resampler, so each channel keeps
                                // separate resampling state between buffers.
                                if (info.targetRightResampler == null) {
                                    info.targetRightResampler = new AudioResampler();
                                    info.targetRightResampler.create(info.targetSampleRate, info.sampleRate, 4096);
                                }
                                int rightRet = info.targetRightResampler.resampleEx(resampleInputBuffer, resampleOutputBuffer, rightBytes.length);
                                if (rightRet > 0) {
                                    // the right channel takes the length of the left one
                                    rightRet = leftRet;
                                    if (rightSampleRateConvertBytes == null || rightSampleRateConvertBytes.length != rightRet) {
                                        rightSampleRateConvertBytes = new byte[rightRet];
                                    }
                                    resampleOutputBuffer.position(0);
                                    resampleOutputBuffer.get(rightSampleRateConvertBytes, 0, rightRet);
                                }
                                // The two resampled channels are interleaved again into a stereo
                                // array twice the left channel's length.
                                stereoBytes = AudioUtil.mergePCMMonoBytesToPCMStereoBytes(leftSampleRateConvertBytes, rightSampleRateConvertBytes, new byte[leftSampleRateConvertBytes.length * 2]);
                            } else {
                                stereoBytes = null;
                            }
                        } else {
                            // At matching rates, mono input is duplicated to stereo and stereo
                            // input is used as it is.
                            if (info.targetChannelCount == 1) {
                                stereoBytes = AudioUtil.mergePCMMonoBytesToPCMStereoBytes(tempOutputBuffer, tempOutputBuffer, new byte[tempOutputBuffer.length * 2]);
                                leftBytes = tempOutputBuffer;
                            } else {
                                stereoBytes = tempOutputBuffer;
                            }
                        }
                        // freeSize is the room left in the pending 4096-byte frame.
                        int freeSize = 4096 - tempOutputBufferSize;
                        if (stereoBytes == null) {
                            // no pcm from this buffer, so nothing is queued for it
                        } else if (stereoBytes.length >= freeSize) {
                            /*
                             * fill the pending frame, then put pcm to queue in frames of 4096 bytes
                             * */
                            if (bytes == null) {
                                bytes = new byte[4096];
                            }
                            System.arraycopy(stereoBytes, 0, bytes, tempOutputBufferSize, freeSize);
                            int left = stereoBytes.length - freeSize;
                            int offset = freeSize;
                            frameData = new AudioFrameData();
                            frameData.bytes = bytes;
                            putFrame(frameData);
                            // Each queued frame owns its array, so the pending array is dropped
                            // after queueing rather than reused.
                            bytes = null;
                            while (left >= 4096) {
                                bytes = new byte[4096];
                                System.arraycopy(stereoBytes, offset, bytes, 0, 4096);
                                left -= 4096;
                                offset += 4096;
                                frameData = new AudioFrameData();
                                frameData.bytes = bytes;
                                putFrame(frameData);
                            }
                            if (left > 0) {
                                tempOutputBufferSize = left;
                                bytes = new byte[4096];
                                System.arraycopy(stereoBytes, offset, bytes, 0, left);
                            } else {
                                tempOutputBufferSize = 0;
                                bytes = null;
                            }
                        } else {
                            /*
                             * append pcm to the pending frame
                             * */
                            if (bytes == null) {
                                bytes = new byte[4096];
                            }
                            System.arraycopy(stereoBytes, 0, bytes, tempOutputBufferSize, stereoBytes.length);
                            tempOutputBufferSize += stereoBytes.length;
                        }

                        // The output buffer is returned to the codec before the next one is
                        // dequeued.
                        info.targetDecoder.releaseOutputBuffer(outputIndex, false);
                        outputIndex = info.targetDecoder.dequeueOutputBuffer(bufferInfo, outputTimeoutUs);
                    }

                    // The extractor is advanced only after data was queued; after end of stream
                    // there is nothing more to read.
                    if (!sawInputEOS) {
                        info.targetExtractor.advance();
                    }
                }
                // The done flag is set before the marker is queued, so the mix thread, seeing done
                // and an empty queue, stops reading target frames.
                info.targetDone.getAndSet(true);
                putFrame(new AudioFrameData());
            } catch (Exception e) {
                e.printStackTrace();
                info.targetDone.getAndSet(true);
                try {
                    putFrame(new AudioFrameData());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } finally {
                // The native resamplers are destroyed on every exit and their fields cleared.
                if (info.targetResampler != null) {
                    try {
                        info.targetResampler.destroy();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    info.targetResampler = null;
                }
                if (info.targetRightResampler != null) {
                    try {
                        info.targetRightResampler.destroy();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    info.targetRightResampler = null;
                }
            }
        }
    }

    /**
     * Decodes the whole source audio track from its first sample into 16-bit stereo PCM at the
     * encoder rate, in 4096-byte frames on sourceFrames, ending with an empty marker. The source
     * start and end times are not applied here; the mix thread uses them to decide where
     * sourceVolume applies.
     */
    public class AudioSourceExtractAndDecodeThread extends Thread {
        /**
         * Run state shared with the other threads; attachInfo must set it before start.
         */
        public MediaInfo info;

        private AudioSourceExtractAndDecodeThread() {
        }

        /**
         * Stores the MediaInfo on the thread and returns it unchanged.
         */
        public static MediaInfo attachInfo(final AudioSourceExtractAndDecodeThread audioThread, MediaInfo audioInfo) {
            audioThread.info = audioInfo;
            return audioInfo;
        }

        /**
         * Same extract, decode, convert and repack steps as the target thread. The differences are
         * that it has no seek, no end cutoff and no skip flag, and that it queues with a blocking
         * put.
         */
        @Override
        public void run() {
            try {
                info.sourceExtractor = new MediaExtractor();
                info.sourceExtractor.setDataSource(info.sourcePath);
                info.sourceExtractor.selectTrack(info.sourceAudioTrack);
                info.sourceDecoder.start();
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                boolean sawInputEOS = false;
                ByteBuffer decodeInputBuffer;
                ByteBuffer decodeOutputBuffer;
                int inputIndex;
                int outputIndex;
                int tempOutputBufferSize = 0;
                byte[] tempOutputBuffer = null;
                byte[] bytes = null;
                AudioFrameData frameData;
                byte[] leftBytes = null;
                byte[] rightBytes = null;
                byte[] leftSampleRateConvertBytes = null;
                byte[] rightSampleRateConvertBytes = null;
                byte[] stereoBytes;
                ByteBuffer resampleInputBuffer = null;
                ByteBuffer resampleOutputBuffer = null;
                // Only cancellation or end of input ends this loop.
                while (!sawInputEOS && (info.cancelled == null || !info.cancelled.get())) {
                    // If no input buffer frees up within 0.5 s, the decoder is flushed and the
                    // loop tries again.
                    inputIndex = info.sourceDecoder.dequeueInputBuffer(500000L);
                    if (inputIndex < 0) {
                        info.sourceDecoder.flush();
                        continue;
                    }
                    decodeInputBuffer = info.sourceDecoder.getInputBuffer(inputIndex);
                    int sampleSize = info.sourceExtractor.readSampleData(decodeInputBuffer, 0);
                    if (sampleSize < 0) {
                        info.sourceDecoder.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        sawInputEOS = true;
                    }
                    if (!sawInputEOS) {
                        long presentationTimeUs = info.sourceExtractor.getSampleTime();
                        info.sourceDecoder.queueInputBuffer(inputIndex, 0, sampleSize, presentationTimeUs, info.sourceExtractor.getSampleFlags());
                    }
                    // While input is still being fed, output is polled without waiting. After end
                    // of stream, each dequeue waits up to 0.5 s, and a timeout ends the drain and
                    // the thread's loop.
                    long outputTimeoutUs = sawInputEOS ? 500000L : 0L;
                    outputIndex = info.sourceDecoder.dequeueOutputBuffer(bufferInfo, outputTimeoutUs);

                    while (outputIndex >= 0) {

                        if (bufferInfo.size <= 0) {
                            info.sourceDecoder.releaseOutputBuffer(outputIndex, false);
                            outputIndex = info.sourceDecoder.dequeueOutputBuffer(bufferInfo, outputTimeoutUs);
                            continue;
                        }

                        decodeOutputBuffer = info.sourceDecoder.getOutputBuffer(outputIndex);
                        decodeOutputBuffer.position(bufferInfo.offset);
                        decodeOutputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                        if (tempOutputBuffer == null || tempOutputBuffer.length != bufferInfo.size) {
                            tempOutputBuffer = new byte[bufferInfo.size];
                        }
                        decodeOutputBuffer.get(tempOutputBuffer);
                        decodeOutputBuffer.position(bufferInfo.offset);
                        /* resample if need */
                        if (info.sourceSampleRate != info.sampleRate) {
                            /*
                             *  only 16 bit pcm is supported, and each channel is resampled on its own.
                             * */
                            if (info.sourceResampler == null) {
                                info.sourceResampler = new AudioResampler();
                                // info.sourceSampleRate to info.sampleRate
                                info.sourceResampler.create(info.sourceSampleRate, info.sampleRate, 4096);
                            }
                            if (info.sourceChannelCount == 1) {
                                /*
                                 *  mono: resample once and copy the result into both channels.
                                 * */
                                if (resampleInputBuffer == null) {
                                    if (tempOutputBuffer.length <= 4096) {
                                        resampleInputBuffer = ByteBuffer.allocateDirect(4096).order(ByteOrder.nativeOrder());
                                    } else {
                                        resampleInputBuffer = ByteBuffer.allocateDirect(tempOutputBuffer.length).order(ByteOrder.nativeOrder());
                                    }
                                } else {
                                    if (tempOutputBuffer.length > 4096) {
                                        resampleInputBuffer = ByteBuffer.allocateDirect(tempOutputBuffer.length).order(ByteOrder.nativeOrder());
                                    }
                                }
                                if (resampleOutputBuffer == null || resampleOutputBuffer.capacity() < resampleInputBuffer.capacity() * 2) {
                                    resampleOutputBuffer = ByteBuffer.allocateDirect(resampleInputBuffer.capacity() * 2).order(ByteOrder.nativeOrder());
                                }
                                resampleInputBuffer.clear();
                                resampleOutputBuffer.clear();
                                resampleInputBuffer.put(tempOutputBuffer);
                                int leftRet = info.sourceResampler.resampleEx(resampleInputBuffer, resampleOutputBuffer, tempOutputBuffer.length);
                                if (leftRet > 0) {
                                    if (leftSampleRateConvertBytes == null || leftSampleRateConvertBytes.length != leftRet) {
                                        leftSampleRateConvertBytes = new byte[leftRet];
                                    }
                                    resampleOutputBuffer.position(0);
                                    resampleOutputBuffer.get(leftSampleRateConvertBytes, 0, leftRet);
                                    stereoBytes = AudioUtil.mergePCMMonoBytesToPCMStereoBytes(leftSampleRateConvertBytes, leftSampleRateConvertBytes, new byte[leftSampleRateConvertBytes.length * 2]);
                                } else {
                                    stereoBytes = null;
                                }
                                leftBytes = tempOutputBuffer;
                            } else if (info.sourceChannelCount == 2) {
                                /*
                                 *  stereo: split into channels, resample each, then merge them again.
                                 * */
                                if (resampleInputBuffer == null) {
                                    if (tempOutputBuffer.length <= 4096) {
                                        resampleInputBuffer = ByteBuffer.allocateDirect(4096).order(ByteOrder.nativeOrder());
                                    } else {
                                        resampleInputBuffer = ByteBuffer.allocateDirect(tempOutputBuffer.length).order(ByteOrder.nativeOrder());
                                    }
                                } else {
                                    if (tempOutputBuffer.length > 4096) {
                                        resampleInputBuffer = ByteBuffer.allocateDirect(tempOutputBuffer.length).order(ByteOrder.nativeOrder());
                                    }
                                }
                                if (resampleOutputBuffer == null || resampleOutputBuffer.capacity() < resampleInputBuffer.capacity() * 2) {
                                    resampleOutputBuffer = ByteBuffer.allocateDirect(resampleInputBuffer.capacity() * 2).order(ByteOrder.nativeOrder());
                                }
                                if (leftBytes == null || leftBytes.length != tempOutputBuffer.length / 2) {
                                    leftBytes = new byte[tempOutputBuffer.length / 2];
                                }
                                leftBytes = AudioUtil.getPCM16MonoBytesFromPCM16StereoBytes(tempOutputBuffer, true, leftBytes);
                                resampleInputBuffer.clear();
                                resampleOutputBuffer.clear();
                                resampleInputBuffer.put(leftBytes);
                                int leftRet = info.sourceResampler.resampleEx(resampleInputBuffer, resampleOutputBuffer, leftBytes.length);
                                if (leftRet > 0) {
                                    if (leftSampleRateConvertBytes == null || leftSampleRateConvertBytes.length != leftRet) {
                                        leftSampleRateConvertBytes = new byte[leftRet];
                                    }
                                    resampleOutputBuffer.position(0);
                                    resampleOutputBuffer.get(leftSampleRateConvertBytes, 0, leftRet);
                                }

                                if (rightBytes == null || rightBytes.length != tempOutputBuffer.length / 2) {
                                    rightBytes = new byte[tempOutputBuffer.length / 2];
                                }
                                rightBytes = AudioUtil.getPCM16MonoBytesFromPCM16StereoBytes(tempOutputBuffer, false, rightBytes);
                                resampleInputBuffer.clear();
                                resampleOutputBuffer.clear();
                                resampleInputBuffer.put(rightBytes);
                                if (info.sourceRightResampler == null) {
                                    info.sourceRightResampler = new AudioResampler();
                                    info.sourceRightResampler.create(info.sourceSampleRate, info.sampleRate, 4096);
                                }
                                int rightRet = info.sourceRightResampler.resampleEx(resampleInputBuffer, resampleOutputBuffer, rightBytes.length);
                                if (rightRet > 0) {
                                    // the right channel takes the length of the left one
                                    rightRet = leftRet;
                                    if (rightSampleRateConvertBytes == null || rightSampleRateConvertBytes.length != rightRet) {
                                        rightSampleRateConvertBytes = new byte[rightRet];
                                    }
                                    resampleOutputBuffer.position(0);
                                    resampleOutputBuffer.get(rightSampleRateConvertBytes, 0, rightRet);
                                }
                                stereoBytes = AudioUtil.mergePCMMonoBytesToPCMStereoBytes(leftSampleRateConvertBytes, rightSampleRateConvertBytes, new byte[leftSampleRateConvertBytes.length * 2]);
                            } else {
                                stereoBytes = null;
                            }
                        } else {
                            if (info.sourceChannelCount == 1) {
                                stereoBytes = AudioUtil.mergePCMMonoBytesToPCMStereoBytes(tempOutputBuffer, tempOutputBuffer, new byte[tempOutputBuffer.length * 2]);
                                leftBytes = tempOutputBuffer;
                            } else {
                                stereoBytes = tempOutputBuffer;
                            }
                        }
                        // freeSize is the room left in the pending frame; the chunking below
                        // matches the target thread's.
                        int freeSize = 4096 - tempOutputBufferSize;
                        if (stereoBytes == null) {
                            // no pcm from this buffer, so nothing is queued for it
                        } else if (stereoBytes.length >= freeSize) {
                            /*
                             * fill the pending frame, then put pcm to queue in frames of 4096 bytes
                             * */
                            if (bytes == null) {
                                bytes = new byte[4096];
                            }
                            System.arraycopy(stereoBytes, 0, bytes, tempOutputBufferSize, freeSize);
                            int left = stereoBytes.length - freeSize;
                            int offset = freeSize;
                            frameData = new AudioFrameData();
                            frameData.bytes = bytes;
                            // put blocks while 16 frames are waiting. The mix thread empties this
                            // queue when it exits, which lets a blocked put complete.
                            info.sourceFrames.put(frameData);
                            bytes = null;
                            while (left >= 4096) {
                                bytes = new byte[4096];
                                System.arraycopy(stereoBytes, offset, bytes, 0, 4096);
                                left -= 4096;
                                offset += 4096;
                                frameData = new AudioFrameData();
                                frameData.bytes = bytes;
                                info.sourceFrames.put(frameData);
                            }
                            if (left > 0) {
                                tempOutputBufferSize = left;
                                bytes = new byte[4096];
                                System.arraycopy(stereoBytes, offset, bytes, 0, left);
                            } else {
                                tempOutputBufferSize = 0;
                                bytes = null;
                            }
                        } else {
                            /*
                             * append pcm to the pending frame
                             * */
                            if (bytes == null) {
                                bytes = new byte[4096];
                            }
                            System.arraycopy(stereoBytes, 0, bytes, tempOutputBufferSize, stereoBytes.length);
                            tempOutputBufferSize += stereoBytes.length;
                        }

                        info.sourceDecoder.releaseOutputBuffer(outputIndex, false);
                        outputIndex = info.sourceDecoder.dequeueOutputBuffer(bufferInfo, outputTimeoutUs);
                    }

                    if (!sawInputEOS) {
                        info.sourceExtractor.advance();
                    }
                }
                // The done flag is set before the end marker, so the mix thread's read condition
                // stays consistent.
                info.sourceDone.getAndSet(true);
                info.sourceFrames.put(new AudioFrameData());
            } catch (Exception e) {
                e.printStackTrace();
                // On failure the end signal is still sent, so the mix thread can finish with the
                // audio it has.
                info.sourceDone.getAndSet(true);
                try {
                    info.sourceFrames.put(new AudioFrameData());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } finally {
                // The native resamplers are destroyed on every exit and their fields cleared.
                if (info.sourceResampler != null) {
                    try {
                        info.sourceResampler.destroy();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    info.sourceResampler = null;
                }
                if (info.sourceRightResampler != null) {
                    try {
                        info.sourceRightResampler.destroy();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    info.sourceRightResampler = null;
                }
            }
        }
    }

    /**
     * Takes mixed PCM frames from encodeFrames, encodes them to AAC, and writes the encoded output
     * to the muxer. On the encoder's output-format change it sets up and starts the muxer and the
     * video thread. An empty frame triggers the end-of-stream drain. Started by the mix thread,
     * which sets info directly.
     */
    public class AudioEncodeAndMuxThread extends Thread {
        public MediaInfo info;

        @Override
        public void run() {
            // The loop ends on cancellation, on the end-marker frame, or when an output buffer
            // carries end of stream.
            try {
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                while (true) {
                    if (info.cancelled != null && info.cancelled.get()) {
                        break;
                    }
                    // take blocks until the mix thread queues a frame, so cancellation is noticed
                    // only after the next frame, which may be the marker the mix thread queues on
                    // exit.
                    AudioFrameData finalFrameData = info.encodeFrames.take();
                    // Only mix-thread frames carry bufferInfo; marker frames have null bytes and
                    // take the end branch.
                    if (finalFrameData != null && finalFrameData.bufferInfo != null && finalFrameData.bytes != null) {
                        int index = info.encoder.dequeueInputBuffer(500000L);
                        if (index < 0) {
                            // When no input buffer frees up within 0.5 s, the encoder is flushed
                            // and this frame is dropped; the loop moves on to the next one.
                            info.encoder.flush();
                            continue;
                        }
                        ByteBuffer inputBuffer = info.encoder.getInputBuffer(index);
                        inputBuffer.clear();
                        inputBuffer.limit(finalFrameData.bytes.length);
                        inputBuffer.put(finalFrameData.bytes);
                        info.encoder.queueInputBuffer(index, 0, finalFrameData.bufferInfo.size, finalFrameData.bufferInfo.presentationTimeUs, finalFrameData.bufferInfo.flags);
                        // Output is polled without waiting; encoded data that is not ready yet is
                        // picked up on a later frame.
                        int bufferIndex = info.encoder.dequeueOutputBuffer(bufferInfo, 0L);

                        // The format change arrives before any encoded data. A muxer needs all of
                        // its tracks before start, so the audio track and the source video track
                        // are added here together, and the video thread starts only after the
                        // muxer is running.
                        if (bufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            info.encoderOutputFormat = info.encoder.getOutputFormat();
                            if (info.encoderOutputFormat != null) {
                                info.muxAudioTrack = info.muxer.addTrack(info.encoderOutputFormat);
                                if (info.videoTrack >= 0) {
                                    info.muxVideoTrack = info.muxer.addTrack(info.videoFormat);
                                    info.muxer.setOrientationHint(info.videoRotation);
                                }
                                info.muxer.start();
                                if (info.videoTrack >= 0) {
                                    info.videoThread = new VideoExtractAndMuxThread();
                                    VideoExtractAndMuxThread.attachInfo(info.videoThread, info);
                                    info.videoThread.start();
                                }
                            } else {
                                // Without an output format, the audio track cannot be added; the
                                // run is cancelled and the thread exits.
                                onAudioError(VideoBuiltInAudioChanger.this, info, new RuntimeException("audio output format exception"));
                                break;
                            }
                        }

                        // After the format change, the index is negative, so the drain starts with
                        // the next frame's dequeue.
                        while (bufferIndex >= 0) {
                            ByteBuffer outputBuffer = info.encoder.getOutputBuffer(bufferIndex);

                            try {
                                info.muxer.writeSampleData(info.muxAudioTrack, outputBuffer, bufferInfo);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (info.listener != null) {
                                // Audio progress is the input frame's presentation time over the
                                // mix duration. For example, 2,500,000 of 10,000,000 gives 25;
                                // with video at 40, the listener gets (25 + 40) / 2 = 32.
                                int temp = (int) (finalFrameData.bufferInfo.presentationTimeUs * 100.0f / info.mixDurationUs);
                                if (info.audioProgress.get() < temp) {
                                    info.audioProgress.getAndSet(temp);
                                }
                                int progress;
                                if (info.videoTrack >= 0) {
                                    progress = (info.audioProgress.get() + info.videoProgress.get()) / 2;
                                } else {
                                    progress = info.audioProgress.get();
                                }
                                if (progress > info.lastProgress.get()) {
                                    info.lastProgress.getAndSet(progress);
                                    try {
                                        info.listener.onProgress(info.sourcePath, info.outputPath, progress);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            info.encoder.releaseOutputBuffer(bufferIndex, false);
                            bufferIndex = info.encoder.dequeueOutputBuffer(bufferInfo, 0);
                        }
                    } else {
                        // an empty frame marks the end of the mixed audio, so the encoder gets end
                        // of stream and its remaining output is written to the muxer
                        int index = info.encoder.dequeueInputBuffer(500000L);
                        if (index >= 0) {
                            info.encoder.queueInputBuffer(index, 0, 0, info.mixTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            int bufferIndex = info.encoder.dequeueOutputBuffer(bufferInfo, 500000L);
                            while (bufferIndex >= 0) {
                                try {
                                    info.muxer.writeSampleData(info.muxAudioTrack, info.encoder.getOutputBuffer(bufferIndex), bufferInfo);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                info.encoder.releaseOutputBuffer(bufferIndex, false);
                                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                    break;
                                }
                                bufferIndex = info.encoder.dequeueOutputBuffer(bufferInfo, 500000L);
                            }
                        }
                        break;
                    }

                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
                // audioDone is set here only on a normal exit; the error path sets it in
                // onAudioError.
                info.audioDone.getAndSet(true);
            } catch (Exception e) {
                e.printStackTrace();
                onAudioError(VideoBuiltInAudioChanger.this, info, e);
            } finally {
                // Clearing the queue releases a mix thread blocked in put. finishAudio then
                // finalises the run if the video side is done or was never started.
                info.encodeFrames.clear();
                finishAudio(VideoBuiltInAudioChanger.this, info);
            }
        }
    }

    /**
     * Paces the two PCM queues against an audio clock derived from bytes emitted. It applies
     * sourceVolume inside the source time window and targetVolume to target frames, mixes when
     * both have data, and queues the result for the encode thread with presentation times from
     * mixTimeUs.
     */
    public class AudioMixThread extends Thread {
        /**
         * Run state shared with the other threads; attachInfo must set it before start.
         */
        public MediaInfo info;

        private AudioMixThread() {
        }

        /**
         * Stores the MediaInfo on the thread and returns it unchanged.
         */
        public static MediaInfo attachInfo(final AudioMixThread audioThread, MediaInfo audioInfo) {
            audioThread.info = audioInfo;
            return audioInfo;
        }

        @Override
        public void run() {
            // The encoder is started here, before the encode thread, because that thread's first
            // call dequeues encoder input buffers.
            try {
                info.encoder.start();
                info.encodeThread = new AudioEncodeAndMuxThread();
                info.encodeThread.info = info;
                info.encodeThread.start();
                // currentMixTimeUs mirrors mixTimeUs after each frame and drives both the stop
                // test and the source-window checks.
                long currentMixTimeUs = 0;
                ArrayList<AudioMixer.AudioTrackData> trackDatas = null;
                AudioFrameData sourceFrameData = null;
                AudioFrameData targetFrameData = null;
                byte[] sourceData;
                byte[] targetData;
                byte[] mixedData;
                long timeUs;
                while (true) {
                    // Once the clock passes the mix duration, no more frames are taken, even if
                    // the queues still hold data.
                    if (currentMixTimeUs > info.mixDurationUs) {
                        break;
                    }
                    if (info.cancelled != null && info.cancelled.get()) {
                        break;
                    }
                    sourceFrameData = null;
                    targetFrameData = null;
                    // A queue is read only while its producer has not marked itself done, or while
                    // frames remain in it. A done flag set while the queue is empty is still
                    // covered by the end-marker frame, which yields null bytes.
                    if (info.sourceAudioTrack >= 0 && (!info.sourceDone.get() || !info.sourceFrames.isEmpty())) {
                        sourceFrameData = info.sourceFrames.take();
                    }
                    if (info.targetAudioTrack >= 0 && (!info.targetDone.get() || !info.targetFrames.isEmpty())) {
                        // Before the mix clock reaches sourceStartUs, target audio is not
                        // consumed, and its frames wait in the queue until then.
                        if (currentMixTimeUs >= info.sourceStartUs) {
                            targetFrameData = info.targetFrames.take();
                        }
                    }
                    sourceData = null;
                    targetData = null;
                    if (sourceFrameData != null) {
                        sourceData = sourceFrameData.bytes;
                    }
                    if (targetFrameData != null) {
                        targetData = targetFrameData.bytes;
                    }
                    if (sourceData != null || targetData != null) {
                        if (sourceData != null && targetData == null) {
                            // Source-only frames are scaled only while the clock is inside
                            // [sourceStartUs, sourceEndUs]; outside that window they pass at their
                            // decoded level.
                            if (info.sourceVolume != 1.0f && currentMixTimeUs >= info.sourceStartUs && currentMixTimeUs <= info.sourceEndUs) {
                                sourceData = AudioUtil.setPCMVolume(sourceData, info.sourceVolume);
                            }
                            AudioFrameData audioFrameData = new AudioFrameData();
                            audioFrameData.bytes = sourceData;
                            audioFrameData.bufferInfo = new MediaCodec.BufferInfo();
                            audioFrameData.bufferInfo.size = sourceData.length;
                            audioFrameData.bufferInfo.presentationTimeUs = info.mixTimeUs;
                            audioFrameData.bufferInfo.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
                            info.encodeFrames.put(audioFrameData);
                            // The clock advances by the frame's playing time: 4096 bytes at 176400
                            // bytes per second is 4096 / 176400 × 1,000,000 ≈ 23219 µs after
                            // truncation.
                            timeUs = (long) ((float) sourceData.length / info.bytesPerSecond * 1000000.0f);
                            info.mixTimeUs += timeUs;
                        } else if (sourceData == null && targetData != null) {
                            // Target-only frames are scaled over their whole length whenever the
                            // target volume is not 1.
                            if (info.targetVolume != 1.0f) {
                                targetData = AudioUtil.setPCMVolume(targetData, info.targetVolume);
                            }
                            AudioFrameData audioFrameData = new AudioFrameData();
                            audioFrameData.bytes = targetData;
                            audioFrameData.bufferInfo = new MediaCodec.BufferInfo();
                            audioFrameData.bufferInfo.size = targetData.length;
                            audioFrameData.bufferInfo.presentationTimeUs = info.mixTimeUs;
                            audioFrameData.bufferInfo.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
                            info.encodeFrames.put(audioFrameData);
                            timeUs = (long) ((float) targetData.length / info.bytesPerSecond * 1000000.0f);
                            info.mixTimeUs += timeUs;
                        } else {
                            // The list is reused between frames and cleared before each mix.
                            if (trackDatas == null) {
                                trackDatas = new ArrayList<>();
                            } else {
                                trackDatas.clear();
                            }
                            AudioMixer.AudioTrackData sourceTrackData = new AudioMixer.AudioTrackData();
                            sourceTrackData.audioBytes = sourceData;
                            // The source ratio is set only inside the source window; outside it,
                            // the track keeps whatever ratio AudioTrackData starts with.
                            if (currentMixTimeUs >= info.sourceStartUs && currentMixTimeUs <= info.sourceEndUs) {
                                sourceTrackData.volumeScaleRatio = info.sourceVolume;
                            }
                            trackDatas.add(sourceTrackData);
                            AudioMixer.AudioTrackData targetTrackData = new AudioMixer.AudioTrackData();
                            targetTrackData.audioBytes = targetData;
                            targetTrackData.volumeScaleRatio = info.targetVolume;
                            trackDatas.add(targetTrackData);
                            mixedData = AudioUtil.mixAudios(trackDatas);
                            AudioFrameData audioFrameData = new AudioFrameData();
                            audioFrameData.bytes = mixedData;
                            audioFrameData.bufferInfo = new MediaCodec.BufferInfo();
                            audioFrameData.bufferInfo.size = mixedData.length;
                            audioFrameData.bufferInfo.presentationTimeUs = info.mixTimeUs;
                            audioFrameData.bufferInfo.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
                            info.encodeFrames.put(audioFrameData);
                            timeUs = (long) ((float) mixedData.length / info.bytesPerSecond * 1000000.0f);
                            info.mixTimeUs += timeUs;
                        }

                        // The clock used for the next pass is updated only after a frame was
                        // emitted.
                        currentMixTimeUs = info.mixTimeUs;
                    } else {
                        // no more audio from either input
                        break;
                    }
                }
                // The empty frame tells the encode thread to send end of stream and drain the
                // encoder.
                info.encodeFrames.put(new AudioFrameData());
            } catch (Exception e) {
                e.printStackTrace();
                // Raising the cancel flag and sending the end marker let the encode thread exit.
                // When the encode thread was never created, this thread finalises the audio side
                // itself.
                onAudioError(VideoBuiltInAudioChanger.this, info, e);
                try {
                    info.encodeFrames.put(new AudioFrameData());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (info.encodeThread == null) {
                    finishAudio(VideoBuiltInAudioChanger.this, info);
                }
            } finally {
                // The target decode loop is told to stop, and the decoder queues are emptied on
                // exit so decode threads blocked in put() are released.
                info.targetSkipped.getAndSet(true);
                info.sourceFrames.clear();
                info.targetFrames.clear();
            }
        }
    }

    /**
     * Holds everything one run needs: the request parameters, the probed track data, the codecs,
     * the muxer, the queues between threads, and the completion and progress flags. Fields are
     * public and written from several threads; the atomic fields and blocking queues carry the
     * handoffs between them.
     */
    public class MediaInfo {

        /*
         * common info
         * */
        public OnComposerStateListener listener;
        public long startTimeMs;
        public String sourcePath;
        public String targetPath;
        public String outputPath;
        /**
         * Both volumes default to 1, which the mix thread treats as "leave the samples unscaled"
         * when only one input has data.
         */
        public float sourceVolume = 1.0f;
        public float targetVolume = 1.0f;
        public long sourceStartUs;
        public long sourceEndUs;
        public long targetStartUs;
        public long targetEndUs;
        /**
         * Longest declared track duration in the source, used to clamp sourceEndUs and as a
         * fallback audio duration.
         */
        public long sourceTotalUs;
        /**
         * Replaced by the caller's flag in startComposition, which may be null; every check
         * handles null as "not cancelled".
         */
        public AtomicBoolean cancelled = new AtomicBoolean(false);
        /**
         * Stack-trace text from setup or worker failures; see getError.
         */
        public String errorMessage;

        /*
         * mux info
         * */
        public MediaMuxer muxer;

        /*
         * mix info
         * */
        public AudioMixThread mixThread;
        /**
         * Audio clock in microseconds: the presentation time given to the next mixed frame, and
         * the end-of-stream time sent to the encoder.
         */
        public long mixTimeUs;
        public long mixDurationUs;
        /**
         * PCM bytes per second at the encoder's rate and channel count, for example 176400 for
         * 44100 Hz stereo.
         */
        public long bytesPerSecond;

        /*
         * source audio extract and decode info
         * */
        public AudioSourceExtractAndDecodeThread sourceDecodeThread;
        public MediaExtractor sourceExtractor;
        /**
         * -1 means no source audio is decoded, because no audio track was found or its decoder
         * could not be set up.
         */
        public int sourceAudioTrack = -1;
        public MediaFormat sourceAudioFormat;
        public long sourceAudioDurationUs;
        public int sourcePcmEncoding;
        public int sourceChannelCount;
        public int sourceSampleRate;
        public int sourceBitrate;
        public MediaCodec sourceDecoder;
        public AudioResampler sourceResampler;
        public AudioResampler sourceRightResampler;
        /**
         * Holds at most 16 frames of 4096 bytes, which bounds how far decoding can run ahead of
         * the mixer.
         */
        public LinkedBlockingDeque<AudioFrameData> sourceFrames = new LinkedBlockingDeque(16);
        /**
         * Set by the source decode thread before it queues its end marker.
         */
        public AtomicBoolean sourceDone = new AtomicBoolean(false);

        /*
         * target audio extract and decode info
         * */
        public AudioTargetExtractAndDecodeThread targetDecodeThread;
        public MediaExtractor targetExtractor;
        /**
         * -1 means no target audio is decoded.
         */
        public int targetAudioTrack = -1;
        public MediaFormat targetAudioFormat;
        public int targetPcmEncoding;
        public int targetChannelCount;
        public int targetSampleRate;
        public int targetBitrate;
        public MediaCodec targetDecoder;
        public AudioResampler targetResampler;
        public AudioResampler targetRightResampler;
        /**
         * Same 16-frame bound as sourceFrames.
         */
        public LinkedBlockingDeque<AudioFrameData> targetFrames = new LinkedBlockingDeque(16);
        public AtomicBoolean targetDone = new AtomicBoolean(false);
        /**
         * Set by the mix thread on exit, so the target decode loop and its timed offers stop.
         */
        public AtomicBoolean targetSkipped = new AtomicBoolean(false);

        /*
         * audio encode and mux info
         * */
        public AudioEncodeAndMuxThread encodeThread;
        public MediaCodec encoder;
        public int encoderPcmEncoding;
        public int channelCount;
        public int sampleRate;
        public int encoderBitrate;
        /**
         * Mixed frames waiting for the encoder, 16 at most; the encode thread clears it on exit.
         */
        public LinkedBlockingDeque<AudioFrameData> encodeFrames = new LinkedBlockingDeque(16);
        public AtomicInteger audioProgress = new AtomicInteger(0);
        public MediaFormat encoderOutputFormat;
        /**
         * Assigned by the encode thread on the encoder's format change; -1 until then, or for the
         * whole run on the video-only path.
         */
        public int muxAudioTrack = -1;
        public AtomicBoolean audioDone = new AtomicBoolean(false);

        /*
         * video extract info
         * */
        public VideoExtractAndMuxThread videoThread;
        public MediaExtractor videoExtractor;
        public int videoTrack = -1;
        public MediaFormat videoFormat;
        public long videoDurationUs;
        /**
         * Rotation read from the source video format, applied as the muxer orientation hint before
         * the muxer starts.
         */
        public int videoRotation;
        public AtomicInteger videoProgress = new AtomicInteger(0);
        /**
         * Assigned when the video track is added to the muxer; -1 until then.
         */
        public int muxVideoTrack = -1;
        public AtomicBoolean videoDone = new AtomicBoolean(false);

        /**
         * Highest progress already reported, shared by the video and encode threads.
         */
        public AtomicInteger lastProgress = new AtomicInteger();

        private MediaInfo() {
            new ReentrantLock();
        }

        /**
         * Each static setter stores its value on the given MediaInfo and returns that value
         * unchanged; each getter returns the field as it is.
         */
        public static long setStartTimeMs(MediaInfo info, long startTimeMs) {
            info.startTimeMs = startTimeMs;
            return startTimeMs;
        }

        public static String setSourcePath(MediaInfo info, String sourcePath) {
            info.sourcePath = sourcePath;
            return sourcePath;
        }

        public static String getSourcePath(MediaInfo info) {
            return info.sourcePath;
        }

        public static String setTargetPath(MediaInfo info, String targetPath) {
            info.targetPath = targetPath;
            return targetPath;
        }

        public static String getTargetPath(MediaInfo info) {
            return info.targetPath;
        }

        public static String setOutputPath(MediaInfo info, String outputPath) {
            info.outputPath = outputPath;
            return outputPath;
        }

        public static String getOutputPath(MediaInfo info) {
            return info.outputPath;
        }

        public static float setSourceVolume(MediaInfo info, float sourceVolume) {
            info.sourceVolume = sourceVolume;
            return sourceVolume;
        }

        public static float getSourceVolume(MediaInfo info) {
            return info.sourceVolume;
        }

        public static float setTargetVolume(MediaInfo info, float targetVolume) {
            info.targetVolume = targetVolume;
            return targetVolume;
        }

        public static float getTargetVolume(MediaInfo info) {
            return info.targetVolume;
        }

        public static long setSourceStartUs(MediaInfo info, long sourceStartUs) {
            info.sourceStartUs = sourceStartUs;
            return sourceStartUs;
        }

        public static long getSourceStartUs(MediaInfo info) {
            return info.sourceStartUs;
        }

        public static long setSourceEndUs(MediaInfo info, long sourceEndUs) {
            info.sourceEndUs = sourceEndUs;
            return sourceEndUs;
        }

        public static long getSourceEndUs(MediaInfo info) {
            return info.sourceEndUs;
        }

        public static long setTargetStartUs(MediaInfo info, long targetStartUs) {
            info.targetStartUs = targetStartUs;
            return targetStartUs;
        }

        public static long setTargetEndUs(MediaInfo info, long targetEndUs) {
            info.targetEndUs = targetEndUs;
            return targetEndUs;
        }

        public static long getTargetEndUs(MediaInfo info) {
            return info.targetEndUs;
        }

        public static long setSourceTotalUs(MediaInfo info, long sourceTotalUs) {
            info.sourceTotalUs = sourceTotalUs;
            return sourceTotalUs;
        }

        public static long getSourceTotalUs(MediaInfo info) {
            return info.sourceTotalUs;
        }

        public static AtomicBoolean setCancelled(MediaInfo info, AtomicBoolean cancelled) {
            info.cancelled = cancelled;
            return cancelled;
        }

        public static OnComposerStateListener setListener(MediaInfo info, OnComposerStateListener listener) {
            info.listener = listener;
            return listener;
        }

        public static String setErrorMessage(MediaInfo info, String errorMessage) {
            info.errorMessage = errorMessage;
            return errorMessage;
        }

        public static String getErrorMessage(MediaInfo info) {
            return info.errorMessage;
        }

        public static MediaMuxer setMuxer(MediaInfo info, MediaMuxer muxer) {
            info.muxer = muxer;
            return muxer;
        }

        public static MediaMuxer getMuxer(MediaInfo info) {
            return info.muxer;
        }

        public static AudioMixThread setMixThread(MediaInfo info, AudioMixThread mixThread) {
            info.mixThread = mixThread;
            return mixThread;
        }

        public static AudioMixThread getMixThread(MediaInfo info) {
            return info.mixThread;
        }

        public static long setMixDurationUs(MediaInfo info, long mixDurationUs) {
            info.mixDurationUs = mixDurationUs;
            return mixDurationUs;
        }

        public static long getMixDurationUs(MediaInfo info) {
            return info.mixDurationUs;
        }

        public static long setBytesPerSecond(MediaInfo info, long bytesPerSecond) {
            info.bytesPerSecond = bytesPerSecond;
            return bytesPerSecond;
        }

        public static AudioSourceExtractAndDecodeThread setSourceDecodeThread(MediaInfo info, AudioSourceExtractAndDecodeThread sourceDecodeThread) {
            info.sourceDecodeThread = sourceDecodeThread;
            return sourceDecodeThread;
        }

        public static AudioSourceExtractAndDecodeThread getSourceDecodeThread(MediaInfo info) {
            return info.sourceDecodeThread;
        }

        public static int setSourceAudioTrack(MediaInfo info, int sourceAudioTrack) {
            info.sourceAudioTrack = sourceAudioTrack;
            return sourceAudioTrack;
        }

        public static int getSourceAudioTrack(MediaInfo info) {
            return info.sourceAudioTrack;
        }

        public static MediaFormat setSourceAudioFormat(MediaInfo info, MediaFormat sourceAudioFormat) {
            info.sourceAudioFormat = sourceAudioFormat;
            return sourceAudioFormat;
        }

        public static MediaFormat getSourceAudioFormat(MediaInfo info) {
            return info.sourceAudioFormat;
        }

        public static long setSourceAudioDurationUs(MediaInfo info, long sourceAudioDurationUs) {
            info.sourceAudioDurationUs = sourceAudioDurationUs;
            return sourceAudioDurationUs;
        }

        public static long getSourceAudioDurationUs(MediaInfo info) {
            return info.sourceAudioDurationUs;
        }

        public static int setSourcePcmEncoding(MediaInfo info, int sourcePcmEncoding) {
            info.sourcePcmEncoding = sourcePcmEncoding;
            return sourcePcmEncoding;
        }

        public static int setSourceChannelCount(MediaInfo info, int sourceChannelCount) {
            info.sourceChannelCount = sourceChannelCount;
            return sourceChannelCount;
        }

        public static int setSourceSampleRate(MediaInfo info, int sourceSampleRate) {
            info.sourceSampleRate = sourceSampleRate;
            return sourceSampleRate;
        }

        public static int setSourceBitrate(MediaInfo info, int sourceBitrate) {
            info.sourceBitrate = sourceBitrate;
            return sourceBitrate;
        }

        public static MediaCodec setSourceDecoder(MediaInfo info, MediaCodec sourceDecoder) {
            info.sourceDecoder = sourceDecoder;
            return sourceDecoder;
        }

        public static MediaCodec getSourceDecoder(MediaInfo info) {
            return info.sourceDecoder;
        }

        public static AudioTargetExtractAndDecodeThread setTargetDecodeThread(MediaInfo info, AudioTargetExtractAndDecodeThread targetDecodeThread) {
            info.targetDecodeThread = targetDecodeThread;
            return targetDecodeThread;
        }

        public static AudioTargetExtractAndDecodeThread getTargetDecodeThread(MediaInfo info) {
            return info.targetDecodeThread;
        }

        public static int setTargetAudioTrack(MediaInfo info, int targetAudioTrack) {
            info.targetAudioTrack = targetAudioTrack;
            return targetAudioTrack;
        }

        public static int getTargetAudioTrack(MediaInfo info) {
            return info.targetAudioTrack;
        }

        public static MediaFormat setTargetAudioFormat(MediaInfo info, MediaFormat targetAudioFormat) {
            info.targetAudioFormat = targetAudioFormat;
            return targetAudioFormat;
        }

        public static MediaFormat getTargetAudioFormat(MediaInfo info) {
            return info.targetAudioFormat;
        }

        public static int setTargetPcmEncoding(MediaInfo info, int targetPcmEncoding) {
            info.targetPcmEncoding = targetPcmEncoding;
            return targetPcmEncoding;
        }

        public static int setTargetChannelCount(MediaInfo info, int targetChannelCount) {
            info.targetChannelCount = targetChannelCount;
            return targetChannelCount;
        }

        public static int setTargetSampleRate(MediaInfo info, int targetSampleRate) {
            info.targetSampleRate = targetSampleRate;
            return targetSampleRate;
        }

        public static int setTargetBitrate(MediaInfo info, int targetBitrate) {
            info.targetBitrate = targetBitrate;
            return targetBitrate;
        }

        public static MediaCodec setTargetDecoder(MediaInfo info, MediaCodec targetDecoder) {
            info.targetDecoder = targetDecoder;
            return targetDecoder;
        }

        public static MediaCodec getTargetDecoder(MediaInfo info) {
            return info.targetDecoder;
        }

        public static MediaCodec setEncoder(MediaInfo info, MediaCodec encoder) {
            info.encoder = encoder;
            return encoder;
        }

        public static MediaCodec getEncoder(MediaInfo info) {
            return info.encoder;
        }

        public static int setEncoderPcmEncoding(MediaInfo info, int encoderPcmEncoding) {
            info.encoderPcmEncoding = encoderPcmEncoding;
            return encoderPcmEncoding;
        }

        public static int getEncoderPcmEncoding(MediaInfo info) {
            return info.encoderPcmEncoding;
        }

        public static int setChannelCount(MediaInfo info, int channelCount) {
            info.channelCount = channelCount;
            return channelCount;
        }

        public static int getChannelCount(MediaInfo info) {
            return info.channelCount;
        }

        public static int setSampleRate(MediaInfo info, int sampleRate) {
            info.sampleRate = sampleRate;
            return sampleRate;
        }

        public static int getSampleRate(MediaInfo info) {
            return info.sampleRate;
        }

        public static int setEncoderBitrate(MediaInfo info, int encoderBitrate) {
            info.encoderBitrate = encoderBitrate;
            return encoderBitrate;
        }

        public static int getEncoderBitrate(MediaInfo info) {
            return info.encoderBitrate;
        }

        public static VideoExtractAndMuxThread setVideoThread(MediaInfo info, VideoExtractAndMuxThread videoThread) {
            info.videoThread = videoThread;
            return videoThread;
        }

        public static VideoExtractAndMuxThread getVideoThread(MediaInfo info) {
            return info.videoThread;
        }

        public static int setVideoTrack(MediaInfo info, int videoTrack) {
            info.videoTrack = videoTrack;
            return videoTrack;
        }

        public static int getVideoTrack(MediaInfo info) {
            return info.videoTrack;
        }

        public static MediaFormat setVideoFormat(MediaInfo info, MediaFormat videoFormat) {
            info.videoFormat = videoFormat;
            return videoFormat;
        }

        public static MediaFormat getVideoFormat(MediaInfo info) {
            return info.videoFormat;
        }

        public static long setVideoDurationUs(MediaInfo info, long videoDurationUs) {
            info.videoDurationUs = videoDurationUs;
            return videoDurationUs;
        }

        public static long getVideoDurationUs(MediaInfo info) {
            return info.videoDurationUs;
        }

        public static int setVideoRotation(MediaInfo info, int videoRotation) {
            info.videoRotation = videoRotation;
            return videoRotation;
        }

        public static int getVideoRotation(MediaInfo info) {
            return info.videoRotation;
        }

        public static int setMuxVideoTrack(MediaInfo info, int muxVideoTrack) {
            info.muxVideoTrack = muxVideoTrack;
            return muxVideoTrack;
        }
    }

    /**
     * Latest MediaInfo per source path. startComposition replaces any earlier entry for the same
     * path, and getError reads from it.
     */
    public ConcurrentHashMap<String, MediaInfo> mediaInfos = new ConcurrentHashMap();
}
