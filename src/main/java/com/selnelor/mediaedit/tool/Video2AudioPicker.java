/*
 * Extracts one audio track from a media file over a time window and re-encodes it as an MP3 file.
 * extractAudio checks the arguments, picks the track, configures a MediaCodec decoder and an
 * MP3Encoder on the calling thread, then starts a decode thread. That thread feeds the codec from
 * its own MediaExtractor and puts copies of each decoded PCM buffer into a bounded per-job queue.
 * An encode thread takes those copies, encodes them, writes them to the target and reports
 * progress. An AudioFrameData with no data marks the end of the queue; after that the encode
 * thread releases the job's resources, and the final callback, onFinish or onInterrupt, runs on
 * the main looper depending on the shared cancel flag.
 */
package com.selnelor.mediaedit.tool;

import android.media.MediaCodec;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.vellatro.mediaeditbase.jni.MP3Encoder;
import com.vellatro.mediaeditbase.util.ByteUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;

public class Video2AudioPicker {
    /**
     * Per-job state. It is written on the calling thread, then shared by the decode thread, the
     * encode thread and the main-looper handler that delivers the final callback.
     */
    public class MediaInfo {
        /**
         * Wall-clock milliseconds at job start; onFinish reports the time elapsed since this
         * value.
         */
        public long startTime;

        public String sourcePath;
        public String targetPath;
        /**
         * Window in microseconds; extractAudio clamps startUs to at least 0 and sets endUs to the
         * track duration when it is negative or past the end.
         */
        public long startUs = -1;
        public long endUs = -1;

        /**
         * Checked by both worker loops; null means not cancellable until markFailed installs a
         * flag.
         */
        public AtomicBoolean cancelled;
        public OnComposerStateListener listener;
        /**
         * Index of the chosen audio track in the source, or -1 when no usable track or decoder was
         * found.
         */
        public int trackIndex = -1;
        public MediaExtractor extractor;
        public FileOutputStream outputStream;
        public MediaFormat audioFormat;
        public long durationUs;
        public MediaCodec codec;
        public int channelCount;
        public int sampleRate;
        public int bitrate;
        public MP3Encoder encoder;
        /**
         * Highest percent reported so far, so onProgress fires only when the value rises.
         */
        public int lastProgress;

        public AudioExtractAndDecodeThread extractThread;
        public AudioEncodeAndMuxThread encodeThread;

        // 数据队列
        public LinkedBlockingDeque<AudioFrameData> frameQueue = new LinkedBlockingDeque<>(64);

        public String error;
    }

    /**
     * A frame with both fields set carries one decoded PCM buffer; a frame with both left null is
     * the end marker.
     */
    public class AudioFrameData {
        public byte[] data;
        public MediaCodec.BufferInfo bufferInfo;
    }

    /**
     * Keyed by source path, so a new job on the same source replaces the earlier entry that
     * getError reads.
     */
    public ConcurrentHashMap<String, MediaInfo> mediaInfos = new ConcurrentHashMap<>();

    /**
     * releaseResources delivers onFinish and onInterrupt on the main looper; onProgress is called
     * directly on the encode thread.
     */
    public interface OnComposerStateListener {
        void onFinish(String sourcePath, String targetPath, long costTimeMillis);

        void onInterrupt(String sourcePath, String targetPath);

        void onProgress(String sourcePath, String targetPath, int percent);
    }

    /**
     * Decodes the selected track into PCM frames for the encode thread, always ending the queue
     * with an end marker, on success and on failure alike.
     */
    public class AudioExtractAndDecodeThread extends Thread {
        public MediaInfo info;

