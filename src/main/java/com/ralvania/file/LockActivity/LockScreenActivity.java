/*
 * Gates entry to HomeActivity behind the stored lock password, with a second mode that checks the
 * security answer instead. Tapping the forgot link flips isForgot, and that swaps which inputs are
 * visible. The unlock button reads the same flag to choose which stored value to compare. A
 * matching answer opens SecurityActivity with KEY_FROM_LOCK set, so a new password can be saved
 * and the home screen reached from there. A matching password opens HomeActivity, and both success
 * paths finish this screen so back does not return to it.
 */
package com.ralvania.file.LockActivity;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvania.file.R;
import com.ralvania.file.app.BaseActivity;
import com.ralvania.file.ui.HomeActivity;

/**
 * 应用锁：密码正确进入首页；忘记密码时回答密保问题后重新设置密码
 */
public class LockScreenActivity extends BaseActivity {

    private EditText et_password;
    private EditText et_answer;
    private TextView tv_question;
    private TextView tv_forgot;
    /**
     * True while the security question mode is shown; it is changed only through setForgot, so the
     * flag and the visible fields stay in step.
     */
    private boolean isForgot;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_lock_screen;
    }

    @Override
    protected void initView() {
        et_password = findViewById(R.id.et_password);
        et_answer = findViewById(R.id.et_answer);
        tv_question = findViewById(R.id.tv_question);
        tv_forgot = findViewById(R.id.tv_forgot);
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initEvent() {
        findViewById(R.id.btn_unlock).setOnClickListener(v -> unlock());
        tv_forgot.setOnClickListener(v -> setForgot(!isForgot));
    }

    /**
     * Shows either the password field or the question and answer pair, never both, and relabels
     * the link so the next tap switches back.
     */
    private void setForgot(boolean forgot) {
        isForgot = forgot;
        et_password.setVisibility(forgot ? View.GONE : View.VISIBLE);
        tv_question.setVisibility(forgot ? View.VISIBLE : View.GONE);
        et_answer.setVisibility(forgot ? View.VISIBLE : View.GONE);
        tv_forgot.setText(forgot ? R.string.lock_back_password : R.string.lock_forgot);
    }

    private void unlock() {
        if (isForgot) {
            String answer = (String) PreferenceHelper.getValueFromPreference(this, String.class, PreferenceHelper.KEY_SECURITY_ANSWER, "");
            // The typed answer is trimmed here, and SecurityActivity also trims it when saving, so
            // surrounding spaces never cause a mismatch; the password below is compared untrimmed,
            // as it is saved.
            if (answer.equals(et_answer.getText().toString().trim())) {
                startActivity(new Intent(this, SecurityActivity.class).putExtra(SecurityActivity.KEY_FROM_LOCK, true));
                finish();
            } else {
                Toast.makeText(this, R.string.lock_wrong_answer, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        String password = (String) PreferenceHelper.getValueFromPreference(this, String.class, PreferenceHelper.KEY_PASSWORD, "");
        if (password.equals(et_password.getText().toString())) {
            startActivity(new Intent(this, HomeActivity.class));
            finish();
        } else {
            // Only a wrong password clears its field; a wrong answer is left in place for editing.
            et_password.setText("");
            Toast.makeText(this, R.string.lock_wrong_password, Toast.LENGTH_SHORT).show();
        }
    }
}
