/*
 * Keeps one checked id across any Checkable views inside this layout, nested ones included, since
 * lookups go through findViewById. The group does not listen to clicks itself: callers call check,
 * which unchecks the view with the old id, checks the view with the new id, stores the id and then
 * notifies the listener. mCheckedId is the only shared state and starts at -1.
 */
package com.ralvania.file.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * 1.单选有效
 * 2.不刷新界面，刷新界面请在监听中通过getCheckedRadioButtonId获取当前选中的id，进行刷新ui
 */
public class MultiRadioGroup extends LinearLayout{
    private OnCheckedChangeListener mOnCheckedChangeListener;
    /* 选中的rb索引id*/
    private int mCheckedId = -1;

    public MultiRadioGroup(Context context) {
        super(context);
    }

    public MultiRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiRadioGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {
        this.mOnCheckedChangeListener = onCheckedChangeListener;
    }

    /**
     * Unchecking comes before checking, so passing the id that is already checked leaves that view
     * checked. The listener fires on every call, even when the id is unchanged.
     */
    public void check(int newCheckedId) {
        setCheckedStateForView(mCheckedId,false);
        setCheckedStateForView(newCheckedId,true);
        setCheckedId(newCheckedId);
    }

    /**
     * The field is written before the listener runs, so getCheckedRadioButtonId called inside the
     * callback already returns the new id.
     */
    private void setCheckedId(int id) {
        mCheckedId = id;
        if (mOnCheckedChangeListener != null) {
            mOnCheckedChangeListener.onCheckedChanged(this, mCheckedId);
        }
    }

    public int getCheckedRadioButtonId() {
        return mCheckedId;
    }

    /**
     * If no view has the id, or the view is not Checkable, nothing happens. This covers the -1
     * start value, so the first check only sets the new view.
     */
    private void setCheckedStateForView(int viewId, boolean checked) {
        View checkedView = findViewById(viewId);
        if (checkedView != null && checkedView instanceof Checkable) {
            ((Checkable) checkedView).setChecked(checked);
        }
    }

    private void changeCheckedStateForView(int viewId) {
        View checkedView = findViewById(viewId);
        if (checkedView != null && checkedView instanceof Checkable) {
            ((Checkable)checkedView).toggle();
        }
    }


    public interface OnCheckedChangeListener {

        /**
         * Called when the checked radio button has changed.
         *
         * @param group the group in which the checked radio button has changed
         * @param checkedId the unique identifier of the newly checked radio button
         */
        public void onCheckedChanged(MultiRadioGroup group, int checkedId);
    }
}
