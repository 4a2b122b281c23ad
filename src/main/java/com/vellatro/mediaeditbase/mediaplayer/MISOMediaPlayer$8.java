/*
 * Handler on the given Looper that reports progress for messages with what 4464. It calls the
 * owning player's playStateListener.onPlaying with the player's currentPosition and duration.
 */
package com.vellatro.mediaeditbase.mediaplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class MISOMediaPlayer$8 extends Handler {
    public final MISOMediaPlayer this$0;

    public MISOMediaPlayer$8(MISOMediaPlayer paramMISOMediaPlayer, Looper paramLooper) {
        super(paramLooper);
        this$0 = paramMISOMediaPlayer;
    }

    @Override
    public void handleMessage(Message paramMessage) {
        if (paramMessage != null) {
            MISOMediaPlayer.OnPlayStateListener listener = this$0.playStateListener;
            if (listener != null) {
                if (paramMessage.what == 4464) {
                    // Both values are read from the player when the message is handled, not when
                    // it was posted, so they reflect the state at delivery.
                    listener.onPlaying(this$0.currentPosition, this$0.duration);
                    return;
                }
            }
        }
    }
}
