/*
 * Shows the favourite videos in a two-column grid. A background thread loads every local video
 * through MediaUtils, a main-thread Handler receives the list, and getLocalMedia keeps only
 * entries whose isLove is nonzero before binding them. Storage permission gates the whole flow:
 * without it the permission panel is shown, and tapping it requests access and loads on success.
 * Deleting, unfavouriting and a RefreshEvent all end in doRefresh, which empties the adapter and
 * starts another background load.
 */
package com.ralvania.file.ui.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.julia.superpermission.PermissionMgr;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.ralvania.file.R;
import com.ralvania.file.ZipApplication;
import com.ralvania.file.audio.widget.SingleMediaScanner;
import com.ralvania.file.dialog.CommonDialog;
import com.ralvania.file.event.RefreshEvent;
import com.ralvania.file.video.PlayActivity;
import com.ralvania.file.video.adapter.MediaCollectAdapter;
import com.ralvania.file.video.bean.MediaFile;
import com.ralvania.file.video.util.MediaUtils;
import com.thl.zipframe.base.BaseAppFragment;
import com.thl.zipframe.bean.VideoLoveModel;
import com.thl.zipframe.utils.ShareUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.litepal.LitePal;

public class VedioCollectFragment extends BaseAppFragment {

    private Context mContext;

    RecyclerView mRecyclerView;

    /**
     * This panel is shown by initData while either storage permission is denied, and hidden once a
     * grant goes through.
     */
    LinearLayout ll_getpermission;

    LinearLayout mLlEmpty;
    private MediaCollectAdapter adapter;
    private List<MediaFile> mediaLists;
    private static final String TAG = "VideoFragment";

    /**
     * Passed to MediaUtils.getLocalMedia on every load, so each load asks the loader for this
     * media type.
     */
    private MediaUtils.EMediaType mediaType = MediaUtils.EMediaType.EVideo;

    public VedioCollectFragment() {

    }


    @Override
    public void initializeView() {
        mContext = getActivity();
        mediaLists = new ArrayList<MediaFile>();
        // The guard keeps a second initializeView call from registering twice, which EventBus
        // rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            org.greenrobot.eventbus.EventBus.getDefault().register(this);
        }
        mRecyclerView = rootView.findViewById(R.id.recyclerview);
        mLlEmpty = rootView.findViewById(R.id.ll_empty);
        ll_getpermission = rootView.findViewById(R.id.ll_getpermission);
        ll_getpermission.setOnClickListener(view ->
                PermissionMgr.permission("STORAGE",
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                        .setDesc("存储权限：用于访问本机存储的图片、视频和文件。\n")
                        .setActivity(getActivity())
                        .callback(new PermissionMgr.SimpleCallback() {
                            @Override
                            public void onGranted() {
                                ZipApplication.checkPermission(getActivity(), new ZipApplication.PermissionListener() {
                                    @Override
                                    public void onPermissionGranted() {
                                        // After a grant the empty view stays up until the
                                        // background load arrives and getLocalMedia sets the final
                                        // visibility.
                                        ll_getpermission.setVisibility(View.GONE);
                                        mLlEmpty.setVisibility(View.VISIBLE);
                                        mRecyclerView.setVisibility(View.GONE);
                                        showVideo(true);
                                    }
                                });
                            }

                            @Override
                            public void onDenied() {
                                Toast.makeText(getActivity(), "手动授权未成功", Toast.LENGTH_SHORT).show();
                            }
                        }).request());

    }


