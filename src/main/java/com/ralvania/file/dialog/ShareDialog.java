/*
 * Offers sharing in one of two ways, chosen when show() is called. If a non-empty file path was
 * set, the file goes straight to ShareUtil and the dialog is never displayed, so onCreate never
 * runs. Otherwise a bottom sheet lists four targets, and a tap on any of them closes the sheet and
 * calls the matching OnShareListener method. Both setters return this so they can be chained, and
 * they must be called before show() to take effect.
 */
package com.ralvania.file.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.ralvania.file.R;
import com.thl.zipframe.utils.ShareUtil;

import java.io.File;
import java.util.Objects;

/**
 * 分享：设置了文件时直接用系统分享发送该文件，否则列出 QQ / QQ空间 / 微信 / 朋友圈 交给监听
 */
public class ShareDialog extends Dialog implements View.OnClickListener {
    private Activity mActivity;
    private String filePath;
    private OnShareListener listener;

    public ShareDialog(Activity activity) {
        super(activity);
        mActivity = activity;
    }

    /**
     * An empty or null path keeps the bottom-sheet mode.
     */
    public ShareDialog setFilePath(String filePath) {
        this.filePath = filePath;
        return this;
    }

    public ShareDialog setListener(OnShareListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void show() {
        if (!TextUtils.isEmpty(filePath)) {
            // The system chooser lists every app that takes the file.
            ShareUtil.shareFile(mActivity, new File(filePath));
            return;
        }
        // Only this path inflates the layout through onCreate.
        super.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_share);
        findViewById(R.id.tv_share_qq).setOnClickListener(this);
        findViewById(R.id.tv_share_qzone).setOnClickListener(this);
        findViewById(R.id.tv_share_wx).setOnClickListener(this);
        findViewById(R.id.tv_share_wx_friends).setOnClickListener(this);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        // The width set here takes effect through setAttributes at the end, after gravity,
        // background and animation are set.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        Objects.requireNonNull(getWindow()).setGravity(Gravity.BOTTOM);
        Objects.requireNonNull(getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        Objects.requireNonNull(getWindow()).setWindowAnimations(R.style.BottomDialog_Animation);
        Objects.requireNonNull(getWindow()).setAttributes(params);
    }

    @Override
    public void onClick(View v) {
        // Every click closes the sheet first, including cancel, which matches no branch below;
        // with no listener nothing else happens.
        dismiss();
        if (listener == null) return;
        int id = v.getId();
        if (id == R.id.tv_share_qq) {
            listener.shareQQ();
        } else if (id == R.id.tv_share_qzone) {
            listener.shareQZone();
        } else if (id == R.id.tv_share_wx) {
            listener.shareWx();
        } else if (id == R.id.tv_share_wx_friends) {
            listener.shareWxFriends();
        }
    }

    public interface OnShareListener {
        void shareQQ();

        void shareQZone();

        void shareWx();

        void shareWxFriends();
    }
}
