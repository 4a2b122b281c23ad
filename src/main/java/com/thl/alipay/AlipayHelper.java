package com.thl.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * The Alipay payment boundary. There is no Alipay here, so every payment answers unpaid
 * (payFailure); only a test's own call to setPaidForTest makes it answer paid.
 */
public class AlipayHelper {
    /**
     * Static, so it applies to every instance.
     */
    private static boolean paidForTest;
    private final OnAliPayListener listener;

    public AlipayHelper(Activity activity, OnAliPayListener listener) {
        this.listener = listener;
    }

    /**
     * For tests only; nothing in the app calls it.
     */
    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    public void startAliPay(String link) {
        // Posted to the main looper, so the listener runs on the main thread and only after
        // startAliPay has returned.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (paidForTest) {
                listener.paySuccess();
            } else {
                listener.payFailure(new Exception("支付未完成"));
            }
        });
    }
}
