/*
 * A centered two-choice dialog that closes itself on either button and then reports the choice:
 * exit calls doExitApp and back calls doBack. Touching outside or pressing the back key also
 * closes it, and then neither callback runs.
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
 * 二次弹框
 */
public class AgainDialog extends Dialog {
    private AgainListener againListener;

    public AgainDialog(Context mContext, AgainListener againListener) {
        super(mContext);
        this.againListener = againListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_again);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.dimAmount = 0.5f;
        getWindow().setAttributes(layoutParams);
        // Cancelling this way dismisses without calling the listener, so callers cannot count on
        // getting one of the two callbacks.
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        Objects.requireNonNull(getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        findViewById(R.id.tv_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both handlers dismiss first and then call the listener, so the dialog is closing
                // before the app reacts.
                dismiss();
                againListener.doExitApp();
            }
        });
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                againListener.doBack();
            }
        });
    }

    /**
     * Each button press calls exactly one of these methods, after the dialog is dismissed.
     */
    public interface AgainListener {
        public void doExitApp();

        public void doBack();
    }
}
