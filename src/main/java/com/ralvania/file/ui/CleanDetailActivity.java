/*
 * Plays a timed cleanup sequence using the sizes passed from CleanActivity. initializeView reads
 * the five bundle strings, and initData hides the back button, shows the total, loads the
 * installed-app list and binds an empty CleanAdapter before addData schedules the steps. Eight
 * main-thread tasks run one second apart: four rows are inserted, each with a category size plus
 * the icon and data directory of a randomly picked installed app, then removed oldest first. The
 * last task hides the spinner, shows CleanOverPop with the total, restores the back button and
 * sets the finished text.
 */
package com.ralvania.file.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.ybq.android.spinkit.style.ThreeBounce;
import com.ralvania.file.R;
import com.ralvania.file.adapter.CleanAdapter;
import com.ralvania.file.bean.CleanAppInfo;
import com.ralvania.file.custom.CleanOverPop;
import com.ralvania.file.utils.PreferenceUtils;
import com.thl.framework.statusbar.StatusBarTransluteUtils;
import com.thl.thl_advertlibrary.helper.TTAdRewardVideoHelper;
import com.thl.zipframe.base.BaseAppActivity;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.recyclerview.animators.SlideInUpAnimator;

public class CleanDetailActivity extends BaseAppActivity {

    private RecyclerView recyclerView;
    private ImageView iv_back;
    private TextView tv_size;
    private String size;
    private String trash;
    private String file;
    private String resource;
    private String clear;
    private CleanAdapter mAdapter;
    private Context mContext;
    private List<CleanAppInfo> apps;
    private List<ApplicationInfo> packages;
    private ProgressBar progressBar;
    private TextView scanning;

    @Override
    public int thisLayoutResourceId() {
        return R.layout.activity_clean_detail;
    }

    @Override
    public void initializeView() {
        StatusBarTransluteUtils.newInstance(this).setStatusBarTransparent().setTextBlack(true);
        mContext=this;
        // Expects the extras CleanActivity puts; if the activity starts without them, getExtras()
        // returns null and the next line throws.
        Bundle bundle = this.getIntent().getExtras();
        size=bundle.getString("cleanSize");
        trash=bundle.getString("trash");
        file=bundle.getString("file");
        resource=bundle.getString("resource");
        clear=bundle.getString("clear");

        iv_back=findViewById(R.id.iv_back);
        tv_size=findViewById(R.id.tv_clean_size);
        progressBar=findViewById(R.id.spin_kit);
        scanning=findViewById(R.id.tv_clean_remind);
        recyclerView=findViewById(R.id.recycler_view);

        iv_back.setOnClickListener(__->finish());

    }

    @SuppressLint("SetTextI18n")
    @Override
    public void initData() {
        // The back button stays hidden until the final scheduled task shows it again.
        iv_back.setVisibility(View.GONE);
        tv_size.setText(size);
        packages = getPackageManager().getInstalledApplications(0);
        apps=new ArrayList<>();
        // showData must come first because add() and remove() notify mAdapter, which showData
        // creates.
        showData();
        addData();
    }

    private void showData(){
        mAdapter = new CleanAdapter(apps);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new SlideInUpAnimator(new OvershootInterpolator(1f)));
        recyclerView.computeHorizontalScrollExtent();
        recyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    private void addData(){
        // Every delay is counted from this call, so the steps land at 1 s through 8 s; rows are
        // added at indexes 0 to 3, then index 0 is removed four times, leaving the list empty
        // after the 8 s task.
        new Handler().postDelayed(()->{
            add(0);
        },1000);
        new Handler().postDelayed(()->{
            add(1);
        },2000);
        new Handler().postDelayed(()->{
            add(2);
        },3000);
        new Handler().postDelayed(()->{
            add(3);
        },4000);

        new Handler().postDelayed(()->{
            remove(0);
        },5000);
        new Handler().postDelayed(()->{
            remove(0);
        },6000);
        new Handler().postDelayed(()->{
            remove(0);
        },7000);
        new Handler().postDelayed(()->{
            remove(0);
            ThreeBounce threeBounce = new ThreeBounce();
            progressBar.setIndeterminateDrawable(threeBounce);
            progressBar.setVisibility(View.GONE);
            CleanOverPop cleanOverPop=new CleanOverPop(CleanDetailActivity.this,size);
            // The popup is shown only while the activity is not finishing, since its window may
            // already be going away.
            if (!isFinishing()){
                cleanOverPop.showAtLocation((View) findViewById(R.id.lt_clean), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,0,0);
            }
            iv_back.setVisibility(View.VISIBLE);
            tv_size.setText("0");
            // With a total of "54" this reads "54 MB的垃圾文件已清除".
            scanning.setText(size+" MB的垃圾文件已清除");

        },8000);
    }

        /**
         * Picks a random installed app: Math.random() times the list size, truncated, gives an
         * index from 0 to size - 1 (the -1 + 1 cancels out), so an empty list makes get(0) throw.
         * If the icon lookup fails, the row is still added without an image. The position chooses
         * which category size to show; any value other than 0 to 3 leaves the size unset.
         * notifyItemInserted(position) matches the list only when calls arrive in order 0, 1, 2, 3
         * on an empty list, as addData does.
         */
        public void add(int position) {
            CleanAppInfo app=new CleanAppInfo();
            int index = (int) (Math.random() * (packages.size() - 1 + 1));
            try {
                app.setImage(getPackageManager().getApplicationIcon(packages.get(index).packageName));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            switch (position){
                case 0:
                    app.setSize(trash);
                    break;
                case 1:
                    app.setSize(file);
                    break;
                case 2:
                    app.setSize(resource);
                    break;
                case 3:
                    app.setSize(clear);
                    break;
            }
            app.setDataDir(packages.get(index).dataDir);
            apps.add(app);
            mAdapter.notifyItemInserted(position);
        }

        /**
         * Only called with 0 here, so each call drops the oldest remaining row.
         */
        private void remove(int position){
            mAdapter.notifyItemRemoved(position);
            apps.remove(position);
        }

    /**
     * Plays a rewarded video through TTAdRewardVideoHelper: a finished play increments the stored
     * ad-show count, and a skip rebuilds the adapter over the same apps list and restarts the
     * eight-second sequence.
     */
    private void showAdv(){
        TTAdRewardVideoHelper.TTAdVideoListener  mAdVideoListener=new TTAdRewardVideoHelper.TTAdVideoListener() {
            @Override
            public void onPlayComplete() {
                //播放完成
                PreferenceUtils.setShowAdTimes(PreferenceUtils.getShowAdTimes()+1);
            }

            @Override
            public void onSkip() {
                //跳过广告
                showData();
                addData();
            }
        };
        TTAdRewardVideoHelper mTTAdRewardVideoHelper = new TTAdRewardVideoHelper((Activity) mContext);
        mTTAdRewardVideoHelper.showWaterModel(mAdVideoListener);
    }

}
