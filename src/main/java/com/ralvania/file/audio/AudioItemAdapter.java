/*
 * Fills one list row for each Audio item in a quick adapter. convert() runs whenever a row is
 * bound. It sets the play and favourite icons from the item's flags, shows the name, duration,
 * size and a modified time read from the file, and connects four icons to the AudioListener given
 * to the constructor. The adapter only reports clicks by row position; the listener does the
 * actual play, favourite, share and delete work.
 */
package com.ralvania.file.audio;

import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.ralvania.file.R;
import com.ralvania.file.audio.bean.Audio;
import com.ralvania.file.audio.util.FileUtils;
import com.ralvania.file.audio.util.TimeUtils;

import java.util.List;

public class AudioItemAdapter extends BaseQuickAdapter<Audio, BaseViewHolder> {
    /**
     * Gets every click from every row and must not be null, because the click lambdas call it
     * directly.
     */
    private AudioListener audioListener;

    /**
     * Each callback receives the adapter position of the row that was tapped, not the Audio
     * object.
     */
    public interface AudioListener {
        void doPlay(int position);
        void doLove(int position);
        void doshare(int position);
        void doDelete(int position);
    }

    public AudioItemAdapter(int layoutResId, List<Audio> data, AudioListener audioListener) {
        super(layoutResId, data);
        this.audioListener = audioListener;
    }

    @Override
    protected void convert(BaseViewHolder helper, Audio item) {

        // Rows are reused, so both branches set an icon; otherwise a reused row would keep the
        // previous item's icon.
        ImageView iv_play = helper.getView(R.id.iv_media_item);
        if (item.isPlaying()) {
            iv_play.setImageResource(R.mipmap.icon_play_bofang);
        } else {
            iv_play.setImageResource(R.mipmap.icon_play_zanting);
        }


        // parseByteSize returns a two-element array whose parts are joined with no separator for
        // the size label.
        String[] parsed = TimeUtils.parseByteSize(item.getSize());
        helper.setText(R.id.tv_name, item.getDisplayName());
        helper.setText(R.id.tv_duration, item.getDuration());
        helper.setText(R.id.tv_size, parsed[0] + parsed[1]);

        // The file at the item's URL is read again on every bind. When getAudioInfo returns null,
        // tv_time is not set and keeps the text the reused row last showed.
        Audio audio = FileUtils.getAudioInfo(item.getUrl(), 1);
        if (audio != null) {
            helper.setText(R.id.tv_time, TimeUtils.getDateToRecord(Long.valueOf(audio.getLastModified())));
        }

        ImageView iv_love = helper.getView(R.id.iv_love);
        // The favourite flag is an int, and only the value 1 shows the selected icon. Any other
        // value shows the plain icon.
        if (item.isLove()==1) {
            iv_love.setImageResource(R.mipmap.icon_shoucang_pre);
        }else{
            iv_love.setImageResource(R.mipmap.icon_shoucang);
        }

        ImageView iv_share = helper.getView(R.id.iv_share);
        ImageView iv_delete = helper.getView(R.id.iv_delete);

        // The position is read when the click happens, not when the row is bound, so a row that
        // has moved since binding still reports its current position.
        iv_play.setOnClickListener(v -> audioListener.doPlay(helper.getPosition()));
        iv_love.setOnClickListener(v -> audioListener.doLove(helper.getPosition()));
        iv_share.setOnClickListener(v -> audioListener.doshare(helper.getPosition()));
        iv_delete.setOnClickListener(v -> audioListener.doDelete(helper.getPosition()));
    }
}
