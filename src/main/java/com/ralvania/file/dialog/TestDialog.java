/*
 * Asks for confirmation in a full-width, centered dialog: cancel only closes it, while confirm
 * closes it and then calls doSure on the listener given to the constructor.
 */
package com.ralvania.file.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;

import com.ralvania.file.R;

import java.util.Objects;

/**
 * 测试账号登录确认
 */
public class TestDialog extends Dialog {
    /**
     * Set once in the constructor and read only by the confirm button.
     */
    private CommonListener commonListener;

    public TestDialog(Context context, CommonListener commonListener) {
        super(context);
        this.commonListener = commonListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_test);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.gravity = Gravity.CENTER;
        getWindow().setAttributes(layoutParams);
        // Unlike the confirm button, an outside tap closes the dialog without calling doSure.
        setCanceledOnTouchOutside(true);
        Objects.requireNonNull(getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        findViewById(R.id.tv_cancel).setOnClickListener(view -> dismiss());
        findViewById(R.id.tv_sure).setOnClickListener(view -> {
            dismiss();
            commonListener.doSure();
        });
    }

    /**
     * Single callback, run after the dialog has been dismissed.
     */
    public interface CommonListener {
        void doSure();
    }
}
