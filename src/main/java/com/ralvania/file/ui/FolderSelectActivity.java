/*
 * Lets the user walk the directory tree and pick a folder, which goes back to the caller as a
 * FileBean under "key_bundle" with RESULT_OK. Browsing starts at the path passed in, or at the
 * external storage root when none is given. Each tap on a directory row replaces defaultPath and
 * lists it again, and back climbs one level via getParent.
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

import com.ralvania.file.R;
import com.ralvania.file.holder.FilesDataHolder;
import com.thl.framework.statusbar.StatusBarDefaultUtils;
import com.thl.recycleviewutils.RecycleItemCallBack;
import com.thl.recycleviewutils.RecyclerDataHolder;
import com.thl.recycleviewutils.adapter.RecyclerAdapter;
import com.thl.zipframe.base.BaseAppActivity;
import com.thl.zipframe.bean.FileBean;
import com.thl.zipframe.utils.FileScanner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FolderSelectActivity extends BaseAppActivity {

    TextView tv_current_location;
    RecyclerView recycler_view;

    RecyclerAdapter adapter;

    Activity mActivity;

    /**
     * Directory being listed right now. initData reads it, and row taps and back presses change it
     * before listing again.
     */
    String defaultPath;

    public static void openActivity(Activity context, String currentPath) {
        Intent intent = new Intent(context, FolderSelectActivity.class);
        intent.putExtra("key_common", currentPath);
        // The caller's onActivityResult has to match request code 4374 to receive the chosen
        // folder.
        context.startActivityForResult(intent, 4374);
    }

    @Override
    public void initializeView() {
        StatusBarDefaultUtils.newInstance(this).setTextBlack(true);
        mActivity = this;
        super.initPubTitleBar("文件管理");
        tv_current_location = findViewById(R.id.tv_current_location);
        recycler_view = findViewById(R.id.recycler_view);
        recycler_view.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RecyclerAdapter(this);
        recycler_view.setAdapter(adapter);
    }

    @Override
    protected void initParams(Intent intent) {
        defaultPath = intent.getStringExtra("key_common");
        if (TextUtils.isEmpty(defaultPath)) {
            defaultPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
    }

    @Override
    public void initData() {
        tv_current_location.setText("位置："+defaultPath);
        // listFiles returns null when the path is not a readable directory; that case gives an
        // empty list and shows the empty view.
        File[] files = new File(defaultPath).listFiles();
        List<RecyclerDataHolder> holders = new ArrayList<>();

        if (files != null) {
            for (File file : files) {
                FileBean fileBean = FileScanner.newFileBean(file.getAbsolutePath());
                // Every entry, file or folder, is listed, but only directory rows react to taps;
                // taps on plain files do nothing.
                RecyclerDataHolder<FileBean> holder = new FilesDataHolder(fileBean, true);
                holder.setItemCallBack(new RecycleItemCallBack<FileBean>() {
                    @Override
                    public void onItemClick(int position, FileBean bean, int viewId) {
                        if (new File(bean.getFilePath()).isDirectory()) {
                            if (viewId == R.id.iv_select_status) {
                                // The launching intent is reused as the result, so it still
                                // carries the original "key_common" path next to the chosen
                                // folder.
                                Intent intent = getIntent();
                                intent.putExtra("key_bundle", bean);
                                setResult(RESULT_OK, intent);
                                finish();
                            } else {
                                // Going into a folder replaces the path and lists it again at
                                // once, on the main thread.
                                defaultPath = bean.getFilePath();
                                initData();
                            }
                        }
                    }
                });
                holders.add(holder);
            }
        }

        adapter.setDataHolders(holders);
        findViewById(R.id.ll_no_content).setVisibility(holders.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Back exits at the storage root or at the filesystem top. Anywhere else it goes up one level, including above
        // the starting path if that path lies under the root.
        if (TextUtils.equals(defaultPath, Environment.getExternalStorageDirectory().getAbsolutePath())) {
            super.onBackPressed();
        } else {
            String parent = new File(defaultPath).getParent();
            if (parent == null) {
                super.onBackPressed();
                return;
            }
            defaultPath = parent;
            initData();
        }
    }

    @Override
    public int thisLayoutResourceId() {
        return R.layout.activity_files_manager;
    }

}
