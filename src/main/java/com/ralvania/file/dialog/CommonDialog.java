/*
 * A bottom-anchored confirm dialog that shows the caller's hint text. The sure button dismisses it
 * and calls doSure, while the cancel button, an outside touch or the back key only dismiss it. The
 * text and listener are fixed in the constructor and applied in onCreate.
 */
package com.ralvania.file.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralvania.file.R;

import java.util.Objects;

/**
 * 通用
 */
public class CommonDialog extends Dialog {
    private CommonListener commonListener;
    private String hintText;

    public CommonDialog(Context mContext, String hintText, CommonListener commonListener) {
        super(mContext);
        this.hintText = hintText;
        this.commonListener = commonListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_common);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Gravity BOTTOM pins the full-width panel to the bottom of the screen, unlike the
        // centered dialogs in this package.
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.dimAmount = 0.5f;
        getWindow().setAttributes(layoutParams);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        Objects.requireNonNull(getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        TextView tv_hint = findViewById(R.id.tv_hint);
        // The hint is written once, when the dialog is first created.
        tv_hint.setText(hintText);
        findViewById(R.id.tv_cancel).setOnClickListener(view -> {
            dismiss();
        });
        findViewById(R.id.tv_sure).setOnClickListener(view -> {
            dismiss();
            // Called after dismiss, with no null check on the listener.
            commonListener.doSure();
        });
    }

    public interface CommonListener {
        public void doSure();
    }
}
