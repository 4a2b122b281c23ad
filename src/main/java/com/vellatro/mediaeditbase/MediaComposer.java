/*
 * Holds the probe and track types of a media composer and the steps that end a compose run.
 * getMediaInfo opens a file with MediaExtractor and collects per-track audio and video info.
 * finishCompose and cancelCompose each set one flag of a ComposeContext. Unless the other pipeline
 * side still looks active, each then calls releaseResources, deletes the output on cancel and
 * reports to the state listener. recordComposeError and recordCancelError set cancelled, so a
 * later finish or cancel deletes the output and reports an interrupt. releaseResources waits on
 * track and encoder latches, frees codecs, extractors, surface, muxer and streams, and resets the
 * shared flags so the context can be reused; updateMaxTimestamps derives the context's end times
 * from the tracks' endTime values.
 */
package com.vellatro.mediaeditbase;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.vellatro.mediaeditbase.jni.AudioResampler;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The static helpers take the composer and a ComposeContext explicitly. The nested track classes
 * are inner classes, so each track instance is tied to an enclosing MediaComposer.
 */
public class MediaComposer {
    
    /**
     * Result of getMediaInfo. duration is the largest KEY_DURATION among the audio and video
     * tracks, and each list stays null until a track of that kind is found.
     */
    public static class MediaInfo {
        public long duration;
        public ArrayList<VideoInfo> videoInfoList;
        public ArrayList<AudioInfo> audioInfoList;
    }
    
    /**
     * Video track fields read from the track's MediaFormat; any key the format lacks leaves its
     * field at 0, and trackIndex is the extractor index of the track.
     */
    public static class VideoInfo {
        public int trackIndex;
        public MediaFormat mediaFormat;
        
        public int width;
        public int height;
        public float frameRate;
        public int rotateAngle;
        public int bitRate;
        public int iFrameInterval;
        
        public long duration;
    }
    
    /**
     * Audio counterpart of VideoInfo; fields whose keys are absent from the format stay 0.
     */
    public static class AudioInfo {
        public int trackIndex;
        public MediaFormat mediaFormat;
        
        public int channelCount;
        public int sampleRate;
        public int bitRate;
        public int pcmFormat;
        
        public long duration;
    }
    
    
    /**
     * State shared by every composed track. The private constructor means only code inside
     * MediaComposer can create or extend it.
     */
    public class BaseTrack {
        public int trackId;
        
        /**
         * -1 marks an unset time; updateMaxTimestamps starts its maximum at 0, so a track whose
         * endTime is still -1 never raises the computed end.
         */
        public long startTime = -1;
        public long endTime = -1;
        
        public float speed = 1.f;
        
        
        /**
         * Lifecycle flags; releaseResources sets all four back to false for each track so the
         * track can run again.
         */
        public AtomicBoolean started = new AtomicBoolean(false);
        public AtomicBoolean finished = new AtomicBoolean(false);
        public AtomicBoolean stopped = new AtomicBoolean(false);
        
        public AtomicBoolean done = new AtomicBoolean(false);
        
        /**
         * When set, releaseResources blocks on this latch before freeing the track's extractor,
         * decoder and resampler, so release does not continue until the latch reaches zero.
         */
        public CountDownLatch finishLatch;

        private BaseTrack() {}
    }
    
    public class VideoBaseTrack extends BaseTrack {
        public RenderFilter filter;
        
        public int rotation2;
        public int width;
        public int height;
        
        public float scaleX;
        public float scaleY;
        
        public float rotation;
        
        public float clipRight;
        public float clipBottom;
        
        /**
         * Key passed to inputSurface.removeLayer when the context's resources are released.
         */
        public int layerId;
        
        public EVideoScaleType scaleType;
        
        public int frameRate;
        
        
        public float alpha;
        
        
        public float scaleX2;
        public float scaleY2;
        
        public VideoFrameOfferThread offerThread;
        /**
         * releaseResources clears frameReady and frameConsumed for each track, so a reused track
         * starts with both flags false.
         */
        public AtomicBoolean frameReady = new AtomicBoolean(false);
        public Object frameLock = new Object();
        
