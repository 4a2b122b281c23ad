/*
 * Shows an about screen with a title bar, the app's version name and three tappable rows, each of
 * which opens a web page in an in-app browser activity. The fragment itself is the click listener,
 * so every row's tap goes through onClick.
 */
package com.ralvania.file.ui.fragment;

import android.view.View;
import android.widget.TextView;

import com.ralvania.file.R;
import com.thl.thl_advertlibrary.activity.Fhad_WebPageActivity;
import com.thl.utils.PackageUtil;
import com.thl.zipframe.base.BaseAppFragment;
import com.thl.zipframe.config.AppConfig;

public class AboutFragment extends BaseAppFragment {

    TextView tv_app_version;

    @Override
    public void initializeView() {
        super.initPubTitleBar("关于我们", true);
        tv_app_version = rootView.findViewById(R.id.tv_app_version);
        // The version name comes from the installed package and gets a V prefix, so a version name
        // of 2.3.1 is shown as V2.3.1.
        tv_app_version.setText("V" + PackageUtil.getVersionName(getContext()));
        rootView.findViewById(R.id.tv_user_agreement).setOnClickListener(this);
        rootView.findViewById(R.id.tv_private).setOnClickListener(this);
        rootView.findViewById(R.id.beian).setOnClickListener(this);
    }

    @Override
    public int thisLayoutResourceId() {
        return R.layout.fragment_about;
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id, and an id not listed falls through the switch and does nothing.
        switch (view.getId()) {
            case R.id.tv_user_agreement:
                Fhad_WebPageActivity.openActivity(getContext(), AppConfig.url_agreement, "用户协议");
                break;
            case R.id.tv_private:
                Fhad_WebPageActivity.openActivity(getContext(), AppConfig.url_private, "隐私政策");
                break;
            case R.id.beian:
                Fhad_WebPageActivity.openActivity(getContext(), "https://beian.miit.gov.cn", "隐私政策");
                break;
        }
    }
}
