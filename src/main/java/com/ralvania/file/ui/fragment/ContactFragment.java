/*
 * Shows customer-service contact details. The confirm button opens an in-app web page for online
 * chat, whose URL is built from the user's login state and app details.
 */
package com.ralvania.file.ui.fragment;

import android.view.View;
import android.widget.TextView;

import com.ralvania.file.R;
import com.ralvania.file.ZipApplication;
import com.thl.thl_advertlibrary.activity.Fhad_WebPageActivity;
import com.thl.utils.PackageUtil;
import com.thl.zipframe.base.BaseAppFragment;
import com.thl.zipframe.config.AppConfig;
import com.thl.zipframe.config.PreferenceConfig;

public class ContactFragment extends BaseAppFragment {

    @Override
    public void initializeView() {
        super.initPubTitleBar("联系客服", true);
        // onClick does not check the view id, because tv_confirm is the only view wired to it.
        rootView.findViewById(R.id.tv_confirm).setOnClickListener(this);

        TextView tv_contact_email = rootView.findViewById(R.id.tv_contact_email);
        TextView tv_contact_qq = rootView.findViewById(R.id.tv_contact_qq);
        tv_contact_email.setText("客服邮箱：" + AppConfig.contact_email);
        tv_contact_qq.setText("QQ：" + AppConfig.contact_qq);
    }

    @Override
    public int thisLayoutResourceId() {
        return R.layout.fragment_contact;
    }

    @Override
    public void onClick(View view) {
        Fhad_WebPageActivity.openActivity(getContext(), getContactUrl(), "在线客服");
    }

    // Builds the online customer-service chat URL; guests and skipped logins use the default avatar and nickname
    private String getContactUrl() {
        String appName = getActivity().getResources().getString(R.string.app_name);
        String chatName = appName + "客服";
        // The stored login uid is used as the user id even when nobody is logged in, and a null
        // value is written by String.format as the text null.
        String idLogin = PreferenceConfig.getKeyValue("uid_of_login", String.class);
        String userID = idLogin;
        String deviceID = ZipApplication.getCustomDeviceID();
        String avatar = ZipApplication.mContext.isLogin() ? ZipApplication.mContext.mUser.getAvatar() : "https://chat-resource.example/chat/imgs/ic_yonghu.png";
        String nickname = ZipApplication.mContext.isLogin() ? ZipApplication.mContext.mUser.getNickname() : "游客";
        // The ternaries above already picked the user's own values when logged in. This block only
        // sets them back to guest values for a skip login, and its else branch assigns the same
        // nickname again.
        if (ZipApplication.mContext.isLogin()) {
            if ("skip".equals(ZipApplication.mContext.mUser.getLogin_type())) {
                avatar = "https://chat-resource.example/chat/imgs/ic_yonghu.png";
                nickname = "游客";
            } else
                nickname = ZipApplication.mContext.mUser.getNickname();
        }
        String pkgName = PackageUtil.getPackageName(getActivity());
        String customNickname = chatName;
        String customAvatar = "https://chat-resource.example/chat/imgs/ic_kefu.png";
        String appVersion = PackageUtil.getVersionName(getActivity());

        // The nine placeholders are filled in order from the arguments below, and custom_id is
        // fixed in the template instead of passed in.
        String appUsers = "http://chat-tool.example//chat-client/?user_id=%s&device_id=%s&avatar=%s&nickname=%s&package_name=%s&custom_id=11556&custom_nickname= %s&custom_avatar=%s&app_name=%s&app_version=%s";
        return String.format(appUsers, userID, deviceID, avatar, nickname, pkgName, customNickname, customAvatar, appName, appVersion);
    }
}
