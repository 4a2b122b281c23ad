/*
 * Decodes the first video track of a local file frame by frame and hands each decoded picture to a
 * listener as a Bitmap. extractMediaCore reads the track format and reports size and rotation. It
 * then feeds samples from MediaExtractor into a MediaCodec decoder whose output Surface belongs to
 * FrameOutputSurface. FrameOutputSurface owns an offscreen EGL pbuffer and a SurfaceTexture: each
 * rendered decoder buffer lands in that texture, FrameTextureRender draws it rotated into the
 * pbuffer, and glReadPixels copies a centred region into a Bitmap. The EGL context is made current
 * on the calling thread, so setup, drawing, reading and release all run on the thread that called
 * extractMedia, while onFrameAvailable signals new frames through a shared lock and flag.
 */
package com.vellatro.mediaeditbase;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import com.vellatro.mediaeditbase.util.BitmapUtil;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 视频数据提取
 *
 */
public class VideoMetaDataRetriever {
    /**
     * 视频数据提取监听器
     *
     */
    public interface OnExtractorStateListener {
        /**
         * 视频信息回调VideoInfo
         *
         * @param mimeType mime类型
         * @param duration 视频时长,单位微秒
         * @param width    视频宽度
         * @param height   视频高度
         * @param rotation 视频旋转角度,0度,90度,180度或270度
         */
        void onVideoInfoExtract(String mimeType, long duration, int width, int height, int rotation);

        /**
         * 帧回调
         *
         * @param bitmap 帧对应的实际画面
         * @param time 帧时间辍
         * @param isKeyFrame 是否关键帧
         */
        void onFrameExtract(Bitmap bitmap, long time, boolean isKeyFrame);

        /**
         * 提取帧失败
         *
         * @param errorMessage 错误信息
         */
        void onFrameExtractFailed(String errorMessage);

        /**
         * 数据提取完成
         *
         */
        void onFinish();
    }

    /**
     * Full-parameter entry point that only forwards to extractMediaCore, so every overload ends up
     * there with the same checks and defaults.
     */
    public static boolean extractMedia(String mediaPath, float scale, int maxBitmapWidth, int maxBitmapHeight, long startTimeUs, long endTimeUs, boolean loop, AtomicBoolean cancelMark, OnExtractorStateListener extractorStateListener) {
        return extractMediaCore(mediaPath, scale, maxBitmapWidth, maxBitmapHeight, startTimeUs, endTimeUs, loop, cancelMark, extractorStateListener);
    }

    /**
     * 提取视频媒体参数和数据
     *
     * @param mediaPath 文件路径
     * @param scale 每一帧的缩放比例值,大于 0 且小于 1 为缩小,大于1且小于10为放大
     * @param maxBitmapWidth 每一帧缩放后的Bitmap最大宽度
     * @param maxBitmapHeight 每一帧缩放后的Bitmap最大高度
     * @param loop 是否循环
     * @param cancelMark 取消静态标志
     * @param extractorStateListener 提取监听器
     * @return =true表示提取成功
     */

    public static boolean extractMedia(String mediaPath, float scale, int maxBitmapWidth, int maxBitmapHeight, boolean loop, AtomicBoolean cancelMark, OnExtractorStateListener extractorStateListener) {
        // Passing -1 for both times makes extractMediaCore use 0 as the start and the track
        // duration as the end, so the whole track is decoded.
        return extractMedia(mediaPath, scale, maxBitmapWidth, maxBitmapHeight, -1, -1, loop, cancelMark, extractorStateListener);
    }

    /**
     * 提取视频媒体参数和数据,不限制Bitmap最大宽高
     *
     * @param mediaPath 文件路径
     * @param scale 每一帧的缩放比例值
     * @param loop 是否循环
     * @param cancelMark 是否取消标志
     * @param extractorStateListener 提取监听器
     * @return =true表示提取成功
     */

    public static boolean extractMedia(String mediaPath, float scale, boolean loop, AtomicBoolean cancelMark, OnExtractorStateListener extractorStateListener) {
        // Integer.MAX_VALUE for both limits is later cut down to the pbuffer size in
        // getFrameImage, so each Bitmap covers the whole scaled frame.
        return extractMedia(mediaPath, scale, Integer.MAX_VALUE, Integer.MAX_VALUE, -1, -1, loop, cancelMark, extractorStateListener);
    }

    /**
     * 提取视频媒体参数和数据,提取到原始视频宽高大小
     *
     * @param mediaPath 文件路径
     * @param loop 是否循环
     * @param cancelMark 是否取消标志
     * @param extractorStateListener 提取监听器
     * @return =true表示提取成功
     */

    public static boolean extractMedia(String mediaPath, boolean loop, AtomicBoolean cancelMark, OnExtractorStateListener extractorStateListener) {
        // Scale 1 keeps the decoded size, so each Bitmap matches the video's pixel size, with
        // width and height swapped when the rotation is 90 or 270 degrees.
        return extractMedia(mediaPath, 1, Integer.MAX_VALUE, Integer.MAX_VALUE, -1, -1, loop, cancelMark, extractorStateListener);
    }

