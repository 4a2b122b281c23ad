package com.thl.recycleviewutils;

/**
 * 列表项回调
 */
public abstract class RecycleItemCallBack<T> {

    /**
     * @param viewId 被点击的控件 id
     */
    public abstract void onItemClick(int position, T data, int viewId);

    /**
     * 选中状态变化（RecyclerRadioAdapter.selectPosition）
     */
    public void onItemCheck(int position, T data, boolean isChecked) {
    }
}
