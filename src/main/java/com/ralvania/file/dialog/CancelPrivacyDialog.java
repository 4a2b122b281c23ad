/*
 * A centered confirmation dialog whose sure button stays disabled through a ten-second countdown
 * that starts in onCreate, with the seconds left shown on the button. When the countdown finishes,
 * the button is enabled again with another background. Pressing it then stops any leftover timer,
 * dismisses and calls doSure. The cancel button also stops the timer before dismissing, but an
 * outside touch or the back key dismisses without stopping it.
 */
package com.ralvania.file.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralvania.file.R;

import java.util.Objects;

/**
 * 注销弹框
 */
public class CancelPrivacyDialog extends Dialog {
    private CancelPrivacyListener cancelPrivacyListener;
    /**
     * Created and started in onCreate and set back to null by either button, so the null checks in
     * the handlers keep it from being cancelled twice.
     */
    private CountDownTimer countDownTimer;
    /**
     * Kept as a field because the timer callbacks change its text, background and enabled state.
     */
    private TextView tv_sure;

    public CancelPrivacyDialog(Context mContext, CancelPrivacyListener cancelPrivacyListener) {
        super(mContext);
        this.cancelPrivacyListener = cancelPrivacyListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_cancel_privacy);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.dimAmount = 0.5f;
        getWindow().setAttributes(layoutParams);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        Objects.requireNonNull(getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    countDownTimer = null;
                }
                dismiss();
            }
        });
        tv_sure = findViewById(R.id.tv_sure);
        tv_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    countDownTimer = null;
                }
                dismiss();
                cancelPrivacyListener.doSure();
            }
        });
        // The total is 10000 ms with ticks every 1000 ms; onTick gets the milliseconds left, which
        // integer division truncates, so for example 9400 ms shows as 9.
        countDownTimer = new CountDownTimer(1000 * 10, 1000) {
            @Override
            public void onTick(long l) {
                int time = (int) (l / 1000);
                String txt = String.valueOf(time);
                tv_sure.setText("确定（" + txt + "）");
                tv_sure.setBackgroundResource(R.drawable.cancle_shape);
                // Each tick applies the disabled look again, so the button cannot be pressed until
                // onFinish.
                tv_sure.setEnabled(false); //设置按钮不可用
                tv_sure.setClickable(false);
            }

            @Override
            public void onFinish() {
                tv_sure.setText("确定");
                tv_sure.setBackgroundResource(R.drawable.shape_yellow_40);
                tv_sure.setEnabled(true);
                tv_sure.setClickable(true);
            }
        };
        countDownTimer.start();
    }

    public interface CancelPrivacyListener {
        public void doSure();
    }
}