        @Override
        public void run() {
            try {
                boolean over = false;
                boolean outputDone = false;
                info.extractor = new MediaExtractor();
                info.extractor.setDataSource(info.sourcePath);
                info.extractor.selectTrack(info.trackIndex);

                // The codec was configured by extractAudio; it is started here because this thread
                // drives it.
                info.codec.start();

                // 启动数据处理线程
                info.encodeThread = new AudioEncodeAndMuxThread();
                info.encodeThread.info = info;
                info.encodeThread.start();

                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                if (info.startUs > 0) {
                    // SEEK_TO_CLOSEST_SYNC can land before startUs, so early frames may have times
                    // below startUs; their progress is negative and is never reported.
                    info.extractor.seekTo(info.startUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                }
                while (!outputDone && (info.cancelled == null || !info.cancelled.get())) {
                    // Waits up to 0.5 s for an input buffer; once input is over, it skips input
                    // and only polls the output side until the end-of-stream buffer comes out.
                    int inputIndex = over ? -1 : info.codec.dequeueInputBuffer(500000);
                    if (inputIndex >= 0) {
                        ByteBuffer inputBuffer = info.codec.getInputBuffer(inputIndex);
                        int sampleSize = info.extractor.readSampleData(inputBuffer, 0);

                        if (sampleSize < 0) {
                            over = true;

                            info.codec.queueInputBuffer(inputIndex, 0, 0, 0,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        }

                        if (!over) {
                            long sampleTime = info.extractor.getSampleTime();

                            // The first sample at or after endUs is not decoded; an end-of-stream
                            // flag carrying its timestamp ends the input instead.
                            if (sampleTime >= info.endUs) {
                                over = true;

                                info.codec.queueInputBuffer(inputIndex, 0, 0, sampleTime,
                                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            } else {
                                info.codec.queueInputBuffer(inputIndex, 0, sampleSize, sampleTime,
                                        info.extractor.getSampleFlags());
                            }
                        }
                    }

                    // A zero timeout means this poll returns right away; the info codes below only
                    // skip draining for this pass.
                    int status = info.codec.dequeueOutputBuffer(bufferInfo, 0);
                    if (status != MediaCodec.INFO_TRY_AGAIN_LATER
                            && status != MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED
                            && status != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // Drains every output buffer that is ready now and stops at the first
                        // negative status from the codec.
                        while (status >= 0) {
                            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                // Set before the size check so that an empty end-of-stream buffer
                                // still ends the loop.
                                outputDone = true;
                            }
                            if (bufferInfo.size <= 0) {
                                info.codec.releaseOutputBuffer(status, false);

                                status = info.codec.dequeueOutputBuffer(bufferInfo, 0);
                                continue;
                            }

                            ByteBuffer buffer = info.codec.getOutputBuffer(status);

                            ((Buffer) buffer).position(bufferInfo.offset);
                            ((Buffer) buffer).limit(bufferInfo.offset + bufferInfo.size);
                            // The PCM is copied because the codec reuses the buffer once it is
                            // released below.
                            byte[] pcm = new byte[bufferInfo.size];
                            buffer.get(pcm);
                            ((Buffer) buffer).position(bufferInfo.offset);

                            MediaCodec.BufferInfo frameBufferInfo = new MediaCodec.BufferInfo();
                            frameBufferInfo.offset = bufferInfo.offset;
                            frameBufferInfo.size = bufferInfo.size;
                            frameBufferInfo.flags = info.extractor.getSampleFlags();
                            frameBufferInfo.presentationTimeUs = bufferInfo.presentationTimeUs;

                            AudioFrameData frameData = new AudioFrameData();
                            frameData.data = pcm;
                            frameData.bufferInfo = frameBufferInfo;

                            // 放到待处理队列
                            info.frameQueue.put(frameData);

                            info.codec.releaseOutputBuffer(status, false);

                            status = info.codec.dequeueOutputBuffer(bufferInfo, 0);
                        }
                    }

                    // Advances only after a sample was queued; when no input buffer was free, the
                    // same sample is read again on the next pass.
                    if (!over && inputIndex >= 0) {
                        info.extractor.advance();
                    }
                }

                // End marker: the encode thread flushes the encoder and stops when it takes this
                // frame.
                AudioFrameData frameData = new AudioFrameData();
                info.frameQueue.put(frameData);
            } catch (Exception e) {
                e.printStackTrace();

                // Sets the cancel flag, so the encode loop stops and the final callback becomes
                // onInterrupt.
                markFailed(Video2AudioPicker.this, info, e);

                try {
                    // The marker lets the encode thread's take and its drain in finally return
                    // instead of waiting forever.
                    AudioFrameData frameData = new AudioFrameData();
                    info.frameQueue.put(frameData);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }

                // If the failure came before the encode thread was created, nothing else would
                // release the job's resources.
                if (info.encodeThread == null) {
                    releaseResources(Video2AudioPicker.this, info);
                }
            }
        }
    }

    /**
     * Encodes queued PCM into MP3, writes it to the target and reports progress; it also owns the
     * final release of the job.
     */
    public class AudioEncodeAndMuxThread extends Thread {
        public MediaInfo info;

        @Override
        public void run() {
            boolean over = false;
            try {
                byte[] mp3Buffer = null;
                // Cancellation is seen only between frames, because take blocks until a frame
                // arrives.
                while (!over && (info.cancelled == null || !info.cancelled.get())) {
                    AudioFrameData frameData = info.frameQueue.take();
                    if (frameData == null || frameData.bufferInfo == null || frameData.data == null) {
                        over = true;
                    }

                    if (over) {
                        if (mp3Buffer == null) {
                            // One 64 KiB output buffer is allocated lazily and reused for every
                            // encode and for the flush.
                            mp3Buffer = new byte[65536];
                        }

                        // Flushing writes whatever MP3 data the encoder still holds. A cancelled
                        // run leaves the loop without reaching this point.
                        int mp3Size = info.encoder.flush(mp3Buffer);
                        if (mp3Size > 0) {
                            info.outputStream.write(mp3Buffer, 0, mp3Size);
                        }

                        break;
                    }

                    // Assumes 16-bit PCM and passes the total count of shorts in the buffer.
                    short[] pcmShorts = ByteUtil.bytesToShorts(frameData.data);
                    if (mp3Buffer == null) {
                        mp3Buffer = new byte[65536];
                    }
                    int mp3Size = info.encoder.encode(pcmShorts, mp3Buffer, pcmShorts.length);
                    if (mp3Size > 0) {
                        info.outputStream.write(mp3Buffer, 0, mp3Size);
                    }

                    if (info.listener != null) {
                        long duration = info.endUs - info.startUs;
                        long currentPercent = frameData.bufferInfo.presentationTimeUs - info.startUs;
                        // Example: startUs 1,000,000, endUs 11,000,000 and a frame at 6,000,000
                        // give 5,000,000 / 10,000,000 = 0.5, reported as 50. extractAudio keeps
                        // the divisor at 500,000 or more.
                        float progressBase = (float)currentPercent / (float)duration;
                        int progress = (int)(progressBase * 100);
                        if (info.lastProgress < progress) {
                            info.lastProgress = progress;
                            // Listener exceptions are caught here so that a failing callback does
                            // not stop encoding.
                            try {
                                info.listener.onProgress(info.sourcePath, info.targetPath, progress);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();

                // Flipping the cancel flag makes the decode loop stop producing frames.
                markFailed(Video2AudioPicker.this, info, e);
            } finally {
                // Frames are taken until the decode thread's end marker, so that thread no longer
                // uses the codec or extractor.
                while (!over) {
                    try {
                        // Taking frames also unblocks a decode thread stuck on put into a full
                        // queue.
                        AudioFrameData frameData = info.frameQueue.take();
                        over = frameData.bufferInfo == null || frameData.data == null;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // When interrupted, the drain gives up and the release below still runs.
                        break;
                    }
                }
                releaseResources(Video2AudioPicker.this, info);
            }
        }
    }

    /**
     * Appends the file, class, method and line of each stack frame to info.error (without the
     * exception message), then sets the cancel flag. The flag may be the caller's own
     * AtomicBoolean, so the caller sees the job as cancelled.
     */
    public static void markFailed(Video2AudioPicker picker, MediaInfo info, Exception e) {
        if (info == null) {
            return;
        }

        if (e != null) {
            StackTraceElement[] stack = e.getStackTrace();
            if (stack != null) {
                if (info.error == null) {
                    info.error = "";
                }

                for (StackTraceElement element : stack) {
                    info.error += element.getFileName() + "\n";
                    info.error += element.getClassName() + "\n";
                    info.error += element.getMethodName() + "\n";
                    info.error += element.getLineNumber() + "\n";
                }
            }
        }

        if (info.cancelled != null) {
            info.cancelled.getAndSet(true);
        } else {
            info.cancelled = new AtomicBoolean(true);
        }
    }

    /**
     * Returns the last recorded error for the newest job on this source path, or null when there
     * is none or the path is null.
     */
    public String getError(String sourcePath) {
        if (sourcePath != null) {
            MediaInfo info = mediaInfos.get(sourcePath);

            if (info != null) {
                return info.error;
            }
        }

        return null;
    }

    /**
     * Releases the extractor, codec, encoder and output stream, so the target file is closed
     * before the final callback. It then posts that callback to a new Handler on the main looper.
     */
    public static void releaseResources(Video2AudioPicker picker, MediaInfo info) {
        if (info == null) {
            return;
        }

        if (info.extractor != null) {
            try {
                info.extractor.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (info.codec != null) {
            try {
                info.codec.stop();
                info.codec.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (info.encoder != null) {
            try {
                info.encoder.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (info.outputStream != null) {
            try {
                info.outputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (info.listener != null) {
            new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Only the message code posted below is handled; a cancelled or failed job
                    // removes its target before onInterrupt is called.
                    if (msg != null && msg.what == 0x6600) {
                        if (info.listener != null) {
                            if (info.cancelled != null && info.cancelled.get()) {
                                File file = new File(info.targetPath);
                                file.delete();

                                info.listener.onInterrupt(info.sourcePath, info.targetPath);
                            } else {
                                long endTime = System.currentTimeMillis();
                                // Time cost is wall-clock milliseconds measured from the startTime
                                // set by extractAudio.
                                info.listener.onFinish(info.sourcePath, info.targetPath, endTime - info.startTime);
                            }
                        }
                    }
                }
            }.sendEmptyMessage(0x6600);
        }
    }

    /**
     * Returns true only when the decode thread was started; the result then arrives through the
     * listener. It returns false on bad arguments, a missing source, no usable audio track or
     * decoder, an unknown duration, or a window shorter than 0.5 s, with the reason in getError
     * for failures after registration.
     */
    public final boolean extractAudio(String source, String target, long startTimeUs, long endTimeUs, AtomicBoolean cancelled, OnComposerStateListener listener) {
        if (source == null || target == null || listener == null) {
            return false;
        }

        if (source.equals(target)) {
            return false;
        }

        if (startTimeUs < 0) {
            startTimeUs = 0;
        }

        // A negative end means "to the end of the track", so it is checked later, once the
        // duration is known. Example: start 1,000,000 with end 1,400,000 fails because the end is
        // below 1,500,000.
        if (endTimeUs >= 0 && endTimeUs < startTimeUs + 500000L) {
            return false;
        }

        // 检查源文件
        File file = new File(source);
        if (!file.exists() || !file.isFile()) {
            return false;
        }

        MediaInfo info = new MediaInfo();
        // Registered before the remaining checks so that getError(source) can return the reason
        // for a later failure.
        mediaInfos.put(source, info);
        info.startTime = System.currentTimeMillis();

        info.sourcePath = source;
        info.targetPath = target;
        info.startUs = startTimeUs;
        info.endUs = endTimeUs;
        info.cancelled = cancelled;
        info.listener = listener;

        // 检查目标文件
        try {
            File targetFile = new File(target);
            if (!targetFile.getParentFile().exists() || !targetFile.getParentFile().isDirectory()) {
                // 目标文件夹不存在，创建目标文件夹
                if (!targetFile.getParentFile().mkdirs()) {
                    info.error = "Target directory create failed!\n" + targetFile.getParentFile().getPath();
                    return false;
                }
            }
            // Creates or truncates the target, which is why the later failure paths delete it.
            info.outputStream = new FileOutputStream(info.targetPath);
        } catch (Exception e) {
            e.printStackTrace();

            String error = e.getLocalizedMessage() + "\n";
            StackTraceElement[] trace = e.getStackTrace();
            if (trace != null) {
                for (StackTraceElement element : trace) {
                    error += element.getFileName() + "\n";
                    error += element.getClassName() + "\n";
                    error += element.getMethodName() + "\n";
                    error += element.getLineNumber() + "\n";
                }
            }
            info.error = error;
        }
        // Covers both the mkdirs failure and an exception from the block above.
        if (info.outputStream == null) {
            return false;
        }

        MediaExtractor extractor = null;
        try {
            // This extractor only probes the tracks and is released in finally; the decode thread
            // opens its own.
            extractor = new MediaExtractor();
            extractor.setDataSource(info.sourcePath);

            int count = extractor.getTrackCount();
            if (count <= 0) {
                File output = new File(info.targetPath);
                output.delete();

                return false;
            }
            // The loop has no break, so when the source has several audio tracks the last one is
            // used.
            for (int i = 0; i < count; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("audio/")) {
                    info.trackIndex = i;
                    info.audioFormat = format;
                    if (format.containsKey(MediaFormat.KEY_DURATION)) {
                        info.durationUs = format.getLong(MediaFormat.KEY_DURATION);
                    }
                    if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                        info.channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    }
                    if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                        info.sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    }
                    if (format.containsKey(MediaFormat.KEY_BIT_RATE)) {
                        info.bitrate = format.getInteger(MediaFormat.KEY_BIT_RATE);
                    }
                }
            }
            // Fallbacks when the format omits these keys: 96000 bit rate, mono and 44100 Hz.
            if (info.bitrate == 0) {
                info.bitrate = 96000;
            }
            if (info.channelCount <= 0) {
                info.channelCount = 1;
            }
            if (info.sampleRate <= 0) {
                info.sampleRate = 44100;
            }

            // The duration must be known; it bounds the window and is the base for the progress
            // figures.
            if (info.trackIndex < 0 || info.audioFormat == null || info.durationUs <= 0) {
                File output = new File(info.targetPath);
                output.delete();

                return false;
            }

            String codecName = new MediaCodecList(MediaCodecList.REGULAR_CODECS).findDecoderForFormat(info.audioFormat);
            if (codecName != null) {
                info.codec = MediaCodec.createByCodecName(codecName);
                info.codec.configure(info.audioFormat, null, null, 0);
                info.encoder = new MP3Encoder();
                // The encoder uses the track's sample rate, channel count and bit rate, or the
                // fallbacks above.
                info.encoder.init(info.sampleRate, info.channelCount, info.bitrate, 5);
            } else {
                // no decoder: the missing track is reported below
                info.trackIndex = -1;
                info.audioFormat = null;

                if (info.codec != null) {
                    try {
                        info.codec.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (info.encoder != null) {
                    try {
                        info.encoder.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

            if (info.codec != null) {
                try {
                    info.codec.release();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            if (info.encoder != null) {
                try {
                    info.encoder.close();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }

            File output = new File(info.targetPath);
            output.delete();

            String error = e.getLocalizedMessage() + "\n";
            StackTraceElement[] trace = e.getStackTrace();
            if (trace != null) {
                for (StackTraceElement element : trace) {
                    error += element.getFileName() + "\n";
                    error += element.getClassName() + "\n";
                    error += element.getMethodName() + "\n";
                    error += element.getLineNumber() + "\n";
                }
            }
            info.error = error;

            return false;
        } finally {
            // Runs on every path, including the early returns above.
            if (extractor != null) {
                try {
                    extractor.release();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }

        // Example: with endTimeUs -1 and a 30,000,000 µs track, endUs becomes 30,000,000.
        if (info.endUs < 0 || info.endUs > info.durationUs) {
            info.endUs = info.durationUs;
        }

        // Checked again because the earlier check skipped a negative end and could not see the
        // duration. Example: start 29,800,000 on a 30,000,000 track leaves 200,000 and fails.
        if (info.endUs - info.startUs < 500000L) {
            if (info.codec != null) {
                try {
                    info.codec.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (info.encoder != null) {
                try {
                    info.encoder.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            File output = new File(info.targetPath);
            output.delete();

            info.error = "Target time range should not shorter than 0.5 second!";
            return false;
        }

        if (info.trackIndex >= 0) {
            // Clears any message left by an earlier attempt now that the job is starting.
            info.error = null;
            AudioExtractAndDecodeThread extractThread = new AudioExtractAndDecodeThread();
            info.extractThread = extractThread;
            extractThread.info = info;
            extractThread.start();

            return true;
        } else {
            if (info.codec != null) {
                try {
                    info.codec.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (info.encoder != null) {
                try {
                    info.encoder.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            File output = new File(info.targetPath);
            output.delete();

            info.error = "Source file not exists valid audio track!";
            return false;
        }
    }

    /**
     * Same contract and return value as extractAudio.
     */
    public boolean start(String source, String target, long startTime, long endTime, AtomicBoolean cancelled, OnComposerStateListener listener) {
        return extractAudio(source, target, startTime, endTime, cancelled, listener);
    }
}
