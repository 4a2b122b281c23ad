/*
 * Activity that hosts one fragment chosen by an integer tag passed in the launching intent.
 * initializeView reads the tag, color and optional Serializable data, then pushes the fragment
 * onto the back stack with a bottom animation. Subclasses supply the tag-to-class mapping in
 * getFragmentByTag, using the fragment_* constants as tag values.
 */
package com.thl.zipframe.base;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.thl.framework.base.Anim.AnimType;
import com.thl.zipframe.R;

public abstract class BaseContainerActivity extends BaseAppActivity {
    protected static final int errorColor = 20000000;
    /**
     * Intent extra keys: F_TAG selects the fragment, F_DATA carries its Serializable argument, and
     * F_COLOR is the bar color.
     */
    public static final String F_TAG = "fragment_tag";
    public static final String F_DATA = "fragment_data";
    public static final String F_COLOR = "fragment_color";

    public static final int fragment_about = 1;
    public static final int fragment_address = 2;
    public static final int fragment_advice = 3;
    public static final int fragment_user_center = 4;
    public static final int fragment_album = 5;
    public static final int fragment_qq = 6;
    public static final int fragment_question = 7;
    public static final int fragment_work = 8;
    public static final int fragment_vip = 11;
    public static final int fragment_setting = 12;


    @Override
    public int thisLayoutResourceId() {
        return R.layout.activity_container;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    @Override
    public void initializeView() {
        Intent intent = getIntent();

        int fragmentTag = intent.getIntExtra(F_TAG, -1);
        int fragmentColor = intent.getIntExtra(F_COLOR, -1);

        // A missing tag reads as -1, so the activity shows a toast and closes instead of hosting a
        // fragment.
        if (fragmentTag == -1) {
            showToast("数据异常", Toast.LENGTH_LONG);
            finish();
            return;
        }

        // The bar is recolored unless the passed color equals errorColor.
        if (fragmentColor != errorColor) {
            super.changeActionBarColor(fragmentColor);
        }

        // The fragment receives the same color along with the optional data; the data is null when
        // F_DATA is absent.
        pushFragmentToBackStack(getFragmentByTag(fragmentTag), getIntent().getSerializableExtra(F_DATA), fragmentColor, AnimType.ANIM_BOTTOM);
    }

    @Override
    protected int getFragmentContainerId() {
        return R.id.fl_content;
    }

    @Override
    protected AnimType thisAnimType() {
        return AnimType.ANIM_BOTTOM;
    }

    /**
     * Must return the fragment class for one of the fragment_* tags.
     */
    public abstract Class getFragmentByTag(int tag);


}
