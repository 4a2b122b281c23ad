/*
 * Pages a ViewPager between two kinds of tab. Position 0 builds a ZipFileFragment and any other
 * position an UnZipRecordFragment, while the page count and tab titles come from the given string
 * list.
 */
package com.ralvania.file.adapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.ralvania.file.ui.fragment.UnZipRecordFragment;
import com.ralvania.file.ui.fragment.ZipFileFragment;

import java.util.List;

public class UnZipTabAdapter extends FragmentPagerAdapter {
    private List<String> lists;

    public UnZipTabAdapter(@NonNull FragmentManager fm,List<String> lists) {
        super(fm);
        this.lists =lists;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // A new fragment instance is created each time the pager asks for a page at this position.
        if (position == 0) {
            return new ZipFileFragment();
        }else{
            return new UnZipRecordFragment();
        }
    }

    @Override
    public int getCount() {
        return lists.size();
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return lists.get(position);
    }
}
