/*
 * Lets the user pick a destination folder for the files passed in the launch intent, browsing
 * folders the same way as the manager, except that rows only navigate into folders. After a
 * confirmation dialog, doMove copies each file into the folder being shown and deletes its source,
 * then reports the affected paths to FileHelper.updateMultiFile. That call's success callback
 * returns RESULT_OK to the caller and closes the screen, so the caller must start it through
 * openActivity for the result to arrive.
 */
package com.ralvania.file.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.FileUtils;
import com.ralvania.file.R;
import com.ralvania.file.dialog.CommonDialog;
import com.ralvania.file.holder.FilesDataHolder;
import com.thl.framework.statusbar.StatusBarDefaultUtils;
import com.thl.recycleviewutils.RecycleItemCallBack;
import com.thl.recycleviewutils.RecyclerDataHolder;
import com.thl.recycleviewutils.adapter.RecyclerAdapter;
import com.thl.utils.FileUtil;
import com.thl.zipframe.base.BaseAppActivity;
import com.thl.zipframe.bean.FileBean;
import com.thl.zipframe.utils.FileHelper;
import com.thl.zipframe.utils.FileScanner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FilesMoveActivity extends BaseAppActivity {

    Activity mActivity;
    String defaultPath;

    RecyclerView recycler_view;
    TextView tv_confirm;
    TextView tv_current_location;

    RecyclerAdapter adapter;
    /**
     * Files to move, read from the intent. doMove iterates over it directly, so the extra has to
     * be present.
     */
    List<FileBean> moveList;

    public final static int FILE_MOVE_CODE = 4375;


    /**
     * The files travel as a serializable ArrayList extra, and the screen is started for a result
     * under FILE_MOVE_CODE.
     */
    public static void openActivity(Activity activity, String path, ArrayList<FileBean> fileBeans) {
        Intent intent = new Intent(activity, FilesMoveActivity.class);
        intent.putExtra("key_common", path);
        intent.putExtra("key_bundle", fileBeans);
        activity.startActivityForResult(intent, FILE_MOVE_CODE);
    }

    @Override
    public void onClick(View v) {
        // Cancel closes the screen without setting a result.
        if (v.getId() == R.id.tv_cancel) {
            finish();
        } else if (v.getId() == R.id.tv_confirm) {
            new CommonDialog(mActivity, "确定移动到此处？", new CommonDialog.CommonListener() {
                @Override
                public void doSure() {
                    doMove();
                }
            }).show();
        }
    }

    /**
     * Moves every file into the folder currently shown. Each file adds two entries to the path
     * list, its source and the destination folder; for two files the list holds src1, dest, src2,
     * dest.
     */
    private void doMove() {
        List<String> list = new ArrayList<>();
        for (FileBean bean : moveList) {
            list.add(bean.getFilePath());
            list.add(defaultPath);
            // FileUtil.getNewFilePath works out the target path from the source path and the
            // destination folder.
            String filePath = FileUtil.getNewFilePath(bean.getFilePath(), new File(defaultPath));
            try {
                FileUtil.copyFile(bean.getFilePath(), filePath);
                // The source is deleted only after copyFile returns without throwing; a failed
                // copy is logged and the loop goes on with the next file. A folder goes with its
                // content.
                FileUtils.delete(bean.getFilePath());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The path list includes files whose copy failed, because entries are added before the
        // copy is tried.
        FileHelper.updateMultiFile(mActivity, list, new FileHelper.OnFileHelperListener() {
            @Override
            public void onSuccess() {
                Intent intent = getIntent();
                // The launch intent is sent back as the result data.
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public void initializeView() {
        StatusBarDefaultUtils.newInstance(this).setTextBlack(true);
        mActivity = this;
        super.initPubTitleBar("移动到");
        tv_confirm = findViewById(R.id.tv_confirm);
        tv_current_location = findViewById(R.id.tv_current_location);
        tv_confirm.setOnClickListener(this);
        findViewById(R.id.tv_cancel).setOnClickListener(this);

        recycler_view = findViewById(R.id.recycler_view);
        recycler_view.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RecyclerAdapter(this);
        recycler_view.setAdapter(adapter);
    }

    @Override
    protected void initParams(Intent intent) {
        // A missing or empty path falls back to the storage root, as in the manager.
        defaultPath = intent.getStringExtra("key_common");
        if (TextUtils.isEmpty(defaultPath)) {
            defaultPath = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        // An unchecked cast of the serializable extra back to a list of FileBean.
        moveList = (List<FileBean>) intent.getSerializableExtra("key_bundle");
    }

    @Override
    public void initData() {
        tv_current_location.setText("位置：" + defaultPath);

        File defaultFile = new File(defaultPath);
        File[] files = defaultFile.listFiles();

        List<RecyclerDataHolder> list = new ArrayList<>();
        if (files != null) {
            for (File file : files) {
                FileBean bean = FileScanner.newFileBean(file.getAbsolutePath());
                // Rows are built outside edit mode, so no selection state is shown.
                RecyclerDataHolder<FileBean> holder = new FilesDataHolder(bean, false);
                holder.setItemCallBack(new RecycleItemCallBack<FileBean>() {
                    @Override
                    public void onItemClick(int position, FileBean bean, int viewId) {
                        // Taps on files do nothing; only folders can be entered.
                        if (new File(bean.getFilePath()).isDirectory()) {
                            defaultPath = bean.getFilePath();
                            initData();
                        }
                    }
                });
                list.add(holder);
            }
        }
        adapter.setDataHolders(list);

        if (list.isEmpty()) {
            findViewById(R.id.ll_no_content).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ll_no_content).setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // The same root rule as the file manager applies: back leaves the screen only at the
        // storage root string, or at the filesystem top.
        if (TextUtils.equals(defaultPath, android.os.Environment.getExternalStorageDirectory().getAbsolutePath())) {
            super.onBackPressed();
        } else {
            File current = new File(defaultPath);
            // The filesystem top has no parent, so the screen closes there instead of climbing
            // further.
            if (current.getParent() == null) {
                super.onBackPressed();
                return;
            }
            defaultPath = current.getParent();
            initData();
        }
    }

    @Override
    public int thisLayoutResourceId() {
        return R.layout.activity_files_move;
    }
}
