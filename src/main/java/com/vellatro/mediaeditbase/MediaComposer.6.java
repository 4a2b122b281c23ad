/*
 * Mixes video layers into one output stream. A mix thread steps a presentation clock forward by
 * the context's duration. On each step it waits for every due track, other than
 * ShareSourceVideoTrack ones, to raise frameReady, then has the input surface draw a frame at that
 * time. Each due track gets its own lazily started offer thread; for Canvas tracks,
 * offerCanvasFrames has the listener draw, raises frameReady under frameLock, then blocks on
 * consumeLock until frameConsumed is set. When a step finds no frame and no track still waiting
 * for its start, the encoder is told input has ended. Every track's started flag is then set, and
 * each finishLatch is awaited.
 */
package com.vellatro.mediaeditbase;
import android.graphics.Canvas;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class MediaComposer {

    //子轨道基类
    public class BaseTrack {

        //轨道开始时间
        public long startTime = -1;

        //轨道结束时间
        public long endTime = -1;

        //播放速度，默认1
        public float speed = 1.0f;

        //为true时轨道停止处理
        public AtomicBoolean started = new AtomicBoolean(false);

        //轨道处理线程已开始
        public AtomicBoolean finished = new AtomicBoolean(false);

        //处理过程中是否出错
        public AtomicBoolean stopped = new AtomicBoolean(false);

        //是否处理完毕
        public AtomicBoolean done = new AtomicBoolean(false);

        //子轨道ID
        public int trackId;

        //音画数据处理线程闭锁门
        public CountDownLatch finishLatch;

        /**
         * As the code here uses them, started is the stop request that the mix thread sets during
         * cleanup and the offer loop polls. finished is set when offering begins, stopped is set
         * when offering throws, and done is set in offerCanvasFrames' finally block.
         */
        private BaseTrack() {}
    }

    //视频子轨道基类
    public class VideoBaseTrack extends BaseTrack {

        //视频图层ID
        public int layerId;

        public float clipBottom,clipRight;

        public EVideoScaleType scaleType;

        public float scaleX;

        public float scaleY;

        public float scaleX2;

        public float scaleY2;

        public float alpha;

        public float rotation;

        public int rotation2;

        public int frameRate;

        public int width;

        public int height;

        //渲染处理器
        public RenderFilter filter;

        //是否有新的一帧准备好
        public AtomicBoolean frameReady = new AtomicBoolean(false);

        //frameReady的同步锁
        public Object frameLock = new Object();

        //帧准备好信号是否被消费
        public AtomicBoolean frameConsumed = new AtomicBoolean(false);

        //frameConsumed的同步锁
        public Object consumeLock = new Object();

        //视频帧提供线程
        public VideoFrameOfferThread offerThread;

        /**
         * Being private, this constructor can only be called from code inside MediaComposer.
         */
        private VideoBaseTrack() {
            super();
        }
    }

    //Canvas输入子轨道
    public class CanvasInputTrack extends VideoBaseTrack {

        //绘制回调监听
        public OnCanvasInputTrackListener listener;

        //画布，传给绘制回调
        public Canvas canvas;
    }

    //共享源轨道画面的视频轨道，混合时被跳过
    public class ShareSourceVideoTrack extends VideoBaseTrack {

        //源轨道
        public VideoBaseTrack sourceTrack;
    }

    //视频帧混合线程
    public class VideoMixThread extends Thread {

        //合成上下文
        public ComposeContext composeContext;

        /**
         * composeContext must be assigned before start(), because run dereferences it at once.
         */
        private VideoMixThread() {}

        /**
         * The thread clears videoMixThread, counts videoMixLatch down and only then nulls it, so a
         * thread that already holds the latch is still released.
         */
        @Override
        public void run() {
            // Becomes true once a pass over the tracks finds no ready frame and no track waiting
            // for its start time; it ends the loop and triggers end-of-input.
            boolean tempFlag = false;
            // The clock starts at 0, so a track whose endTime is left at the default -1 fails the
            // endTime check at every step and is never mixed.
            long presentationTimeUs = 0L;

            try {
                ComposeContext context = composeContext;

                // Created here and counted down in the finally block, so other threads can wait
                // until this mix thread has fully stopped.
                context.videoMixLatch = new CountDownLatch(1);

                composeContext.audioStarted.getAndSet(true);

                //初始化视频编码线程
                composeContext.videoEncodeThread = new VideoEncodeAndMuxThread();
                // The encode thread shares the same context and must receive it before start().
                composeContext.videoEncodeThread.composeContext = composeContext;
                composeContext.videoEncodeThread.start();

                //循环混合视频帧，直到没有数据、被取消或结束
                while (!tempFlag && (composeContext.cancelled == null || !composeContext.cancelled.get()) && !composeContext.videoFinished.get()) {

                    //记录有无取到帧数据
                    boolean hasFrame = false;

                    //是否有轨道还没到开始时间
                    boolean pause = false;

                    // The read lock is held across the frame waits below, so any writer on this
                    // lock's write side blocks until the pass ends.
                    composeContext.videoTracksLock.readLock().lock();
                    try {
                        Iterator<VideoBaseTrack> videoTrackIterator = composeContext.videoTracks
                                .iterator();
                        while (videoTrackIterator.hasNext()) {
                            VideoBaseTrack videoTrack = videoTrackIterator.next();
                            //跳过共享源的轨道
                            if (videoTrack instanceof ShareSourceVideoTrack) {
                                // These tracks are skipped so that no offer thread is started or
                                // waited on for them.
                                continue;
                            }
                            //跳过已结束、出错、处理完或要求停止的轨道
                            if (videoTrack.endTime < presentationTimeUs
                                    || videoTrack.stopped.get()
                                    || videoTrack.done.get()
                                    || videoTrack.started.get()) {
                                // A track whose started flag is set has been asked to stop, so it
                                // is also skipped.
                                continue;
                            }
                            //轨道还没到开始时间
                            if (videoTrack.startTime > presentationTimeUs) {
                                // For example, with startTime 500000 and a duration of 33333, the
                                // clock reaches 499995 after 15 steps, still pauses, and the track
                                // becomes due at 533328.
                                pause = true;
                                continue;
                            }

                            // The offer thread is created only once, when the track first becomes
                            // due; offerCanvasFrames clears this field when it finishes.
                            if (videoTrack.offerThread == null) {
                                VideoFrameOfferThread offerThread = new VideoFrameOfferThread();
                                videoTrack.offerThread = offerThread;
                                offerThread.composeContext = composeContext;
                                offerThread.track = videoTrack;
                                offerThread.start();
                            }

                            //等待直到有数据才继续
                            synchronized (videoTrack.frameLock) {
                                // Polls in waits of up to 33 ms, so a missed notify only costs one
                                // timeout before the flags are checked again.
                                while (videoTrack.frameReady.get() == false) {
                                    try {
                                        videoTrack.frameLock.wait(33);
                                        // Leaves the wait when the track ends, fails or has its
                                        // frame, or when the whole compose is cancelled or
                                        // finished.
                                        if (videoTrack.stopped.get()
                                                || videoTrack.done.get()
                                                || videoTrack.frameReady.get()
                                                || (composeContext.cancelled != null && composeContext.cancelled.get())
                                                || composeContext.videoFinished.get()) {
                                            break;
                                        }
                                        if (videoTrack.started.get()) {
                                            break;
                                        }
                                    } catch (Exception e) {
                                        // Exceptions, including interrupts, are printed and the
                                        // wait loop continues.
                                        e.printStackTrace();
                                    }
                                }
                                // frameReady is only read here, not cleared; the offer thread
                                // clears it after its frame is consumed.
                                if (videoTrack.frameReady.get()) {
                                    hasFrame = true;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Released in finally, so an exception during the pass cannot leave the
                        // read lock held.
                        composeContext.videoTracksLock.readLock().unlock();
                    }

                    // Draws one frame if at least one due track had a frame ready; a track that
                    // timed out without one simply contributes nothing at this time.
                    if (hasFrame) {
                        composeContext.inputSurface.lockOutputSurface();
                        composeContext.inputSurface.drawFrame(presentationTimeUs);
                        // Passes the clock scaled by 1000 to the surface.
                        composeContext.inputSurface.setPresentationTime(presentationTimeUs * 1000);
                        composeContext.inputSurface.flushAllInputToOutput();
                        composeContext.inputSurface.unlockOutputSurface();

                        // writtenSamples mirrors the advanced clock after each drawn frame.
                        presentationTimeUs += context.duration;
                        composeContext.writtenSamples.getAndSet(presentationTimeUs);
                    } else {
                        if (pause) {
                            // Time still advances while only not-yet-started tracks remain, so
                            // empty steps move the clock toward their start times.
                            presentationTimeUs += context.duration;
                            composeContext.writtenSamples.getAndSet(presentationTimeUs);
                        } else {
                            tempFlag = true;
                        }
                    }
                }

                // End-of-input is signalled here only for a natural end; the error path signals it
                // separately, and cancellation or videoFinished do not signal it here.
                if (tempFlag) {
                    //通知编码器输入结束
                    composeContext.videoEncoder.signalEndOfInputStream();
                }

            } catch (Exception e) {
                e.printStackTrace();

                // Hands the exception to recordCancelError before the encoder is told that input
                // has ended.
                recordCancelError(MediaComposer.this, composeContext, e);

                try {
                    //通知编码器输入结束
                    composeContext.videoEncoder.signalEndOfInputStream();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            } finally {
                //停止所有轨道并等待其结束
                composeContext.videoTracksLock.readLock().lock();
                try {
                    Iterator<VideoBaseTrack> videoTrackIterator = composeContext.videoTracks
                            .iterator();
                    while (videoTrackIterator.hasNext()) {
                        VideoBaseTrack videoTrack = videoTrackIterator.next();
                        // Sets the flag that makes each offer loop exit, then waits for that
                        // track's finishLatch, which offerCanvasFrames counts down as it finishes.
                        videoTrack.started.getAndSet(true);
                        if (videoTrack.finishLatch != null) {
                            try {
                                videoTrack.finishLatch.await();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    composeContext.videoTracksLock.readLock().unlock();
                }

                //正常结束混合线程
                composeContext.videoMixThread = null;
                //解开视频混合闭锁门
                composeContext.videoMixLatch.countDown();
                //释放视频混合闭锁门
                composeContext.videoMixLatch = null;
            }
        }
    }

    //视频帧读取和渲染线程
    public class VideoFrameOfferThread extends Thread {

        //合成上下文
        public ComposeContext composeContext;

        //该线程处理的视频轨道
        public VideoBaseTrack track;

        /**
         * finishLatch exists from the start of this method until its end; the mix thread's cleanup
         * waits on it.
         */
        public final void offerCanvasFrames(CanvasInputTrack track) {
            try {

                //设置完成闭锁门，处理结束时抬起
                track.finishLatch = new CountDownLatch(1);

                // The stateListener is optional, and its exceptions are printed so they cannot
                // abort offering.
                if (composeContext.stateListener != null) {
                    try {
                        composeContext.stateListener.onStart(track.trackId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                //开始循环
                track.finished.getAndSet(true);

                //开始绘制该图层
                composeContext.inputSurface.setLayerDrawState(track.layerId, 0x79);

                try {
                    // listener is dereferenced without a null check; if it is null, the exception
                    // is caught below and stopped is set.
                    track.listener.onStart(track.trackId);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Set when onDraw returns false or throws, which ends this track's loop.
                boolean error = false;

                // The loop also exits on cancellation, on videoFinished, or when the mix thread
                // sets started.
                while (!error
                        && (composeContext.cancelled == null || !composeContext.cancelled.get())
                        && !composeContext.videoFinished.get()
                        && !track.started.get()) {

                    boolean result = false;
                    try {
                        // A thrown exception leaves result false, so it ends the track the same
                        // way as a false return.
                        result = track.listener.onDraw(track.trackId, track.canvas);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (!result) {
                        error = true;
                        continue;
                    }

                    // Raises frameReady and wakes the mix thread waiting on frameLock.
                    synchronized (track.frameLock) {
                        track.frameReady.getAndSet(true);
                        track.frameLock.notifyAll();
                    }

                    //等待消费者消费
                    synchronized (track.consumeLock) {
                        // Waits in 33 ms steps for frameConsumed, giving up on cancellation,
                        // videoFinished or a stop request.
                        while (!track.frameConsumed.get()) {
                            try {
                                track.consumeLock.wait(33);
                                //还没被消费，检查是否取消操作了
                                if (!track.frameConsumed.get()) {
                                    if ((composeContext.cancelled != null && composeContext.cancelled.get())
                                            || composeContext.videoFinished.get()
                                            || track.started.get()) {
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Reset even when the wait was abandoned, so the next frame always needs a
                        // fresh consumption.
                        track.frameConsumed.getAndSet(false);
                    }

                    synchronized (track.frameLock) {
                        // frameReady is cleared only after the consume wait, so the mix thread
                        // keeps seeing the current frame as ready until then.
                        track.frameReady.getAndSet(false);
                    }

                }

            } catch (Exception e) {

                e.printStackTrace();
                // Only exceptions that escape the inner handlers reach here; a false or failing
                // onDraw ends the loop without setting stopped.
                track.stopped.getAndSet(true);

            } finally {

                // Runs on every exit path, so the mix thread's wait loop and skip checks see the
                // track as done.
                track.done.getAndSet(true);

                //停止渲染
                composeContext.inputSurface.setLayerDrawState(track.layerId, 0x7A);

                try {
                    // listener.onStop is always attempted, even after an error.
                    track.listener.onStop(track.trackId);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            // Clearing offerThread before releasing finishLatch lets the mix thread create a new
            // offer thread if the track becomes due again.
            track.offerThread = null;
            //抬起闭锁门，让等待的线程继续
            track.finishLatch.countDown();
            // The latch is counted down before being nulled, so a mix thread already awaiting it
            // is released.
            track.finishLatch = null;

            // The state listener's per-track onStop comes last, after the track's own listener has
            // stopped.
            if (composeContext.stateListener != null) {
                try {
                    composeContext.stateListener.onStop(track.trackId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //输出状态回调监听
    public interface OnComposerStateListener {
        void onStart(String targetFile);
        /**
         * offerCanvasFrames calls this overload with the track's trackId.
         */
        void onStart(int layoutId);
        void onProgress(String targetFile, long presentationTimeUs, int progress);
        /**
         * offerCanvasFrames calls this with the trackId once the track's offering has ended.
         */
        void onStop(int layoutId);
        void onFinish(String targetFile, long presentationTimeUs);
        void onInterrupt(String targetFile);
    }

    //Canvas输入轨道回调监听
    public interface OnCanvasInputTrackListener {
        void onStart(int layoutId);
        /**
         * Returning false, or throwing, ends the track's offer loop after this call.
         */
        boolean onDraw(int layoutId, Canvas canvas);
        void onStop(int layoutId);
    }
}
