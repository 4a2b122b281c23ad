/*
 * Bottom-sheet dialog that asks for a file or folder name and returns a full path made from a
 * folder, the typed name and an optional suffix. Callers either set the folder, name and suffix
 * separately or pass an existing path to setFilePath, which splits it. These setters must run
 * before the first show, because onCreate copies the title and name into the views only once.
 * Confirming a non-empty name calls OnEditListener.onConfirm with the built path; cancel only
 * dismisses.
 */
package com.ralvania.file.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvania.file.R;
import com.thl.utils.FileUtil;

import java.io.File;
import java.util.Objects;

public class EditNameDialog extends Dialog implements View.OnClickListener {
    private TextView tvTitle;
    private EditText etInputContent;
    OnEditListener listener;
    String folderPath, fileName, fileSuffix, title;

    public EditNameDialog setListener(OnEditListener listener) {
        this.listener = listener;
        return this;
    }

    public EditNameDialog setFolderPath(String folderPath) {
        this.folderPath = folderPath;
        return this;
    }

    /**
     * Splits an existing path into its parent folder, its name without suffix and its suffix,
     * using the FileUtil helpers. onClick adds the suffix back, so a rename keeps the extension
     * without the user typing it.
     */
    public EditNameDialog setFilePath(String folderPath) {
        File file = new File(folderPath);
        this.folderPath = file.getParentFile().getAbsolutePath();
        this.fileName = FileUtil.getFileNameWithOutSuffix(folderPath);
        this.fileSuffix = FileUtil.getFileSuffix(folderPath);
        return this;
    }


    public EditNameDialog setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public EditNameDialog setFileSuffix(String fileSuffix) {
        this.fileSuffix = fileSuffix;
        return this;
    }

    public EditNameDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public EditNameDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_edit_name);
        tvTitle = findViewById(R.id.tv_title);
        etInputContent = findViewById(R.id.et_input_content);
        tvTitle.setText(title);
        etInputContent.setText(fileName);
        findViewById(R.id.bt_cancel).setOnClickListener(this);
        findViewById(R.id.bt_confirm).setOnClickListener(this);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        // Full-width, bottom-aligned window with a transparent background and slide animation, the
        // same setup as the other bottom dialogs.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        Objects.requireNonNull(getWindow()).setGravity(Gravity.BOTTOM);
        Objects.requireNonNull(getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        Objects.requireNonNull(getWindow()).setWindowAnimations(R.style.BottomDialog_Animation);
        Objects.requireNonNull(getWindow()).setAttributes(params);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.bt_confirm) {
            String text = etInputContent.getText().toString();
            // An empty name returns before dismiss, so the dialog stays open. Example: folder
            // "/a", input "b" and suffix "txt" give "/a/b.txt"; with an empty suffix the result is
            // "/a/b".
            if (TextUtils.isEmpty(text)) return;
            String path = folderPath + File.separator + text;
            if (!TextUtils.isEmpty(fileSuffix))
                path = path + "." + fileSuffix;
            listener.onConfirm(path);
        }
        // Reached by cancel and by a confirm that got past the empty-name check.
        dismiss();
    }

    public interface OnEditListener {
        void onConfirm(String filePath);
    }
}
