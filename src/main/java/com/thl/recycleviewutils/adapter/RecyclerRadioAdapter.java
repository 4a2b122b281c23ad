/*
 * Single-choice adapter over RecyclerAdapter's holders. selectPosition clears state 1 on every
 * other holder and then sets it on the chosen one, redrawing each changed row and telling each
 * row's callback through onItemCheck.
 */
package com.thl.recycleviewutils.adapter;

import android.content.Context;

import com.thl.recycleviewutils.RecycleItemCallBack;
import com.thl.recycleviewutils.RecyclerDataHolder;

/**
 * 单选列表：同一时间只有一项的状态为 1
 */
public class RecyclerRadioAdapter extends RecyclerAdapter {

    public RecyclerRadioAdapter(Context mContext) {
        super(mContext);
    }

    /**
     * 选中 position，取消原来选中的项；先回调取消的项（false），再回调选中的项（true）
     */
    @SuppressWarnings("unchecked")
    public void selectPosition(int position) {
        // An out-of-range position, such as -1, changes nothing and sends no callbacks.
        if (position < 0 || position >= mHolders.size()) {
            return;
        }
        // Example: with row 2 selected, selectPosition(4) sets row 2 to 0 and reports (2, false),
        // then sets row 4 to 1 and reports (4, true).
        for (int i = 0; i < mHolders.size(); i++) {
            RecyclerDataHolder holder = mHolders.get(i);
            if (i != position && holder.getHolderState() == 1) {
                holder.setHolderState(0);
                notifyItemChanged(i);
                RecycleItemCallBack callBack = holder.getItemCallBack();
                if (callBack != null) {
                    callBack.onItemCheck(i, holder.getData(), false);
                }
            }
        }
        // The chosen row is set and reported even when it was already selected, so selecting it
        // again gives another true callback.
        RecyclerDataHolder selected = mHolders.get(position);
        selected.setHolderState(1);
        notifyItemChanged(position);
        RecycleItemCallBack callBack = selected.getItemCallBack();
        if (callBack != null) {
            callBack.onItemCheck(position, selected.getData(), true);
        }
    }
}
