/*
 * Lists the files that a FileScanner finds under one folder for one file type, one checkable row
 * per file, with an empty-list hint until the first file arrives. The isEditing flag is read from
 * the arguments and also set through onEditStatusChange. It is passed into each row when the row
 * is built, so changing it means rescanning through initData. In edit mode the FileManagerView bar
 * is shown; it reads the adapter's checked files and zips them only after a PayConfigDialog
 * validation. Menu actions and refreshes all lead back to initData, which asks for permission and
 * then rescans.
 */
package com.ralvania.file.ui.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvania.file.R;
import com.ralvania.file.ZipApplication;
import com.ralvania.file.custom.FileManagerView;
import com.ralvania.file.dialog.FileMenuDialog;
import com.ralvania.file.dialog.PayConfigDialog;
import com.ralvania.file.holder.FilesDataHolder;
import com.ralvania.file.ui.TencentActivity;
import com.ralvania.file.ui.UnZipSettingActivity;
import com.ralvania.file.ui.ZipSettingActivity;
import com.thl.recycleviewutils.RecycleItemCallBack;
import com.thl.recycleviewutils.RecyclerDataHolder;
import com.thl.recycleviewutils.adapter.RecyclerCheckAdapter;
import com.thl.zipframe.base.BaseAppFragment;
import com.thl.zipframe.bean.FileBean;
import com.thl.zipframe.utils.FileScanner;
import com.thl.zipframe.utils.ShareUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TencentChildFragment extends BaseAppFragment {


    TencentActivity mContext;
    String parentFilePath;
    int fileType;
    FileManagerView fileManagerView;
    PayConfigDialog payDialog;
    RecyclerView mRecyclerView;
    FileMenuDialog fileMenuDialog;
    FileScanner fileScanner;
    RecyclerCheckAdapter adapter;
    LinearLayout llNoContent;
    public boolean isEditing;
    public boolean selectAll;


    /**
     * The three bundle keys must match the ones read back in initializeView, or the fragment
     * starts with a null path, type 0 and editing off.
     */
    public static TencentChildFragment newInstance(String parentFilePath, int fileType, boolean isEditing) {
        TencentChildFragment fragment = new TencentChildFragment();
        Bundle bundle = new Bundle();
        bundle.putString("key_bundle", parentFilePath);
        bundle.putInt("key_common", fileType);
        bundle.putBoolean("isEditing", isEditing);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Rows take isEditing only when they are created, so the list is rebuilt through initData.
     * Leaving edit mode also drops the select-all flag.
     */
    public void onEditStatusChange(boolean isEditing) {
        this.isEditing = isEditing;
        if (!isEditing) {
            this.selectAll = false;
        }
        initData();
    }

    /**
     * Acts only on rows already in the adapter; rows added later by a running scan are not covered
     * by this call.
     */
    public void onSelectAll(boolean selectAll) {
        this.selectAll = selectAll;
        if (selectAll) {
            this.adapter.selectAll();
        } else {
            this.adapter.clearAll();
        }

    }

    @Override
    public void initializeView() {
        // The cast assumes the host is always a TencentActivity; the dialogs and activity launches
        // below all use it as their context.
        mContext = (TencentActivity) getActivity();
        if (getArguments() != null) {
            parentFilePath = getArguments().getString("key_bundle");
            fileType = getArguments().getInt("key_common");
            isEditing = getArguments().getBoolean("isEditing", false);
        }

        fileManagerView = rootView.findViewById(R.id.fmv_file);
        llNoContent = rootView.findViewById(R.id.ll_no_content);
        mRecyclerView = rootView.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        adapter = new RecyclerCheckAdapter<>(mContext);
        mRecyclerView.setAdapter(adapter);

        fileScanner = new FileScanner(mContext);
        fileScanner.setListener(new FileScanner.OnFileScannerListener() {
            @Override
            public void onSuccess(List<String> list) {
                // The loading view is hidden only when the whole scan reports success; rows are
                // added one by one in onItemSuccess.
                loadingView.hideLoading();
            }

            @Override
            public void onItemSuccess(String filePath) {
                llNoContent.setVisibility(View.GONE);
                FileBean fileBean = FileScanner.newFileBean(filePath);
                // The current isEditing value is fixed into the row here, which is why edit
                // changes rescan.
                RecyclerDataHolder<FileBean> dataHolder = new FilesDataHolder(fileBean, isEditing);
                dataHolder.setItemCallBack(new RecycleItemCallBack<FileBean>() {
                    @Override
                    public void onItemClick(int position, FileBean data, int viewId) {
                        // A tap on the check icon toggles that row's selection; any other tap
                        // opens the file.
                        if (viewId == R.id.iv_select_status) {
                            adapter.clickPosition(position);
                        } else {
                            // Type 4 files go through PayConfigDialog and then to
                            // UnZipSettingActivity with the tapped FileBean; every other type is
                            // opened directly by ShareUtil.
                            if (data.getFileType() == 4) {
                                payDialog = new PayConfigDialog(mContext);
                                payDialog.setListener(new PayConfigDialog.PayDialogListener() {
                                    @Override
                                    public void onPassValidation() {
                                        UnZipSettingActivity.openActivity(mContext, data);
                                    }
                                }).show();
                            } else {
                                ShareUtil.openFile(mContext, data.getFilePath());
                            }
                        }
                    }

                });
                adapter.addDataHolder(dataHolder);
            }

        });


        fileManagerView.setActivity(mContext);
        fileManagerView.setListener(new FileManagerView.OnFileManagerListener() {
            @Override
            public ArrayList<FileBean> getFileBeanList() {
                // Hands the checked rows to the bar as the files for its zip and menu actions.
                return (ArrayList<FileBean>) adapter.getSelectData();
            }

            @Override
            public void onZip(ArrayList<FileBean> fileBeans) {
                // Zipping the given files starts only after onPassValidation; if the dialog does
                // not pass, nothing opens.
                payDialog = new PayConfigDialog(mContext);
                payDialog.setListener(new PayConfigDialog.PayDialogListener() {
                    @Override
                    public void onPassValidation() {
                        ZipSettingActivity.openActivity(mContext, fileBeans);
                    }
                }).show();
            }

            @Override
            public void onShowMenu(FileBean fileBean) {
                fileMenuDialog.setFileBean(fileBean);
                fileMenuDialog.show();
            }

            @Override
            public void onRefresh() {
                // A refresh from the bar rescans with the current edit state.
                initData();
            }

        });

        fileMenuDialog = new FileMenuDialog(mContext);
        fileMenuDialog.setListener(new FileMenuDialog.OnFileMenuListener() {
            @Override
            public void onConfirm() {
                // After a confirmed menu action the folder is scanned again so the list shows its
                // result.
                initData();
            }

        });
    }

    @Override
    public void initData() {
        // The bar is visible only in edit mode. The scan itself waits for the permission callback.
        fileManagerView.setVisibility(isEditing ? View.VISIBLE : View.GONE);
        ZipApplication.checkPermission(mContext, new ZipApplication.PermissionListener() {
            @Override
            public void onPermissionGranted() {
                loadData();
            }

        });
    }

    private void loadData() {
        // Starts the scan of parentFilePath for fileType and empties the adapter. Rows are filled
        // back in through onItemSuccess.
        fileScanner.scanner(new File(parentFilePath), fileType);
        adapter.clearDataHolder();
    }

    @Override
    public int thisLayoutResourceId() {
        return R.layout.fragment_list;
    }

}
