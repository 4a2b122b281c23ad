/*
 * Shows one category of local files, picked by an integer extra, as a checkable list. The list
 * combines saved FileBean records from the LitePal database with rows read from the MediaStore.
 * initData clears the storage permissions through PermissionMgr and then ZipApplication before
 * loadData rebuilds every row holder. getCursorByTYpe supplies the MediaStore cursor and leaves
 * its path column in the shared dataIndex field. Edit mode lives in isEditing and selectAll and
 * drives the title bar, the cancel button and the FileManagerView panel; each mode switch is
 * followed by a full reload because every holder takes isEditing when it is built.
 */
package com.ralvania.file.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.julia.superpermission.PermissionMgr;

import com.ralvania.file.R;
import com.ralvania.file.ZipApplication;
import com.ralvania.file.custom.FileManagerView;
import com.ralvania.file.dialog.FileMenuDialog;
import com.ralvania.file.dialog.PayConfigDialog;
import com.ralvania.file.event.RefreshEvent;
import com.ralvania.file.holder.FilesDataHolder;
import com.thl.framework.statusbar.StatusBarDefaultUtils;
import com.thl.recycleviewutils.RecycleItemCallBack;
import com.thl.recycleviewutils.RecyclerDataHolder;
import com.thl.recycleviewutils.adapter.RecyclerCheckAdapter;
import com.thl.zipframe.base.BaseAppActivity;
import com.thl.zipframe.bean.FileBean;
import com.thl.zipframe.utils.FileScanner;
import com.thl.zipframe.utils.ShareUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.litepal.LitePal;

public class FilesSingleActivity extends BaseAppActivity {

    /**
     * Column index of the file path in the cursor most recently returned by getCursorByTYpe. It is
     * written there and read back in loadData, so it only fits the cursor from the same reload.
     */
    private int dataIndex;
    RecyclerView recycler_view;
    FileManagerView fileManagerView;
    /**
     * Title bar text chosen in initParams from fileType; it is passed again every time the title
     * bar is redrawn for an edit-state change.
     */
    String title;

    Activity mActivity;
    TextView pub_title_menu_cancel;
    LinearLayout ll_no_content;

    //是否编辑状态
    boolean isEditing;
    int fileType; //0 图片 1 文档  2 视频 3音乐 4 压缩包
    RecyclerCheckAdapter adapter;
    PayConfigDialog payDialog;
    /**
     * Tracks whether the whole adapter was last selected or cleared through the title menu. It is
     * not updated when single rows are toggled through clickPosition.
     */
    boolean selectAll;
    FileMenuDialog fileMenuDialog;

    /**
     * The type goes under "key_common" and is read back in initParams as fileType. isEdit goes
     * under "key_bundle" and decides whether the screen opens already in edit mode.
     */
    public static void openActivity(Context context, int type, boolean isEdit) {
        Intent intent = new Intent(context, FilesSingleActivity.class);
        intent.putExtra("key_common", type);
        intent.putExtra("key_bundle", isEdit);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // The title menu has two jobs. Outside edit mode it turns editing on and reloads, so the
        // rows are rebuilt with the edit flag. Inside edit mode it flips select-all and relabels
        // itself to match.
        if (v.getId() == R.id.pub_title_menu) {
            if (!isEditing) {
                isEditing = true;
                onEditStatusChange();
                initData();
            } else {
                selectAll = !selectAll;
                if (selectAll) {
                    adapter.selectAll();
                } else {
                    adapter.clearAll();
                }
                super.initPubTitleBar(title, true, selectAll ? "取消全选" : "全选");
            }
        } else if (v.getId() == R.id.pub_title_menu_cancel) {
            // Cancel leaves edit mode and clears selectAll, so the next entry starts on the "全选"
            // label. It then reloads so the rows lose their edit flag.
            isEditing = false;
            selectAll = false;
            onEditStatusChange();
            initData();
        }
    }

