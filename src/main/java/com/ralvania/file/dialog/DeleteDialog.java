/*
 * A bottom-sheet confirm dialog for deleting files. Callers fill its path list with
 * setFileBeanList or setFilePath, pass a FileHelper listener through the chained setters, and then
 * show it. Confirm runs deleteMultiFile, which hands the paths, activity and listener to
 * FileHelper.deleteMultiFile, or calls the listener's onSuccess at once when the list is empty.
 * Every click then dismisses.
 */
package com.ralvania.file.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.ralvania.file.R;
import com.thl.zipframe.bean.FileBean;
import com.thl.zipframe.utils.FileHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * 删除Dialog
 */
public class DeleteDialog extends Dialog implements View.OnClickListener {

    /**
     * Each setter clears the list before filling it, so the last setter called decides which files
     * get deleted.
     */
    List<String> pathList = new ArrayList<>();
    Activity activity;
    FileHelper.OnFileHelperListener listener;

    public DeleteDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    public DeleteDialog setFileBeanList(List<FileBean> fileBeanList) {
        pathList.clear();
        // One path per bean, in list order; duplicate paths are kept as given.
        for (FileBean bean: fileBeanList) {
            pathList.add(bean.getFilePath());
        }
        return this;
    }

    public DeleteDialog setFilePath(String pathStr) {
        pathList.clear();
        pathList.add(pathStr);
        return this;
    }

    public DeleteDialog setListener(FileHelper.OnFileHelperListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_delete);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.tv_confirm).setOnClickListener(this);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams attr = getWindow().getAttributes();
        attr.width = ViewGroup.LayoutParams.MATCH_PARENT;
        Objects.requireNonNull(getWindow()).setGravity(Gravity.BOTTOM);
        Objects.requireNonNull(getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        // The BottomDialog_Animation style sets the enter and exit animation; the width change
        // made to attr takes effect only when the params are written back on the next line.
        Objects.requireNonNull(getWindow()).setWindowAnimations(R.style.BottomDialog_Animation);
        Objects.requireNonNull(getWindow()).setAttributes(attr);
    }

    /**
     * Both buttons come here; only confirm deletes, and the dialog is dismissed either way.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_confirm) {
            deleteMultiFile();
        }

        dismiss();
    }

    public void deleteMultiFile() {
        // An empty list still reports success, so the listener fires even when nothing was chosen;
        // it must be set, since it is called without a check.
        if (pathList.isEmpty()) {
            listener.onSuccess();
            return;
        }
        FileHelper.deleteMultiFile(activity, pathList, listener);
    }
}
