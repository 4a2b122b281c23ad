/*
 * Gives activities a fixed startup sequence. onCreate sets the layout from getLayoutId and applies
 * full-screen status bar styling, then calls initView, initData and initEvent in that order. Views
 * found in initView are therefore ready when data loads and listeners are attached.
 */
package com.ralvania.file.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.tino.tino_statusbar.StatusBarUtils;

public abstract class BaseActivity extends AppCompatActivity {

    protected AppCompatActivity mContext;

    protected abstract int getLayoutId();

    protected abstract void initView();

    protected abstract void initData();

    protected abstract void initEvent();

    /**
     * 状态栏文字是否为黑色
     */
    protected boolean isBlackStatusBarTextView() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any hook runs, so subclasses can use it inside them.
        mContext = this;
        setContentView(getLayoutId());
        // Runs after setContentView and before the hooks; a subclass gets dark status bar text by
        // overriding isBlackStatusBarTextView.
        StatusBarUtils.setFullView(this).setTextBlack(isBlackStatusBarTextView());
        initView();
        initData();
        initEvent();
    }

    protected void readyGo(Class<?> clazz) {
        startActivity(new Intent(this, clazz));
    }
}
