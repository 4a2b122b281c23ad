/*
 * Collects feedback text and a contact field, then packs them with the app's package name, version
 * code and device id into a FeekBackInfo and posts it as JSON to a feedback endpoint. Tapping the
 * image opens a photo picker, and the picked image is only shown in the image view. A successful
 * post clears the inputs and starts a success screen. A failed post shows a toast with the
 * exception message.
 */
package com.ralvania.file.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.ralvania.file.R;
import com.ralvania.file.ui.AdviceSucesseseActivity;
import com.thl.utils.DeviceUtil;
import com.thl.utils.PackageUtil;
import com.thl.zipframe.base.BaseAppFragment;
import com.thl.zipframe.bean.base.BaseModel;
import com.thl.zipframe.bean.request.FeekBackInfo;
import com.thl.zipframe.bean.vip.BaseCallBack;
import com.thl.zipframe.utils.HttpMethodUtils;
import com.zhy.http.okhttp.OkHttpUtils;

public class AdviceFragment extends BaseAppFragment {

    private EditText et_input_content, et_input_mobile;
    private ImageView iv_pic_show;

    @Override
    public void initializeView() {
        super.initPubTitleBar("意见反馈", true);
        iv_pic_show = rootView.findViewById(R.id.iv_pic_show);
        et_input_content = rootView.findViewById(R.id.et_input_content);
        et_input_mobile = rootView.findViewById(R.id.et_input_mobile);
        rootView.findViewById(R.id.bt_confirm).setOnClickListener(this);
        iv_pic_show.setOnClickListener(this);
    }

    @Override
    public int thisLayoutResourceId() {
        return R.layout.fragment_advice;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result that carries a URI changes the preview, and a cancelled pick
        // leaves the previous image in place.
        if (resultCode == Activity.RESULT_OK) {
            if (data.getData() != null) {
                iv_pic_show.setImageURI(data.getData());
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Only two views register this listener, so any click other than the image comes from the
        // confirm button and submits the form.
        if (view.getId() == R.id.iv_pic_show) {
            getPhotoHelper().showDICM();
        } else {
            String content = et_input_content.getText().toString();
            String mobile = et_input_mobile.getText().toString();
            // Blank feedback is rejected with a toast before any request is made, but the contact
            // field may be empty.
            if (TextUtils.isEmpty(content)) {
                showToast("请输入反馈内容", Toast.LENGTH_SHORT);
                return;
            }
            postAdvice(getContext(), content, mobile);
        }

    }

    public void postAdvice(final Context context, String content, String mobile) {
        FeekBackInfo info = new FeekBackInfo();
        info.setF_Advice(content);
        // The text from the mobile input is sent in the F_Email field.
        info.setF_Email(mobile);
        info.setF_AppName(PackageUtil.getPackageName(context));
        info.setF_VersionCode(PackageUtil.getVersionCode(context));
        info.setF_UserId(DeviceUtil.getDeviceId(context));
        // The whole entity is serialized to JSON and sent as a single form parameter named
        // strEntity.
        Gson gson = new Gson();
        OkHttpUtils
                .post()
                .url(HttpMethodUtils.GENERAL_HOST + "/LR_WaterMark/AppData/AdviceReport")
                .addParams("strEntity", gson.toJson(info))
                .build()
                .execute(new BaseCallBack<BaseModel<Object>>() {
                    @Override
                    public void success(BaseModel<Object> model) {
                        // Both inputs are cleared before the success screen starts, so coming back
                        // here shows an empty form.
                        et_input_content.setText("");
                        et_input_mobile.setText("");
                        Toast.makeText(context, "反馈成功", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(getContext(), AdviceSucesseseActivity.class);
                        startActivity(intent);
                    }

                    @Override
                    public void onFailed(Exception e) {
                        // The base callback's failure handling runs first, and then the toast adds
                        // the exception message to the failure text.
                        super.onFailed(e);
                        Toast.makeText(context, "提交失败"
                                + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });

    }
}
