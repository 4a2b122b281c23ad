/*
 * Lets the user choose a playback speed for one video, preview it at that speed and export a
 * re-timed copy. actionStart puts the source path in the intent, and initData reads it, loads the
 * first frame and the player, and wires the play button, seek bar and export action. The seek bar
 * writes mSpeedRatio, which both the preview player and doSave read. doSave writes to a fresh temp
 * file, shows a progress dialog and, on success, opens VideoResultActivity with that file. onPause
 * and onResume keep the play overlay in step with the player, and onDestroy signals any running
 * export to stop and deletes the temp file.
 */
package com.ralvania.file.video;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tino.tino_statusbar.StatusBarUtils;

import com.bumptech.glide.Glide;
import com.ralvania.file.R;
import com.ralvania.file.constant.AdShowUtils;
import com.ralvania.file.constant.ConstantsUtils;
import com.ralvania.file.utils.DateUtil;
import com.ralvania.file.video.util.CustomProgressDialog;
import com.vellatro.mediaeditbase.mediaplayer.MediaPlayer;
import com.vellatro.mediaeditbase.view.VideoView;
import com.thl.zipframe.base.BaseAppActivity;
import com.selnelor.mediaedit.tool.VideoSpeedChanger;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoSpeedActivity extends BaseAppActivity {

    /**
     * Intent extra key for the source video path; actionStart writes it and initData reads it
     * back.
     */
    public final static String KSourceFilePath = "source_file_Path";
    /**
     * Handed to the speed changer as its stop signal. doSave replaces it with a fresh false flag
     * for each export, and onDestroy sets it true so a running export can stop.
     */
    private AtomicBoolean mComposeInterruptAtomicFlag = new AtomicBoolean(false);
    private FrameLayout mTitleBackFrameLayout;
    private TextView mDoActionTextView;
    private VideoView mPreviewVideoView;
    private ImageView mPreviewVideoPlayImageView;
    private ImageView mPreviewVideoFirstFrameImageView;
    private TextView mCurrentSpeedTextView;
    private SeekBar mSpeedSeekBar;
    /**
     * Recorded at each onPause (whether the preview was playing), and used by onResume to choose
     * between resuming and showing the play overlay.
     */
    private boolean mIsPlayingBefore;
    private CustomProgressDialog mComposeProgressDialog;
    /**
     * Output path of the latest export. It sits in the temp folder under the app files directory,
     * is named by the current time in milliseconds, and is deleted in onDestroy.
     */
    private String mTempFilePath;
    private String mVideoSourceFilePath;

    /**
     * Current speed multiplier. It stays 1 until the seek bar moves, and both the preview player
     * and doSave read it.
     */
    private float mSpeedRatio = 1F;

    public static void actionStart(Activity activity, String videoSourceFilePath) {
        Intent intent = new Intent(activity, VideoSpeedActivity.class);
        // Without this extra, initData leaves mVideoSourceFilePath null and loads neither the
        // thumbnail nor the player.
        intent.putExtra(KSourceFilePath, videoSourceFilePath);
        activity.startActivity(intent);
    }

    @Override
    public int thisLayoutResourceId() {
        return R.layout.activity_video_speed;
    }

    @Override
    public void initializeView() {
        StatusBarUtils.setFullView(this).setTextBlack(true);
        mTitleBackFrameLayout = findViewById(R.id.fl_title_back);
        mDoActionTextView = findViewById(R.id.tv_title_action);
        mPreviewVideoView = findViewById(R.id.vv_preview_video);
        mPreviewVideoFirstFrameImageView = findViewById(R.id.iv_video_first_frame);
        mPreviewVideoPlayImageView = findViewById(R.id.iv_preview_video_play);
        mCurrentSpeedTextView = findViewById(R.id.tv_speed_current);
        mSpeedSeekBar = findViewById(R.id.sb_speed);
    }

    @Override
    public void initData() {
        super.initData();
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra(KSourceFilePath)) {
            mVideoSourceFilePath = intent.getStringExtra(KSourceFilePath);
        }
        // When the path is null, the preview stays empty, but the listeners below are still
        // attached.
        if (null != mVideoSourceFilePath) {
            Glide.with(this).load(mVideoSourceFilePath).into(mPreviewVideoFirstFrameImageView);
            mPreviewVideoView.setDataSource(mVideoSourceFilePath);
        }

        mTitleBackFrameLayout.setOnClickListener(v -> finish());
        // Starting playback hides both overlay views; the play-state listener below shows them
        // again when playback finishes or is interrupted.
        mPreviewVideoPlayImageView.setOnClickListener(v -> {
            mPreviewVideoPlayImageView.setVisibility(View.INVISIBLE);
            mPreviewVideoFirstFrameImageView.setVisibility(View.GONE);
            mPreviewVideoView.start();
        });

        mPreviewVideoView.setPlayStateListener(new MediaPlayer.OnPlayStateListener() {
            @Override
            public void onPlaying(String s, long l, long l1) {

            }

            @Override
            public void onPlayStart(String s) {

            }

            @Override
            public void onPlayPaused(String s) {

            }

            @Override
            public void onPlayResumed(String s) {

            }

            @Override
            public void onPlayFinished(String s) {
                // Finishing and interruption both restore the overlay, so the play button is
                // available again.
                mPreviewVideoPlayImageView.setVisibility(View.VISIBLE);
                mPreviewVideoFirstFrameImageView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onInterrupt(String s, Exception e) {
                mPreviewVideoPlayImageView.setVisibility(View.VISIBLE);
                mPreviewVideoFirstFrameImageView.setVisibility(View.VISIBLE);
            }
        });

        //导出
        mDoActionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // doSave is reached only through the ad helper's doSkip callback, so the export
                // starts only after that helper calls back.
                AdShowUtils.showAdVideo(VideoSpeedActivity.this, new AdShowUtils.AdListener() {
                    @Override
                    public void doSkip() {
                        VideoSpeedActivity.this.doSave();
                    }
                });
            }
        });

        mSpeedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar innerSeekBar, int progress, boolean fromUser) {
                // Maps seek-bar progress linearly onto speed, for example 100 -> 1.5x and 50 ->
                // 0.75x. Progress 0 would give a ratio of 0, so the bar is moved to 1, the
                // slowest speed, which then reaches the player and the exporter.
                if (progress <= 0) {
                    innerSeekBar.setProgress(1);
                    return;
                }
                mSpeedRatio = progress * 1.5F / 100;
                // Each progress change is pushed to the preview player, not only the final one
                // when the drag ends.
                mPreviewVideoView.setPlaySpeed(mSpeedRatio);
                // The label shows one decimal place: progress 80 gives 80 * 1.5 / 100 = 1.2 and
                // the text 1.2倍速.
                String speedLabel = String.format("%.1f倍速", mSpeedRatio);
                mCurrentSpeedTextView.setText(speedLabel);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Exports the source at mSpeedRatio with normal quality into a new temp file. The changer
     * reports through listener callbacks; each one is posted to the UI thread because it updates
     * the dialog or starts an activity.
     */
    private void doSave() {
        // Playback is stopped and the overlay restored, so the screen shows the idle preview while
        // the export runs.
        mPreviewVideoView.stop();
        mPreviewVideoPlayImageView.setVisibility(View.VISIBLE);
        mPreviewVideoFirstFrameImageView.setVisibility(View.VISIBLE);

        // The millisecond timestamp gives each export its own file name in the same temp folder.
        mTempFilePath = getFilesDir().getPath() + "/temp/"
                + System.currentTimeMillis() + ".mp4";
        final File folder = new File(mTempFilePath).getParentFile();
        // Every file already in the temp folder is deleted first, so only the new export ends up
        // there. The folder itself is not created here.
        if (folder.exists() && folder.isDirectory()) {
            final File[] files = folder.listFiles();
            if (files != null) {
                for (File f : files) {
                    f.delete();
                }
            }
        }
        final VideoSpeedChanger videoSpeedChanger = new VideoSpeedChanger();
        // Each export gets a new flag, so a flag set to true earlier cannot stop this one.
        mComposeInterruptAtomicFlag = new AtomicBoolean(false);
        // When start returns false, only the failure toast below appears and no dialog is shown.
        if (videoSpeedChanger.start(mVideoSourceFilePath, mTempFilePath, -1, -1, mSpeedRatio, VideoSpeedChanger.EComposeQualityType.EQualityNormal,
                mComposeInterruptAtomicFlag, new VideoSpeedChanger.OnComposerStateListener() {
                    @Override
                    public void onProgress(String inputFilePath, final String outputFilePath, final int progress) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The dialog is created only after start returns true, so this
                                // null check skips any progress that arrives before then.
                                if (mComposeProgressDialog != null) {
                                    mComposeProgressDialog.setProgress(progress);
                                }
                            }
                        });
                    }

                    @Override
                    public void onInterrupt(final String inputFilePath, final String outputFilePath) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mComposeProgressDialog != null) {
                                    // On interruption, the dialog shows the changer's error text
                                    // for this input and a close button that hides itself and
                                    // dismisses the dialog.
                                    mComposeProgressDialog.setContent(videoSpeedChanger.getError(inputFilePath));
                                    mComposeProgressDialog.setActionName("关闭");
                                    mComposeProgressDialog.setActionVisible(true);
                                    mComposeProgressDialog.setActionClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            mComposeProgressDialog.setActionVisible(false);
                                            mComposeProgressDialog.dismiss();
                                        }
                                    });
                                }
                                Toast.makeText(VideoSpeedActivity.this, "制作失败！", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onFinish(String inputFilePath, String outputFilePath, long duration) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (mComposeProgressDialog != null) {
                                    mComposeProgressDialog.dismiss();
                                }

                                // This target path is only built and passed on here.
                                // VideoResultActivity receives both it and the temp output path.
                                String targetFilePath = ConstantsUtils.video_path+"/"+ "变速_" + DateUtil.getNowTime()+".mp4";
                                Intent intent = new Intent(VideoSpeedActivity.this, VideoResultActivity.class);
                                intent.putExtra("outputFilePath", outputFilePath);
                                intent.putExtra("targetFilePath", targetFilePath);
                                startActivity(intent);

                            }
                        });
                    }
                })) {
            // The dialog is created once and reused on later exports. An existing one is dismissed
            // before being shown again with the new message.
            if (mComposeProgressDialog == null) {
                mComposeProgressDialog = new CustomProgressDialog(this);
            } else {
                mComposeProgressDialog.dismiss();
            }
            mComposeProgressDialog.setContent("生成中，请稍候...");
            mComposeProgressDialog.show();
        } else {
            Toast.makeText(this, "制作失败！", Toast.LENGTH_SHORT).show();
        }


    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reset on every pause, so a true left over from an earlier pause cannot make onResume
        // resume playback.
        mIsPlayingBefore = false;
        if (mPreviewVideoView.isPlaying()) {
            mIsPlayingBefore = true;
            if (mPreviewVideoView.canPause()) {
                mPreviewVideoView.pause();
            }
        }
        // The overlay is shown on every pause, playing or not; onResume hides it again only when
        // mIsPlayingBefore is true.
        if (null != mPreviewVideoPlayImageView) mPreviewVideoPlayImageView.setVisibility(View.VISIBLE);
        if (null != mPreviewVideoFirstFrameImageView) mPreviewVideoFirstFrameImageView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mIsPlayingBefore) {
            if (null != mPreviewVideoPlayImageView) mPreviewVideoPlayImageView.setVisibility(View.INVISIBLE);
            if (null != mPreviewVideoFirstFrameImageView) mPreviewVideoFirstFrameImageView.setVisibility(View.INVISIBLE);
            mPreviewVideoView.resume();
        } else {
            if (null != mPreviewVideoPlayImageView) mPreviewVideoPlayImageView.setVisibility(View.VISIBLE);
            if (null != mPreviewVideoFirstFrameImageView) mPreviewVideoFirstFrameImageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Setting the flag tells a running export to stop; the old value returned by getAndSet is
        // not used.
        mComposeInterruptAtomicFlag.getAndSet(true);
        mPreviewVideoView.destroy();
        // Only the latest export's file is removed here. Files from earlier exports were already
        // cleared from the temp folder by the next doSave call.
        if (mTempFilePath != null) {
            new File(mTempFilePath).delete();
        }
    }
}
