/*
 * Lists audio files found on storage and lets the user play, delete, share, favourite or open each
 * one for cutting. Storage permission decides which of three views is shown: a permission prompt,
 * an empty placeholder or the list. prepareData fills the list, creates the single AudioPlayer and
 * builds the adapter with its callbacks on first use only, and later loads reuse these objects and
 * refill the list in place. Deletes and favourite toggles post a message to mHandler, whose
 * callback reloads the list, and a RefreshEvent from EventBus also reloads it.
 */
package com.ralvania.file.ui.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.julia.superpermission.PermissionMgr;

import com.ralvania.file.R;
import com.ralvania.file.ZipApplication;
import com.ralvania.file.audio.AudioCutActivity;
import com.ralvania.file.audio.AudioItemAdapter;
import com.ralvania.file.audio.bean.Audio;
import com.ralvania.file.audio.util.FileUtils;
import com.ralvania.file.audio.widget.AudioPlayer;
import com.ralvania.file.audio.widget.SingleMediaScanner;
import com.ralvania.file.dialog.CommonDialog;
import com.ralvania.file.event.RefreshEvent;
import com.thl.zipframe.base.BaseAppFragment;
import com.thl.zipframe.bean.AudioLoveModel;
import com.thl.zipframe.utils.ShareUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.litepal.LitePal;

public class AudioFragment extends BaseAppFragment {
    private static final String TAG = "AudioFragment";
    private AudioItemAdapter mAdapter;
    /**
     * Shared by the adapter and every callback. It is cleared and refilled in place and never
     * replaced, so the adapter keeps seeing the same list object.
     */
    private List<Audio> mAudioList;
    private AudioPlayer mAudioPlayer;
    RecyclerView mRecyclerView;
    /**
     * Holds the row last tapped for playback and decides whether a tap starts, switches or toggles
     * playback.
     */
    private Audio mCacheAudio;
    LinearLayout mLlEmpty;

    private static final int CUT_FINISH_EVENT = -10;
    private static final int CUT_FINISH_LOVE = -11;
    /**
     * Handles the messages posted by the delete and favourite paths. Returning false lets the
     * Handler go on to its own handleMessage.
     */
    private Handler mHandler = new Handler(message -> {
        switch (message.what) {
            case CUT_FINISH_EVENT:
                Toast.makeText(getActivity(), "删除成功", Toast.LENGTH_SHORT).show();
                doRefresh();
                break;
            case CUT_FINISH_LOVE:
                doRefresh();
                break;
        }
        return false;
    });
    LinearLayout ll_getpermission;

    @Override
    public void initializeView() {
        // The isRegistered check avoids a duplicate registration, which EventBus rejects with an
        // exception.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
        mRecyclerView = rootView.findViewById(R.id.recyclerview);
        mLlEmpty = rootView.findViewById(R.id.ll_empty);
        ll_getpermission = rootView.findViewById(R.id.ll_getpermission);
        ll_getpermission.setOnClickListener(view -> {
            PermissionMgr.permission("STORAGE",
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE)
                    .setDesc("存储权限：用于访问本机存储的图片、视频和文件。\n")
                    .setActivity(getActivity())
                    .callback(new PermissionMgr.SimpleCallback() {
                        @Override
                        public void onGranted() {
                            // After the runtime grant, the application-level check still runs, and
                            // only its granted callback hides the prompt and loads the list.
                            ZipApplication.checkPermission(getActivity(), new ZipApplication.PermissionListener() {
                                @Override
                                public void onPermissionGranted() {
                                    ll_getpermission.setVisibility(View.GONE);
                                    mLlEmpty.setVisibility(View.VISIBLE);
                                    mRecyclerView.setVisibility(View.GONE);
                                    showAudio();
                                }
                            });
                        }

                        @Override
                        public void onDenied() {
                            Toast.makeText(getActivity(), "手动授权未成功", Toast.LENGTH_SHORT).show();
                        }
                    })
                    .request();
        });
    }

