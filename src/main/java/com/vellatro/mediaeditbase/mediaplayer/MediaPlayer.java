package com.vellatro.mediaeditbase.mediaplayer;

import android.media.PlaybackParams;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

/**
 * Plays one video file onto a Surface through android.media.MediaPlayer, at an adjustable speed,
 * and reports its state to an OnPlayStateListener on the main thread.
 */
public class MediaPlayer {

    public interface OnPlayStateListener {
        /** Every 100 ms while playing, with the position and the duration in milliseconds. */
        void onPlaying(String path, long positionMs, long durationMs);

        void onPlayStart(String path);

        void onPlayPaused(String path);

        void onPlayResumed(String path);

        void onPlayFinished(String path);

        void onInterrupt(String path, Exception e);
    }

    public interface OnVideoSizeListener {
        void onVideoSize(int width, int height);
    }

    private static final long PROGRESS_INTERVAL_MS = 100;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private android.media.MediaPlayer player;
    private String path;
    private Surface surface;
    private float speed = 1f;
    private boolean prepared;
    private boolean playing;
    private boolean paused;
    private boolean startPending;
    private OnPlayStateListener listener;
    private OnVideoSizeListener videoSizeListener;

    private final Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (!playing || player == null) {
                return;
            }
            if (listener != null) {
                listener.onPlaying(path, player.getCurrentPosition(), player.getDuration());
            }
            handler.postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };

    public void setDataSource(String path) {
        releasePlayer();
        this.path = path;
    }

    public void setPlayStateListener(OnPlayStateListener listener) {
        this.listener = listener;
    }

    public void setOnVideoSizeListener(OnVideoSizeListener listener) {
        this.videoSizeListener = listener;
    }

    /** The surface to draw on; a start() asked for before it exists runs once it is set. */
    public void setSurface(Surface surface) {
        this.surface = surface;
        if (player != null) {
            player.setSurface(surface);
        }
        if (surface != null && startPending) {
            startPending = false;
            start();
        }
    }

    /** Plays from the beginning. */
    public void start() {
        if (path == null) {
            return;
        }
        if (surface == null) {
            startPending = true;
            return;
        }
        if (player != null && prepared) {
            player.seekTo(0);
            beginPlayback();
            return;
        }
        releasePlayer();
        try {
            player = new android.media.MediaPlayer();
            player.setDataSource(path);
            player.setSurface(surface);
            player.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(android.media.MediaPlayer mp) {
                    prepared = true;
                    beginPlayback();
                }
            });
            player.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(android.media.MediaPlayer mp) {
                    playing = false;
                    paused = false;
                    handler.removeCallbacks(progressTicker);
                    if (listener != null) {
                        listener.onPlayFinished(path);
                    }
                }
            });
            player.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
                    fail(new Exception("play error " + what + ", " + extra));
                    return true;
                }
            });
            player.setOnVideoSizeChangedListener(new android.media.MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(android.media.MediaPlayer mp, int width, int height) {
                    if (videoSizeListener != null) {
                        videoSizeListener.onVideoSize(width, height);
                    }
                }
            });
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            fail(e);
        }
    }

    private void beginPlayback() {
        player.start();
        playing = true;
        paused = false;
        applySpeed();
        if (listener != null) {
            listener.onPlayStart(path);
        }
        handler.removeCallbacks(progressTicker);
        handler.post(progressTicker);
    }

    private void fail(Exception e) {
        releasePlayer();
        if (listener != null) {
            listener.onInterrupt(path, e);
        }
    }

    public void pause() {
        if (!playing || player == null) {
            return;
        }
        player.pause();
        playing = false;
        paused = true;
        handler.removeCallbacks(progressTicker);
        if (listener != null) {
            listener.onPlayPaused(path);
        }
    }

    public void resume() {
        if (!paused || player == null || !prepared) {
            return;
        }
        player.start();
        playing = true;
        paused = false;
        applySpeed();
        handler.post(progressTicker);
        if (listener != null) {
            listener.onPlayResumed(path);
        }
    }

    /** Stops playing; the next start() plays from the beginning. */
    public void stop() {
        startPending = false;
        releasePlayer();
    }

    public void release() {
        stop();
        surface = null;
        listener = null;
        videoSizeListener = null;
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean canPause() {
        return playing && prepared;
    }

    /** Speed ratio; 0 holds the picture (the platform's speed 0 is a pause) until a speed above 0. */
    public void setPlaySpeed(float speed) {
        this.speed = Math.max(0f, speed);
        applySpeed();
    }

    private void applySpeed() {
        // while playing, a speed above 0 also restarts a player that speed 0 held
        if (player != null && prepared && playing) {
            PlaybackParams params = player.getPlaybackParams();
            player.setPlaybackParams(params.setSpeed(speed));
        }
    }

    private void releasePlayer() {
        handler.removeCallbacks(progressTicker);
        playing = false;
        paused = false;
        prepared = false;
        if (player != null) {
            try {
                player.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            player = null;
        }
    }
}