    // 子线程操作UI --Handle
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A load or media scan can end after the fragment has left its screen; nothing is
            // shown then.
            if (!isAdded()) {
                return;
            }
            // Message 1 carries the List<MediaFile> loaded by showVideo's thread, message 2
            // follows a finished delete scan, and message 3 follows a favourite toggle. Messages 2
            // and 3 reload the list rather than edit it in place.
            switch (msg.what) {
                case 1:
                    mediaLists = (List<MediaFile>) msg.obj;
                    getLocalMedia();  //获取本地视频
                    break;
                case 2://删除
                    Toast.makeText(getActivity(), "删除成功", Toast.LENGTH_SHORT).show();
                    doRefresh();
                    break;
                case 3: //收藏
                    doRefresh();
                    break;
            }
        }
    };


    @Override
    public void initData() {
        super.initData();
        // Access counts as present only when neither check returns PERMISSION_DENIED, so both
        // storage permissions are required before anything loads.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED
                && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED) {
            ll_getpermission.setVisibility(View.GONE);
            showVideo(true);
        } else {
            mRecyclerView.setVisibility(View.GONE);
            mLlEmpty.setVisibility(View.GONE);
            ll_getpermission.setVisibility(View.VISIBLE);
        }
    }

    /**
     * isDialog only decides whether the loading overlay appears; getLocalMedia hides it on every
     * load, and silent refreshes from doRefresh pass false. The list is gathered off the main
     * thread and posted back as message 1.
     */
    final void showVideo(boolean isDialog) {
        if (isDialog) {
            loadingView.showLoading("数据加载中...");
        }
        new Thread() {
            public void run() {
                //实现耗时操作代码
                List<MediaFile> list = MediaUtils.getLocalMedia(mContext, mediaType);
                myHandler.obtainMessage(1, list).sendToTarget();  //执行结束后，通知UI
            }
        }.start();
    }

    @Override
    public int thisLayoutResourceId() {
        return R.layout.fragment_video_collect;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        v.getId();
    }

    private void getLocalMedia() {
        // Visibility is decided before filtering, so a list with only non-favourites first shows
        // the recycler; the size checks after filtering turn the empty view back on.
        if (mediaLists != null && mediaLists.size() > 0) {
            mRecyclerView.setVisibility(View.VISIBLE);
            mLlEmpty.setVisibility(View.GONE);
        } else {
            mLlEmpty.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        }
        // The first load creates the adapter, grid layout and click handlers around the filtered
        // list. Later loads reuse the adapter and only append the newly filtered list.
        if (adapter == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Collection.removeIf needs API 24, so this filter runs only on N and later. For
                // example, a load of five videos with two favourites leaves two items.
                mediaLists.removeIf(o -> o.isLove() == 0);
            }
            if (mediaLists.size() == 0) {
                mLlEmpty.setVisibility(View.VISIBLE);
            }
            /**初始化视频类列表*/
            adapter = new MediaCollectAdapter(mContext, R.layout.fragment_media_item, mediaLists,
                    new MediaCollectAdapter.MediaFileListener() {
                        @Override
                        public void doDelete(int pos) {
                            // Positions from the adapter are looked up in mediaLists as it stands
                            // when the callback runs.
                            String filePath = mediaLists.get(pos).getPath();
                            deleteFile(filePath);
                        }

                        @Override
                        public void doshare(int pos) {
                            String path = mediaLists.get(pos).getPath();
                            ShareUtil.shareFile(getActivity(), new File(path));

                        }

                        @Override
                        public void doLove(int pos) {
                            MediaFile mediaFile = mediaLists.get(pos);
                            // Unfavouriting deletes every VideoLoveModel row whose url equals this
                            // path, and favouriting saves a new row for it. Message 3 then
                            // triggers a full reload, in which an unfavourited item is filtered
                            // out.
                            if (mediaFile.isLove() == 1) {
                                LitePal.deleteAll(VideoLoveModel.class, "url = ?", mediaFile.getPath());
                                mediaFile.setLove(0);
                                Toast.makeText(getActivity(), "取消收藏成功", Toast.LENGTH_SHORT).show();
                                adapter.notifyDataSetChanged();
                            } else {
                                VideoLoveModel videoLoveModel = new VideoLoveModel(mediaFile.getPath());
                                videoLoveModel.save();
                                adapter.notifyDataSetChanged();
                            }
                            myHandler.sendEmptyMessage(3);
                        }
                    });
            mRecyclerView.setLayoutManager(new GridLayoutManager(mContext, 2));
            mRecyclerView.setFocusable(false);
            mRecyclerView.setAdapter(adapter);
            adapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
                    // The tapped position is read from mediaLists, and the whole MediaFile is
                    // handed to PlayActivity as the "bean" extra.
                    Intent intent = new Intent(mContext, PlayActivity.class);
                    intent.putExtra("bean", mediaLists.get(position)); // 列表中对应对象
                    startActivity(intent);
                }
            });
        } else {
            // The index steps back after each removal so the element shifted into slot i is still
            // checked. With isLove values [0,0,1], i stays at 0 through two removals and only the
            // favourite is kept.
            for (int i = 0; i < mediaLists.size(); i++) {
                if(mediaLists.get(i).isLove()==0){
                    mediaLists.remove(i);
                    i--;
                }
            }
            if (mediaLists.size() == 0) {
                mLlEmpty.setVisibility(View.VISIBLE);
            }
            // When this load came through doRefresh, the adapter was emptied beforehand, so
            // appending leaves just the new favourites.
            adapter.addMediaFiles(mediaLists);
        }
        loadingView.hideLoading();
    }

    /**
     * Shown items are cleared at once, then the list reloads in the background without the loading
     * overlay.
     */
    private void doRefresh() {
        if (adapter != null) {
            adapter.clearAllMediaFiles();
        }
        showVideo(false);
    }

    /**
     * The delete runs only after the user confirms in CommonDialog. It is reported as failed when
     * delete returns false and the file still exists, so a file that is already gone counts as
     * deleted. Message 2 is sent only when the scanner's callback fires.
     */
    private void deleteFile(String path) {
        new CommonDialog(getActivity(), "确定要删除当前视频吗？", new CommonDialog.CommonListener() {
            @Override
            public void doSure() {
                try {
                    // 确定当前视频文件是否添加到了系统媒体库，
                    // 同步系统媒体库中，确保刷新视频列表时已被删除
                    if (!new File(path).delete() && new File(path).exists()) {
                        Toast.makeText(getActivity(), "删除失败，请稍后重试", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    new SingleMediaScanner(getActivity(), path, () -> {
                        myHandler.sendEmptyMessage(2);
                    });
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "删除失败，请稍后重试", Toast.LENGTH_SHORT).show();
                }
            }
        }).show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RefreshEvent event) {
        // Only events flagged for video refresh reload this grid.
        if (event.isRefrshVideo()) {
            doRefresh();
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering pairs with the registration in initializeView, so the bus stops calling
        // onEvent on a destroyed fragment.
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this))
            org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

}
