/*
 * One list row. It owns the row's data, a process-unique id, a selection state and an optional
 * click callback, and its subclasses create and bind the ViewHolder. getType groups holders of the
 * same subclass so their view holders are reused, and RecyclerRadioAdapter switches the state
 * field between 0 and 1.
 */
package com.thl.recycleviewutils;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 列表中一行的数据和视图：子类创建并绑定自己的 ViewHolder，点击通过 getItemCallBack() 回调
 */
public abstract class RecyclerDataHolder<T> {
    /**
     * Shared by all holders; the atomic increment keeps ids unique even when holders are built on
     * several threads.
     */
    private static final AtomicLong ID_CREATOR = new AtomicLong();

    private T mData;
    /**
     * The first holder created gets 1, the next 2, and so on; a holder's id never changes.
     */
    private final long mId = ID_CREATOR.incrementAndGet();
    /**
     * 0 未选中，1 选中
     */
    private int mHolderState;
    private RecycleItemCallBack<T> mItemCallBack;

    public RecyclerDataHolder(T data) {
        mData = data;
    }

    public abstract RecyclerView.ViewHolder onCreateViewHolder(Context context, ViewGroup parent, int position);

    public abstract void onBindViewHolder(Context context, int position, RecyclerView.ViewHolder vHolder, T data);

    /**
     * 视图类型：默认每个子类一种，同一类型的 ViewHolder 会被复用
     */
    public int getType() {
        // Derived from the subclass name, so every instance of one subclass reports the same type.
        return getClass().getName().hashCode();
    }

    /**
     * 每个 holder 唯一且不变，供 RecyclerAdapter 的 stable id 使用
     */
    public long getId() {
        return mId;
    }

    public T getData() {
        return mData;
    }

    public int getHolderState() {
        return mHolderState;
    }

    public void setHolderState(int holderState) {
        mHolderState = holderState;
    }

    public RecycleItemCallBack<T> getItemCallBack() {
        return mItemCallBack;
    }

    public void setItemCallBack(RecycleItemCallBack<T> itemCallBack) {
        mItemCallBack = itemCallBack;
    }
}
