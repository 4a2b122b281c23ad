/*
 * Previews a processed video and lets the user either save it or go back to the home screen.
 * initializeView reads the source and target paths from the intent. initData then sets up a
 * looping PlayView on the source path, along with the back, save and home buttons. Saving releases
 * the player, requests storage permission, copies the source file to the target path in 4096-byte
 * chunks, and asks the media scanner to index the copy. When that scan completes, myHandler shows
 * the saved path, posts a RefreshEvent with the video flag set, opens HomeActivity and finishes.
 * doStop nulls mVideoView, so later lifecycle code checks for it.
 */
package com.ralvania.file.video;

import android.Manifest;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import cn.julia.superpermission.PermissionMgr;

import com.ralvania.file.R;
import com.ralvania.file.ZipApplication;
import com.ralvania.file.event.RefreshEvent;
import com.ralvania.file.ui.HomeActivity;
import com.ralvania.file.video.util.PlayView;
import com.thl.framework.statusbar.StatusBarTransluteUtils;
import com.thl.zipframe.base.BaseAppActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.greenrobot.eventbus.EventBus;

public class VideoResultActivity extends BaseAppActivity {


    private Unbinder unbinder;

    @BindView(R.id.videoview)
    PlayView mVideoView;
    @BindView(R.id.img_play)
    ImageView imgPlay;
    @BindView(R.id.ll_play)
    LinearLayout mLlPlay;

    /**
     * Records the play/pause state set by the toggle and onPause; the playback logic asks
     * mVideoView.isPlaying() instead.
     */
    boolean isPlaying = true;

    /**
     * Milliseconds saved in onPause; -1 when nothing has been saved.
     */
    private long playPosition = -1;
    /**
     * Milliseconds from the prepared player, -1 until then; onResume uses it as the upper bound
     * for restoring a position.
     */
    private long duration = -1;

    /**
     * File shown in the preview and read by doSave.
     */
    private String mPreviewSourcePath;

