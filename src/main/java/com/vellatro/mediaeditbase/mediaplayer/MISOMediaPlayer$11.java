/*
 * Handler on the given Looper that passes the exception captured at construction to the owning
 * player's playStateListener.onInterrupt. It does so only for messages whose what is 4464 and only
 * while a listener is set; other messages are dropped.
 */
package com.vellatro.mediaeditbase.mediaplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class MISOMediaPlayer$11 extends Handler {
    public final MISOMediaPlayer this$0;
    public final Exception val$exception;

    public MISOMediaPlayer$11(MISOMediaPlayer paramMISOMediaPlayer, Looper paramLooper, Exception paramException) {
        super(paramLooper);
        this$0 = paramMISOMediaPlayer;
        this.val$exception = paramException;
    }

    @Override
    public void handleMessage(Message paramMessage) {
        if (paramMessage != null) {
            // The listener is read when the message is delivered, not when the handler was built,
            // so a listener set or cleared in between is honoured.
            MISOMediaPlayer.OnPlayStateListener listener = this$0.playStateListener;
            if (listener != null && paramMessage.what == 4464) {
                listener.onInterrupt(val$exception);
            }
        }
    }
}
