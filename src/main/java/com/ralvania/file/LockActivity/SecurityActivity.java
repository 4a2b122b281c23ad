/*
 * Collects a security answer and a password, validates them, and stores both through
 * PreferenceHelper under the keys that LockScreenActivity later compares against. Validation stops
 * at the first failing rule with a toast and leaves the screen open; only a full pass saves and
 * finishes. The KEY_FROM_LOCK extra decides whether HomeActivity opens after saving, and
 * LockScreenActivity sets it only on its answer path.
 */
package com.ralvania.file.LockActivity;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.ralvania.file.R;
import com.ralvania.file.app.BaseActivity;
import com.ralvania.file.ui.HomeActivity;

/**
 * 设置应用锁的密码和密保答案；从锁屏的“忘记密码”进来时，保存后进入首页
 */
public class SecurityActivity extends BaseActivity {
    /**
     * Intent extra read with a false default, so when it is absent the screen just closes after
     * saving.
     */
    public static final String KEY_FROM_LOCK = "from_lock";

    private EditText et_answer;
    private EditText et_password;
    private EditText et_confirm;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_security;
    }

    @Override
    protected void initView() {
        et_answer = findViewById(R.id.et_answer);
        et_password = findViewById(R.id.et_password);
        et_confirm = findViewById(R.id.et_confirm);
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initEvent() {
        findViewById(R.id.pub_title_back).setOnClickListener(v -> finish());
        findViewById(R.id.btn_save).setOnClickListener(v -> save());
    }

    private void save() {
        String answer = et_answer.getText().toString().trim();
        // Not trimmed, so spaces count toward the four-character minimum and must be typed again
        // at unlock.
        String password = et_password.getText().toString();
        // Checks run in order: empty answer, then a password shorter than four characters, then a
        // confirmation mismatch; for example, a three-character password is rejected before the
        // confirm field is read.
        if (TextUtils.isEmpty(answer)) {
            Toast.makeText(this, R.string.security_empty_answer, Toast.LENGTH_SHORT).show();
        } else if (password.length() < 4) {
            Toast.makeText(this, R.string.security_short_password, Toast.LENGTH_SHORT).show();
        } else if (!password.equals(et_confirm.getText().toString())) {
            Toast.makeText(this, R.string.security_password_mismatch, Toast.LENGTH_SHORT).show();
        } else {
            PreferenceHelper.setValueString(this, PreferenceHelper.KEY_SECURITY_ANSWER, answer);
            PreferenceHelper.setValueString(this, PreferenceHelper.KEY_PASSWORD, password);
            Toast.makeText(this, R.string.security_saved, Toast.LENGTH_SHORT).show();
            if (getIntent().getBooleanExtra(KEY_FROM_LOCK, false)) {
                startActivity(new Intent(this, HomeActivity.class));
            }
            finish();
        }
    }
}
