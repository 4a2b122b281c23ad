/*
 * Dialog that shows one own advert's picture in a transparent window; showAdvert also records one
 * show. Tapping the picture records a click, opens the advert's link if it has one and closes the
 * dialog. The close button only closes it.
 */
package com.thl.thl_advertlibrary.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.thl.thl_advertlibrary.R;
import com.thl.thl_advertlibrary.network.bean.AdvertModel;
import com.thl.thl_advertlibrary.utils.AdvertUtils;

/**
 * 插屏广告弹窗（自有广告）：点击打开广告，关闭按钮关闭
 */
public class InteractionAdvertDialog extends Dialog {
    private final Activity activity;
    private final AdvertModel model;

    public InteractionAdvertDialog(Activity activity, AdvertModel model) {
        super(activity);
        this.activity = activity;
        this.model = model;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fhad_dialog_interaction);
        // The transparent background leaves only the advert layout visible, without the default
        // dialog frame.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        RelativeLayout content = findViewById(R.id.fhad_rl_interaction);
        AdvertUtils.showAdvert(activity, model, content);
        content.setOnClickListener(v -> {
            AdvertUtils.clickAdvert(activity, model);
            dismiss();
        });
        findViewById(R.id.fhad_iv_interaction_close).setOnClickListener(v -> dismiss());
    }
}