        public AtomicBoolean frameConsumed = new AtomicBoolean(false);
        public Object consumeLock = new Object();

        private VideoBaseTrack() {
            super();
        }
    }
    
    public class AudioBaseTrack extends BaseTrack {
        public int channelCount;
        public int sampleRate;
        public int bitDepth;
        public float volume = 1.f;
        
        public float pitch = 1.f;
        
        /**
         * Destroyed and set to null by releaseResources.
         */
        public AudioResampler resampler;
        
        public AudioTransformer transformer;
        
        /**
         * Capacity of one: with LinkedBlockingDeque a blocking put waits until the previous frame
         * is taken, and offer returns false while a frame is still pending.
         */
        public LinkedBlockingDeque<AudioFrameData> frameQueue = new LinkedBlockingDeque<>(1);
        
        public AudioFrameOfferThread offerThread;

        private AudioBaseTrack() {
            super();
        }
    }

    /**
     * Sets videoEofFlag first, so a concurrent cancelCompose sees it and does not stop at its own
     * check. Teardown then runs only when audio has not started or video has started; otherwise
     * this returns and leaves release to the other path.
     */
    public static void finishCompose(MediaComposer mc, ComposeContext composeContext) {
        if (composeContext == null) {
            return;
        }

        composeContext.videoEofFlag.getAndSet(true);
        // Resources are released only once the other side is not still running
        if (composeContext.audioStarted.get() && !composeContext.videoStarted.get()) {
            return;
        }

        // releaseResources returns at once if another call already holds its audioFinished guard,
        // so concurrent callers do not free the codecs twice.
        mc.releaseResources(composeContext);

        // After a full releaseResources pass videoFinished has been reset to false. This branch is
        // therefore taken when cancelled is set, or when releaseResources returned early because
        // audioFinished was already true.
        if ((composeContext.cancelled != null && composeContext.cancelled.get())
                || composeContext.videoFinished.get()) {
            // File.delete returns false rather than throwing when the file is absent, so a run
            // that never created its output passes through here without error.
            new File(composeContext.outputPath).delete();
        }

        // The listener gets onInterrupt under the same condition that deleted the file. Otherwise
        // it gets onFinish with the output path and the current millisecond clock minus
        // audioStartPtsUs.
        if (composeContext.stateListener != null) {
            if ((composeContext.cancelled != null && composeContext.cancelled.get())
                    || composeContext.videoFinished.get()) {
                composeContext.stateListener.onInterrupt(composeContext.outputPath);
            } else {
                composeContext.stateListener.onFinish(composeContext.outputPath,
                        System.currentTimeMillis() - composeContext.audioStartPtsUs);
            }
        }

        // Clearing cancelled only after the delete and the callback keeps both decisions
        // consistent, and leaves the context uncancelled for its next run.
        if (composeContext.cancelled != null) {
            composeContext.cancelled.getAndSet(false);
        }
    }

    /**
     * Marks the run as failed: appends a trace of e to outputName and sets cancelled. The next
     * finishCompose or cancelCompose then deletes the output and calls onInterrupt. It also sets
     * videoEofFlag, as finishCompose does.
     */
    public static void recordComposeError(MediaComposer mc, ComposeContext composeContext, Exception e) {
        if (composeContext == null) {
            return;
        }

        if (e != null) {
            StackTraceElement[] stackElements = e.getStackTrace();
            if (stackElements != null) {
                // Starting from an empty string keeps string concatenation from prepending the
                // literal text null.
                if (composeContext.outputName == null) {
                    composeContext.outputName = "";
                }
                // Each stack frame adds four lines: file name, class name, method name and line
                // number. A trace of 3 frames appends 12 lines.
                for (StackTraceElement stackElement : stackElements) {
                    composeContext.outputName += stackElement.getFileName() + "\n";
                    composeContext.outputName += stackElement.getClassName() + "\n";
                    composeContext.outputName += stackElement.getMethodName() + "\n";
                    composeContext.outputName += stackElement.getLineNumber() + "\n";
                }
            }
        }
        if (composeContext.cancelled != null) {
            composeContext.cancelled.getAndSet(true);
        } else {
            composeContext.cancelled = new AtomicBoolean(true);
        }
        composeContext.videoEofFlag.getAndSet(true);
    }

