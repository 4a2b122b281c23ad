/*
 * Payment outcome callbacks; AlipayHelper calls exactly one per startAliPay, on the main thread.
 */
package com.thl.alipay;

public interface OnAliPayListener {
    void paySuccess();

    void payFailure(Exception e);
}
