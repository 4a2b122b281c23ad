/*
 * Shows the most recently added files from the device media store in a list, under an ad banner.
 * initData picks between the list and a permission prompt by checking both storage permissions.
 * Tapping the prompt requests them, and once ZipApplication.checkPermission also reports success,
 * it swaps the views and calls loadRecentFile. loadRecentFile walks the media store cursor
 * backwards from its last row, turns each non-empty, non-directory path into a clickable row and
 * hands the rows to the adapter. showAdvertModel fills the banner, and onResume and onStop start
 * and stop its auto play.
 */
package com.ralvania.file.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.julia.superpermission.PermissionMgr;

import com.bumptech.glide.Glide;
import com.ralvania.file.R;
import com.ralvania.file.ZipApplication;
import com.ralvania.file.banner.BannerImageInfo;
import com.ralvania.file.holder.FilesDataHolder;
import com.stx.xhb.xbanner.XBanner;
import com.stx.xhb.xbanner.entity.LocalImageInfo;
import com.thl.recycleviewutils.RecycleItemCallBack;
import com.thl.recycleviewutils.RecyclerDataHolder;
import com.thl.recycleviewutils.adapter.RecyclerAdapter;
import com.thl.thl_advertlibrary.helper.BannerAdvertHelper;
import com.thl.thl_advertlibrary.network.bean.AdvertModel;
import com.thl.thl_advertlibrary.utils.AdvertUtils;
import com.thl.zipframe.base.BaseAppFragment;
import com.thl.zipframe.bean.FileBean;
import com.thl.zipframe.utils.FileScanner;
import com.thl.zipframe.utils.ShareUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RecentFilesFragment extends BaseAppFragment {
    /**
     * Hidden until storage access is granted; every place in this class that sets its visibility
     * also sets the opposite visibility on ll_getpermission, so only one of the two is visible.
     */
    RecyclerView rv_recent;
    RecyclerAdapter recentAdapter;
    /**
     * Host activity; it is later cast to AppCompatActivity for the ad calls, so the fragment must
     * be hosted by one.
     */
    Activity mContext;

    LinearLayout ll_getpermission;
    private XBanner mXBanner;
    /**
     * Renders each ad item into its banner page inside loadBanner.
     */
    private BannerAdvertHelper helper;

    @Override
    public void initializeView() {
        mContext = getActivity();
        helper = new BannerAdvertHelper();
        rv_recent = rootView.findViewById(R.id.rv_recent);
        rv_recent.setLayoutManager(new LinearLayoutManager(getContext()));
        recentAdapter = new RecyclerAdapter(getContext());
        rv_recent.setAdapter(recentAdapter);

        mXBanner = rootView.findViewById(R.id.banner);
        ll_getpermission = rootView.findViewById(R.id.ll_getpermission);
        // The grant has two stages. PermissionMgr asks the user for both storage permissions, then
        // ZipApplication.checkPermission runs its own check, and only its callback reveals the
        // list and loads files. A denial just shows a toast and leaves the prompt visible.
        ll_getpermission.setOnClickListener(view -> PermissionMgr.permission("STORAGE", Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                .setDesc("存储权限：用于访问本机存储的图片、视频和文件。\n")
                .setActivity(mContext)
                .callback(new PermissionMgr.SimpleCallback() {
                    @Override
                    public void onGranted() {
                        ZipApplication.checkPermission(mContext, new ZipApplication.PermissionListener() {
                            @Override
                            public void onPermissionGranted() {
                                rv_recent.setVisibility(View.VISIBLE);
                                ll_getpermission.setVisibility(View.GONE);
                                loadRecentFile();
                            }
                        });
                    }

                    @Override
                    public void onDenied() {
                        Toast.makeText(mContext, "手动授权未成功", Toast.LENGTH_SHORT).show();
                    }
                }).request());
    }

    @Override
    public void initData() {
        super.initData();
        // The banner is set up on every initData, whether or not storage access is granted.
        showAdvertModel();
        // Both checks compare against PERMISSION_DENIED, so both permissions must be granted
        // before the list is loaded.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED
                && ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED) {
            rv_recent.setVisibility(View.VISIBLE);
            ll_getpermission.setVisibility(View.GONE);
            loadRecentFile();
        } else {
            rv_recent.setVisibility(View.GONE);
            ll_getpermission.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int thisLayoutResourceId() {
        return R.layout.fragment_recent_files;
    }

    public void loadRecentFile() {
        // The loading indicator is hidden on every exit path below, including a null cursor and a
        // caught exception.
        loadingView.showLoading("正在读取最近文件列表");
        // Posting defers the query until the view's queued work has run; the query still runs on
        // the main thread.
        rv_recent.post(new Runnable() {
            @Override
            public void run() {
                ContentResolver contentResolver = getActivity().getContentResolver();
                // Rows are sorted ascending by DATE_ADDED, so the newest file is the last row.
                Cursor cursor = contentResolver.query(
                        MediaStore.Files.getContentUri("external"), null,
                        null, null,
                        MediaStore.Files.FileColumns.DATE_ADDED);

                // With no cursor the adapter keeps whatever rows it already had.
                if (cursor == null) {
                    loadingView.hideLoading();
                    return;
                }
                int dataIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
                List<RecyclerDataHolder> recyclerDataHolders = new ArrayList<>();
                try {
                    // Placing the cursor one past the last row makes the first moveToPrevious land
                    // on the newest entry.
                    cursor.moveToPosition(cursor.getCount());
                    // The size test runs before each add, so up to 31 rows are kept: at size 30
                    // the test still passes and one more row is added. Rows skipped below do not
                    // count toward this limit.
                    while (cursor.moveToPrevious() && recyclerDataHolders.size() <= 30) {
                        FileBean fileBean = FileScanner.newFileBean(cursor.getString(dataIndex));
                        // Zero-size entries and directories are skipped.
                        if (fileBean.getFileSize() == 0) continue;
                        if (new File(fileBean.getFilePath()).isDirectory()) continue;
                        FilesDataHolder filesDataHolder = new FilesDataHolder(fileBean, false);
                        filesDataHolder.setItemCallBack(new RecycleItemCallBack<FileBean>() {
                            @Override
                            public void onItemClick(int position, FileBean item, int tag) {
                                ShareUtil.openFile(getActivity(), item.getFilePath());
                            }
                        });
                        recyclerDataHolders.add(filesDataHolder);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Closing in finally covers both a normal end and a caught exception.
                    cursor.close();
                }
                recentAdapter.setDataHolders(recyclerDataHolders);
                loadingView.hideLoading();
            }
        });
    }

    public void showAdvertModel() {
        // Each ad returned for the "banner" location becomes a page, and
        // AdvertUtils.showAdvertRecord is called for each one as it is added, not when it scrolls
        // into view.
        List<AdvertModel> modellist = AdvertUtils.searchAdvertByLocation("banner");
        List list = new ArrayList();
        if (modellist != null && modellist.size() > 0) {
            for (AdvertModel bean : modellist) {
                list.add(new BannerImageInfo(bean));
                AdvertUtils.showAdvertRecord(mContext, bean);
            }
        }

        // When there are no ads, the banner is given an empty list.
        mXBanner.setBannerData(R.layout.fhad_item_banner, list);
        mXBanner.loadImage(new XBanner.XBannerAdapter() {
            @Override
            public void loadBanner(XBanner banner, Object model, View view, int position) {
                // The item layout's root must be a RelativeLayout, or this cast fails. It is
                // emptied first so only the current item's content remains in it.
                RelativeLayout imageView = (RelativeLayout) view;
                imageView.removeAllViews();
                if (model instanceof BannerImageInfo) {
                    // BannerImageInfo returns the AdvertModel from getXBannerUrl, so this cast
                    // recovers the ad.
                    AdvertModel bean = (AdvertModel) ((BannerImageInfo) model).getXBannerUrl();
                    helper.showAdvertModelItem((AppCompatActivity) mContext, imageView, bean, null);
                } else if (model instanceof LocalImageInfo) {
                    // A local image gets a full-width ImageView centered in the page, which Glide
                    // fills from the resource id.
                    ImageView bannerimg = new ImageView(mContext);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    imageView.addView(bannerimg, 0, params);
                    int id = ((LocalImageInfo) model).getXBannerUrl();
                    Glide.with(view.getContext()).load(id).into(bannerimg);
                }
            }
        });

        mXBanner.setOnItemClickListener(new XBanner.OnItemClickListener() {
            @Override
            public void onItemClick(XBanner banner, Object model, View view, int position) {
                if (model instanceof BannerImageInfo) {
                    AdvertModel bean = (AdvertModel) ((BannerImageInfo) model).getXBannerUrl();
                    // Ads of type 4 are shown but do not respond to taps here.
                    if (bean.getAdvert_type() != 4) {
                        AdvertUtils.clickAdvert((AppCompatActivity) mContext, bean);
                    }
                }
            }
        });
        mXBanner.startAutoPlay();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the auto play that onStop stopped; this relies on mXBanner having been found in
        // initializeView.
        mXBanner.startAutoPlay();
    }

    @Override
    public void onStop() {
        super.onStop();
        mXBanner.stopAutoPlay();
    }
}
