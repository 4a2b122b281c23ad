/*
 * Binds loved media files to list rows and forwards love, share and delete taps to a
 * MediaFileListener, identified by adapter position. The adapter keeps the data list passed to the
 * constructor, and addMediaFiles and clearAllMediaFiles change that list and then notify the view.
 * convert fills in a row only when the item's isLove() equals 1, and addMediaFiles adds only such
 * items.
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

import java.util.List;

public class MediaCollectAdapter extends BaseQuickAdapter<MediaFile, BaseViewHolder> {

    private Context mContext;
    private List<MediaFile> lists;
    private MediaFileListener mediaFileListener;
    /**
     * The listener is called without a null check from every row tap, so it must be set before
     * rows can be tapped.
     */
    public MediaCollectAdapter(Context mContext, int layoutResId, List<MediaFile> data, MediaFileListener mediaFileListener) {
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
        // Items whose love flag is not 1 get no binding in this method.
        if(item.isLove() == 1){
            Glide.with(mContext)
                    .load(item.getPath())
                    .transform(new RoundedCornersTransformation(5, 0))
                    .into(imageView);
            textView.setText(item.getDisplayName());
            // The duration is divided by 1000 into whole seconds with a floor of 1: 500 gives
            // 00:00:01, and 3725000 gives 01:02:05.
            int seconds = (int) (item.getDuration() / 1000) < 1 ? 1 :
                    (int) (item.getDuration() / 1000);
            String durationStr = secToTime(seconds);
            duration.setText(durationStr);
            // The date text comes from FileUtils' audio info for the same path. When that returns
            // null, the time view keeps whatever text it already had.
            Audio audio = FileUtils.getAudioInfo(item.getPath(), 1);
            if (audio!=null){
                String restr = TimeUtils.getDateToRecord(audio.getLastModified());
                time.setText(restr);
            }

            ImageView loveIv = helper.getView(R.id.iv_love);
            if(item.isLove() == 1){
                loveIv.setImageResource(R.mipmap.icon_collection_status);
            }else{
                loveIv.setImageResource(R.mipmap.icon_collection);
            }
            ImageView shareIv = helper.getView(R.id.iv_share);
            ImageView deleteIv = helper.getView(R.id.iv_delete);
            // Each tap reads helper.getPosition() when it happens, not the position the row had
            // when it was bound.
            loveIv.setOnClickListener(v -> {
                mediaFileListener.doLove(helper.getPosition());
            });

            shareIv.setOnClickListener(v -> {
                mediaFileListener.doshare(helper.getPosition());
            });

            deleteIv.setOnClickListener(v -> {
                mediaFileListener.doDelete(helper.getPosition());

            });
        }

    }

    /**
     * 添加尚未在列表中的收藏文件
     * @param list the list
     */
    public void addMediaFiles(List<MediaFile> list) {
        // Nothing happens while lists is null. Duplicates are decided by List.contains, so
        // MediaFile equality applies. A duplicate inside the argument is added only once, because
        // the first copy is already in lists when the second is checked.
        if (lists != null) {
            boolean mark = false;
            for (MediaFile mediaFile : list) {
                if (!lists.contains(mediaFile)) {
                    if(mediaFile.isLove() == 1) {
                        mark = true;
                        lists.add(mediaFile);

                    }
                }
            }
            // The view is refreshed once after the loop, and not at all when nothing was added.
            if (mark) {
                notifyDataSetChanged();
            }
        }
    }

    public void clearAllMediaFiles() {
        // Both the clear and the refresh are skipped when lists is null.
        if (null != lists) {
            lists.clear();
            notifyDataSetChanged();
        }
    }

    public  interface  MediaFileListener{
        void  doLove(int position);
        void  doshare(int position);
        void  doDelete(int position);
    }

    /**
     * Formats whole seconds as hh:mm:ss. For example, 3725 gives 01:02:05. Hours are not capped at
     * 24, so 90000 gives 25:00:00.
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
