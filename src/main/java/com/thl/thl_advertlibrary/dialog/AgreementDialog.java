/*
 * Shows a non-cancelable consent dialog from a caller-supplied layout, fills its agreement text
 * with the configured app name, and passes that text to the listener for styling. On either button
 * the listener's confirm or cancel callback runs before the dialog closes, so the caller reacts
 * first. The layout must contain the three view ids looked up in onCreate.
 */
package com.thl.thl_advertlibrary.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.thl.thl_advertlibrary.R;
import com.thl.thl_advertlibrary.config.AdvertConfig;

public class AgreementDialog extends Dialog {

    /**
     * Starts as centered, and only the four-argument constructor replaces it.
     */
    int viewGravity = Gravity.CENTER;
    OnAgreementDialogListener listener;
    private int layoutResID;

    public AgreementDialog(@NonNull Context context, int layoutResID, int viewGravity, OnAgreementDialogListener listener) {
        super(context);
        this.listener = listener;
        this.layoutResID = layoutResID;
        this.viewGravity = viewGravity;
    }

    public AgreementDialog(@NonNull Context context, int layoutResID, OnAgreementDialogListener listener) {
        super(context);
        this.listener = listener;
        this.layoutResID = layoutResID;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutResID);
        // The resource string is filled with AdvertConfig.appName four times, one for each
        // placeholder it may hold.
        String content = String.format(getContext().getString(R.string.fhad_app_agreement), AdvertConfig.appName, AdvertConfig.appName, AdvertConfig.appName, AdvertConfig.appName);
        TextView tv_agreement = findViewById(R.id.fhad_tv_agreement);
        TextView tv_agree = findViewById(R.id.fhad_tv_agree);
        TextView tv_dis_agree = findViewById(R.id.fhad_tv_dis_agree);
        //设置隐私政策等一些字体前景色
        listener.initSpannableString(tv_agreement, content);
        // The listener is called here without a null check, so every constructor needs a non-null
        // one.
        tv_agree.setOnClickListener(v -> {
            listener.onConfirm();
            dismiss();
        });
        tv_dis_agree.setOnClickListener(v -> {
            listener.onCancel();
            dismiss();
        });
        //设置不能取消
        setCancelable(false);
        // With both cancel paths off, the only way out is one of the two buttons.
        setCanceledOnTouchOutside(false);
        //设置dialog宽度和位置
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = viewGravity;
        window.setAttributes(params);
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        window.setBackgroundDrawableResource(android.R.color.transparent);

    }

    public interface OnAgreementDialogListener {
        void initSpannableString(TextView tv_agreement, String agreement);

        void onConfirm();

        void onCancel();
    }
}
