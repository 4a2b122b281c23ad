/*
 * Handler on the given Looper that reports a finished FileVideoTrack. For a message with what
 * 4464, it passes the source of the track captured at construction to onPlayFinished on the
 * playStateListener of the player that encloses the VideoFrameOfferThread. The listener is read at
 * delivery time, and nothing happens when it is null.
 */
package com.vellatro.mediaeditbase.mediaplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class MISOMediaPlayer$VideoFrameOfferThread$1 extends Handler {
    public final MISOMediaPlayer.VideoFrameOfferThread this$1;
    public final MISOMediaPlayer.FileVideoTrack val$track;

    public MISOMediaPlayer$VideoFrameOfferThread$1(MISOMediaPlayer.VideoFrameOfferThread paramVideoFrameOfferThread, Looper paramLooper, MISOMediaPlayer.FileVideoTrack paramFileVideoTrack) {
        super(paramLooper);
        this$1 = paramVideoFrameOfferThread;
        this.val$track = paramFileVideoTrack;
    }

    @Override
    public void handleMessage(Message paramMessage) {
        if (paramMessage != null) {
            MISOMediaPlayer.OnPlayStateListener listener = this$1.this$0.playStateListener;
            if (listener != null) {
                if (paramMessage.what == 4464) {
                    try {
                        listener.onPlayFinished(val$track.source);
                        return;
                    } catch (Exception localException) {
                        localException.printStackTrace();
                        return;
                    }
                }
            }
        }
    }
}
