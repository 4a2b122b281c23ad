/*
 * Plays one video passed in the launch intent as a MediaFile. Playback loops, and the screen
 * offers play/pause, two-second skips and hand-offs to the speed and clip screens. initializeView
 * binds the views and reads the MediaFile, then initData wires the listeners and points PlayView
 * at the file's path. The prepared callback records the duration and starts playback. onPause
 * saves the position and onResume seeks back to it, using the stored duration as the upper bound.
 * doStop releases the player and nulls mVideoView, so code that runs after it must check for null.
 */
package com.ralvania.file.video;

import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.ralvania.file.R;
import com.ralvania.file.video.bean.MediaFile;
import com.ralvania.file.video.util.PlayView;
import com.thl.framework.statusbar.StatusBarTransluteUtils;
import com.thl.thl_advertlibrary.helper.NewInterstitialAdvertHelper;
import com.thl.zipframe.base.BaseAppActivity;

import java.lang.ref.WeakReference;

/**
 * 视频播放
 */

public class PlayActivity extends BaseAppActivity {

    /**
     * Returned by ButterKnife.bind and released once in onDestroy.
     */
    private Unbinder unbinder;

    @BindView(R.id.tv_title)
    TextView tv_title;
    @BindView(R.id.videoview)
    PlayView mVideoView;
    @BindView(R.id.img_play)
    ImageView imgPlay;
    @BindView(R.id.speed_low)
    ImageView speed_low;
    @BindView(R.id.speed_fast)
    ImageView speed_fast;
    @BindView(R.id.play_btn)
    ImageView play_btn;
    @BindView(R.id.ll_play)
    LinearLayout mLlPlay;

    /**
     * Mirrors the play/pause state set by the toggles and onPause; the playback decisions here
     * read mVideoView.isPlaying() instead.
     */
    boolean isPlaying = true;

    /**
     * Position in milliseconds saved by onPause; -1 means nothing has been saved yet.
     */
    private long playPosition = -1;
    /**
     * Set in milliseconds from the prepared player; it stays -1 until preparation finishes, so
     * until then onResume falls back to 1 ms.
     */
    private long duration = -1;

    private String path;

    private MediaFile bean;

    @Override
    public void initializeView() {

        StatusBarTransluteUtils.newInstance(PlayActivity.this).setStatusBarTransparent().setTextBlack(true);
        unbinder = ButterKnife.bind(this);
        // initData reads bean, so this must run before it.
        bean = getIntent().getParcelableExtra("bean");
    }

