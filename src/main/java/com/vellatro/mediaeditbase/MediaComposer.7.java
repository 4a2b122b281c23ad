/*
 * Feeds video frames to a composer, one track per producer thread. A file track is decoded with
 * MediaExtractor and MediaCodec, and a listener-fed track has its RGB or YUV frames copied into a
 * shared IntBuffer. Each frame is handed over by raising the track's frameReady under frameLock.
 * The producer then waits on consumeLock until frameConsumed turns true, so it runs at most one
 * frame ahead of the consumer. File frames get output timestamps of startTime plus an accumulated
 * interval, and are dropped or padded with repeats of the previous layer frame to match the
 * composer frame rate against its written-sample clock. Both producers stop on cancellation, video
 * finish or a stop request, then mark the track done, set layer draw state 122, count down the
 * finish latch and report onStop.
 */
package com.vellatro.mediaeditbase;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import com.vellatro.mediaeditbase.jni.PixelTool;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Groups the frame type, the state callback contract, the listener-fed track and the thread that
 * pushes frames from either kind of track.
 */
public class MediaComposer{

    /**
     * One frame from a track listener. offerColorsFrames uses rgbColors when it is non-empty,
     * otherwise yuvBytes, and treats a frame with both null or empty as the end of input.
     */
    public static class VideoFrame{
        public int[] rgbColors;
        public byte[] yuvBytes;
        public boolean isPlaceHolder = false;
        public long presentationTimeUS = 0;
    }

    /**
     * The offer methods call only onStart(int) and onStop(int) here, passing the track's trackId.
     * Each call has its own try block, so a listener that throws does not stop the track.
     */
    public interface OnComposerStateListener{
        void onStart(String path);
        void onStart(int needFinishTrackId);
        void onStop(int needStartTrackId);
        void onFinish(String path, long duration);
        void onInterrupt(String path);
        void onProgress(String path, long duration, int progress);
    }

    /**
     * Track whose frames come from its listener rather than a decoder. width2 and height2 are the
     * sizes passed to the YUV conversion, and colorBuffer must be array-backed because the YUV
     * path passes colorBuffer.array().
     */
    public class ColorsInputTrack extends VideoBaseTrack {

        public int width2;
        public int height2;
        public boolean ready;

        /**
         * Guards colorBuffer. offerColorsFrames holds the write lock while it clears and refills
         * the buffer, so a reader holding the read lock sees no half-written frame.
         */
        public ReentrantReadWriteLock bufferLock = new ReentrantReadWriteLock();
        public IntBuffer colorBuffer;

        public OnColorsInputTrackListener listener;

        public ColorsInputTrack() {
            super();
        }

        /**
         * These static accessors read and write the fields directly, with no checks and no
         * locking.
         */
        public static int getWidth2(ColorsInputTrack track) {
            return track.width2;
        }

        /**
         * Stores the flag and returns the value it was given, so a caller can set and test it in
         * one expression.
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

    /**
     * Produces frames for one track per call. composeContext must be set before either offer
     * method runs, since both read cancellation, finish state, the input surface and the state
     * listener from it.
     */
    public class VideoFrameOfferThread extends Thread{

        public ComposeContext composeContext;