    @Override
    public void initializeView() {
        StatusBarDefaultUtils.newInstance(this).setTextBlack(true);
        mActivity = this;
        pub_title_menu_cancel = findViewById(R.id.pub_title_menu_cancel);
        pub_title_menu_cancel.setOnClickListener(this);
        fileManagerView = findViewById(R.id.fmv_file);
        recycler_view = findViewById(R.id.recycler_view);
        ll_no_content = findViewById(R.id.ll_no_content);
        recycler_view.setLayoutManager(new LinearLayoutManager(this));
        // The checked state lives in this adapter; getSelectData, clickPosition, selectAll and
        // clearAll all go through it.
        adapter = new RecyclerCheckAdapter(this);
        recycler_view.setAdapter(adapter);

        fileManagerView.setActivity(mActivity);
        fileManagerView.setListener(new FileManagerView.OnFileManagerListener() {
            @Override
            public ArrayList<FileBean> getFileBeanList() {
                // The panel acts on whatever rows are checked at the moment it asks; the cast
                // expects the adapter to hand back an ArrayList.
                return (ArrayList<FileBean>) adapter.getSelectData();
            }

            @Override
            public void onZip(ArrayList<FileBean> fileBeans) {
                // Zipping is gated by PayConfigDialog: ZipSettingActivity opens only when
                // onPassValidation fires, and it receives the list captured when onZip was called.
                payDialog = new PayConfigDialog(mActivity);
                payDialog.setListener(new PayConfigDialog.PayDialogListener() {
                    @Override
                    public void onPassValidation() {
                        ZipSettingActivity.openActivity(mActivity, fileBeans);
                    }
                }).show();
            }

            @Override
            public void onShowMenu(FileBean fileBean) {
                fileMenuDialog.setFileBean(fileBean);
                fileMenuDialog.show();
            }

            @Override
            public void onRefresh() {
                initData();
            }
        });

        // Created after the panel listener is registered, which works because onShowMenu reads
        // fileMenuDialog only when the user acts later. A confirmed menu action reloads the list.
        fileMenuDialog = new FileMenuDialog(mActivity);
        fileMenuDialog.setListener(new FileMenuDialog.OnFileMenuListener() {
            @Override
            public void onConfirm() {
                initData();
            }
        });
    }

    /**
     * Redraws the title bar, the cancel button and the panel for the current isEditing value
     * without touching the rows. Callers follow it with initData so the holders pick up the new
     * flag.
     */
    public void onEditStatusChange() {
        if (isEditing) {
            super.initPubTitleBar(title, true, selectAll ? "取消全选" : "全选");
            pub_title_menu_cancel.setVisibility(View.VISIBLE);
        } else {
            super.initPubTitleBar(title, true, "编辑");
            pub_title_menu_cancel.setVisibility(View.GONE);
        }
        fileManagerView.setVisibility(isEditing ? View.VISIBLE : View.GONE);

    }

    @Override
    protected void initParams(Intent intent) {
        // Any code outside 0 to 4 falls through to the recent-files title. getCursorByTYpe
        // likewise sends any such value to its all-types query.
        fileType = intent.getIntExtra("key_common", 0);
        if (fileType == 0) {
            title = "图片";
        } else if (fileType == 1) {
            title = "文档";
        } else if (fileType == 2) {
            title = "视频";
        } else if (fileType == 3) {
            title = "音频";
        } else if (fileType == 4) {
            title = "压缩包";
        } else {
            title = "最近";
        }
        // onEditStatusChange uses views looked up in initializeView, so this step relies on
        // initializeView having already run.
        isEditing = intent.getBooleanExtra("key_bundle", false);
        onEditStatusChange();
    }

