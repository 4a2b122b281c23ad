/*
 * Lets the user name a zip archive, choose its destination folder and optionally set a password,
 * then compresses the selected files into it. The file list arrives as the intent extra
 * "key_bundle", which initParams reads and initData checks before prefilling the name and folder.
 * onClick handles three taps: folder selection, whose result returns through onActivityResult
 * under the same key; the password toggle; and confirm, which reaches startZip through a password
 * dialog or an ad callback. startZip compresses and saves a record on a background thread, then
 * posts events and finishes on the main thread.
 */
package com.ralvania.file.ui;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvania.file.R;
import com.ralvania.file.constant.AdShowUtils;
import com.ralvania.file.dialog.EditPwdDialog;
import com.ralvania.file.event.RefreshEvent;
import com.thl.framework.statusbar.StatusBarTransluteUtils;
import com.thl.utils.FileUtil;
import com.thl.zipframe.base.BaseAppActivity;
import com.thl.zipframe.bean.FileBean;
import com.thl.zipframe.config.AppFileConfig;

import ir.mahdi.mzip.zip.ZipArchive;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ZipSettingActivity extends BaseAppActivity {

    /**
     * Files to compress, read from the intent; initData closes the activity when this is null or
     * empty.
     */
    List<FileBean> bean;

    private TextView mTvConfirm;
    private TextView et_input_folder;
    private EditText etInputContent;
    private LinearLayout tvSelectFolder;
    TextView tv_zip;
    ImageView iv_pwd_open;

    /**
     * Destination folder. It starts as AppFileConfig's zip folder and is replaced by the folder
     * returned from FolderSelectActivity.
     */
    String folderPath;
    /**
     * Starts false. Each tap on iv_pwd_open flips it, and it decides whether confirm asks for a
     * password.
     */
    boolean hasPwd;
    /**
     * With nothing selected, a toast is shown and no activity starts; otherwise the list travels
     * as a serializable extra under the key initParams reads.
     */
    public static void openActivity(Context context, ArrayList<FileBean> bean) {
        if(bean==null||bean.isEmpty()){
            Toast.makeText(context, "请选择需要压缩的文件！", Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(context, ZipSettingActivity.class);
        intent.putExtra("key_bundle", bean);
        context.startActivity(intent);
    }

    @Override
    public void initializeView() {

        StatusBarTransluteUtils utils = StatusBarTransluteUtils.newInstance(this);
        utils.setStatusBarTransparent().setTextBlack(true);

        findViewById(R.id.iv_back).setOnClickListener(v -> finish());

        et_input_folder = findViewById(R.id.et_input_folder);
        etInputContent = findViewById(R.id.et_input_content);
        tvSelectFolder = findViewById(R.id.tv_select_folder);
        tv_zip = findViewById(R.id.tv_zip);
        iv_pwd_open = findViewById(R.id.iv_pwd_open);

        mTvConfirm = findViewById(R.id.tv_confirm);

        // The activity itself is the listener for these three views; onClick tells them apart by
        // view id.
        mTvConfirm.setOnClickListener(this);
        iv_pwd_open.setOnClickListener(this);
        tvSelectFolder.setOnClickListener(this);

        tv_zip.setSelected(true);

        et_input_folder.setText(AppFileConfig.getZipFolder().getAbsolutePath());

    }

    @Override
    protected void initParams(Intent intent) {
        bean = (ArrayList<FileBean>) intent.getSerializableExtra("key_bundle"); //选择的需要压缩的文件
    }

    @Override
    public void initData() {

        if(bean==null||bean.isEmpty()){
            finish();
            return;
        }
        // The archive name is prefilled from the first selected file's path.
        etInputContent.setText(FileUtil.getFileNameWithOutSuffix(bean.get(0).getFilePath()));

        folderPath = AppFileConfig.getZipFolder().getAbsolutePath();
        et_input_folder.setText(folderPath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result with no data, keeps the previous folder.
        if(resultCode==RESULT_OK&&data!=null){
            FileBean selectFile = (FileBean) data.getSerializableExtra("key_bundle");
            folderPath = selectFile.getFilePath();
            et_input_folder.setText(folderPath);
        }
    }

    @Override
    public void onClick(View v) {
        // The name is read at tap time, so the dialog and ad callbacks below capture it as typed
        // then.
        String resultName = etInputContent.getText().toString();

        if(v.getId()==R.id.tv_select_folder){
            // The picker opens at the parent of the current folder; for example, /storage/x/zip
            // opens /storage/x.
            FolderSelectActivity.openActivity(ZipSettingActivity.this,new File(folderPath).getParent());
            return;
        }else if(v.getId()==R.id.iv_pwd_open){
            hasPwd=!hasPwd;
            iv_pwd_open.setImageResource(hasPwd?R.mipmap.icon_select_status:R.mipmap.icon_select);
            return;
        }

        // TextUtils.isEmpty is true only for null or zero length, so a name made of spaces passes
        // this check.
        if (TextUtils.isEmpty(resultName)) {
            showToast("压缩包名字不能为空！", Toast.LENGTH_SHORT);
            return;
        }


        // A password is collected through the dialog's onConfirm; without one, zipping starts only
        // in the ad's doSkip callback, with an empty password.
        if (hasPwd) {
            new EditPwdDialog(this).setListener(new EditPwdDialog.OnEditPwdListener() {
                @Override
                public void onConfirm(String pwd) {
                    ZipSettingActivity.this.startZip(resultName, pwd);
                }
            }).show();
        }else{
            AdShowUtils.showAdVideo(this, new AdShowUtils.AdListener() {
                @Override
                public void doSkip() {
                    ZipSettingActivity.this.startZip(resultName, "");
                }
            });

        }
    }



    public void startZip(String resultName,String pwd){

        // zip4j adds to an archive that already exists: a taken name gets a free one, name(1).zip
        String resultPath = FileUtil.getNewFilePath(resultName + ".zip", new File(folderPath));
        loadingView.showLoading("正在压缩，请稍等。。");
        // Compressing and saving the record run off the main thread; the result is shown on it.
        new Thread(() -> {
            ZipArchive zipArchive = new ZipArchive();
            // Every selected path goes into the same archive at resultPath with the same password,
            // one call per file.
            for (FileBean fileBean:bean){
                zipArchive.zip(fileBean.getFilePath(),resultPath,pwd);
            }

            FileBean fileBean= new FileBean();
            fileBean.setFilePath(resultPath);
            fileBean.setFileType(4);
            // The size is read after all files are added, so it is the size of the finished
            // archive.
            fileBean.setFileSize(new File(resultPath).length());
            fileBean.setFileTime(System.currentTimeMillis());
            fileBean.save();

            runOnUiThread(() -> {
                loadingView.hideLoading();
                showToast("压缩成功，保存路径："+resultPath,Toast.LENGTH_LONG);
                // A sticky post keeps the new record for subscribers that register later; the
                // RefreshEvent below goes only to current subscribers.
                EventBus.getDefault().postSticky(fileBean);

                RefreshEvent refreshEvent = new RefreshEvent();
                refreshEvent.setRefrshUnZip(true);
                EventBus.getDefault().post(refreshEvent);

                // The activity finishes only after both events are posted and the toast is shown.
                finish();
            });
        }).start();
    }

    @Override
    public int thisLayoutResourceId() {
        return R.layout.activity_setting_zip;
    }



}
