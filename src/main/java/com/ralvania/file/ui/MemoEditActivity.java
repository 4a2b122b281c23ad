/*
 * Creates or edits one memo: a MemoModel passed in the launching intent selects edit mode, and its
 * absence selects create mode. The text field is filled from that memo. On save, the text is
 * written through LitePal, a RefreshEvent is posted on the EventBus so other screens can reload
 * memos, and the screen closes.
 */
package com.ralvania.file.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvania.file.R;
import com.ralvania.file.event.RefreshEvent;
import com.ralvania.file.utils.DateUtil;
import com.thl.framework.statusbar.StatusBarTransluteUtils;
import com.thl.zipframe.base.BaseAppActivity;
import com.thl.zipframe.bean.MemoModel;

import org.greenrobot.eventbus.EventBus;
import org.litepal.LitePal;

public class MemoEditActivity extends BaseAppActivity {
    ImageView mIvBack;
    TextView mTvSave;
    EditText mEtContent;
    private Activity mContext;
    /**
     * Memo being edited, read from the "bean" extra; null means a new memo is being written.
     */
    private MemoModel bean;

    @Override
    protected void initParams(Intent intent) {
        bean = (MemoModel) intent.getSerializableExtra("bean");
    }

    @Override
    public void initializeView() {
        StatusBarTransluteUtils.newInstance(this)
                .setStatusBarTransparent()
                .setTextBlack(true);
        mContext = this;
        mIvBack = findViewById(R.id.iv_back);
        mIvBack.setOnClickListener(this);
        mTvSave = findViewById(R.id.tv_save);
        mTvSave.setOnClickListener(this);
        mEtContent = findViewById(R.id.et_content);
    }

    @Override
    public void initData() {
        super.initData();
        if(bean != null) {
            // Fills the field and places the cursor after the last character, e.g. a 12-character
            // memo gets selection index 12, so typing continues the existing text.
            mEtContent.setText(bean.getLogContent());
            mEtContent.requestFocus();
            mEtContent.setSelection(bean.getLogContent().length());
        }
    }

    @Override
    public int thisLayoutResourceId() {
        return R.layout.activity_memo_edit;
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.iv_back) {
            finish();
        } else if (i == R.id.tv_save) {
            doSave();
        }
    }

    private void doSave() {
        String content = mEtContent.getText().toString();
        // Empty text only shows a toast and keeps the screen open; nothing is stored or posted.
        if(TextUtils.isEmpty(content)){
            Toast.makeText(this, "备忘录不能为空",Toast.LENGTH_SHORT).show();
            return;
        } else if(bean != null) {
            // Unchanged text skips the database write but still falls through to the success
            // toast, refresh event and finish below.
            if(!bean.getLogContent().equals(content)) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("logContent",content);
                contentValues.put("create_time", DateUtil.getNowDate());
                // Updates every row whose logId matches this memo's id, rewriting its content and
                // setting create_time to the current time.
                LitePal.updateAll(MemoModel.class, contentValues, "logId = ?",bean.getLogId());
            }
        } else {
            MemoModel memoModel = new MemoModel(content);
            // A new memo is inserted as a fresh row.
            memoModel.save();
        }
            Toast.makeText(mContext, "保存成功",Toast.LENGTH_SHORT).show();
            // Every path that reaches here (update, no-op edit or insert) tells listeners to
            // reload memos before closing.
            RefreshEvent refreshEvent = new RefreshEvent();
            refreshEvent.setRefrshMemo(true);
            EventBus.getDefault().post(refreshEvent);
        finish();

    }
}
