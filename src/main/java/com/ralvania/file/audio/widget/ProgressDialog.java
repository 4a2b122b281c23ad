/*
 * Shows a centered dialog, which touches outside do not close, with a reminder text and, when
 * requested, a progress bar plus a percentage label. The constructor only stores the text and the
 * flag. onCreate inflates the layout, sizes the window and binds the views, so setProgress works
 * only after the dialog has been shown.
 */
package com.ralvania.file.audio.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralvania.file.R;

/**
 * 自定义创建进度dialog
 */

public class ProgressDialog extends AlertDialog {

    /**
     * initView uses this to make the seek bar visible or gone.
     */
    private boolean mIsProgress;  //判断是否展示进度条
    private String mRemind;   //提醒语
    private TextView mCutProgress;//裁剪进度

    private TextView tvRemind;  //提醒语
    private SeekBar mSeekBar;//进度条


    public ProgressDialog(Context context, String remind, boolean isProgress) {
        super(context);
        this.mRemind = remind;
        this.mIsProgress = isProgress;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_load_progress);
        setCanceledOnTouchOutside(false);
/************** 设置 Dialog 的风格，位置，大小 **************/
        Window window = getWindow();
        // A transparent window background leaves only the layout's own drawing visible.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams attributes = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        Display d = window.getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
        // On a 1080 px wide display this gives 864 px.
        attributes.width = (int) (d.getWidth() * 0.8); // 宽度为屏幕80%
        attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT; // 高度自适应
        window.setAttributes(attributes);
        initView();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        tvRemind = findViewById(R.id.tv_progress_remind);

        mSeekBar = findViewById(R.id.progress_seekbar);
        mCutProgress = findViewById(R.id.cut_progress);
        // A null or empty reminder leaves the layout's own text in place.
        if (!TextUtils.isEmpty(mRemind)) {
            tvRemind.setText(mRemind);
        }
        if (mIsProgress) {
            mSeekBar.setVisibility(View.VISIBLE);
        } else {
            mSeekBar.setVisibility(View.GONE);
        }
    }

    /**
     * Clamps to 0..100 before updating both the bar and the label, so 150 shows as 100%. The label
     * is updated even when the bar is hidden.
     */
    public void setProgress(int progress) {
        if (progress <= 0) {
            progress = 0;
        }
        if (progress >= 100) {
            progress = 100;
        }
        mSeekBar.setProgress(progress);
        mCutProgress.setText(progress + "%");
    }
}
