/*
 * Confirmation dialog that either dismisses itself or closes the activity that owns it.
 */
package com.ralvania.file.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;

import com.ralvania.file.R;

import java.util.Objects;

/**
 * 退出确认：确定后关闭页面
 */
public class ClosedAdvertDialog extends Dialog {
    private Activity mActivity;

    public ClosedAdvertDialog(Activity activity) {
        super(activity);
        mActivity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_closed_advert);
        // Layout and window setup run in onCreate, which runs on the first show, giving a
        // full-width, centred dialog with a transparent background.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.gravity = Gravity.CENTER;
        getWindow().setAttributes(layoutParams);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        Objects.requireNonNull(getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        findViewById(R.id.tv_cancel).setOnClickListener(view -> dismiss());
        findViewById(R.id.tv_exit).setOnClickListener(view -> {
            // Dismissed before the activity finishes, so the dialog window is not left attached to
            // a closing activity.
            dismiss();
            mActivity.finish();
        });
    }
}
