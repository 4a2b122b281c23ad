/*
 * Loads the audio file passed in the "path" intent extra, plays it, and lets the user mark a start
 * and end time, either by dragging in MyAudioEditView or with ±0.1 s buttons. It then runs an
 * FFmpeg command that either keeps the selection (with fade, volume and speed) or removes it,
 * writing an .mp3 under ConstantsUtils.AppPath. startTime and endTime are in milliseconds and are
 * shared by the drag callbacks, the step buttons, showTimeText and cutMusicMethod. mHandler drives
 * the playback cursor and also receives the save-finished signal. Saving runs as name dialog, ad,
 * file creation, FFmpeg, media scan, then a handler message that posts a RefreshEvent and closes
 * the screen.
 */
package com.ralvania.file.audio;

import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import cn.sqcat.h5lib.util.Lg;

import com.ralvania.file.R;
import com.ralvania.file.audio.bean.Audio;
import com.ralvania.file.audio.cmd.AudioCmd;
import com.ralvania.file.audio.util.DialogManager;
import com.ralvania.file.audio.util.FileUtils;
import com.ralvania.file.audio.util.TimeUtils;
import com.ralvania.file.audio.widget.AudioPlayer;
import com.ralvania.file.audio.widget.MyAudioEditView;
import com.ralvania.file.audio.widget.ProgressDialog;
import com.ralvania.file.audio.widget.SingleMediaScanner;
import com.ralvania.file.constant.AdShowUtils;
import com.ralvania.file.constant.ConstantsUtils;
import com.ralvania.file.event.RefreshEvent;
import com.thl.framework.statusbar.StatusBarTransluteUtils;
import com.thl.zipframe.base.BaseAppActivity;

import io.microshow.rxffmpeg.RxFFmpegInvoke;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;

import java.io.File;
import java.math.BigDecimal;

import org.greenrobot.eventbus.EventBus;

public class AudioCutActivity extends BaseAppActivity {

    private static final String TAG = "AudioCutActivity";


    @BindView(R.id.tv_cut_time)
    TextView tvCutTime;
    @BindView(R.id.my_audio_view)
    MyAudioEditView mAudioEditView;
    @BindView(R.id.music_play_progress)
    SeekBar mMusicPlayProgress;
    @BindView(R.id.music_start_time)
    TextView mStartTime;
    @BindView(R.id.music_end_time)
    TextView mEndTime;
    @BindView(R.id.select_start_time)
    TextView mSelectStartTime;
    @BindView(R.id.select_end_time)
    TextView mSelectEndTime;
    @BindView(R.id.select_total_time)
    TextView mSelectTotalTime;
    @BindView(R.id.start_sub_btn)
    ImageView mStartSubBtn;
    @BindView(R.id.start_add_btn)
    ImageView mStartAddBtn;
    @BindView(R.id.end_sub_btn)
    ImageView mEndSubBtn;
    @BindView(R.id.end_add_btn)
    ImageView mEndAddBtn;
    @BindView(R.id.small_start_time)
    TextView mSmallStartTime;
    @BindView(R.id.small_end_time)
    TextView mSmallEndTime;
    @BindView(R.id.audio_play_btn)
    ImageView mAudioPlayBtn;
    @BindView(R.id.volume_seekbar)
    SeekBar mVolumeSeekBar;
    @BindView(R.id.volume_text)
    TextView mVolumeText;
    @BindView(R.id.speed_seekbar)
    SeekBar mSpeedSeekBar;
    @BindView(R.id.speed_text)
    TextView mSpeedText;
    @BindView(R.id.simple_radio_group)
    RadioGroup mRadioGroup;
    @BindView(R.id.delete_select_area)
    TextView mDeleteSelectArea;
    @BindView(R.id.save_select_area)
    TextView mSaveSelectArea;
    @BindView(R.id.feed_container)
    RelativeLayout mAdContainer;

