/*
 * Lists extracted-file records from the LitePal database and hides any whose file no longer exists
 * on disk, deleting those stale rows as it goes. initData builds one FileOptionsDataHolder per
 * surviving record and passes the list to a RecyclerAdapter. A sticky FileBean event of type 7
 * reruns initData, and so does a confirmed menu action. initializeView must run before initData,
 * because initData uses the adapter and empty view that it creates.
 */
package com.ralvania.file.ui.fragment;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvania.file.R;
import com.ralvania.file.dialog.FileMenuDialog;
import com.ralvania.file.holder.FileOptionsDataHolder;
import com.ralvania.file.ui.FilesManagerActivity;
import com.thl.recycleviewutils.RecycleItemCallBack;
import com.thl.recycleviewutils.RecyclerDataHolder;
import com.thl.recycleviewutils.adapter.RecyclerAdapter;
import com.thl.zipframe.base.BaseAppFragment;
import com.thl.zipframe.bean.FileBean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.litepal.LitePal;

public class UnZipRecordFragment extends BaseAppFragment {

    RecyclerView recyclerView;
    LinearLayout llNoContent;
    RecyclerAdapter adapter;
    Activity mActivity;

    /**
     * Because the subscription is sticky, a type-7 bean posted before this fragment subscribed is
     * still delivered. Removing it afterwards stops the same event from reloading the list again
     * on a later registration.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(FileBean bean) {
        if (bean.getFileType() == 7) {
            EventBus.getDefault().removeStickyEvent(bean);
            initData();
        }
    }

    @Override
    public void initializeView() {
        mActivity = getActivity();
        llNoContent = rootView.findViewById(R.id.ll_no_content);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        adapter = new RecyclerAdapter(mActivity);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public int thisLayoutResourceId() {
        return R.layout.fragment_record;
    }


    @Override
    public void initData() {
        List<RecyclerDataHolder> list = new ArrayList<>();
        //7-解压文件
        List<FileBean> fileBeanList = LitePal.where("fileType =? ", "7").find(FileBean.class);
        // A missing file also removes its database row, so stale records are pruned each time the
        // list loads instead of being shown as broken entries.
        for (FileBean bean : fileBeanList) {
            File file = new File(bean.getFilePath());
            if (file.exists()) {
                list.add(newDataHolder(bean));
            } else {
                bean.delete();
            }
        }
        // The empty view depends on the filtered list, so records whose files are all gone also
        // show it.
        llNoContent.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.setDataHolders(list);
    }

    public RecyclerDataHolder newDataHolder(FileBean fileBean) {
        FileOptionsDataHolder dataHolder = new FileOptionsDataHolder(fileBean, false);
        dataHolder.setItemCallBack(new RecycleItemCallBack<FileBean>() {
            @Override
            public void onItemClick(int position, FileBean bean, int selectType) {
                // selectType carries the clicked view's id. R.id.iv_options opens the menu dialog
                // with delete enabled, and every other value opens the file's path in
                // FilesManagerActivity.
                switch (selectType) {
                    case R.id.iv_options:
                        new FileMenuDialog(mActivity).setFileBean(bean).setShowDelete(true).setListener(new FileMenuDialog.OnFileMenuListener() {
                            @Override
                            public void onConfirm() {
                                // After a confirmed menu action the list is rebuilt from the
                                // database, so a deleted record disappears from it.
                                initData();
                            }
                        }).show();
                        break;
                    default:
                        FilesManagerActivity.openActivity(mActivity, bean.getFilePath());
                        break;
                }
            }
        });
        return dataHolder;
    }
}