    @Override
    public void initData() {
        // Loading starts only after both the PermissionMgr request and
        // ZipApplication.checkPermission succeed. A denial shows a toast and leaves the current
        // list as it is.
        PermissionMgr.permission("STORAGE", Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                .setDesc("存储权限：用于访问本机存储的图片、视频和文件。\n")
                .setActivity(mActivity)
                .callback(new PermissionMgr.SimpleCallback() {
                    @Override
                    public void onGranted() {
                        //申请权限
                        ZipApplication.checkPermission(mActivity, new ZipApplication.PermissionListener() {
                            @Override
                            public void onPermissionGranted() {
                                loadData();
                            }
                        });

                    }

                    @Override
                    public void onDenied() {
                        Toast.makeText(mActivity, "手动授权未成功", Toast.LENGTH_SHORT).show();
                    }
                }).request();
    }

    private void loadData() {
        // The overlay is shown before the work is posted and hidden at the end of the runnable, so
        // it stays up for the whole scan.
        loadingView.showLoading("正在扫描本地文件..");
        // Posting moves the scan to a later pass of the main thread's queue. The database query
        // and the MediaStore read still run on the main thread.
        recycler_view.post(new Runnable() {
            @Override
            public void run() {
                List<RecyclerDataHolder> holders = new ArrayList<>();
                //从数据库中查询
                List<FileBean> fileBeans = LitePal.where("fileType =? ", fileType + "").find(FileBean.class);
                for (FileBean fileBean : fileBeans) {
                    File file = new File(fileBean.getFilePath());
                    if (file.exists()) {
                        RecyclerDataHolder<FileBean> holder = new FilesDataHolder(fileBean, isEditing);
                        holder.setItemCallBack(new RecycleItemCallBack<FileBean>() {
                            @Override
                            public void onItemClick(int position, FileBean data, int viewId) {
                                // A tap on the select icon toggles that row's check state. Any
                                // other tap opens the file, except archives with fileType 4, which
                                // must pass PayConfigDialog before UnZipSettingActivity opens.
                                if (viewId == R.id.iv_select_status) {
                                    adapter.clickPosition(position);
                                } else {
                                    if (data.getFileType() == 4) {
                                        payDialog = new PayConfigDialog(mActivity);
                                        payDialog.setListener(new PayConfigDialog.PayDialogListener() {
                                            @Override
                                            public void onPassValidation() {
                                                UnZipSettingActivity.openActivity(mActivity, data);
                                            }
                                        }).show();
                                    } else {
                                        ShareUtil.openFile(mActivity, data.getFilePath());
                                    }
                                }
                            }
                        });
                        holders.add(holder);
                    }
                }

                // MediaStore rows are appended after the database rows, so saved records come
                // first and media files follow, newest first.
                Cursor cursor = getCursorByTYpe(fileType);
                if (cursor != null) {
                    // The cursor is sorted ascending by date: starting after the last row and
                    // stepping back with moveToPrevious reads every row, newest first.
                    cursor.moveToPosition(cursor.getCount());
                    //遍历媒体库中的文件
                    while (cursor.moveToPrevious()) {
                        // dataIndex was set by getCursorByTYpe for this same cursor, which is why
                        // the cursor must come from that call.
                        String path = cursor.getString(dataIndex);
                        // FileScanner builds the bean from the path alone; beans reporting a size
                        // of 0 are dropped just below.
                        FileBean fileBean = FileScanner.newFileBean(path);
                        //去除没有大小的文件
                        if (fileBean.getFileSize() != 0L) {
                            RecyclerDataHolder<FileBean> holder = new FilesDataHolder(fileBean, isEditing);
                            holder.setItemCallBack(new RecycleItemCallBack<FileBean>() {
                                @Override
                                public void onItemClick(int position, FileBean data, int viewId) {
                                    if (viewId == R.id.iv_select_status) {
                                        adapter.clickPosition(position);
                                    } else {
                                        if (data.getFileType() == 4) {
                                            payDialog = new PayConfigDialog(mActivity);
                                            payDialog.setListener(new PayConfigDialog.PayDialogListener() {
                                                @Override
                                                public void onPassValidation() {
                                                    UnZipSettingActivity.openActivity(mActivity, data);
                                                }
                                            }).show();
                                        } else {
                                            ShareUtil.openFile(mActivity, data.getFilePath());
                                        }
                                    }
                                }
                            });
                            holders.add(holder);
                        }
                    }
                    cursor.close();
                }

                // The empty view depends on both sources together: it shows only when neither the
                // database nor the MediaStore gave a row.
                ll_no_content.setVisibility(holders.isEmpty() ? View.VISIBLE : View.GONE);
                adapter.setDataHolders(holders);
                loadingView.hideLoading();
            }
        });

    }

    /**
     * Builds a MediaStore query for one category by joining one mime_type placeholder per known
     * extension with "or". As a side effect it stores the path column in dataIndex. For example,
     * an extension list of jpg and png gives " mime_type=? or mime_type=? " with args image/jpg
     * and image/png; the last term omits "or" so the clause ends cleanly. Rows come back in
     * ascending order of the date column passed as sortOrder.
     */
    public Cursor getCursorByTYpe(int fileType) {
        Cursor cursor = null;
        StringBuffer mimeType = new StringBuffer();
        if (fileType == 0) {
            String[] args = new String[FileScanner.imgType.size()];

            for (int i = 0; i < FileScanner.imgType.size(); i++) {
                if (i == (FileScanner.imgType.size() - 1)) {
                    mimeType.append(" mime_type=? ");
                } else {
                    mimeType.append(" mime_type=? or");
                }
                args[i] = "image/" + FileScanner.imgType.get(i);
            }

            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, mimeType.toString(), args, MediaStore.Images.Media.DATE_MODIFIED);
            dataIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        } else if (fileType == 1) {
            // Documents are matched by substring, so any type containing application or text
            // qualifies. This branch sorts by DATE_ADDED rather than DATE_MODIFIED.
            mimeType.append("mime_type like ? or").append(" mime_type like ? ");
            String[] args = {"%application%", "%text%"};
            cursor = getContentResolver().query(MediaStore.Files.getContentUri("external"), null, mimeType.toString(), args, MediaStore.Files.FileColumns.DATE_ADDED);
            dataIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
        } else if (fileType == 2) {
            String[] args = new String[FileScanner.videoType.size()];

            for (int i = 0; i < FileScanner.videoType.size(); i++) {
                if (i == (FileScanner.videoType.size() - 1)) {
                    mimeType.append(" mime_type=? ");
                } else {
                    mimeType.append(" mime_type=? or");
                }
                args[i] = "video/" + FileScanner.videoType.get(i);
            }

            cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, mimeType.toString(), args, MediaStore.Images.Media.DATE_MODIFIED);
            dataIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
        } else if (fileType == 3) {
            String[] args = new String[FileScanner.voiceType.size()];

            for (int i = 0; i < FileScanner.voiceType.size(); i++) {
                if (i == (FileScanner.voiceType.size() - 1)) {
                    mimeType.append(" mime_type=? ");
                } else {
                    mimeType.append(" mime_type=? or");
                }
                args[i] = "audio/" + FileScanner.voiceType.get(i);
            }
            cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Images.Media.DATE_MODIFIED);
            dataIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
        } else if (fileType == 4) {
            String[] args = new String[FileScanner.zipType.size()];

            for (int i = 0; i < FileScanner.zipType.size(); i++) {
                if (i == (FileScanner.zipType.size() - 1)) {
                    mimeType.append(" mime_type =? ");
                } else {
                    mimeType.append(" mime_type = ? or");
                }
                // the host's own type: rar is application/vnd.rar, not application/rar
                args[i] = MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileScanner.zipType.get(i));
            }
            cursor = getContentResolver().query(MediaStore.Files.getContentUri("external"), null, mimeType.toString(), args, MediaStore.Images.Media.DATE_MODIFIED);

            dataIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
        } else {
            //全盘
            String[] args = new String[FileScanner.imgType.size()
                    + 3
                    + FileScanner.videoType.size()
                    + FileScanner.voiceType.size()
                    + FileScanner.zipType.size()];

            mimeType.append(MediaStore.Files.FileColumns.DATE_ADDED + ">?");
            args[0] = String.valueOf(0);
            mimeType.append("and ( mime_type like ? or");
            mimeType.append(" mime_type like ? or");
            args[1] = "%application%";
            args[2] = "%text%";
            for (int i = 0; i < FileScanner.imgType.size(); i++) {
                mimeType.append(" mime_type=? or");
                args[3 + i] = "image/" + FileScanner.imgType.get(i);
            }

            for (int i = 0; i < FileScanner.videoType.size(); i++) {
                mimeType.append(" mime_type=? or");
                // With two image extensions, the video entries start at args[5]: three fixed slots
                // plus two image slots.
                args[3 + FileScanner.imgType.size() + i] = "video/" + FileScanner.videoType.get(i);
            }

            for (int i = 0; i < FileScanner.voiceType.size(); i++) {
                mimeType.append(" mime_type=? or");
                args[3 + FileScanner.imgType.size() + FileScanner.videoType.size() + i] = "audio/" + FileScanner.voiceType.get(i);
            }

            for (int i = 0; i < FileScanner.zipType.size(); i++) {
                if (i == (FileScanner.zipType.size() - 1)) {
                    // Only the last zip term closes the bracket opened after the date test.
                    mimeType.append(" mime_type =? )");
                } else {
                    mimeType.append(" mime_type = ? or");
                }
                // Here archive types are built as application/ plus the extension, unlike the
                // fileType 4 branch, which asks MimeTypeMap.
                args[3 + FileScanner.imgType.size() + FileScanner.videoType.size() + FileScanner.voiceType.size() + i] = "application/" + FileScanner.zipType.get(i);
            }

            cursor = getContentResolver().query(MediaStore.Files.getContentUri("external"), null, mimeType.toString(), args, MediaStore.Files.FileColumns.DATE_ADDED);
            dataIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
        }
        return cursor;
    }

    @Override
    public void onBackPressed() {
        // Back first leaves edit mode and reloads; only a press outside edit mode closes the
        // screen.
        if (isEditing) {
            isEditing = false;
            onEditStatusChange();
            initData();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any child activity that returns RESULT_OK triggers a reload, whatever its request code.
        if (resultCode == RESULT_OK) {
            initData();
        }
    }

    /**
     * EventBus delivers this on the main thread; only events flagged by isRefrshUnZip reload the
     * list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RefreshEvent refreshEvent) {
        if (refreshEvent.isRefrshUnZip()) {
            initData();
        }
    }

    @Override
    public int thisLayoutResourceId() {
        return R.layout.activity_files_list;
    }
}
