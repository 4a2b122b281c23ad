/*
 * Manages media composition jobs, each held in an opaque ComposeContext handle that every public
 * method takes as a plain Object, checks with instanceof and then reads or edits. Audio and video
 * tracks are kept in two separate lists, each guarded by its own read/write lock, and they are
 * found by trackId by scanning from the end of the list. Most setters refuse changes while the
 * context's composing flag is set. VideoEncodeAndMuxThread drains the video encoder into the
 * shared muxer. It waits on latches so the muxer starts only after the tracks are added, reports
 * progress to the listener, and calls cancelCompose whenever it exits.
 */
package com.vellatro.mediaeditbase;

import android.graphics.Bitmap;
import android.media.MediaCodec;

import com.vellatro.mediaeditbase.jni.AudioResampler;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;

public class MediaComposer {
    /**
     * Stored on the context by createComposer; a null mode leaves the context's own default in
     * place.
     */
    public enum EComposeMode {
        EComposeDefault,
        EComposeOnyAudio,
        EComposeOnyVideo
    }

    /**
     * Stored by setVideoOutputParams as given, including null.
     */
    public enum EComposeQualityType {
        EQualityLow,
        EQualityNormal,
        EQualityHigh
    }

    public enum EVideoScaleType {
        EFitCenter,
        EFillCrop;
    }

    /**
     * Timing shared by audio and video tracks, in microseconds, plus atomic lifecycle flags that
     * other threads can read without a lock.
     */
    public class BaseTrack {
        public AtomicBoolean done;
        /**
         * Divides the source length when applyTrackTargetDuration bounds endTime; applyTrackSpeed
         * rejects values at or below zero.
         */
        public float speed;
        /**
         * Starts at -1; applyTrackTargetDuration may also store a negative end, because it checks
         * the span only when endUsec is zero or more.
         */
        public long endTime;

        public long startTime;
        public int trackId;
        public AtomicBoolean started;
        public AtomicBoolean finished;
        public AtomicBoolean stopped;
        /**
         * The constructor does not create this latch, so it stays null until it is assigned
         * somewhere else.
         */
        public CountDownLatch finishLatch;


        /**
         * The constructor is private, so only code nested in MediaComposer can build tracks.
         */
        private BaseTrack() {
            this.startTime = -1L;
            this.endTime = -1L;
            this.speed = 1.f;
            this.started = new AtomicBoolean(false);
            this.finished = new AtomicBoolean(false);
            this.stopped = new AtomicBoolean(false);
            this.done = new AtomicBoolean(false);

        }

    }

    /**
     * A video layer: its source geometry, its placement and crop, its filter, and two
     * flag-and-monitor pairs for handing frames between threads.
     */
    public class VideoBaseTrack extends BaseTrack {
        public int width;
        public int height;
        public int frameRate;
        public int rotation;
        public int layerId;
        /**
         * These four values are passed as the x, y, w, h floats to inputSurface.getImage in
         * getVideoTrackFrameBitmap, in the same positions that getVideoFrameBitmap uses for its
         * explicit rectangle.
         */
        public float scaleX;
        public float scaleY;
        public float scaleX2;
        public float scaleY2;
        public float clipLeft;
        public float clipTop;
        public float clipRight;
        public float clipBottom;
        public RenderFilter filter;
        public EVideoScaleType scaleType;
        public VideoFrameOfferThread offerThread;
        /**
         * Each flag is paired with its own monitor object (frameLock and consumeLock).
         */
        public AtomicBoolean frameReady;
        public Object frameLock;
        public AtomicBoolean frameConsumed;

        public Object consumeLock;

        private VideoBaseTrack() {
            super();
            this.frameReady = new AtomicBoolean(false);
            this.frameLock = new Object();
            this.frameConsumed = new AtomicBoolean(false);
            this.consumeLock = new Object();
        }

    }

