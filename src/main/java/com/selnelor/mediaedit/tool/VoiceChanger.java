/*
 * Changes the pitch of the audio in a media file and writes the result to an MPEG-4 file, copying
 * any video track sample by sample without re-encoding. compose checks the request, probes the
 * tracks with a short-lived extractor, opens the muxer and sets up a decoder for the source audio
 * plus an AAC encoder, then starts AudioExtractAndDecodeThread and returns at once. That thread
 * decodes to PCM and pitch-shifts buffers inside the time range through AudioTransformer. It
 * passes frames through the bounded frameQueue to AudioEncodeAndMuxThread, which encodes them,
 * starts the muxer on the first format change and launches VideoExtractAndMuxThread. All threads
 * share one MediaInfo, stop on its cancelFlag, and coordinate through its atomic flags so release
 * and the final listener call happen at most once.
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

import com.vellatro.mediaeditbase.AudioTransformer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Besides the mediaInfos map, instances hold no per-job state; each compose call builds its own
 * MediaInfo and its own set of worker threads.
 */
public class VoiceChanger {
    /**
     * Passes every argument straight to compose and returns its result. True means only that the
     * background decode thread was started, and the outcome arrives later through the listener.
     */
    public boolean start(String inputPath, String targetPath, long startPoint, long endPoint, float pitch, EComposeQualityType type, AtomicBoolean cancelFlag,
                  VoiceChanger.OnComposerStateListener onTranscoderStateListener) {
        return this.compose(inputPath, targetPath, startPoint, endPoint, pitch, type, cancelFlag, onTranscoderStateListener);
    }

