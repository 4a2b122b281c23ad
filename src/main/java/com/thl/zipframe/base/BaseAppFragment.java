/*
 * Fragment base that mirrors BaseAppActivity. Login state comes from FrameApplication, and a
 * lazily created PhotoHelper has its Uri kept across recreation under the activity's bundle key.
 * Title-bar views are looked up inside rootView, so the title-bar methods must run only after
 * rootView exists. Umeng page tracking and a Glide pause follow the lifecycle. Unlike the
 * activity, the default back button calls onBackPressed on the host, and changePubTitleColor takes
 * a background resource id rather than a color.
 */
package com.thl.zipframe.base;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.thl.framework.base.BaseFragment;
import com.thl.zipframe.FrameApplication;
import com.thl.zipframe.R;
import com.thl.zipframe.utils.PhotoHelper;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseAppFragment extends BaseFragment implements View.OnClickListener {

    private PhotoHelper mPhotoHelper;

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
     * Lazily created, so saving and restoring work with the same helper regardless of which runs
     * first.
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


        if (photoUri != null) {
            // Uses the key from BaseAppActivity so fragment and activity store the pending photo
            // Uri under the same name.
            outState.putParcelable(BaseAppActivity.EXTRA_RESTORE_PHOTO, photoUri);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restoring happens here rather than in onCreate; a null bundle means a fresh start with
        // nothing to restore.
        if (savedInstanceState == null) {
            return;
        }


        Uri photoUri = savedInstanceState.getParcelable(BaseAppActivity.EXTRA_RESTORE_PHOTO);
        if (photoUri != null) {
            getPhotoHelper().setPhoto(photoUri);
        }
    }


    /**
     * @param title      标题
     * @param useDefBack 是否有默认返回
     */
    @Override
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
        // -1 is the sentinel meaning no right image.
        initPubTitleBar(title, useDefBack, rightText, -1);
    }


    /**
     * @param title         标题
     * @param useDefBack    是否使用默认返回
     * @param rightText     头部右边的文字，空则不显示
     * @param rightImgResId 头部右边的图片，-1则不显示
     */
    protected void initPubTitleBar(String title, boolean useDefBack, String rightText, int rightImgResId) {
        // Searches only this fragment's rootView, so views belonging to the host activity's own
        // title bar are not affected.
        View titleBackBtn = rootView.findViewById(R.id.pub_title_back);
        TextView titleTextView = rootView.findViewById(R.id.pub_title_title);
        View titleRightBtn = rootView.findViewById(R.id.pub_title_menu);


        if (titleBackBtn != null) {
            if (useDefBack) {
                titleBackBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Routes back through the host's back handling, so a fragment back stack
                        // pops instead of the activity always closing.
                        getSumContext().onBackPressed();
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
            TextView titleRightTextView = rootView.findViewById(R.id.pub_title_menu_text);
            ImageView titleRightImgView = rootView.findViewById(R.id.pub_title_menu_img);

            titleRightBtn.setOnClickListener(this);

            titleRightBtn.setVisibility(View.VISIBLE);
            // Right text wins over the image; with neither, the right button ends up hidden.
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
     * @param bgResId    头部的背景资源
     * @param textColor 头部的所有文字颜色
     */
    protected void changePubTitleColor(int bgResId, int textColor) {
        View title = rootView.findViewById(R.id.pub_title);
        View titleBackBtn = rootView.findViewById(R.id.pub_title_back);
        TextView titleTextView = rootView.findViewById(R.id.pub_title_title);
        View titleRightBtn = rootView.findViewById(R.id.pub_title_menu);


        if (title != null) {
            // Takes a drawable or color resource id, not a color value as in BaseAppActivity.
            title.setBackgroundResource(bgResId);
        }

        if (titleBackBtn != null && titleBackBtn instanceof ImageView) {
            ((ImageView) titleBackBtn).setColorFilter(textColor);
        }


        if (titleTextView != null) {
            titleTextView.setTextColor(textColor);
        }

        if (titleRightBtn != null) {
            TextView titleRightTextView = rootView.findViewById(R.id.pub_title_menu_text);
            ImageView titleRightImgView = rootView.findViewById(R.id.pub_title_menu_img);

            titleRightBtn.setOnClickListener(this);

            // Colors the text if that view exists, else tints the image, else hides the right
            // button.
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
    public void onResume() {
        super.onResume();

        // The recorded page name is the host context's class name, so all fragments in one
        // activity report under that name.
        MobclickAgent.onPageStart(this.getContext().getClass().getName());
        MobclickAgent.onResume(this.getContext());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getContext().getClass().getName());
        MobclickAgent.onPause(this.getContext());
    }


    @Override
    public void onDestroy() {

        // Pauses Glide through the application context, which stops requests app-wide; it runs
        // before super.onDestroy.
        Glide.with(getActivity().getApplicationContext()).pauseRequests();

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {

    }

}
