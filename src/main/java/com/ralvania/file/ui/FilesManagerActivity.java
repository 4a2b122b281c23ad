/*
 * Browses one folder of device storage at a time: every entry of defaultPath becomes a row, a tap
 * on a folder row lists that folder, and back climbs to the parent. Edit mode can be set from the
 * launch intent or toggled with the title menu and cancel buttons; it shows row check boxes and
 * the FileManagerView action bar, which reads the adapter's selection for zipping or a per-file
 * menu. onEditStatusChange only redraws the title bar and panels, so each change to defaultPath or
 * isEditing is followed by initData, which rebuilds every row from scratch. Zipping and opening a
 * type 4 file both pass through PayConfigDialog before the settings screens open.
 */
package com.ralvania.file.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvania.file.R;
import com.ralvania.file.custom.FileManagerView;
import com.ralvania.file.dialog.FileMenuDialog;
import com.ralvania.file.dialog.PayConfigDialog;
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

public class FilesManagerActivity extends BaseAppActivity {

    Activity mActivity;
    /**
     * Folder whose contents are listed. Row taps and back replace it, and there is no history
     * stack, so back always goes to the parent path.
     */
    String defaultPath;

    boolean isEditing;
    /**
     * Changed only by the title menu in edit mode and reset whenever edit mode ends; taps on
     * single rows leave it as it is.
     */
    boolean selectAll;

    FileManagerView fileManagerView;
    FileMenuDialog fileMenuDialog;
    RecyclerView recycler_view;
    TextView tv_current_location;
    TextView pub_title_menu_cancel;

    RecyclerCheckAdapter adapter;

    public final static int SELECT_FILE_CODE = 4374;

    @Override
    public int thisLayoutResourceId() {
        return R.layout.activity_files_manager;
    }

    /**
     * Sends no path extra, so initParams falls back to the storage root.
     */
    public static void openActivity(Activity activity, boolean isEditing) {
        Intent intent = new Intent(activity, FilesManagerActivity.class);
        intent.putExtra("key_bundle", isEditing);
        activity.startActivity(intent);
    }

