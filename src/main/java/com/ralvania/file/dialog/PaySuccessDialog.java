/*
 * Shows a full-width, centered dialog for the activity passed in: cancel only closes it, while
 * confirm closes it and then starts LoginActivity from that activity.
 */
package com.ralvania.file.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;

import com.ralvania.file.R;
import com.ralvania.file.ui.LoginActivity;

import java.util.Objects;

/**
 * 支付成功（未登录时）：提示登录以保存会员
 */
public class PaySuccessDialog extends Dialog {
    private Activity mActivity;

    public PaySuccessDialog(Activity activity) {
        super(activity);
        mActivity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_pay_success);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.gravity = Gravity.CENTER;
        getWindow().setAttributes(layoutParams);
        // Taps outside are ignored, but the back key can still close it, because cancelable stays
        // at the Dialog default.
        setCanceledOnTouchOutside(false);
        // A transparent window background leaves only the layout's own shape visible around its
        // content.
        Objects.requireNonNull(getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        findViewById(R.id.tv_cancel).setOnClickListener(view -> dismiss());
        findViewById(R.id.tv_sure).setOnClickListener(view -> {
            dismiss();
            mActivity.startActivity(new Intent(mActivity, LoginActivity.class));
        });
    }
}
