/*
 * Bottom-sheet action menu for a chosen file or folder, offering new folder, rename, share, delete
 * and open. Which entries appear depends on state: folderPath enables new folder, fileBean enables
 * rename, a non-directory file enables share, and the showDelete and showDetail flags reveal
 * delete and open. Each action opens another dialog or runs directly, and a completed change is
 * reported through OnFileMenuListener.onConfirm so the caller can refresh. The menu dismisses
 * itself after every click, while the dialogs it opened stay up on the activity.
 */
package com.ralvania.file.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.ralvania.file.R;
import com.thl.zipframe.bean.FileBean;
import com.thl.zipframe.utils.FileHelper;
import com.thl.zipframe.utils.ShareUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class FileMenuDialog extends Dialog implements View.OnClickListener {
    OnFileMenuListener listener;
    /**
     * These flags are read only in onCreate, so they must be set before the first show; they can
     * only make their entries visible.
     */
    boolean showDelete, showDetail;
    String folderPath;
    Activity mActivity;
    FileBean fileBean;

    public FileMenuDialog setShowDetail(boolean showDetail) {
        this.showDetail = showDetail;
        return this;
    }

    public FileMenuDialog setShowDelete(boolean showDelete) {
        this.showDelete = showDelete;
        return this;
    }

    public FileMenuDialog setFolderPath(String folderPath) {
        this.folderPath = folderPath;
        return this;
    }

    public FileMenuDialog setFileBean(FileBean fileBean) {
        this.fileBean = fileBean;
        return this;
    }

    public FileMenuDialog setListener(OnFileMenuListener listener) {
        this.listener = listener;
        return this;
    }

    public FileMenuDialog(Activity context) {
        super(context);
        mActivity = context;
    }

    @Override
    public void show() {
        // Refuses to show, with a toast, when neither a folder nor a file is set, because no entry
        // could act.
        if (TextUtils.isEmpty(folderPath) && fileBean == null) {
            Toast.makeText(mActivity, "请选择一个需要操作的文件", Toast.LENGTH_LONG).show();
        } else
            super.show();
    }

    @Override
    protected void onStart() {
        // onStart runs on every show while onCreate runs only once, so changes to folderPath or
        // fileBean between shows still update which entries are visible.
        super.onStart();
        findViewById(R.id.tv_new_folder).setVisibility(TextUtils.isEmpty(folderPath) ? View.GONE : View.VISIBLE);
        findViewById(R.id.tv_rename).setVisibility(fileBean == null ? View.GONE : View.VISIBLE);
        // Sharing is offered only for a file, not for a directory.
        findViewById(R.id.tv_share).setVisibility(fileBean != null && !new File(fileBean.getFilePath()).isDirectory() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_file_menu);
        findViewById(R.id.tv_new_folder).setOnClickListener(this);
        findViewById(R.id.tv_rename).setOnClickListener(this);
        findViewById(R.id.tv_share).setOnClickListener(this);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.tv_delete).setOnClickListener(this);
        findViewById(R.id.tv_detail_show).setOnClickListener(this);
        // Entries are only made visible here, so with a false flag the layout's own default
        // visibility applies.
        if (showDelete)
            findViewById(R.id.tv_delete).setVisibility(View.VISIBLE);
        if (showDetail)
            findViewById(R.id.tv_detail_show).setVisibility(View.VISIBLE);
        // Same full-width, bottom-aligned, transparent, animated window setup as the other bottom
        // dialogs.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        Objects.requireNonNull(getWindow()).setGravity(Gravity.BOTTOM);
        Objects.requireNonNull(getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        Objects.requireNonNull(getWindow()).setWindowAnimations(R.style.BottomDialog_Animation);
        Objects.requireNonNull(getWindow()).setAttributes(params);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_delete:
                // DeleteDialog takes a list, so the single bean is wrapped in one; only after it
                // reports success does the bean's own delete run and the listener get notified.
                List<FileBean> list = new ArrayList<>();
                list.add(fileBean);
                new DeleteDialog(mActivity)
                        .setFileBeanList(list)
                        .setListener(new FileHelper.OnFileHelperListener() {
                            @Override
                            public void onSuccess() {
                                fileBean.delete();
                                listener.onConfirm();
                            }
                        })
                        .show();
                break;
            case R.id.tv_detail_show:
                // Opens the file with ShareUtil.openFile.
                ShareUtil.openFile(mActivity, fileBean.getFilePath());
                break;
            case R.id.tv_new_folder:
                // No suffix is set, so the confirmed path is folderPath plus the typed name; mkdir
                // then creates only that last level.
                new EditNameDialog(mActivity)
                        .setTitle("新建文件夹")
                        .setFolderPath(folderPath)
                        .setFileName("新建文件夹")
                        .setListener(path -> {
                            File file = new File(path);
                            file.mkdir();
                            listener.onConfirm();
                        })
                        .show();
                break;
            case R.id.tv_rename:
                // Renames on disk first, then passes the old and new paths to
                // FileHelper.updateTwoFile. The bean keeps its old path until that call succeeds;
                // only then does it take the new path, persist it under its id and notify the
                // listener.
                new EditNameDialog(mActivity)
                        .setFilePath(fileBean.getFilePath())
                        .setListener(path -> {
                            File file = new File(fileBean.getFilePath());
                            file.renameTo(new File(path));
                            FileHelper.updateTwoFile(mActivity, fileBean.getFilePath(), path, new FileHelper.OnFileHelperListener() {
                                @Override
                                public void onSuccess() {
                                    fileBean.setFilePath(path);
                                    fileBean.update(fileBean.getId());
                                    listener.onConfirm();
                                }
                            });
                        })
                        .show();
                break;
            case R.id.tv_share:
                new ShareDialog(mActivity)
                        .setFilePath(fileBean.getFilePath())
                        .show();
                break;
        }
        // Every click closes the menu, including after it opens DeleteDialog, EditNameDialog or
        // ShareDialog, which are separate dialogs and stay shown.
        dismiss();
    }

    public interface OnFileMenuListener {
        void onConfirm();
    }
}
