/*
 * Receives a drag move from one position to another and a swipe removal at one position.
 */
package com.thl.recycleviewutils.adapter;

/**
 * 拖动排序、滑动删除
 */
public interface ItemTouchHelperAdapter {

    void onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
