/*
 * Binds one installed-app entry from PackageUtil.ApplicationInfo into an item_application row
 * showing its icon, name and version. The whole row and the uninstall button share one click
 * listener, so the item callback receives the view id and can tell an uninstall tap from a row
 * tap.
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
import com.thl.utils.PackageUtil;

/**
 * 已安装应用：图标、名称、版本和卸载按钮
 */
public class ApplicationDataHolder extends RecyclerDataHolder<PackageUtil.ApplicationInfo> {

    public ApplicationDataHolder(PackageUtil.ApplicationInfo data) {
        super(data);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(Context context, ViewGroup parent, int position) {
        // A plain RecyclerViewHolder is enough, because the views are looked up again on each
        // bind.
        return new RecyclerViewHolder(LayoutInflater.from(context).inflate(R.layout.item_application, parent, false));
    }

    @Override
    public void onBindViewHolder(Context context, int position, RecyclerView.ViewHolder vHolder, PackageUtil.ApplicationInfo data) {
        View itemView = vHolder.itemView;
        ((ImageView) itemView.findViewById(R.id.iv_app_icon)).setImageDrawable(data.getIcon());
        ((TextView) itemView.findViewById(R.id.tv_app_name)).setText(data.getAppName());
        ((TextView) itemView.findViewById(R.id.tv_app_version)).setText(data.getVersionName());
        View.OnClickListener click = v -> {
            // The position is read at tap time. A row already removed from the adapter reports
            // NO_POSITION and its tap is dropped, as is any tap when no callback is set.
            int pos = vHolder.getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION && getItemCallBack() != null) {
                getItemCallBack().onItemClick(pos, getData(), v.getId());
            }
        };
        itemView.setOnClickListener(click);
        itemView.findViewById(R.id.tv_uninstall).setOnClickListener(click);
    }
}
