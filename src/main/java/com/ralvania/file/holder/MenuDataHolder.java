/*
 * Binds one menu entry into an item_menu row; the holder's data is the icon resource id, and the
 * label is kept beside it. A tap passes that icon id to the item callback as the data, so callers
 * tell entries apart by icon, and two entries that share an icon look the same to them.
 */
package com.ralvania.file.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvania.file.R;
import com.thl.recycleviewutils.RecyclerDataHolder;
import com.thl.recycleviewutils.RecyclerViewHolder;

/**
 * 菜单项：图标和名称，点击时回调的数据是图标资源 id
 */
public class MenuDataHolder extends RecyclerDataHolder<Integer> {
    private final String label;

    public MenuDataHolder(int icon, String label) {
        super(icon);
        this.label = label;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(Context context, ViewGroup parent, int position) {
        return new RecyclerViewHolder(LayoutInflater.from(context).inflate(R.layout.item_menu, parent, false));
    }

    @Override
    public void onBindViewHolder(Context context, int position, RecyclerView.ViewHolder vHolder, Integer icon) {
        ((ImageView) vHolder.itemView.findViewById(R.id.iv_menu_icon)).setImageResource(icon);
        ((TextView) vHolder.itemView.findViewById(R.id.tv_menu_name)).setText(label);
        vHolder.itemView.setOnClickListener(v -> {
            // Read at tap time; NO_POSITION or a missing callback drops the tap.
            int pos = vHolder.getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION && getItemCallBack() != null) {
                getItemCallBack().onItemClick(pos, getData(), v.getId());
            }
        });
    }
}
