/*
 * Builds the home screen: a storage usage gauge, a two-column grid of four media tiles, shortcut
 * rows and a list of recently added files, where taps open other activities. initializeView must
 * run before initData, because initData fills the adapters that initializeView creates. initData,
 * and the permission prompt once access is granted, query the media store for recent files.
 * onResume recomputes storage use and reloads the app-lock icon each time the screen returns. The
 * lock flag lives in preferences and is mirrored in the static switch_value; a posted RefreshEvent
 * makes registered subscribers, this fragment included, reload it.
 */
package com.ralvania.file.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.julia.superpermission.PermissionMgr;

import com.ralvania.file.LockActivity.PreferenceHelper;
import com.ralvania.file.LockActivity.SecurityActivity;
import com.ralvania.file.R;
import com.ralvania.file.ZipApplication;
import com.ralvania.file.custom.HorizontalProgressView;
import com.ralvania.file.custom.StorageView;
import com.ralvania.file.event.RefreshEvent;
import com.ralvania.file.holder.FilesDataHolder;
import com.ralvania.file.holder.MenuDataHolder;
import com.ralvania.file.ui.AppListActivity;
import com.ralvania.file.ui.CleanActivity;
import com.ralvania.file.ui.DocListActivity;
import com.ralvania.file.ui.FilesManagerActivity;
import com.ralvania.file.ui.FilesSearchActivity;
import com.ralvania.file.ui.FilesSingleActivity;
import com.ralvania.file.ui.TencentActivity;
import com.ralvania.file.ui.ZipRecordActivity;
import com.thl.recycleviewutils.RecycleItemCallBack;
import com.thl.recycleviewutils.RecyclerDataHolder;
import com.thl.recycleviewutils.adapter.RecyclerAdapter;
import com.thl.zipframe.base.BaseAppFragment;
import com.thl.zipframe.bean.FileBean;
import com.thl.zipframe.utils.FileScanner;
import com.thl.zipframe.utils.ShareUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HomeFragment extends BaseAppFragment {

    /**
     * Storage widgets, refilled by initMemoryInfo on every resume.
     */
    StorageView pb_storage;
    TextView tv_storage_info;
    TextView tv_total_size;
    TextView tv_progress;
    HorizontalProgressView horizontal_progress;

    RecyclerView recycler_view;
    /**
     * Adapter for the category grid; its holders are set once in initData.
     */
    RecyclerAdapter adapter;
    /**
     * Host activity captured in initializeView; permission requests, preference access and toasts
     * use it.
     */
    Activity mContext;

    RecyclerView rv_recent;
    /**
     * Adapter for the recent-files list; loadRecentFile replaces its holders as a whole.
     */
    RecyclerAdapter recentAdapter;
    LinearLayout ll_getpermission;
    ImageView mIvAppLock;
    /**
     * Static, so one value is shared by all instances of this fragment; loadLock and setAppLock
     * keep it in step with the stored PREF_KEY_ONOFF_ENABLED flag.
     */
    public static boolean switch_value = false;//应用锁开关状态

    @Override
    public void initializeView() {
        mContext=getActivity();
        // The isRegistered guard keeps a repeated initializeView from registering twice, which
        // EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        pb_storage = rootView.findViewById(R.id.pb_storage);
        tv_storage_info = rootView.findViewById(R.id.tv_storage_info);
        tv_total_size = rootView.findViewById(R.id.tv_total_size);

        tv_progress = rootView.findViewById(R.id.tv_progress);
        horizontal_progress=rootView.findViewById(R.id.horizontal_progress);

        rootView.findViewById(R.id.rl_app).setOnClickListener(this);
        rootView.findViewById(R.id.rl_zip).setOnClickListener(this);
        rootView.findViewById(R.id.ll_search).setOnClickListener(this);
        rootView.findViewById(R.id.ll_file_manager).setOnClickListener(this);
        rootView.findViewById(R.id.btn_clean).setOnClickListener(this);

        recycler_view = rootView.findViewById(R.id.recycler_view);
        // Two columns, so the four tiles from initData form two rows.
        recycler_view.setLayoutManager(new GridLayoutManager(getContext(), 2));
        adapter =new RecyclerAdapter(getContext());
        recycler_view.setAdapter(adapter);

        rootView.findViewById(R.id.ll_zip_record).setOnClickListener(this);
        rootView.findViewById(R.id.qq_feild).setOnClickListener(this);
        rootView.findViewById(R.id.weixin_feild).setOnClickListener(this);

        mIvAppLock = rootView.findViewById(R.id.iv_applock);
        mIvAppLock.setOnClickListener(this);

        rv_recent = rootView.findViewById(R.id.rv_recent);
        rv_recent.setLayoutManager(new LinearLayoutManager(getContext()));
        recentAdapter =new RecyclerAdapter(getContext());
        rv_recent.setAdapter(recentAdapter);

        ll_getpermission = rootView.findViewById(R.id.ll_getpermission);
        // Requests both storage permissions; on grant a second check runs through
        // ZipApplication.checkPermission, and only its onPermissionGranted callback loads the
        // recent list.
        ll_getpermission.setOnClickListener(v -> {
            PermissionMgr.permission("STORAGE",Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE)
                    .setDesc("存储权限：用于访问本机存储的图片、视频和文件。\n")
                    .setActivity(mContext)
                    .callback(
                            new PermissionMgr.SimpleCallback(){

                                @Override
                                public void onGranted() {
                                    ZipApplication.checkPermission(mContext, new ZipApplication.PermissionListener() {
                                        @Override
                                        public void onPermissionGranted() {
                                            rv_recent.setVisibility(View.GONE);
                                            ll_getpermission.setVisibility(View.GONE);
                                            loadRecentFile();
                                        }
                                    });
                                }

                                @Override
                                public void onDenied() {
                                    // On denial the user only sees a short toast; the prompt row
                                    // stays as it was.
                                    Toast.makeText(mContext,"手动授权未成功",Toast.LENGTH_SHORT).show();
                                }
                            }
                    )
                    .request();

        });


    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputed on each resume so storage and lock changes made in other screens show on
        // return.
        initMemoryInfo();
        loadLock();
    }

    private void initMemoryInfo(){
        try{
            // Sizes come from block counts on the external storage root; getBlockSize converts
            // counts to bytes.
            StatFs statFs =new StatFs(Environment.getExternalStorageDirectory().getPath());
            long blockSize=statFs.getBlockSize();
            long total=statFs.getBlockCount();
            long available=statFs.getAvailableBlocks();
            long use=total-available;
            // Fraction of blocks in use, e.g. total 1000 and available 250 give use 750 and value
            // 0.75.
            float value=(float)use/total;
            pb_storage.setProgress(value);

            // Byte totals are block counts times block size, e.g. 1000 blocks of 4096 bytes format
            // as roughly 4 MB.
            String totalSize=Formatter.formatFileSize(getContext(),total*blockSize);
            String availableSize=Formatter.formatFileSize(getContext(),available*blockSize);
            String useSize=Formatter.formatFileSize(getContext(),use*blockSize);

            tv_storage_info.setText(""+useSize);
            tv_total_size.setText("/"+totalSize);

            // The cast truncates, so 0.756 shows as 75% rather than 76%.
            tv_progress.setText((int)(value*100)+"%");
            horizontal_progress.setCurrentCount((int)(value*100));

        }catch (Exception e){
            // Any failure, such as an unreadable path, is only printed and leaves the widgets with
            // their previous values.
            e.printStackTrace();
        }
    }

    @Override
    public void initData(){
        // Tile order here is the grid order: images, audio, video, documents.
        List<RecyclerDataHolder> holders =new ArrayList<>();
        holders.add(newDataHolder(R.mipmap.home_icon_imag,"图片"));
        holders.add(newDataHolder(R.mipmap.home_icon_audio,"音频"));
        holders.add(newDataHolder(R.mipmap.home_icon_video,"视频"));
        holders.add(newDataHolder(R.mipmap.home_icon_documentation,"文档"));
        // The holders' click callbacks come from newDataHolder, so tapping a tile routes by its
        // icon ID.
        adapter.setDataHolders(holders);

        //判断有无权限 有权限再加载文件
        if(ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_DENIED &&
                ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_DENIED){
            // Permissions count as held when neither check returns PERMISSION_DENIED; only then is
            // the media store queried.
            rv_recent.setVisibility(View.GONE);
            ll_getpermission.setVisibility(View.GONE);
            loadRecentFile();
        }else{
            rv_recent.setVisibility(View.GONE);
            ll_getpermission.setVisibility(View.GONE);
        }

    }

    /**
     * Wraps an icon and label in a MenuDataHolder whose callback receives the icon resource ID
     * back and switches on it, so the icon serves as the tile's identity: an icon with no case
     * does nothing, and two tiles sharing an icon open the same screen.
     */
    public RecyclerDataHolder newDataHolder(int icon, String type) {
        MenuDataHolder item = new MenuDataHolder(icon,type);
        item.setItemCallBack(new RecycleItemCallBack<Integer>() {
            @Override
            public void onItemClick(int position, Integer icon, int viewId) {
                // Each branch first logs a named analytics event, then opens its screen; the media
                // tiles pass FilesSingleActivity their own integer code with false.
                switch (icon){
                    case R.mipmap.home_icon_imag:
                        MobclickAgent.onEvent(getContext(), "tupian");
                        FilesSingleActivity.openActivity(getContext(), 0, false);
                        break;
                    case R.mipmap.home_icon_video:
                        MobclickAgent.onEvent(getContext(), "shipin");
                        FilesSingleActivity.openActivity(getContext(), 2, false);
                        break;
                    case R.mipmap.home_icon_audio:
                        MobclickAgent.onEvent(getContext(), "yinpin");
                        FilesSingleActivity.openActivity(getContext(), 3, false);
                        break;
                    case R.mipmap.home_icon_documentation:
                        MobclickAgent.onEvent(getContext(), "wendang");
                        startActivity(new Intent(getContext(), DocListActivity.class));
                        break;
                    case R.mipmap.icon_wenjian_yingyong:
                        MobclickAgent.onEvent(getContext(), "app");
                        startActivity(new Intent(getContext(), AppListActivity.class));
                        break;
                    case R.mipmap.icon_wenjian_yasuobao:
                        MobclickAgent.onEvent(getContext(), "zip");
                        FilesSingleActivity.openActivity(getContext(), 4, false);
                        break;
                }
            }
        });
        return item;
    }

    @Override
    public void onClick(View v) {

        // Routes clicks by view ID; IDs without a case are ignored.
        switch (v.getId()){

            case R.id.rl_app:
                MobclickAgent.onEvent(getContext(), "app");
                startActivity(new Intent(getContext(), AppListActivity.class));
                break;
            case R.id.rl_zip:
                MobclickAgent.onEvent(getContext(), "zip");
                FilesSingleActivity.openActivity(getContext(), 4, false);
                break;
            case R.id.ll_search:
                startActivity(new Intent(getContext(), FilesSearchActivity.class));
                break;
            case R.id.ll_file_manager:
                startActivity(new Intent(getContext(), FilesManagerActivity.class));
                break;
            case R.id.btn_clean:
                startActivity(new Intent(getContext(), CleanActivity.class));
                break;
            case R.id.ll_zip_record:
                startActivity(new Intent(getContext(), ZipRecordActivity.class));
                break;
            case R.id.qq_feild:
                // The QQ row opens TencentActivity with 0 only after both the PermissionMgr grant
                // and the ZipApplication check succeed; its analytics event is logged at that
                // point, not on the tap.
                PermissionMgr.permission("STORAGE",Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE)
                        .setDesc("存储权限：用于访问本机存储的图片、视频和文件。\n")
                        .setActivity(getActivity())
                        .callback(
                                new PermissionMgr.SimpleCallback(){

                                    @Override
                                    public void onGranted() {
                                        ZipApplication.checkPermission(getActivity(), new ZipApplication.PermissionListener() {
                                            @Override
                                            public void onPermissionGranted() {
                                                MobclickAgent.onEvent(getContext(), "qq");
                                                TencentActivity.openActivity(getContext(), 0, false);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onDenied() {
                                        Toast.makeText(getContext(),"手动授权未成功",Toast.LENGTH_SHORT).show();
                                    }
                                }
                        )
                        .request();
                break;
            case R.id.weixin_feild:
                // Same flow as the QQ row, logging a different event and passing 1 to
                // TencentActivity.
                PermissionMgr.permission("STORAGE",Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE)
                        .setDesc("存储权限：用于访问本机存储的图片、视频和文件。\n")
                        .setActivity(getActivity())
                        .callback(
                                new PermissionMgr.SimpleCallback(){

                                    @Override
                                    public void onGranted() {
                                        ZipApplication.checkPermission(getActivity(), new ZipApplication.PermissionListener() {
                                            @Override
                                            public void onPermissionGranted() {
                                                MobclickAgent.onEvent(getContext(), "weixin");
                                                TencentActivity.openActivity(getContext(), 1, false);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onDenied() {
                                        Toast.makeText(getContext(),"手动授权未成功",Toast.LENGTH_SHORT).show();
                                    }
                                }
                        )
                        .request();
                break;
            case R.id.iv_applock:
                setAppLock();
                break;
        }

    }

    public void loadRecentFile(){
        // The loading view stays up until the posted task finishes, including the null-cursor
        // exit.
        loadingView.showLoading("正在读取最近文件列表");
        // Posting defers the query to a later pass of the main thread's message queue, so the
        // loading view can appear first; the query itself still runs on the main thread.
        rv_recent.post(new Runnable() {
            @Override
            public void run() {

                // A null projection returns every column; sorting by DATE_ADDED with no direction
                // gives ascending order, so the newest rows come last.
                Cursor cursor=getActivity().getContentResolver().query(MediaStore.Files.getContentUri("external"),null,null,null, MediaStore.Files.FileColumns.DATE_ADDED);
                // With no cursor the list keeps whatever holders it already had.
                if(cursor==null){
                    loadingView.hideLoading();
                    return;
                }
                List<RecyclerDataHolder> datas =new ArrayList<>();
                try {
                    int dataIndex=cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
                    cursor.moveToPosition(cursor.getCount());
                    // Starts after the newest row: each moveToPrevious steps one row older, so the
                    // first step reads the newest row.
                    // The check runs before each add, so up to 31 holders can be collected. Rows
                    // with zero size or that are directories are skipped without counting toward
                    // that limit.
                    while (cursor.moveToPrevious() && datas.size() <= 30) {
                        // Each path from the DATA column becomes a FileBean through FileScanner.
                        FileBean bean = FileScanner.newFileBean(cursor.getString(dataIndex));
                        if (bean.getFileSize() == 0 || new File(bean.getFilePath()).isDirectory()) {
                            continue;
                        }

                        // false is passed as the holder's second argument; a tap opens the file
                        // through ShareUtil.
                        RecyclerDataHolder<FileBean> dataHolder = new FilesDataHolder(bean, false);
                        dataHolder.setItemCallBack(new RecycleItemCallBack<FileBean>() {
                            @Override
                            public void onItemClick(int position, FileBean bean, int viewId) {
                                ShareUtil.openFile(getActivity(), bean.getFilePath());
                            }
                        });

                        datas.add(dataHolder);
                    }
                }catch (Exception e){
                    // A failure stops the walk, but holders gathered before it are still shown,
                    // since setDataHolders runs after the finally block.
                    e.printStackTrace();
                }finally {
                    cursor.close();
                }
                // The cursor is closed once the rows have been read.
                recentAdapter.setDataHolders(datas);
                loadingView.hideLoading();
            }
        });


    }

    /**
     * 设置启用或禁用
     */
    private void setAppLock() {
        // The toggle starts from the stored flag, not the static field: stored false becomes true
        // and stored true becomes false.
        switch_value = PreferenceHelper.getValueBoolean(mContext, PreferenceHelper.PREF_KEY_ONOFF_ENABLED, false);
        if (switch_value == false) {
            switch_value = true;
        } else {
            switch_value = false;
        }

        // The icon is updated before the new value is persisted in setButtonState.
        setSwitchView();
        setButtonState(switch_value);

        //通知刷新应用锁状态
        RefreshEvent data=new RefreshEvent();
        data.setRefrshAppLock(true);
        EventBus.getDefault().post(data);
    }

    /**
     * MAIN delivery keeps the view updates in loadLock on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RefreshEvent event) {
        if (event.isRefrshAppLock()) {
            loadLock();
        }
    }

    /**
     * 根据 switch_value 值设置开关显示状态
     */
    private void setSwitchView() {
        if (switch_value) {
            mIvAppLock.setImageResource(R.mipmap.icon_select_status);
        } else {
            mIvAppLock.setImageResource(R.mipmap.icon_select);
        }
    }

    /**
     * Persists the flag; when enabling, it also opens SecurityActivity if the stored security
     * answer or password is empty.
     */
    private void setButtonState(boolean enabled) {
        if (enabled)
        {
            // The flag is stored as true before any setup screen opens, so it stays enabled even
            // if that screen is left without finishing setup.
            PreferenceHelper.setValueBoolean(mContext, PreferenceHelper.PREF_KEY_ONOFF_ENABLED,
                    true);

            String resultStr = (String) PreferenceHelper.getValueFromPreference(mContext,
                    String.class, "securityanswer", "");
            String pwdstr = (String) PreferenceHelper.getValueFromPreference(mContext,
                    String.class, "PASSWORD", "");
            // Either empty value leads to the same screen; the answer is checked first, and the
            // password only when an answer exists.
            if (TextUtils.isEmpty(resultStr))
            {
                Intent intentEU = new Intent(mContext, SecurityActivity.class);
                startActivity(intentEU);
            } else if (TextUtils.isEmpty(pwdstr))
            {
                Intent intentEU = new Intent(mContext, SecurityActivity.class);
                startActivity(intentEU);
            }
        } else {
            PreferenceHelper.setValueBoolean(mContext, PreferenceHelper.PREF_KEY_ONOFF_ENABLED,
                    false);
        }
    }

    /**
     * 加载应用锁开关状态
     */
    public void loadLock(){
        // An existing key sets both switch_value and the icon.
        if (PreferenceHelper.contains(mContext, PreferenceHelper.PREF_KEY_ONOFF_ENABLED)) {
            switch_value = PreferenceHelper.getValueBoolean(mContext, PreferenceHelper.PREF_KEY_ONOFF_ENABLED, false);
            setSwitchView();
        } else {
            // On first run the key is created as false; switch_value and the icon are left
            // untouched.
            PreferenceHelper.setValueBoolean(mContext, PreferenceHelper.PREF_KEY_ONOFF_ENABLED,
                    false);
        }
    }

    @Override
    public int thisLayoutResourceId() {
        // Layout inflated as rootView, where initializeView looks up every view.
        return R.layout.fragment_home;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in initializeView, so no events reach this fragment once its
        // views are gone.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