    /**
     * An audio source with its format, its pitch and volume (both default to 1.0), and a frame
     * queue fed by its offer thread.
     */
    public class AudioBaseTrack extends BaseTrack {
        public int sampleRate;
        public int channelCount;
        public int bitDepth;
        public float pitch;
        public float volume;
        public AudioResampler resampler;
        public LinkedBlockingDeque<AudioFrameData> frameQueue;
        public AudioTransformer transformer;
        public AudioFrameOfferThread offerThread;

        private AudioBaseTrack() {
            super();
            this.pitch = 1.0f;
            this.volume = 1.0f;
            // The capacity of 1 means at most one decoded frame waits at a time; a blocking put
            // stalls until the consumer takes the previous frame.
            this.frameQueue = new LinkedBlockingDeque<AudioFrameData>(1);
        }

    }

    /**
     * Drains the video encoder into the shared muxer until cancelled, finished or end of stream.
     * Muxer write failures are recorded as an error and stop the loop.
     */
    public class VideoEncodeAndMuxThread extends Thread {
        /**
         * Must be set before start(), because run() dereferences it at once.
         */
        public ComposeContext composeContext;

        @Override
        public void run() {
            try {
                ByteBuffer encodedBuffer;
                // A fresh latch is made for each run; it is counted down and nulled in finally, so
                // other code can wait for this thread to end.
                composeContext.videoEncodeLatch = new CountDownLatch(1);
                composeContext.videoEncoder.start();
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                // A null cancel flag counts as not cancelled; the loop also stops once
                // videoFinished is set.
                while ((composeContext.cancelled == null || !composeContext.cancelled.get())
                        && !composeContext.videoFinished.get()) {

                    // The one-second timeout (1,000,000 us) bounds how long the loop goes between
                    // checks of the cancel and finished flags.
                    int index = composeContext.videoEncoder.dequeueOutputBuffer(bufferInfo, 1000000L);
                    switch (index) {
                        case MediaCodec.INFO_TRY_AGAIN_LATER:
                            break;
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                            composeContext.videoOutputFormat = composeContext.videoEncoder.getOutputFormat();
                            if (composeContext.videoOutputFormat == null) {
                                recordCancelError(MediaComposer.this, composeContext,
                                        new RuntimeException("video output format exception"));
                                return;
                            }
                            // The track must be added before the muxer starts, so this happens
                            // only when the encoder reports its real output format.
                            composeContext.videoTrackIndex = composeContext.muxer.addTrack(composeContext.videoOutputFormat);
                            composeContext.videoTrackReadyLatch.countDown();
                            // wait until the audio track has been added too before starting the muxer
                            if (composeContext.audioTrackReadyLatch != null) {
                                try {
                                    // Blocks with no timeout until the audio side counts down; if
                                    // interrupted, the exception is printed and the muxer start
                                    // goes ahead anyway.
                                    composeContext.audioTrackReadyLatch.await();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // muxerStarted is read and set under muxerLock, so muxer.start() runs
                            // at most once among the code that shares this context.
                            composeContext.muxerLock.lock();
                            try {
                                if (!composeContext.muxerStarted) {
                                    ComposeContext.setMuxerStarted(composeContext, true);
                                    composeContext.muxer.start();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                recordCancelError(MediaComposer.this, composeContext, e);
                                return;
                            } finally {
                                composeContext.muxerLock.unlock();
                            }
                            break;
                        // Also reached by negative status codes other than the two above; the
                        // while condition skips those.
                        default:
                            while (index >= 0) {
                                encodedBuffer = composeContext.videoEncoder.getOutputBuffer(index);
                                try {
                                    composeContext.muxer.writeSampleData(composeContext.videoTrackIndex, encodedBuffer, bufferInfo);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    recordCancelError(MediaComposer.this, composeContext, e);
                                    return;
                                }
                                // Recorded only after a successful write; it drives the progress
                                // values below.
                                composeContext.lastPtsUs = bufferInfo.presentationTimeUs;
                                composeContext.videoEncoder.releaseOutputBuffer(index, false);
                                // A zero timeout drains every buffer that is ready without
                                // blocking; the inner loop ends as soon as a negative status comes
                                // back.
                                index = composeContext.videoEncoder.dequeueOutputBuffer(bufferInfo, 0);
                                if (composeContext.stateListener != null) {
                                    // progress is given as a percentage only when the total duration is known
                                    if (composeContext.maxDurationUs < Integer.MAX_VALUE) {
                                        // Example: lastPtsUs 5,000,000 and totalDurationUs
                                        // 20,000,000 give (5e6 * 100 / 2e7) = 25.
                                        final int videoPercent = (int) ((float) composeContext.lastPtsUs * 100.f / composeContext.totalDurationUs);
                                        // videoProgress only ever rises, so a lower value from a
                                        // reordered timestamp is ignored.
                                        if (composeContext.videoProgress.get() < videoPercent) {
                                            composeContext.videoProgress.getAndSet(videoPercent);
                                        }
                                        // When an audio track is selected, the two progress values
                                        // are averaged with integer division: audio 40 and video
                                        // 25 give 65 / 2 = 32.
                                        int percent = composeContext.audioSelectIndex >= 0 ? (composeContext.audioProgress.get() + composeContext.videoProgress.get()) / 2 : composeContext.videoProgress.get();
                                        // The listener is called only when the combined percent
                                        // rises, and exceptions it throws are printed and
                                        // swallowed so encoding goes on.
                                        if (percent > composeContext.progress.get()) {
                                            composeContext.progress.getAndSet(percent);
                                            composeContext.progressPtsUs.getAndSet(composeContext.lastPtsUs);
                                            try {
                                                composeContext.stateListener.onProgress(composeContext.outputPath,
                                                        composeContext.progressPtsUs.get(), composeContext.progress.get());
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } else {
                                        // With no usable total, progress is reported as a growing
                                        // timestamp, and the last stored percent is passed through
                                        // unchanged.
                                        if (composeContext.lastPtsUs > composeContext.progressPtsUs.get()) {
                                            composeContext.progressPtsUs.getAndSet(composeContext.lastPtsUs);
                                            try {
                                                composeContext.stateListener.onProgress(composeContext.outputPath,
                                                        composeContext.progressPtsUs.get(), composeContext.progress.get());
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                    }

                    // Ends the loop once the encoder's end-of-stream flag shows up in bufferInfo.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }


                }

            } catch (Exception e) {
                e.printStackTrace();
                // Any other failure, such as a codec exception, is recorded through
                // recordCancelError before cleanup.
                recordCancelError(MediaComposer.this, composeContext, e);
            } finally {
                composeContext.videoEncodeThread = null;
                // The latch is counted down before it is nulled, so waiters that already hold it
                // are released.
                composeContext.videoEncodeLatch.countDown();
                composeContext.videoEncodeLatch = null;
                // Runs on every exit path, including normal end of stream, so the compose is
                // always torn down when this thread stops.
                cancelCompose(MediaComposer.this, composeContext);
            }
        }
    }

    /**
     * Callbacks from the compose session; onProgress gets the output path, the last reported
     * timestamp and the current percent.
     */
    public interface OnComposerStateListener {

        void onProgress(String path, long ptsUs, int percent);

        void onFinish(String path, long timeUs);


        void onInterrupt(String path);


        void onStart(String path);

        void onStart(int result);

        void onStop(int result);
    }

    public boolean setMediaFileTrackSourceDuration(Object context, int trackIndex, long beginUsec, long endUsec) {
        return setTrimRange(context, trackIndex, beginUsec, endUsec);
    }

    public boolean setAudioTrackPitch(Object context, int trackIndex, float pitch) {
        return applyAudioPitch(context, trackIndex, pitch);
    }

    public boolean setAudioTrackVolume(Object context, int trackIndex, float volume) {
        return applyAudioVolume(context, trackIndex, volume);
    }

    public boolean setTrackTargetDuration(Object context, int trackIndex, long beginUsec, long endUsec) {
        return applyTrackTargetDuration(context, trackIndex, beginUsec, endUsec);
    }

    /**
     * Fails on a null or foreign context, on a span under 500,000 us (0.5 s) when an end is given,
     * or while composing. A negative begin is raised to 0.
     */
    public final boolean applyTrackTargetDuration(Object context, int trackIndex, long beginUsec, long endUsec) {

        boolean result = false;
        if (context == null)
            return result;
        if (context instanceof ComposeContext) {
            if (beginUsec < 0)
                beginUsec = 0;
            if (endUsec >= 0 && endUsec - beginUsec < 500000)
                return result;

            ComposeContext ctx = (ComposeContext) context;
            if (ctx.composing.get())
                return result;

            ctx.audioTracksLock.writeLock().lock();
            try {
                // Lists are scanned from the end, so when ids repeat, the match nearest the end is
                // updated. The audio lock is released before the video lock is taken, so the two
                // are never held together.
                for (int i = ctx.audioTracks.size() - 1; i >= 0; --i) {
                    AudioBaseTrack track = ctx.audioTracks.get(i);
                    if (track == null)
                        continue;
                    if (track.trackId == trackIndex) {
                        track.startTime = beginUsec;
                        track.endTime = endUsec;
                        if (track instanceof FileAudioTrack) {
                            final FileAudioTrack mpt = (FileAudioTrack) track;
                            // The source span is scaled by speed. Example: startUs 0, endUs
                            // 10,000,000 and speed 2 give 5,000,000; a request for
                            // 1,000,000..9,000,000 (span 8,000,000) then has its endTime cut to
                            // 6,000,000.
                            final long trackUsec = (long) ((mpt.endUs - mpt.startUs) / mpt.speed);
                            if (mpt.endTime - mpt.startTime > trackUsec)
                                mpt.endTime = mpt.startTime + trackUsec;
                        }
                        result = true;
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                ctx.audioTracksLock.writeLock().unlock();
            }
            ctx.videoTracksLock.writeLock().lock();
            try {
                for (int i = ctx.videoTracks.size() - 1; i >= 0; --i) {
                    VideoBaseTrack track = ctx.videoTracks.get(i);
                    if (track == null)
                        continue;
                    if (track.trackId == trackIndex) {
                        result = true;
                        track.startTime = beginUsec;
                        track.endTime = endUsec;
                        if (track instanceof FileVideoTrack) {
                            FileVideoTrack fvt = (FileVideoTrack) track;
                            // Same bound for video, using the file's first and last frame
                            // timestamps as the source span.
                            long trackUsec = (long) ((fvt.lastPtsUs - fvt.firstPtsUs) / fvt.speed);
                            if (fvt.endTime - fvt.startTime > trackUsec)
                                fvt.endTime = fvt.startTime + trackUsec;
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                ctx.videoTracksLock.writeLock().unlock();
            }

            // Runs whenever the checks above pass, even if no track matched the id.
            updateMaxTimestamps(context);

        }

        return result;
    }

    /**
     * Sets speed on the matching audio and video tracks; speeds at or below zero are rejected. The
     * composing flag is not checked here.
     */
    public final boolean applyTrackSpeed(Object context, int trackIndex, float speed) {
        boolean result = false;
        if (context == null || speed <= 0)
            return result;
        if (context instanceof ComposeContext) {

            ComposeContext ctx = (ComposeContext) context;

            ctx.audioTracksLock.writeLock().lock();
            try {
                for (int i = ctx.audioTracks.size() - 1; i >= 0; --i) {
                    AudioBaseTrack track = ctx.audioTracks.get(i);
                    if (track == null)
                        continue;
                    if (track.trackId == trackIndex) {
                        // Only speed is stored; endTime bounds set earlier by
                        // applyTrackTargetDuration are left as they were.
                        track.speed = speed;
                        result = true;
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                ctx.audioTracksLock.writeLock().unlock();
            }
            ctx.videoTracksLock.writeLock().lock();
            try {
                for (int i = ctx.videoTracks.size() - 1; i >= 0; --i) {
                    VideoBaseTrack track = ctx.videoTracks.get(i);
                    if (track == null)
                        continue;
                    if (track.trackId == trackIndex) {
                        result = true;
                        track.speed = speed;
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                ctx.videoTracksLock.writeLock().unlock();
            }

        }

        return result;
    }

    public boolean setTrackSpeed(Object context, int trackIndex, float speed) {
        return applyTrackSpeed(context, trackIndex, speed);
    }

    /**
     * The returned object is the handle that every other method expects as its context.
     */
    public Object createComposer(EComposeMode mode) {
        Object result = new ComposeContext();
        if (result != null && mode != null)
            ((ComposeContext) result).mode = mode;
        return result;
    }


    /**
     * Returns false for a null or non-ComposeContext argument rather than throwing.
     */
    public boolean isComposing(Object context) {
        if (context == null || !(context instanceof ComposeContext))
            return false;
        return ((ComposeContext) context).composing.get();
    }

    /**
     * Returns null unless the context has an input surface; the int rectangle is widened to floats
     * for getImage.
     */
    public Bitmap getVideoFrameBitmap(Object context, ByteBuffer imageBuffer, Bitmap result, Bitmap textBitmap, int x, int y, int w, int h) {
        if (context != null && (context instanceof ComposeContext)) {
            ComposeContext ctx = (ComposeContext) context;
            if (ctx.inputSurface != null)
                return ctx.inputSurface.getImage(imageBuffer, result, textBitmap, (float) x, (float) y, (float) w, (float) h);
        }
        return null;
    }

    /**
     * Finds the track by id and reads the frame using that track's own rectangle; returns null if
     * the surface or the track is missing.
     */
    public Bitmap getVideoTrackFrameBitmap(Object context, int trackId, Bitmap result, Bitmap textBitmap) {
        Bitmap tempBitmap = null;
        if (context != null && (context instanceof ComposeContext)) {
            ComposeContext ctx = (ComposeContext) context;
            if (ctx.inputSurface != null) {
                // The exclusive write lock is held even though the list is only read here.
                ctx.videoTracksLock.writeLock().lock();
                try {
                    for (int i = ctx.videoTracks.size() - 1; i >= 0; --i) {
                        VideoBaseTrack track = ctx.videoTracks.get(i);
                        if (track == null)
                            continue;
                        if (track.trackId == trackId) {
                            tempBitmap = ctx.inputSurface.getImage(null, result, textBitmap, track.scaleX, track.scaleY, track.scaleX2, track.scaleY2);
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    ctx.videoTracksLock.writeLock().unlock();
                }
            }
        }
        return tempBitmap;
    }

    public boolean setDrawBackgroundColor(Object context, boolean enabled) {
        boolean result = false;
        if (context != null && (context instanceof ComposeContext)) {
            ComposeContext.setDrawBackground((ComposeContext) context, enabled);
            result = true;
        }
        return result;
    }

    /**
     * Each component is clamped to [0, 1]: r = 1.4 becomes 1 and g = -0.2 becomes 0. The composing
     * flag is not checked.
     */
    public boolean setVideoBackgroundColor(Object context, float r, float g, float b, float a) {
        if (context != null && (context instanceof ComposeContext)) {
            r = r < 0 ? 0 : r > 1f ? 1f : r;
            g = g < 0 ? 0 : g > 1f ? 1f : g;
            b = b < 0 ? 0 : b > 1f ? 1f : b;
            a = a < 0 ? 0 : a > 1f ? 1f : a;
            ComposeContext ctx = (ComposeContext) context;
            ctx.backgroundRed = r;
            ctx.backgroundGreen = g;
            ctx.backgroundBlue = b;
            ctx.backgroundAlpha = a;
            return true;
        }
        return false;
    }


    /**
     * Refuses while composing; it clears the audio list and then the video list, each under its
     * own lock.
     */
    public boolean removeAllTracks(Object context) {
        if (context != null && (context instanceof ComposeContext)) {
            ComposeContext ctx = (ComposeContext) context;
            if (ctx.composing.get())
                return false;
            ctx.audioTracksLock.writeLock().lock();
            try {
                ctx.audioTracks.clear();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                ctx.audioTracksLock.writeLock().unlock();
            }
            ctx.videoTracksLock.writeLock().lock();
            try {
                ctx.videoTracks.clear();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                ctx.videoTracksLock.writeLock().unlock();
            }
            return true;
        }
        return false;
    }

    public boolean removeTrack(Object context, int trackId) {
        return removeTrackInternal(context, trackId);
    }


    /**
     * Rejects non-positive values and any change during composing, so the output audio format
     * stays fixed once a compose begins.
     */
    public boolean setAudioOutputParams(Object context, int sampleRate, int channelCount) {
        if (context == null || sampleRate <= 0 || channelCount <= 0)
            return false;
        if (context instanceof ComposeContext) {
            ComposeContext ctx = (ComposeContext) context;
            if (ctx.composing.get())
                return false;
            ctx.audioSampleRate = sampleRate;
            ctx.audioChannelCount = channelCount;
            return true;
        }

        return false;
    }


    /**
     * The sizes and fps must be positive; quality is stored without a null check.
     */
    public boolean setVideoOutputParams(Object context, int videoWidth, int videoHeight, int videoFps, EComposeQualityType quality) {
        if (context == null || videoWidth <= 0 || videoHeight <= 0 || videoFps <= 0)
            return false;
        if (context instanceof ComposeContext) {
            ComposeContext ctx = (ComposeContext) context;
            if (ctx.composing.get())
                return false;
            ctx.videoWidth = videoWidth;
            ctx.videoHeight = videoHeight;
            ctx.videoFps = videoFps;
            ctx.quality = quality;

            return true;
        }
        return false;

    }

    public boolean setVideoTrackClip(Object context, int trackId, float left, float top, float right, float bottom) {
        return setVideoCropRect(context, trackId, left, top, right, bottom);
    }

    public boolean setVideoTrackFilter(Object context, int trackId, RenderFilter filter) {
        return applyVideoTrackFilter(context, trackId, filter);
    }

    public boolean setVideoTrackOffset(Object context, int trackId, float left, float top, float right, float bottom) {
        return setVideoRect(context, trackId, left, top, right, bottom);
    }

    public boolean setVideoTrackScaleType(Object context, int trackId, EVideoScaleType scaleType) {
        return applyVideoTrackScaleType(context, trackId, scaleType);
    }

    /**
     * Moves a video track to destIndex in the list, and returns true only when a move happens. A
     * missing id or an unchanged position gives false.
     */
    public boolean changeVideoTrackOrder(Object context, int trackId, int destIndex) {
        boolean result = true;
        if (context == null || destIndex < 0)
            return false;
        if (context instanceof ComposeContext) {

            ComposeContext ctx = (ComposeContext) context;

            ctx.videoTracksLock.writeLock().lock();
            try {
                // destIndex may equal the current size, which means "move to the end".
                if (destIndex <= ctx.videoTracks.size()) {
                    int fromIndex = -1;
                    for (int i = ctx.videoTracks.size() - 1; i >= 0; --i) {
                        VideoBaseTrack track = ctx.videoTracks.get(i);
                        if (track == null)
                            continue;
                        if (track.trackId == trackId) {
                            fromIndex = i;
                            break;
                        }
                    }
                    if (fromIndex >= 0 && destIndex != fromIndex) {
                        VideoBaseTrack track = ctx.videoTracks.remove(fromIndex);
                        // After the removal the list is one shorter, so an index past the end is
                        // cut to the new size: with 3 tracks, moving index 0 to 3 inserts it at 2,
                        // the last slot.
                        ctx.videoTracks.add(destIndex > ctx.videoTracks.size() ? ctx.videoTracks.size() : destIndex, track);
                        // Returning from inside the try still runs finally, so the lock is
                        // released.
                        return result;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                ctx.videoTracksLock.writeLock().unlock();
            }

        }
        return false;
    }


    public boolean start(Object context, String outputFilePath, AtomicBoolean cancelFlag, OnComposerStateListener listener) {
        return startCompose(context, outputFilePath, cancelFlag, listener);
    }


    /**
     * The error text left on the context, or null for a null or foreign object.
     */
    public String getError(Object context) {
        if (context != null && (context instanceof ComposeContext)) {
            return ((ComposeContext) context).errorMsg;
        }
        return null;
    }

}
