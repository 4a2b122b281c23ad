/*
 * Shows a settings screen for extracting one archive, passed in as a FileBean, into a folder the
 * user can change, under a subfolder name they can edit. Clicks on the two delete options only
 * toggle deleteFile, and the folder option opens a picker whose result replaces folderPath. Any
 * other click validates the name and sends RAR files to unRar. Encrypted ZIPs go through a
 * password dialog and others go straight to unzip. Both extractors save a fileType 7 FileBean for
 * the output folder, optionally delete the source archive, post EventBus events and close the
 * screen on success.
 */
package com.ralvania.file.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvania.file.R;
import com.ralvania.file.dialog.EditPwdDialog;
import com.ralvania.file.event.RefreshEvent;
import com.thl.framework.statusbar.StatusBarTransluteUtils;
import com.thl.utils.FileUtil;
import com.thl.zipframe.base.BaseAppActivity;
import com.thl.zipframe.bean.FileBean;
import com.thl.zipframe.config.AppFileConfig;
import com.umeng.analytics.MobclickAgent;

import de.innosystec.unrar.Archive;
import de.innosystec.unrar.rarfile.FileHeader;

import java.io.File;
import java.io.FileOutputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.greenrobot.eventbus.EventBus;

public class UnZipSettingActivity extends BaseAppActivity {


    /**
     * The archive to extract, read from the launching intent; initData closes the screen when it
     * is null, so later handlers rely on it.
     */
    FileBean bean;
    private Button btConfirm;
    private TextView et_input_folder;
    private EditText etInputContent;
    private LinearLayout tvSelectFolder;
    private TextView tv_delete_no;
    private TextView tv_delete;

    /**
     * Parent folder for extraction; the output goes to folderPath + separator + the typed name,
     * e.g. "/sdcard/unzip" and "photos" give "/sdcard/unzip/photos".
     */
    String folderPath;

    /**
     * Extras are stored under "key_bundle", the same key initParams reads back.
     */
    public static void openActivity(Context context, FileBean bean) {
        Intent intent = new Intent(context, UnZipSettingActivity.class);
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
        tv_delete_no = findViewById(R.id.tv_delete_no);
        tv_delete = findViewById(R.id.tv_delete);
        btConfirm = findViewById(R.id.bt_confirm);

        btConfirm.setOnClickListener(this);

        tv_delete_no.setOnClickListener(this);
        tv_delete.setOnClickListener(this);
        tvSelectFolder.setOnClickListener(this);

        et_input_folder.setText(AppFileConfig.getUnZipFolder().getAbsolutePath());
    }

    @Override
    protected void initParams(Intent intent) {
        bean = (FileBean) intent.getSerializableExtra("key_bundle"); //选择的需要解压的文件
    }