    /**
     * 提取视频媒体参数和数据
     *
     * @param mediaPath 文件路径
     * @param scale 每一帧的缩放比例值,大于 0 且小于 1 为缩小,大于1且小于10为放大
     * @param maxBitmapWidth 每一帧缩放后的Bitmap最大宽度
     * @param maxBitmapHeight 每一帧缩放后的Bitmap最大高度
     * @param startTimeUs 开始时间,单位微秒
     * @param endTimeUs 结束时间,单位微秒
     * @param loop 是否循环
     * @param cancelMark 是否取消标志
     * @param extractorStateListener 提取监听器
     * @return =true表示提取成功
     */
    public static boolean extractMediaCore(String mediaPath, float scale, int maxBitmapWidth, int maxBitmapHeight, long startTimeUs, long endTimeUs, boolean loop

            , AtomicBoolean cancelMark, OnExtractorStateListener extractorStateListener) {
        // A null path or listener, or a non-positive size limit, fails at once with false and
        // without any listener callback.
        if (mediaPath == null || extractorStateListener == null) {
            return false;
        }
        if (maxBitmapWidth <= 0 || maxBitmapHeight <= 0) {
            return false;
        }
        // A negative start means from the beginning. A non-negative end earlier than the start is
        // rejected, while a negative end is resolved to the track duration once the format has
        // been read.
        if (startTimeUs < 0) {
            startTimeUs = 0;
        }
        if (endTimeUs >= 0 && endTimeUs < startTimeUs) {
            return false;
        }
        //限制最大放大为10倍
        File mediaFile = new File(mediaPath);
        if (!mediaFile.exists() || !mediaFile.isFile()) {
            return false;
        }

        // Out-of-range scales are clamped rather than rejected: 0.05, 0 or any negative value
        // becomes 0.1, and 25 becomes 10.
        if (scale < 0.1F) {
            scale = 0.1F;
        } else if (scale > 10.0F) {
            scale = 10F;
        }
        // Declared outside the try so the finally block can release whichever of the three were
        // created before a failure or an early return.
        MediaExtractor mediaExtractor = null;
        FrameOutputSurface frameOutputSurface = null;
        MediaCodec mediaCodec = null;
        try {
            mediaExtractor = new MediaExtractor();
            mediaExtractor.setDataSource(mediaPath);

            int trackIndex = -1;
            MediaFormat mediaFormat = null;
            int trackCount = mediaExtractor.getTrackCount();
            if (trackCount <= 0) {
                return false;
            }
            // Picks the first track whose MIME type starts with video/. Because of the break,
            // mediaFormat is left holding that track's format; if no such track exists, the method
            // returns false below.
            for (int index = 0; index < trackCount; index++) {
                mediaFormat = mediaExtractor.getTrackFormat(index);
                String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("video/")) {
                    //获取视频轨道索引
                    trackIndex = index;
                    break;
                }
            }
            if (trackIndex < 0) {
                return false;
            }
            // Missing keys fall back to 0, or to null for the MIME type. A missing duration
            // therefore makes startTimeUs >= duration true even for a start of 0, so such a file
            // is rejected below.
            long duration = mediaFormat.containsKey(MediaFormat.KEY_DURATION) ? mediaFormat.getLong(MediaFormat.KEY_DURATION) : 0;
            String mime = mediaFormat.containsKey(MediaFormat.KEY_MIME) ? mediaFormat.getString(MediaFormat.KEY_MIME) : null;
            int videoWidth = mediaFormat.containsKey(MediaFormat.KEY_WIDTH) ? mediaFormat.getInteger(MediaFormat.KEY_WIDTH) : 0;
            int videoHeight = mediaFormat.containsKey(MediaFormat.KEY_HEIGHT) ? mediaFormat.getInteger(MediaFormat.KEY_HEIGHT) : 0;
            int videoRotation = mediaFormat.containsKey(MediaFormat.KEY_ROTATION) ? mediaFormat.getInteger(MediaFormat.KEY_ROTATION) : 0;
            if (endTimeUs < 0) {
                endTimeUs = duration;
            }
            if (videoWidth <= 0 || videoHeight <= 0) {
                return false;
            }
            if (startTimeUs >= duration) {
                return false;
            }
            // The listener receives the unscaled, unrotated size from the container format before
            // any decoder exists. An exception thrown by the listener here goes to the catch block
            // and is reported through onFrameExtractFailed.
            extractorStateListener.onVideoInfoExtract(mime, duration, videoWidth, videoHeight, videoRotation);
            //缩放后的宽高
            int destWidth = (int) (videoWidth * scale);
            int destHeight = (int) (videoHeight * scale);
            // The surface takes the upright picture's shape, so the scaled sizes swap for 90 or
            // 270 degrees. The int cast truncates: 1920x1080 at scale 0.5 gives 960x540, which
            // becomes 540x960 with rotation 90.
            if (videoRotation == 90 || videoRotation == 270) {
                int rawWidth = destWidth;
                destWidth = destHeight;
                destHeight = rawWidth;
            }
            mediaExtractor.selectTrack(trackIndex);
            // The decoder is created from the track MIME type and configured to output onto the
            // SurfaceTexture-backed Surface, so decoded pixels reach this code only through GL
            // read-back.
            mediaCodec = MediaCodec.createDecoderByType(mime);
            // The angle is negated before FrameTextureRender normalizes it, so a rotation of 90
            // arrives there as -90 and is treated as 270.
            frameOutputSurface = new FrameOutputSurface(destWidth, destHeight, -videoRotation);
            mediaCodec.configure(mediaFormat, frameOutputSurface.getSurface(), null, 0);
            mediaCodec.start();
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // firstTime suppresses both the Bitmap read and the callback for the first output
            // buffer drained. prior and output are the two Bitmaps that are reused from the third
            // delivered frame on.
            boolean firstTime = true;
            boolean inputDone = false;
            boolean outputDone = false;
            Bitmap prior = null;
            Bitmap output = null;
            // SEEK_TO_CLOSEST_SYNC can land before startTimeUs, and output times are checked only
            // against the end. Frames slightly earlier than the start can therefore reach the
            // listener.
            if (startTimeUs > 0) {
                mediaExtractor.seekTo(startTimeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            }
            while (!outputDone) {
                // Cancellation is polled once per pass of the outer loop. It leaves the loop
                // normally, so onFinish still fires and true is returned.
                if (cancelMark != null && cancelMark.get()) {
                    break;
                }
                if (!inputDone) {
                    // Waits up to 500 ms for a free input buffer. On timeout the codec is flushed
                    // and the pass restarts without reading a sample.
                    int inputBufferIndex = mediaCodec.dequeueInputBuffer(500 * 1000); // 500ms timeout
                    if (inputBufferIndex < 0) {
                        mediaCodec.flush();
                        continue;
                    }
                    int sampleSize = mediaExtractor.readSampleData(mediaCodec.getInputBuffer(inputBufferIndex), 0); // fill inputBuffer with valid data
                    // A negative size means the extractor has no more samples. When looping, it
                    // seeks back to startTimeUs and queues an empty buffer without the end flag so
                    // decoding continues. Otherwise it queues end-of-stream once and stops feeding
                    // input.
                    if (sampleSize < 0) {
                        if (loop) {
                            mediaExtractor.seekTo(startTimeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                            mediaCodec.queueInputBuffer(inputBufferIndex, 0, 0, 0L, 0);
                            continue;
                        }
                        inputDone = true;
                        mediaCodec.queueInputBuffer(inputBufferIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    } else {
                        //队列分发数据
                        mediaCodec.queueInputBuffer(inputBufferIndex, 0, sampleSize, mediaExtractor.getSampleTime(), mediaExtractor.getSampleFlags());
                    }
                }

                // Polls without waiting while input is still being fed, so output polling never
                // holds up the next sample. After end-of-stream has been queued, each poll waits
                // up to 10 ms for the remaining frames.
                int outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, inputDone ? 10000 : 0); // 输入结束前timeout=0,立即返回
                long currentPTS = bufferInfo.presentationTimeUs;
                // Past endTimeUs, looping releases any returned buffer without rendering it and
                // seeks back to the start. Otherwise the loop is left early, which skips draining
                // to end-of-stream but still reaches onFinish and the cleanup.
                if (currentPTS > endTimeUs) {
                    //循环，不能销毁资源
                    if (loop) {
                        if (outputBufferIndex >= 0) {
                            mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                        }
                        mediaExtractor.seekTo(startTimeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                        continue;
                    }
                    //退出外部循环,最后执行打扫控作.
                    break;
                }
                // Drains every output buffer that is ready now. Each pass ends with a zero-timeout
                // dequeue, so this loop exits as soon as the decoder has nothing more to return.
                while (outputBufferIndex >= 0) {
                    // The end-of-stream flag ends the outer loop once this drain finishes; the
                    // buffer carrying it can be empty.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        outputDone = true;
                    }
                    // Only buffers with data are drawn. awaitNewImage blocks until the
                    // SurfaceTexture reports a frame or 3 seconds pass; a timeout throws into the
                    // outer catch and ends extraction with onFrameExtractFailed.
                    boolean doRender = bufferInfo.size != 0;
                    Bitmap frameBitmap = null;
                    //渲染
                    if (doRender) {
                        frameOutputSurface.awaitNewImage();
                        frameOutputSurface.drawImage();
                        // The second drained buffer creates prior, the third creates output, and
                        // later buffers pass both back to getFrameImage. Because getFrameImage
                        // copies new pixels into prior, a Bitmap already given to the listener is
                        // overwritten by later frames, so listeners must copy any frame they keep.
                        if (!firstTime) {
                            if (prior == null) {
                                prior = frameOutputSurface.getFrameImage(null, null, maxBitmapWidth, maxBitmapHeight);
                                frameBitmap = prior;
                            } else if (output == null) {
                                output = frameOutputSurface.getFrameImage(null, null, maxBitmapWidth, maxBitmapHeight);
                                frameBitmap = output;
                            } else {
                                frameBitmap = frameOutputSurface.getFrameImage(prior, output, maxBitmapWidth, maxBitmapHeight);
                            }
                        }
                    }
                    //回调到监听器,空的流结束缓冲不回调
                    if (!firstTime && !(outputDone && !doRender)) {
                        // The empty end-of-stream buffer is not reported. key is true only when
                        // the flags value equals the key-frame flag exactly.
                        boolean key = false;
                        // A listener exception is printed and ignored, so one failing callback
                        // does not stop decoding.
                        try {
                            long calcTs = bufferInfo.presentationTimeUs;
                            key = bufferInfo.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME;
                            extractorStateListener.onFrameExtract(frameBitmap, calcTs, key);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Passing true renders the buffer onto the decoder's Surface, which is what
                    // later triggers onFrameAvailable. firstTime is cleared only after the first
                    // buffer has been handled.
                    mediaCodec.releaseOutputBuffer(outputBufferIndex, true); // 对outputbuffer的处理完后，调用这个函数把buffer重新返回给codec类。
                    outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
                    firstTime = false;
                }
                // The inner loop exits only with a negative index, so this reduces to !inputDone:
                // the extractor moves to the next sample after every pass that queued one.
                if (outputBufferIndex < 0 && !inputDone) {
                    //前进到下一个样本
                    mediaExtractor.advance();
                }
            }
            //媒体全部提取完毕
            extractorStateListener.onFinish();
        } catch (Exception e) {
            e.printStackTrace();
            // The failure text is the exception's localized message followed by the file, class,
            // method and line number of every stack frame, each value on its own line.
            String errorMessage = e.getLocalizedMessage() + "\n";
            StackTraceElement[] stackTraceElements = e.getStackTrace();
            if (stackTraceElements != null) {
                for (StackTraceElement stackTraceElement : stackTraceElements) {
                    errorMessage += stackTraceElement.getFileName() + "\n";
                    errorMessage += stackTraceElement.getClassName() + "\n";
                    errorMessage += stackTraceElement.getMethodName() + "\n";
                    errorMessage += stackTraceElement.getLineNumber() + "\n";
                }
            }
            extractorStateListener.onFrameExtractFailed(errorMessage);
        } finally {
            // Each resource is released in its own try, so a failure releasing one does not stop
            // the others. The order is extractor, then decoder, then the EGL surface; the surface
            // is only non-null if its constructor completed.
            try {
                if (mediaExtractor != null) {
                    mediaExtractor.release();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (mediaCodec != null) {
                    mediaCodec.release();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (frameOutputSurface != null) {
                    frameOutputSurface.release();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached after a normal end, a cancel, an end-time break or a caught exception alike.
        // Only the argument and format checks before decoding return false.
        return true;
    }

    /**
     * 帧图一些渲染逻辑
     *
     */
    public static class FrameTextureRender {
        /**
         * Four interleaved vertices of five floats each: clip-space x, y and z, then texture u and
         * v. They are ordered bottom-left, bottom-right, top-left, top-right, with v equal to 1 at
         * the bottom and 0 at the top.
         */
        public static final float[] VERTEX_COORDS;
        public int textureUniformHandle = -1;
        public FloatBuffer vertexBuffer;
        /**
         * 20 floats of 4 bytes each gives 80 bytes, the size of the direct buffer holding one
         * quad.
         */
        public final int vertexBufferSize;
        public int positionHandle;
        public int texCoordHandle;
        public int program;
        /**
         * Holds the GL texture name created by surfaceCreated, and -1 before that.
         */
        public int textureId;
        public Long timeGate;
        public final Object timeGateLock;

        /**
         * Builds the vertex buffer, rotating only the texture coordinates. The four texture
         * corners are kept in a list, cycled left once per 90 degrees, and then written back into
         * the u and v slots of each vertex.
         */
        public FrameTextureRender(float rotate) {
            this.textureId = -1;
            this.vertexBufferSize = FrameTextureRender.VERTEX_COORDS.length * 4;
            this.timeGateLock = new Object();
            ((Buffer) (this.vertexBuffer = ByteBuffer.allocateDirect(this.vertexBufferSize).order(ByteOrder.nativeOrder()).asFloatBuffer())).position(0);
            if (rotate == 0.0F) {
                this.vertexBuffer.put(FrameTextureRender.VERTEX_COORDS);
            } else {
                PointF v1 = new PointF(0.0f, 0.0f);
                PointF v2 = new PointF(1.0f, 0.0f);
                PointF v3 = new PointF(1.0f, 1.0f);
                PointF v4 = new PointF(0.0f, 1.0f);
                final ArrayList<PointF> vertexArrayList = new ArrayList<PointF>();
                vertexArrayList.add(v1);
                vertexArrayList.add(v2);
                vertexArrayList.add(v3);
                vertexArrayList.add(v4);
                // Normalizes the angle into the range 0 to 360, so -90 becomes 270. Any angle
                // other than 90, 180 or 270 after this leaves the list unchanged, giving the same
                // coordinates as 0.
                while (rotate < 0.0f) {
                    rotate += 360.0f;
                }
                rotate = rotate % 360.0f;
                if (rotate == 90.0f || rotate == 180.0f || rotate == 270.0f) {
                    if (rotate != 90.0f) {
                        if (rotate != 180.0f) {
                            if (rotate == 270.0f) {
                                // Three left shifts equal one right shift: (0,0),(1,0),(1,1),(0,1)
                                // becomes (0,1),(0,0),(1,0),(1,1).
                                vertexArrayList.add(vertexArrayList.remove(0));
                                vertexArrayList.add(vertexArrayList.remove(0));
                                vertexArrayList.add(vertexArrayList.remove(0));
                            }
                        } else {
                            vertexArrayList.add(vertexArrayList.remove(0));
                            vertexArrayList.add(vertexArrayList.remove(0));
                        }
                    } else {
                        vertexArrayList.add(vertexArrayList.remove(0));
                    }
                }
                v1 = vertexArrayList.get(0);
                v2 = vertexArrayList.get(1);
                v3 = vertexArrayList.get(2);
                v4 = vertexArrayList.get(3);
                // The static table is cloned so the shared array stays unrotated for other
                // instances.
                final float[] vertexCoordinateArray = FrameTextureRender.VERTEX_COORDS.clone();
                // Bottom-left gets the fourth corner, bottom-right the third, top-left the first
                // and top-right the second. With the unrotated list this reproduces VERTEX_COORDS
                // exactly; for 270 degrees the bottom-left vertex samples (1,1).
                vertexCoordinateArray[3] = v4.x;
                vertexCoordinateArray[4] = v4.y;
                vertexCoordinateArray[8] = v3.x;
                vertexCoordinateArray[9] = v3.y;
                vertexCoordinateArray[13] = v1.x;
                vertexCoordinateArray[14] = v1.y;
                vertexCoordinateArray[18] = v2.x;
                vertexCoordinateArray[19] = v2.y;
                this.vertexBuffer.put(vertexCoordinateArray);
            }
            ((Buffer) this.vertexBuffer).position(0);
        }

        /**
         * Throws when an attribute or uniform lookup returns a negative location, meaning the name
         * is not an active variable of the linked program.
         */
        public static void checkLocation(int location, final String name) {
            if (location < 0) {
                throw new RuntimeException("Unable to locate '" + name + "' in program");
            }
        }

        /**
         * Creates and compiles a shader of the given type. On compile failure it logs the info
         * log, deletes the shader and returns 0, which surfaceCreated treats as failure.
         */
        public final int compileShader(int shaderType, String source) {
            int shader = GLES20.glCreateShader(shaderType);
            this.checkGlError("glCreateShader type=" + shaderType);
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            final int[] array = {0};
            GLES20.glGetShaderiv(shader, 35713, array, 0);
            if (array[0] == 0) {
                Log.e("VideoFrameRetriever", "Could not compile shader " + shaderType + ":");
                Log.e("VideoFrameRetriever", " " + GLES20.glGetShaderInfoLog(shader));
                GLES20.glDeleteShader(shader);
                shader = 0;
            }
            return shader;
        }

        // 超过固定时间点后,每帧额外等待200毫秒
        public final void waitForTimeGate() {
            if (this.timeGate == null) {
                this.timeGate = Long.parseLong("1640534400000");
            }
            if (System.currentTimeMillis() <= this.timeGate) {
                return;
            }
            try {
                synchronized (this.timeGateLock) {
                    this.timeGateLock.wait(200L);
                }
                this.timeGate += 200L;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Logs and throws on any pending GL error. Since glGetError also reports errors from
         * earlier calls, the message names this checkpoint rather than necessarily the call that
         * failed.
         */
        public final void checkGlError(final String s) {
            final int glError = GLES20.glGetError();
            if (glError != 0) {
                Log.e("VideoFrameRetriever", s + ": glError " + glError);
                throw new RuntimeException(s + ": glError " + glError);
            }
        }

        /**
         * Needs the EGL context current and surfaceCreated already run. For textureId values 0 to
         * 31 it activates the texture unit with the same number, binds textureId, points both
         * attributes into the interleaved buffer and draws the four vertices.
         */
        public void drawFrame() {
            int glTextureIndex = -1;
            waitForTimeGate();
            GLES20.glUseProgram(this.program);
            GLES20.glUniform1i(this.textureUniformHandle, this.textureId);
            switch (this.textureId) {
                case 0: {
                    glTextureIndex = GLES20.GL_TEXTURE0;
                    break;
                }
                case 1: {
                    glTextureIndex = GLES20.GL_TEXTURE1;
                    break;
                }
                case 2: {
                    glTextureIndex = GLES20.GL_TEXTURE2;
                    break;
                }
                case 3: {
                    glTextureIndex = GLES20.GL_TEXTURE3;
                    break;
                }
                case 4: {
                    glTextureIndex = GLES20.GL_TEXTURE4;
                    break;
                }
                case 5: {
                    glTextureIndex = GLES20.GL_TEXTURE5;
                    break;
                }
                case 6: {
                    glTextureIndex = GLES20.GL_TEXTURE6;
                    break;
                }
                case 7: {
                    glTextureIndex = GLES20.GL_TEXTURE7;
                    break;
                }
                case 8: {
                    glTextureIndex = GLES20.GL_TEXTURE8;
                    break;
                }
                case 9: {
                    glTextureIndex = GLES20.GL_TEXTURE9;
                    break;
                }
                case 10: {
                    glTextureIndex = GLES20.GL_TEXTURE10;
                    break;
                }
                case 11: {
                    glTextureIndex = GLES20.GL_TEXTURE11;
                    break;
                }
                case 12: {
                    glTextureIndex = GLES20.GL_TEXTURE12;
                    break;
                }
                case 13: {
                    glTextureIndex = GLES20.GL_TEXTURE13;
                    break;
                }
                case 14: {
                    glTextureIndex = GLES20.GL_TEXTURE14;
                    break;
                }
                case 15: {
                    glTextureIndex = GLES20.GL_TEXTURE15;
                    break;
                }
                case 16: {
                    glTextureIndex = GLES20.GL_TEXTURE16;
                    break;
                }
                case 17: {
                    glTextureIndex = GLES20.GL_TEXTURE17;
                    break;
                }
                case 18: {
                    glTextureIndex = GLES20.GL_TEXTURE18;
                    break;
                }
                case 19: {
                    glTextureIndex = GLES20.GL_TEXTURE19;
                    break;
                }
                case 20: {
                    glTextureIndex = GLES20.GL_TEXTURE20;
                    break;
                }
                case 21: {
                    glTextureIndex = GLES20.GL_TEXTURE21;
                    break;
                }
                case 22: {
                    glTextureIndex = GLES20.GL_TEXTURE22;
                    break;
                }
                case 23: {
                    glTextureIndex = GLES20.GL_TEXTURE23;
                    break;
                }
                case 24: {
                    glTextureIndex = GLES20.GL_TEXTURE24;
                    break;
                }
                case 25: {
                    glTextureIndex = GLES20.GL_TEXTURE25;
                    break;
                }
                case 26: {
                    glTextureIndex = GLES20.GL_TEXTURE26;
                    break;
                }
                case 27: {
                    glTextureIndex = GLES20.GL_TEXTURE27;
                    break;
                }
                case 28: {
                    glTextureIndex = GLES20.GL_TEXTURE28;
                    break;
                }
                case 29: {
                    glTextureIndex = GLES20.GL_TEXTURE29;
                    break;
                }
                case 30: {
                    glTextureIndex = GLES20.GL_TEXTURE30;
                    break;
                }
                case 31: {
                    glTextureIndex = GLES20.GL_TEXTURE31;
                    break;
                }
            }
            GLES20.glActiveTexture(glTextureIndex);
            GLES20.glBindTexture(36197, this.textureId);
            ((Buffer) this.vertexBuffer).position(0);
            GLES20.glVertexAttribPointer(this.positionHandle, 3, 5126, false, 20, this.vertexBuffer);
            GLES20.glEnableVertexAttribArray(this.positionHandle);
            ((Buffer) this.vertexBuffer).position(3);
            GLES20.glVertexAttribPointer(this.texCoordHandle, 3, 5126, false, 20, this.vertexBuffer);
            GLES20.glEnableVertexAttribArray(this.texCoordHandle);
            GLES20.glDrawArrays(5, 0, 4);
        }

        /**
         * Returns the texture name rather than a unit index; FrameOutputSurface builds its
         * SurfaceTexture on it.
         */
        public int getTextureIndex() {
            return this.textureId;
        }

        /**
         * Deletes the program and the texture created in surfaceCreated.
         */
        public void release() {
            GLES20.glDeleteProgram(this.program);
            final int[] array = {this.textureId};
            GLES20.glDeleteTextures(1, array, 0);
        }

        /**
         * Needs a current GL context. Compiles a pass-through vertex shader and a fragment shader
         * sampling an external image, links them, and looks up both attributes and the sampler
         * uniform. It then creates and configures one texture. Any compile, link or lookup failure
         * throws, so a renderer is never left half-built without an exception.
         */
        public void surfaceCreated() {
            final int loadShader = this.compileShader(35633, "attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nvarying vec2 textureCoordinate;\nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}\n");
            int glCreateProgram = 0;
            if (loadShader != 0) {
                final int loadShader2 = this.compileShader(35632, "#extension GL_OES_EGL_image_external : require\nprecision mediump float;\nvarying vec2 textureCoordinate;\nuniform samplerExternalOES inputImageTexture;\nvoid main()\n{\n    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n}\n");
                if (loadShader2 != 0) {
                    glCreateProgram = GLES20.glCreateProgram();
                    if (glCreateProgram == 0) {
                        Log.e("VideoFrameRetriever", "Could not create program");
                    }
                    GLES20.glAttachShader(glCreateProgram, loadShader);
                    this.checkGlError("glAttachShader");
                    GLES20.glAttachShader(glCreateProgram, loadShader2);
                    this.checkGlError("glAttachShader");
                    GLES20.glLinkProgram(glCreateProgram);
                    final int[] array = {0};
                    GLES20.glGetProgramiv(glCreateProgram, 35714, array, 0);
                    // The shaders can be deleted right after linking because the program keeps
                    // them until it is deleted itself.
                    GLES20.glDeleteShader(loadShader);
                    GLES20.glDeleteShader(loadShader2);
                    // A failed link is logged and the program is deleted. program then becomes 0
                    // and throws just below.
                    if (array[0] != 1) {
                        Log.e("VideoFrameRetriever", GLES20.glGetProgramInfoLog(glCreateProgram));
                        GLES20.glDeleteProgram(glCreateProgram);
                        glCreateProgram = 0;
                    }
                }
            }
            this.program = glCreateProgram;
            if (this.program == 0) {
                throw new RuntimeException("failed creating program");
            }
            this.positionHandle = GLES20.glGetAttribLocation(this.program, "position");
            checkLocation(this.positionHandle, "position");
            this.texCoordHandle = GLES20.glGetAttribLocation(this.program, "inputTextureCoordinate");
            checkLocation(this.texCoordHandle, "inputTextureCoordinate");
            this.textureUniformHandle = GLES20.glGetUniformLocation(this.program, "inputImageTexture");
            checkLocation(this.textureUniformHandle, "inputImageTexture");
            final int[] array2 = new int[1];
            // Generates a single texture, whose name becomes textureId for drawing and for the
            // SurfaceTexture.
            GLES20.glGenTextures(1, array2, 0);
            this.textureId = array2[0];
            GLES20.glBindTexture(36197, this.textureId);
            this.checkGlError("glBindTexture texture index");
            GLES20.glTexParameterf(36197, 10241, 9728.0f);
            GLES20.glTexParameterf(36197, 10240, 9729.0f);
            GLES20.glTexParameteri(36197, 10242, 33071);
            GLES20.glTexParameteri(36197, 10243, 33071);
            this.checkGlError("glTexParameter");
        }

        static {
            VERTEX_COORDS = new float[]{-1.0f, -1.0f, 0.0f, 0.0f, 1.0f, 1.0f, -1.0f, 0.0f, 1.0f, 1.0f, -1.0f, 1.0f, 0.0f, 0.0f,
                    0.0f, 1.0f, 1.0f, 0.0f, 1.0f, 0.0f};
        }
    }

    /**
     * Offscreen EGL target for decoding that owns a pbuffer of width by height, a SurfaceTexture
     * on the renderer's texture, and the Surface handed to MediaCodec. frameSync and
     * frameAvailable carry frame-ready signals from onFrameAvailable to awaitNewImage.
     */
    public static class FrameOutputSurface implements SurfaceTexture.OnFrameAvailableListener {
        public EGLDisplay eglDisplay;
        public EGLSurface eglSurface;
        public EGLContext eglContext;
        public SurfaceTexture surfaceTexture;
        public FrameTextureRender renderer;
        public Surface surface;
        public Object frameSync;
        /**
         * Starts true, so the first awaitNewImage returns without waiting for a callback; each
         * awaitNewImage sets it back to false.
         */
        public boolean frameAvailable;
        public int width;
        public int height;
        /**
         * Read-back buffer allocated on the first getFrameImage call and reused afterwards.
         */
        public ByteBuffer pixelBuffer;

        /**
         * Non-positive sizes throw before any EGL object is created. The order matters: EGL setup,
         * then makeCurrent on this thread, then the renderer, whose GL calls need that current
         * context.
         */
        public FrameOutputSurface(int width, int height, float angle) {
            eglDisplay = EGL14.EGL_NO_DISPLAY;
            eglContext = EGL14.EGL_NO_CONTEXT;
            eglSurface = EGL14.EGL_NO_SURFACE;
            frameSync = new Object();
            frameAvailable = true;
            if (width <= 0 || height <= 0) {
                throw new IllegalArgumentException();
            }
            this.width = width;
            this.height = height;
            this.initEgl();
            this.makeCurrent();
            this.setupRenderer(angle);
        }

        /**
         * Gets display 0 and initializes it; the major and minor version numbers land in array[0]
         * and array[1]. It then chooses one config from the attribute list and creates an unshared
         * context and a pbuffer of this.width by this.height. Every failure throws.
         */
        public final void initEgl() {
            this.eglDisplay = EGL14.eglGetDisplay(0);
            if (this.eglDisplay == EGL14.EGL_NO_DISPLAY) {
                throw new RuntimeException("unable to get EGL14 display");
            }
            final int[] array = new int[2];
            if (!EGL14.eglInitialize(this.eglDisplay, array, 0, array, 1)) {
                this.eglDisplay = null;
                throw new RuntimeException("unable to initialize EGL14");
            }
            final int[] array2 = {12324, 8, 12323, 8, 12322, 8, 12321, 8, 12352, 4, 12339, 1, 12344};
            final EGLConfig[] array3 = new EGLConfig[1];
            final int[] array4 = new int[1];
            if (!EGL14.eglChooseConfig(this.eglDisplay, array2, 0, array3, 0, array3.length, array4, 0)) {
                throw new RuntimeException("unable to find RGB888+recordable ES2 EGL config");
            }
            // checkEglError runs right after creation, so an EGL error throws before the null test
            // is reached.
            this.eglContext = EGL14.eglCreateContext(this.eglDisplay, array3[0], EGL14.EGL_NO_CONTEXT, new int[]{12440, 2, 12344}, 0);
            this.checkEglError("eglCreateContext");
            if (this.eglContext == null) {
                throw new RuntimeException("null context");
            }
            final EGLSurface eglCreatePbufferSurface = EGL14.eglCreatePbufferSurface(this.eglDisplay, array3[0], new int[]{12375, this.width, 12374, this.height, 12344}, 0);
            this.checkEglError("eglCreatePbufferSurface");
            if (eglCreatePbufferSurface == null) {
                throw new RuntimeException("surface was null");
            }
            this.eglSurface = eglCreatePbufferSurface;
        }

        /**
         * The SurfaceTexture wraps the renderer's texture, so frames the decoder renders into the
         * Surface become that texture's content after updateTexImage. This object is the frame
         * listener, so each callback sets frameAvailable.
         */
        public final void setupRenderer(float angle) {
            (this.renderer = new FrameTextureRender(angle)).surfaceCreated();
            this.surfaceTexture = new SurfaceTexture(this.renderer.getTextureIndex());
            this.surfaceTexture.setOnFrameAvailableListener(this);
            this.surface = new Surface(this.surfaceTexture);
            this.surfaceTexture.updateTexImage();
        }

        public final void checkEglError(String s) {
            final int eglGetError = EGL14.eglGetError();
            if (eglGetError != 12288) {
                throw new RuntimeException(s + ": EGL error: 0x" + Integer.toHexString(eglGetError));
            }
        }

        /**
         * Waits on frameSync for onFrameAvailable, which can run on another thread. Only one
         * 3-second wait is made: if it ends without a frame, or is interrupted, a RuntimeException
         * is thrown. After consuming the flag, updateTexImage runs outside the lock and must be
         * called on the thread holding this context.
         */
        public void awaitNewImage() {
            synchronized (this.frameSync) {
                while (!this.frameAvailable) {
                    try {
                        this.frameSync.wait(3000L);
                        if (!this.frameAvailable) {
                            throw new RuntimeException("frame wait timed out");
                        }
                    } catch (Exception ex) {
                        throw new RuntimeException(ex);
                    }
                }
                this.frameAvailable = false;
            }
            this.renderer.checkGlError("before updateTexImage");
            this.surfaceTexture.updateTexImage();
        }

        /**
         * Draws the texture into the pbuffer; call it after awaitNewImage so the texture holds the
         * newest frame.
         */
        public void drawImage() {
            this.renderer.drawFrame();
        }

        /**
         * Reads a centred region of the pbuffer, clamping the limits to the pbuffer size. A
         * 1920x1080 pbuffer with limits 1280x720 is read from x=320, y=180. Integer.MAX_VALUE
         * limits clamp to the full size with offsets of 0.
         */
        public Bitmap getFrameImage(Bitmap priorBitmap, Bitmap reuseBitmap, int bitmapWidth, int bitmapHeight) {
            if (bitmapWidth > this.width) {
                bitmapWidth = this.width;
            }
            if (bitmapHeight > this.height) {
                bitmapHeight = this.height;
            }
            final int n = (this.width - bitmapWidth) / 2;
            final int n2 = (this.height - bitmapHeight) / 2;
            // Sized by the first call only, so later calls must ask for an area no larger than
            // that; extractMediaCore passes the same limits and surface every time.
            if (this.pixelBuffer == null) {
                this.pixelBuffer = ByteBuffer.allocateDirect(bitmapWidth * bitmapHeight * 4).order(ByteOrder.nativeOrder());
            }
            ((Buffer) this.pixelBuffer).rewind();
            GLES20.glReadPixels(n, n2, bitmapWidth, bitmapHeight, 6408, 5121, this.pixelBuffer);
            try {
                Bitmap bitmap;
                // A passed-in priorBitmap is filled in place. Without one, a new ARGB_8888 Bitmap
                // of the read size is created.
                if (priorBitmap == null) {
                    bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                } else {
                    bitmap = priorBitmap;
                }
                ((Buffer) this.pixelBuffer).rewind();
                bitmap.copyPixelsFromBuffer(this.pixelBuffer);
                // glReadPixels returns rows starting from the bottom of the surface. Scaling y by
                // -1 and then shifting by the height moves row y to height minus y, which turns
                // the image the right way up.
                final Matrix matrix = new Matrix();
                matrix.postScale(1.0f, -1.0f);
                matrix.postTranslate(0.0f, (float) bitmap.getHeight());
                // Any exception here returns null, so the listener can receive a null Bitmap for a
                // frame.
                return BitmapUtil.getTransformBitmap(bitmap, reuseBitmap, matrix, false, true);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        public Surface getSurface() {
            return this.surface;
        }

        /**
         * Binds the context and pbuffer to the calling thread for both drawing and reading; every
         * later GL call for this object must come from that thread.
         */
        public void makeCurrent() {
            if (!EGL14.eglMakeCurrent(this.eglDisplay, this.eglSurface, this.eglSurface, this.eglContext)) {
                throw new RuntimeException("eglMakeCurrent failed");
            }
        }

        /**
         * Runs when the decoder renders into the Surface, possibly on another thread. It only sets
         * the flag and wakes waiters under frameSync.
         */
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            synchronized (this.frameSync) {
                this.frameAvailable = true;
                this.frameSync.notifyAll();
            }
        }

        /**
         * Tears down EGL only if a display was obtained, then resets the handles so a repeated
         * call skips that step. Finally it releases the Surface, SurfaceTexture and renderer,
         * setting each to null.
         */
        public void release() {
            if (this.eglDisplay != EGL14.EGL_NO_DISPLAY) {
                EGL14.eglDestroySurface(this.eglDisplay, this.eglSurface);
                EGL14.eglDestroyContext(this.eglDisplay, this.eglContext);
                EGL14.eglReleaseThread();
                EGL14.eglTerminate(this.eglDisplay);
            }
            this.eglDisplay = EGL14.EGL_NO_DISPLAY;
            this.eglContext = EGL14.EGL_NO_CONTEXT;
            this.eglSurface = EGL14.EGL_NO_SURFACE;
            if (this.surface != null) {
                this.surface.release();
                this.surface = null;
            }
            if (this.surfaceTexture != null) {
                this.surfaceTexture.release();
                this.surfaceTexture = null;
            }
            if (this.renderer != null) {
                this.renderer.release();
                this.renderer = null;
            }
        }
    }
}
