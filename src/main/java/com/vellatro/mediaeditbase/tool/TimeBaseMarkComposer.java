/*
 * Renders a video whose frames are drawn by a listener onto a canvas, encodes it as H.264 and
 * writes it to an MP4 file, with one job per output path. start checks the arguments and picks an
 * encode size and bit rate from the quality level and the encoder's limits. It then configures the
 * encoder and muxer and launches a frame input thread, which starts the encoder and a drain
 * thread. The input thread draws one frame per frame step into the encoder's input surface, while
 * the drain thread moves encoded output into the muxer and reports progress. Both threads share
 * one MediaInfo per job and poll its cancel flag. Errors also set that flag, so a failed running
 * job ends through finishCompose as an interrupt and its file is deleted.
 */
package com.vellatro.mediaeditbase.tool;

import android.graphics.Canvas;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Range;

import com.vellatro.mediaeditbase.MISOSurface;
import com.vellatro.mediaeditbase.TextureRender;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 生成时间水印
 */
public class TimeBaseMarkComposer
{
    /**
     * Job records keyed by output path. start writes a record once its argument checks pass, and
     * getError reads it. Starting a second job on the same path replaces the earlier record.
     */
    public ConcurrentHashMap<String,MediaInfo> infos = new ConcurrentHashMap<>();

    /**
     * 输出视频质量级别
     */
    public enum EComposeQualityType
    {
        /**
         * 低质量视频，最高输出分辨率960x960,码率为普通质量的一半
         */
        EQualityLow,
        /**
         * 普通质量视频，最高输出分辨率1280x1280，码率按像素数计算
         */
        EQualityNormal,
        /**
         * 高质量视频，最高输出分辨率1920x1920，码率为普通质量的8倍
         */
        EQualityHigh,
    }

    /**
     * 封装配置信息,通常都配置效果不是十分满意，可以整理源代码，根据自己对于码率计算适配的规则调整
     */
    public static class ComposeConfigure
    {
        /************************Encoding Attributes********************/
        /**
         * 输出的视频宽度
         */
        public int outputVideoWidth;
        /**
         * 输出的视频高度
         */
        public int outputVideoHeight;
        /**
         * 输出视频总时长,微妙单位
         */
        public long duration;
        /**
         * 输出视频帧率
         */
        public int outputVideoFrameRate;
        /**
         * 输出视频比特率,单位 BitS，当前由质量级别自动计算
         */
        public int outputVideoBitRate;
        /**
         * 输出视频I帧间隔，单位秒,当前固定为1
         */
        public int outputVideoIFrameInterval = 1;
        /**
         * 视频传输质量级别，鉴于配置不是十分准确，这里使用质量级别配置
         */
        public EComposeQualityType qualityType = EComposeQualityType.EQualityNormal;
    }

    /**
     * 视频合成状态观察接口
     */
    public interface OnComposerStateListener
    {
        /**
         * 任务中断回调，调用者结束合成操作，会回收已经生成的文件，该回调在真正被中断的线程中执行
         * @param path 生成视频全路径
         */
        void onInterrupt(String path);

        /**
         * 合成完成回调 ,合成完成后已经回收了所有资源
         * @param path 生成视频全路径
         * @param processTimeMillis 合成任务耗时
         */
        void onFinish(String path,long processTimeMillis);

        /**
         * 合成进度回调,进度变化回调，该方法运行在Encode线程中。
         * @param path 处理文件全路径
         * @param percent 进度百分比
         */
        void onProgress(String path,int percent);
        /**
         * 视频帧图像处理回调函数，使用者在这里处理每帧与画布关联的一些内容，合图会自动整合每一
         * 帧画面，如：时间戳信息等. 注意，如果不绘制内容则返回false即可
         * 注意,这个函数运行在帧输入线程中，请确保资源的可用性
         * @param filePath 当前处理的文件全路径
         * @param canvas 与帧画面关联的画布,生成的合图画面居中铺满视频画面
         * @param frameDuration 当前帧画面时间戳，联合outputVideoFrameRate就能确定该文件视频进度信息
         * @param origin 发起持有该对象
         * @return 是否已经编辑完图像信息
         */
        boolean onFrameBitmapProcess(String filePath,Canvas canvas,long frameDuration,Object origin);
    }

