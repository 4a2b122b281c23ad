/*
 * Binds one VipConfig plan into an item_pay row with its title and a ¥-prefixed price. The holder
 * state decides the look: state 1 gets the selected icon and the yellow outline, and any other
 * state gets the plain icon and the gray outline. The holder only reads that state, and a tap just
 * reports the position and the plan to the item callback.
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
import com.thl.zipframe.bean.vip.VipConfig;

/**
 * 会员套餐：名称和价格，状态 1 为选中
 */
public class PayDataHolder extends RecyclerDataHolder<VipConfig> {

    public PayDataHolder(VipConfig data) {
        super(data);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(Context context, ViewGroup parent, int position) {
        return new RecyclerViewHolder(LayoutInflater.from(context).inflate(R.layout.item_pay, parent, false));
    }

    @Override
    public void onBindViewHolder(Context context, int position, RecyclerView.ViewHolder vHolder, VipConfig data) {
        View itemView = vHolder.itemView;
        boolean selected = getHolderState() == 1;
        ((TextView) itemView.findViewById(R.id.tv_pay_title)).setText(data.getTitle());
        ((TextView) itemView.findViewById(R.id.tv_pay_price)).setText("¥" + data.getPrice());
        ((ImageView) itemView.findViewById(R.id.iv_select_status))
                .setImageResource(selected ? R.mipmap.icon_select_status : R.mipmap.icon_select);
        itemView.setBackgroundResource(selected ? R.drawable.shape_yellow_line_40 : R.drawable.shape_gray_line_40);
        itemView.setOnClickListener(v -> {
            // A tap on a row removed since binding reports NO_POSITION and is dropped.
            int pos = vHolder.getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION && getItemCallBack() != null) {
                getItemCallBack().onItemClick(pos, getData(), v.getId());
            }
        });
    }
}
