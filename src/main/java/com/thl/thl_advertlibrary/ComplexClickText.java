/*
 * Clickable text span, drawn in a given color without underline, that opens a URL and title in
 * Fhad_WebPageActivity. On a click, a confirmation dialog is shown first when allShow is true, or
 * when channelName is in showChannel. If showChannel is null or empty, the dialog is shown only
 * when channelName is "oppo".
 */
package com.thl.thl_advertlibrary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.thl.thl_advertlibrary.activity.Fhad_WebPageActivity;

public class ComplexClickText extends ClickableSpan {
    private Context context;
    private String url, title;
    private int color;
    /**
     * The default never equals "oppo" and is not in the default empty showChannel, so without a
     * channel argument the dialog appears only when allShow is true.
     */
    private String channelName="channelName";
    /**
     * Constructors that do not take showChannel keep this empty array, which makes onClick use the
     * "oppo" rule.
     */
    private String[] showChannel = new String[]{};
    private boolean allShow = false;//是否所有渠道都有弹框提示

    /**
     * Color defaults to red in the constructors that take no color argument.
     */
    public ComplexClickText(Context context, String url, String title) {
        this.context = context;
        this.url = url;
        this.title = title;
        this.color = Color.RED;
    }

    public ComplexClickText(Context context, String url, String title, int color) {
        this.context = context;
        this.url = url;
        this.title = title;
        this.color = color;
    }

    public ComplexClickText(Context context, String url, String title, int color, String channelName) {
        this.context = context;
        this.url = url;
        this.title = title;
        this.color = color;
        this.channelName = channelName;
    }

    public ComplexClickText(Context context, String url, String title, int color, String channelName, String[] showChannel) {
        this.context = context;
        this.url = url;
        this.title = title;
        this.color = color;
        this.channelName = channelName;
        this.showChannel = showChannel;
    }

    public ComplexClickText(Context context, String url, String title, String channelName) {
        this.context = context;
        this.url = url;
        this.title = title;
        this.color = Color.RED;
        this.channelName = channelName;
    }


    public ComplexClickText(Context context, String url, String title, int color, boolean allShow) {
        this.context = context;
        this.url = url;
        this.title = title;
        this.color = color;
        this.allShow = allShow;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setColor(color);
        ds.setUnderlineText(false);
    }

    @Override
    public void onClick(View widget) {
        boolean showDialog = false;
        // A non-empty showChannel replaces the "oppo" rule completely. For example, {"huawei"}
        // with channelName "oppo" shows no dialog unless allShow is true.
        if (showChannel != null && showChannel.length > 0) {
            for (String s : showChannel) {
                if (s.equals(channelName)) {
                    showDialog = true;
                }
            }
        } else if ("oppo".equals(channelName)) {
            showDialog = true;
        }
        // allShow forces the dialog even when no channel matched.
        if (!showDialog && !allShow) {
            Fhad_WebPageActivity.openActivity(context, url, title);
        } else {
            // The builder uses the span's stored context, which must be able to show a dialog
            // window.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("信息校验");
            builder.setMessage("是否允许应用获取Wifi信息、授权SSID用于展示协议");
            builder.setCancelable(true);
            builder.setPositiveButton("同意", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Fhad_WebPageActivity.openActivity(context, url, title);
                }
            });

            builder.setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Fhad_WebPageActivity.openActivity(context, url, title);
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }

    }
}