    /**
     * Per-job state shared by the caller's thread, the input thread and the drain thread. start
     * fills the configuration, muxer, encoder, surface and encode size before the input thread is
     * started.
     */
    public class MediaInfo
    {
        public VideoFrameInputThread inputThread;
        /**
         * The input thread sets this just before it starts the drain thread. It stays null if the
         * input thread fails first, which tells that thread's error path to call finishCompose
         * itself.
         */
        public VideoEncodeAndMuxThread muxThread;

        public OnComposerStateListener listener;
        /**
         * Caller's stop flag, read before every frame and every drain pass. It may be null; in
         * that case recordError installs a new flag set to true.
         */
        public AtomicBoolean cancelled;
        public String path;
        /**
         * Private copy of the caller's configuration taken in start, so later changes by the
         * caller do not reach a running job. start writes the normalized frame rate back into it,
         * and the input thread derives its frame step from that value.
         */
        public ComposeConfigure configure;

        public MediaCodec encoder;

        public MediaFormat outputFormat;
        /**
         * Stays -1 until the encoder reports its output format. At that point the drain thread
         * adds the track, starts the muxer and writes every sample with this index.
         */
        public int videoTrackIndex = -1;
        public MediaMuxer muxer;

        public int encodeWidth;
        public int encodeHeight;
        public int pixelCount;
        public int frameRate;
        public int bitRate;
        public int iFrameInterval;

        public MISOSurface surface;
        /**
         * Id returned by addCanvasInputLayer for the listener-drawn layer; it is used afterwards
         * to set that layer's draw state.
         */
        public int layerId;

        /**
         * Set to true by the drain thread when its loop ends, by recordError and by finishCompose.
         */
        public AtomicBoolean finished = new AtomicBoolean(false);
        public long startTimeMillis;
        /**
         * Highest percent reported so far. It starts at 0, so progress 0 is never reported and
         * each later report is strictly larger.
         */
        public int lastProgress;
        /**
         * Failure text read by getError. start fills it on setup failure and clears it on success,
         * and recordError appends stack frames when a running job fails.
         */
        public String errorMessage;
    }

    /**
     * Produces the frames: starts the encoder and the drain thread, adds a canvas layer that calls
     * the listener, draws each frame time into the encoder's input surface, and finally signals
     * end of input so the drain thread sees end of stream.
     */
    public class VideoFrameInputThread extends Thread
    {
        public MediaInfo info;

        @Override
        public void run()
        {
            try
            {
                // The encoder starts here, after start has configured it and created its input
                // surface. The drain thread is created only after this call succeeds, so it never
                // dequeues from an unstarted codec.
                info.encoder.start();
                info.muxThread = new VideoEncodeAndMuxThread();
                info.muxThread.info = info;
                info.muxThread.start();
                // Layer setup is bracketed by a lock and an unlock of the output surface, the same
                // as each frame drawn below.
                info.surface.lockOutputSurface();
                info.surface.initRender();
                // The draw callback returns the listener's answer, or false when there is no
                // listener. An exception from the listener is printed and treated as false instead
                // of ending the compose.
                info.layerId = info.surface.addCanvasInputLayer(info.encodeWidth,info.encodeHeight,0,0,0,0,null,0,new TextureRender.OnCanvasDrawListener()
                {
                    @Override public boolean onDraw(Canvas canvas,long frameDuration)
                    {
                        if (info.listener != null)
                        {
                            try
                            {
                                return info.listener.onFrameBitmapProcess(info.path,canvas,frameDuration,info);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                return false;
                            }
                        }
                        return false;
                    }
                },null);
                info.surface.unlockOutputSurface();
                info.surface.setLayerDrawState(info.layerId, 121);
                long duration = info.configure.duration;
                // Frame step in microseconds; start has normalized the frame rate to 1..30 when
                // codec info was available. At 30 fps the step is 33333, so a 2,000,000 duration
                // gives frames at 0, 33333, up to 1999980. That makes 61 frames, because the end
                // time is included.
                long frameDurationStep = 1000000/info.configure.outputVideoFrameRate;
                for(long time = 0;time<=duration;time+=frameDurationStep)
                {
                    // Checked before each frame, so a cancel takes effect within one frame. A null
                    // flag means the job stops only after recordError installs a flag.
                    if(info.cancelled == null || !info.cancelled.get())
                    {
                        /*
                        * 这样是精确取帧，可根据实际业务调整
                        * 如果取帧明显有卡顿，注意检查每帧离屏画面干扰主线程中的内容，可以设置离屏画面渲染为TextureView
                        * 的模式
                        * */
                        long frameDuration = time;
                        if(frameDuration>duration)
                            break;
                        info.surface.lockOutputSurface();
                        // The frame time goes to the draw step in microseconds, and to the surface
                        // presentation time multiplied by 1000.
                        info.surface.drawFrame(frameDuration);
                        info.surface.setPresentationTime(time*1000);
                        info.surface.flushAllInputToOutput();
                        info.surface.unlockOutputSurface();
                    }
                    else
                        break;
                }
                // End of input is signalled after the last frame or after a cancel. This lets the
                // encoder emit its end-of-stream buffer, which the drain thread waits for.
                info.encoder.signalEndOfInputStream();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // recordError marks the job cancelled. The drain thread then leaves its loop, and
                // finishCompose reports onInterrupt and deletes the file.
                recordError(info,e);
                try
                {
                    // End of input is signalled even on failure, so a drain thread waiting for end
                    // of stream is not left waiting. If the encoder never started this call can
                    // throw again, and that is only printed.
                    info.encoder.signalEndOfInputStream();
                }
                catch (Exception e1)
                {
                    e1.printStackTrace();
                }
                // When the failure came before the drain thread started, nothing else reaches
                // finishCompose, so it runs here.
                if(info.muxThread == null)
                    finishCompose(info);
            }
        }
    }

