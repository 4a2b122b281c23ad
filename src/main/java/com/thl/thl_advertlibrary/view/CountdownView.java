/*
 * Builds a skip button in code: white text on translucent black, with padding taken from the
 * display density. startCountDown creates a Fhad_TimeCount whose ticks rewrite the label and whose
 * finish clears the timer and reports onEnd; onStart is reported right after the timer starts.
 * When the view is detached, a running timer is cancelled and onPause is reported. A finished or
 * never-started countdown reports nothing there, because timeCount is null then.
 */
package com.thl.thl_advertlibrary.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.thl.thl_advertlibrary.utils.Fhad_TimeCount;

/**
 * "跳过 Ns" button counting down 5 seconds; leaving the window pauses it.
 */
public class CountdownView extends TextView {
    private static final int SECONDS = 5;
    private Fhad_TimeCount timeCount;
    private CountdownListener listener;

    public CountdownView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(0x66000000);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding / 2, padding, padding / 2);
        setText("跳过 " + SECONDS + "s");
    }

    public void setCountdownListener(CountdownListener listener) {
        this.listener = listener;
    }

    public void startCountDown() {
        timeCount = new Fhad_TimeCount(SECONDS * 1000, 1000, new Fhad_TimeCount.TimeOutCallback() {
            @Override
            public void onFinish() {
                // Cleared before onEnd, so a later detach finds no running timer and reports no
                // pause.
                timeCount = null;
                if (listener != null) {
                    listener.onEnd();
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // The added one rounds the label up: 4300 ms left shows 5s and 300 ms shows 1s.
                // Integer division alone would show 0s during the last second.
                setText("跳过 " + (millisUntilFinished / 1000 + 1) + "s");
            }
        });
        timeCount.start();
        if (listener != null) {
            listener.onStart();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (timeCount != null) {
            timeCount.cancel();
            timeCount = null;
            if (listener != null) {
                listener.onPause();
            }
        }
    }

    public interface CountdownListener {
        void onStart();

        void onPause();

        void onEnd();
    }
}
