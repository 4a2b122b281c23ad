/*
 * Connects an AudioCutActivity to the views in its layout and later lets go of them. The
 * constructor looks up 23 views by resource ID under one root view and stores each one in a
 * matching field on the activity. unbind() later sets the same 23 fields back to null. The
 * activity's layout must already be set before the constructor runs, because every lookup is a
 * required one. Each binding object can be unbound once.
 */
package com.ralvania.file.audio;

import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ralvania.file.R;
import com.ralvania.file.audio.widget.MyAudioEditView;

public class AudioCutActivity_ViewBinding implements Unbinder {
    /**
     * The activity whose fields are filled in. It is set to null in unbind(), and that null marks
     * the binding as already cleared.
     */
    private AudioCutActivity target;

    /**
     * Uses the window's decor view as the search root, so any ID in the activity's whole view tree
     * can be found. getWindow() must already have content, so call this after the layout is set.
     */
    public AudioCutActivity_ViewBinding(AudioCutActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    /**
     * Each lookup is a required lookup of a set type. A missing ID or a view of another class
     * makes Utils throw, and the quoted field name appears in the error, so binding stops at the
     * first bad view and no later fields are set.
     */
    public AudioCutActivity_ViewBinding(AudioCutActivity target, View source) {
        this.target = target;

        target.mAdContainer = Utils.findRequiredViewAsType(source,
                R.id.feed_container, "field 'mAdContainer'", RelativeLayout.class);
        target.tvCutTime = Utils.findRequiredViewAsType(source,
                R.id.tv_cut_time, "field 'tvCutTime'", TextView.class);
        target.mAudioEditView = Utils.findRequiredViewAsType(source,
                R.id.my_audio_view, "field 'mAudioEditView'", MyAudioEditView.class);
        target.mSelectStartTime = Utils.findRequiredViewAsType(source,
                R.id.select_start_time, "field 'mSelectStartTime'", TextView.class);
        target.mSelectTotalTime = Utils.findRequiredViewAsType(source,
                R.id.select_total_time, "field 'mSelectTotalTime'", TextView.class);
        target.mSelectEndTime = Utils.findRequiredViewAsType(source,
                R.id.select_end_time, "field 'mSelectEndTime'", TextView.class);
        target.mSmallStartTime = Utils.findRequiredViewAsType(source,
                R.id.small_start_time, "field 'mSmallStartTime'", TextView.class);
        target.mSmallEndTime = Utils.findRequiredViewAsType(source,
                R.id.small_end_time, "field 'mSmallEndTime'", TextView.class);
        target.mStartSubBtn = Utils.findRequiredViewAsType(source,
                R.id.start_sub_btn, "field 'mStartSubBtn'", ImageView.class);
        target.mStartAddBtn = Utils.findRequiredViewAsType(source,
                R.id.start_add_btn, "field 'mStartAddBtn'", ImageView.class);
        target.mEndSubBtn = Utils.findRequiredViewAsType(source,
                R.id.end_sub_btn, "field 'mEndSubBtn'", ImageView.class);
        target.mEndAddBtn = Utils.findRequiredViewAsType(source,
                R.id.end_add_btn, "field 'mEndAddBtn'", ImageView.class);
        target.mVolumeSeekBar = Utils.findRequiredViewAsType(source,
                R.id.volume_seekbar, "field 'mVolumeSeekBar'", SeekBar.class);
        target.mVolumeText = Utils.findRequiredViewAsType(source,
                R.id.volume_text, "field 'mVolumeText'", TextView.class);
        target.mSpeedText = Utils.findRequiredViewAsType(source,
                R.id.speed_text, "field 'mSpeedText'", TextView.class);
        target.mSpeedSeekBar = Utils.findRequiredViewAsType(source,
                R.id.speed_seekbar, "field 'mSpeedSeekBar'", SeekBar.class);
        target.mRadioGroup = Utils.findRequiredViewAsType(source,
                R.id.simple_radio_group, "field 'mRadioGroup'", RadioGroup.class);
        target.mAudioPlayBtn = Utils.findRequiredViewAsType(source,
                R.id.audio_play_btn, "field 'mAudioPlayBtn'", ImageView.class);
        target.mMusicPlayProgress = Utils.findRequiredViewAsType(source,
                R.id.music_play_progress, "field 'mMusicPlayProgress'", SeekBar.class);
        target.mStartTime = Utils.findRequiredViewAsType(source,
                R.id.music_start_time, "field 'mStartTime'", TextView.class);
        target.mEndTime = Utils.findRequiredViewAsType(source,
                R.id.music_end_time, "field 'mEndTime'", TextView.class);
        target.mDeleteSelectArea = Utils.findRequiredViewAsType(source,
                R.id.delete_select_area, "field 'mDeleteSelectArea'", TextView.class);
        target.mSaveSelectArea = Utils.findRequiredViewAsType(source,
                R.id.save_select_area, "field 'mSaveSelectArea'", TextView.class);
    }

    @Override
    public void unbind() {
        // Takes a local copy so the fields can still be cleared after this.target is set to null
        // below.
        AudioCutActivity target = this.target;
        // A second unbind() call finds target already null and throws instead of silently doing
        // nothing.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        // Clearing every view field drops the activity's references to the old view tree. Any
        // activity code that touches these fields after unbind() will see null.
        target.mAdContainer = null;
        target.tvCutTime = null;
        target.mAudioEditView = null;
        target.mSelectStartTime = null;
        target.mSelectTotalTime = null;
        target.mSelectEndTime = null;
        target.mSmallStartTime = null;
        target.mSmallEndTime = null;
        target.mStartSubBtn = null;
        target.mStartAddBtn = null;
        target.mEndSubBtn = null;
        target.mEndAddBtn = null;
        target.mVolumeSeekBar = null;
        target.mVolumeText = null;
        target.mSpeedText = null;
        target.mSpeedSeekBar = null;
        target.mRadioGroup = null;
        target.mAudioPlayBtn = null;
        target.mMusicPlayProgress = null;
        target.mStartTime = null;
        target.mEndTime = null;
        target.mDeleteSelectArea = null;
        target.mSaveSelectArea = null;
    }
}
