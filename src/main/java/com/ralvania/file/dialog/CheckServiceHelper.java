/*
 * Asks the server for the latest version record through HttpMethodUtils and compares its version
 * code with the installed app's. A higher remote code opens a DownloadDialog filled with the
 * record's update flag, market packages, version title, description, MD5 and download URL.
 * Otherwise a short toast says the app is up to date, but only when isNeedShowHint is set. start
 * just runs this check.
 */
package com.ralvania.file.dialog;

import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.thl.utils.PackageUtil;
import com.thl.zipframe.bean.VersionModel;
import com.thl.zipframe.bean.base.BaseModel;
import com.thl.zipframe.bean.vip.BaseCallBack;
import com.thl.zipframe.utils.HttpMethodUtils;

public class CheckServiceHelper {
    private AppCompatActivity context;
    /**
     * When true, a hint appears if no newer version exists.
     */
    public boolean isNeedShowHint;

    public CheckServiceHelper(AppCompatActivity context, boolean isNeedShowHint) {
        this.context = context;
        this.isNeedShowHint = isNeedShowHint;
    }

    public void start() {
        checkVersion();
    }

    /**
     * 检测版本更新
     */
    public void checkVersion() {
        HttpMethodUtils.checkVersion(context, new BaseCallBack<BaseModel<VersionModel>>() {
            @Override
            public void success(BaseModel<VersionModel> versionModelBaseModel) {
                VersionModel versionModel = versionModelBaseModel.getData();
                // A null data payload counts as no newer version, and so do equal codes: remote 12
                // against installed 12 goes to the hint branch.
                if (versionModel != null && versionModel.getVersionCode() > PackageUtil.getVersionCode(context)) {
                    new DownloadDialog(context)
                            .setIsUpdate(versionModel.getIsUpdate())
                            .setMarketPackages(versionModel.getMarketPackages())
                            .setIsNeedShowView(true)
                            .setTitleStr(versionModel.getVersion())
                            .setLabel(versionModel.getDescription())
                            .setFileMd5(versionModel.getMd5())
                            .setUrl(versionModel.getAppUrl())
                            .start();
                } else {
                    if (isNeedShowHint) {
                        Toast.makeText(context, "当前为最新版本！", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailed(Exception e) {
                // Failures go only to the base callback, so no toast appears here even when
                // isNeedShowHint is true.
                super.onFailed(e);
            }
        });
    }

}
