/*
 * Shows a short explanation of why a permission is requested, as a full-width panel pinned to the
 * top of the screen over a half-dimmed background. The text is a built-in message unless the
 * second constructor supplies one, and it is written into the layout's message view in onCreate.
 * Back presses and outside taps close the dialog.
 */
package com.thl.thl_advertlibrary.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.thl.thl_advertlibrary.R;

import java.util.Objects;

/**
 * 权限说明
 */
public class PermissionExplainDialog extends Dialog implements View.OnClickListener {
    private TextView permission;
    Activity activity;
    /**
     * The default explanation, used by the single-argument constructor.
     */
    private String mess = "用于识别设备，进行定位分析修复问题和安全保障等功能";

    public PermissionExplainDialog(@NonNull Activity activity) {
        super(activity);
        this.activity = activity;
    }

    public PermissionExplainDialog(@NonNull Activity activity, String mess) {
        super(activity);
        this.activity = activity;
        this.mess = mess;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_permission_explain_layout);
        permission = findViewById(R.id.dialog_update_message);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams p = dialogWindow.getAttributes();  // 获取对话框当前的参数值
        p.height = ViewGroup.LayoutParams.WRAP_CONTENT;   // 高度自适应
        p.width = ViewGroup.LayoutParams.MATCH_PARENT;    // 宽度铺满
        p.gravity = Gravity.TOP;
        // Dims the content behind the dialog to half strength.
        p.dimAmount = 0.5f;
        dialogWindow.setAttributes(p);

        setCanceledOnTouchOutside(true);

        setCancelable(true);
        // A transparent window background means only the layout's own drawing shows around the
        // panel.
        Objects.requireNonNull(getWindow()).setBackgroundDrawableResource(android.R.color.transparent);

        permission.setText(mess);
    }


    @Override
    public void onClick(View view) {
        // Closes the dialog for any view this is registered on as a listener.
        dismiss();
    }


}
