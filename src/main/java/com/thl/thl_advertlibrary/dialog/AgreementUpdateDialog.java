/*
 * Shows a non-cancelable prompt about updated terms, where the bracketed agreement and privacy
 * titles in its text become tappable links to the two URLs, drawn in the given color. Title and
 * body come from string resources unless an AgreementModel supplies non-null replacements. The
 * agree and exit buttons each notify the listener and then dismiss. The three constructors differ
 * only in whether the layout and color are passed or defaulted and whether a model is given.
 */
package com.thl.thl_advertlibrary.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.thl.thl_advertlibrary.ComplexClickText;
import com.thl.thl_advertlibrary.R;
import com.thl.thl_advertlibrary.network.bean.AgreementModel;

public class AgreementUpdateDialog extends Dialog {

    private String appName = "";
    private String content;
    private String title;
    private Context activity;
    private int color;//字体颜色
    private int layoutResID;
    private String url_agreement;//用户协议链接地址
    private String url_private;//隐私政策链接地址
    private OnAgreementDialogListener listener;
    private AgreementModel model;

    public AgreementUpdateDialog(@NonNull Context context, int layoutResID, String url_agreement, String url_private, int color, OnAgreementDialogListener listener) {
        super(context);
        this.activity = context;
        this.layoutResID = layoutResID;
        this.url_agreement = url_agreement;
        this.url_private = url_private;
        this.color = color;
        this.listener = listener;
        appName = context.getResources().getString(R.string.app_name);

    }

    public AgreementUpdateDialog(@NonNull Context context, int layoutResID, String url_agreement, String url_private, int color, AgreementModel model, OnAgreementDialogListener listener) {
        super(context);
        this.activity = context;
        this.layoutResID = layoutResID;
        this.url_agreement = url_agreement;
        this.url_private = url_private;
        this.color = color;
        this.model = model;
        this.listener = listener;
        appName = context.getResources().getString(R.string.app_name);

    }

    /**
     * Uses the library's update layout and a fixed blue link color, and leaves the model null so
     * the resource texts are used.
     */
    public AgreementUpdateDialog(@NonNull Context context, String url_agreement, String url_private, OnAgreementDialogListener listener) {
        super(context);
        this.activity = context;
        this.listener = listener;
        this.url_agreement = url_agreement;
        this.url_private = url_private;
        this.color = Color.parseColor("#1228F6");
        this.layoutResID = R.layout.fhad_dialog_agreement_update;
        appName = context.getResources().getString(R.string.app_name);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutResID);
        // String.format with no arguments still parses format syntax, so a lone percent sign in
        // the resource would make it throw.
        title = String.format(getContext().getString(R.string.fhad_app_agreement_update_title));
        content = String.format(getContext().getString(R.string.fhad_app_agreement_update));
        if (model != null) {
            // Only null falls back to the default, so an empty non-null title or content from the
            // model still replaces it.
            title = model.getF_AlertTitle() == null ? title : model.getF_AlertTitle();
            content = model.getF_AlertContent() == null ? content : model.getF_AlertContent();
        }
        TextView tv_title = findViewById(R.id.fhad_tv_agreement_title);
        TextView tv_agreement = findViewById(R.id.fhad_tv_agreement);
        TextView tv_agree = findViewById(R.id.fhad_tv_agree);
        TextView tv_dis_agree = findViewById(R.id.fhad_tv_dis_agree);

        tv_title.setText(title);
        SpannableString spanAgreement = new SpannableString(content);
        ComplexClickText agreementSpan = new ComplexClickText(activity, url_agreement, "用户协议", color);
        // Only the first occurrence is linked. The end offset adds 6, the length of the title
        // including both brackets, so a match at index 3 spans 3 to 9. If the title is absent, no
        // link is set.
        if (content.indexOf("《用户协议》") >= 0) {
            spanAgreement.setSpan(agreementSpan, content.indexOf("《用户协议》"), content.indexOf("《用户协议》") + 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        ComplexClickText privacySpan = new ComplexClickText(activity, url_private, "隐私政策", color);
        // The privacy title is handled in the same way, and text without it stays plain.
        if (content.indexOf("《隐私政策》") >= 0) {
            spanAgreement.setSpan(privacySpan, content.indexOf("《隐私政策》"), content.indexOf("《隐私政策》") + 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        tv_agreement.setText(spanAgreement);
        //设置点击事件，否则字体上的点击跳转不生效
        tv_agreement.setMovementMethod(LinkMovementMethod.getInstance());
        // As in the other dialog, the listener is used unchecked and must be non-null.
        tv_agree.setOnClickListener(v -> {
            listener.onSure();
            dismiss();
        });
        tv_dis_agree.setOnClickListener(v -> {
            listener.onExit();
            dismiss();
        });
        //设置不能取消
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        //设置dialog居中
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Unlike AgreementDialog, the position is fixed to center and cannot be changed by the
        // caller.
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);
        window.setBackgroundDrawableResource(android.R.color.transparent);
    }

    public interface OnAgreementDialogListener {
        void onSure();

        void onExit();
    }


}
