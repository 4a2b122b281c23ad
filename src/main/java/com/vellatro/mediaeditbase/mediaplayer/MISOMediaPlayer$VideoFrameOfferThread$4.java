/*
 * Handler on the given Looper that reports a finished CanvasInputTrack. Messages with what 4464
 * make it call onPlayFinished with that track's source on the enclosing player's current
 * playStateListener, reached through the VideoFrameOfferThread. Null messages, a null listener and
 * other what values are ignored.
 */
package com.vellatro.mediaeditbase.mediaplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class MISOMediaPlayer$VideoFrameOfferThread$4 extends Handler {
    public final MISOMediaPlayer.VideoFrameOfferThread this$1;
    public final MISOMediaPlayer.CanvasInputTrack val$track;

    public MISOMediaPlayer$VideoFrameOfferThread$4(MISOMediaPlayer.VideoFrameOfferThread paramVideoFrameOfferThread, Looper paramLooper, MISOMediaPlayer.CanvasInputTrack paramCanvasInputTrack) {
        super(paramLooper);
        this$1 = paramVideoFrameOfferThread;
        this.val$track = paramCanvasInputTrack;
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
