/*
 * Lists files from QQ or WeChat storage in five tabs (images, documents, videos, music, archives),
 * with one TencentChildFragment per tab in a ViewPager. initParams picks the app from the intent
 * and builds one folder path per tab, and initData then creates the fragments from those paths and
 * wires up the pager. The activity holds the edit state for the title bar. The menu button enters
 * edit mode and then toggles select-all, and the cancel button leaves edit mode. Each change goes
 * to the fragment on screen, whose own isEditing flag is read back when the page changes.
 */
package com.ralvania.file.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ralvania.file.R;
import com.ralvania.file.ui.fragment.TencentChildFragment;
import com.thl.framework.statusbar.StatusBarDefaultUtils;
import com.thl.zipframe.base.BaseAppActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TencentActivity extends BaseAppActivity {
    private TabLayout tbLayout;
    /**
     * Tab titles; their order fixes the index of each fragment and of its folder in folderPath.
     */
    private String[] titles = {"图片", "文档", "视频", "音乐", "压缩包"};
    private ViewPager viewPager;

    private List<TencentChildFragment> fragments = new ArrayList<>();
    /**
     * One folder per tab, in the same order as titles; filled in initParams.
     */
    private List<String> folderPath = new ArrayList<>();

    /**
     * @param folderType 0 qq ，其他 wx
     */
    public static void openActivity(Context context, int folderType, boolean isEdit) {
        // folderType 0 opens the QQ folders and any other value the WeChat ones; isEdit sets the
        // starting edit mode handed to every tab.
        Intent intent = new Intent(context, TencentActivity.class);
        intent.putExtra("key_common", folderType);
        intent.putExtra("key_bundle", isEdit);
        context.startActivity(intent);
    }

    TextView pub_title_menu_cancel;
    @Override
    public void initializeView() {
        StatusBarDefaultUtils.newInstance(this).setTextBlack(true);
         pub_title_menu_cancel = findViewById(R.id.pub_title_menu_cancel);
        tbLayout = findViewById(R.id.tb_layout);
        viewPager = findViewById(R.id.view_pager);
        pub_title_menu_cancel.setOnClickListener(this);
    }
     /**
      * The fragment on screen: set to the first tab in initData and replaced on each page change.
      */
     TencentChildFragment currentFragment;
    int folderType;
    String title;
    String filePath;
    @Override
    public void onClick(View v) {
        // The first tap on the menu enters edit mode; while editing, each later tap toggles
        // select-all and forwards it to the current fragment.
        if(v.getId()==R.id.pub_title_menu){
            if(!isEditing){
                isEditing=true;
                onEditStatusChange();
                currentFragment.onEditStatusChange(isEditing);
            }else {
                selectAll=!selectAll;
                onEditStatusChange();
                currentFragment.onSelectAll(selectAll);
            }

        }else  if(v.getId()==R.id.pub_title_menu_cancel){
            // Cancel clears both flags, so the next edit session starts with nothing selected.
            isEditing=false;
            selectAll=false;
            onEditStatusChange();
            currentFragment.onEditStatusChange(isEditing);
        }
    }
    boolean isEditing;
    boolean selectAll;
    public void onEditStatusChange() {
        // Outside edit mode the menu reads "编辑"; inside it, it reads "全选" or "取消全选" depending on
        // selectAll, and the cancel button is shown only then.
        if(isEditing){
            super.initPubTitleBar(title,true,selectAll?"取消全选":"全选");
            pub_title_menu_cancel.setVisibility(View.VISIBLE);
        }else{
            super.initPubTitleBar(title,true,"编辑");
            pub_title_menu_cancel.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initParams(Intent intent) {
        folderType = intent.getIntExtra("key_common", 0);
        isEditing = intent.getBooleanExtra("key_bundle", false);
        if (folderType == 0) {
            title="QQ文件";
            filePath=Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                    + "Android" + File.separator + "data" + File.separator
                    + "com.tencent.mobileqq" + File.separator
                    + "tencent";
            // Images and videos (indices 0 and 2) come from the public Pictures subfolder;
            // documents, music and archives (1, 3 and 4) come from the app's data folder. The
            // WeChat branch below uses the same layout.
            folderPath.add(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Pictures" + File.separator + "QQ");
            folderPath.add(filePath);
            folderPath.add(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Pictures" + File.separator + "QQ");
            folderPath.add(filePath);
            folderPath.add(filePath);
        } else {
            title="微信文件";
            filePath=Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                    + "Android" + File.separator + "data" + File.separator
                    + "com.tencent.mm" + File.separator
                    + "MicroMsg";
            folderPath.add(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Pictures" + File.separator + "WeiXin");
            folderPath.add(  filePath              );
            folderPath.add(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Pictures" + File.separator + "WeiXin");
            folderPath.add( filePath  );
            folderPath.add( filePath  );
        }
        onEditStatusChange();
    }

    @Override
    public void initData() {
        for (int i = 0; i < titles.length; i++) {
            // Each fragment gets its folder by tab index and starts with the activity's initial
            // edit flag.
            fragments.add(TencentChildFragment.newInstance(folderPath.get(i), i,isEditing));
            tbLayout.addTab(tbLayout.newTab());
        }
        tbLayout.setupWithViewPager(viewPager);
        MyFragmentStatePagerAdapter myFragmentStatePagerAdapter = new MyFragmentStatePagerAdapter(fragments, getSupportFragmentManager());
        viewPager.setAdapter(myFragmentStatePagerAdapter);
        // Page 0 is shown first, so the title bar starts out tied to the first fragment.
        currentFragment = fragments.get(0);
         viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
             @Override
             public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

             }

             @Override
             public void onPageSelected(int position) {
                 // Brings the title bar in line with the edit flag of the newly shown fragment.
                 currentFragment = fragments.get(position);
                 isEditing=currentFragment.isEditing;
                 onEditStatusChange();
             }

             @Override
             public void onPageScrollStateChanged(int state) {

             }
         });
    }

    /**
     * Serves fragments from the prebuilt list instead of creating them on demand. getPageTitle
     * reads the outer titles array, so the list must not be longer than titles.
     */
    private class MyFragmentStatePagerAdapter extends FragmentStatePagerAdapter {
        private List<TencentChildFragment> fragments;

        public MyFragmentStatePagerAdapter(List<TencentChildFragment> mList, FragmentManager fm) {
            super(fm);
            this.fragments = mList;
        }

        @Override
        public Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }

    @Override
    public int thisLayoutResourceId() {
        return R.layout.activity_tencent;
    }
}
