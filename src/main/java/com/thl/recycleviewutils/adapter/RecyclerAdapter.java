/*
 * RecyclerView adapter that hands all per-item work to a list of RecyclerDataHolder objects: each
 * holder supplies its view type, stable id, view holder creation and binding, while the adapter
 * owns the list and fires the matching notify call after every edit. Attach, detach and recycle
 * events are forwarded to views that are RecyclerViewHolder instances. onCreateViewHolder depends
 * on getItemViewType having just stored the position, so the two share the mCurPosition field.
 * Drag and swipe callbacks from ItemTouchHelperAdapter reorder or remove entries in the same list.
 */
package com.thl.recycleviewutils.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.thl.recycleviewutils.RecyclerDataHolder;
import com.thl.recycleviewutils.RecyclerViewHolder;

import java.util.ArrayList;
import java.util.List;

public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchHelperAdapter {

    /**
     * Non-null after construction; each list passed in is copied into a new ArrayList, so later
     * edits to the caller's list neither change this one nor skip the notify calls.
     */
    protected List<RecyclerDataHolder> mHolders;
    protected Context mContext;
    public RecyclerAdapter(Context mContext) {
        this(mContext, null);
    }

    public RecyclerAdapter(Context mContext, List<RecyclerDataHolder> mHolders) {
        this.mContext = mContext;
        if(mHolders == null){
            this.mHolders = new ArrayList<>();
        }else{
            // Ten spare slots avoid an immediate resize on the next few single additions.
            this.mHolders = new ArrayList<>(mHolders.size() + 10);
            this.mHolders.addAll(mHolders);
        }
        // Stable ids come from each holder's getId, so holders in one list should return distinct
        // ids for RecyclerView to track items across changes.
        setHasStableIds(true);
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        if (holder instanceof RecyclerViewHolder) {
            ((RecyclerViewHolder) holder).onViewDetachedFromWindow();
        }
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        if (holder instanceof RecyclerViewHolder) {
            ((RecyclerViewHolder) holder).onViewAttachedToWindow();
        }
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder instanceof RecyclerViewHolder) {
            ((RecyclerViewHolder) holder).onViewRecycled();
        }
    }

    public void setDataHolders(List<RecyclerDataHolder> dataHolders){
        if(dataHolders == null){
            mHolders = new ArrayList<>();
        }else{
            mHolders = new ArrayList<>(dataHolders.size() + 10);
            mHolders.addAll(dataHolders);
        }
        // A full refresh is used because the old and new lists can differ arbitrarily.
        notifyDataSetChanged();
    }

    public void addDataHolder(RecyclerDataHolder dataHolder){
        mHolders.add(dataHolder);
        // The new element sits at size - 1; adding to a list of 3 notifies position 3.
        notifyItemInserted(mHolders.size() - 1);
    }

    public void addDataHolder(RecyclerDataHolder dataHolder, int index){
        // Index must lie in 0..size, otherwise ArrayList throws before any notify is sent.
        mHolders.add(index, dataHolder);
        notifyItemInserted(index);
    }

    public void addDataHolders(List<RecyclerDataHolder> dataHolders){
        int oldSize = mHolders.size();
        mHolders.addAll(dataHolders);
        // With 4 existing and 2 new holders this notifies positions 4 and 5.
        notifyItemRangeInserted(oldSize, dataHolders.size());
    }

    public void addDataHolders(List<RecyclerDataHolder> dataHolders, int index){
        mHolders.addAll(index, dataHolders);
        notifyItemRangeInserted(index, dataHolders.size());
    }

    public void removeDataHolder(int index){
        // Only the upper bound is checked; an index at or past the end is ignored silently, while
        // a negative index still throws from remove.
        if(index < mHolders.size()){
            mHolders.remove(index);
            notifyItemRemoved(index);
        }
    }

    public void clearDataHolder(){
        if(mHolders == null || mHolders.size() == 0){
            return;
        }
        mHolders.clear();
        notifyDataSetChanged();
    }

    public void clearChooseDataHolder(){
        if(mHolders != null && mHolders.size() != 0){
            List<RecyclerDataHolder> holders = new ArrayList<>();
            for (RecyclerDataHolder holder : mHolders) {
                // Keeps only holders in state 0 and drops every other state; RecyclerCheckAdapter
                // uses state 1 for selected items.
                if(holder.getHolderState() == 0){
                    holders.add(holder);
                }
            }
            mHolders.clear();
            mHolders.addAll(holders);
        }
        // The refresh runs even when the list was already empty.
        notifyDataSetChanged();
    }

    public boolean isEmptyData(){
        if(mHolders != null){
            return mHolders.isEmpty();
        }
        return false;
    }

    public void updateDataHolder(int index, RecyclerDataHolder dataHolder){
        // Same bound check as removeDataHolder: out-of-range indexes past the end are ignored.
        if(index < mHolders.size()){
            mHolders.set(index, dataHolder);
            notifyItemChanged(index);
        }
    }

    @Override
    public final int getItemCount() {
        return mHolders.size();
    }

    @Override
    public final long getItemId(int position) {
        return mHolders.get(position).getId();
    }

    private int mCurPosition;

    /**
     * getItemViewType() 和 onCreateViewHolder(ViewGroup parent, int viewType)的对应保证是准确的
     * 基于此，现在可以确保 getItemViewType 一定先于 onCreateViewHolder执行
     * 且 getItemViewType 与 onCreateViewHolder的返回值一一对应。
     */
    @Override
    public final int getItemViewType(int position) {
        // Stored for onCreateViewHolder, which receives only the view type and so could not find
        // the holder otherwise.
        mCurPosition = position;
        return mHolders.get(position).getType();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Creation goes to the holder at the last queried position, not to a holder looked up by
        // viewType.
        return mHolders.get(mCurPosition).onCreateViewHolder(mContext, parent, mCurPosition);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RecyclerDataHolder dataHolder = mHolders.get(position);
        // Each holder is handed its own data back together with the view holder to fill.
        dataHolder.onBindViewHolder(mContext, position, holder, dataHolder.getData());
    }

    /****
     * 如果实现了这个接口,那么会实现长按拖动交换位置的效果
     */
    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Removing and reinserting shifts the items in between, which matches notifyItemMoved.
        mHolders.add(toPosition, mHolders.remove(fromPosition));
        // Moving 0 to 2 in [A, B, C]: remove gives [B, C], then add at 2 gives [B, C, A].
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Swipe dismissal reuses removeDataHolder, so positions at or past the end are ignored.
     */
    @Override
    public void onItemDismiss(int position) {
        //滑动删除数据源
        removeDataHolder(position);
    }
}
