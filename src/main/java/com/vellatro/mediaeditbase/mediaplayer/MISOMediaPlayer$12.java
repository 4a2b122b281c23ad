/*
 * Handler on the supplied Looper that calls onPlayFinished() on the owning player's current
 * playStateListener when a message with what 4464 arrives. A null message, a missing listener or
 * any other what does nothing.
 */
package com.vellatro.mediaeditbase.mediaplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class MISOMediaPlayer$12 extends Handler {
    public final MISOMediaPlayer this$0;

    public MISOMediaPlayer$12(MISOMediaPlayer paramMISOMediaPlayer, Looper paramLooper) {
        super(paramLooper);
        this$0 = paramMISOMediaPlayer;
    }

    @Override
    public void handleMessage(Message paramMessage) {
        if (paramMessage != null) {
            MISOMediaPlayer.OnPlayStateListener listener = this$0.playStateListener;
            if (listener != null) {
                if (paramMessage.what == 4464) {
                    listener.onPlayFinished();
                    return;
                }
            }
        }
    }
}
