/*
 * A non-cancelable progress dialog with its own layout: a seek bar, a percentage label, a content
 * text and an optional action label. Each setter stores its value in a field and also pushes it to
 * the matching view if that view exists. The views are looked up only in onCreate, which then
 * applies every stored value, so settings made before show() still appear once the dialog is
 * built.
 */
package com.ralvania.file.video.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralvania.file.R;

public class CustomProgressDialog extends ProgressDialog {

    /**
     * These fields keep each value after the views are gone, so init can apply them once the
     * layout is inflated.
     */
    private String  content;

    private int     progress;

    /**
     * View references stay null until onCreate runs init, which is why every setter checks them
     * before use.
     */
    private SeekBar progressSeekBar;

    private TextView progressTextView;

    private EditText contentTextVIew;

    private String   actionName;

    private TextView actionTextView;

    private boolean  isActionVisible;

    private View.OnClickListener actionClickListener;

    public CustomProgressDialog(Context context) {
        super(context);
    }

    public CustomProgressDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public void setProgress(int progress) {
        // The SeekBar limits the value to its own range, but the label shows the raw number, e.g.
        // 42 becomes "42%".
        this.progress = progress;
        if (progressSeekBar != null) {
            progressSeekBar.setProgress(progress);
        }
        if (progressTextView != null) {
            progressTextView.setText(progress + "%");
        }
    }

    public void setContent(String content) {
        this.content = content;
        // A null content is stored but never written, so the previous text stays on screen.
        if ((content != null) && (contentTextVIew != null)) {
            contentTextVIew.setText(content);
        }
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
        if ((actionName != null) && (actionTextView != null)) {
            actionTextView.setText(actionName);
        }
    }

    public void setActionVisible(boolean isVisible) {
        this.isActionVisible = isVisible;
        if (actionTextView != null) {
            if (isActionVisible) {
                actionTextView.setVisibility(View.VISIBLE);
            } else {
                actionTextView.setVisibility(View.GONE);
            }
        }
    }

    public void setActionClickListener(View.OnClickListener listener) {
        actionClickListener = listener;
        // A null listener is stored but does not clear a listener already set on the view.
        if ((actionClickListener != null) && (actionTextView != null)) {
            actionTextView.setOnClickListener(listener);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ProgressDialog.onCreate installs its own content view, so init must come after the super
        // call to replace it.
        init(getContext());
    }

    private void init(Context context) {
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.layout_view_progress_dialog);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressSeekBar = findViewById(R.id.sb_progress);
        progressTextView = findViewById(R.id.tv_progress);
        contentTextVIew = findViewById(R.id.tv_content);
        actionTextView = findViewById(R.id.tv_action);
        if (progressSeekBar != null) {
            progressSeekBar.setProgress(progress);
        }
        if (progressTextView != null) {
            progressTextView.setText(progress + "%");
        }
        // Unlike the progress views, contentTextVIew and actionTextView are used here without a
        // null check, so the layout must provide tv_content and tv_action.
        if (content != null) {
            contentTextVIew.setText(content);
        }
        if (actionName != null) {
            actionTextView.setText(actionName);
        }
        if (isActionVisible) {
            actionTextView.setVisibility(View.VISIBLE);
        } else {
            actionTextView.setVisibility(View.GONE);
        }
        if (actionClickListener != null) {
            actionTextView.setOnClickListener(actionClickListener);
        }
    }

    @Override
    public void show() {
        super.show();
    }

}
