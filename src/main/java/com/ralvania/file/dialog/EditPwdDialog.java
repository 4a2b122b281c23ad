/*
 * Dialog that collects a password and passes it to OnEditPwdListener, optionally with a second
 * field for confirmation. showTwo defaults to true and must be set before the first show, because
 * onCreate uses it once to hide the second field.
 */
package com.ralvania.file.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.ralvania.file.R;

public class EditPwdDialog extends Dialog implements View.OnClickListener {
    private EditText etInputContent, et_input_pwd;
    OnEditPwdListener listener;
    /**
     * When false, the second field is hidden and skipped by the match check.
     */
    boolean showTwo = true;

    public EditPwdDialog setShowTwo(boolean showTwo) {
        this.showTwo = showTwo;
        return this;
    }

    public EditPwdDialog(Context context) {
        super(context);
    }

    public EditPwdDialog setListener(OnEditPwdListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_edit_pwd);
        etInputContent = findViewById(R.id.et_input_content);
        et_input_pwd = findViewById(R.id.et_input_pwd);
        et_input_pwd.setVisibility(showTwo ? View.VISIBLE : View.GONE);
        findViewById(R.id.bt_cancel).setOnClickListener(this);
        findViewById(R.id.bt_confirm).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.bt_confirm) {
            String pwd = etInputContent.getText().toString();
            String pwdConfirm = et_input_pwd.getText().toString();
            // An empty password or a mismatch shows a toast and returns before dismiss, so the
            // user can correct the input; cancel goes straight to dismiss.
            if (TextUtils.isEmpty(pwd)) {
                Toast.makeText(getContext(), "密码不能为空", Toast.LENGTH_SHORT).show();
                return;
            }
            if (showTwo && !pwd.equals(pwdConfirm)) {
                Toast.makeText(getContext(), "两次密码不一致", Toast.LENGTH_SHORT).show();
                return;
            }
            listener.onConfirm(pwd);
        }
        dismiss();
    }

    public interface OnEditPwdListener {
        void onConfirm(String pwd);
    }
}
