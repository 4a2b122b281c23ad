/*
 * Downloads a file from a URL to a save location, either headlessly or behind a bottom-sheet
 * dialog that shows progress. When it finishes, it gives the saved path to a listener and opens
 * the package installer for .apk files. Callers set it up through chained setters, with setUrl
 * needed so a save file exists, and then call start, which either shows the dialog or downloads at
 * once. The dialog's start button uses the IsUpdate mode to choose between opening an app market
 * and downloading. downFile skips the network when an existing file passes the MD5 check;
 * otherwise it asks for storage permissions, streams through OkHttpUtils, and checks the MD5 again
 * before onDownLoadFinish reports success.
 */
package com.ralvania.file.dialog;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvania.file.R;
import com.ralvania.file.retrofit.http.download.DownloadProvider;
import com.thl.permissions.PermissionHelper;
import com.thl.permissions.RequestPermissionListener;
import com.thl.utils.DeviceUtil;
import com.thl.utils.FileUtil;
import com.thl.utils.PackageUtil;
import com.thl.zipframe.config.AppFileConfig;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.File;
import java.util.List;

import okhttp3.Call;

public class DownloadDialog extends Dialog {
    /**
     * Target file built by setUrl from the folder and the URL's name; it stays null until setUrl
     * runs with a non-empty URL and a non-null folder, and downFile refuses to start while it is
     * null.
     */
    private File mSaveFile;
    /**
     * The progress views are only assigned in onCreate, so when start downloads without showing
     * the dialog they stay null and progress updates are skipped.
     */
    private ProgressBar mProgressBar;
    private TextView tv_process;
    private AppCompatActivity mActivity;
    private String downloadUrl;
    private File folder;
    private DownloadResultListener listener;
    /**
     * When false, start calls downFile directly and the dialog is never shown.
     */
    private boolean isNeedShowView;
    /**
     * fileMd5 is checked by FileUtil.checkFileMd5 both before downloading, to reuse an existing
     * file, and after downloading; when it is empty the after-download check is skipped.
     */
    private String descStr, titleStr, MarketPackages, fileMd5;
    /**
     * Decides the cancel text, whether the close icon shows, what the start button does, and
     * whether a finished download dismisses the dialog.
     */
    private int IsUpdate;

