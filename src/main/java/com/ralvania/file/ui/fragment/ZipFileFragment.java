/*
 * Lists archive files in a scrolling list by merging saved records from the LitePal database with
 * rows found through a MediaStore query, then opens an action dialog when an item is tapped.
 * Loading starts in initData, which requests storage permission and runs loadData only after both
 * permission checks pass. loadData asks getCursorByTYpe for a cursor, and that method also sets
 * dataIndex, which loadData then uses to read each path. A RefreshEvent or a rename in the dialog
 * repeats the same permission-then-load path. The EventBus registration made in initializeView is
 * undone in onDestroyView.
 */
package com.ralvania.file.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.julia.superpermission.PermissionMgr;

import com.ralvania.file.R;
import com.ralvania.file.ZipApplication;
import com.ralvania.file.custom.FileManagerView;
import com.ralvania.file.dialog.PayConfigDialog;
import com.ralvania.file.dialog.ZipFileDialog;
import com.ralvania.file.event.RefreshEvent;
import com.ralvania.file.holder.FilesDataHolder;
import com.ralvania.file.ui.UnZipSettingActivity;
import com.thl.recycleviewutils.RecycleItemCallBack;
import com.thl.recycleviewutils.RecyclerDataHolder;
import com.thl.recycleviewutils.adapter.RecyclerAdapter;
import com.thl.zipframe.base.BaseAppFragment;
import com.thl.zipframe.bean.FileBean;
import com.thl.zipframe.utils.FileScanner;
import com.thl.zipframe.utils.ShareUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.litepal.LitePal;

public class ZipFileFragment extends BaseAppFragment {
    RecyclerAdapter adapter;
    Activity mActivity;
    LinearLayout ll_no_content;
    RecyclerView recycler_view;
    /**
     * Selects the query branch in getCursorByTYpe; at 4, loadData receives the archive query built
     * from FileScanner.zipType.
     */
    int fileType = 4;
    PayConfigDialog payDialog;
    FileManagerView fileManagerView;
    /**
     * Column index of the file path in the most recent cursor from getCursorByTYpe; each branch
     * there sets it before returning.
     */
    private int dataIndex;

    @Override
    public void initializeView() {
        mActivity = getActivity();
        // EventBus throws if the same subscriber is registered twice, so the check lets
        // initializeView run again without failing.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        adapter = new RecyclerAdapter(mActivity);
        fileManagerView = rootView.findViewById(R.id.fmv_file);
        fileManagerView.setVisibility(View.GONE);
        ll_no_content = rootView.findViewById(R.id.ll_no_content);
        recycler_view = rootView.findViewById(R.id.recycler_view);
        recycler_view.setLayoutManager(new LinearLayoutManager(mActivity));
        recycler_view.setAdapter(adapter);
    }

    @Override
    public int thisLayoutResourceId() {
        return R.layout.activity_menu_list;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RefreshEvent event) {
        // Only events flagged for the unzip list reload this screen; other RefreshEvents are
        // ignored here.
        if (event.isRefrshUnZip()) {
            initData();
        }
    }