        public final void offerFileFrames(FileVideoTrack track){
            try {
                // A new latch for each run. It is counted down only after the finally block, so a
                // thread waiting on it resumes after done is set and the layer is in draw state
                // 122.
                track.finishLatch = new CountDownLatch(1);
                // onStart is reported only when the track has no paired audio track, or that audio
                // track has already started.
                if(ComposeContext.getStateListener(composeContext)!=null &&
                        (FileVideoTrack.getAudioTrack(track)==null || FileVideoTrack.getAudioTrack(track).started.get())){
                    try {
                        ComposeContext.getStateListener(composeContext).onStart(track.trackId);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                // started is set before the source is opened, so it is true even if opening then
                // throws; the outer catch then also sets stopped.
                track.started.getAndSet(true);
                // The extractor is opened fresh for each run and only this track's index is
                // selected, so readSampleData returns samples of that stream alone. The decoder
                // must already be configured, since only start() is called here.
                FileVideoTrack.setExtractor(track, new MediaExtractor());
                FileVideoTrack.getExtractor(track).setDataSource(FileVideoTrack.getPath(track));
                FileVideoTrack.getExtractor(track).selectTrack(FileVideoTrack.getTrackIndex(track));
                FileVideoTrack.getDecoder(track).start();
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                // SEEK_TO_PREVIOUS_SYNC lands on the key frame at or before firstPtsUs, so
                // decoding starts earlier than requested. The frames before firstPtsUs are
                // discarded in the drain loop.
                if(FileVideoTrack.getFirstPtsUs(track) > 0){
                    FileVideoTrack.getExtractor(track).seekTo(FileVideoTrack.getFirstPtsUs(track), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                }
                boolean inputDone = false;

                // firstFramePts anchors the frame-rate measurement and interval is the output
                // offset from startTime. frameCount counts frames since the anchor, seek marks
                // that the start gap was handled, and notified records that draw state 121 was
                // sent.
                long firstFramePts = -1;
                long interval = 0;
                int frameCount = 0;
                boolean seek = false;
                boolean notified = false;
                // The decoder is flushed on start
                decodeLoop:
                while (true) {
                    // The labelled loop runs its body once, because it ends in an unconditional
                    // break. All feeding and draining happens in the inner loop after this flush.
                    FileVideoTrack.getDecoder(track).flush();
                    // Each pass feeds one sample and drains any ready output. It ends on end of
                    // input, a frame past lastPtsUs, cancellation, composer finish or a stop
                    // request.
                    while(!inputDone &&
                            !(ComposeContext.getCancelled(composeContext)!=null && ComposeContext.getCancelled(composeContext).get()) &&
                            !ComposeContext.getVideoFinished(composeContext).get() &&
                            !track.stopRequested.get()){
                        // Waits at most 500 ms for an input buffer; on timeout it tries again
                        // while the loop conditions still hold.
                        int index = FileVideoTrack.getDecoder(track).dequeueInputBuffer(500000);
                        if (index < 0) {
                            continue;
                        }
                        ByteBuffer buffer = FileVideoTrack.getDecoder(track).getInputBuffer(index);
                        // readSampleData returns a negative size once the extractor has no samples
                        // left. An empty buffer flagged end-of-stream is then queued so the
                        // decoder can drain.
                        int sampleSize = FileVideoTrack.getExtractor(track).readSampleData(buffer, 0);
                        if (sampleSize < 0) {
                            FileVideoTrack.getDecoder(track).queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        }
                        long sampleTimeUs;
                        // The sample is queued with the extractor's own time and flags, so
                        // key-frame markers reach the decoder unchanged.
                        if(!inputDone) {
                            sampleTimeUs = FileVideoTrack.getExtractor(track).getSampleTime();
                            FileVideoTrack.getDecoder(track).queueInputBuffer(index, 0, sampleSize, sampleTimeUs, FileVideoTrack.getExtractor(track).getSampleFlags());
                        }
                        // Output is polled without waiting. Status codes are passed over, and the
                        // next input pass polls again.
                        int outputIndex = FileVideoTrack.getDecoder(track).dequeueOutputBuffer(bufferInfo, 0);
                        if (outputIndex != MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED
                                && outputIndex != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED
                                && outputIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                            // A frame past lastPtsUs ends the track: it is released unrendered,
                            // and inputDone stops the feeding loop.
                            if (bufferInfo.presentationTimeUs > FileVideoTrack.getLastPtsUs(track)) {
                                FileVideoTrack.getDecoder(track).releaseOutputBuffer(outputIndex, false);
                                inputDone = true;
                            }else {
                                // Drains every output buffer already available before the next
                                // input sample is read.
                                while (outputIndex >= 0) {
                                    // Zero-size buffers hold no picture and are released without
                                    // rendering.
                                    if (bufferInfo.size <= 0) {
                                        FileVideoTrack.getDecoder(track).releaseOutputBuffer(outputIndex, false);
                                    } else {
                                        // Effective track rate, e.g. frameRate 30 at speed 2 gives
                                        // 60. A zero or negative product falls back to the
                                        // composer's frame rate.
                                        int actualFrameRate = (int) (track.frameRate * track.speed);
                                        if (actualFrameRate <= 0) {
                                            actualFrameRate = ComposeContext.getFrameRate(composeContext);
                                        }
                                        // Nominal spacing in microseconds, e.g. 1000000 / 60 =
                                        // 16666, or 1000000 / 30 = 33333.
                                        long targetPtsInterval = 1000000 / actualFrameRate;
                                        // The first frame of a run only sets the anchor and leaves
                                        // interval unchanged, so with interval 0 it is output at
                                        // startTime.
                                        if(firstFramePts < 0){
                                            firstFramePts = bufferInfo.presentationTimeUs;
                                        }else if(FileVideoTrack.getFirstPtsUs(track)>0 && !seek) {
                                            if(bufferInfo.presentationTimeUs < FileVideoTrack.getFirstPtsUs(track)) {
                                                // Drop frames decoded before the requested start position
                                                FileVideoTrack.getDecoder(track).releaseOutputBuffer(outputIndex, false);
                                                // The next output is fetched before continue, so the
                                                // drain loop tests the new index rather than the
                                                // released one.
                                                outputIndex = FileVideoTrack.getDecoder(track).dequeueOutputBuffer(bufferInfo, 0);
                                                continue;
                                            }else if(bufferInfo.presentationTimeUs > FileVideoTrack.getFirstPtsUs(track)){
                                                // Fill the gap up to the first frame by reusing the previous frame
                                                long ptsShift = bufferInfo.presentationTimeUs - FileVideoTrack.getFirstPtsUs(track);
                                                // The layer repeats its previous frame while the gap
                                                // is filled, with one handshake per
                                                // targetPtsInterval of gap. Example: firstPtsUs
                                                // 1000000, frame at 1050000, interval 33333, so the
                                                // shift goes 50000 → 16667 → -16666, giving two
                                                // repeats.
                                                ComposeContext.getInputSurface(composeContext).setLayerCurrentDrawReusePreFrame(track.layerId, true);
                                                while(ptsShift > 0){
                                                    ptsShift -= targetPtsInterval;
                                                    if(!notified){
                                                        ComposeContext.getInputSurface(composeContext).setLayerDrawState(track.layerId, 121);
                                                        notified = true;
                                                    }
                                                    // Handshake: raise frameReady and wake waiters on
                                                    // frameLock, then wait on consumeLock until
                                                    // frameConsumed is true, leaving early on cancel,
                                                    // finish or stop. Both flags are then reset for the
                                                    // next frame. The same sequence is used at every
                                                    // point where a frame is handed over.
                                                    synchronized (track.frameLock) {
                                                        track.frameReady.getAndSet(true);
                                                        track.frameLock.notifyAll();
                                                    }
                                                    synchronized (track.consumeLock) {
                                                        while (!track.frameConsumed.get()) {
                                                            try {
                                                                // A timed wait, so the stop conditions are rechecked
                                                                // at least every 33 ms even without a notify. An
                                                                // interrupt is caught and printed, and waiting
                                                                // continues.
                                                                track.consumeLock.wait(33);
                                                                if(track.frameConsumed.get()){
                                                                    break;
                                                                }
                                                                if((ComposeContext.getCancelled(composeContext)!=null && ComposeContext.getCancelled(composeContext).get())
                                                                        || ComposeContext.getVideoFinished(composeContext).get()
                                                                        || track.stopRequested.get()){
                                                                    break;
                                                                }
                                                            }catch (Exception e){
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                        // Cleared under consumeLock, so the next handshake
                                                        // waits for a fresh consumption.
                                                        track.frameConsumed.getAndSet(false);
                                                    }
                                                    synchronized (track.frameLock) {
                                                        track.frameReady.getAndSet(false);
                                                    }

                                                    // Stops repeating once the track should end. The
                                                    // check after rendering then leaves the drain loop.
                                                    if((ComposeContext.getCancelled(composeContext)!=null && ComposeContext.getCancelled(composeContext).get())
                                                            || ComposeContext.getVideoFinished(composeContext).get()
                                                            || track.stopRequested.get()){
                                                        break;
                                                    }
                                                }
                                                ComposeContext.getInputSurface(composeContext).setLayerCurrentDrawReusePreFrame(track.layerId, false);
                                                // Output offset starts at the gap length, so in the
                                                // example the first real frame is placed at
                                                // startTime + 50000. Resetting firstFramePts makes
                                                // the next decoded frame the new anchor for rate
                                                // measurement.
                                                interval = bufferInfo.presentationTimeUs - FileVideoTrack.getFirstPtsUs(track);
                                                seek = true;
                                                firstFramePts = -1;
                                            }
                                        }else{
                                            frameCount++;
                                            // Measured spacing is the average source gap since the
                                            // anchor, divided by speed. Example: anchor 0, third
                                            // frame after it at 100000, speed 1 gives 100000 / 3 =
                                            // 33333. This replaces the nominal spacing and is
                                            // added to interval.
                                            long curInterval = (long) ((bufferInfo.presentationTimeUs - firstFramePts) / frameCount / track.speed);
                                            if(targetPtsInterval != curInterval){
                                                targetPtsInterval = curInterval;
                                            }
                                            interval += targetPtsInterval;
                                        }
                                        // Output timestamp on the composer timeline.
                                        long ptsUs = interval + track.startTime;
                                        // A track faster than the composer drops a frame that is
                                        // more than one interval behind writtenSamples, with no
                                        // handshake. Example: composer 30, track 60, interval
                                        // 16666, writtenSamples 100000; ptsUs 80000 is below
                                        // 83334, so the frame is released unrendered.
                                        if (actualFrameRate > ComposeContext.getFrameRate(composeContext) &&
                                                ptsUs<ComposeContext.getWrittenSamples(composeContext).get()-targetPtsInterval) {
                                            FileVideoTrack.getDecoder(track).releaseOutputBuffer(outputIndex, false);
                                        }else{
                                            // A slower track repeats the previous layer frame
                                            // while ptsUs is more than one interval ahead of
                                            // writtenSamples. writtenSamples is reread on every
                                            // pass, so the loop ends only when that value advances
                                            // or the track stops.
                                            if(actualFrameRate < ComposeContext.getFrameRate(composeContext) && ptsUs>ComposeContext.getWrittenSamples(composeContext).get()+targetPtsInterval) {
                                                ComposeContext.getInputSurface(composeContext).setLayerCurrentDrawReusePreFrame(track.layerId, true);
                                                while(ptsUs > ComposeContext.getWrittenSamples(composeContext).get()+targetPtsInterval) {
                                                    if(!notified){
                                                        ComposeContext.getInputSurface(composeContext).setLayerDrawState(track.layerId, 121);
                                                        notified = true;
                                                    }
                                                    synchronized (track.frameLock) {
                                                        track.frameReady.getAndSet(true);
                                                        track.frameLock.notifyAll();
                                                    }
                                                    synchronized (track.consumeLock) {
                                                        while (!track.frameConsumed.get()) {
                                                            try {
                                                                track.consumeLock.wait(33);
                                                                if(track.frameConsumed.get()){
                                                                    break;
                                                                }
                                                                if((ComposeContext.getCancelled(composeContext)!=null && ComposeContext.getCancelled(composeContext).get())
                                                                        || ComposeContext.getVideoFinished(composeContext).get()
                                                                        || track.stopRequested.get()){
                                                                    break;
                                                                }
                                                            }catch (Exception e){
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                        track.frameConsumed.getAndSet(false);
                                                    }
                                                    synchronized (track.frameLock) {
                                                        track.frameReady.getAndSet(false);
                                                    }
                                                    if((ComposeContext.getCancelled(composeContext)!=null && ComposeContext.getCancelled(composeContext).get())
                                                            || ComposeContext.getVideoFinished(composeContext).get()
                                                            || track.stopRequested.get()){
                                                        break;
                                                    }
                                                }
                                                ComposeContext.getInputSurface(composeContext).setLayerCurrentDrawReusePreFrame(track.layerId, false);
                                            }
                                            // The render flag sends this buffer to the decoder's
                                            // output surface before frameReady is raised, so the
                                            // frame is in place when the handshake starts.
                                            FileVideoTrack.getDecoder(track).releaseOutputBuffer(outputIndex, true);
                                            // Checked before the handshake, so a stopping track
                                            // does not wait on a consumer. break leaves the drain
                                            // loop, and the feeding loop's conditions then end the
                                            // run.
                                            if((ComposeContext.getCancelled(composeContext)!=null && ComposeContext.getCancelled(composeContext).get())
                                                    || ComposeContext.getVideoFinished(composeContext).get()
                                                    || track.stopRequested.get()){
                                                break;
                                            }

                                            // Draw state 121 is sent once per run, before the
                                            // first frame handed over on any of the three paths.
                                            if(!notified){
                                                ComposeContext.getInputSurface(composeContext).setLayerDrawState(track.layerId, 121);
                                                notified = true;
                                            }
                                            synchronized (track.frameLock) {
                                                track.frameReady.getAndSet(true);
                                                track.frameLock.notifyAll();
                                            }
                                            synchronized (track.consumeLock) {
                                                while (!track.frameConsumed.get()) {
                                                    try {
                                                        track.consumeLock.wait(33);
                                                        if(track.frameConsumed.get()){
                                                            break;
                                                        }
                                                        if((ComposeContext.getCancelled(composeContext)!=null && ComposeContext.getCancelled(composeContext).get())
                                                                || ComposeContext.getVideoFinished(composeContext).get()
                                                                || track.stopRequested.get()){
                                                            break;
                                                        }
                                                    }catch (Exception e){
                                                        e.printStackTrace();
                                                    }
                                                }
                                                track.frameConsumed.getAndSet(false);
                                            }
                                            synchronized (track.frameLock) {
                                                track.frameReady.getAndSet(false);
                                            }

                                        }

                                    }
                                    outputIndex = FileVideoTrack.getDecoder(track).dequeueOutputBuffer(bufferInfo, 0);
                                }
                            }
                        }
                        // advance is called only after a real sample was queued. After end of
                        // stream or the lastPtsUs cut there is nothing more to read.
                        if(!inputDone){
                            FileVideoTrack.getExtractor(track).advance();
                        }
                    }
                    break;
                }

            } catch (Exception e) {
                // Any failure in setup or decoding marks the track stopped. finally still marks it
                // done and sets draw state 122.
                e.printStackTrace();
                track.stopped.getAndSet(true);
            } finally {
                track.done.getAndSet(true);
                ComposeContext.getInputSurface(composeContext).setLayerDrawState(track.layerId, 122);
            }
            // The latch is counted down and then dropped, so a waiter must hold its own reference
            // to it before this point.
            track.offerThread = null;
            track.finishLatch.countDown();
            track.finishLatch = null;
            // onStop is reported only when there is no audio track or that track is already done,
            // mirroring the start condition.
            if(ComposeContext.getStateListener(composeContext) != null && (FileVideoTrack.getAudioTrack(track)==null || FileVideoTrack.getAudioTrack(track).done.get())){
                try {
                    ComposeContext.getStateListener(composeContext).onStop(track.trackId);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        /**
         * Pulls frames from the track listener instead of a decoder, storing each one in
         * colorBuffer before the handshake. listener.onStart runs before the first frame and
         * listener.onStop runs in finally, so the listener gets onStop even after a failure.
         */
        public final void offerColorsFrames(ColorsInputTrack track){
            try {
                track.finishLatch = new CountDownLatch(1);
                if(composeContext.stateListener != null){
                    try {
                        composeContext.stateListener.onStart(track.trackId);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                track.started.getAndSet(true);
                // Draw state 121 is set up front here, while the file path sets it just before its
                // first handover.
                composeContext.inputSurface.setLayerDrawState(track.layerId, 121);
                try {
                    // With a null listener this throws and is caught. onVideoInput then fails the
                    // same way, the frame stays null, and the loop ends at once.
                    track.listener.onStart(track.trackId);
                }catch (Exception e){
                    e.printStackTrace();
                }
                boolean inputDone = false;
                while(!inputDone &&
                        !(composeContext.cancelled!=null && composeContext.cancelled.get()) &&
                        !composeContext.videoFinished.get() &&
                        !track.stopRequested.get()) {
                    VideoFrame inProgramFrame = null;
                    try {
                        // Listener failures are caught here, so they end input through the null
                        // check below rather than through the outer catch.
                        inProgramFrame = track.listener.onVideoInput(track.trackId);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    // A null frame, or one with neither RGB nor YUV data, ends input.
                    if (inProgramFrame == null || ((inProgramFrame.rgbColors==null||inProgramFrame.rgbColors.length==0) && (inProgramFrame.yuvBytes==null||inProgramFrame.yuvBytes.length==0))) {
                        inputDone = true;
                        continue;
                    }
                    boolean frameAvailable = false;
                    track.bufferLock.writeLock().lock();
                    try {
                        if (inProgramFrame.rgbColors!=null && inProgramFrame.rgbColors.length>0) {
                            // clear resets the position to 0, so each frame is written from the
                            // start. put throws if rgbColors exceeds the remaining capacity; the
                            // catch prints it, frameAvailable stays false and the frame is not
                            // handed over.
                            track.colorBuffer.clear();
                            track.colorBuffer.put(inProgramFrame.rgbColors);
                            frameAvailable = true;
                        }else if(inProgramFrame.yuvBytes!=null && inProgramFrame.yuvBytes.length>0){
                            track.colorBuffer.clear();
                            // The YUV path passes width2, height2 and the buffer's backing int
                            // array to PixelTool.yuvtoRGB. The buffer position is not moved by
                            // this call.
                            PixelTool.yuvtoRGB(inProgramFrame.yuvBytes, track.width2, track.height2, track.colorBuffer.array());
                            frameAvailable = true;
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }finally {
                        track.bufferLock.writeLock().unlock();
                    }
                    try {
                        // Called for every non-empty frame after the write lock is released,
                        // whether or not the frame was stored.
                        track.listener.onVideoFrameOnLock(track.trackId, inProgramFrame);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    if (frameAvailable) {
                        // Signal the new frame and wait until the compositor has consumed it
                        synchronized (track.frameLock) {
                            track.frameReady.getAndSet(true);
                            track.frameLock.notifyAll();
                        }
                        synchronized (track.consumeLock) {
                            while (!track.frameConsumed.get()) {
                                try {
                                    // A timed wait, so cancel, finish and stop requests are
                                    // noticed within about 33 ms even if nothing notifies
                                    // consumeLock.
                                    track.consumeLock.wait(33);
                                    if(track.frameConsumed.get()){
                                        break;
                                    }
                                    if((composeContext.cancelled!=null && composeContext.cancelled.get())
                                            || composeContext.videoFinished.get()
                                            || track.stopRequested.get()){
                                        break;
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                            track.frameConsumed.getAndSet(false);
                        }
                        synchronized (track.frameLock) {
                            track.frameReady.getAndSet(false);
                        }
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
                track.stopped.getAndSet(true);
            } finally {
                // Runs even after an exception: the track is marked done, draw state 122 is set
                // and the track listener is told onStop.
                track.done.getAndSet(true);
                composeContext.inputSurface.setLayerDrawState(track.layerId, 122);
                try {
                    track.listener.onStop(track.trackId);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            // Releases the latch the same way as the file path. The state listener is read once
            // into a local, so the null check and the call use the same reference.
            track.offerThread = null;
            track.finishLatch.countDown();
            track.finishLatch = null;
            OnComposerStateListener stateListener = composeContext.stateListener;
            if(stateListener != null){
                try {
                    stateListener.onStop(track.trackId);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }
}
