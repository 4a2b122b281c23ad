/*
 * Binds VideoResultActivity's three annotated views by id and nulls them on unbind. It searches
 * the window decor view unless a root is passed in. Every lookup is required, and unbind may run
 * only once per instance.
 */
package com.ralvania.file.video;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ralvania.file.R;
import com.ralvania.file.video.util.PlayView;

public class VideoResultActivity_ViewBinding implements Unbinder {
  private VideoResultActivity target;

  public VideoResultActivity_ViewBinding(VideoResultActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public VideoResultActivity_ViewBinding(VideoResultActivity target, View source) {
    this.target = target;

    // A missing or mistyped view fails here, with the quoted field name in the error text.
    target.mVideoView = Utils.findRequiredViewAsType(source, R.id.videoview, "field 'mVideoView'", PlayView.class);
    target.imgPlay = Utils.findRequiredViewAsType(source, R.id.img_play, "field 'imgPlay'", ImageView.class);
    target.mLlPlay = Utils.findRequiredViewAsType(source, R.id.ll_play, "field 'mLlPlay'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    VideoResultActivity target = this.target;
    // Throws on a second call, so callers must drop the Unbinder after using it.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mVideoView = null;
    target.imgPlay = null;
    target.mLlPlay = null;
  }
}