    /**
     * Destination written by doSave and shown in the success toast.
     */
    private String mPreviewTargetPath;
    //messageHandle
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 1 comes from the media scanner callback, which runs outside the main thread.
            // Handling it here moves the toast, event and navigation onto the thread that built
            // this Handler.
            if (msg.what == 1) {
                Toast.makeText(VideoResultActivity.this, "保存成功路径：" + mPreviewTargetPath, Toast.LENGTH_SHORT).show();
                RefreshEvent refreshEvent=new RefreshEvent();
                refreshEvent.setRefrshVideo(true);
                // Tells subscribers that the video list should be reloaded.
                EventBus.getDefault().post(refreshEvent);
                Intent intent = new Intent(VideoResultActivity.this, HomeActivity.class);
                startActivity(intent);
                finish();
            }
        }
    };

    @Override
    public void initializeView() {

        StatusBarTransluteUtils.newInstance(VideoResultActivity.this).setStatusBarTransparent().setTextBlack(true);
        unbinder = ButterKnife.bind(this);
        // The already processed file that this screen previews.
        mPreviewSourcePath = getIntent().getStringExtra("outputFilePath");
        // Where a save will copy that file.
        mPreviewTargetPath = getIntent().getStringExtra("targetFilePath");
    }

    @Override
    public void initData() {
        super.initData();

        findViewById(R.id.iv_back).setOnClickListener(view -> {
            doStop();
            finish();
        });
        findViewById(R.id.tv_save).setOnClickListener(view -> {
            // The player is released before the copy starts and is not rebuilt afterwards, so the
            // preview stays stopped.
            doStop();
            // Asks for storage read and write access with a shown description; a denial ends in a
            // toast and no copy is made.
            PermissionMgr.permission("STORAGE", Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                    .setDesc("存储权限：用于访问本机存储的图片、视频和文件。\n")
                    .setActivity(VideoResultActivity.this)
                    .callback(new PermissionMgr.SimpleCallback() {
                        @Override
                        public void onGranted() {
                            // A second app-level check must also pass before doSave runs.
                            ZipApplication.checkPermission(VideoResultActivity.this, new ZipApplication.PermissionListener() {
                                @Override
                                public void onPermissionGranted() {
                                   doSave();
                                }
                            });
                        }

                        @Override
                        public void onDenied() {
                            Toast.makeText(VideoResultActivity.this, "手动授权未成功", Toast.LENGTH_SHORT).show();
                        }
                    }).request();

        });
        findViewById(R.id.tv_back).setOnClickListener(view -> {
            doStop();
            // Goes to the home screen without saving anything.
            Intent intent = new Intent(VideoResultActivity.this, HomeActivity.class);
            startActivity(intent);
            finish();

        });

        mVideoView.setVideoURI(Uri.parse(mPreviewSourcePath));
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {// 循环播放
                // Loops by seeking to 1 ms and restarting.
                mVideoView.seekTo(1);
                mVideoView.start();
            }
        });
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                int w_Video = mp.getVideoWidth(); // 获得视频文件的宽度
                int h_Video = mp.getVideoHeight(); // 获得视频文件的高度
                // Passes the decoded frame size to the view and requests a fresh layout.
                mVideoView.setSizeH(h_Video);
                mVideoView.setSizeW(w_Video);
                mVideoView.requestLayout();

                duration = mp.getDuration();
                // The player has not started yet, so play() starts it.
                play();
            }
        });

        // Toggles playback, fading the overlay icon in when paused and out when playing.
        mLlPlay.setOnClickListener(v -> {
            // a save stopped and cleared the player (it stays on screen when the save fails)
            if (mVideoView == null) return;
            // 播放或暂停
            if (mVideoView.isPlaying()) {
                imgPlay.animate().alpha(1f).start();
                mVideoView.pause();
                isPlaying = false;
            } else {
                imgPlay.animate().alpha(0f).start();
                mVideoView.start();
                isPlaying = true;
            }
        });

    }

    /**
     * 执行保存操作
     */
    final String doSave() {
        // Copies the source to the target path on the calling thread, then starts a media scan
        // whose completion drives the success flow through myHandler. It returns the exception's
        // message when opening or copying fails. It returns null otherwise, including when only
        // the duration read or the scan request fails.
        FileInputStream fin = null;
        FileOutputStream fout = null;

        try {
            fin = new FileInputStream(mPreviewSourcePath);

            File file = new File(mPreviewTargetPath);
            // Missing parent folders are created; if that fails, opening the output stream throws
            // and the outer catch returns its message.
            if (!file.getParentFile().exists() || !file.getParentFile().isDirectory()) {
                file.getParentFile().mkdirs();
            }
            fout = new FileOutputStream(mPreviewTargetPath);

            int readSize = 0;
            byte[] buffer = new byte[4096];
            // Copies until read returns -1 at end of file; e.g. a 10000-byte file is written as
            // 4096, 4096 and 1808 bytes.
            do {
                readSize = fin.read(buffer, 0, 4096);
                if (readSize > 0) {
                    fout.write(buffer, 0, readSize);
                }
            } while (readSize > 0);

            try {
                //获取视频时长
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                // Reads the duration from the written copy, not from the source.
                retriever.setDataSource(mPreviewTargetPath);
                // If the duration is missing or not a number, parsing throws, the scan is never
                // requested and no success message follows.
                String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                //时间毫秒
                long videoTime = Long.parseLong(time);
                //将生成的视频插入到相册
                MediaScannerConnection.scanFile(getApplicationContext(), new String[]{mPreviewTargetPath}, null,
                        new MediaScannerConnection.MediaScannerConnectionClient() {
                            @Override
                            public void onMediaScannerConnected() {

                            }

                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                // Hands off to myHandler to finish the save flow on its thread.
                                myHandler.sendEmptyMessage(1);

                            }
                        });

            } catch (Exception e) {

                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Gives the caller the error text; both streams are still closed in finally.
            return e.getLocalizedMessage();
        } finally {
            // Each stream is closed in its own try, so a failure closing one still lets the other
            // close.
            if (fin != null) {
                try {
                    fin.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (fout != null) {
                try {
                    fout.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // null means the copy went through.
        return null;
    }


    @Override
    protected void onPause() {
        super.onPause();
        // doStop may already have cleared the player after a back or save tap.
        if (mVideoView != null && mVideoView.isPlaying()) {
            imgPlay.animate().alpha(0f).start();
            mVideoView.pause();
            // Stored so onResume can seek back to it.
            playPosition = mVideoView.getCurrentPosition();
            isPlaying = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 保存时已停止播放
        if (mVideoView == null) {
            return;
        }
        // With a saved position, the player is paused before the seek so it comes back still.
        if (playPosition > 0) {
            mVideoView.pause();
        }
        // E.g. playPosition 8000 with duration 30000 seeks to 8000; -1, or a value not below the
        // duration, seeks to 1 ms.
        mVideoView.seekTo((int) ((playPosition > 0 && playPosition < duration) ? playPosition : 1));
    }

    private void play() {
        if (mVideoView.isPlaying()) {

            mVideoView.pause();
        } else {
            // A finished clip is rewound to 0 before starting again.
            if (mVideoView.getCurrentPosition() == mVideoView.getDuration()) {
                mVideoView.seekTo(0);
            }
            mVideoView.start();
        }
    }

    private void doStop() {
        if (mVideoView != null) {
            // Stops, then suspends, and drops the prepared listener so a late prepare cannot call
            // play().
            mVideoView.stopPlayback();
            mVideoView.suspend();
            mVideoView.setOnPreparedListener(null);
            // A later call, such as the one in onDestroy after a save or back, then does nothing.
            mVideoView = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers exits that did not pass through a button handler.
        doStop();

        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
    }

    @Override
    public int thisLayoutResourceId() {
        return R.layout.activity_video_relust;
    }
}
