/*
 * Builds a horizontally scrolling tab bar from views the caller supplies. initComponents puts one
 * horizontal LinearLayout inside the scroll view. Each addItem places a view there and wraps it in
 * a MenuItem, which sets the view's id to menuId, keeps the extra data and forwards clicks to the
 * click listener. mMenuItems follows the container's child order, so list indexes match tab
 * positions. Clicks do not select a tab. The caller calls setItemSelected, which reports the old
 * and new selection to the select listener and scrolls the chosen tab into view.
 */
package com.ralvania.file.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 完全自定义样式的顶部菜单栏
 */
public class SpannableTabLayout extends HorizontalScrollView {
    /**
     * Created in initComponents, which every constructor calls, so it exists before any addItem
     * call.
     */
    private LinearLayout mItemContainerLinearLayout;
    private List<MenuItem> mMenuItems = new ArrayList<>();
    /**
     * Null until the first setItemSelected with a valid index.
     */
    private MenuItem mSelectItem;

    private OnTabItemClickListener mTabItemClickListener;

    public void setTabItemClickListener(OnTabItemClickListener onTabItemClickListener) {
        mTabItemClickListener = onTabItemClickListener;
    }

    private OnTabItemSelectListener mOnTabItemSelectListener;

    public void setTabItemSelectListener(OnTabItemSelectListener onTabItemSelectListener) {
        mOnTabItemSelectListener = onTabItemSelectListener;
    }

    public SpannableTabLayout(Context context) {
        super(context);

        initComponents();
    }

    public SpannableTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initComponents();
    }

    public SpannableTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initComponents();
    }

    /**
     * A null view is ignored. The view takes the full bar height and wraps its width, and it is
     * appended after existing tabs. Its view id is replaced by menuId.
     */
    public void addItem(int menuId, View contentView, Object menuData) {
        if (contentView == null) return;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        contentView.setLayoutParams(layoutParams);
        mItemContainerLinearLayout.addView(contentView);
        MenuItem menuItem = new MenuItem(contentView);
        menuItem.setData(menuId, menuData);
        mMenuItems.add(menuItem);
    }

    /**
     * Same as the plain append, but the four margins are applied in pixels.
     */
    public void addItem(int menuId, View contentView, int leftMargin, int topMargin, int rightMargin, int bottomMargin, Object menuData) {
        if (contentView == null) return;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.leftMargin = leftMargin;
        layoutParams.topMargin = topMargin;
        layoutParams.rightMargin = rightMargin;
        layoutParams.bottomMargin = bottomMargin;
        contentView.setLayoutParams(layoutParams);
        mItemContainerLinearLayout.addView(contentView);
        MenuItem menuItem = new MenuItem(contentView);
        menuItem.setData(menuId, menuData);
        mMenuItems.add(menuItem);
    }

    /**
     * Inserts at the same index in both the container and the list so positions stay aligned. The
     * index must lie within 0 and the current tab count.
     */
    public void addItem(int menuId, View contentView, int index, Object menuData) {
        if (contentView == null) return;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        contentView.setLayoutParams(layoutParams);
        mItemContainerLinearLayout.addView(contentView, index);
        MenuItem menuItem = new MenuItem(contentView);
        menuItem.setData(menuId,menuData);
        mMenuItems.add(index, menuItem);
    }

    /**
     * Removes only the tabs. The inner container stays as the scroll view's single child, so later
     * addItem calls still work.
     */
    @Override
    public void removeAllViews() {
        mMenuItems.clear();
        mItemContainerLinearLayout.removeAllViews();
    }

    /**
     * Goes through every tab. At the target index it first reports the previous selection as
     * false, then reports the new one as true; every other tab is set unselected. Reselecting the
     * same index reports false and then true for that same tab. An out-of-range index unselects
     * all tabs and fires no callbacks.
     */
    public void setItemSelected(int index) {
        final int len = mMenuItems.size();
        MenuItem menuItem;
        for (int i = 0;i < len; i++) {
            menuItem = mMenuItems.get(i);
            if (i == index) {
                if (mSelectItem != null && mOnTabItemSelectListener != null) {
                    mOnTabItemSelectListener.onSelect(mSelectItem.rootView, false, mSelectItem.getId(), mSelectItem.extra);
                }
                mSelectItem = menuItem;
                mSelectItem.setSelect(true);
                if (mOnTabItemSelectListener != null) {
                    mOnTabItemSelectListener.onSelect(mSelectItem.rootView, true, mSelectItem.getId(), mSelectItem.extra);
                }
            } else {
                menuItem.setSelect(false);
            }
        }
    }

    /**
     * Returns null for an out-of-range position instead of throwing.
     */
    public View getItemView(int position) {
        if (position < 0 || position >= mMenuItems.size()) return null;
        return mMenuItems.get(position).rootView;
    }

    private void initComponents() {
        setHorizontalScrollBarEnabled(false);
        setHorizontalFadingEdgeEnabled(false);
        mItemContainerLinearLayout = new LinearLayout(getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mItemContainerLinearLayout.setLayoutParams(layoutParams);
        mItemContainerLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(mItemContainerLinearLayout);
    }

    /**
     * Holds a tab's view and its extra data; the id lives on the view itself.
     */
    private class MenuItem {
        private View rootView;
        private Object extra;

        public MenuItem(View rootView) {
            this.rootView = rootView;
            // The listener field and getId are read at click time, so a listener set after addItem
            // still receives clicks.
            rootView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mTabItemClickListener == null) return;
                    mTabItemClickListener.onClick(getId(), extra);
                }
            });
        }

        public void setData(int itemId, Object extra) {
            rootView.setId(itemId);
            this.extra = extra;
        }

        public int getId() {
            return rootView.getId();
        }

        /**
         * getScrollX, getWidth and scrollBy belong to the enclosing scroll view. For example, with
         * width 300, scrollX 100 and tab right edge 450, the tab reaches 350 > 300, so dx 50 lines
         * its right edge up with the visible edge. With left edge 80, 80 - 100 = -20 < 0, so it
         * scrolls back 20.
         */
        public void setSelect(boolean selected) {
            rootView.setSelected(selected);

            if (rootView.isSelected()) {
                int scrollX = getScrollX();
                int dx;
                if (rootView.getRight() - scrollX > getWidth()) {
                    dx = rootView.getRight() - scrollX - getWidth();
                    scrollBy(dx,0);
                } else if (rootView.getLeft() - scrollX < 0) {
                    dx = rootView.getLeft() - scrollX;
                    scrollBy(dx,0);
                }
            }
        }
    }

    public interface OnTabItemClickListener {
        void onClick(int id, Object extra);
    }

    public interface OnTabItemSelectListener {
        void onSelect(View rootView, boolean select, int id, Object extra);
    }
}
