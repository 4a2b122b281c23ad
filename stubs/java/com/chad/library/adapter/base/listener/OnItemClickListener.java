// Stand-in for BaseRecyclerViewAdapterHelper's OnItemClickListener (com.chad.library.adapter.base.listener): a row was tapped.
package com.chad.library.adapter.base.listener;

import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;

public interface OnItemClickListener {
    void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position);
}
