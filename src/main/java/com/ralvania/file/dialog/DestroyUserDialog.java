/*
 * A bottom-sheet dialog with a confirm button, a text cancel button and a cancel icon, all sharing
 * one click handler. Confirm calls doDestroyUser and then dismisses; the other two only dismiss.
 */
package com.ralvania.file.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.ralvania.file.R;

import java.util.Objects;

/**
 * 注销弹框
 */
public class DestroyUserDialog extends Dialog implements View.OnClickListener {
    private DestroyUserListener destroyUserListener;

    public DestroyUserDialog(Context mContext, DestroyUserListener destroyUserListener) {
        super(mContext);
        this.destroyUserListener = destroyUserListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_destroy_user);
        findViewById(R.id.tv_confirm).setOnClickListener(this);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.iv_cancel).setOnClickListener(this);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        // The width goes on the params and is applied last, after the gravity, transparent
        // background and BottomDialog_Animation style are set on the window.
        WindowManager.LayoutParams attr = getWindow().getAttributes();
        attr.width = ViewGroup.LayoutParams.MATCH_PARENT;
        Objects.requireNonNull(getWindow()).setGravity(Gravity.BOTTOM);
        Objects.requireNonNull(getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        Objects.requireNonNull(getWindow()).setWindowAnimations(R.style.BottomDialog_Animation);
        Objects.requireNonNull(getWindow()).setAttributes(attr);
    }

    @Override
    public void onClick(View v) {
        // Here the listener runs before dismiss, unlike the dialogs that dismiss first; it is not
        // null-checked.
        if (v.getId() == R.id.tv_confirm) {
            destroyUserListener.doDestroyUser();
        }
        dismiss();
    }

    /**
     * Called only from the confirm button; the cancel text, the icon, an outside touch and the
     * back key never reach it.
     */
    public interface DestroyUserListener {
        public void doDestroyUser();
    }
}