    /**
     * Drains the encoder: moves each encoded buffer into the muxer and reports progress, and its
     * finally block tears the job down through finishCompose.
     */
    public class VideoEncodeAndMuxThread extends Thread
    {
        public MediaInfo info;

        @Override
        public void run()
        {
            try
            {
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                while (info.cancelled == null||!info.cancelled.get())
                {
                    // The timeout is in microseconds, so this waits up to one second; the cancel
                    // flag is checked again at least that often while the encoder is idle.
                    int indexOut = info.encoder.dequeueOutputBuffer(bufferInfo,1000000);
                    switch (indexOut)
                    {
                        case  MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                            // The muxer track can only be added once the encoder reports its real
                            // output format, and the muxer must be started before any sample is
                            // written. Both therefore happen here, on the format change.
                            info.outputFormat = info.encoder.getOutputFormat();
                            if(info.outputFormat != null)
                            {
                                info.videoTrackIndex = info.muxer.addTrack(info.outputFormat);
                                info.muxer.start();
                            }
                            else
                            {
                                // A null format is treated as a failure: recording it cancels the
                                // job. The return still passes through the finally block, which
                                // does the cleanup.
                                recordError(info,new RuntimeException("video output format exception"));
                                return;
                            }
                            break;
                        case MediaCodec.INFO_TRY_AGAIN_LATER:
                            break;
                        default:
                            // Other negative codes skip this loop. The loop writes every buffer
                            // that is ready, then polls again with a zero timeout, so a burst of
                            // output is emptied without waiting.
                            while(indexOut>=0)
                            {
                                ByteBuffer encodeData = info.encoder.getOutputBuffer(indexOut);
                                info.muxer.writeSampleData(info.videoTrackIndex, encodeData, bufferInfo);
                                // The presentation time is read before the buffer is released,
                                // since the next dequeue may refill bufferInfo.
                                long currentPresentationUs = bufferInfo.presentationTimeUs;
                                info.encoder.releaseOutputBuffer(indexOut,false);
                                indexOut = info.encoder.dequeueOutputBuffer(bufferInfo,0);
                                if(info.listener != null)
                                {
                                    // Percent is presentation time over total duration; for
                                    // example, 1,000,000 of 2,000,000 gives 50. It is reported
                                    // only when it rises above the last reported value, and a
                                    // listener exception is printed without stopping the drain.
                                    int progress = (int)((currentPresentationUs/((float)info.configure.duration))*100);
                                    if(info.lastProgress < progress)
                                    {
                                        info.lastProgress = progress;
                                        try
                                        {
                                            info.listener.onProgress(info.path,progress);
                                        }
                                        catch (Exception e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                            break;
                    }
                    // End of stream, which follows the input thread's end-of-input signal, ends
                    // the loop normally.
                    if((bufferInfo.flags&MediaCodec.BUFFER_FLAG_END_OF_STREAM)!=0)
                    {
                        info.finished.getAndSet(true);
                        break;
                    }
                }
                info.finished.getAndSet(true);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                recordError(info,e);
            }
            finally
            {
                // Teardown always runs on the drain thread, whether the compose ends normally, by
                // cancel, or by error, so listener callbacks arrive here. It waits for the input
                // thread first, so the encoder and surface are not released while still in use.
                // While waiting it keeps releasing encoder output, so an input thread blocked on a
                // full encoder input surface can still finish.
                try
                {
                    // The current-thread check prevents this thread from joining itself, which
                    // would never return.
                    if(info.inputThread != null && info.inputThread != Thread.currentThread())
                    {
                        MediaCodec.BufferInfo drainInfo = new MediaCodec.BufferInfo();
                        while(info.inputThread.isAlive())
                        {
                            try
                            {
                                // A 10 ms dequeue and a 10 ms join alternate, freeing encoder
                                // output and checking whether the input thread has ended. Output
                                // freed here is released without being written to the muxer.
                                int index = info.encoder.dequeueOutputBuffer(drainInfo,10000);
                                if(index >= 0)
                                    info.encoder.releaseOutputBuffer(index,false);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            info.inputThread.join(10);
                        }
                    }
                }
                catch (InterruptedException e)
                {
                    // Restores the interrupt flag and goes on to cleanup without waiting any
                    // further.
                    Thread.currentThread().interrupt();
                }
                finishCompose(info);
            }
        }
    }

    //------------------------------------------------------
    public static void finishCompose(MediaInfo info)
    {
        // Releases the encoder, the surface and the muxer in that order, each in its own try so
        // one failure does not skip the rest, then reports to the listener. A cancelled job,
        // including one failed through recordError, has its file deleted and gets onInterrupt; any
        // other job gets onFinish. It is called from the drain thread's finally block, or from the
        // input thread when that thread fails before the drain thread exists.
        if(info == null) return;
        info.finished.getAndSet(true);
        if(info.encoder != null)
        {
            try
            {
                info.encoder.stop();
                info.encoder.release();
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
            }
        }
        if(info.surface != null)
        {
            try
            {
                info.surface.release();
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
            }
        }
        if(info.muxer != null)
        {
            try
            {
                // If the muxer never started, for example because no output format arrived, stop
                // throws and the exception is only printed.
                info.muxer.stop();
                info.muxer.release();
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
            }
        }
        if(info.listener != null)
        {
            if(info.cancelled != null && info.cancelled.get())
            {
                // The partial file is removed before onInterrupt is called, so the path is already
                // gone when the listener runs.
                new File(info.path).delete();
                info.listener.onInterrupt(info.path);
            }
            else
            {
                // Elapsed milliseconds are counted from the start call, so they include setup and
                // not just encoding.
                info.listener.onFinish(info.path,System.currentTimeMillis()-info.startTimeMillis);
            }
        }
    }

    public static void recordError(MediaInfo info,Exception e)
    {
        // Appends four lines per stack frame (file, class, method, line number) to any existing
        // message; the exception's own message is not included. It then sets or creates the cancel
        // flag, which both thread loops poll, so a recorded error stops the job and finishCompose
        // reports it as an interrupt.
        if(info == null) return;
        if(e != null)
        {
            StackTraceElement[] stack = e.getStackTrace();
            if(stack != null)
            {
                if(info.errorMessage == null)
                    info.errorMessage = "";
                for(StackTraceElement ee : stack)
                {
                    info.errorMessage += ee.getFileName()+"\n";
                    info.errorMessage += ee.getClassName()+"\n";
                    info.errorMessage += ee.getMethodName()+"\n";
                    info.errorMessage += ee.getLineNumber()+"\n";
                }
            }
        }
        if(info.cancelled != null)
            info.cancelled.getAndSet(true);
        else
            info.cancelled = new AtomicBoolean(true);
        info.finished.getAndSet(true);
    }

    /**
     * 获取错误信息
     * @param filePath 处理路径
     * @return 错误信息
     */
    public String getError(String filePath)
    {
        // A null path and an unknown path both give null. So does a job that started without error
        // and has not failed since.
        if(filePath == null)
            return null;
        else
        {
            MediaInfo info = infos.get(filePath);
            return info!=null?info.errorMessage:null;
        }
    }

    /**
     * 启动视频生成,一个时间水印生成器可以同时启动多个生成任务,但不要做不必要的任务处理，通常不用考虑
     * 整个资源回收
     * @param path 目标视频生成全路径，该目标路径父目录不存在会尝试自动创建，如果文件存在会自动覆盖该文件
     * @param configure 工作配置信息，如：目标尺寸等
     * @param cancelled 取消任务指示函数，内部持续测试该值取消任务，可以不写
     * @param listener 任务监听器
     * @return 是否已经启动成功
     */
    public boolean start(String path,ComposeConfigure configure,AtomicBoolean cancelled,OnComposerStateListener listener)
    {
        // A job needs a path, a listener, a positive size and at least 2,000,000 microseconds of
        // duration. Otherwise start returns false, nothing is stored in infos, and getError gives
        // null for that path.
        if(path != null && configure != null && listener!= null && configure.outputVideoWidth>0&&
                configure.outputVideoHeight>0&&configure.duration>=2000000)
        {
            MediaInfo info = new MediaInfo();
            // The record is stored before setup, so getError can report a setup failure for this
            // path.
            infos.put(path,info);
            info.startTimeMillis = System.currentTimeMillis();
            info.path = path;

            info.configure = new ComposeConfigure();
            info.configure.outputVideoWidth = configure.outputVideoWidth;
            info.configure.outputVideoHeight = configure.outputVideoHeight;
            info.configure.duration = configure.duration;
            info.configure.outputVideoFrameRate = configure.outputVideoFrameRate;
            info.configure.outputVideoBitRate = configure.outputVideoBitRate;
            info.configure.outputVideoIFrameInterval = configure.outputVideoIFrameInterval;
            info.configure.qualityType = configure.qualityType;

            info.cancelled = cancelled;
            info.listener = listener;

            try
            {
                File destinationFile = new File(path);
                // A path with no parent makes getParentFile return null. The resulting exception
                // is caught below, the muxer stays null, and start returns false with that message
                // recorded.
                if((!destinationFile.getParentFile().exists()||(!destinationFile.getParentFile().isDirectory()))
                        &&(!destinationFile.getParentFile().mkdirs()))
                {
                    info.errorMessage = "Target directory create failed!\n"+destinationFile.getParentFile().getPath();
                    return false;
                }
                // Creating the muxer opens the output file. If this throws, the catch records the
                // message and the null muxer makes start return false below.
                info.muxer = new MediaMuxer(info.path,MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                info.muxer.setOrientationHint(0);//没有定向旋转信息
            }
            catch (Exception e)
            {
                e.printStackTrace();
                info.errorMessage = "";
                info.errorMessage += e.getLocalizedMessage()+"\n";
                StackTraceElement[] stack = e.getStackTrace();
                if(stack != null)
                {
                    for(StackTraceElement ee : stack)
                    {
                        info.errorMessage += ee.getFileName()+"\n";
                        info.errorMessage += ee.getClassName()+"\n";
                        info.errorMessage += ee.getMethodName()+"\n";
                        info.errorMessage += ee.getLineNumber()+"\n";
                    }
                }
            }

            if(info.muxer == null)
                return false;
            /*创建多媒体封装工具并配置*/
            try
            {
                info.encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                MediaCodecInfo encoderInfo = info.encoder.getCodecInfo();
                if(encoderInfo != null)
                {
                    MediaCodecInfo.VideoCapabilities videoCapabilities = encoderInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC).getVideoCapabilities();
                    int expectWidth,expectHeight;
                    expectWidth = info.configure.outputVideoWidth;
                    expectHeight = info.configure.outputVideoHeight;
                    int maxExceptWidth,maxExceptHeight;
                    // The quality level caps each side at 960 for Low, 1920 for High, and 1280 for
                    // Normal or any other value.
                    if (configure.qualityType == EComposeQualityType.EQualityLow)
                    {
                        maxExceptWidth = maxExceptHeight = 960;
                    }
                    else if (configure.qualityType == EComposeQualityType.EQualityNormal)
                    {
                        maxExceptWidth = 1280;
                        maxExceptHeight = 1280;
                    }
                    else if (configure.qualityType == EComposeQualityType.EQualityHigh)
                    {
                        maxExceptWidth = 1920;
                        maxExceptHeight = 1920;
                    }
                    else
                    {
                        maxExceptWidth = 1280;
                        maxExceptHeight = 1280;
                    }
                    // Scales down while keeping the aspect ratio: the side over the limit is set
                    // to the cap and the other side follows. For example, 1080x1920 at Normal
                    // keeps width 1080 at first. Height is then capped at 1280 and width becomes
                    // 1280*0.5625 = 720, giving 720x1280.
                    if (expectWidth>maxExceptWidth)
                    {
                        expectWidth = maxExceptWidth;
                        expectHeight = (int)(expectWidth*(info.configure.outputVideoHeight/(float) info.configure.outputVideoWidth));
                        if(expectHeight>maxExceptHeight)
                        {
                            expectHeight = maxExceptHeight;
                            expectWidth = (int)(expectHeight*(info.configure.outputVideoWidth/ (float) info.configure.outputVideoHeight));
                        }
                    }
                    else
                    {
                        if (expectHeight > maxExceptHeight)
                        {
                            float x = info.configure.outputVideoWidth/(float)info.configure.outputVideoHeight;
                            float y = info.configure.outputVideoHeight/(float)info.configure.outputVideoWidth;
                            expectHeight = maxExceptHeight;
                            expectWidth = (int)(expectHeight*x);
                            if(expectWidth>maxExceptWidth)
                            {
                                expectWidth = maxExceptWidth;
                                expectHeight = (int)(expectWidth*y);
                            }
                        }
                    }
                    // Aspect ratios of the capped size, used to keep its shape when the encoder's
                    // size ranges force a change.
                    float x = expectWidth/(float)expectHeight;
                    float y = expectHeight/(float)expectWidth;

                    // Width is clamped to the encoder's supported widths and height is recomputed
                    // from it; then height is clamped and width is recomputed. When both clamps
                    // change a value, the height clamp comes last and wins.
                    Range<Integer> widthRange = videoCapabilities.getSupportedWidths();
                    Range<Integer> heightRange = videoCapabilities.getSupportedHeights();
                    /*适配编码宽高范围*/
                    if (widthRange != null)
                    {
                        if (expectWidth < widthRange.getLower())
                            expectWidth = widthRange.getLower();
                        else if (expectWidth > widthRange.getUpper())
                            expectWidth = widthRange.getUpper();
                        expectHeight = (int)(expectWidth*y);
                    }
                    if (heightRange != null)
                    {
                        if (expectHeight < heightRange.getLower())
                            expectHeight = heightRange.getLower();
                        else if (expectHeight > heightRange.getUpper())
                            expectHeight = heightRange.getUpper();
                        expectWidth = (int)(expectHeight*x);
                    }
                    /*确保宽高都是偶数*/
                    if (expectWidth%2!=0)
                        expectWidth = expectWidth -1;
                    if (expectHeight%2!=0)
                        expectHeight = expectHeight -1;

                    // Rounding down to even can take a side below the supported minimum, so both
                    // sides are clamped once more. This last clamp does not recompute the other
                    // side.
                    if (widthRange != null)
                    {
                        if (expectWidth < widthRange.getLower())
                            expectWidth = widthRange.getLower();
                        else if (expectWidth > widthRange.getUpper())
                            expectWidth = widthRange.getUpper();
                    }
                    if (heightRange != null)
                    {
                        if (expectHeight < heightRange.getLower())
                            expectHeight = heightRange.getLower();
                        else if (expectHeight > heightRange.getUpper())
                            expectHeight = heightRange.getUpper();
                    }
                    info.encodeWidth = expectWidth;
                    info.encodeHeight = expectHeight;
                    info.pixelCount = expectWidth*expectHeight;
                    info.frameRate = info.configure.outputVideoFrameRate;
                    // Frame rates outside 1..30 become 30. The result is written back to the
                    // copied configuration because the input thread derives its frame step from
                    // there.
                    if(info.frameRate<=0 || info.frameRate>30)
                        info.frameRate = 30;
                    info.configure.outputVideoFrameRate = info.frameRate;//重置到最终输出的帧速率
                    // The frame rate cancels out, leaving pixels/2 for Low, pixels for Normal and
                    // pixels*8 for High. For example, 1280x720 at Normal gives 921600 bps. The
                    // intermediate product is computed as a long so it does not overflow.
                    info.bitRate = (int)((long)info.pixelCount*info.frameRate*32/(configure.qualityType == EComposeQualityType.EQualityLow ? (64 * info.frameRate) :
                                  (configure.qualityType == EComposeQualityType.EQualityNormal ? (32 * info.frameRate):
                                  (configure.qualityType == EComposeQualityType.EQualityHigh ? (4 * info.frameRate) : (32 * info.frameRate)))));
                    // The derived bit rate is clamped into the encoder's supported bit rate range.
                    Range<Integer> bitrateRange = videoCapabilities.getBitrateRange();
                    if (info.bitRate < bitrateRange.getLower().intValue())
                        info.bitRate = bitrateRange.getLower().intValue();
                    else if (info.bitRate > bitrateRange.getUpper().intValue())
                        info.bitRate = bitrateRange.getUpper().intValue();
                }
                // Covers codecs that give no codec info, and non-positive results, by recomputing
                // with the same formula.
                if(info.bitRate <= 0)
                {
                    info.bitRate = (int)((long)info.pixelCount*info.frameRate*32/((configure.qualityType == EComposeQualityType.EQualityLow) ? (64 * info.frameRate) :
                            ((configure.qualityType == EComposeQualityType.EQualityNormal) ? (32 * info.frameRate):
                             ((configure.qualityType == EComposeQualityType.EQualityHigh) ? (4 * info.frameRate) : (32 * info.frameRate)))));
                }
                // The I-frame interval is fixed at one second here.
                info.iFrameInterval = 1;
                MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,info.encodeWidth,info.encodeHeight);
                format.setLong(MediaFormat.KEY_DURATION,info.configure.duration);
                // Set some properties.  Failing to specify some of these can cause the MediaCodec
                // configure() call to throw an unhelpful exception.
                format.setInteger(MediaFormat.KEY_BITRATE_MODE,MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, info.frameRate);
                format.setInteger(MediaFormat.KEY_BIT_RATE, info.bitRate);
                // The surface color format makes the encoder take frames from an input surface
                // rather than from byte buffers.
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, info.iFrameInterval);
                info.encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                info.surface = new MISOSurface(info.encodeWidth,info.encodeHeight);
                // MediaCodec needs createInputSurface after configure and before start; start
                // happens later, on the input thread. The MISOSurface renders into this surface.
                info.surface.bindOutputSurface(info.encoder.createInputSurface());
            } catch (Exception e) {
                e.printStackTrace();
                // On any setup failure the encoder and surface are released and set to null, which
                // sends start to the failure path below.
                if(info.encoder != null)
                {
                    info.encoder.release();
                    info.encoder = null;
                }
                if(info.surface != null)
                {
                    info.surface.release();
                    info.surface = null;
                }
                info.errorMessage = "";
                info.errorMessage += e.getLocalizedMessage()+"\n";
                StackTraceElement[] stack = e.getStackTrace();
                if(stack != null)
                {
                    for(StackTraceElement ee : stack)
                    {
                        info.errorMessage += ee.getFileName()+"\n";
                        info.errorMessage += ee.getClassName()+"\n";
                        info.errorMessage += ee.getMethodName()+"\n";
                        info.errorMessage += ee.getLineNumber()+"\n";
                    }
                }
            }

            // On success the input thread is created and started last. The record's inputThread is
            // set before it runs, so the drain thread can wait on it.
            if(info.encoder != null)
            {
                info.errorMessage = null;
                info.inputThread = new VideoFrameInputThread();
                info.inputThread.info = info;
                info.inputThread.start();
                return true;
            }
            // Failure after the muxer exists: the muxer is released, the detailed message from the
            // catch is replaced by a fixed one, and the file the muxer created is deleted.
            info.muxer.release();
            info.errorMessage = "Start video composer fail!";//当前无编码器
            new File(info.path).delete();
        }
        return false;
    }
}