    @Override
    public void initData() {
        // Loading depends on two permission gates in sequence: the system storage grant first,
        // then ZipApplication.checkPermission, and only its callback calls loadData.
        PermissionMgr.permission("STORAGE", Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                .setDesc("存储权限：用于访问本机存储的图片、视频和文件。\n")
                .setActivity(getActivity())
                .callback(new PermissionMgr.SimpleCallback() {
                    @Override
                    public void onGranted() {
                        ZipApplication.checkPermission(ZipFileFragment.this.getActivity(), new ZipApplication.PermissionListener() {
                            @Override
                            public void onPermissionGranted() {
                                loadData();
                            }
                        });
                    }

                    @Override
                    public void onDenied() {
                        // On denial nothing is loaded, so the list keeps whatever it showed
                        // before.
                        Toast.makeText(getActivity(), "手动授权未成功", Toast.LENGTH_SHORT).show();
                    }
                }).request();
    }

    private void loadData() {
        loadingView.showLoading("正在扫描本地文件..");
        // The Runnable is posted to the view, so it runs later on the main thread; the loading
        // indicator is already up, and the adapter and empty view are updated on the UI thread.
        recycler_view.post(new Runnable() {
            @Override
            public void run() {
                //加载数据库的压缩包
                List<RecyclerDataHolder> fileBeans = new ArrayList<>();
                // Records saved with fileType 4 come first in the list, in the order LitePal
                // returns them.
                List<FileBean> userTables = LitePal.where("fileType =? ", "4").find(FileBean.class);
                for (FileBean fileBean : userTables) {
                    //去掉那些不存在的文件
                    File file = new File(fileBean.getFilePath());
                    // Saved records whose path no longer exists on disk are dropped here rather
                    // than deleted from the database.
                    if (file.exists()) {
                        RecyclerDataHolder<FileBean> fileBeanData = new FilesDataHolder(fileBean, false);
                        fileBeanData.setItemCallBack(new RecycleItemCallBack<FileBean>() {
                            @Override
                            public void onItemClick(int position, FileBean data, int id) {
                                // Taps on the selection icon are ignored, so only taps on the rest
                                // of the row open the file or the dialog.
                                if (id == R.id.iv_select_status) {
                                    return;
                                }
                                // Archives (type 4) get the extract/rename dialog; any other type
                                // is handed to ShareUtil to open with an outside app.
                                if (data.getFileType() == 4) {
                                    showDialog(data);
                                } else {
                                    ShareUtil.openFile(mActivity, data.getFilePath());
                                }
                            }
                        });
                        fileBeans.add(fileBeanData);
                    }
                }
                // getCursorByTYpe also sets dataIndex, so it must run before any
                // cursor.getString(dataIndex) below.
                Cursor cursor = getCursorByTYpe(fileType);
                if (cursor != null) {
                    //从最后一条开始倒序遍历
                    cursor.moveToPosition(cursor.getCount());
                    try {
                        while (cursor.moveToPrevious()) {
                            String path = cursor.getString(dataIndex);
                            FileBean fileBean = FileScanner.newFileBean(path);
                            // Entries that FileScanner reports as 0 bytes are skipped, so empty
                            // files never reach the list.
                            if (fileBean.getFileSize() == 0) {
                                continue;
                            }
                            RecyclerDataHolder<FileBean> fileBeanData = new FilesDataHolder(fileBean, false);
                            fileBeanData.setItemCallBack(new RecycleItemCallBack<FileBean>() {
                                @Override
                                public void onItemClick(int position, FileBean data, int id) {
                                    if (id == R.id.iv_select_status) {
                                        return;
                                    }
                                    if (data.getFileType() == 4) {
                                        showDialog(data);
                                    } else {
                                        ShareUtil.openFile(mActivity, data.getFilePath());
                                    }
                                }
                            });
                            fileBeans.add(fileBeanData);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        cursor.close();
                    }
                }
                // The empty placeholder shows only when neither the database nor the MediaStore
                // scan produced a row.
                ll_no_content.setVisibility(fileBeans.isEmpty() ? View.VISIBLE : View.GONE);
                adapter.setDataHolders(fileBeans);
                loadingView.hideLoading();
            }
        });
    }

    private void showDialog(final FileBean data) {
        ZipFileDialog dialog = new ZipFileDialog(getActivity(), data, new ZipFileDialog.OnZipFileListener() {
            @Override
            public void onUnZip() {
                // Extraction first goes through PayConfigDialog; UnZipSettingActivity opens only
                // from its onPassValidation callback.
                payDialog = new PayConfigDialog(mActivity);
                payDialog.setListener(new PayConfigDialog.PayDialogListener() {

                    @Override
                    public void onPassValidation() {
                        //解压缩。
                        UnZipSettingActivity.openActivity(mActivity, data);
                    }
                }).show();

            }

            @Override
            public void onReNameRefresh() {
                // After a rename the whole list reloads through the permission path, so the new
                // name is read back from the database and MediaStore.
                initData();
            }
        });
        dialog.show();
    }


    /**
     * Builds a MediaStore selection with one "?" per argument for the given category, runs it, and
     * sets dataIndex to the DATA (path) column of the result. Branches 0 to 4 cover images,
     * documents, video, audio and archives; anything else builds the combined query.
     */
    public Cursor getCursorByTYpe(int fileType) {
        //动态组拼查询语句
        Cursor cursor = null;
        StringBuffer stringBuffer = new StringBuffer();
        int index = 0;
        if (fileType == 0) {
            String arg[] = new String[FileScanner.imgType.size()];
            for (index = 0; index < FileScanner.imgType.size(); index++) {
                // The last entry gets no trailing "or", so for a list of two types the selection
                // reads "mime_type=? or mime_type=? ".
                if (index == FileScanner.imgType.size() - 1) {
                    stringBuffer.append("mime_type=? ");
                } else {
                    stringBuffer.append("mime_type=? or ");
                }
                arg[index] = "image/" + FileScanner.imgType.get(index);
            }
            cursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    null, stringBuffer.toString(), arg, MediaStore.Files.FileColumns.DATE_MODIFIED);
            dataIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
            return cursor;
        } else if (fileType == 1) {
            String arg[] = new String[2];
            // Documents are matched with two LIKE patterns, so any MIME type containing
            // "application" or "text" matches, ordered by DATE_ADDED instead of DATE_MODIFIED.
            stringBuffer.append("mime_type like ? or ").append("mime_type like ? ");
            arg[0] = "%application%";
            arg[1] = "%text%";
            cursor = getActivity().getContentResolver().query(MediaStore.Files.getContentUri("external"), null, stringBuffer.toString(), arg, MediaStore.Files.FileColumns.DATE_ADDED);
            dataIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
            return cursor;
        } else if (fileType == 2) {
            String arg[] = new String[FileScanner.videoType.size()];
            for (index = 0; index < FileScanner.videoType.size(); index++) {
                if (index == FileScanner.videoType.size() - 1) {
                    stringBuffer.append("mime_type=? ");
                } else {
                    stringBuffer.append("mime_type=? or ");
                }
                arg[index] = "video/" + FileScanner.videoType.get(index);
            }
            cursor = getActivity().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    null, stringBuffer.toString(), arg, MediaStore.Files.FileColumns.DATE_MODIFIED);
            dataIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
            return cursor;
        } else if (fileType == 3) {
            String arg[] = new String[FileScanner.voiceType.size()];
            for (index = 0; index < FileScanner.voiceType.size(); index++) {
                if (index == FileScanner.voiceType.size() - 1) {
                    stringBuffer.append("mime_type=? ");
                } else {
                    stringBuffer.append("mime_type=? or ");
                }
                arg[index] = "audio/" + FileScanner.voiceType.get(index);
            }
            cursor = getActivity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    null, null, null, MediaStore.Files.FileColumns.DATE_MODIFIED);
            dataIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
            return cursor;
        } else if (fileType == 4) {
            String arg[] = new String[FileScanner.zipType.size()];
            for (index = 0; index < FileScanner.zipType.size(); index++) {
                if (index == FileScanner.zipType.size() - 1) {
                    // Each argument pairs the "application/" prefix with one zipType entry, so the
                    // arg array and the "?" placeholders stay the same length.
                    stringBuffer.append("mime_type =? ");
                } else {
                    stringBuffer.append("mime_type = ? or ");
                }
                arg[index] = "application/" + FileScanner.zipType.get(index);
            }
            cursor = getActivity().getContentResolver().query(MediaStore.Files.getContentUri("external"), null, stringBuffer.toString(), arg, MediaStore.Files.FileColumns.DATE_MODIFIED);
            dataIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
            return cursor;
        } else {
            // One slot per placeholder: three fixed arguments (the date bound and two LIKE
            // patterns) plus one per image, video, audio and zip type.
            String arg[] = new String[FileScanner.imgType.size() + 3 + FileScanner.videoType.size() + FileScanner.voiceType.size() + FileScanner.zipType.size()];
            stringBuffer.append("date_added >?");
            // The date_added bound of "0" takes the first argument slot, before the LIKE patterns
            // in slots 1 and 2.
            arg[0] = "0";
            stringBuffer.append("and ( mime_type like ? or ");
            stringBuffer.append("mime_type like ? or ");
            arg[1] = "%application%";
            arg[2] = "%text%";
            for (index = 0; index < FileScanner.imgType.size(); index++) {
                stringBuffer.append("mime_type=? or ");
                arg[3 + index] = "image/" + FileScanner.imgType.get(index);
            }

            for (index = 0; index < FileScanner.videoType.size(); index++) {
                stringBuffer.append("mime_type=? or ");
                // Video arguments start after the image ones, at 3 + imgType.size(); with 4 image
                // types the first video type goes to arg[7].
                arg[3 + index + FileScanner.imgType.size()] = "video/" + FileScanner.videoType.get(index);
            }

            for (index = 0; index < FileScanner.voiceType.size(); index++) {
                stringBuffer.append("mime_type=? or ");
                // Audio arguments are offset past both the image and video blocks, keeping every
                // slot matched to its placeholder.
                arg[3 + index + FileScanner.imgType.size() + FileScanner.videoType.size()] = "audio/" + FileScanner.voiceType.get(index);
            }

            for (index = 0; index < FileScanner.zipType.size(); index++) {
                if (index == FileScanner.zipType.size() - 1) {
                    // The last zip type closes the parenthesis opened after the date condition, so
                    // all the MIME alternatives are grouped together.
                    stringBuffer.append("mime_type =? )");
                } else {
                    stringBuffer.append("mime_type = ? or ");
                }
                arg[3 + index + FileScanner.imgType.size() + FileScanner.videoType.size() + FileScanner.voiceType.size()] = "application/" + FileScanner.zipType.get(index);
            }

            cursor = getActivity().getContentResolver().query(MediaStore.Files.getContentUri("external"), null, stringBuffer.toString(), arg, MediaStore.Files.FileColumns.DATE_ADDED);
            dataIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
            return cursor;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering here pairs with the registration in initializeView, so events stop
        // reaching this fragment once its views are destroyed.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

}
