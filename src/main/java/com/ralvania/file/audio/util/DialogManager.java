/*
 * Shows a bottom-anchored dialog for choosing a file name and reports the outcome through
 * OnDialogListener. cancel receives the text as typed, and confirm receives a cleaned name without
 * the suffix.
 */
package com.ralvania.file.audio.util;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvania.file.R;

import java.util.Objects;

public class DialogManager {

    /**
     * 输入保存的文件名；确定时把不带后缀的名字交给 confirm
     */
    public static void showSaveCutFile(Activity activity, String name, String suffix, OnDialogListener listener) {
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.dialog_edit_name);
        TextView tvTitle = dialog.findViewById(R.id.tv_title);
        tvTitle.setText("保存为" + suffix + "文件");
        EditText etName = dialog.findViewById(R.id.et_input_content);
        etName.setText(name);
        // Places the cursor after the prefilled name so typing appends to it.
        etName.setSelection(etName.length());
        dialog.findViewById(R.id.bt_cancel).setOnClickListener(v -> {
            dialog.dismiss();
            // Called after dismiss with the raw, untrimmed text.
            listener.cancel(etName.getText().toString());
        });
        dialog.findViewById(R.id.bt_confirm).setOnClickListener(v -> {
            String text = etName.getText().toString().trim();
            // The caller appends the suffix itself.
            if (text.toLowerCase().endsWith(suffix.toLowerCase())) {
                // The match ignores case; for example, with suffix .mp3 the input "song.MP3 " is
                // trimmed to "song.MP3" and then stripped to "song".
                text = text.substring(0, text.length() - suffix.length()).trim();
            }
            // A name that is empty after trimming and stripping, such as the bare suffix, shows a
            // toast and keeps the dialog open.
            if (TextUtils.isEmpty(text)) {
                Toast.makeText(activity, "请输入文件名", Toast.LENGTH_SHORT).show();
                return;
            }
            dialog.dismiss();
            listener.confirm(text);
        });
        // Full width, bottom gravity and a transparent window background let the layout draw its
        // own shape; all of these are set before show.
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        Objects.requireNonNull(dialog.getWindow()).setGravity(Gravity.BOTTOM);
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        Objects.requireNonNull(dialog.getWindow()).setAttributes(params);
        dialog.show();
    }

    public interface OnDialogListener {
        void confirm(Object name);

        void cancel(Object name);
    }
}
