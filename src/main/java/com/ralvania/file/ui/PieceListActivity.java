/*
 * Shows every InfoBean row stored through LitePal in a vertical list. It reloads from the database
 * in initData and again on each onResume, so rows saved elsewhere appear when the screen returns.
 * An empty result shows the piece_null layout instead, and the tv_state view opens HomeActivity.
 */
package com.ralvania.file.ui;

import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvania.file.R;
import com.ralvania.file.adapter.InfoAdapter;
import com.ralvania.file.app.BaseFragment;
import com.thl.zipframe.bean.InfoBean;

import java.util.ArrayList;

import org.litepal.LitePal;

public class PieceListActivity extends BaseFragment {

    private RecyclerView childRecycle;
    private LinearLayout childNullData;
    private InfoAdapter koreanDramaAdapter;
    /**
     * The same list object is handed to the adapter; refreshes clear and refill it in place, then
     * notify the adapter.
     */
    private ArrayList<InfoBean> list;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_piece_list;
    }

    @Override
    protected void initView(View view) {
        childRecycle = view.findViewById(R.id.rcv_template);
        childNullData = view.findViewById(R.id.piece_null);
        list = new ArrayList<>();
        koreanDramaAdapter = new InfoAdapter(mContext, list);
        childRecycle.setLayoutManager(new LinearLayoutManager(mContext));
        childRecycle.setAdapter(koreanDramaAdapter);
        view.findViewById(R.id.tv_state).setOnClickListener(v -> readyGo(HomeActivity.class));
    }

    @Override
    protected void initData() {
        initInfoDate();
    }

    @Override
    protected void initEvent() {
    }

    @Override
    public void onResume() {
        super.onResume();
        initInfoDate();
    }

    //读取本地数据，并显示状态
    public void initInfoDate() {
        ArrayList<InfoBean> infoBeanData = getInfoBeanData();
        // Both branches clear the list and notify the adapter, so an emptied database also removes
        // rows left over from an earlier load.
        if (infoBeanData.size() > 0) {
            childNullData.setVisibility(View.GONE);
            list.clear();
            list.addAll(infoBeanData);
            koreanDramaAdapter.notifyDataSetChanged();
        } else {
            childNullData.setVisibility(View.VISIBLE);
            list.clear();
            koreanDramaAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 获取数据库所有的数据
     */
    private static ArrayList<InfoBean> getInfoBeanData() {
        Log.e("xxx", "changeInfoBeanState: " + LitePal.findAll(InfoBean.class));
        return (ArrayList<InfoBean>) LitePal.findAll(InfoBean.class);
    }

}
