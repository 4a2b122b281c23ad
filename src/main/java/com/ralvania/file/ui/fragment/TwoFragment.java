/*
 * Builds a category screen. Categories come from a Retrofit request, and each one becomes an icon
 * tab in a SpannableTabLayout and a TemplateTypeFragment page in a ViewPager. Tabs are keyed by
 * category id, while pages are indexed by position. switchFragment turns an id into a position by
 * scanning titleList, which is kept in the same order as fragments. Page swipes and tab clicks
 * both update mCurrentFragmentIndex and the selected tab, and a select listener swaps each tab's
 * icon and text colour. A banner advert, if one is configured for the "banner" location, is loaded
 * with Glide and opens a WeChat mini program when tapped.
 */
package com.ralvania.file.ui.fragment;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.ralvania.file.R;
import com.ralvania.file.api.RetrofitManagerJava;
import com.ralvania.file.app.BaseFragment;
import com.ralvania.file.bean.CateBean;
import com.ralvania.file.custom.SpannableTabLayout;
import com.ralvania.file.retrofit.http.bean.BaseEntity;
import com.ralvania.file.ui.CollectActivity;
import com.ralvania.file.utils.WeChatUtils;
import com.thl.thl_advertlibrary.network.bean.AdvertModel;
import com.thl.thl_advertlibrary.utils.AdvertUtils;
import com.tino.tino_statusbar.StatusBarUtils;
import com.selnelor.mediaedit.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TwoFragment extends BaseFragment {
    /**
     * Position of the page last selected. It starts at -1 so that the first switchFragment after
     * loading always moves the pager.
     */
    private int mCurrentFragmentIndex = -1;
    private SpannableTabLayout topLayout;
    private ViewPager viewPager;
    /**
     * One page per category, in response order. The pager adapter reads this list directly, so its
     * positions are the pager's positions.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private TextView nullDataHint;
    private ImageView wx_banner;
    public static long lastonclickTime = 0;


    /**
     * Categories in the same order as fragments. Position i here and page i describe the same
     * category, which switchFragment depends on.
     */
    private List<CateBean> titleList;
    private TwoFragmentStatePageAdapter twoFragmentStatePageAdapter;
    /**
     * Each row pairs a normal icon with its selected icon; 14 rows, so categories past the 14th
     * use the last row, as the select listener does for unmapped ids.
     */
    private int[][] tabIcons = new int[][]{
            {R.mipmap.icon1, R.mipmap.icon1_status}, {R.mipmap.icon2, R.mipmap.icon2_status}, {R.mipmap.icon3, R.mipmap.icon3_status}, {R.mipmap.icon4, R.mipmap.icon4_status},
            {R.mipmap.icon5, R.mipmap.icon5_status}, {R.mipmap.icon6, R.mipmap.icon6_status}, {R.mipmap.icon7, R.mipmap.icon7_status}, {R.mipmap.icon8, R.mipmap.icon8_status},
            {R.mipmap.icon9, R.mipmap.icon9_status}, {R.mipmap.icon10, R.mipmap.icon10_status}, {R.mipmap.icon11, R.mipmap.icon11_status}, {R.mipmap.icon12, R.mipmap.icon12_status},
            {R.mipmap.icon13, R.mipmap.icon13_status}, {R.mipmap.icon14, R.mipmap.icon14_status}
    };

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_two;
    }

    @Override
    protected void initView(View view) {
        nullDataHint = view.findViewById(R.id.null_data_hint);
        topLayout = view.findViewById(R.id.two_top_layout);
        wx_banner = view.findViewById(R.id.wx_banner);
        viewPager = view.findViewById(R.id.vp_main);
        twoFragmentStatePageAdapter = new TwoFragmentStatePageAdapter(getChildFragmentManager());
        viewPager.setAdapter(twoFragmentStatePageAdapter);
        // Starts at 2 and is raised to the category count once the categories load.
        viewPager.setOffscreenPageLimit(2);
        view.findViewById(R.id.two_movie_list).setOnClickListener((v) -> {
            readyGo(CollectActivity.class);
        });
    }

    private boolean isFirst = true;

    @Override
    protected void initData() {
        // The category request is enqueued and answered later on its callback, while the banner
        // setup below runs at once without waiting for it.
        RetrofitManagerJava retrofitManager = new RetrofitManagerJava();

        retrofitManager
                .getApi()
                .getCate()
                .enqueue(new Callback<BaseEntity<List<CateBean>>>() {
                    @Override
                    public void onResponse(Call<BaseEntity<List<CateBean>>> call, Response<BaseEntity<List<CateBean>>> response) {
                        // A fragment that has left its screen has no views or activity to fill.
                        if (!isAdded()) {
                            return;
                        }
                        // A successful response without a body or data counts as no data.
                        if (response.isSuccessful()) {
                            // Retrofit's body() can be null, so it is checked before getData; a
                            // null body or null data falls to the no-data branch below.
                            List<CateBean> data = response.body() == null ? null : response.body().getData();
                            if (data != null && data.size() > 0) {
                                // Category titles are reused across loads by clearing rather than
                                // replacing the list.
                                if (titleList == null) {
                                    titleList = new ArrayList<>();
                                } else {
                                    titleList.clear();
                                }

                                Utils.dip2px(getContext(), 10);
                                // id of the first category, selected once all tabs are added
                                int firstCateId = Integer.MIN_VALUE;
                                boolean hasData = false;
                                for (int i = 0; i < data.size(); i++) {
                                    CateBean cateBean = data.get(i);
                                    if (firstCateId == Integer.MIN_VALUE) {
                                        firstCateId = cateBean.getCate_id();
                                    }
                                    // Each tab is its own inflated view whose title carries the
                                    // category name, with the icon drawn above the text.
                                    View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_item_template_tab, null);
                                    TextView tvView = view.findViewById(R.id.tv_title);
                                    tvView.setText(cateBean.getName());
                                    Resources resources = getActivity().getResources();
                                    // Tabs start with the normal icon (column 0); the selected
                                    // icon is applied later by the select listener.
                                    Drawable tabIcon = resources.getDrawable(tabIcons[Math.min(i, tabIcons.length - 1)][0]);
                                    // setCompoundDrawables draws nothing unless bounds are set, so
                                    // the icon gets its own minimum size as bounds.
                                    tabIcon.setBounds(0, 0, tabIcon.getMinimumWidth(), tabIcon.getMinimumHeight());
                                    tvView.setCompoundDrawables(null, tabIcon, null, null);
                                    // The tab is registered under the category id, which is the
                                    // value the click listener later passes to switchFragment.
                                    topLayout.addItem(cateBean.getCate_id(), view, cateBean);

                                    TemplateTypeFragment baseListFragment = new TemplateTypeFragment();

                                    // Each page gets its category so it can show that category's
                                    // content.
                                    baseListFragment.setTemplate(cateBean);
                                    fragments.add(baseListFragment);
                                    titleList.add(cateBean);
                                    hasData = true;
                                }

                                if (hasData) {
                                    nullDataHint.setVisibility(View.INVISIBLE);
                                    // The adapter is told about the new pages before switching, so
                                    // the pager knows the page count when setCurrentItem runs.
                                    twoFragmentStatePageAdapter.notifyDataSetChanged();
                                    // With mCurrentFragmentIndex still -1 this moves to the first
                                    // category. For ids 4, 9, 2 the id 4 is found at index 0 and
                                    // page 0 is shown.
                                    switchFragment(firstCateId);
                                } else {

                                    nullDataHint.setVisibility(View.VISIBLE);
                                    nullDataHint.setText("暂无数据！");
                                }

                                // Keeps every category page alive. For example, 6 categories give
                                // a limit of 6, so no page is rebuilt on swipe.
                                viewPager.setOffscreenPageLimit(titleList.size());
                            } else {
                                // Reached for a successful response whose category list is missing
                                // or empty.
                                nullDataHint.setText("暂无数据！");
                                nullDataHint.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Retrofit leaves body() null for an unsuccessful HTTP response, so a
                            // server error shows the failure hint and a toast.
                            if (response == null || response.body() == null || response.body().getData() == null) {
                                nullDataHint.setText("数据加载失败!");
                                nullDataHint.setVisibility(View.VISIBLE);
                                Toast.makeText(mContext, "获取数据失败！", Toast.LENGTH_SHORT).show();
                            }
                        }

                    }

                    @Override
                    public void onFailure(Call<BaseEntity<List<CateBean>>> call, Throwable t) {
                        // Network or conversion errors end here, and the hint and toast are the
                        // same as for an HTTP error.
                        Log.e("xxx", "onNext: 获取错误" + t.getMessage());
                        nullDataHint.setText("数据加载失败!");
                        nullDataHint.setVisibility(View.VISIBLE);
                        Toast.makeText(mContext, "获取数据失败！", Toast.LENGTH_SHORT).show();
                    }
                });


        // Advert data
        AdvertModel bannerAdvert = AdvertUtils.searchFirstAdvertByLocation("banner");
        // Without a banner advert the banner view keeps no image and no click handler.
        if (bannerAdvert != null) {

            // Fetch advert picture and set
            if (!Objects.equals(bannerAdvert.getAdvert_param_0(), "")) {
                Glide.with(requireActivity())
                        .load(bannerAdvert.getAdvert_param_0())
                        .into(wx_banner);
            }

            // Fetch mini program information and jump
            wx_banner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tap passes the WxAppId string resource together with the advert's param
                    // 2 and param 1 to WeChatUtils.toWxSmallProgram.
                    WeChatUtils.toWxSmallProgram(requireActivity(), getString(R.string.WxAppId), bannerAdvert.getAdvert_param_2(), bannerAdvert.getAdvert_param_1());
                }
            });

        }
    }

    @Override
    protected void initEvent() {

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Recording the swiped position means a later tap on the same tab is ignored by
                // switchFragment.
                mCurrentFragmentIndex = position;
                topLayout.setItemSelected(position);

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Tab clicks deliver the category id, not a position; switchFragment converts it to a
        // position.
        this.topLayout.setTabItemClickListener(new SpannableTabLayout.OnTabItemClickListener() {
            @Override
            public void onClick(int tabItemID, Object arg) {
                switchFragment(tabItemID);
            }
        });

        this.topLayout.setTabItemSelectListener(new SpannableTabLayout.OnTabItemSelectListener() {
            @Override
            public void onSelect(View itemView, boolean isSelect, int tabItemID, Object arg) {
                // The layout may report a selection change with no item view; in that case there
                // is nothing to restyle.
                if (itemView == null) {
                    return;
                }

                TextView tvView = itemView.findViewById(R.id.tv_title);
                if (isSelect) {
                    tvView.setTextColor(Color.parseColor("#32B5F1"));
                    // Ids 1 to 5 use icon row id - 1, so id 3 gets row 2.
                    if (tabItemID <= 5) {
                        Resources resources = getActivity().getResources();
                        Drawable tabIcon = resources.getDrawable(tabIcons[tabItemID - 1][1]);
                        tabIcon.setBounds(0, 0, tabIcon.getMinimumWidth(), tabIcon.getMinimumHeight());
                        tvView.setCompoundDrawables(null, tabIcon, null, null);
                    } else if (tabItemID <= 12) {
                        Resources resources = getActivity().getResources();
                        Drawable tabIcon = resources.getDrawable(tabIcons[tabItemID - 2][1]);
                        tabIcon.setBounds(0, 0, tabIcon.getMinimumWidth(), tabIcon.getMinimumHeight());
                        tvView.setCompoundDrawables(null, tabIcon, null, null);
                    } else if (tabItemID == 15) {
                        Resources resources = getActivity().getResources();
                        Drawable tabIcon = resources.getDrawable(tabIcons[11][1]);
                        tabIcon.setBounds(0, 0, tabIcon.getMinimumWidth(), tabIcon.getMinimumHeight());
                        tvView.setCompoundDrawables(null, tabIcon, null, null);
                    } else if (tabItemID == 18) {
                        Resources resources = getActivity().getResources();
                        Drawable tabIcon = resources.getDrawable(tabIcons[12][1]);
                        tabIcon.setBounds(0, 0, tabIcon.getMinimumWidth(), tabIcon.getMinimumHeight());
                        tvView.setCompoundDrawables(null, tabIcon, null, null);
                    } else {
                        Resources resources = getActivity().getResources();
                        Drawable tabIcon = resources.getDrawable(tabIcons[13][1]);
                        tabIcon.setBounds(0, 0, tabIcon.getMinimumWidth(), tabIcon.getMinimumHeight());
                        tvView.setCompoundDrawables(null, tabIcon, null, null);
                    }

                } else {
                    // Deselecting uses the same id-to-row mapping as above, but with the normal
                    // icon in column 0 and grey text.
                    tvView.setTextColor(Color.parseColor("#333333"));
                    if (tabItemID <= 5) {
                        Resources resources = getActivity().getResources();
                        Drawable tabIcon = resources.getDrawable(tabIcons[tabItemID - 1][0]);
                        tabIcon.setBounds(0, 0, tabIcon.getMinimumWidth(), tabIcon.getMinimumHeight());
                        tvView.setCompoundDrawables(null, tabIcon, null, null);
                    } else if (tabItemID <= 12) {
                        Resources resources = getActivity().getResources();
                        Drawable tabIcon = resources.getDrawable(tabIcons[tabItemID - 2][0]);
                        tabIcon.setBounds(0, 0, tabIcon.getMinimumWidth(), tabIcon.getMinimumHeight());
                        tvView.setCompoundDrawables(null, tabIcon, null, null);
                    } else if (tabItemID == 15) {
                        Resources resources = getActivity().getResources();
                        Drawable tabIcon = resources.getDrawable(tabIcons[11][0]);
                        tabIcon.setBounds(0, 0, tabIcon.getMinimumWidth(), tabIcon.getMinimumHeight());
                        tvView.setCompoundDrawables(null, tabIcon, null, null);
                    } else if (tabItemID == 18) {
                        Resources resources = getActivity().getResources();
                        Drawable tabIcon = resources.getDrawable(tabIcons[12][0]);
                        tabIcon.setBounds(0, 0, tabIcon.getMinimumWidth(), tabIcon.getMinimumHeight());
                        tvView.setCompoundDrawables(null, tabIcon, null, null);
                    } else {
                        Resources resources = getActivity().getResources();
                        Drawable tabIcon = resources.getDrawable(tabIcons[13][0]);
                        tabIcon.setBounds(0, 0, tabIcon.getMinimumWidth(), tabIcon.getMinimumHeight());
                        tvView.setCompoundDrawables(null, tabIcon, null, null);
                    }

                }
            }
        });

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // The status bar is set back to full view with light text every time this fragment is
            // shown again.
            StatusBarUtils.setFullView(mContext).setTextBlack(false);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);

    }

    /**
     * Pages come straight from the shared fragments list; notifyDataSetChanged must follow any
     * change to that list.
     */
    class TwoFragmentStatePageAdapter extends FragmentStatePagerAdapter {

        /**
         * Returning null gives the adapter no saved page state to restore after recreation.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        public TwoFragmentStatePageAdapter(@NonNull FragmentManager fm) {
            super(fm);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    /**
     * Finds the page whose category id matches the tab id. For titleList ids 3, 7, 9, tab id 7
     * gives index 1.
     */
    private void switchFragment(int tabItemID) {
        int index = -1;
        for (int i = 0; i < titleList.size(); i++) {
            if (titleList.get(i).getCate_id() == tabItemID) {
                index = i;
                break;
            }
        }
        // An id with no matching category changes nothing.
        if (index < 0) return;

        // Moving only when the index differs keeps a tap on the current tab from re-running the
        // scroll.
        if (mCurrentFragmentIndex != index) {
            mCurrentFragmentIndex = index;
            viewPager.setCurrentItem(index, true);
            topLayout.setItemSelected(index);
        }
    }
}
