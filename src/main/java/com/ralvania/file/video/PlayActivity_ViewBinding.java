/*
 * Binds PlayActivity's seven annotated view fields to views found by id, and clears them again on
 * unbind. The one-argument constructor searches the activity's window decor view; the two-argument
 * one searches any given root. Every lookup is required, so a missing id or a wrong view type
 * fails while binding. unbind works once per instance.
 */
package com.ralvania.file.video;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ralvania.file.R;
import com.ralvania.file.video.util.PlayView;

public class PlayActivity_ViewBinding implements Unbinder {
  private PlayActivity target;

  public PlayActivity_ViewBinding(PlayActivity target) {
    // Uses the whole window as the search root.
    this(target, target.getWindow().getDecorView());
  }

  public PlayActivity_ViewBinding(PlayActivity target, View source) {
    this.target = target;

    // The quoted field name only feeds the error text when the view is absent or of another type.
    target.tv_title = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tv_title'", TextView.class);
    target.mVideoView = Utils.findRequiredViewAsType(source, R.id.videoview, "field 'mVideoView'", PlayView.class);
    target.imgPlay = Utils.findRequiredViewAsType(source, R.id.img_play, "field 'imgPlay'", ImageView.class);
    target.speed_low = Utils.findRequiredViewAsType(source, R.id.speed_low, "field 'speed_low'", ImageView.class);
    target.speed_fast = Utils.findRequiredViewAsType(source, R.id.speed_fast, "field 'speed_fast'", ImageView.class);
    target.play_btn = Utils.findRequiredViewAsType(source, R.id.play_btn, "field 'play_btn'", ImageView.class);
    target.mLlPlay = Utils.findRequiredViewAsType(source, R.id.ll_play, "field 'mLlPlay'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    PlayActivity target = this.target;
    // A second unbind throws, which is why the activity nulls its Unbinder after the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tv_title = null;
    target.mVideoView = null;
    target.imgPlay = null;
    target.speed_low = null;
    target.speed_fast = null;
    target.play_btn = null;
    target.mLlPlay = null;
  }
}
