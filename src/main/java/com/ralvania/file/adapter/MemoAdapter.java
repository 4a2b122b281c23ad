/*
 * Binds MemoModel entries into rows through BaseQuickAdapter, showing the content and creation
 * time plus a color strip that cycles by row position. A delete-selection mode, switched with
 * setDelete, shows a per-row selection icon that reflects each model's isDelete flag. Tapping the
 * icon hands the row position and model to the MyDeleteListener given at construction. Toggling
 * the mode rebinds every row, so the icons appear or disappear together.
 */
package com.ralvania.file.adapter;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.ralvania.file.R;
import com.thl.zipframe.bean.MemoModel;

import java.util.List;

public class MemoAdapter extends BaseQuickAdapter<MemoModel, BaseViewHolder> {
    private MyDeleteListener myDeleteListener;
    private boolean isDelete = false;

    public MemoAdapter(int layoutResId, @Nullable List<MemoModel> data, MyDeleteListener myDeleteListener) {
        super(layoutResId, data);
        this.myDeleteListener = myDeleteListener;
    }

    @Override
    protected void convert(BaseViewHolder helper, MemoModel item) {
        ImageView iv_color = helper.getView(R.id.iv_color);
        TextView tv_logcontent = helper.getView(R.id.tv_logcontent);
        TextView tv_time = helper.getView(R.id.tv_time);
        ImageView iv_delete = helper.getView(R.id.iv_delete);

        tv_logcontent.setText(item.getLogContent());
        tv_time.setText(item.getCreate_time());
        // The color comes from position modulo 4. Position 5 gives 1 and the first color, 6 the
        // second and 7 the third, while 0, 4 and 8 fall through to the last branch.
        if (helper.getPosition() % 4 == 1)
            iv_color.setBackgroundColor(Color.parseColor("#FF8DA2FF"));
        else if (helper.getPosition() % 4 == 2)
            iv_color.setBackgroundColor(Color.parseColor("#FF90F1F2"));
        else if (helper.getPosition() % 4 == 3)
            iv_color.setBackgroundColor(Color.parseColor("#FFFFD2A2"));
        else
            iv_color.setBackgroundColor(Color.parseColor("#FFC992FF"));

        if (isDelete) {
            iv_delete.setVisibility(View.VISIBLE);
            // This adapter only reads the flag and never sets it itself.
            if (item.isDelete())
                iv_delete.setImageResource(R.mipmap.icon_select_status);
            else
                iv_delete.setImageResource(R.mipmap.icon_select);
        } else {
            iv_delete.setVisibility(View.GONE);
        }

        // The position is read when the tap happens, not when the row was bound.
        iv_delete.setOnClickListener(v -> {
            myDeleteListener.doAddDelete(helper.getPosition(), item);
        });
    }

    /**
     * A full refresh is needed because the mode changes the icon's visibility on every row, not
     * just one.
     */
    public void setDelete(boolean delete) {
        this.isDelete = delete;
        this.notifyDataSetChanged();
    }

    public interface MyDeleteListener{
        void doAddDelete(int position, MemoModel model);
    }
}
