/*
 * Shows a modal loading dialog, with an optional message, over an activity. The dialog is built on
 * the first showLoading and reused afterwards; later calls only update the text and show it if it
 * is hidden. hideLoading dismisses it and does nothing when it was never shown.
 */
package com.thl.framework.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.thl.zipframe.R;

/**
 * 加载框
 */
public class LoadingView {
    private Activity activity;
    private Dialog dialog;
    private TextView tvMessage;

    public LoadingView(Activity activity) {
        this.activity = activity;
    }

    public void showLoading(String message) {
        // A dialog cannot be shown for a finishing or destroyed activity, so the call is dropped
        // then.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (dialog == null) {
            dialog = new Dialog(activity);
            dialog.setContentView(R.layout.thl_loading_view);
            // Back does not close it; only hideLoading does.
            dialog.setCancelable(false);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            tvMessage = dialog.findViewById(R.id.thl_loading_text);
        }
        tvMessage.setText(message);
        // A null or empty message hides the text view and takes it out of the layout.
        tvMessage.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void hideLoading() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
