/*
 * Renders a MediaPlayer's frames onto this TextureView and measures the view to the video's aspect
 * ratio. The player is created with the view. When the SurfaceTexture becomes available, a Surface
 * is wrapped around it and handed to the player; when the texture is destroyed, the Surface is
 * detached and released. Size reports from the player trigger a relayout, and the playback
 * controls call the player directly.
 */
package com.vellatro.mediaeditbase.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.vellatro.mediaeditbase.mediaplayer.MediaPlayer;

/**
 * Shows a video played by a mediaplayer.MediaPlayer, sized to the video's aspect ratio within the
 * space it is given.
 */
public class VideoView extends TextureView implements TextureView.SurfaceTextureListener {
    /**
     * Lives as long as the view; destroy releases it along with the surface.
     */
    private final MediaPlayer player = new MediaPlayer();
    private Surface surface;
    private int videoWidth;
    private int videoHeight;

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
        player.setOnVideoSizeListener(new MediaPlayer.OnVideoSizeListener() {
            @Override
            public void onVideoSize(int width, int height) {
                // Relayout only on an actual change, since requestLayout starts a new measure
                // pass.
                if (width != videoWidth || height != videoHeight) {
                    videoWidth = width;
                    videoHeight = height;
                    requestLayout();
                }
            }
        });
    }

    public void setDataSource(String path) {
        player.setDataSource(path);
    }

    public void setPlayStateListener(MediaPlayer.OnPlayStateListener listener) {
        player.setPlayStateListener(listener);
    }

    public void start() {
        player.start();
    }

    public void pause() {
        player.pause();
    }

    public void resume() {
        player.resume();
    }

    public void stop() {
        player.stop();
    }

    public void destroy() {
        // The player is released before the surface, and the field is nulled so a later
        // texture-destroyed callback does not release it again.
        player.release();
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public boolean canPause() {
        return player.canPause();
    }

    public void setPlaySpeed(float speed) {
        player.setPlaySpeed(speed);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize takes the spec's size for AT_MOST and EXACTLY, and the video size only
        // for UNSPECIFIED.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            // fit the video's shape inside the given size
            if ((long) videoWidth * height > (long) width * videoHeight) {
                height = (int) ((long) width * videoHeight / videoWidth);
            } else {
                width = (int) ((long) height * videoWidth / videoHeight);
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // One Surface per texture; it is released in onSurfaceTextureDestroyed or destroy.
        surface = new Surface(surfaceTexture);
        player.setSurface(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // The player is detached before the surface is released, so it never holds a released
        // surface; returning true lets the TextureView release the SurfaceTexture itself.
        player.setSurface(null);
        if (surface != null) {
            surface.release();
            surface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