    /**
     * The handler treats every other msg.what as a playback position in ms, so this value must
     * stay outside the range of positions to be told apart.
     */
    private static final int CUT_FINISH_EVENT = -10;
    /**
     * Selection bounds in milliseconds; initData resets them to the whole track, 0 to the
     * duration.
     */
    private long startTime = 0L;
    private long endTime;

    private AudioPlayer mAudioPlayer;

    /**
     * Volume 0.0–1.0 rounded to one decimal, speed 0.5 plus the speed bar's fraction, and the fade
     * value picked by the radio group; only the keep-selection command uses these three.
     */
    private float mAudioVolume;
    private float mAudioSpeed;
    private int audioFade;
    /**
     * Set in createFolderAndUpdateUi before FFmpeg starts, because the subscriber's onFinish and
     * the CUT_FINISH_EVENT branch both read its path.
     */
    private File mSaveFile;
    private String mSourceAudioPath;
    /**
     * Chooses the FFmpeg branch in cutMusicMethod: true removes the selection, false keeps only
     * the selection.
     */
    private boolean deleteSelectArea;
    private Unbinder unbinder;

    @Override
    public void initializeView() {
        StatusBarTransluteUtils.newInstance(this)
                .setStatusBarTransparent()
                .setTextBlack(true);
        unbinder = ButterKnife.bind(this);
        // Read before initView and initData because initData uses it to load the audio.
        mSourceAudioPath = getIntent().getStringExtra("path");
        // initView must run first: it creates mAudioPlayer, which initData uses straight away.
        initView();
        initData();
    }

