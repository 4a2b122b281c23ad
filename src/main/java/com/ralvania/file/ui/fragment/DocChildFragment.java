/*
 * Shows the device's documents whose MIME type is in a set passed through the fragment's
 * arguments, as a checkable list with the most recently modified first. newInstance packs the
 * types into arguments, and initializeView reads them back and wires the adapter, the
 * FileManagerView toolbar and the file menu dialog. initData shows or hides the toolbar by
 * isEditing and runs loadData only after two permission gates pass. Edit-mode changes, toolbar
 * refresh and menu confirmation all rerun initData. Zip and unzip actions open their settings
 * screens only after a PayConfigDialog passes validation.
 */
package com.ralvania.file.ui.fragment;

import android.Manifest;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.julia.superpermission.PermissionMgr;

import com.ralvania.file.R;
import com.ralvania.file.ZipApplication;
import com.ralvania.file.custom.FileManagerView;
import com.ralvania.file.dialog.FileMenuDialog;
import com.ralvania.file.dialog.PayConfigDialog;
import com.ralvania.file.holder.FilesDataHolder;
import com.ralvania.file.ui.DocListActivity;
import com.ralvania.file.ui.UnZipSettingActivity;
import com.ralvania.file.ui.ZipSettingActivity;
import com.thl.recycleviewutils.RecycleItemCallBack;
import com.thl.recycleviewutils.RecyclerDataHolder;
import com.thl.recycleviewutils.adapter.RecyclerCheckAdapter;
import com.thl.zipframe.base.BaseAppFragment;
import com.thl.zipframe.bean.FileBean;
import com.thl.zipframe.utils.FileScanner;
import com.thl.zipframe.utils.ShareUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DocChildFragment extends BaseAppFragment {
    FileManagerView fileManagerView;
    RecyclerView mRecyclerView;
    RecyclerCheckAdapter adapter;
    ArrayList<String> fileType;
    private LinearLayout llNoContent;
    DocListActivity mContext;
    FileMenuDialog fileMenuDialog;//菜单操作弹框
    PayConfigDialog payDialog;
    public boolean isEditing;//是否正在编辑状态
    public boolean selectAll;//是否全选

    /**
     * Only the map's values are kept and its keys are dropped, so list order follows the map's
     * iteration order; the values go under "key_common" and the editing flag under "key_bundle",
     * which initializeView reads back.
     */
    public static DocChildFragment newInstance(Map<String, String> fileFormat, boolean isEditing) {
        ArrayList<String> list = new ArrayList<>();
        for (Map.Entry entry : fileFormat.entrySet()) {
            list.add((String) entry.getValue());
        }
        DocChildFragment fragment = new DocChildFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("key_common", list);
        bundle.putBoolean("key_bundle", isEditing);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public int thisLayoutResourceId() {
        return R.layout.fragment_list;
    }

    //编辑状态改变后刷新列表
    public void onEditStatusChange(boolean isEditing) {
        this.isEditing = isEditing;
        if (!isEditing) selectAll = false;
        initData();
    }

    //全选或者全没选，配合选框重绘
    public void onSelectAll(boolean selectAll) {
        this.selectAll = selectAll;
        if (selectAll) {
            adapter.selectAll();
        } else {
            adapter.clearAll();
        }
    }

    @Override
    public void initializeView() {
        // The host activity must be a DocListActivity, or this cast throws.
        mContext = (DocListActivity) getActivity();
        if (getArguments() != null) {
            fileType = getArguments().getStringArrayList("key_common");
            isEditing = getArguments().getBoolean("key_bundle", false);
        }
        fileManagerView = rootView.findViewById(R.id.fmv_file);
        llNoContent = rootView.findViewById(R.id.ll_no_content);
        mRecyclerView = rootView.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        adapter = new RecyclerCheckAdapter(mContext);
        mRecyclerView.setAdapter(adapter);
        fileManagerView.setActivity(mContext);
        fileManagerView.setListener(new FileManagerView.OnFileManagerListener() {
            @Override
            public ArrayList<FileBean> getFileBeanList() {
                // Hands the toolbar the adapter's currently checked items for its batch actions.
                return (ArrayList<FileBean>) adapter.getSelectData();
            }

            @Override
            public void onZip(ArrayList<FileBean> data) {
                // A new dialog is built on each zip request, and the zip settings screen opens
                // only from its validation callback.
                payDialog = new PayConfigDialog(mContext);
                payDialog.setListener(new PayConfigDialog.PayDialogListener() {
                    @Override
                    public void onPassValidation() {
                        ZipSettingActivity.openActivity(mContext, data);
                    }
                }).show();
            }

            @Override
            public void onShowMenu(FileBean data) {
                // fileMenuDialog is assigned at the end of initializeView, after this listener is
                // set, so this relies on the callback firing after that method returns.
                fileMenuDialog.setFileBean(data);
                fileMenuDialog.show();
            }

            @Override
            public void onRefresh() {
                initData();
            }
        });
        fileMenuDialog = new FileMenuDialog(mContext);
        fileMenuDialog.setListener(new FileMenuDialog.OnFileMenuListener() {
            @Override
            public void onConfirm() {
                initData();
            }
        });
    }

    @Override
    public void initData() {
        // The batch toolbar is visible only while editing.
        fileManagerView.setVisibility(isEditing ? View.VISIBLE : View.GONE);
        // loadData runs only after this storage request is granted and
        // ZipApplication.checkPermission then passes; on denial a toast is shown and the current
        // list is left as it is.
        PermissionMgr.permission("STORAGE", Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE).setDesc("存储权限：用于访问本机存储的图片、视频和文件。\n").setActivity(mContext)
                .callback(new PermissionMgr.SimpleCallback() {
                    @Override
                    public void onGranted() {
                        ZipApplication.checkPermission(mContext, new ZipApplication.PermissionListener() {
                            @Override
                            public void onPermissionGranted() {
                                loadData();
                            }
                        });
                    }

                    @Override
                    public void onDenied() {
                        Toast.makeText(mContext, "手动授权未成功", Toast.LENGTH_SHORT).show();
                    }
                }).request();
    }

    private void loadData() {
        // Old holders are cleared at once, while the query itself runs later from a Runnable
        // posted to the RecyclerView's queue.
        adapter.clearDataHolder();
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                String[] fileType1 = new String[fileType.size()];
                StringBuffer stringBuffer = new StringBuffer();
                // Builds one placeholder per type joined by "or"; for example two types give
                // "mime_type = ? or mime_type =? " with both types in fileType1 as the matching
                // arguments.
                for (int i = 0; i < fileType.size(); i++) {
                    if (i == fileType.size() - 1) {
                        stringBuffer.append("mime_type =? ");
                    } else {
                        stringBuffer.append("mime_type = ? or ");
                    }
                    fileType1[i] = fileType.get(i);
                }

                ContentResolver content = getContext()
                        .getContentResolver();
                // Rows come back sorted by modification date ascending, which the backward walk
                // below turns into newest first.
                Cursor cursor = content
                        .query(MediaStore.Files.getContentUri("external"),
                                null,
                                stringBuffer.toString(),
                                fileType1,
                                MediaStore.Files.FileColumns.DATE_MODIFIED);
                // With no cursor the loading view is hidden and the empty-content view is left
                // unchanged.
                if (cursor == null) {
                    loadingView.hideLoading();
                    return;
                }
                // The DATA column holds each file's path and this call throws if the column is
                // absent.
                int pathIndex = cursor
                        .getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
                //定位到最后一条之后，倒序遍历，最近修改的文件排在前面
                cursor.moveToPosition(cursor.getCount());
                List<RecyclerDataHolder> imgList = new ArrayList<>();
                try {
                    // From the position just past the end, the first step lands on the last row,
                    // and the loop stops once it would step before the first row.
                    while (cursor.moveToPrevious()) {
                        final String filePath = cursor.getString(pathIndex);
                        FileBean bean = FileScanner.newFileBean(filePath);
                        // Files reported with size zero are skipped and never appear in the list.
                        if (bean.getFileSize() == 0) continue;
                        // Each holder takes the edit flag as it stands now, so a later mode change
                        // needs a full reload.
                        RecyclerDataHolder<FileBean> holder = new FilesDataHolder(bean, isEditing);
                        holder.setItemCallBack(new RecycleItemCallBack<FileBean>() {
                            @Override
                            public void onItemClick(int position, FileBean data, int type) {
                                // A tap on the select icon toggles that row's check state; any
                                // other tap either unzips or opens the file.
                                if (type == R.id.iv_select_status) {
                                    adapter.clickPosition(position);
                                }else{
                                    //类型为4的文件走解压流程，其余直接打开
                                    if (data.getFileType()==4){
                                        payDialog = new PayConfigDialog(mContext);
                                        payDialog.setListener(new PayConfigDialog.PayDialogListener() {
                                            @Override
                                            public void onPassValidation() {
                                                UnZipSettingActivity.openActivity(mContext,data);
                                            }
                                        }).show();
                                    }else{
                                        ShareUtil.openFile(mContext, data.getFilePath());
                                    }
                                }
                            }
                        });
                        imgList.add(holder);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                cursor.close();
                // The empty-content view appears only when no row survived the size filter.
                llNoContent.setVisibility(imgList.isEmpty() ? View.VISIBLE : View.GONE);
                adapter.setDataHolders(imgList);
                // The loading view is hidden only after the adapter has its new rows.
                loadingView.hideLoading();
            }
        });
    }
}
