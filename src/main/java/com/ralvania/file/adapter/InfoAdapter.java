/*
 * Lists InfoBean items as rows with a rounded cover image, a title and a summary, and opens
 * ResourceDetailsActivity for the tapped item. Each row is inflated from item_love_layout using
 * the adapter's own context. Binding loads the picture through Glide and sets a click listener
 * that passes the whole bean as an intent extra under the ResourceDetailsActivity.ResourceDate
 * key. The detail screen therefore receives the item itself rather than an identifier it must look
 * up.
 */
package com.ralvania.file.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.ralvania.file.R;
import com.ralvania.file.ui.ResourceDetailsActivity;
import com.thl.zipframe.bean.InfoBean;

import java.util.ArrayList;

public class InfoAdapter extends RecyclerView.Adapter<InfoAdapter.ViewHolder>{

    private Context context;
    private ArrayList<InfoBean> list;

    public InfoAdapter(Context context,ArrayList<InfoBean> list){
        this.context=context;
        this.list=list;

    }

    @Override
    public InfoAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so the item root's layout attributes are not resolved against
        // the RecyclerView.
        View view=LayoutInflater.from(context).inflate(R.layout.item_love_layout,null);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull InfoAdapter.ViewHolder holder, final int position) {
        // The picture loads asynchronously into the holder's image view. If loading fails, the
        // image_piandan resource is shown instead, and corners are rounded with a 30-pixel radius.
        Glide.with(context).load(list.get(position).getPic())
                .error(R.mipmap.image_piandan)
                .apply(RequestOptions.bitmapTransform(new RoundedCorners(30)))//设置圆角
                .into(holder.kor_img);
        holder.kor_title.setText(list.get(position).getF_Title());
        holder.res_title.setText(list.get(position).getF_Title());
        holder.res_introduction.setText(list.get(position).getSummary());
        // The listener is replaced on every bind, so a recycled row opens the item most recently
        // bound to it, using the position captured at that bind.
        holder.itemView.setOnClickListener(v->{
            InfoBean resourceDate = list.get(position);
            Intent intent = new Intent(context, ResourceDetailsActivity.class);
            intent.putExtra(ResourceDetailsActivity.ResourceDate,resourceDate);
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder{

        private ImageView kor_img;
        private TextView kor_title;
        private TextView res_title;
        private TextView res_introduction;


        public ViewHolder(View itemView) {
            super(itemView);
            //绑定控件
            kor_img=itemView.findViewById(R.id.item_kor_img);
            kor_title=itemView.findViewById(R.id.item_kor_title);
            res_title=itemView.findViewById(R.id.res_title);
            res_introduction=itemView.findViewById(R.id.res_introduction);

        }
    }
}