    /**
     * 设置播放progress、时间
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Two kinds of message arrive here: the negative finish signal from the FFmpeg
            // subscriber, and position ticks whose what field is the current playback time in ms.
            if (msg.what == CUT_FINISH_EVENT) {
                Toast.makeText(AudioCutActivity.this, "保存成功路径：" + mSaveFile.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                Lg.d(TAG, "handleMessage: 成功生成，路径是：" + mSaveFile.getAbsolutePath());
                // Tells other screens to refresh their audio lists before this one finishes.
                RefreshEvent event = new RefreshEvent();
                event.setRefrshAideo(true);
                EventBus.getDefault().post(event);
                AudioCutActivity.this.finish();
            } else {
                // Example: a tick with what = 1520 moves the cursor, the seek bar and the start
                // label to 1520 ms. The handler then queues the next tick 20 ms later with the new
                // position. It only queues one while playing, so the loop stops by itself after a
                // pause.
                int time = msg.what;
                /**
                 * 刷新播放栏上面的时间和试听
                 */
                try {
                    mAudioEditView.updateCursor(time);
                    mMusicPlayProgress.setProgress(time);
                    mStartTime.setText(TimeUtils.formatTime(time));
                    if (mAudioPlayer != null && mAudioPlayer.isPlaying()) {
                        mHandler.sendEmptyMessageDelayed(mAudioPlayer.getCurrentPosition(), 20);
                    }
                } catch (NullPointerException e) {
                }
            }
            // Returning false lets Handler's own handleMessage run too; nothing here relies on it.
            return false;
        }
    });

    @Override
    public void initData() {
        AdShowUtils.initBottomView(this,mAdContainer,"neirong6");
        Audio audio = FileUtils.getAudioInfo(mSourceAudioPath, 1);
        // Default settings: half volume, shown as "50%", normal speed and no fade.
        mAudioVolume = 0.5f;
        mAudioSpeed = 1;
        audioFade = 0;
        // When no audio info is returned, the player is never loaded and endTime stays at its
        // default of 0.
        if (audio != null) {
            mAudioPlayer.listPlay(audio.getUrl());

            mAudioPlayer.setAudioVolume(mAudioVolume);
            mVolumeText.setText((int) (mAudioVolume * 100) + "%");

            // Starts the 20 ms cursor loop for the playback that listPlay began.
            mHandler.sendEmptyMessageDelayed(mAudioPlayer.getCurrentPosition(), 20);
            mAudioPlayBtn.setImageResource(R.mipmap.icon_play_bofang);
            mAudioEditView.setDuration(mAudioPlayer.getDuration());
            mAudioEditView.setOnScrollListener(new MyAudioEditView.OnScrollListener() {

                //当卡口的竖向的锁定线移动的时候，
                @Override
                public void onScrollCursor(MyAudioEditView.ScrollInfo info) {
                    //更新播放的位置
                    if (mAudioPlayer != null && !mAudioPlayer.isPlaying()) {
                        mAudioPlayer.seekTo(info.getIndexTime());
                    }
                }

                //当卡口的两边的两条线移动的时候
                @Override
                public void onScrollThumb(MyAudioEditView.ScrollInfo info) {
                    startTime = info.getStartTime();
                    endTime = info.getEndTime();

                    // When the cursor sits exactly on the end thumb, playback jumps back to the
                    // selection start.
                    if (info.getIndexPx() == info.getEndPx()) {
                        //如果当前时间就等于结束时间的时候，回到开始时间
                        if (mAudioPlayer != null) {
                            mAudioPlayer.seekTo((int) info.getStartTime());
                        }
                    }
                    showTimeText();
                }

                @Override
                public void onScrollStart() {
                    //滚动卡口开始
                    if (mAudioPlayer.isPlaying()) {
                        mAudioPlayBtn.setImageResource(R.mipmap.icon_play_zanting);
                        // The cursor loop stops at its next tick, because the handler only queues
                        // a new tick while the player is playing.
                        mAudioPlayer.pause();
                        mHandler.removeCallbacks(null);
                    }
                }

                @Override
                public void onScrollEnd() {
                    //滚动卡口停止
                    if (!mAudioPlayer.isPlaying()) {
                        mAudioPlayBtn.setImageResource(R.mipmap.icon_play_bofang);
                        mAudioPlayer.start();
                        mHandler.sendEmptyMessageDelayed(mAudioPlayer.getCurrentPosition(), 20);
                    }
                }
            });

            //初始化播放开始时间、和结束时间
            startTime = 0l;
            // The seek bar max is the duration in ms, so its progress equals the playback position
            // sent in the handler ticks.
            endTime = mAudioPlayer.getDuration();
            mMusicPlayProgress.setMax(mAudioPlayer.getDuration());
            tvCutTime.setText(TimeUtils.formatTime_ss(mAudioPlayer.getDuration()));
            mEndTime.setText(TimeUtils.formatTime(mAudioPlayer.getDuration()));
            showTimeText();
        }
    }

    public void initView() {
        mAudioPlayer = new AudioPlayer();

        // Stops playback and clears every queued handler message so no tick fires after the
        // activity closes.
        findViewById(R.id.iv_back).setOnClickListener(v -> {
            //返回按钮的销毁方法
            if (mAudioPlayer != null) {
                mAudioPlayer.stop();
            }
            mHandler.removeCallbacksAndMessages(null);
            finish();
        });

        //经过的进度设置无效
        mMusicPlayProgress.setOnTouchListener((v, event) -> {
            return false;
        });
        mMusicPlayProgress.setClickable(false);

        //播放暂停按钮
        mAudioPlayBtn.setOnClickListener(v -> {
            // Across all handlers, icon_play_bofang is shown while playing and icon_play_zanting
            // while paused.
            if (mAudioPlayer.isPlaying()) {
                mAudioPlayBtn.setImageResource(R.mipmap.icon_play_zanting);
                mAudioPlayer.pause();
                mHandler.removeCallbacksAndMessages(null);
            } else {
                mAudioPlayBtn.setImageResource(R.mipmap.icon_play_bofang);
                mAudioPlayer.start();
                mHandler.sendEmptyMessageDelayed(mAudioPlayer.getCurrentPosition(), 20);
            }
        });

        //设置开始滑动减去按钮的逻辑
        mStartSubBtn.setOnClickListener(v -> {
            //提前0.1秒
            if (startTime > 100) {
                startTime -= 100;
                showTimeText();
                mAudioEditView.updateTime(startTime, endTime);
            }

            if (mAudioPlayer != null) {
                if (mAudioPlayer.isPlaying()) {
                    mAudioPlayBtn.setImageResource(R.mipmap.icon_play_zanting);
                    mAudioPlayer.pause();
                }
                mAudioPlayer.seekTo((int) startTime);
            }
        });

        //设置开始滑动+0.1秒按钮的逻辑
        mStartAddBtn.setOnClickListener(v -> {
            // Moves the start only while it is more than one second before the end. It then pauses
            // and seeks to the new start.
            if (startTime < endTime - 1000) {
                startTime += 100;
                showTimeText();
                mAudioEditView.updateTime(startTime, endTime);
            }

            //时间刷新
            if (mAudioPlayer != null) {
                if (mAudioPlayer.isPlaying()) {
                    mAudioPlayBtn.setImageResource(R.mipmap.icon_play_zanting);
                    mAudioPlayer.pause();
                }
                mAudioPlayer.seekTo((int) startTime);
            }
        });

        //设置结束滑动减去按钮的逻辑
        mEndSubBtn.setOnClickListener(v -> {
            //缩短0.1秒
            if (endTime > startTime + 1000) {
                endTime -= 100;
                showTimeText();
                mAudioEditView.updateTime(startTime, endTime);
            }
            //时间刷新
            if (mAudioPlayer != null) {
                if (mAudioPlayer.isPlaying()) {
                    mAudioPlayBtn.setImageResource(R.mipmap.icon_play_zanting);
                    mAudioPlayer.pause();
                }
                mAudioPlayer.seekTo((int) startTime);
            }
        });

        //设置结束滑动+0.1秒按钮的逻辑
        mEndAddBtn.setOnClickListener(v -> {
            // Extends the end only while it is below the player's duration.
            if (endTime < mAudioPlayer.getDuration()) {
                endTime += 100;
                showTimeText();
                mAudioEditView.updateTime(startTime, endTime);
            }
            //时间刷新
            if (mAudioPlayer != null) {
                if (mAudioPlayer.isPlaying()) {
                    mAudioPlayBtn.setImageResource(R.mipmap.icon_play_zanting);
                    mAudioPlayer.pause();
                }
                mAudioPlayer.seekTo((int) startTime);
            }
        });

        //音量设置
        mVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Rounds half-up to one decimal for the player, while the label shows the raw
                // percent. For example, progress 57 gives 0.57, then 0.6 is used while "57%" is
                // shown.
                BigDecimal big = BigDecimal.valueOf(progress * 1.0f / 100);
                float value = big.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
                mAudioVolume = value;
                mVolumeText.setText(progress + "%");
                mAudioPlayer.setAudioVolume(mAudioVolume);

                mAudioPlayBtn.setImageResource(R.mipmap.icon_play_bofang);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        //音频倍速，从0.5开始
        mSpeedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                BigDecimal big = BigDecimal.valueOf(progress * 1.0f / 100);
                // Adds 0.5 to the rounded fraction, so progress 0 gives 0.5x and progress 50 gives
                // 1.0x.
                float value = big.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue() + 0.5f;
                mAudioSpeed = value;
                mSpeedText.setText(mAudioSpeed + "x");
                mAudioPlayer.setPlaySpeed(mAudioSpeed);

                mAudioPlayBtn.setImageResource(R.mipmap.icon_play_bofang);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        //淡入淡出多久
        mRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // Maps the four radio buttons to fade values 0, 1, 3 and 5; any other id leaves
            // audioFade unchanged.
            switch (checkedId) {
                case R.id.radio_0:
                    audioFade = 0;
                    break;
                case R.id.radio_1:
                    audioFade = 1;
                    break;
                case R.id.radio_2:
                    audioFade = 3;
                    break;
                case R.id.radio_3:
                    audioFade = 5;
                    break;
            }
        });

        //删除选中区段
        mDeleteSelectArea.setOnClickListener(v -> {
            // Compares whole seconds by integer division. With a duration of 183400 ms, an end of
            // 183000 gives 183 on both sides and is rejected, while an end of 182900 gives 182 and
            // is allowed.
            if (endTime / 1000 == mAudioPlayer.getDuration() / 1000) {
                Toast.makeText(this, "请选择合适的结束时间", Toast.LENGTH_SHORT).show();
                return;
            }
            deleteSelectArea = true;
            saveAudio();
        });

        //保存选中区段
        mSaveSelectArea.setOnClickListener(v -> {
            deleteSelectArea = false;
            saveAudio();
        });

        // At the end of playback it rewinds to 0 and shows the paused icon; the cursor loop has
        // already stopped because the player is no longer playing.
        mAudioPlayer.setOnCompletionListener(mediaPlayer -> {
            //设置播放结束
            mAudioPlayer.seekTo(0);
            mMusicPlayProgress.setProgress(mAudioPlayer.getCurrentPosition());
            mStartTime.setText(TimeUtils.formatTime(mAudioPlayer.getCurrentPosition()));
            mEndTime.setText(TimeUtils.formatTime_ss(mAudioPlayer.getDuration()));
            mAudioPlayBtn.setImageResource(R.mipmap.icon_play_zanting);
        });
    }

    /**
     * Views are unbound first; then the player is stopped if it is still playing and released.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
        if (mAudioPlayer != null) {
            if (mAudioPlayer.isPlaying()) {
                mAudioPlayer.stop();
            }
            mAudioPlayer.release();
        }
    }

    /**
     * Must run after every change to startTime or endTime; it derives all selection labels from
     * them, with the total shown as endTime minus startTime.
     */
    private void showTimeText() {
        mSelectStartTime.setText(TimeUtils.formatTime_ss(startTime));
        mSelectTotalTime.setText(TimeUtils.formatTime_ss(endTime - startTime));
        mSelectEndTime.setText(TimeUtils.formatTime_ss(endTime));
        mSmallStartTime.setText(TimeUtils.formatTime_ss(startTime));
        mSmallEndTime.setText(TimeUtils.formatTime_ss(endTime));
        mStartTime.setText(TimeUtils.formatTime(startTime));
    }

    /**
     * Pauses playback so it does not keep running behind the name dialog and the FFmpeg progress
     * dialog.
     */
    private void saveAudio() {
        //保存按钮的处理逻辑
        if (mAudioPlayer.isPlaying()) {
            mAudioPlayer.pause();
            mAudioPlayBtn.setImageResource(R.mipmap.icon_play_zanting);
        }

        //显示创建文件夹的弹窗
        showCreateFileDialog();
    }

    private void showCreateFileDialog() {
        // The proposed name is "音频剪辑" plus the current time in ms, with the extension passed
        // separately. Confirming shows an ad video, and only its doSkip callback goes on to create
        // the file. Cancelling does nothing.
        DialogManager.showSaveCutFile(this, "音频剪辑" + System.currentTimeMillis(), ".mp3", new DialogManager.OnDialogListener() {
            @Override
            public void confirm(Object name) {
                AdShowUtils.showAdVideo(AudioCutActivity.this, new AdShowUtils.AdListener() {
                    @Override
                    public void doSkip() {
                        createFolderAndUpdateUi(name.toString());
                    }
                });
            }

            @Override
            public void cancel(Object o) {
            }
        });
    }

    private void createFolderAndUpdateUi(String text) {
        //1，创建目录
        String path =ConstantsUtils.AppPath + File.separator +text+".mp3";
        Lg.d(TAG, "createFolderAndUpdateUi: 可以使用， 路径是：" + path);

        //2，执行FFmpeg命令剪辑音频
        File dirFolder = new File(ConstantsUtils.AppPath);
        boolean isCreFolder = true;
        // The parent directory is created only when it does not exist yet; if that fails, nothing
        // is written and a toast reports it.
        if (!dirFolder.exists()) {
            //先创建父目录。
            Lg.d(TAG, "createFolderAndUpdateUi: 父创建成功");
            isCreFolder = com.blankj.utilcode.util.FileUtils.createOrExistsDir(dirFolder);
        }
        if (isCreFolder) {
            Lg.d(TAG, "createFolderAndUpdateUi: 子创建成功");
            File dataFile = new File(path);
            // The target file is created up front, or kept if it already exists. mSaveFile is set
            // before the command runs because the subscriber needs it once FFmpeg finishes.
            if (com.blankj.utilcode.util.FileUtils.createOrExistsFile(dataFile)) {
                mSaveFile = new File(path);
                cutMusicMethod(path);
            } else {
                Toast.makeText(this, "目标存储文件创建失败~", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "父目录创建失败~", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * FFmpeg剪辑音频的命令
     *
     * @param path 存储的目标文件路径
     */
    private void cutMusicMethod(String path) {
        Lg.d(TAG, "createFolderAndUpdateUi: 进来了");
        String[] cmds;
        // The delete branch passes whole seconds by integer division, so 12750 ms becomes 12, and
        // it ignores fade, volume and speed. The keep branch passes the raw milliseconds together
        // with those settings.
        if (deleteSelectArea) {
            //情况1：删除选中区段
            cmds = AudioCmd.getCutAudioMid(mSourceAudioPath, startTime / 1000, endTime / 1000, mAudioPlayer.getDuration() / 1000, path);
            Lg.d(TAG, "createFolderAndUpdateUi: (1)" + mSourceAudioPath + "(2)" + (startTime / 1000) + "(3)" + (endTime / 1000) + "(4)" + (mAudioPlayer.getDuration() / 1000) + "(5)" + path);
        } else {
            //情况2：保存选中区段
            cmds = AudioCmd.getCutAudioCmd(mSourceAudioPath, startTime, endTime, audioFade, mAudioVolume, mAudioSpeed, path);
            Lg.d(TAG, "createFolderAndUpdateUi: (1)" + mSourceAudioPath + "(2)" + startTime + "(3)" + endTime + "(4)" + audioFade + "(5)" + mAudioVolume + "(6)" + mAudioSpeed + "(7)" + path);
        }

        // The dialog is handed to the subscriber, which updates it with progress and dismisses it
        // on finish, cancel or error.
        ProgressDialog progressDialog = new ProgressDialog(AudioCutActivity.this, "音频裁剪中...", true);
        progressDialog.show();
        MyRxFFmpegSubscriber subscriber = new MyRxFFmpegSubscriber();
        subscriber.setProgressDialog(progressDialog);
        RxFFmpegInvoke.getInstance().runCommandRxJava(cmds).subscribe(subscriber);
    }

    /**
     * Receives FFmpeg callbacks for one cut; the dialog must be set before the command is
     * subscribed, otherwise progress and dismissal are skipped.
     */
    public class MyRxFFmpegSubscriber extends RxFFmpegSubscriber {
        ProgressDialog dialog;

        public void setProgressDialog(ProgressDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onFinish() {
            // Scans the new file into the media store first, and only after the scan reports back
            // does it close the dialog and signal completion.
            new SingleMediaScanner(AudioCutActivity.this, mSaveFile.getAbsolutePath(), () -> {
                if (null != dialog) {
                    dialog.dismiss();
                }
                // Sends the signal through mHandler, which was built on the activity's main
                // thread, so the toast, event post and finish run there.
                Message msg = Message.obtain();
                msg.what = CUT_FINISH_EVENT;
                mHandler.sendMessage(msg);
            });
        }

        @Override
        public void onProgress(int progress, long progressTime) {
            if (null != dialog) {
                // Forwards FFmpeg's progress value to the dialog; progressTime is not used.
                dialog.setProgress(progress);
            }
        }

        @Override
        public void onCancel() {
            if (null != dialog) {
                dialog.dismiss();
            }
            Toast.makeText(AudioCutActivity.this, "处理取消", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(String message) {
            if (null != dialog) {
                dialog.dismiss();
            }
            Toast.makeText(AudioCutActivity.this, "处理出错：" + message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public int thisLayoutResourceId() {
        return R.layout.activity_audio_cut;
    }
}
