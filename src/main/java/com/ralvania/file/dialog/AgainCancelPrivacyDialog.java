/*
 * A centered confirmation dialog with two buttons: cancel only closes it, while sure closes it and
 * then calls the listener's doSure. Window size, dim and transparent background are set in
 * onCreate, so they take effect when the dialog is first shown.
 */
package com.ralvania.file.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.ralvania.file.R;

import java.util.Objects;

/**
 * 二次注销弹框
 */
public class AgainCancelPrivacyDialog extends Dialog {
    /**
     * Given by the caller and never null-checked, so a null listener makes the sure button throw
     * after the dialog is dismissed.
     */
    private AgainCancelPrivacyListener againListener;

    public AgainCancelPrivacyDialog(Context mContext, AgainCancelPrivacyListener againListener) {
        super(mContext);
        this.againListener = againListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_again_cancel_privacy);
        // The window params are read, changed and written back: the width fills the screen, the
        // height follows the layout content, and a dim of 0.5 half-darkens what lies behind.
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
                dismiss();
            }
        });
        findViewById(R.id.tv_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissal comes before the callback, so doSure runs while the dialog is already
                // closing.
                dismiss();
                againListener.doSure();
            }
        });
    }

    public interface AgainCancelPrivacyListener {
        public void doSure();
    }
}
