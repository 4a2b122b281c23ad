/*
 * Serves a caller-supplied list of fragments to a ViewPager, one page per list entry. Tab titles
 * are taken by position from a string array, which holds four built-in titles unless the
 * four-argument constructor supplies its own.
 */
package com.ralvania.file.adapter;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class FragmentDatePagerAdapter extends FragmentPagerAdapter {
    private final int PAGE_COUNT = 4;
    private String[] tableTitle = new String[]{"农历转换","日期间隔","日期推算","世界时间"};
    private Context mContext;
    private List<Fragment> mFragmentTab;

    public FragmentDatePagerAdapter(@NonNull FragmentManager fm, int behavior) {
        super(fm, behavior);
    }


    public FragmentDatePagerAdapter(FragmentManager fm, Context context, List<Fragment> fragmentTab) {
        super(fm);
        mContext = context;
        mFragmentTab = fragmentTab;
    }

    /**
     * Replaces the default titles; the array needs an entry for every position whose title the
     * pager asks for.
     */
    public FragmentDatePagerAdapter(FragmentManager fm, Context context, List<Fragment> fragmentTab,String[] tabTiles) {
        super(fm);
        mContext = context;
        mFragmentTab = fragmentTab;
        tableTitle=tabTiles;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return mFragmentTab.get(position);
    }

    @Override
    public int getCount() {
        return mFragmentTab.size();
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        // Titles line up with fragments by index: the title at position 2 belongs to the fragment
        // at index 2 of the list.
        return tableTitle[position];
    }
}
