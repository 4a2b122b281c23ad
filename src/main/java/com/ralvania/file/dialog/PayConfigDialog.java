/*
 * Guards a members-only action. show() lets members straight through by calling PayDialogListener
 * without displaying anything, and shows an offer to everyone else. The offer button opens
 * PayActivity, and when the user is not logged in it puts LoginActivity on top first.
 */
package com.ralvania.file.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;

import com.ralvania.file.R;
import com.ralvania.file.ZipApplication;
import com.ralvania.file.ui.LoginActivity;
import com.ralvania.file.ui.PayActivity;

import java.util.Objects;

/**
 * 会员功能入口：会员直接通过，其他用户看到开通会员的提示
 */
public class PayConfigDialog extends Dialog {
    private Activity mActivity;
    /**
     * Optional; called only on the member path, not after a purchase started from this dialog.
     */
    private PayDialogListener listener;

    public PayConfigDialog(Activity activity) {
        super(activity);
        mActivity = activity;
    }

    /**
     * Returns this so the call can be chained before show().
     */
    public PayConfigDialog setListener(PayDialogListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void show() {
        // Checked on every show, so a purchase made meanwhile counts.
        if (ZipApplication.isVip()) {
            if (listener != null) {
                listener.onPassValidation();
            }
            return;
        }
        super.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs only when the dialog is really displayed, so members never inflate this layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_pay_config);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.gravity = Gravity.CENTER;
        getWindow().setAttributes(layoutParams);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        Objects.requireNonNull(getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        findViewById(R.id.tv_cancel).setOnClickListener(view -> dismiss());
        findViewById(R.id.tv_open_vip).setOnClickListener(view -> {
            dismiss();
            Intent pay = new Intent(mActivity, PayActivity.class);
            // Login state is read when the button is clicked, not when the dialog was created.
            if (ZipApplication.mContext.isLogin()) {
                mActivity.startActivity(pay);
            } else {
                // Login on top; the purchase screen shows once it closes.
                mActivity.startActivities(new Intent[]{pay, new Intent(mActivity, LoginActivity.class)});
            }
        });
    }

    public interface PayDialogListener {
        void onPassValidation();
    }
}
