/*
 * Action bar for the currently selected files, offering menu, compress, move, copy and delete.
 * Each click first asks the listener for the current selection and then routes to the matching
 * action. Dialogs call back through the listener to refresh once they succeed. setListener must be
 * called before any click, and setActivity before any action that needs the Activity.
 */
package com.ralvania.file.custom;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ralvania.file.R;
import com.ralvania.file.dialog.DeleteDialog;
import com.ralvania.file.dialog.EditNameDialog;
import com.ralvania.file.ui.FilesMoveActivity;
import com.thl.utils.FileUtil;
import com.thl.zipframe.bean.FileBean;
import com.thl.zipframe.utils.FileHelper;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class FileManagerView extends LinearLayout implements View.OnClickListener {

    ArrayList<FileBean> fileBeans;
    Activity mActivity;
    OnFileManagerListener listener;

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public void setListener(OnFileManagerListener l) {
        listener = l;
    }

    public FileManagerView(Context context) {
        this(context, null);
    }

    public FileManagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout(context);
    }

    private void initLayout(Context mContext) {
        LayoutInflater.from(mContext).inflate(R.layout.view_file_manager, this, true);
        findViewById(R.id.ll_zip).setOnClickListener(this);
        findViewById(R.id.ll_menu).setOnClickListener(this);
        findViewById(R.id.ll_move).setOnClickListener(this);
        findViewById(R.id.ll_copy).setOnClickListener(this);
        findViewById(R.id.ll_delete).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The selection is fetched anew on every click rather than cached between clicks.
        fileBeans = listener.getFileBeanList();
        if (id == R.id.ll_menu) {
            // Exactly one selected file is passed to the menu; no selection or several files pass
            // null.
            if (null != fileBeans && !fileBeans.isEmpty() && fileBeans.size() <= 1) {
                listener.onShowMenu(fileBeans.get(0));
            } else {
                listener.onShowMenu(null);
            }
            return;
        }
        // All the remaining actions need at least one selected file.
        if (null == fileBeans || fileBeans.isEmpty()) {
            Toast.makeText(mActivity, "请选择文件", Toast.LENGTH_SHORT).show();
            return;
        }
        switch (id) {
            case R.id.ll_zip:
                // An analytics event is recorded before the listener performs the compression.
                MobclickAgent.onEvent(mActivity, "compress1");
                listener.onZip(fileBeans);
                break;
            case R.id.ll_move:
                // The selected files are handed to the move screen with an empty string as its
                // second argument.
                FilesMoveActivity.openActivity(mActivity, "", fileBeans);
                break;
            case R.id.ll_copy:
                // Copy is limited to one file, so with two or more a toast is shown and nothing
                // happens.
                if (fileBeans.size() > 1) {
                    Toast.makeText(mActivity, "仅支持单个文件复制", Toast.LENGTH_LONG).show();
                    return;
                }
                FileBean fileBean = fileBeans.get(0);
                new EditNameDialog(mActivity)
                        .setTitle("复制文件")
                        .setFilePath(fileBean.getFilePath())
                        .setFileName(FileUtil.getFileNameWithOutSuffix(fileBean.getFilePath()) + "-副本")
                        .setListener(path -> {
                    try {
                        // The file is copied to the path chosen in the dialog, and then both paths
                        // go to FileHelper.updateTwoFile. The listener refreshes only when that
                        // reports success.
                        FileUtil.copyFile(fileBean.getFilePath(), path);
                        FileHelper.updateTwoFile(mActivity, fileBean.getFilePath(), path, new FileHelper.OnFileHelperListener() {
                            @Override
                            public void onSuccess() {
                                listener.onRefresh();
                            }
                        });
                    } catch (Exception e) {
                        // A failed copy is only printed, and no refresh follows.
                        e.printStackTrace();
                    }
                }).show();
                break;
            case R.id.ll_delete:
                // The dialog receives the whole selection and carries out the deletion; success
                // triggers a refresh.
                new DeleteDialog(mActivity)
                        .setFileBeanList(fileBeans)
                        .setListener(new FileHelper.OnFileHelperListener() {
                            @Override
                            public void onSuccess() {
                                listener.onRefresh();
                            }
                        }).show();
                break;
        }
    }

    /**
     * Supplies the selection and receives the results of this bar's actions.
     */
    public interface OnFileManagerListener {
        void onZip(ArrayList<FileBean> fileBeans);

        void onRefresh();

        ArrayList<FileBean> getFileBeanList();

        void onShowMenu(FileBean fileBean);
    }
}