    public DownloadDialog(AppCompatActivity context) {
        super(context);
        mActivity = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_download);
        mProgressBar = findViewById(R.id.download_pb);
        tv_process = findViewById(R.id.tv_process);
        LinearLayout llProgressView = findViewById(R.id.ll_progress);
        LinearLayout llContentView = findViewById(R.id.ll_content);
        TextView tvLabel = findViewById(R.id.download_label);
        TextView tvTitle = findViewById(R.id.tv_title);
        TextView tvCancel = findViewById(R.id.tv_cancel);
        TextView tvDismiss = findViewById(R.id.tv_dismiss);
        ImageView ivCancel = findViewById(R.id.iv_cancel);
        // An empty description or title hides its view instead of showing a blank line.
        if (!TextUtils.isEmpty(descStr))
            tvLabel.setText(descStr);
        else tvLabel.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(titleStr))
            tvTitle.setText(titleStr);
        else tvTitle.setVisibility(View.GONE);
        // In forced mode (1) the close icon is hidden, and cancel finishes the whole activity
        // instead of only closing the dialog.
        tvCancel.setText(IsUpdate == 1 ? "退出" : "残忍拒绝");
        ivCancel.setVisibility(IsUpdate == 1 ? View.GONE : View.VISIBLE);
        tvCancel.setOnClickListener(v -> {
            if (IsUpdate == 1) {
                mActivity.finish();
            } else {
                dismiss();
            }
        });
        ivCancel.setOnClickListener(v -> dismiss());
        // Swaps the content area for the progress area and hides the close icon once the user
        // starts.
        findViewById(R.id.tv_start).setOnClickListener(v -> {
            llProgressView.setVisibility(View.VISIBLE);
            llContentView.setVisibility(View.GONE);
            ivCancel.setVisibility(View.GONE);
            // Market mode opens an installed market and closes immediately; no file is downloaded.
            if (IsUpdate == 2) {
                downloadFromMarket(MarketPackages);
                dismiss();
            } else {
                // Only optional mode (0) offers the button that hides the dialog while the
                // download goes on; forced mode keeps the dialog up.
                if (IsUpdate == 0)
                    tvDismiss.setVisibility(View.VISIBLE);
                downFile();
            }
        });
        // Only the dialog is hidden; the request keeps running and onDownLoadFinish still fires
        // later.
        tvDismiss.setOnClickListener(v -> {
            dismiss();
            Toast.makeText(mActivity.getApplicationContext(), "后台下载中...", Toast.LENGTH_LONG).show();
        });
        // Full-width, bottom-aligned window with a transparent background and slide animation;
        // setCancelable(false) stops the back key and outside taps from closing it.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
        setCancelable(false);
    }

    public DownloadDialog setDownloadResultListener(DownloadResultListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Entry point once configuration is done; it must run after setUrl, or downFile only shows an
     * error toast.
     */
    public void start() {
        if (isNeedShowView) {
            show();
        } else {
            downFile();
        }
    }

    public DownloadDialog setLabel(String descStr) {
        this.descStr = descStr;
        return this;
    }

    public DownloadDialog setTitleStr(String titleStr) {
        this.titleStr = titleStr;
        return this;
    }

    /**
     * @param IsUpdate 0: optional update, 1: forced update, 2: update through an app market
     */
    public DownloadDialog setIsUpdate(int IsUpdate) {
        this.IsUpdate = IsUpdate;
        return this;
    }

    /**
     * Comma-separated package names of app markets to try.
     */
    public DownloadDialog setMarketPackages(String MarketPackages) {
        this.MarketPackages = MarketPackages;
        return this;
    }

    public DownloadDialog setIsNeedShowView(boolean isNeedShowView) {
        this.isNeedShowView = isNeedShowView;
        return this;
    }

    public DownloadDialog setFileMd5(String fileMd5) {
        this.fileMd5 = fileMd5;
        return this;
    }

    public DownloadDialog setUrl(String downloadUrl) {
        return setUrl(downloadUrl, null);
    }

    public DownloadDialog setUrl(String downloadUrl, File folder) {
        return setUrl(downloadUrl, folder, null);
    }

    public DownloadDialog setUrl(String downloadUrl, File folder, String fileName) {
        this.downloadUrl = downloadUrl;
        if (!TextUtils.isEmpty(downloadUrl)) {
            int slashIndex = downloadUrl.lastIndexOf("/");
            int dotIndex = downloadUrl.lastIndexOf(".");
            if (dotIndex <= slashIndex) dotIndex = downloadUrl.length();
            String endName = downloadUrl.substring(dotIndex);
            if (TextUtils.isEmpty(fileName)) {
                fileName = downloadUrl.substring(slashIndex + 1, dotIndex);
            }
            fileName += endName;
            if (folder == null) {
                this.folder = AppFileConfig.getDownloadFile();
            } else {
                this.folder = folder;
            }
            // If no folder can be resolved, mSaveFile is not assigned here.
            if (this.folder != null) {
                String filePath = this.folder.getAbsolutePath() + File.separator + fileName;
                mSaveFile = new File(filePath);
            }
        }
        return this;
    }

    /**
     * Checks the comma-separated packages in order and opens the first installed one, passing this
     * app's package name. If none is installed, nothing happens.
     */
    private void downloadFromMarket(String pkNames) {
        // open the first installed market from the list
        String[] pks = pkNames.split(",");
        if (pks != null && pks.length > 0) {
            for (String pk : pks) {
                if (DeviceUtil.isAppInstalled(mActivity, pk)) {
                    DeviceUtil.openMarket(mActivity, pk, PackageUtil.getPackageName(mActivity));
                    break;
                }
            }
        }
    }

    private void downFile() {
        if (TextUtils.isEmpty(downloadUrl) || mSaveFile == null) {
            Toast.makeText(mActivity.getApplicationContext(), "download url is null", Toast.LENGTH_LONG).show();
        } else {
            // A file already on disk that matches fileMd5 is finished immediately, with no network
            // call and no permission request.
            if (mSaveFile.exists() && FileUtil.checkFileMd5(mSaveFile.getAbsolutePath(), fileMd5)) {
                // file already downloaded and verified
                if (mProgressBar != null) {
                    mProgressBar.setProgress(100);
                    tv_process.setText("100%");
                }
                Toast.makeText(mActivity.getApplicationContext(), "下载完成", Toast.LENGTH_LONG).show();
                onDownLoadFinish();
            } else {
                // A file that fails the check is removed before downloading, so FileCallBack
                // writes a fresh one.
                if (mSaveFile.exists()) {
                    mSaveFile.delete();
                }
                // Storage permissions are requested before every download; on denial there is only
                // a toast, and the listener is not called.
                PermissionHelper.requestPermission(mActivity.getSupportFragmentManager(), new RequestPermissionListener() {
                    @Override
                    public void onFailed(List<String> permissions) {
                        Toast.makeText(mActivity, "未授权权限，无法使用该功能", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess() {
                        // FileCallBack writes into folder under mSaveFile's name, so the received
                        // file and mSaveFile are the same path.
                        OkHttpUtils
                                .get()
                                .url(downloadUrl)
                                .build()
                                .execute(new FileCallBack(folder.getAbsolutePath(), mSaveFile.getName()) {
                                    @Override
                                    public void onError(Call call, Exception e, int id) {
                                        if (listener != null)
                                            listener.onError();
                                        else
                                            Toast.makeText(mActivity.getApplicationContext(), "下载失败", Toast.LENGTH_LONG).show();
                                    }

                                    @Override
                                    public void onResponse(File response, int id) {
                                        // The downloaded file is checked against fileMd5; a
                                        // mismatch is deleted and reported as an error, so
                                        // onDownLoadFinish and the install never see it.
                                        if (!TextUtils.isEmpty(fileMd5)
                                                && !FileUtil.checkFileMd5(mSaveFile.getAbsolutePath(), fileMd5)) {
                                            if (mSaveFile.exists()) {
                                                mSaveFile.delete();
                                            }
                                            if (listener != null)
                                                listener.onError();
                                            else
                                                Toast.makeText(mActivity.getApplicationContext(), "下载失败", Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                        onDownLoadFinish();
                                    }

                                    @Override
                                    public void inProgress(float progress, long total, int id) {
                                        if (mProgressBar != null) {
                                            // progress runs from 0 to 1 and is scaled to a
                                            // percentage; for example, 0.375 becomes 37.
                                            mProgressBar.setProgress((int) (100 * progress));
                                            tv_process.setText((int) (100 * progress) + "%");
                                        }
                                    }
                                });
                    }
                }, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            }
        }
    }

    /**
     * Forced mode keeps the dialog on screen after finishing. The isShowing guard covers headless
     * downloads and dialogs the user already hid. Success is reported only if the file exists, and
     * only .apk files go on to install.
     */
    private void onDownLoadFinish() {
        if (IsUpdate != 1) {
            if (isShowing())
                dismiss();
        }
        if (mSaveFile.exists()) {
            if (listener != null)
                listener.onSuccess(mSaveFile.getAbsolutePath());
            if (mSaveFile.getName().endsWith(".apk")) {
                install(mActivity.getApplicationContext());
            }
        }
    }

    /**
     * Opens the system installer for mSaveFile. It is started from the application context, so
     * FLAG_ACTIVITY_NEW_TASK is needed.
     */
    private void install(Context context) {
        Intent intent = new Intent(
                Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri data;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // content Uri via FileProvider is required from Android 7.0
            data = DownloadProvider.getUriForFile(context, DownloadProvider.getAuthority(context), mSaveFile);
            // The read grant lets the installer open the content Uri issued by DownloadProvider.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            // Below Android 7.0 a plain file Uri is passed directly.
            data = Uri.fromFile(mSaveFile);
        }
        intent.setDataAndType(data, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }


    /**
     * onError fires on a network failure or an MD5 mismatch; a denied permission does not trigger
     * it.
     */
    public interface DownloadResultListener {
        void onSuccess(String path);

        void onError();
    }
}
