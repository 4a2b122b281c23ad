/*
 * Binds every media file in the list to a row showing a thumbnail, name, duration, date and love
 * icon, and forwards love, share and delete taps to a MediaFileListener, identified by adapter
 * position. The adapter keeps the data list passed to the constructor. addMediaFiles adds any item
 * not already present and then notifies the view once, while clearAllMediaFiles empties the list
 * without notifying.
 */
package com.ralvania.file.video.adapter;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.ralvania.file.R;
import com.ralvania.file.audio.bean.Audio;
import com.ralvania.file.audio.util.FileUtils;
import com.ralvania.file.audio.util.TimeUtils;
import com.ralvania.file.video.bean.MediaFile;
import com.ralvania.file.video.util.RoundedCornersTransformation;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class MediaFileAdapter extends BaseQuickAdapter<MediaFile, BaseViewHolder> {

    private Context mContext;
    private List<MediaFile> lists;
    private MediaFileListener mediaFileListener;
    /**
     * The listener is called without a null check from every row tap, so it must be non-null
     * before rows can be tapped.
     */
    public MediaFileAdapter(Context mContext, int layoutResId, List<MediaFile> data, MediaFileListener mediaFileListener) {
        super(layoutResId, data);
        this.mContext = mContext;
        this.lists = data;
        this.mediaFileListener = mediaFileListener;
    }

    @Override
    protected void convert(BaseViewHolder helper, MediaFile item) {
        ImageView imageView = helper.getView(R.id.iv_media);
        TextView textView = helper.getView(R.id.tv_name);
        TextView duration = helper.getView(R.id.tv_duration);
        TextView time = helper.getView(R.id.tv_time);
        // The thumbnail is loaded directly from the file path for every item, whatever its love
        // flag.
        Glide.with(mContext)
                .load(item.getPath())
                .transform(new RoundedCornersTransformation(5, 0))
                .into(imageView);
        textView.setText(item.getDisplayName());
        // Whole seconds with a floor of 1, so both 0 and 999 show 00:00:01, and 61000 shows
        // 00:01:01.
        int seconds = (int) (item.getDuration() / 1000) < 1 ? 1 :
                (int) (item.getDuration() / 1000);
        String durationStr = secToTime(seconds);
        duration.setText(durationStr);
        // When no audio info is returned for the path, the time view keeps the text it already
        // had.
        Audio audio = FileUtils.getAudioInfo(item.getPath(),1);
        if (audio!=null){
            String restr = TimeUtils.getDateToRecord(audio.getLastModified());
            time.setText(restr);
        }

        ImageView loveIv = helper.getView(R.id.iv_love);
        // A flag of 1 shows the collected icon; any other value shows the plain one.
        if(item.isLove() == 1){
            loveIv.setImageResource(R.mipmap.icon_collection_status);
        }else{
            loveIv.setImageResource(R.mipmap.icon_collection);
        }
        ImageView shareIv = helper.getView(R.id.iv_share);
        ImageView deleteIv = helper.getView(R.id.iv_delete);
        //收藏
        loveIv.setOnClickListener(v -> {
            // The position is read at tap time, so a later change to the list shifts which index
            // is reported.
            mediaFileListener.doLove(helper.getPosition());
        });

        //分享
        shareIv.setOnClickListener(v -> {
               mediaFileListener.doshare(helper.getPosition());
                // Share also logs the analytics event fenxiang2 after the listener has run.
                MobclickAgent.onEvent(getContext(),"fenxiang2");
        });

        //删除
        deleteIv.setOnClickListener(v -> {
            mediaFileListener.doDelete(helper.getPosition());
        });

    }

    /**
     * 添加尚未在列表中的文件
     * @param list the list
     */
    public void addMediaFiles(List<MediaFile> list) {
        // Nothing happens while lists is null. Unlike the collection adapter, it adds every new
        // item whatever its love flag, with duplicates decided by List.contains, and refreshes the
        // view once if anything was added.
        if (lists != null) {
            boolean mark = false;
            for (MediaFile mediaFile : list) {
                if (!lists.contains(mediaFile)) {
                    mark = true;
                    lists.add(mediaFile);
                }
            }
            if (mark) {
                notifyDataSetChanged();
            }
        }
    }

    public void clearAllMediaFiles() {
        if (null != lists) {
            // Only the list is emptied. Rows already on screen stay until the adapter is next
            // notified.
            lists.clear();
        }
    }

    public  interface  MediaFileListener{
        void  doLove(int position);
        void  doshare(int position);
        void  doDelete(int position);
    }

    /**
     * Uses the same hh:mm:ss layout: 59 gives 00:00:59, and 60 gives 00:01:00.
     */
    private String secToTime(int time) {
        if (time <= 0) {
            return "00:00:00";
        }
        int hour = time / 3600;
        int rest = time % 3600;
        int minute = rest / 60;
        int second = rest % 60;
        return String.format("%02d:%02d:%02d", hour, minute, second);
    }
}
