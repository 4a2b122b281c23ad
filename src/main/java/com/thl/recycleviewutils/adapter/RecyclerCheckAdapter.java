/*
 * Adds multi-select to RecyclerAdapter by treating a holder state of 1 as selected and 0 as
 * unselected. Single-item toggles and bulk select or clear update those states and refresh the
 * list; the overloads that take two views disable both, then enable them when a selection is
 * present. The optional SizeChange listener is told the selected count by countSelect, which the
 * two-view overloads and unSelectAll call at the end. getSelectData collects the data of selected
 * holders, cast to T.
 */
package com.thl.recycleviewutils.adapter;

import android.content.Context;
import android.view.View;

import com.thl.recycleviewutils.RecyclerDataHolder;

import java.util.ArrayList;
import java.util.List;

public class RecyclerCheckAdapter<T> extends RecyclerAdapter{
    /**
     * Null until setSizeChange is called; countSelect does nothing while it is null.
     */
    private SizeChange sizeChange;

    public void setSizeChange(SizeChange sizeChange) {
        this.sizeChange = sizeChange;
    }

    public RecyclerCheckAdapter(Context mContext) {
        super(mContext);
    }

    public void clickPosition(int position){
        if(mHolders == null || position >= mHolders.size()){
            return;
        }
        int holderState = mHolders.get(position).getHolderState();
        // Only 0 maps to 1, so any other state, such as 2, becomes 0.
        mHolders.get(position).setHolderState(holderState == 0 ? 1 : 0);
        notifyItemChanged(position);
    }

    /***
     * 这个单选用于 有两个View需要控制可用的情况
     */
    public void clickPosition(int position, View tvDel, View tvSend){
        if(mHolders == null || position >= mHolders.size()){
            // An out-of-range position changes nothing but still reports the current count.
            countSelect();
            return;
        }
        int holderState = mHolders.get(position).getHolderState();
        mHolders.get(position).setHolderState(holderState == 0 ? 1 : 0);
        notifyItemChanged(position);
        // Both views start disabled and are enabled only when the scan below finds a selected
        // item; unticking the last selected item leaves them disabled.
        tvDel.setEnabled(false);
        tvSend.setEnabled(false);

        for (RecyclerDataHolder holder : mHolders) {
            if(holder.getHolderState() == 1){
                tvDel.setEnabled(true);
                tvSend.setEnabled(true);
                break;
            }
        }
        countSelect();
    }

    public void selectAll(){
        if(mHolders != null){
            for (int i = 0; i < mHolders.size(); i++) {
                RecyclerDataHolder holder = mHolders.get(i);
                // Null entries are skipped, and only state 0 is raised to 1; any other state stays
                // as it is.
                if(holder != null && holder.getHolderState() == 0){
                    holder.setHolderState(1);
                }
            }
            notifyDataSetChanged();
        }
    }

    public void selectAll(View tvDel, View tvSend){
        if(mHolders != null){
            for (int i = 0; i < mHolders.size(); i++) {
                RecyclerDataHolder holder = mHolders.get(i);
                if(holder != null && holder.getHolderState() == 0){
                    holder.setHolderState(1);
                }
            }
            tvDel.setEnabled(true);
            tvSend.setEnabled(true);
            notifyDataSetChanged();
        }
        countSelect();
    }

    public void unSelectAll(){
        if(mHolders != null){
            for (int i = 0; i < mHolders.size(); i++) {
                RecyclerDataHolder holder = mHolders.get(i);
                // Only state 1 is reset here; unlike clearAll, any other non-zero state survives.
                if(holder != null && holder.getHolderState() == 1){
                    holder.setHolderState(0);
                }
            }
            notifyDataSetChanged();
        }
        countSelect();
    }

    public void clearAll(View tvDel, View tvSend){
        if(mHolders != null){
            for (int i = 0; i < mHolders.size(); i++) {
                RecyclerDataHolder holder = mHolders.get(i);
                // Every non-zero state is reset, not just 1.
                if(holder != null && holder.getHolderState() != 0){
                    holder.setHolderState(0);
                }
            }
            tvDel.setEnabled(false);
            tvSend.setEnabled(false);
            notifyDataSetChanged();
        }
        countSelect();
    }

    public void clearAll(){
        if(mHolders != null){
            for (int i = 0; i < mHolders.size(); i++) {
                RecyclerDataHolder holder = mHolders.get(i);
                if(holder != null && holder.getHolderState() != 0){
                    holder.setHolderState(0);
                }
            }
            notifyDataSetChanged();
        }
    }

    public List<T> getSelectData(){
        List<T> data = new ArrayList<>();
        if(mHolders != null){
            for (int i = 0; i < mHolders.size(); i++) {
                RecyclerDataHolder holder = mHolders.get(i);
                if(holder != null && holder.getHolderState() == 1){
                    // The cast to T is unchecked, so data of another type fails only when the
                    // caller reads the element as T.
                    data.add((T) holder.getData());
                }
            }
        }

        return data;
    }

    public void countSelect(){
        if(sizeChange == null){
            return;
        }
        int selectedCount = 0;
        // Counts state 1 only and skips nulls, matching getSelectData, so the reported size equals
        // that list's length.
        for (int i = 0; i < mHolders.size(); i++) {
            RecyclerDataHolder holder = mHolders.get(i);
            if(holder != null && holder.getHolderState() == 1){
                selectedCount++;
            }
        }
        sizeChange.sizeChange(selectedCount);
    }

    /**
     * Receives the number of selected items each time countSelect runs with a listener set.
     */
    public interface SizeChange{
        void sizeChange(int selectSize);
    }
}
