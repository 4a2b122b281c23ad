/*
 * Shows a fixed feedback-result layout under the shared title bar with a back button; it loads no
 * data, and both login checks return false, so no sign-in is needed.
 */
package com.ralvania.file.ui;

import com.ralvania.file.R;
import com.thl.zipframe.base.BaseAppActivity;

public class AdviceSucesseseActivity extends BaseAppActivity {
    @Override
    public int thisLayoutResourceId() {
        return R.layout.activity_advice_sucess;
    }

    @Override
    public void initializeView() {
        super.initPubTitleBar("意见反馈", true);

    }

    @Override
    public void initData() {

    }

    @Override
    public boolean isLogin() {
        return false;
    }

    // 用户是否必须登录选项
    @Override
    public boolean isMustLogin() {
        return false;
    }
}
