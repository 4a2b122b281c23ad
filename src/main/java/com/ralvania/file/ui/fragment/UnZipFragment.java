/*
 * Shows two tabs over a ViewPager whose pages come from UnZipTabAdapter, with the tab indicator
 * hidden. The pager is held in a static field, so setRightView can switch to the second tab from
 * outside the fragment once the view exists.
 */
package com.ralvania.file.ui.fragment;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ralvania.file.R;
import com.ralvania.file.adapter.UnZipTabAdapter;
import com.thl.zipframe.base.BaseAppFragment;

import java.util.ArrayList;
import java.util.List;

public class UnZipFragment extends BaseAppFragment {

    private TabLayout tabLayout;
    /**
     * Static so setRightView can reach it without an instance; it stays null until initializeView
     * runs.
     */
    public static ViewPager viewpager;
    private List<String> lists;

    @Override
    public int thisLayoutResourceId() {
        return R.layout.fragment_zip;
    }

    @Override
    public void initializeView() {
        tabLayout = rootView.findViewById(R.id.tablayout);
        viewpager = rootView.findViewById(R.id.viewpager);
        tabLayout.setSelectedTabIndicatorHeight(0);
        viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                viewpager.setCurrentItem(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    @Override
    public void initData() {
        super.initData();
        lists = new ArrayList<>();
        lists.add("    压缩包    ");
        lists.add("    解压记录    ");
        setTabLayout();
    }

    private void setTabLayout() {
        for (int i = 0; i < lists.size(); i++) {
            setTabLayoutItem(lists.get(i));
        }
        UnZipTabAdapter adapter = new UnZipTabAdapter(getChildFragmentManager(), lists);
        // Both pages stay alive, since the limit equals the tab count of 2.
        viewpager.setOffscreenPageLimit(lists.size());
        viewpager.setAdapter(adapter);
        // Tab titles come from the adapter once the tabs are linked to the pager.
        tabLayout.setupWithViewPager(viewpager);
        viewpager.setCurrentItem(0);
    }

    private void setTabLayoutItem(String tabName) {
    }

    public static void setRightView() {
        // Does nothing before the view is built, and otherwise jumps to the second tab at index 1.
        if (viewpager != null)
            viewpager.setCurrentItem(1);
    }
}
