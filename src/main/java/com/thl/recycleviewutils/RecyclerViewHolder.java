/*
 * Base ViewHolder with three empty hooks, for attach, detach and recycle, that subclasses override
 * only when they need them.
 */
package com.thl.recycleviewutils;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerAdapter 会把视图的显示、移出和回收通知到这里，需要时子类覆写
 */
public class RecyclerViewHolder extends RecyclerView.ViewHolder {

    public RecyclerViewHolder(View itemView) {
        super(itemView);
    }

    public void onViewAttachedToWindow() {
    }

    public void onViewDetachedFromWindow() {
    }

    public void onViewRecycled() {
    }
}
