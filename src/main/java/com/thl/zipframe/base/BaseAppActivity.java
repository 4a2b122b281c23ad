/*
 * Activity base that reads login state from FrameApplication and keeps a lazily created
 * PhotoHelper. Its photo Uri is saved in and restored from the instance state, so a pending photo
 * survives activity recreation. It also fills and recolors a shared title bar found by fixed view
 * ids, records Umeng page views on resume and pause, and pauses Glide requests on destroy.
 * Subclasses handle the title bar's right button by overriding onClick, because that button is
 * wired to this activity.
 */
package com.thl.zipframe.base;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.thl.framework.base.BaseActivity;
import com.thl.zipframe.FrameApplication;
import com.thl.zipframe.R;
import com.thl.zipframe.utils.PhotoHelper;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseAppActivity extends BaseActivity implements View.OnClickListener {

    private PhotoHelper mPhotoHelper;

    /**
     * Bundle key for the pending photo Uri; BaseAppFragment reuses it for the same purpose.
     */
    public static final String EXTRA_RESTORE_PHOTO = "extra_photo";

    @Override
    public void initData() {

    }

    @Override
    public boolean isLogin() {
        return FrameApplication.mContext.isLogin();
    }


    @Override
    public boolean isMustLogin() {
        return false;
    }

    /**
     * Created on first use so the save and restore paths below share one instance, even when
     * restore runs before any other caller.
     */
    protected PhotoHelper getPhotoHelper() {
        if (mPhotoHelper == null) {
            mPhotoHelper = new PhotoHelper(this);
        }
        return mPhotoHelper;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);


        Uri photoUri = getPhotoHelper().getPhoto();


        // Nothing is written when no photo is pending, so restore then finds null and leaves the
        // helper untouched.
        if (photoUri != null) {
            outState.putParcelable(EXTRA_RESTORE_PHOTO, photoUri);
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState == null) {
            return;
        }


        Uri photoUri = savedInstanceState.getParcelable(EXTRA_RESTORE_PHOTO);
        if (photoUri != null) {
            getPhotoHelper().setPhoto(photoUri);
        }
    }

    /**
     * @param title 标题
     */
    protected void initPubTitleBar(String title) {
        boolean isShowBack = true;
        initPubTitleBar(title, isShowBack);
    }

    /**
     * @param title      标题
     * @param useDefBack 是否有默认返回
     */
    protected void initPubTitleBar(String title, boolean useDefBack) {
        String rightText = "";
        initPubTitleBar(title, useDefBack, rightText);
    }

    /**
     * @param title      标题
     * @param useDefBack 是否使用默认返回
     * @param rightText  头部右边的文字，空则不显示
     */
    protected void initPubTitleBar(String title, boolean useDefBack, String rightText) {
        initPubTitleBar(title, useDefBack, rightText, -1);
    }

    /**
     * @param title        标题
     * @param useDefBack   是否使用默认返回
     * @param rightText    头部右边的文字，空则不显示
     * @param rightImgResId 头部右边的图片，-1则不显示
     */
    protected void initPubTitleBar(String title, boolean useDefBack, String rightText, int rightImgResId) {
        // Each title-bar view is optional; a layout lacking one simply skips that part.
        View titleBackBtn = findViewById(R.id.pub_title_back);
        TextView titleTextView = findViewById(R.id.pub_title_title);
        View titleRightBtn = findViewById(R.id.pub_title_menu);


        if (titleBackBtn != null) {
            if (useDefBack) {
                titleBackBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

            } else {
                titleBackBtn.setVisibility(View.GONE);
            }
        }


        if (titleTextView != null) {
            titleTextView.setText(title);
        }

        if (titleRightBtn != null) {
            TextView titleRightTextView = findViewById(R.id.pub_title_menu_text);
            ImageView titleRightImgView = findViewById(R.id.pub_title_menu_img);

            // The right button is made visible first, then hidden again if it has neither text nor
            // image to show.
            titleRightBtn.setOnClickListener(this);

            titleRightBtn.setVisibility(View.VISIBLE);
            // Text takes priority: with both non-empty text and an image id, only the text is set.
            if (!TextUtils.isEmpty(rightText) && titleRightTextView != null) {
                titleRightTextView.setText(rightText);
            } else if (rightImgResId != -1 && titleRightImgView != null) {
                titleRightImgView.setImageResource(rightImgResId);
            } else {
                titleRightBtn.setVisibility(View.GONE);
            }

        }


    }

    /**
     * @param bgColor    头部的背景Color
     * @param textColor 头部的所有文字颜色
     */
    protected void changePubTitleColor(int bgColor, int textColor) {
        View title = findViewById(R.id.pub_title);
        View titleBackBtn = findViewById(R.id.pub_title_back);
        TextView titleTextView = findViewById(R.id.pub_title_title);
        View titleRightBtn = findViewById(R.id.pub_title_menu);


        if (title != null) {
            title.setBackgroundColor(bgColor);
        }

        // Tinting applies only when the back view is an ImageView; other view types keep their own
        // color.
        if (titleBackBtn != null && titleBackBtn instanceof ImageView) {
            ((ImageView) titleBackBtn).setColorFilter(textColor);
        }


        if (titleTextView != null) {
            titleTextView.setTextColor(textColor);
        }

        if (titleRightBtn != null) {
            TextView titleRightTextView = findViewById(R.id.pub_title_menu_text);
            ImageView titleRightImgView = findViewById(R.id.pub_title_menu_img);

            titleRightBtn.setOnClickListener(this);

            // Colors the text view if the layout has one, otherwise tints the image; with neither,
            // the right button is hidden.
            if (titleRightTextView != null) {
                titleRightTextView.setTextColor(textColor);
            } else if (titleRightImgView != null) {
                titleRightImgView.setColorFilter(textColor);
            } else {
                titleRightBtn.setVisibility(View.GONE);
            }

        }


    }

    @Override
    protected void onResume() {
        super.onResume();

        // The page name is the concrete subclass's class name, and onPageStart/onPageEnd are
        // paired across onResume and onPause.
        MobclickAgent.onPageStart(this.getClass().getName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getClass().getName());
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Uses the application context, so this pauses Glide requests app-wide, not just those of
        // this activity.
        Glide.with(getApplicationContext()).pauseRequests();
    }

    @Override
    public void onClick(View v) {

    }
}
