package com.vellatro.mediaeditbase;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * One input layer of a MISOSurface: an external OES texture fed through a SurfaceTexture (surface
 * input), or a 2D texture holding a bitmap drawn through a Canvas each frame (canvas input). It
 * is drawn as one quad with a RenderFilter. All methods but the constructor need the GL context
 * current.
 */
public class TextureRender implements SurfaceTexture.OnFrameAvailableListener {

    public interface OnCanvasDrawListener {
        /**
         * Draws the frame for timeUs into canvas (cleared before); false means nothing new was
         * drawn and the layer keeps its last picture.
         */
        boolean onDraw(Canvas canvas, long timeUs);
    }

    // x, y, z, s, t and one unused float per vertex: each attribute reads 3 floats from its offset
    private static final int STRIDE = 6;
    private static final long FRAME_WAIT_MS = 3000;

    private final int width;
    private final int height;
    // the layer's region of the output, as insets in fractions of the output size
    private final float regionLeft, regionTop, regionRight, regionBottom;
    private final int rotation;
    private final RenderFilter filter;
    private final OnCanvasDrawListener canvasDrawListener;

    private float clipLeft, clipTop, clipRight, clipBottom;
    private int textureId = -1;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private final Object frameLock = new Object();
    private boolean frameAvailable;
    private final float[] textureMatrix = new float[16];
    private Bitmap bitmap;
    private Canvas canvas;
    private boolean bitmapUploaded;
    private final FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(4 * STRIDE * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

    public TextureRender(int width, int height, float regionLeft, float regionTop, float regionRight, float regionBottom,
                         RenderFilter filter, int rotation, OnCanvasDrawListener canvasDrawListener) {
        this.width = width;
        this.height = height;
        this.regionLeft = regionLeft;
        this.regionTop = regionTop;
        this.regionRight = regionRight;
        this.regionBottom = regionBottom;
        this.filter = filter != null ? filter : new RenderFilter();
        this.rotation = rotation;
        this.canvasDrawListener = canvasDrawListener;
        Matrix.setIdentityM(textureMatrix, 0);
    }

    public void create() {
        boolean surfaceInput = canvasDrawListener == null;
        int target = surfaceInput ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        GLES20.glActiveTexture(filter.getTextureUnit(textureId));
        GLES20.glBindTexture(target, textureId);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        if (surfaceInput) {
            // Without a Looper on this thread the frame callbacks arrive on the main looper.
            surfaceTexture = new SurfaceTexture(textureId);
            surfaceTexture.setOnFrameAvailableListener(this);
            surface = new Surface(surfaceTexture);
        } else {
            // drawBitmap uploads with texSubImage2D, so the storage is allocated here once
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
        }
        filter.init(surfaceInput);
    }

    public Surface getSurface() {
        return surface;
    }

    public void setClip(float left, float top, float right, float bottom) {
        clipLeft = left;
        clipTop = top;
        clipRight = right;
        clipBottom = bottom;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        synchronized (frameLock) {
            frameAvailable = true;
            frameLock.notifyAll();
        }
    }

    /** Takes the newest input (waiting for the frame a decoder has just rendered) and draws it. */
    public void draw(long timeUs) {
        if (canvasDrawListener == null) {
            synchronized (frameLock) {
                long deadline = System.currentTimeMillis() + FRAME_WAIT_MS;
                while (!frameAvailable) {
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0) {
                        throw new RuntimeException("frame wait timed out");
                    }
                    try {
                        frameLock.wait(left);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
                frameAvailable = false;
            }
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(textureMatrix);
            fillVertices(true);
            filter.drawSurfaceInput(rotation, textureId, vertexBuffer, STRIDE * 4, 0, 3);
        } else {
            bitmap.eraseColor(0);
            boolean drawn = canvasDrawListener.onDraw(canvas, timeUs);
            if (drawn) {
                bitmapUploaded = true;
            } else if (!bitmapUploaded) {
                return;
            }
            fillVertices(false);
            filter.drawBitmap(drawn ? bitmap : null, width, height, rotation, textureId, vertexBuffer, STRIDE * 4, 0, 3);
        }
    }

    /**
     * The quad covers the layer's region (x right, y up). Its texture coordinates pick the
     * clipped part of the upright picture and turn it back to the stored orientation: rotation
     * is the negated angle the stored picture is turned by (clockwise) to show upright.
     */
    private void fillVertices(boolean surfaceInput) {
        // corners in strip order: bottom-left, bottom-right, top-left, top-right (u right, v down)
        final float[] corners = {0, 1, 1, 1, 0, 0, 1, 0};
        int stored = ((-rotation) % 360 + 360) % 360;
        float[] in = new float[4];
        float[] out = new float[4];
        vertexBuffer.position(0);
        for (int i = 0; i < 4; i++) {
            float u = corners[i * 2];
            float v = corners[i * 2 + 1];
            float x = -1f + 2f * (regionLeft + u * (1f - regionLeft - regionRight));
            float y = 1f - 2f * (regionTop + v * (1f - regionTop - regionBottom));
            float cu = clipLeft + u * (1f - clipLeft - clipRight);
            float cv = clipTop + v * (1f - clipTop - clipBottom);
            float sx, sy;
            switch (stored) {
                case 90:
                    sx = cv;
                    sy = 1f - cu;
                    break;
                case 180:
                    sx = 1f - cu;
                    sy = 1f - cv;
                    break;
                case 270:
                    sx = 1f - cv;
                    sy = cu;
                    break;
                default:
                    sx = cu;
                    sy = cv;
                    break;
            }
            float s = sx;
            float t = sy;
            if (surfaceInput) {
                // SurfaceTexture coordinates start at the bottom; its matrix adds flip and crop
                in[0] = sx;
                in[1] = 1f - sy;
                in[2] = 0f;
                in[3] = 1f;
                Matrix.multiplyMV(out, 0, textureMatrix, 0, in, 0);
                s = out[0];
                t = out[1];
            }
            vertexBuffer.put(x).put(y).put(0f).put(s).put(t).put(0f);
        }
        vertexBuffer.position(0);
    }

    public void release(boolean glCurrent) {
        if (glCurrent) {
            filter.release();
            if (textureId >= 0) {
                GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            }
        }
        textureId = -1;
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