    /**
     * Same teardown as finishCompose, driven from the other side. It sets videoStarted and
     * releases unless audioEofFlag is set while videoEofFlag is not.
     */
    public static void cancelCompose(MediaComposer mc, ComposeContext composeContext) {
        if (composeContext == null) {
            return;
        }

        composeContext.videoStarted.getAndSet(true);
        // Resources are released only once the other side is not still running
        if (composeContext.audioEofFlag.get() && !composeContext.videoEofFlag.get()) {
            return;
        }

        mc.releaseResources(composeContext);

        if ((composeContext.cancelled != null && composeContext.cancelled.get())
                || composeContext.videoFinished.get()) {
            new File(composeContext.outputPath).delete();
        }

        if (composeContext.stateListener != null) {
            if ((composeContext.cancelled != null && composeContext.cancelled.get())
                    || composeContext.videoFinished.get()) {
                composeContext.stateListener.onInterrupt(composeContext.outputPath);
            } else {
                composeContext.stateListener.onFinish(composeContext.outputPath,
                        System.currentTimeMillis() - composeContext.audioStartPtsUs);
            }
        }

        // Unlike finishCompose, the cancel path clears outputName after reporting, so trace text
        // appended by recordComposeError does not carry into the next run.
        composeContext.outputName = null;

        if (composeContext.cancelled != null) {
            composeContext.cancelled.getAndSet(false);
        }
    }

    /**
     * Marks a cancel failure by setting cancelled and videoStarted, the same flag cancelCompose
     * sets first.
     */
    public static void recordCancelError(MediaComposer mc, ComposeContext composeContext, Exception e) {
        if (composeContext == null) {
            return;
        }

        if (e != null) {
            StackTraceElement[] stackElements = e.getStackTrace();
            if (stackElements != null) {
                if (composeContext.outputName == null) {
                    composeContext.outputName = "";
                }
                for (StackTraceElement stackElement : stackElements) {
                    composeContext.outputName += stackElement.getFileName() + "\n";
                    composeContext.outputName += stackElement.getClassName() + "\n";
                    composeContext.outputName += stackElement.getMethodName() + "\n";
                    composeContext.outputName += stackElement.getLineNumber() + "\n";
                }
            }
        }
        composeContext.outputName = null;
        if (composeContext.cancelled != null) {
            composeContext.cancelled.getAndSet(true);
        } else {
            composeContext.cancelled = new AtomicBoolean(true);
        }
        composeContext.videoStarted.getAndSet(true);
    }

