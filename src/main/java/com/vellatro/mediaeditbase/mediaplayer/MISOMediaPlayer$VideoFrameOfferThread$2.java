/*
 * Handler on the given Looper that reports a finished SurfaceInputTrack. When a what-4464 message
 * arrives, it hands that track's source to the enclosing player's
 * playStateListener.onPlayFinished, reaching the player through the VideoFrameOfferThread. It does
 * nothing for a null message, a null listener or any other what.
 */
package com.vellatro.mediaeditbase.mediaplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class MISOMediaPlayer$VideoFrameOfferThread$2 extends Handler {
    public final MISOMediaPlayer.VideoFrameOfferThread this$1;
    public final MISOMediaPlayer.SurfaceInputTrack val$track;

    public MISOMediaPlayer$VideoFrameOfferThread$2(MISOMediaPlayer.VideoFrameOfferThread paramVideoFrameOfferThread, Looper paramLooper, MISOMediaPlayer.SurfaceInputTrack paramSurfaceInputTrack) {
        super(paramLooper);
        this$1 = paramVideoFrameOfferThread;
        this.val$track = paramSurfaceInputTrack;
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