    @Override
    public void initData() {
        // Without an archive there is nothing to extract, so the screen closes before any view is
        // filled.
        if (bean == null) {
            finish();
            return;
        }
        // Prefills the subfolder name from the archive path via FileUtil, so the user can confirm
        // without typing.
        etInputContent.setText(FileUtil.getFileNameWithOutSuffix(bean.getFilePath()));

        // Also sets folderPath, which initializeView left unset while showing the same default in
        // the view.
        folderPath = AppFileConfig.getUnZipFolder().getAbsolutePath();
        et_input_folder.setText(folderPath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked: any successful result that carries a FileBean under
        // "key_bundle" replaces the target folder and its label.
        if(resultCode==RESULT_OK&&data!=null){
            FileBean selectFile = (FileBean) data.getSerializableExtra("key_bundle");
            folderPath = selectFile.getFilePath();
            et_input_folder.setText(folderPath);
        }
    }

    /**
     * Whether the source archive is removed after a successful extraction; it starts false and
     * only the two option views change it.
     */
    boolean deleteFile=false;
    @Override
    public void onClick(View v) {
        String fileName;
        if(v.getId()==R.id.tv_delete_no){//不删除
            deleteFile=false;
            tv_delete_no.setBackgroundResource(R.drawable.shape_yellow_line_40);
            tv_delete_no.setTextColor(Color.parseColor("#36A9F1"));

            tv_delete.setBackgroundResource(R.drawable.shape_gray_line_40);
            tv_delete.setTextColor(Color.parseColor("#FF999999"));

            return;
        }else if(v.getId()==R.id.tv_delete){//删除
            deleteFile=true;
            tv_delete.setBackgroundResource(R.drawable.shape_yellow_line_40);
            tv_delete.setTextColor(Color.parseColor("#36A9F1"));

            tv_delete_no.setBackgroundResource(R.drawable.shape_gray_line_40);
            tv_delete_no.setTextColor(Color.parseColor("#FF999999"));
            return;
        }else if(v.getId()==R.id.tv_select_folder){
            // The picker starts at the parent of the current target folder.
            FolderSelectActivity.openActivity(UnZipSettingActivity.this,new File(folderPath).getParent());
            return;
        }

        // Reached for any clicked view other than the three option views, such as the confirm
        // button.
        fileName=etInputContent.getText().toString();

        if(TextUtils.isEmpty(fileName)){
            showToast("名字不能为空！",Toast.LENGTH_SHORT);
            return;
        }

        MobclickAgent.onEvent(this,"decompress1");
        // The extension check is case-insensitive, so "A.RAR" also takes the RAR path; RAR
        // archives never reach the password dialog from here.
        if(bean.getFilePath().toLowerCase().endsWith(".rar")){ //rar压缩包
            unRar(bean.getFilePath(),folderPath+File.separator+fileName,"");
            return ;
        }

        try {

            // Opened here only to test for encryption; unzip opens the file again to extract it.
            ZipFile zipFile = new ZipFile(bean.getFilePath());
            if (zipFile.isEncrypted()) {  //加密压缩包
                showPWdDialog(fileName);
            } else {
                unzip(bean.getFilePath(), folderPath+File.separator+fileName, "");
            }
        } catch (ZipException e) {
            // A file that zip4j cannot read as a ZIP ends here, and its message is shown as a
            // toast.
            e.printStackTrace();
            showToast(e.getMessage(), Toast.LENGTH_SHORT);
        }
    }

    /**
     *  弹窗输入密码
     */
    private void showPWdDialog(String folderName){
        // The typed password is passed to unzip for non-RAR paths; the dialog keeps the folder
        // name captured at click time.
        new EditPwdDialog(this).setShowTwo(false).setListener(new EditPwdDialog.OnEditPwdListener() {
            @Override
            public void onConfirm(String pwd) {
                if(bean.getFilePath().endsWith(".rar")){
                    unRar(bean.getFilePath(), folderPath+File.separator + folderName,"" );//解压到目标路径
                }else{
                    unzip(bean.getFilePath(), folderPath+File.separator + folderName, pwd);//解压到目标路径
                }
            }
        }).show();
    }


    /**
     * 解压zip到指定路径
     *
     * @param zipPath    zip文件路径
     * @param descDir    指定解压后的文件夹
     * @param passwd     解压密码
     */
    public void unzip(String zipPath, String descDir, String passwd) {
        try {
            // The loading view stays up until the final hideLoading, which runs after both success
            // and a caught failure.
            loadingView.showLoading("正在解压，请稍等。。");
            ZipFile zipFile = new ZipFile(zipPath);
            if (zipFile.isEncrypted()) {
                // The password is applied only when the archive reports encryption; otherwise the
                // given string is ignored.
                zipFile.setPassword(passwd);
            }
            zipFile.extractAll(descDir);

            // Records the output folder as a fileType 7 entry; its size is File.length() of the
            // folder path, not a sum of the extracted files.
            FileBean fileBean= new FileBean();
            fileBean.setFilePath(descDir);
            fileBean.setFileType(7);
            fileBean.setFileTime(System.currentTimeMillis());
            fileBean.setFileSize(new File(descDir).length());
            fileBean.save();
            if(deleteFile){//删除压缩包
                new File(zipPath).delete();

                FileBean fileDel = new FileBean();
                fileDel.setFileType(4);
                // Sticky, so a ZipRecordActivity subscriber created later still receives it and
                // reloads its list, since it reacts to fileType 4.
                EventBus.getDefault().postSticky(fileDel);

                RefreshEvent refreshEvent = new RefreshEvent();
                refreshEvent.setRefrshUnZip(true);
                EventBus.getDefault().post(refreshEvent);
            }
            showToast("解压成功！",Toast.LENGTH_LONG);
            // Sticky event carrying the new folder record for subscribers of FileBean; it is
            // posted after the toast and just before the screen closes.
            EventBus.getDefault().postSticky(fileBean);
            finish();

        } catch (Exception e) {
            e.printStackTrace();
            showToast("解压失败",Toast.LENGTH_LONG);
        }
        loadingView.hideLoading();
    }

    /**
     * 解压rar压缩包
     *
     * @param zipPath rar文件路径
     * @param descDir 指定解压后的文件夹
     * @param passwd  未使用
     */
    public void unRar(String zipPath, String descDir, String passwd) {

        Archive archive = null;
        FileOutputStream fos = null;
        loadingView.showLoading("正在解压，请稍等。。");

        try {
            archive = new Archive(new File(zipPath));

            // Encrypted RAR archives are refused with a toast, and nothing is written or recorded.
            if (archive.isEncrypted()) {  //判断是否加密
                showToast("压缩包被加密,无法解压",Toast.LENGTH_LONG);
            } else {
                for (int i = 0; i < archive.getFileHeaders().size(); i++) {
                    FileHeader fileHeader = archive.getFileHeaders().get(i);
                    String fileName;
                    if(fileHeader.isUnicode()){
                        fileName=fileHeader.getFileNameW().trim();
                    }else{
                        fileName=fileHeader.getFileNameString().trim();
                    }
                    // 替换目录符
                    fileName=fileName.replaceAll("\\\\","/");
                    // Backslash separators were converted to "/" on the previous line so that
                    // nested entries resolve into subfolders of descDir.
                    File file = new File(descDir, fileName);
                    // Entries whose resolved path falls outside descDir are skipped silently; for
                    // example "../a.txt" under "/x/out" resolves to "/x/a.txt" and is not written.
                    if (!isInsideDir(new File(descDir), file)) {
                        continue;
                    }

                    if (fileHeader.isDirectory()) {
                        // 创建压缩包中的文件夹
                        file.mkdirs();
                    } else {
                        // Parent folders are created first because an archive may list a file
                        // before, or without, its directory entry.
                        File parent = file.getParentFile();
                        if (parent != null && !parent.exists()) {
                            parent.mkdirs();
                        }
                        // One stream per entry, closed right after extraction; the field copy lets
                        // the finally block close it if extraction throws.
                        fos = new FileOutputStream(file);
                        archive.extractFile(fileHeader, fos);
                        fos.close();
                    }
                }

                archive.close();

                FileBean fileBean= new FileBean();
                fileBean.setFilePath(descDir);
                fileBean.setFileType(7);
                fileBean.setFileTime(System.currentTimeMillis());
                fileBean.setFileSize(new File(descDir).length());
                fileBean.save();
                if(deleteFile){//删除压缩包
                    new File(zipPath).delete();

                    FileBean fileDel = new FileBean();
                    fileDel.setFileType(4);

                    RefreshEvent refreshEvent = new RefreshEvent();
                    refreshEvent.setRefrshUnZip(true);
                    EventBus.getDefault().post(refreshEvent);
                }
                showToast("解压成功！",Toast.LENGTH_LONG);
                EventBus.getDefault().postSticky(fileBean);
                finish();

            }
        }  catch (Exception e) {
            // Any failure, including an IOException from isInsideDir, aborts the remaining
            // entries, and files already written stay on disk.
            e.printStackTrace();
            showToast("解压失败，不支持v5以上的压缩包",Toast.LENGTH_LONG);
        } finally {
            // Runs on every path, including the encrypted-archive refusal, so the loading view is
            // always dismissed.
            loadingView.hideLoading();
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (archive != null) {
                    archive.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Compares canonical paths, so ".." segments are resolved before the check and the dir itself
     * also counts as inside.
     */
    private static boolean isInsideDir(File dir, File file) throws java.io.IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The trailing separator keeps a sibling such as "/x/outer" from matching the dir "/x/out"
        // by plain prefix.
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.equals(dirPath) || filePath.startsWith(prefix);
    }

    @Override
    public int thisLayoutResourceId() {
        return R.layout.activity_setting_unzip;
    }



}
