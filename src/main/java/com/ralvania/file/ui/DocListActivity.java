/*
 * Lists documents in six tabs by type, one DocChildFragment each, with an edit mode driven from
 * the title bar. isEditing and selectAll mirror the current page's fragment and are copied back
 * from it whenever the page changes. The title menu first enters edit mode, then toggles
 * select-all, while the cancel view leaves edit mode; each change redraws the title bar through
 * onEditStatusChange and is forwarded to the current fragment. initParams calls
 * onEditStatusChange, so it relies on initializeView having already found pub_title_menu_cancel.
 */
package com.ralvania.file.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ralvania.file.R;
import com.ralvania.file.ui.fragment.DocChildFragment;
import com.thl.framework.statusbar.StatusBarDefaultUtils;
import com.thl.zipframe.base.BaseAppActivity;
import com.thl.zipframe.utils.FileScanner;

import java.util.ArrayList;
import java.util.List;

public class DocListActivity extends BaseAppActivity {
    TextView pub_title_menu_cancel;
    private TabLayout tbLayout;
    private ViewPager viewPager;
    /**
     * The title count sets how many pages are made, and each index also picks a
     * FileScanner.docMimeType entry, so that list needs at least six entries in the same order.
     */
    private String[] titles = new String[]{"全部", "Word文档", "EXCLE表格", "PPT", "PDF文件", "TXT文件"};
    /**
     * Set to the first page in initData and replaced on each page change; onClick depends on it
     * being set.
     */
    DocChildFragment currentFragment;
    private List<DocChildFragment> fragments = new ArrayList<>();
    boolean isEditing;
    boolean selectAll;

    public static void openActivity(Context context, boolean isEditing) {
        Intent intent = new Intent(context,DocListActivity.class);
        intent.putExtra("key_bundle",isEditing);
        context.startActivity(intent);
    }


    @Override
    public int thisLayoutResourceId() {
        return R.layout.activity_tencent;
    }

    @Override
    public void initializeView() {

        StatusBarDefaultUtils.newInstance(this).setTextBlack(true);
        pub_title_menu_cancel = findViewById(R.id.pub_title_menu_cancel);
        tbLayout = findViewById(R.id.tb_layout);
        viewPager = findViewById(R.id.view_pager);
        pub_title_menu_cancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Example: the first press sets isEditing and the menu reads "全选"; a second press sets
        // selectAll and it reads "取消全选"; cancel clears both and it reads "编辑".
        if (v.getId() == R.id.pub_title_menu) {
            if (!isEditing) {
                isEditing = true;
                onEditStatusChange();
                currentFragment.onEditStatusChange(isEditing);
            } else {
                selectAll = !selectAll;
                onEditStatusChange();
                currentFragment.onSelectAll(selectAll);
            }
        } else if (v.getId() == R.id.pub_title_menu_cancel) {
            isEditing = false;
            selectAll = false;
            onEditStatusChange();
            currentFragment.onEditStatusChange(isEditing);
        }
    }

    @Override
    protected void initParams(Intent intent) {
        isEditing = intent.getBooleanExtra("key_bundle", false);
        onEditStatusChange();
    }

    @Override
    public void initData() {

        for (int i = 0; i < titles.length; i++) {
            fragments.add(DocChildFragment.newInstance(FileScanner.docMimeType.get(i), isEditing));
            tbLayout.addTab(tbLayout.newTab());
        }
        // setupWithViewPager runs before the adapter is set, and the TabLayout then rebuilds its
        // tabs from the adapter's page titles, replacing the blank tabs added in the loop.
        tbLayout.setupWithViewPager(viewPager);
        MyFragmentStatePagerAdapter adapter = new MyFragmentStatePagerAdapter(fragments, getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        currentFragment = fragments.get(0);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                currentFragment = fragments.get(position);
                // Each fragment keeps its own edit and select-all state, so switching pages
                // restores that page's title-bar state.
                isEditing = currentFragment.isEditing;
                selectAll = currentFragment.selectAll;
                onEditStatusChange();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Rebuilds the title bar from the current flags: in edit mode the menu label follows selectAll
     * and the cancel view is shown; otherwise the menu offers "编辑" and cancel is hidden.
     */
    public void onEditStatusChange() {
        if (isEditing) {
            super.initPubTitleBar("文档", true, selectAll ? "取消全选" : "全选");
            pub_title_menu_cancel.setVisibility(View.VISIBLE);
        } else {
            super.initPubTitleBar("文档", true, "编辑");
            pub_title_menu_cancel.setVisibility(View.GONE);
        }
    }

    /**
     * Serves the fragments created in initData, and getPageTitle reads the outer titles array, so
     * both lists must stay the same length.
     */
    private class MyFragmentStatePagerAdapter extends FragmentStatePagerAdapter {
        private List<DocChildFragment> fragments;

        public MyFragmentStatePagerAdapter(List<DocChildFragment> fragments, FragmentManager fm) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

}
