/*
 * Lists stored FileBean records with fileType 4 that still point to an existing file, and deletes
 * any record whose file is gone. An empty result shows the no-content view. The list reloads when
 * a sticky fileType 4 FileBean event arrives, such as the one posted after a ZIP archive is
 * deleted during extraction, and after the item menu dialog confirms an action.
 */
package com.ralvania.file.ui;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvania.file.R;
import com.ralvania.file.dialog.FileMenuDialog;
import com.ralvania.file.holder.FileOptionsDataHolder;
import com.thl.framework.statusbar.StatusBarDefaultUtils;
import com.thl.recycleviewutils.RecycleItemCallBack;
import com.thl.recycleviewutils.RecyclerDataHolder;
import com.thl.recycleviewutils.adapter.RecyclerAdapter;
import com.thl.zipframe.base.BaseAppActivity;
import com.thl.zipframe.bean.FileBean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.litepal.LitePal;

public class ZipRecordActivity extends BaseAppActivity {


    Activity mActivity;
    RecyclerAdapter adapter;

    RecyclerView recyclerView;
    LinearLayout llNoContent;

    /**
     * Other FileBean types are ignored and left sticky; a handled type 4 event is removed so a
     * later registration does not reload again for it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN,sticky = true)
    public void onEvent(FileBean fileBean) {
        if(fileBean.getFileType()== 4){ //删除刷新
            EventBus.getDefault().removeStickyEvent(fileBean);
            initData();
        }
    }
    @Override
    public void initializeView() {

        StatusBarDefaultUtils utils = StatusBarDefaultUtils.newInstance(this);
        utils.setTextBlack(true);

        mActivity=this;
        super.initPubTitleBar("压缩记录");

        llNoContent=findViewById(R.id.ll_no_content);
        recyclerView=findViewById(R.id.recycler_view);

        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        adapter=new RecyclerAdapter(mActivity);
        recyclerView.setAdapter(adapter);

    }

    @Override
    public void initData() {

       // The type is matched as the string "4" through the LitePal where clause.
       List<FileBean> list = LitePal.where("fileType =? ", "4").find(FileBean.class);
       List<RecyclerDataHolder> dataHolderList=new ArrayList<>();
       for (int i=0;i<list.size();i++){
           FileBean bean = list.get(i);
           File file=new File(bean.getFilePath());
           // Checking the file system prunes the database as a side effect, so each load can
           // delete records.
           if(file.exists()){
               dataHolderList.add(newDataHolder(bean));
           }else {
               bean.delete();
           }
        }
       // The empty view depends on the filtered list, so a query that returns only stale records
       // still shows it.
       llNoContent.setVisibility(dataHolderList.isEmpty()? View.VISIBLE: View.GONE);
       adapter.setDataHolders(dataHolderList);
    }

    public RecyclerDataHolder newDataHolder(FileBean fileBean){
        FileOptionsDataHolder holder = new FileOptionsDataHolder(fileBean,false);
        holder.setItemCallBack(new RecycleItemCallBack<FileBean>() {
            @Override
            public void onItemClick(int position, FileBean data, int viewType) {
                // Only clicks that report R.id.iv_options as the view type open the menu; other
                // click types do nothing.
                switch (viewType){
                    case R.id.iv_options:
                        new FileMenuDialog(mActivity).setFileBean(data).setShowDelete(true).setShowDetail(true)
                                .setListener(new FileMenuDialog.OnFileMenuListener() {
                                    @Override
                                    public void onConfirm() {
                                        // Reloads from the database, so a file deleted through the
                                        // menu drops out because its record or file is gone.
                                        initData();
                                    }
                                }).show();
                        break;
                }
            }
        });

        return holder;
    }

    @Override
    public int thisLayoutResourceId() {
        return R.layout.activity_zip_record;
    }

}
