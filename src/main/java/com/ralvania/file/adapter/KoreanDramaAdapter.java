/*
 * Lists KoreanDramaBean.DataBean items as rows with a rounded cover image and a title, and opens
 * ResourceDetailsActivity when a row is tapped. Rows are inflated from item_koreandrama_layout,
 * and pictures load through Glide with the same fallback image and corner radius as the info list.
 * A click sends only the item's numeric id. Before starting the activity, it stores the current
 * uptime in the static TwoFragment.lastonclickTime field, which is shared with that fragment.
 */
package com.ralvania.file.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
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
import com.ralvania.file.bean.KoreanDramaBean;
import com.ralvania.file.ui.ResourceDetailsActivity;
import com.ralvania.file.ui.fragment.TwoFragment;

import java.util.ArrayList;

public class KoreanDramaAdapter extends RecyclerView.Adapter<KoreanDramaAdapter.ViewHolder>{

    private Context context;
    private ArrayList<KoreanDramaBean.DataBean> list;

    public KoreanDramaAdapter(Context context,ArrayList<KoreanDramaBean.DataBean> list){
        this.context=context;
        this.list=list;

    }

    @Override
    public KoreanDramaAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view=LayoutInflater.from(context).inflate(R.layout.item_koreandrama_layout,null);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull KoreanDramaAdapter.ViewHolder holder, final int position) {
        // The load is asynchronous; on failure the image_piandan resource is shown, and corners
        // are rounded with a 30-pixel radius.
        Glide.with(context).load(list.get(position).getPic())
                .error(R.mipmap.image_piandan)
                .apply(RequestOptions.bitmapTransform(new RoundedCorners(30)))//设置圆角
                .into(holder.kor_img);
        holder.kor_title.setText(list.get(position).getF_Title());
        holder.itemView.setOnClickListener(v->{
            // The id is read at click time from whichever list entry now sits at the position
            // captured during bind. It goes out under the ResourceId key as an int rather than as
            // the bean.
            int resourceId = list.get(position).getF_Id();
            Intent intent = new Intent(context, ResourceDetailsActivity.class);
            intent.putExtra(ResourceDetailsActivity.ResourceId,resourceId);
            // uptimeMillis counts milliseconds since boot, excluding deep sleep, so the stored
            // value can only be compared with other uptimeMillis readings.
            TwoFragment.lastonclickTime = SystemClock.uptimeMillis();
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

        public ViewHolder(View itemView) {
            super(itemView);
            //绑定控件
            kor_img=itemView.findViewById(R.id.item_kor_img);
            kor_title=itemView.findViewById(R.id.item_kor_title);

        }
    }
}
