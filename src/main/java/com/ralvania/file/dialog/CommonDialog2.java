/*
 * A bottom-anchored two-button dialog whose title, content and both button labels come from the
 * constructor. The left button only dismisses, while the right one dismisses and then calls
 * doRight. All texts are written to their views once, in onCreate.
 */
package com.ralvania.file.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralvania.file.R;

import java.util.Objects;

/**
 * 通用2
 */
public class CommonDialog2 extends Dialog {
    private Context mContext;
    private String title;
    private String content;
    private String leftText;
    private String rightText;
    /**
     * Gets doRight only from the right-hand button; the left button, an outside touch and the back
     * key never reach it.
     */
    private CommonListener deleteListener;

    public CommonDialog2(Context mContext, String title, String content, String leftText, String rightText, CommonListener deleteListener) {
        super(mContext);
        this.mContext = mContext;
        this.title = title;
        this.content = content;
        this.leftText = leftText;
        this.rightText = rightText;
        this.deleteListener = deleteListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_common2);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.dimAmount = 0.5f;
        getWindow().setAttributes(layoutParams);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        Objects.requireNonNull(getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        TextView tvTitle = findViewById(R.id.tv_title);
        TextView tvContent = findViewById(R.id.tv_content);
        TextView tvLeft = findViewById(R.id.tv_left);
        TextView tvRight = findViewById(R.id.tv_right);
        // Each string goes straight to setText, so every view shows exactly what the caller
        // passed, and a null string leaves that view empty.
        tvTitle.setText(title);
        tvContent.setText(content);
        tvLeft.setText(leftText);
        tvRight.setText(rightText);
        // The left button only closes the dialog, whatever label the caller gave it.
        tvLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        tvRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                // The callback runs after dismiss, and the listener is not null-checked.
                deleteListener.doRight();
            }
        });
    }

    /**
     * One callback for the right-hand button.
     */
    public interface CommonListener {
        public void doRight();
    }
}