    /**
     * Returns null when filePath is null, when the source cannot be opened, or when no track has
     * an audio/ or video/ MIME type. A failure after some tracks were read returns the partial
     * result, since the exception is only logged.
     */
    public static MediaInfo getMediaInfo(String filePath) {
        MediaExtractor extractor = null;
        MediaInfo mediaInfo = null;
        if (filePath != null) {
            try {
                extractor = new MediaExtractor();
                extractor.setDataSource(filePath);
                int numTracks = extractor.getTrackCount();
                if (numTracks > 0) {
                    // Tracks are classified by MIME prefix and other kinds are skipped. MediaInfo
                    // is created lazily on the first audio or video track.
                    for (int i = 0; i < numTracks; i++) {
                        MediaFormat mediaFormat = extractor.getTrackFormat(i);
                        String mimeType = mediaFormat.getString(MediaFormat.KEY_MIME);
                        if (mimeType.startsWith("audio/")) {
                            AudioInfo mediaTrackInfo = new AudioInfo();
                            if (mediaInfo == null)
                                mediaInfo = new MediaInfo();
                            if (mediaInfo.audioInfoList == null) {
                                mediaInfo.audioInfoList = new ArrayList<>();
                            }
                            // The info is added to the list before its fields are filled. An
                            // exception while reading a key still leaves this entry in the result,
                            // with the fields read so far.
                            mediaInfo.audioInfoList.add(mediaTrackInfo);

                            mediaTrackInfo.trackIndex = i;
                            mediaTrackInfo.mediaFormat = mediaFormat;
                            if (mediaFormat.containsKey(MediaFormat.KEY_DURATION)) {
                                mediaTrackInfo.duration = mediaFormat.getLong(MediaFormat.KEY_DURATION);
                                // Overall duration is the maximum, not the sum: a 10 s video track
                                // and a 9.5 s audio track give 10,000,000 microseconds.
                                if (mediaInfo.duration < mediaTrackInfo.duration) {
                                    mediaInfo.duration = mediaTrackInfo.duration;
                                }
                            }
                            if (mediaFormat.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                                mediaTrackInfo.pcmFormat = mediaFormat.getInteger(MediaFormat.KEY_PCM_ENCODING);
                            }
                            if (mediaFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                                mediaTrackInfo.channelCount = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                            }
                            if (mediaFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                                mediaTrackInfo.sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                            }
                            if (mediaFormat.containsKey(MediaFormat.KEY_BIT_RATE)) {
                                mediaTrackInfo.bitRate = mediaFormat.getInteger(MediaFormat.KEY_BIT_RATE);
                            }
                        } else if (mimeType.startsWith("video/")) {
                            VideoInfo mediaTrackInfo = new VideoInfo();
                            if (mediaInfo == null)
                                mediaInfo = new MediaInfo();
                            if (mediaInfo.videoInfoList == null) {
                                mediaInfo.videoInfoList = new ArrayList<>();
                            }
                            mediaInfo.videoInfoList.add(mediaTrackInfo);

                            mediaTrackInfo.trackIndex = i;
                            mediaTrackInfo.mediaFormat = mediaFormat;
                            if (mediaFormat.containsKey(MediaFormat.KEY_DURATION)) {
                                mediaTrackInfo.duration = mediaFormat.getLong(MediaFormat.KEY_DURATION);
                                if (mediaInfo.duration < mediaTrackInfo.duration) {
                                    mediaInfo.duration = mediaTrackInfo.duration;
                                }
                            }
                            if (mediaFormat.containsKey(MediaFormat.KEY_WIDTH)) {
                                mediaTrackInfo.width = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
                            }
                            if (mediaFormat.containsKey(MediaFormat.KEY_HEIGHT)) {
                                mediaTrackInfo.height = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
                            }
                            if (mediaFormat.containsKey(MediaFormat.KEY_ROTATION)) {
                                mediaTrackInfo.rotateAngle = mediaFormat.getInteger(MediaFormat.KEY_ROTATION);
                            }
                            if (mediaFormat.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                                mediaTrackInfo.frameRate = mediaFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
                            }
                            if (mediaFormat.containsKey(MediaFormat.KEY_BIT_RATE)) {
                                mediaTrackInfo.bitRate = mediaFormat.getInteger(MediaFormat.KEY_BIT_RATE);
                            }
                            if (mediaFormat.containsKey(MediaFormat.KEY_I_FRAME_INTERVAL)) {
                                mediaTrackInfo.iFrameInterval = mediaFormat.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The extractor is released in finally, so it is freed on both success and
                // failure; a failure in release itself is only logged.
                if (extractor != null) {
                    try {
                        extractor.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return mediaInfo;
    }

    /**
     * Tears down a compose run and resets the context for reuse. audioFinished acts as a one-shot
     * guard: the first caller sets it and proceeds, and any caller arriving before the final reset
     * returns at once. Audio is released before video, and the muxer and MP3 stream are closed
     * only after both encoders are gone.
     */
    public final void releaseResources(ComposeContext composeContext) {
        if (composeContext.audioFinished.getAndSet(true)) return;

        // videoFinished stays true for the whole teardown and is cleared only at the end.
        composeContext.videoFinished.getAndSet(true);

        // The read lock keeps the track list from being changed during the loop. It is held across
        // the latch waits below, so any writer of audioTracks blocks until those latches have
        // counted down.
        composeContext.audioTracksLock.readLock().lock();
        try {
            for (AudioBaseTrack audioTrack : composeContext.audioTracks) {
                if (audioTrack == null) continue;

                // Waiting on the track's latch before freeing its extractor, decoder and resampler
                // keeps them from being released while the track's latch is still open. An
                // exception from the wait is logged and the release goes ahead.
                if (audioTrack.finishLatch != null) {
                    try {
                        audioTrack.finishLatch.await();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (audioTrack instanceof FileAudioTrack) {
                    FileAudioTrack fileAudioTrack = (FileAudioTrack) audioTrack;
                    if (fileAudioTrack.extractor != null) {
                        try {
                            fileAudioTrack.extractor.release();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            fileAudioTrack.extractor = null;
                        }
                    }
                    if (fileAudioTrack.decoder != null) {
                        try {
                            // The codec is stopped before release. The field is nulled in finally,
                            // so a later pass skips it even if stop threw.
                            fileAudioTrack.decoder.stop();
                            fileAudioTrack.decoder.release();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            fileAudioTrack.decoder = null;
                        }
                    }
                }

                if (audioTrack.resampler != null) {
                    try {
                        audioTrack.resampler.destroy();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        audioTrack.resampler = null;
                    }
                }

                audioTrack.started.getAndSet(false);
                audioTrack.finished.getAndSet(false);
                audioTrack.stopped.getAndSet(false);
                audioTrack.done.getAndSet(false);
            }
            // These latches are awaited before the audio encoder and MP3 encoder are stopped, so
            // both are freed only after the latches have counted down.
            if (composeContext.audioEncodeLatchA != null) {
                try {
                    composeContext.audioEncodeLatchA.await();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (composeContext.videoMixLatchA != null) {
                try {
                    composeContext.videoMixLatchA.await();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (composeContext.audioEncoder != null) {
                try {
                    composeContext.audioEncoder.stop();
                    composeContext.audioEncoder.release();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    composeContext.audioEncoder = null;
                }
            }
            if (composeContext.mp3Encoder != null) {
                try {
                    composeContext.mp3Encoder.close();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    composeContext.mp3Encoder = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // These resets run even when a step above threw, leaving an empty frame queue, no
            // audio format and no mix latch. The read lock is released here too.
            composeContext.audioTrackCounter.getAndSet(0);
            composeContext.lastAudioPtsUs = 0;
            composeContext.audioSelectIndex = -1;
            composeContext.audioFrameQueue.clear();
            composeContext.audioFormat = null;
            composeContext.audioMixLatch = null;

            // Clearing both EOF flags re-arms the checks in finishCompose and cancelCompose for
            // the next run.
            composeContext.audioEofFlag.getAndSet(false);
            composeContext.videoEofFlag.getAndSet(false);

            composeContext.audioTracksLock.readLock().unlock();
        }

        composeContext.videoTracksLock.readLock().lock();
        try {
            for (VideoBaseTrack videoTrack : composeContext.videoTracks) {
                if (videoTrack == null) continue;

                if (videoTrack.finishLatch != null) {
                    try {
                        videoTrack.finishLatch.await();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (videoTrack instanceof FileVideoTrack) {
                    FileVideoTrack fileVideoTrack = (FileVideoTrack) videoTrack;
                    if (fileVideoTrack.extractor != null) {
                        try {
                            fileVideoTrack.extractor.release();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            fileVideoTrack.extractor = null;
                        }
                    }
                    if (fileVideoTrack.decoder != null) {
                        try {
                            fileVideoTrack.decoder.stop();
                            fileVideoTrack.decoder.release();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            fileVideoTrack.decoder = null;
                        }
                    }
                }

                videoTrack.started.getAndSet(false);
                videoTrack.finished.getAndSet(false);
                videoTrack.stopped.getAndSet(false);
                videoTrack.done.getAndSet(false);

                videoTrack.frameReady.getAndSet(false);
                videoTrack.frameConsumed.getAndSet(false);

                // Each track's layer is removed from the input surface before the surface itself
                // is released further down.
                if (composeContext.inputSurface != null) {
                    try {
                        composeContext.inputSurface.removeLayer(videoTrack.layerId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Both encode latches are awaited before the input surface and video encoder are
            // released, so those are freed only after the latches reach zero.
            if (composeContext.videoEncodeLatch != null) {
                try {
                    composeContext.videoEncodeLatch.await();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (composeContext.audioEncodeLatch != null) {
                try {
                    composeContext.audioEncodeLatch.await();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (composeContext.inputSurface != null) {
                try {
                    composeContext.inputSurface.release();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    composeContext.inputSurface = null;
                }
            }
            if (composeContext.videoEncoder != null) {
                try {
                    composeContext.videoEncoder.stop();
                    composeContext.videoEncoder.release();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    composeContext.videoEncoder = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            composeContext.frameWriteCounter.getAndSet(0);
            composeContext.videoFormat = null;
            composeContext.lastPtsUs = 0;
            composeContext.lastVideoTrackIndex = -1;
            composeContext.videoMixLatch = null;

            // Clearing audioStarted and videoStarted, together with the EOF flags above, resets
            // every flag that the finish and cancel checks read.
            composeContext.audioStarted.getAndSet(false);
            composeContext.videoStarted.getAndSet(false);

            composeContext.videoTracksLock.readLock().unlock();
        }
        // The muxer is released outside both locks, after the audio and video encoders have been
        // stopped. setMuxerStarted(false) runs in finally, so the flag is cleared even if release
        // throws.
        if (composeContext.muxer != null) {
            try {
                composeContext.muxer.release();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                composeContext.muxer = null;
                composeContext.setMuxerStarted(false);
            }
        }
        if (composeContext.mp3OutputStream != null) {
            try {
                composeContext.mp3OutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                composeContext.mp3OutputStream = null;
            }
        }
        // Resetting audioFinished last reopens the guard at the top, so another release can run
        // only after this one has completed.
        composeContext.encodedBytes.getAndSet(0);
        composeContext.encodedFrames.getAndSet(0);
        composeContext.finished.getAndSet(false);
        composeContext.videoFinished.getAndSet(false);
        composeContext.audioFinished.getAndSet(false);
    }

    /**
     * Accepts any object and ignores anything that is not a ComposeContext. It sets
     * totalDurationUs to the largest audio endTime and startTimeUs to the largest video endTime,
     * each floored at 0. It then raises videoStartPtsUs to the larger of the two, never lowering
     * it.
     */
    public final void updateMaxTimestamps(Object obj) {
        if (obj == null || !(obj instanceof ComposeContext)) {
            return;
        }
        ComposeContext composeContext = (ComposeContext) obj;
        composeContext.audioTracksLock.readLock().lock();
        try {
            // Example: audio endTimes 4,000,000 and -1 give totalDurationUs 4,000,000; the unset
            // -1 never wins against the starting 0.
            long maxStartTime = 0;
            for (int i = 0; i < composeContext.audioTracks.size(); i++) {
                AudioBaseTrack audioBaseTrack = composeContext.audioTracks.get(i);
                if (audioBaseTrack == null) continue;
                if (maxStartTime < audioBaseTrack.endTime) {
                    maxStartTime = audioBaseTrack.endTime;
                }
            }
            composeContext.totalDurationUs = maxStartTime;
            // Example: a videoStartPtsUs of 3,000,000 becomes 4,000,000 here, while one already at
            // 5,000,000 stays.
            if (composeContext.videoStartPtsUs < composeContext.totalDurationUs) {
                composeContext.videoStartPtsUs = composeContext.totalDurationUs;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            composeContext.audioTracksLock.readLock().unlock();
        }
        // The video pass takes its own read lock only after the audio lock is released, so the two
        // lists are never locked together.
        composeContext.videoTracksLock.readLock().lock();
        try {
            long maxStartTime = 0;
            for (int i = 0; i < composeContext.videoTracks.size(); i++) {
                VideoBaseTrack videoBaseTrack = composeContext.videoTracks.get(i);
                if (videoBaseTrack == null) continue;
                if (maxStartTime < videoBaseTrack.endTime) {
                    maxStartTime = videoBaseTrack.endTime;
                }
            }
            composeContext.startTimeUs = maxStartTime;
            if (composeContext.videoStartPtsUs < composeContext.startTimeUs) {
                composeContext.videoStartPtsUs = composeContext.startTimeUs;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            composeContext.videoTracksLock.readLock().unlock();
        }
    }
}
