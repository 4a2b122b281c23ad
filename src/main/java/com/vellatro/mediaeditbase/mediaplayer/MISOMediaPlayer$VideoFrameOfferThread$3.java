/*
 * Handler on the given Looper that reports a finished ColorsInputTrack. For what 4464, it passes
 * the source of the track fixed at construction to onPlayFinished on the playStateListener of the
 * VideoFrameOfferThread's enclosing player. The listener is fetched at delivery, and the call is
 * skipped when it is null.
 */
package com.vellatro.mediaeditbase.mediaplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class MISOMediaPlayer$VideoFrameOfferThread$3 extends Handler {
    public final MISOMediaPlayer.VideoFrameOfferThread this$1;
    public final MISOMediaPlayer.ColorsInputTrack val$track;

    public MISOMediaPlayer$VideoFrameOfferThread$3(MISOMediaPlayer.VideoFrameOfferThread paramVideoFrameOfferThread, Looper paramLooper, MISOMediaPlayer.ColorsInputTrack paramColorsInputTrack) {
        super(paramLooper);
        this$1 = paramVideoFrameOfferThread;
        this.val$track = paramColorsInputTrack;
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
