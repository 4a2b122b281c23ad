/*
 * Lists the apps installed on the device, one row per app, and opens an uninstall request for the
 * app whose row is tapped. initializeView finds the views and attaches an empty RecyclerAdapter.
 * initData then scans the installed apps, wraps each in an ApplicationDataHolder with a click
 * callback, hands the list to the adapter and shows the empty-state layout only when the list is
 * empty.
 */
package com.ralvania.file.ui;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvania.file.R;
import com.ralvania.file.holder.ApplicationDataHolder;
import com.thl.framework.statusbar.StatusBarDefaultUtils;
import com.thl.recycleviewutils.RecycleItemCallBack;
import com.thl.recycleviewutils.RecyclerDataHolder;
import com.thl.recycleviewutils.adapter.RecyclerAdapter;
import com.thl.utils.PackageUtil;
import com.thl.zipframe.base.BaseAppActivity;

import java.util.ArrayList;
import java.util.List;

public class AppListActivity extends BaseAppActivity {
    LinearLayout ll_no_content;
    private RecyclerView recyclerView;
    RecyclerAdapter adapter;
    Activity mContext;

    @Override
    public int thisLayoutResourceId() {
        return R.layout.activity_files_list;
    }

    @Override
    public void initializeView() {
        super.initPubTitleBar("应用管理", true);
        StatusBarDefaultUtils.newInstance(this).setTextBlack(true);
        mContext = this;

        ll_no_content = findViewById(R.id.ll_no_content);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        adapter = new RecyclerAdapter(mContext);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        // The inherited refresh flag is set before super.onResume() so the base class sees it
        // during this same resume.
        isNeedRefresh = true;
        super.onResume();
    }

    @Override
    public void initData() {
        // Posting to the recycler view runs the scan after the current main-thread work, once the
        // views from initializeView exist; the scan itself still runs on the main thread.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                List<RecyclerDataHolder> dataHolders = new ArrayList<>();
                List<PackageUtil.ApplicationInfo> applications =
                        PackageUtil.scanLocalInstallAppList(mContext);
                for (PackageUtil.ApplicationInfo applicationInfo : applications) {
                    ApplicationDataHolder dataHolder = new ApplicationDataHolder(applicationInfo);
                    dataHolder.setItemCallBack(new RecycleItemCallBack<PackageUtil.ApplicationInfo>() {
                        @Override
                        public void onItemClick(int pos, PackageUtil.ApplicationInfo data, int type) {
                            // Starts the system uninstall flow for this row's package; the list is
                            // not changed here.
                            PackageUtil.unInstallAppIntent(mContext,data.getMyPackageName());
                        }
                    });
                    dataHolders.add(dataHolder);
                }
                adapter.setDataHolders(dataHolders);
                // With zero apps scanned, the adapter gets an empty list and the placeholder
                // becomes visible.
                ll_no_content.setVisibility(dataHolders.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });

    }
}
