/*
 * Wraps a single MediaPlayer created in the constructor and exposes loading, playback, seeking,
 * volume and speed. listPlay and prepareSong reset the player before loading. play and
 * setDataSource load without a reset, so they need a player that is still Idle. Completion
 * listeners gather in a list that one installed callback walks through, and release ends the
 * player's use.
 */
package com.ralvania.file.audio.widget;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AudioPlayer {

    private MediaPlayer mMediaPlayer;
    /**
     * Listeners accumulate here in the order they are added; the callback installed on the player
     * reads this list when playback completes.
     */
    private List<MediaPlayer.OnCompletionListener> mListenerList;

    public AudioPlayer() {
        mListenerList = new ArrayList<>();
        mMediaPlayer = new MediaPlayer();
    }

    /********
     * 列表播放
     ********/
    public void listPlay(String uri) {

        try {
            // reset returns the player to Idle from any state, which setDataSource requires after
            // earlier playback. prepare then blocks until the source is ready.
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(uri);
            mMediaPlayer.prepare();
            // start runs only when the source was set and prepared without an IOException.
            mMediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /********
     * 准备歌曲（不开始播放）
     * @return false when the source could not be set or prepared
     ********/
    public boolean prepareSong(String uri) {

        try {
            // The same reset, load and prepare sequence as listPlay, but playback waits for a
            // later start call.
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(uri);
            mMediaPlayer.prepare();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * reset leaves the player Idle and still usable, so another source can be loaded afterwards;
     * release, by contrast, frees it.
     */
    public void closeMediaPlayer() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.reset();
        }

    }

    /**
     * 获取声音播放进度
     */
    public int getCurrentPosition() {
        return mMediaPlayer.getCurrentPosition();
    }

    /**
     * 获取总时长
     */
    public int getDuration() {
        return mMediaPlayer.getDuration();
    }

    /**
     * 获取播放状态
     */
    public boolean isPlaying() {
        return mMediaPlayer.isPlaying();
    }

    /**
     * 暂停
     */
    public void pause() {
        mMediaPlayer.pause();
    }

    /**
     * 播放
     */
    public void play(String url) {
        // There is no reset here, so this only works on a player that is still Idle.
        try {
            mMediaPlayer.setDataSource(url);
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 跳到指定进度
     */
    public void seekTo(int pos) {
        if (mMediaPlayer != null) {
            mMediaPlayer.seekTo(pos);
        }

    }

    /**
     * 播放来源
     */
    public void setDataSource(String source) {
        try {
            mMediaPlayer.setDataSource(source);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call re-installs a callback that walks the whole list, so every registered listener
     * runs once per completion, in the order it was registered.
     */
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener completionListener) {
        mListenerList.add(completionListener);
        if (mMediaPlayer != null) {
            mMediaPlayer.setOnCompletionListener(iMediaPlayer -> {
                if (mListenerList.size() > 0) {
                    for (int i = 0; i < mListenerList.size(); i++) {
                        mListenerList.get(i).onCompletion(iMediaPlayer);
                    }
                }
            });
        }

    }

    /**
     * 声音调节
     */
    public void setAudioVolume(float volume) {
        if (mMediaPlayer != null) {
            if (!mMediaPlayer.isPlaying()) {
                mMediaPlayer.start();
            }
            mMediaPlayer.setVolume(volume, volume);
        }

    }

    /**
     * 音频播放速度
     */
    public boolean setPlaySpeed(float speekSpeed) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (null != mMediaPlayer) {
                    if (!mMediaPlayer.isPlaying()) {
                        mMediaPlayer.start();
                    }
                    PlaybackParams playbackParams = mMediaPlayer.getPlaybackParams();
                    playbackParams.setSpeed(speekSpeed);
                    mMediaPlayer.setPlaybackParams(playbackParams);
                    return true;
                }
                return false;
            }
        } catch (Exception e) {
            Log.d("aa", "setPlaySpeed: " + e.getMessage());
            return false;
        }
        return false;
    }

    /**
     * 开始播放
     */
    public void start() {
        mMediaPlayer.start();
    }

    /**
     * 停止
     */
    public void stop() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();

        }
    }

    /**
     * 释放播放器
     */
    public void release() {

        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
    }

}