    /**
     * Runs all checks and codec setup on the calling thread and returns false on any failure,
     * leaving a reason in errorMessage for most failures after the job is registered. Once it
     * returns true, progress, completion and interruption are reported only through the listener.
     */
    public final boolean compose(final String sourcePath, final String targetPath, final long startTimeUs, final long endTimeUs, final float pitch, EComposeQualityType type, AtomicBoolean flag, VoiceChanger.OnComposerStateListener listener) {
        // Null paths, a null listener or a pitch of zero or below reject the call before anything
        // is registered in mediaInfos, so getError has nothing to report for them.
        if (sourcePath != null && targetPath != null && !(pitch <= 0.0f) && listener != null) {
            // Writing to the source path is refused because the muxer opens its output for writing
            // while the extractors still read the source.
            if (sourcePath.equals(targetPath)) {
                return false;
            }
            long realStartTimeUs = startTimeUs;
            // A negative start is clamped to 0, so the range checks below measure from the file's
            // beginning; for example, -200000 becomes 0.
            if (startTimeUs < 0L) {
                realStartTimeUs = 0L;
            }

            // This is an early check against the caller's values. A 0.5 s minimum applies when an
            // end time is given, and it is checked again below after the end has been
            // resolved against the real duration.
            if (endTimeUs >= 0L && endTimeUs < realStartTimeUs + 500000L) {
                return false;
            }

            if (!(pitch <= 0.0f)) {
                // A pitch of exactly 1.0 returns false without creating a MediaInfo, so such a
                // request produces no output file and no listener call.
                if (pitch != 1.0f) {
                    File sourceFile = new File(sourcePath);
                    // A missing path or a directory falls through to the false return after this
                    // block, again with nothing recorded for getError.
                    if (sourceFile.exists() && sourceFile.isFile()) {
                        VoiceChanger.MediaInfo info = new VoiceChanger.MediaInfo();
                        // The job is registered under its source path before probing, so getError
                        // can return the reason for any failure from here on. A second job on the
                        // same path replaces this entry.
                        this.mediaInfos.put(sourcePath, info);
                        // This is the base for the elapsed time passed to onFinish.
                        info.startTimeMillis = System.currentTimeMillis();
                        info.sourcePath = sourcePath;
                        info.targetPath = targetPath;
                        info.startTimeUs = realStartTimeUs;
                        info.endTimeUs = endTimeUs;
                        info.pitch = pitch;
                        info.quality = type;
                        info.cancelFlag = flag;
                        info.listener = listener;
                        // A null quality falls back to EQualityNormal.
                        if (type == null) {
                            info.quality = EComposeQualityType.EQualityNormal;
                        }

                        // This extractor only reads track formats and is released in the finally
                        // block. The worker threads open their own extractors on the same path.
                        MediaExtractor extractor = null;
                        try {
                            extractor = new MediaExtractor();
                            extractor.setDataSource(info.sourcePath);
                            int trackCount = extractor.getTrackCount();
                            // A file with no tracks at all fails here, and the target path is
                            // deleted so no output is left there.
                            if (trackCount <= 0) {
                                if (info.muxer != null) {
                                    info.muxer.release();
                                }
                                info.errorMessage = "Source file not exists valid audio/video track!";
                                File temp = new File(info.targetPath);
                                temp.delete();
                                return false;
                            }
                            // Each audio or video track found overwrites the stored index and
                            // format, so in a file with several audio tracks the highest-indexed
                            // one is processed.
                            for (int i = 0; i < trackCount; ++i) {
                                MediaFormat format = extractor.getTrackFormat(i);
                                String mime = format.getString("mime");
                                if (mime.startsWith("audio/")) {
                                    info.audioTrackIndex = i;
                                    info.audioFormat = format;
                                    // totalDurationUs ends up as the longest duration among the
                                    // audio and video tracks, and it bounds the start and end
                                    // checks below.
                                    if (format.containsKey("durationUs")) {
                                        info.audioDurationUs = format.getLong("durationUs");
                                        if (info.totalDurationUs < info.audioDurationUs) {
                                            info.totalDurationUs = info.audioDurationUs;
                                        }
                                    }
                                    // Keys missing from the format leave these int fields at 0,
                                    // which later steps treat as unknown: pcmEncoding becomes
                                    // 16-bit, channel count at least 1, sample rate 44100 and
                                    // bitrate 96000.
                                    if (format.containsKey("pcm-encoding")) {
                                        info.pcmEncoding = format.getInteger("pcm-encoding");
                                    }

                                    if (format.containsKey("channel-count")) {
                                        info.channelCount = format.getInteger("channel-count");
                                    }

                                    if (format.containsKey("sample-rate")) {
                                        info.sampleRate = format.getInteger("sample-rate");
                                    }

                                    if (format.containsKey("bitrate")) {
                                        info.sourceBitrate = format.getInteger("bitrate");
                                    }
                                } else if (mime.startsWith("video/")) {
                                    info.videoTrackIndex = i;
                                    info.videoFormat = format;
                                    if (format.containsKey("durationUs")) {
                                        info.videoDurationUs = format.getLong("durationUs");
                                        if (info.totalDurationUs < info.videoDurationUs) {
                                            info.totalDurationUs = info.videoDurationUs;
                                        }
                                    }

                                    if (format.containsKey("width")) {
                                        int width = format.getInteger("width");
                                    }

                                    if (format.containsKey("height")) {
                                        int height = format.getInteger("height");
                                    }

                                    // The rotation is later applied as the muxer orientation hint,
                                    // at the moment the video track is added.
                                    if (format.containsKey("rotation-degrees")) {
                                        info.rotationDegrees = format.getInteger("rotation-degrees");
                                    }

                                    if (format.containsKey("frame-rate")) {
                                        int frameRate = format.getInteger("frame-rate");
                                    }

                                    if (format.containsKey("bitrate")) {
                                        int bitrate = format.getInteger("bitrate");
                                    }

                                    if (format.containsKey("i-frame-interval")) {
                                        int iFrameInterval = format.getInteger("i-frame-interval");
                                    }
                                }
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                            if (info.muxer != null) {
                                info.muxer.release();
                            }
                            File temp = new File(info.targetPath);
                            temp.delete();
                            info.errorMessage = exception.getLocalizedMessage() + "\n";
                            StackTraceElement[] elements = exception.getStackTrace();
                            if (elements != null) {
                                int length = elements.length;

                                for (int index = 0; index < length; ++index) {
                                    StackTraceElement e = elements[index];
                                    info.errorMessage = info.errorMessage + e.getFileName() + "\n";
                                    info.errorMessage = info.errorMessage + e.getClassName() + "\n";
                                    info.errorMessage = info.errorMessage + e.getMethodName() + "\n";
                                    info.errorMessage = info.errorMessage + e.getLineNumber() + "\n";
                                }
                            }
                            return false;
                        } finally {
                            if (extractor != null) {
                                try {
                                    extractor.release();
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                }
                            }
                        }

                        // A video-only file is rejected because the audio track drives the whole
                        // job.
                        if (info.audioTrackIndex < 0) {
                            info.errorMessage = "Source file not exists valid audio track!";
                            return false;
                        }

                        // A start exactly at the total duration passes this check, but it then
                        // fails the 0.5 s range check below, since the end cannot exceed the
                        // total.
                        if (info.startTimeUs > info.totalDurationUs) {
                            info.errorMessage = "Source file start time should not equal or later with source total time!";
                            return false;
                        }

                        // A negative end, meaning the end of the media, or an end past the media
                        // is clamped to totalDurationUs. For example, a 10 s file with endTimeUs
                        // 12000000 uses 10000000.
                        if (info.endTimeUs < 0L || info.endTimeUs > info.totalDurationUs) {
                            info.endTimeUs = info.totalDurationUs;
                        }

                        // After clamping, a start of 9800000 in a 10 s file leaves 200000 µs and
                        // fails here, even though the early check passed because no end was given.
                        if (info.endTimeUs - info.startTimeUs < 500000L) {
                            info.errorMessage = "Target time range should not shorter than 0.5 second!";
                            return false;
                        }

                        try {
                            File targetFile = new File(targetPath);
                            // getParentFile() is used directly, so targetPath has to include a
                            // parent directory. Missing parents are created with mkdirs.
                            if (!targetFile.getParentFile().exists() || !targetFile.getParentFile().isDirectory()) {
                                if (!targetFile.getParentFile().mkdirs()) {
                                    info.errorMessage = "Target directory create fail!\n" + targetFile.getParentFile().getPath();
                                    return false;
                                }
                            }

                            // The muxer is created now but started only by the encode thread once
                            // the encoder's output format is known, because MediaMuxer needs every
                            // track added before start.
                            info.muxer = new MediaMuxer(info.targetPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                            // Orientation starts at 0 and is replaced by the video track's
                            // rotation when that track is added.
                            info.muxer.setOrientationHint(0);
                        } catch (Exception exception) {
                            // A failure here records the message but does not return; when the
                            // constructor threw, the null-muxer check below ends the call.
                            exception.printStackTrace();
                            info.errorMessage = exception.getLocalizedMessage() + "\n";
                            StackTraceElement[] elements = exception.getStackTrace();
                            if (elements != null) {
                                int length = elements.length;

                                for (int index = 0; index < length; ++index) {
                                    StackTraceElement e = elements[index];
                                    info.errorMessage = info.errorMessage + e.getFileName() + "\n";
                                    info.errorMessage = info.errorMessage + e.getClassName() + "\n";
                                    info.errorMessage = info.errorMessage + e.getMethodName() + "\n";
                                    info.errorMessage = info.errorMessage + e.getLineNumber() + "\n";
                                }
                            }
                        }

                        // Reached when the muxer constructor threw, and the message recorded above
                        // stays available to getError.
                        if (info.muxer == null) {
                            return false;
                        }

                        // A track without a duration key takes the total duration, so the progress
                        // divisions in the encode and video threads have a positive divisor
                        // whenever some track reported a duration.
                        if (info.audioTrackIndex >= 0 && info.audioDurationUs <= 0L) {
                            info.audioDurationUs = info.totalDurationUs;
                        }

                        if (info.videoTrackIndex >= 0 && info.videoDurationUs <= 0L) {
                            info.videoDurationUs = info.totalDurationUs;
                        }

                        // findDecoderForFormat returns null when no listed codec can decode the
                        // source audio format, which leaves configured false and drops the audio
                        // track.
                        MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
                        if (info.audioFormat != null) {
                            String decoderName = codecList.findDecoderForFormat(info.audioFormat);
                            boolean configured = false;
                            if (decoderName != null) {
                                try {
                                    // The decoder is configured with the source format unchanged,
                                    // so its PCM output keeps the source sample rate and channel
                                    // count. The encoder is created for AAC in every case.
                                    info.decoder = MediaCodec.createByCodecName(decoderName);
                                    info.decoder.configure(info.audioFormat, null, null, 0);
                                    info.encoder = MediaCodec.createEncoderByType("audio/mp4a-latm");
                                    MediaCodecInfo encoderInfo = info.encoder.getCodecInfo();
                                    if (encoderInfo != null) {
                                        MediaCodecInfo.AudioCapabilities audioCapabilities = encoderInfo.getCapabilitiesForType("audio/mp4a-latm").getAudioCapabilities();
                                        // A missing pcm-encoding key reads as 0, and in that case
                                        // 16-bit PCM is assumed.
                                        info.targetPcmEncoding = info.pcmEncoding != 0 ? info.pcmEncoding : AudioFormat.ENCODING_PCM_16BIT;
                                        info.targetChannelCount = info.channelCount;
                                        // The channel count is clamped to at least 1 and at most
                                        // the encoder's maximum input channels; for example, a
                                        // 6-channel source on an encoder allowing 2 is encoded as
                                        // 2 channels.
                                        if (info.targetChannelCount < 1) {
                                            info.targetChannelCount = 1;
                                        }

                                        if (info.targetChannelCount > audioCapabilities.getMaxInputChannelCount()) {
                                            info.targetChannelCount = audioCapabilities.getMaxInputChannelCount();
                                        }

                                        info.targetSampleRate = info.sampleRate;
                                        if (info.targetSampleRate <= 0) {
                                            info.targetSampleRate = 44100;
                                        }

                                        // The rate is clamped between the lowest bound of the
                                        // first range and the highest bound of the last one. For
                                        // example, with a single range of 8000 to 48000, a 96000
                                        // source becomes 48000.
                                        Range[] sampleRanges = audioCapabilities.getSupportedSampleRateRanges();
                                        Range sampleRange;
                                        int lower;
                                        int upper;
                                        if (sampleRanges != null && sampleRanges.length > 0) {
                                            sampleRange = sampleRanges[0];
                                            lower = (Integer) sampleRange.getLower();
                                            sampleRange = sampleRanges[sampleRanges.length - 1];
                                            upper = (Integer) sampleRange.getUpper();
                                            if (info.targetSampleRate < lower) {
                                                info.targetSampleRate = lower;
                                            } else if (info.targetSampleRate > upper) {
                                                info.targetSampleRate = upper;
                                            }
                                        }

                                        // Bitrate follows the source when known and otherwise
                                        // 96000, then it is clamped into the encoder's range. For
                                        // example, a 320000 source with an upper bound of 256000
                                        // is encoded at 256000.
                                        info.targetBitrate = info.sourceBitrate;
                                        if (info.targetBitrate <= 0) {
                                            info.targetBitrate = 96000;
                                        }

                                        sampleRange = audioCapabilities.getBitrateRange();
                                        if (sampleRange != null) {
                                            lower = (Integer) sampleRange.getLower();
                                            upper = (Integer) sampleRange.getUpper();
                                            if (info.targetBitrate < lower) {
                                                info.targetBitrate = lower;
                                            } else if (info.targetBitrate > upper) {
                                                info.targetBitrate = upper;
                                            }
                                        }

                                        // max-input-size requests encoder input buffers large
                                        // enough for the 65536-byte chunks that the decode thread
                                        // reads from the transformer.
                                        MediaFormat encoderFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", info.targetSampleRate, info.targetChannelCount);
                                        encoderFormat.setLong("durationUs", info.audioDurationUs);
                                        encoderFormat.setInteger("pcm-encoding", info.targetPcmEncoding);
                                        encoderFormat.setInteger("bitrate", info.targetBitrate);
                                        encoderFormat.setInteger("aac-profile", MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                                        encoderFormat.setInteger("max-input-size", 65536);
                                        info.encoder.configure(encoderFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                                        // This uses the source rate and channel count because the
                                        // transformer is built with those values too. 8-bit PCM
                                        // counts one byte per sample, and any other encoding
                                        // counts two. For example, 44100 Hz * 2 bytes
                                        // * 2 channels gives 176400.
                                        info.bytesPerSecond = (long) (info.sampleRate * (info.pcmEncoding == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2) * info.channelCount);
                                    }
                                    // Reaching this line means both codecs were created. An
                                    // exception in this block instead releases whichever codec
                                    // exists and leaves configured false.
                                    configured = true;
                                } catch (Exception exception2) {
                                    exception2.printStackTrace();
                                    if (info.decoder != null) {
                                        info.decoder.release();
                                        info.decoder = null;
                                    }

                                    if (info.encoder != null) {
                                        info.encoder.release();
                                        info.encoder = null;
                                    }
                                }
                            }
                            // Without a working decoder/encoder the audio track cannot be processed
                            if (!configured) {
                                info.audioFormat = null;
                                info.audioTrackIndex = -1;
                            }
                        }

                        // On success the job is handed to the decode thread and true is returned
                        // at once. On failure the unstarted muxer is released and the file it
                        // created is deleted.
                        if (info.audioTrackIndex >= 0) {
                            // Any message recorded during muxer setup is cleared, so getError
                            // shows only failures that happen in the worker threads.
                            info.errorMessage = null;
                            info.decodeThread = new VoiceChanger.AudioExtractAndDecodeThread();
                            info.decodeThread.mediaInfo = info;
                            info.decodeThread.start();
                            return true;
                        } else {
                            info.muxer.release();
                            File out = new File(info.targetPath);
                            out.delete();
                            return false;
                        }
                    }

                    // Reached when the source path is missing or is not a regular file.
                    return false;
                }
            }

            // Reached when pitch is exactly 1.0.
            return false;
        } else {
            // Reached for null paths, a null listener or a pitch of zero or below.
            return false;
        }
    }


    /**
     * Looks the job up by source path and returns null for an unknown path, and also for a job
     * that started and has not failed. A worker failure later appends stack frames to the same
     * field.
     */
    public String getError(String pathkey)
    {
        if (pathkey != null)
        {
            VoiceChanger.MediaInfo mediaInfo = this.mediaInfos.get(pathkey);
            if (mediaInfo != null)
            {
                return mediaInfo.errorMessage;
            }
        }
        return null;
    }
    /**
     * This thread consumes frameQueue: it takes PCM frames, feeds them to the AAC encoder, writes
     * encoded output to the muxer and reports progress. It also starts the muxer and launches the
     * video thread, so video copying begins only after audio output has begun.
     */
    public class AudioEncodeAndMuxThread extends Thread {
        public VoiceChanger.MediaInfo mediaInfo;

        public void run() {
            try {
                // eos means the end marker was taken, eosQueued that the end-of-stream buffer
                // reached the encoder, and outputEos that the encoder emitted its last buffer.
                // lastPts gives the end-of-stream buffer the last real frame's timestamp.
                boolean eos = false;
                boolean eosQueued = false;
                boolean outputEos = false;
                long lastPts = 0L;

                MediaCodec.BufferInfo outputBufferInfo = new MediaCodec.BufferInfo();
                // The loop ends once the encoder reports end of stream after the end marker, or
                // when the shared cancel flag is set. A set flag also stops the decode and video
                // threads.
                while (!outputEos && (this.mediaInfo.cancelFlag == null || !this.mediaInfo.cancelFlag.get())) {
                    // take() blocks until the decode thread supplies a frame. Once eos is set, the
                    // loop stops taking and only drains the encoder.
                    VoiceChanger.AudioFrameData audioFrame = eos ? null : this.mediaInfo.frameQueue.take();
                    // An AudioFrameData with null fields is the end marker. The decode thread puts
                    // it on completion or failure, and releaseResources puts it too.
                    if (audioFrame == null || audioFrame.bufferInfo == null || audioFrame.data == null) {
                        eos = true;
                    }

                    if (!eos) {
                        int inputBufIndex = this.mediaInfo.encoder.dequeueInputBuffer(500000L);
                        if (inputBufIndex < 0) {
                            this.mediaInfo.encoder.flush();
                            continue;
                        }
                        ByteBuffer inputBuffer = this.mediaInfo.encoder.getInputBuffer(inputBufIndex);
                        inputBuffer.clear();
                        // The limit is set before put, so the buffer takes exactly the frame's
                        // bytes. A frame larger than the buffer's capacity throws here and ends
                        // the thread through the catch, which marks the job as failed.
                        inputBuffer.limit(audioFrame.data.length);
                        inputBuffer.put(audioFrame.data);
                        // The end-of-stream bit is masked off real frames, so the encoder ends
                        // only on the explicit empty buffer queued after the marker, behind every
                        // pending frame.
                        this.mediaInfo.encoder.queueInputBuffer(
                                inputBufIndex, 0, audioFrame.data.length, audioFrame.bufferInfo.presentationTimeUs, audioFrame.bufferInfo.flags & ~MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        lastPts = audioFrame.bufferInfo.presentationTimeUs;
                    } else if (!eosQueued) {
                        // If no input buffer frees up within 0.5 s, eosQueued stays false and the
                        // next pass tries again while still draining output.
                        int eosIndex = this.mediaInfo.encoder.dequeueInputBuffer(500000L);
                        if (eosIndex >= 0) {
                            this.mediaInfo.encoder.queueInputBuffer(eosIndex, 0, 0, lastPts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            eosQueued = true;
                        }
                    }

                    // Output is polled without waiting, so feeding input and draining output take
                    // turns within one loop.
                    int outputBufIndex = this.mediaInfo.encoder.dequeueOutputBuffer(outputBufferInfo, 0L);
                    // Buffers-changed and try-again go back to the top of the loop, and
                    // format-changed falls through to set up the muxer. Only non-negative indexes
                    // are drained and written.
                    if (outputBufIndex != MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        if (outputBufIndex != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            if (outputBufIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                                // The inner loop drains every output buffer ready now, then
                                // continue goes back to feeding input.
                                for (; outputBufIndex >= 0;
                                     outputBufIndex = this.mediaInfo.encoder.dequeueOutputBuffer(outputBufferInfo, 0L)) {
                                    ByteBuffer outputBuffer = this.mediaInfo.encoder.getOutputBuffer(outputBufIndex);

                                    try {
                                        // The format-changed branch below, which MediaCodec
                                        // reports before the first encoded buffer, has already
                                        // started the muxer. A failed write is printed and that
                                        // buffer is skipped.
                                        this.mediaInfo.muxer.writeSampleData(this.mediaInfo.muxAudioTrack, outputBuffer, outputBufferInfo);
                                    } catch (Exception exception0) {
                                        exception0.printStackTrace();
                                    }

                                    if (this.mediaInfo.listener != null) {
                                        // Progress is the output timestamp as a percentage of the
                                        // audio duration; for example, 4500000 µs of a 9000000 µs
                                        // track gives 50.
                                        int progress = (int) ((float) outputBufferInfo.presentationTimeUs * 100.0F / (float) this.mediaInfo.audioDurationUs);
                                        // Only this thread writes audioProgress, so this check
                                        // keeps it from going down.
                                        if (this.mediaInfo.audioProgress.get() < progress) {
                                            this.mediaInfo.audioProgress.getAndSet(progress);
                                        }

                                        int combinedProgress;
                                        // With a video track, the reported figure is the mean of
                                        // both tracks; for example, audio 60 and video 40 give 50.
                                        // reportedProgress is shared with the video thread, so
                                        // onProgress fires only when the combined value rises.
                                        if (this.mediaInfo.videoTrackIndex >= 0) {
                                            combinedProgress = (this.mediaInfo.audioProgress.get() + this.mediaInfo.videoProgress.get()) / 2;
                                        } else {
                                            combinedProgress = this.mediaInfo.audioProgress.get();
                                        }

                                        if (combinedProgress > this.mediaInfo.reportedProgress.get()) {
                                            this.mediaInfo.reportedProgress.getAndSet(combinedProgress);

                                            try {
                                                this.mediaInfo.listener.onProgress(this.mediaInfo.sourcePath, this.mediaInfo.targetPath, combinedProgress);
                                            } catch (Exception exception1) {
                                                exception1.printStackTrace();
                                            }
                                        }
                                    }
                                    // The buffer is written and handed back to the codec before
                                    // the end flag is checked, so the final buffer is not lost.
                                    this.mediaInfo.encoder.releaseOutputBuffer(outputBufIndex, false);
                                    if ((outputBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                        outputEos = true;
                                        break;
                                    }
                                }
                            }
                            continue;
                        }

                        // The format-changed case reaches this point. The encoder's actual output
                        // format is what the muxer track is built from.
                        this.mediaInfo.outputFormat = this.mediaInfo.encoder.getOutputFormat();
                        if (this.mediaInfo.outputFormat == null) {
                            VoiceChanger.markAudioError(VoiceChanger.this, this.mediaInfo, new RuntimeException("audio output format exception"));
                            return;
                        }

                        // The audio track is added first, then the video track with its source
                        // format and the rotation hint, because MediaMuxer accepts tracks and the
                        // hint only before start.
                        this.mediaInfo.muxAudioTrack = this.mediaInfo.muxer.addTrack(this.mediaInfo.outputFormat);
                        if (this.mediaInfo.videoTrackIndex >= 0) {
                            this.mediaInfo.muxVideoTrack = this.mediaInfo.muxer.addTrack(this.mediaInfo.videoFormat);
                            this.mediaInfo.muxer.setOrientationHint(this.mediaInfo.rotationDegrees);
                        }

                        this.mediaInfo.muxer.start();
                        // The video thread starts only after muxer.start(), so its writes go to a
                        // started muxer. Without a video track, videoThread stays null, which
                        // finishAudioStage reads as having no video stage.
                        if (this.mediaInfo.videoTrackIndex >= 0) {
                            this.mediaInfo.videoThread = VoiceChanger.this.new VideoExtractAndMuxThread();
                            this.mediaInfo.videoThread.mediaInfo = this.mediaInfo;
                            this.mediaInfo.videoThread.start();
                        }
                    }
                }
            } catch (Exception exception) {
                // An exception marks the job as failed, and that sets cancelFlag so the decode and
                // video loops stop as well.
                exception.printStackTrace();
                VoiceChanger.markAudioError(VoiceChanger.this, this.mediaInfo, exception);
                return;
            } finally {
                // finishAudioStage runs on every exit from run(), including the early return and
                // the path through the catch.
                VoiceChanger.finishAudioStage(VoiceChanger.this, this.mediaInfo);
            }
        }
    }

    /**
     * This thread produces the frames: it reads compressed audio with its own extractor, decodes
     * it to PCM, pitch-shifts the selected time range and puts frames on frameQueue. It also
     * starts both codecs and the encode thread.
     */
    public class AudioExtractAndDecodeThread extends Thread {
        public VoiceChanger.MediaInfo mediaInfo;

        public void run() {
            try {
                // extractStarted tells finishVideoStage that an audio stage exists, so the video
                // thread does not finish the job while audio is still being produced.
                this.mediaInfo.extractStarted.getAndSet(true);
                this.mediaInfo.audioExtractor = new MediaExtractor();
                this.mediaInfo.audioExtractor.setDataSource(this.mediaInfo.sourcePath);
                this.mediaInfo.audioExtractor.selectTrack(this.mediaInfo.audioTrackIndex);
                // A failure starting either codec lands in the catch below while encodeThread is
                // still null, so the catch finishes the job itself.
                this.mediaInfo.encoder.start();
                this.mediaInfo.decoder.start();
                this.mediaInfo.encodeThread = VoiceChanger.this.new AudioEncodeAndMuxThread();
                this.mediaInfo.encodeThread.mediaInfo = this.mediaInfo;
                this.mediaInfo.encodeThread.start();
                // targetDatas is the reusable 65536-byte read buffer for transformer output,
                // allocated on first use.
                byte[] targetDatas = null;
                boolean eos = false;
                boolean outputEos = false;
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

                while (!outputEos && (this.mediaInfo.cancelFlag == null || !this.mediaInfo.cancelFlag.get())) {
                    // After the extractor is exhausted, no more input is dequeued and the loop
                    // only drains decoder output.
                    int inputBufferIndex = eos ? -1 : this.mediaInfo.decoder.dequeueInputBuffer(500000L);
                    if (inputBufferIndex < 0 && !eos) {
                        this.mediaInfo.decoder.flush();
                        continue;
                    }

                    ByteBuffer inputBuffer = eos ? null : this.mediaInfo.decoder.getInputBuffer(inputBufferIndex);
                    int sampleSize = eos ? 0 : this.mediaInfo.audioExtractor.readSampleData(inputBuffer, 0);
                    // A negative size means the extractor has no more samples, so the decoder
                    // receives an empty end-of-stream buffer and the loop then only drains output
                    // until the decoder reports end of stream.
                    if (sampleSize < 0) {
                        this.mediaInfo.decoder.queueInputBuffer(
                                inputBufferIndex, 0, 0, this.mediaInfo.audioExtractor.getSampleTime(), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        eos = true;
                    }

                    if (!eos) {
                        // Samples are queued with the extractor's own timestamp and flags, and
                        // advance() at the end of the pass moves to the next one.
                        long pts = this.mediaInfo.audioExtractor.getSampleTime();
                        this.mediaInfo.decoder.queueInputBuffer(
                                inputBufferIndex, 0, sampleSize, pts, this.mediaInfo.audioExtractor.getSampleFlags());
                    }

                    // As in the encode thread, output is polled without waiting. Buffers-changed,
                    // format-changed and try-again skip draining for this pass.
                    int outputBufIndex = this.mediaInfo.decoder.dequeueOutputBuffer(bufferInfo, 0L);
                    if (outputBufIndex != MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED && outputBufIndex != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED && outputBufIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                        for (; outputBufIndex >= 0;
                             outputBufIndex = this.mediaInfo.decoder.dequeueOutputBuffer(bufferInfo, 0L)) {
                            // The end flag is noted, but the buffer is still handled below, so a
                            // final buffer that carries data is not lost.
                            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                outputEos = true;
                            }
                            if (bufferInfo.size > 0) {
                                ByteBuffer outputBuffer = this.mediaInfo.decoder.getOutputBuffer(outputBufIndex);
                                // Position and limit select just the valid bytes for the copy, and
                                // the position is reset afterwards.
                                outputBuffer.position(bufferInfo.offset);
                                outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                                byte[] datas = new byte[bufferInfo.size];
                                outputBuffer.get(datas);
                                outputBuffer.position(bufferInfo.offset);
                                // Pitch is applied only when the decoder output is 16-bit PCM.
                                // Otherwise every buffer is passed through unchanged.
                                if (this.mediaInfo.pitch != 1.0F && this.mediaInfo.targetPcmEncoding == AudioFormat.ENCODING_PCM_16BIT) {
                                    // Inside the requested time range the pitch-shifted samples replace the original ones
                                    if (bufferInfo.presentationTimeUs >= this.mediaInfo.startTimeUs
                                            && bufferInfo.presentationTimeUs < this.mediaInfo.endTimeUs) {
                                        // The transformer is created on the first in-range buffer,
                                        // using the source rate and channel count, and reused for
                                        // the rest of the job.
                                        if (this.mediaInfo.transformer == null) {
                                            this.mediaInfo.transformer = new AudioTransformer(this.mediaInfo.sampleRate, this.mediaInfo.channelCount);
                                        }

                                        this.mediaInfo.transformer.setPitch(this.mediaInfo.pitch);
                                        this.mediaInfo.transformer.writeBytesToStream(datas, datas.length);

                                        int targetLength;
                                        // The loop reads until the transformer returns no more
                                        // bytes and queues each chunk as its own frame. A first
                                        // read of 0 or less queues nothing for this buffer.
                                        do {
                                            if (targetDatas == null) {
                                                targetDatas = new byte[65536];
                                            }

                                            targetLength = this.mediaInfo.transformer.readBytesFromStream(targetDatas, targetDatas.length);
                                            if (targetLength > 0) {
                                                byte[] targetData = new byte[targetLength];
                                                System.arraycopy(targetDatas, 0, targetData, 0, targetLength);
                                                MediaCodec.BufferInfo targetBufferInfo = new MediaCodec.BufferInfo();
                                                targetBufferInfo.offset = 0;
                                                targetBufferInfo.size = targetLength;
                                                targetBufferInfo.flags = bufferInfo.flags;
                                                // Shifted frames get running timestamps.
                                                // outputTimeUs advances by each chunk's playing
                                                // time, so frames stay back to back whatever length
                                                // the transformer returns.
                                                targetBufferInfo.presentationTimeUs = this.mediaInfo.outputTimeUs;
                                                // Duration is bytes divided by bytesPerSecond; for
                                                // example, 17640 bytes at 176400 bytes per second
                                                // adds 100000 µs.
                                                long costTime = (long)((float)targetLength / (float)this.mediaInfo.bytesPerSecond * 1000000.0F);
                                                this.mediaInfo.outputTimeUs += costTime;
                                                VoiceChanger.AudioFrameData audioFrame = new VoiceChanger.AudioFrameData();
                                                audioFrame.data = targetData;
                                                audioFrame.bufferInfo = targetBufferInfo;
                                                // put blocks while the 64-frame queue is full, which
                                                // paces decoding to encoding.
                                                this.mediaInfo.frameQueue.put(audioFrame);
                                            }
                                        } while (targetLength > 0);

                                        // In-range buffers are released here, and continue skips
                                        // the pass-through below, so the original samples of the
                                        // range are dropped.
                                        this.mediaInfo.decoder.releaseOutputBuffer(outputBufIndex, false);
                                        continue;
                                    }

                                    // Outside the range, transformer output still pending is
                                    // flushed and queued ahead of the original samples, so the
                                    // shifted tail comes first. The flush runs for every later
                                    // out-of-range buffer, and it is skipped once cancellation is
                                    // set.
                                    if (this.mediaInfo.transformer != null && (this.mediaInfo.cancelFlag == null || !this.mediaInfo.cancelFlag.get())) {
                                        this.mediaInfo.transformer.flushStream();

                                        int targetLength;
                                        do {
                                            if (targetDatas == null) {
                                                targetDatas = new byte[65536];
                                            }

                                            targetLength = this.mediaInfo.transformer.readBytesFromStream(targetDatas, targetDatas.length);
                                            if (targetLength > 0) {
                                                byte[] targetData = new byte[targetLength];
                                                System.arraycopy(targetDatas, 0, targetData, 0, targetLength);
                                                MediaCodec.BufferInfo targetBufferInfo = new MediaCodec.BufferInfo();
                                                targetBufferInfo.offset = 0;
                                                targetBufferInfo.size = targetLength;
                                                targetBufferInfo.flags = bufferInfo.flags;
                                                targetBufferInfo.presentationTimeUs = this.mediaInfo.outputTimeUs;
                                                long costTime = (long) ((float) targetLength / (float) this.mediaInfo.bytesPerSecond * 1000000.0F);
                                                this.mediaInfo.outputTimeUs += costTime;
                                                VoiceChanger.AudioFrameData audioFrame = new VoiceChanger.AudioFrameData();
                                                audioFrame.data = targetData;
                                                audioFrame.bufferInfo = targetBufferInfo;
                                                this.mediaInfo.frameQueue.put(audioFrame);
                                            }
                                        } while (targetLength > 0);
                                    }
                                }

                                // Out-of-range buffers pass through unchanged with their own
                                // timestamp. They are copied into a fresh BufferInfo because
                                // bufferInfo is reused on the next dequeue.
                                MediaCodec.BufferInfo audioBufferInfo = new MediaCodec.BufferInfo();
                                audioBufferInfo.offset = bufferInfo.offset;
                                audioBufferInfo.size = bufferInfo.size;
                                audioBufferInfo.flags = bufferInfo.flags;
                                audioBufferInfo.presentationTimeUs = bufferInfo.presentationTimeUs;
                                VoiceChanger.AudioFrameData audioFrame = new VoiceChanger.AudioFrameData();
                                audioFrame.data = datas;
                                audioFrame.bufferInfo = audioBufferInfo;
                                this.mediaInfo.frameQueue.put(audioFrame);
                                // outputTimeUs follows the pass-through timestamps, so shifted
                                // frames from a range that starts later continue from the last
                                // passed-through timestamp.
                                this.mediaInfo.outputTimeUs = audioBufferInfo.presentationTimeUs;
                                this.mediaInfo.decoder.releaseOutputBuffer(outputBufIndex, false);
                            } else {
                                // Empty buffers, such as a bare end-of-stream buffer, are just
                                // returned to the decoder.
                                this.mediaInfo.decoder.releaseOutputBuffer(outputBufIndex, false);
                            }
                        }
                    }

                    // The extractor advances only while input is still being fed.
                    if (!eos) {
                        this.mediaInfo.audioExtractor.advance();
                    }
                }

                // This end marker lets the encode thread queue end of stream. It is also put when
                // the loop stops because of cancellation.
                this.mediaInfo.frameQueue.put(new VoiceChanger.AudioFrameData());
            } catch (Exception exception) {
                // A failure marks the job as failed. The end marker is still queued, so an encode
                // thread blocked in take() wakes up and exits.
                exception.printStackTrace();

                VoiceChanger.markAudioError(VoiceChanger.this, this.mediaInfo, exception);

                try {
                    this.mediaInfo.frameQueue.put(new VoiceChanger.AudioFrameData());
                } catch (Exception exception1) {
                    exception1.printStackTrace();
                }

                // When the failure came before the encode thread started, nothing else reaches
                // finishAudioStage, so it runs here.
                if (this.mediaInfo.encodeThread == null) {
                    VoiceChanger.finishAudioStage(VoiceChanger.this, this.mediaInfo);
                }
            }

        }
    }
    /**
     * Per-job state shared by compose and the worker threads. compose fills the setup fields
     * before the decode thread starts, and the atomic fields and frameQueue carry the signals
     * between threads.
     */
    public class MediaInfo
    {
        /**
         * Failure reason read by getError. The error helpers append one file, class, method and
         * line entry per stack frame.
         */
        public String errorMessage;

        public VoiceChanger.OnComposerStateListener listener;

        public String sourcePath;
        public String targetPath;
        public long startTimeMillis;
        /**
         * -1 marks an unset time. Before any thread starts, compose sets startTimeUs to 0 or more
         * and resolves a negative endTimeUs to the total duration.
         */
        public long startTimeUs = -1L;
        public long endTimeUs = -1L;
        public float pitch = 1.0f;
        public VoiceChanger.EComposeQualityType quality;
        /**
         * When the caller supplies this flag, the caller can stop the job with it, and the error
         * helpers set the same object. When it is null, the helpers install a new flag.
         */
        public AtomicBoolean cancelFlag;
        public long totalDurationUs;
        public MediaExtractor videoExtractor;
        public int rotationDegrees;
        public MediaFormat videoFormat;
        public long videoDurationUs;
        /**
         * videoProgress and audioProgress are percentages of each track's duration, and
         * reportedProgress is the last combined value passed to onProgress.
         */
        public AtomicInteger videoProgress = new AtomicInteger(0);
        public int videoTrackIndex = -1;
        public int muxVideoTrack = -1;
        public MediaMuxer muxer;
        /**
         * finished marks the video stage as done, inputFinished marks the audio stage as done, and
         * completed is claimed by whichever stage performs the final release and listener call.
         */
        public AtomicBoolean finished = new AtomicBoolean(false);
        public AtomicBoolean completed = new AtomicBoolean(false);
        public AtomicInteger reportedProgress = new AtomicInteger();
        public MediaExtractor audioExtractor;
        public MediaFormat audioFormat;
        public long audioDurationUs;
        public int pcmEncoding;
        public int channelCount;
        public int sampleRate;
        public int sourceBitrate;
        public int targetPcmEncoding;
        public int targetChannelCount;
        public int targetSampleRate;
        public int targetBitrate;
        /**
         * bytesPerSecond is the PCM byte rate that turns transformer output lengths into
         * durations, and outputTimeUs is the running timestamp for those frames.
         */
        public long bytesPerSecond;
        public long outputTimeUs;
        public AtomicInteger audioProgress = new AtomicInteger(0);
        /**
         * -1 means no track of that kind. compose also resets audioTrackIndex to -1 when the audio
         * codecs could not be set up.
         */
        public int audioTrackIndex = -1;
        public MediaCodec encoder;
        public MediaCodec decoder;
        /**
         * The encode thread fills both muxer track indexes when it starts the muxer.
         */
        public int muxAudioTrack = -1;
        public MediaFormat outputFormat;
        /**
         * The queue is bounded to 64 frames, so put() in the decode thread blocks when the encoder
         * falls behind.
         */
        public LinkedBlockingDeque<AudioFrameData> frameQueue = new LinkedBlockingDeque(64);
        public AudioTransformer transformer;
        public AudioExtractAndDecodeThread decodeThread;
        public AudioEncodeAndMuxThread encodeThread;
        public AtomicBoolean extractStarted = new AtomicBoolean(false);
        public AtomicBoolean inputFinished = new AtomicBoolean(false);
        public VideoExtractAndMuxThread videoThread;
        public MediaInfo()
        {
            new ReentrantLock();
        }
    }

    //回调接口设置
    public interface OnComposerStateListener
    {
        /**
         * pathkey is the source path, which is also the key for getError.
         */
        void onProgress(String pathkey, String targetPath, int progress);
        void onInterrupt(String pathkey, String targetPath);
        void onFinish(String pathkey, String outpathkey, long costTimeMillis);
    }
    /**
     * Appends only the stack frames to errorMessage, not the exception's message. It then raises
     * the cancel flag so every loop in the job stops and marks the audio stage as done; releasing
     * is left to finishAudioStage.
     */
    public static void markAudioError(VoiceChanger transcoder, VoiceChanger.MediaInfo info, Exception exception) {
        if (info != null) {
            if (exception != null) {
                StackTraceElement[] elements = exception.getStackTrace();
                if (elements != null) {
                    if (info.errorMessage == null) {
                        info.errorMessage = "";
                    }

                    int length = elements.length;

                    for(int index = 0; index < length; ++index) {
                        StackTraceElement e = elements[index];
                        info.errorMessage = info.errorMessage + e.getFileName() + "\n";
                        info.errorMessage = info.errorMessage + e.getClassName() + "\n";
                        info.errorMessage = info.errorMessage + e.getMethodName() + "\n";
                        info.errorMessage = info.errorMessage + e.getLineNumber() + "\n";
                    }
                }
            }

            // When the caller passed no flag, a new flag set to true is installed. The loops see
            // it because they read the field again on each pass.
            if (info.cancelFlag != null) {
                info.cancelFlag.getAndSet(true);
            } else {
                info.cancelFlag = new AtomicBoolean(true);
            }

            info.inputFinished.getAndSet(true);
        }

    }
    /**
     * Works like markAudioError, except that it sets finished, the done flag of the video stage.
     */
    public static void markVideoError(VoiceChanger transcoder, VoiceChanger.MediaInfo info, Exception exception) {
        if (info != null) {
            if (exception != null) {
                StackTraceElement[] elements = exception.getStackTrace();
                if (elements != null) {
                    if (info.errorMessage == null) {
                        info.errorMessage = "";
                    }

                    int length = elements.length;

                    for(int index = 0; index < length; ++index) {
                        StackTraceElement e = elements[index];
                        info.errorMessage = info.errorMessage + e.getFileName() + "\n";
                        info.errorMessage = info.errorMessage + e.getClassName() + "\n";
                        info.errorMessage = info.errorMessage + e.getMethodName() + "\n";
                        info.errorMessage = info.errorMessage + e.getLineNumber() + "\n";
                    }
                }
            }

            if (info.cancelFlag != null) {
                info.cancelFlag.getAndSet(true);
            } else {
                info.cancelFlag = new AtomicBoolean(true);
            }

            info.finished.getAndSet(true);
        }
    }
    /**
     * Called from the encode thread's finally, or from the decode thread when the encode thread
     * never started. It sets inputFinished first, so a video stage finishing later sees the audio
     * stage as done.
     */
    public static void finishAudioStage(VoiceChanger transcoder, VoiceChanger.MediaInfo info) {
        if (info != null) {
            info.inputFinished.getAndSet(true);
            // The audio stage finishes the job only after the video stage has set finished, or
            // when no video thread was started, and
            // the getAndSet on completed makes the release, file deletion and listener call happen
            // at most once even when both stages reach this point together.
            if ((info.finished.get() || info.videoThread == null) && !info.completed.getAndSet(true)) {
                // Resources are released first, so the muxer is stopped and the file closed before
                // onFinish is called.
                transcoder.releaseResources(info);
                // A cancelled or failed job deletes its partial output, and the listener gets
                // onInterrupt instead of onFinish. Callers can tell caller cancellation from
                // failure only through getError.
                if (info.cancelFlag != null && info.cancelFlag.get()) {
                    File temp = new File(info.targetPath);
                    temp.delete();
                }

                if (info.listener != null) {
                    if (info.cancelFlag != null && info.cancelFlag.get()) {
                        info.listener.onInterrupt(info.sourcePath, info.targetPath);
                    } else {
                        // Elapsed time runs from the moment compose registered the job.
                        info.listener.onFinish(info.sourcePath, info.targetPath, System.currentTimeMillis() -info.startTimeMillis);
                    }
                }
            }
        }

    }
    /**
     * Called from the video thread's finally. It marks the video stage as done, then returns
     * without finishing if the audio stage has started and not ended. Otherwise it claims
     * completed and does the same release, deletion and listener call as finishAudioStage.
     */
    public static void finishVideoStage(VoiceChanger transcoder, VoiceChanger.MediaInfo info) {
        if (info != null) {
            info.finished.getAndSet(true);
            // The order matters: completed is claimed only when audio is not still running, so the
            // audio stage can still claim it later.
            if ((info.extractStarted.get() && !info.inputFinished.get()) || info.completed.getAndSet(true)) {
                return;
            }
            transcoder.releaseResources(info);
            if (info.cancelFlag != null && info.cancelFlag.get()) {
                File temp = new File(info.targetPath);
                temp.delete();
            }

            if (info.listener != null) {
                if (info.cancelFlag != null && info.cancelFlag.get()) {
                    info.listener.onInterrupt(info.sourcePath, info.targetPath);
                } else {
                    info.listener.onFinish(info.sourcePath, info.targetPath, System.currentTimeMillis() - info.startTimeMillis);
                }
            }
        }

    }
    /**
     * Releases everything the job opened, each in its own try so that one failure does not stop
     * the rest. Each field is set to null after a successful release, so a repeated call skips it.
     */
    public final void releaseResources(VoiceChanger.MediaInfo info) {
        if (info != null) {
            if (info.videoExtractor != null) {
                try {
                    info.videoExtractor.release();
                    info.videoExtractor = null;
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }

            if (info.audioExtractor != null) {
                try {
                    info.audioExtractor.release();
                    info.audioExtractor = null;
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }

            // The queue is emptied and an end marker is put, so a consumer blocked in take() wakes
            // up. Clearing first leaves room in the 64-frame queue.
            if (info.frameQueue != null) {
                try {
                    info.frameQueue.clear();
                    info.frameQueue.put(new VoiceChanger.AudioFrameData());
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }

            // Decoder and encoder are stopped and released before the muxer is finalised.
            if (info.decoder != null) {
                try {
                    info.decoder.stop();
                    info.decoder.release();
                    info.decoder = null;
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }

            if (info.encoder != null) {
                try {
                    info.encoder.stop();
                    info.encoder.release();
                    info.encoder = null;
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }

            // stop() finalises the MPEG-4 file and release() then frees the muxer.
            if (info.muxer != null) {
                try {
                    info.muxer.stop();
                    info.muxer.release();
                    info.muxer = null;
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }

        }
    }
    /**
     * Copies the video track sample by sample from its own extractor into the started muxer
     * without re-encoding, and reports progress alongside the audio thread.
     */
    public class VideoExtractAndMuxThread extends Thread {
        public VoiceChanger.MediaInfo mediaInfo;

        public void run() {
            try {
                this.mediaInfo.videoExtractor = new MediaExtractor();
                this.mediaInfo.videoExtractor.setDataSource(this.mediaInfo.sourcePath);
                this.mediaInfo.videoExtractor.selectTrack(this.mediaInfo.videoTrackIndex);
                // One 4194304-byte direct buffer is reused for every sample. A sample larger than
                // that makes readSampleData throw, which ends the thread through the catch.
                ByteBuffer inputBuffer = ByteBuffer.allocateDirect(4194304).order(ByteOrder.nativeOrder());

                while (this.mediaInfo.cancelFlag == null || !this.mediaInfo.cancelFlag.get()) {
                    int sampleSize = this.mediaInfo.videoExtractor.readSampleData(inputBuffer, 0);
                    // At the end of the track, run() returns and the finally then calls
                    // finishVideoStage.
                    if (sampleSize < 0) {
                        return;
                    }

                    // Each sample keeps its extractor timestamp and flags, so key frames and
                    // timing carry over to the output.
                    MediaCodec.BufferInfo outputBufferInfo = new MediaCodec.BufferInfo();
                    outputBufferInfo.offset = 0;
                    outputBufferInfo.size = sampleSize;
                    outputBufferInfo.flags = this.mediaInfo.videoExtractor.getSampleFlags();
                    outputBufferInfo.presentationTimeUs = this.mediaInfo.videoExtractor.getSampleTime();

                    try {
                        this.mediaInfo.muxer.writeSampleData(this.mediaInfo.muxVideoTrack, inputBuffer, outputBufferInfo);
                    } catch (Exception exception0) {
                        exception0.printStackTrace();
                    }

                    if (this.mediaInfo.listener != null) {
                        // The same percentage as for audio, but over videoDurationUs; for example,
                        // a sample at 3000000 µs of 12000000 µs gives 25.
                        int progress = (int) ((float) outputBufferInfo.presentationTimeUs * 100.0F / (float) this.mediaInfo.videoDurationUs);
                        if (this.mediaInfo.videoProgress.get() < progress) {
                            this.mediaInfo.videoProgress.getAndSet(progress);
                        }

                        int combinedProgress;
                        if (this.mediaInfo.audioTrackIndex >= 0) {
                            combinedProgress = (this.mediaInfo.audioProgress.get() + this.mediaInfo.videoProgress.get()) / 2;
                        } else {
                            combinedProgress = this.mediaInfo.videoProgress.get();
                        }

                        if (combinedProgress > this.mediaInfo.reportedProgress.get()) {
                            this.mediaInfo.reportedProgress.getAndSet(combinedProgress);

                            try {
                                this.mediaInfo.listener.onProgress(this.mediaInfo.sourcePath, this.mediaInfo.targetPath, combinedProgress);
                            } catch (Exception exception1) {
                                exception1.printStackTrace();
                            }
                        }
                    }
                    // advance() moves to the next sample. The loop checks cancelFlag on each pass,
                    // so a failure on the audio side stops the copying.
                    this.mediaInfo.videoExtractor.advance();
                }

                return;
            } catch (Exception exception) {
                exception.printStackTrace();
                VoiceChanger.markVideoError(VoiceChanger.this, this.mediaInfo, exception);
                return;
            } finally {
                // finishVideoStage runs on every exit, including the normal end of the track.
                VoiceChanger.finishVideoStage(VoiceChanger.this, this.mediaInfo);
            }
        }
    }
    /**
     * One PCM chunk with its own BufferInfo. Null fields mark the end of the stream.
     */
    public class AudioFrameData {
        public byte[] data;
        public MediaCodec.BufferInfo bufferInfo;
    }
    /**
     * Quality requested by the caller. compose stores it in MediaInfo and replaces null with
     * EQualityNormal.
     */
    public enum EComposeQualityType
    {
        EQualityLow,
        EQualityNormal,
        EQualityHigh;
    }
    /**
     * The map is keyed by source path, and this class never removes entries, so finished jobs stay
     * reachable for getError.
     */
    public ConcurrentHashMap<String, MediaInfo> mediaInfos = new ConcurrentHashMap();
}
