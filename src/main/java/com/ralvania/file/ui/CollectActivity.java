/*
 * Hosts two favourites tabs, videos and piece lists, in a ViewPager bound to a TabLayout,
 * following BaseActivity's hooks for layout, views, data and events. initView builds the fragment
 * list, wraps it in FragmentDatePagerAdapter with two titles in matching order and links the tabs
 * to the pager. initEvent makes the title bar's left icon close the screen. checkPermissionReadyGo
 * requests runtime permissions and opens the given class only when they are granted.
 */
package com.ralvania.file.ui;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ralvania.file.R;
import com.ralvania.file.adapter.FragmentDatePagerAdapter;
import com.ralvania.file.app.BaseActivity;
import com.ralvania.file.ui.fragment.VedioCollectFragment;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.util.ArrayList;

import tino.library.customeview.CustomTitleBar;

public class CollectActivity extends  BaseActivity {
    private TabLayout dateTabLayout;
    private ArrayList<Fragment> list =new ArrayList<>();
    private ViewPager dateViewPager;
    private FragmentDatePagerAdapter adapter;
    private CustomTitleBar title;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_eyetest;
    }

    @Override
    protected void initView() {
        dateTabLayout = findViewById(R.id.date_tab);
        dateViewPager = findViewById(R.id.date_viewPager);
        title = findViewById(R.id.gossip_title);
        // The list must be filled before the adapter is built, because the adapter receives it,
        // and the titles array pairs with it by index.
        initTabList();
        adapter = new FragmentDatePagerAdapter(getSupportFragmentManager(), mContext, list, new String[]{"视频收藏", "片单收藏"});
        dateViewPager.setAdapter(adapter);
        dateViewPager.setCurrentItem(0);
        // The TabLayout takes its tabs from the pager's adapter, which is why the adapter is set
        // first.
        dateTabLayout.setupWithViewPager(dateViewPager);
        dateTabLayout.setTabMode(TabLayout.MODE_FIXED);
        dateTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }


    private void initTabList(){
        // Clearing first keeps a repeat call from adding a second pair of pages.
        list.clear();
        VedioCollectFragment fragment1 = new VedioCollectFragment();
        list.add(fragment1);
        // It goes into a list of Fragment, so PieceListActivity is a Fragment type as used here.
        PieceListActivity activity2 = new PieceListActivity();
        list.add(activity2);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initEvent() {
        title.setLeftIconOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }



    @SuppressLint("CheckResult")
    public void checkPermissionReadyGo(String[] permissions,Class<?> c){
        RxPermissions rxPermissions=new RxPermissions(mContext);
        // The request emits one combined result, true only when every requested permission is
        // granted.
        rxPermissions.request(permissions).subscribe(granted -> {
            if (granted) {
                readyGo(c);
            } else {
                Toast.makeText(mContext, "获取权限失败,请前往权限设置界面开启权限", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