    @Override
    public void initData() {
        super.initData();
        // With no MediaFile in the intent there is nothing to play, so the screen closes before
        // any listener or player is set up.
        if (bean == null) {
            finish();
            return;
        }
        tv_title.setText(!TextUtils.isEmpty(bean.getDisplayName()) ? bean.getDisplayName() : "视频");
        play_btn.setImageResource(R.mipmap.icon_video_playback_time_out);
        // The player is released before finishing, so playback stops at once rather than waiting
        // for onDestroy.
        findViewById(R.id.iv_back).setOnClickListener(view -> {
            doStop();
            finish();
        });
        findViewById(R.id.tv_speed).setOnClickListener(view -> {
            // Both editor screens need a file path; with an empty one the tap does nothing.
            if (TextUtils.isEmpty(bean.getPath())) return;
            VideoSpeedActivity.actionStart(PlayActivity.this, bean.getPath());

        });
        findViewById(R.id.tv_edit).setOnClickListener(view -> {
            if (TextUtils.isEmpty(bean.getPath())) return;
            VideoClipActivity.actionStart(PlayActivity.this, bean.getPath());

        });

        path = bean.getPath();
        mVideoView.setVideoURI(Uri.parse(path));
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {// 循环播放
                // Loops playback by seeking to 1 ms and starting again.
                mVideoView.seekTo(1);
                mVideoView.start();
            }
        });
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                int w_Video = mp.getVideoWidth(); // 获得视频文件的宽度
                int h_Video = mp.getVideoHeight(); // 获得视频文件的高度
                // Hands the decoded frame size to the view and asks for a new layout pass now that
                // the size is known.
                mVideoView.setSizeH(h_Video);
                mVideoView.setSizeW(w_Video);
                mVideoView.requestLayout();

                duration = mp.getDuration();
                // The player is not running yet at this point, so play() takes its start branch.
                play();
            }
        });

        // Pausing also asks for an interstitial ad and fades in the overlay icon; resuming fades
        // the icon out and swaps the button image back.
        mLlPlay.setOnClickListener(v -> {
            // 播放或暂停
            if (mVideoView.isPlaying()) {
                initNewInteractionAdData("finishmulti");
                imgPlay.animate().alpha(1f).start();
                play_btn.setImageResource(R.mipmap.icon_video_playback_play);
                mVideoView.pause();
                isPlaying = false;
            } else {
                imgPlay.animate().alpha(0f).start();
                mVideoView.start();
                isPlaying = true;
                play_btn.setImageResource(R.mipmap.icon_video_playback_time_out);
            }


        });
        // Same toggle as the row handler above, so a change to one should be copied to the other.
        play_btn.setOnClickListener(v -> {
            // 播放或暂停
            if (mVideoView.isPlaying()) {
                initNewInteractionAdData("finishmulti");
                imgPlay.animate().alpha(1f).start();
                play_btn.setImageResource(R.mipmap.icon_video_playback_play);
                mVideoView.pause();
                isPlaying = false;
            } else {
                imgPlay.animate().alpha(0f).start();
                mVideoView.start();
                isPlaying = true;
                play_btn.setImageResource(R.mipmap.icon_video_playback_time_out);
            }


        });

        speed_low.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Jumps back 2000 ms from the current position, e.g. from 5000 to 3000; the
                // forward button below adds 2000 the same way.
                mVideoView.seekTo(mVideoView.getCurrentPosition() - 2000);
                Toast.makeText(PlayActivity.this, "后退2s", Toast.LENGTH_SHORT).show();
            }
        });


        speed_fast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mVideoView.seekTo(mVideoView.getCurrentPosition() + 2000);
                Toast.makeText(PlayActivity.this, "快进2s", Toast.LENGTH_SHORT).show();
            }
        });

    }


    /**
     * 初始化全屏插屏广告
     */
    private void initNewInteractionAdData(String from) {
        // The activity reaches the helper wrapped in a WeakReference; a new helper is built for
        // each pause.
        new NewInterstitialAdvertHelper(new WeakReference<AppCompatActivity>(this), from).loadNewInterstitialAd();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // mVideoView is null after doStop, e.g. once back has been pressed.
        if (mVideoView != null && mVideoView.isPlaying()) {
            imgPlay.animate().alpha(0f).start();
            mVideoView.pause();
            playPosition = mVideoView.getCurrentPosition();
            isPlaying = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With a saved position, the player is paused before the seek so it comes back without
        // playing.
        if (playPosition > 0) {
            mVideoView.pause();
        }
        // A saved position inside the clip is restored, otherwise the seek goes to 1 ms; e.g.
        // playPosition 12000 with duration 60000 seeks to 12000, while -1 seeks to 1.
        mVideoView.seekTo((int) ((playPosition > 0 && playPosition < duration) ? playPosition : 1));
    }

    private void play() {
        if (mVideoView.isPlaying()) {

            mVideoView.pause();
        } else {
            // At the very end the clip is rewound to 0 before starting.
            if (mVideoView.getCurrentPosition() == mVideoView.getDuration()) {
                mVideoView.seekTo(0);
            }
            mVideoView.start();
        }
    }

    private void doStop() {
        if (mVideoView != null) {
            // Stops playback, then suspends the view and detaches the prepared listener so a late
            // prepare can no longer call play().
            mVideoView.stopPlayback();
            mVideoView.suspend();
            mVideoView.setOnPreparedListener(null);
            // Nulling makes a second call a no-op, as happens when back is pressed and onDestroy
            // follows.
            mVideoView = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs doStop again for exits that did not go through the back button.
        doStop();

        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
    }

    @Override
    public int thisLayoutResourceId() {
        return R.layout.activity_play;
    }
}
