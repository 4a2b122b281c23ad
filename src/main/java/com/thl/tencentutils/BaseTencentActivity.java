/*
 * Base activity for QQ login through the Tencent SDK: it refuses to start unless
 * TencentHelper.listener is set, otherwise creates the Tencent instance from the app id string
 * resource, and routes activity results back into the SDK with itself as the IUiListener. The
 * callback methods here only log, so subclasses override them to react.
 */
package com.thl.tencentutils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

/**
 * Acts as both the activity and the SDK callback, so subclasses can pass this for both arguments
 * of SDK calls.
 */
public class BaseTencentActivity extends Activity implements IUiListener {
    /**
     * Stays null when onCreate finishes early because no listener is set, so subclasses check it
     * before use.
     */
    protected Tencent tencent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a listener no result could be reported, so the activity shows a toast and closes
        // before any SDK call.
        if (TencentHelper.listener == null) {
            Toast.makeText(getApplicationContext(), "请设置回调监听方法", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        tencent = Tencent.createInstance(getString(R.string.TencentAppId), getApplicationContext());
    }

    @Override
    public void onWarning(int code) {

    }

    @Override
    public void onComplete(Object response) {
        Log.d("==============", "onComplete");
    }

    @Override
    public void onError(UiError uiError) {
        Log.d("==============", "onError");
    }

    @Override
    public void onCancel() {
        Log.d("==============", "onCancel");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("==============", "BaseTencentActivity-onActivityResult");
        // Hands the returned intent to the SDK, which calls back onComplete, onError or onCancel
        // on this activity.
        Tencent.onActivityResultData(requestCode, resultCode, data, this);
    }
}