    @Override
    public void initData() {
        super.initData();
        // If either the read or the write permission is missing, only the permission prompt is
        // shown. With both granted, the empty placeholder shows first, and showAudio swaps in the
        // list if files are found.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            mRecyclerView.setVisibility(View.GONE);
            mLlEmpty.setVisibility(View.GONE);
            ll_getpermission.setVisibility(View.VISIBLE);
        } else {
            ll_getpermission.setVisibility(View.GONE);
            mLlEmpty.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
            showAudio();
        }
    }

    @Override
    public int thisLayoutResourceId() {
        return R.layout.fragment_audio;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player is stopped and released here, so it must not be used after the fragment is
        // destroyed.
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
        if (mAudioPlayer != null) {
            mAudioPlayer.stop();
            mAudioPlayer.release();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RefreshEvent event) {
        // Only events flagged for audio reload the list, and other RefreshEvents are ignored.
        if (event.isRefrshAideo()) {
            showAudio();
        }
    }

    final void showAudio() {
        //音频列表展示
        prepareData();
        // prepareData always leaves an adapter in place, so this branch re-attaches a new layout
        // manager and the same adapter on every call.
        if (mAdapter != null) {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            mRecyclerView.setAdapter(mAdapter);
            showView();
        }

    }

    private void prepareData() {
        // Creates the list and the player only once, then replaces the list's contents with a
        // fresh scan.
        if (mAudioList == null) mAudioList = new ArrayList<Audio>();
        if (mAudioPlayer == null) mAudioPlayer = new AudioPlayer();
        mAudioList.clear();
        mAudioList.addAll(FileUtils.getAudioInfoPath(getActivity(), ""));

        // The callbacks are wired only when the adapter is first built, and each one reads its row
        // from mAudioList by position at call time.
        if (mAdapter == null) {
            mAdapter = new AudioItemAdapter(R.layout.fragment_audio_item,
                    mAudioList, new AudioItemAdapter.AudioListener() {
                @Override
                public void doPlay(int position) {
                    // 播放音频
                    Audio audio = mAudioList.get(position);
                    // Take rows A and B. A first tap on A marks A as playing. A later tap on B
                    // unmarks A and marks B. Another tap on B turns B off, and a further tap turns
                    // it back on.
                    if (mCacheAudio == null) {
                        mCacheAudio = audio;
                        audio.setPlaying(true);
                    } else if (mCacheAudio != audio) {
                        mCacheAudio.setPlaying(false);
                        mCacheAudio = audio;
                        mCacheAudio.setPlaying(true);
                    } else {
                        if (mCacheAudio.isPlaying()) {
                            mCacheAudio.setPlaying(false);
                        } else {
                            mCacheAudio.setPlaying(true);
                        }
                    }

                    mAdapter.notifyDataSetChanged();

                    // Playback follows the flag just set, so turning a row off stops the player
                    // instead of starting it.
                    if (mCacheAudio.isPlaying()){
                        mAudioPlayer.listPlay(mAudioList.get(position).getUrl());
                    }else {
                        mAudioPlayer.stop();
                    }
                    // The completion listener is replaced on each tap and captures this position,
                    // so when a track ends only that row's flag is cleared.
                    mAudioPlayer.setOnCompletionListener(player -> {
                        mAudioList.get(position).setPlaying(false);
                        mAdapter.notifyDataSetChanged();
                    });
                }

                @Override
                public void doDelete(int position) {
                    // Each of these actions first stops playback and clears the playing flag of
                    // the cached row.
                    stopPlay();
                    String url = mAudioList.get(position).getUrl();
                    deleteFile(url);
                }

                @Override
                public void doshare(int position) {
                    stopPlay();
                    String url = mAudioList.get(position).getUrl();
                    ShareUtil.shareFile(getActivity(), new File(url));
                }

                @Override
                public void doLove(int position) {
                    stopPlay();
                    Audio audio = mAudioList.get(position);
                    // A value of 1 removes every stored favourite row with this URL, and any other
                    // value saves a new one.
                    if (audio.isLove()==1){
                        LitePal.deleteAll(AudioLoveModel.class, "url = ?", audio.getUrl());
                        Toast.makeText(getActivity(),"取消收藏成功",Toast.LENGTH_SHORT).show();
                    }else {
                        AudioLoveModel model = new AudioLoveModel(audio.getUrl());
                        model.save();
                        Toast.makeText(getActivity(),"收藏成功",Toast.LENGTH_SHORT).show();
                    }
                    // The reload goes through mHandler, whose CUT_FINISH_LOVE case calls
                    // doRefresh.
                    Message message = Message.obtain();
                    message.what = CUT_FINISH_LOVE;
                    mHandler.sendMessage(message);
                }
            });
            //列表点击
            mAdapter.setOnItemClickListener((adapter, view, position) -> {
                stopPlay();
                Intent intent = new Intent(getActivity(), AudioCutActivity.class);
                intent.putExtra("path", mAudioList.get(position).getUrl());
                startActivity(intent);
            });
            showView();
        }
    }

    private void stopPlay() {
        if (mAudioPlayer != null) {
            mAudioPlayer.stop();
            if (mCacheAudio != null && mAdapter != null) {
                mCacheAudio.setPlaying(false);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    private void showView() {
        // A null or empty list shows the placeholder in place of the list.
        if (mAudioList != null && mAudioList.size() > 0) {
            mRecyclerView.setVisibility(View.VISIBLE);
            mLlEmpty.setVisibility(View.GONE);
        } else {
            mRecyclerView.setVisibility(View.GONE);
            mLlEmpty.setVisibility(View.VISIBLE);
        }
    }

    private void deleteFile(String path) {
        new CommonDialog(getActivity(), "确定要删除当前音频吗？", new CommonDialog.CommonListener() {
            @Override
            public void doSure() {
                try {
                    // Failure is reported only when delete returns false and the file still
                    // exists, so a file that was already gone counts as deleted.
                    if (!new File(path).delete() && new File(path).exists()) {
                        Toast.makeText(getActivity(), "删除失败，请稍后重试", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // When the media scanner callback fires, a CUT_FINISH_EVENT message is posted,
                    // and the handler then shows the success toast and reloads the list.
                    new SingleMediaScanner(getActivity(), path, () -> {
                        Message message = Message.obtain();
                        message.what = CUT_FINISH_EVENT;
                        mHandler.sendMessage(message);
                    });
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "删除失败，请稍后重试", Toast.LENGTH_SHORT).show();
                }
            }
        }).show();
    }

    private void doRefresh() {
        // prepareData creates the list and the adapter in the same call, so a non-null list means
        // the adapter exists. Before the first load this method does nothing.
        if (mAudioList != null) {
            mAudioList.clear();
            mAudioList.addAll(FileUtils.getAudioInfoPath(getActivity(), ""));
            mAdapter.notifyDataSetChanged();
            showView();
        }
    }

}
