/*
 * Shows a list of CleanAppInfo entries in a RecyclerView, one row per entry, built from the
 * item_list_clean layout. The adapter reads the caller's list by index on every bind, so the rows
 * reflect whatever that list holds. Each holder looks up its three views once when it is created,
 * so binding only copies the data directory, size and image into them.
 */
package com.ralvania.file.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvania.file.R;
import com.ralvania.file.bean.CleanAppInfo;

import java.util.List;

public class CleanAdapter extends RecyclerView.Adapter<CleanAdapter.MyViewHolder> {

    /**
     * The same reference passed to the constructor; changes made to it appear on screen once the
     * adapter is notified.
     */
    public List<CleanAppInfo> apps;

    public CleanAdapter(List<CleanAppInfo> apps) {
        this.apps = apps;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_clean, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {
        CleanAppInfo app = this.apps.get(position);
        // The name slot shows the entry's data directory, not a label.
        holder.name.setText(app.getDataDir());
        holder.size.setText(app.getSize());
        holder.image.setImageDrawable(app.getImage());
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        private ImageView image;
        private TextView name;
        private TextView size;

        public MyViewHolder(View view) {
            super(view);
            name=view.findViewById(R.id.item_clean_name);
            size=view.findViewById(R.id.item_clean_size);
            image=view.findViewById(R.id.item_clean_logo);
        }
    }
}