    /**
     * Sends no edit flag, so the screen opens with edit mode off, because the boolean extra
     * defaults to false.
     */
    public static void openActivity(Activity activity, String path) {
        Intent intent = new Intent(activity, FilesManagerActivity.class);
        intent.putExtra("key_common", path);
        activity.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.pub_title_menu) {
            // The first tap enters edit mode and rebuilds the rows so they show selection state.
            // Later taps flip between selecting every row and clearing the selection.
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
                // The title is redrawn so that its menu label matches the new selectAll value.
                super.initPubTitleBar("文件管理", true, selectAll ? "取消全选" : "全选");
            }
        } else if (v.getId() == R.id.pub_title_menu_cancel) {
            // selectAll is reset here so the next entry into edit mode starts with the select-all
            // label.
            isEditing = false;
            selectAll = false;
            onEditStatusChange();
            initData();
        }
    }

    @Override
    public void initializeView() {
        super.initPubTitleBar("手机内部存储", true, "编辑");
        StatusBarDefaultUtils.newInstance(this).setTextBlack(true);

        mActivity = this;
        tv_current_location = findViewById(R.id.tv_current_location);
        pub_title_menu_cancel = findViewById(R.id.pub_title_menu_cancel);
        pub_title_menu_cancel.setOnClickListener(this);
        fileManagerView = findViewById(R.id.fmv_file);
        recycler_view = findViewById(R.id.recycler_view);
        recycler_view.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RecyclerCheckAdapter(this);
        recycler_view.setAdapter(adapter);
        fileManagerView.setActivity(mActivity);
        fileManagerView.setListener(new FileManagerView.OnFileManagerListener() {
            @Override
            public ArrayList<FileBean> getFileBeanList() {
                // The cast throws ClassCastException if the adapter returns a List that is not an
                // ArrayList.
                return (ArrayList<FileBean>) adapter.getSelectData();
            }

            @Override
            public void onZip(ArrayList<FileBean> fileBeans) {
                // Each zip request creates a new dialog. ZipSettingActivity opens only after the
                // dialog reports that validation passed.
                payDialog = new PayConfigDialog(mActivity);
                payDialog.setListener(new PayConfigDialog.PayDialogListener() {
                    @Override
                    public void onPassValidation() {
                        ZipSettingActivity.openActivity(mActivity, fileBeans);
                    }
                }).show();
            }

            @Override
            public void onShowMenu(FileBean bean) {
                fileMenuDialog.setFileBean(bean);
                // The menu also gets the folder being listed, in addition to the tapped file.
                fileMenuDialog.setFolderPath(defaultPath);
                fileMenuDialog.show();
            }

            @Override
            public void onRefresh() {
                initData();
            }
        });
        // The menu dialog is created after the listener that uses it. This works because
        // onShowMenu only runs later, on a user action.
        fileMenuDialog = new FileMenuDialog(mActivity);
        fileMenuDialog.setListener(new FileMenuDialog.OnFileMenuListener() {
            @Override
            public void onConfirm() {
                initData();
            }
        });
    }

    @Override
    protected void initParams(Intent intent) {
        defaultPath = intent.getStringExtra("key_common");
        // A missing or empty path extra falls back to the external storage root.
        if (TextUtils.isEmpty(defaultPath)) {
            defaultPath = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        isEditing = intent.getBooleanExtra("key_bundle", false);
        onEditStatusChange();
    }

    @Override
    public void initData() {
        tv_current_location.setText("位置：" + defaultPath);

        // Only the direct children of defaultPath are listed, in the order listFiles returns them.
        // A path that cannot be listed makes listFiles return null, which leaves the list empty
        // and shows the empty view.
        File defaultFile = new File(defaultPath);
        File[] files = defaultFile.listFiles();
        List<RecyclerDataHolder> list = new ArrayList<>();
        if (files != null) {
            for (File file : files) {
                FileBean bean = FileScanner.newFileBean(file.getAbsolutePath());
                // The edit flag is fixed when a row is built, so rows show a mode change only
                // after the next initData.
                RecyclerDataHolder<FileBean> holder = new FilesDataHolder(bean, isEditing);
                holder.setItemCallBack(new RecycleItemCallBack<FileBean>() {
                    @Override
                    public void onItemClick(int position, FileBean data, int viewId) {
                        // A tap on the selection icon toggles only that row. Any other tap opens
                        // the entry.
                        if (viewId == R.id.iv_select_status) {
                            adapter.clickPosition(position);
                        } else {
                            if (new File(data.getFilePath()).isDirectory()) {
                                // Going into a folder replaces the path and relists the rows at
                                // once.
                                defaultPath = data.getFilePath();
                                initData();
                            } else {
                                // Files of type 4 go to UnZipSettingActivity, again only after the
                                // pay dialog passes. Every other file is handed to
                                // ShareUtil.openFile.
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
                    }
                });
                list.add(holder);
            }
        }
        // The new rows replace the old ones as a whole rather than being merged.
        adapter.setDataHolders(list);

        if (list.isEmpty()) {
            findViewById(R.id.ll_no_content).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ll_no_content).setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // In edit mode, back only leaves edit mode and stays in the current folder.
        if (isEditing) {
            isEditing = false;
            selectAll = false;
            onEditStatusChange();
            initData();
        } else {
            // Back only leaves the screen at the exact storage root string or at the filesystem
            // top; deeper paths step up one parent at a time.
            if (TextUtils.equals(defaultPath, android.os.Environment.getExternalStorageDirectory().getAbsolutePath())) {
                super.onBackPressed();
            } else {
                File current = new File(defaultPath);
                // The filesystem top has no parent. For example, with a root of /a/b, back from
                // /a/b/c lists /a/b, and the next back leaves the screen.
                if (current.getParent() == null) {
                    super.onBackPressed();
                    return;
                }
                defaultPath = current.getParent();
                initData();
            }
        }
    }

    public void onEditStatusChange() {
        if (isEditing) {
            super.initPubTitleBar("文件管理", true, selectAll ? "取消全选" : "全选");
            pub_title_menu_cancel.setVisibility(View.VISIBLE);
        } else {
            super.initPubTitleBar("文件管理", true, "编辑");
            pub_title_menu_cancel.setVisibility(View.GONE);
        }
        fileManagerView.setVisibility(isEditing ? View.VISIBLE : View.GONE);
    }


    /**
     * The request code is not checked, so any child screen that returns RESULT_OK causes a relist.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            initData();
        }
    }

    /**
     * Holds only the most recent pay dialog; each zip or type 4 tap replaces it.
     */
    private PayConfigDialog payDialog;

}
