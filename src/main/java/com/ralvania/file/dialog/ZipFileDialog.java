/*
 * Presents a bottom sheet of actions for one archive FileBean, titled with the file's name. Unzip
 * closes the sheet and leaves the work to OnZipFileListener.onUnZip. Rename closes it, opens
 * EditNameDialog on the current path, renames the file on disk to the returned path, and then
 * passes both paths to FileHelper.updateTwoFile. Only inside that callback is the bean updated,
 * saved when it has a database id, and onReNameRefresh called.
 */
package com.ralvania.file.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralvania.file.R;
import com.thl.zipframe.bean.FileBean;
import com.thl.zipframe.utils.FileHelper;

import java.io.File;
import java.util.Objects;

/**
 * 压缩包操作：解压或重命名
 */
public class ZipFileDialog extends Dialog {
    private Activity mActivity;
    private FileBean fileBean;
    private OnZipFileListener listener;

    public ZipFileDialog(Activity activity, FileBean fileBean, OnZipFileListener listener) {
        super(activity);
        mActivity = activity;
        this.fileBean = fileBean;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_zip_file);
        TextView tvTitle = findViewById(R.id.tv_title);
        // Only the last path segment is shown, for example /sdcard/a/b.zip shows b.zip.
        tvTitle.setText(new File(fileBean.getFilePath()).getName());
        findViewById(R.id.tv_unzip).setOnClickListener(view -> {
            dismiss();
            listener.onUnZip();
        });
        findViewById(R.id.tv_rename).setOnClickListener(view -> {
            dismiss();
            new EditNameDialog(mActivity)
                    .setTitle("重命名")
                    .setFilePath(fileBean.getFilePath())
                    .setListener(path -> {
                        // Read before the bean changes, so that updateTwoFile gets both the old
                        // and the new path.
                        String oldPath = fileBean.getFilePath();
                        // If the rename on disk fails, nothing more happens: there is no callback
                        // and no refresh, and the bean keeps its old path.
                        if (!new File(oldPath).renameTo(new File(path))) return;
                        // The bean changes only after updateTwoFile calls back, so the listener
                        // refreshes from the new path.
                        FileHelper.updateTwoFile(mActivity, oldPath, path, () -> {
                            fileBean.setFilePath(path);
                            // Rows from the database keep their record; MediaStore rows have none.
                            if (fileBean.getId() > 0) {
                                fileBean.update(fileBean.getId());
                            }
                            listener.onReNameRefresh();
                        });
                    })
                    .show();
        });
        findViewById(R.id.tv_cancel).setOnClickListener(view -> dismiss());
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        Objects.requireNonNull(getWindow()).setGravity(Gravity.BOTTOM);
        Objects.requireNonNull(getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        Objects.requireNonNull(getWindow()).setWindowAnimations(R.style.BottomDialog_Animation);
        Objects.requireNonNull(getWindow()).setAttributes(params);
    }

    public interface OnZipFileListener {
        void onUnZip();

        void onReNameRefresh();
    }
}
