/*
 * Binds a FileBean into an item_files row. onCreateViewHolder builds the local ViewHolder, which
 * looks up the five views once, and onBindViewHolder fills them: an icon picked by iconOf from the
 * file type, the name, a size-and-time line, and a selection box shown only in editing mode. The
 * row, the selection box and the options view share one listener that forwards the tapped view id
 * to the item callback. Subclasses switch the options view on through showOptions.
 */
package com.ralvania.file.holder;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvania.file.R;
import com.thl.recycleviewutils.RecycleItemCallBack;
import com.thl.recycleviewutils.RecyclerDataHolder;
import com.thl.recycleviewutils.RecyclerViewHolder;
import com.thl.zipframe.bean.FileBean;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 文件行：类型图标、名称、大小和时间；编辑时显示选择框（iv_select_status，状态 1 为选中）
 */
public class FilesDataHolder extends RecyclerDataHolder<FileBean> {
    /**
     * Fixed per holder, so switching edit mode means building new holders.
     */
    private final boolean editing;

    public FilesDataHolder(FileBean data, boolean editing) {
        super(data);
        this.editing = editing;
    }

    /** 是否显示更多按钮（iv_options） */
    protected boolean showOptions() {
        return false;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(Context context, ViewGroup parent, int position) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_files, parent, false));
    }

    @Override
    public void onBindViewHolder(Context context, int position, RecyclerView.ViewHolder vHolder, FileBean data) {
        // The cast holds because onCreateViewHolder in this class only ever returns this
        // ViewHolder.
        ViewHolder holder = (ViewHolder) vHolder;
        holder.ivIcon.setImageResource(iconOf(data.getFileType()));
        holder.tvName.setText(new File(data.getFilePath()).getName());
        // getFileTime is read as epoch milliseconds and printed to the minute in the device's
        // default time zone.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(data.getFileTime()));
        // Type 7 rows show only the time; every other type shows the formatted size, two spaces,
        // then the time.
        holder.tvInfo.setText(data.getFileType() == 7 ? time
                : Formatter.formatFileSize(context, data.getFileSize()) + "  " + time);
        holder.ivSelect.setVisibility(editing ? View.VISIBLE : View.GONE);
        // Only state 1 shows the checked image; any other state shows the unchecked one, and the
        // image is set even when the box is hidden.
        holder.ivSelect.setImageResource(getHolderState() == 1
                ? R.mipmap.icon_check_select_status : R.mipmap.icon_check_select);
        holder.ivOptions.setVisibility(showOptions() ? View.VISIBLE : View.GONE);
        View.OnClickListener click = v -> {
            // The position at tap time, so rows removed since binding do not shift it.
            int pos = holder.getAdapterPosition();
            RecycleItemCallBack<FileBean> callBack = getItemCallBack();
            if (pos != RecyclerView.NO_POSITION && callBack != null) {
                callBack.onItemClick(pos, getData(), v.getId());
            }
        };
        holder.itemView.setOnClickListener(click);
        holder.ivSelect.setOnClickListener(click);
        holder.ivOptions.setOnClickListener(click);
    }

    /**
     * Maps a file type to its icon: 0, 2, 3, 4 and 7 have their own, and any other value,
     * including negative or unknown ones, falls back to the document icon.
     */
    static int iconOf(int fileType) {
        switch (fileType) {
            case 0:
                return R.mipmap.home_icon_imag;
            case 2:
                return R.mipmap.home_icon_video;
            case 3:
                return R.mipmap.home_icon_audio;
            case 4:
                return R.mipmap.icon_wenjian_yasuobao;
            case 7:
                return R.drawable.icon_folder;
            default:
                return R.mipmap.home_icon_documentation;
        }
    }

    static class ViewHolder extends RecyclerViewHolder {
        ImageView ivIcon, ivSelect;
        TextView tvName, tvInfo;
        View ivOptions;

        ViewHolder(View itemView) {
            super(itemView);
            ivIcon = itemView.findViewById(R.id.iv_file_icon);
            tvName = itemView.findViewById(R.id.tv_file_name);
            tvInfo = itemView.findViewById(R.id.tv_file_info);
            ivSelect = itemView.findViewById(R.id.iv_select_status);
            ivOptions = itemView.findViewById(R.id.iv_options);
        }
    }
}
