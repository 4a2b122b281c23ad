/*
 * Shows the items of one category in a three-column grid. The category must be set through
 * setTemplate before initData runs, or nothing is requested. initData fetches the category's items
 * asynchronously with Retrofit. It then either refills the grid or shows a status text for an
 * empty, unsuccessful or failed response.
 */
package com.ralvania.file.ui.fragment;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvania.file.R;
import com.ralvania.file.adapter.KoreanDramaAdapter;
import com.ralvania.file.api.RetrofitManagerJava;
import com.ralvania.file.app.BaseFragment;
import com.ralvania.file.bean.CateBean;
import com.ralvania.file.bean.KoreanDramaBean;
import com.ralvania.file.retrofit.http.bean.BaseEntity;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TemplateTypeFragment extends BaseFragment {

    private RecyclerView childRecycle; //分类的recycle
    private TextView childNullData;
    private KoreanDramaAdapter koreanDramaAdapter;
    private ArrayList<KoreanDramaBean.DataBean> list;
    /**
     * Stays null until setTemplate is called; initData returns early while it is null.
     */
    private CateBean cateBean;

    public void setTemplate(CateBean cateBean) {
        this.cateBean =cateBean;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_type_template;
    }

    @Override
    protected void initView(View rootView) {
        childRecycle = rootView.findViewById(R.id.rcv_template);
        childNullData = rootView.findViewById(R.id.tv_state);
        list =new ArrayList<>();
        // The adapter is given this same list, which initData later clears and refills in place
        // before notifying the adapter.
        koreanDramaAdapter = new KoreanDramaAdapter(mContext, list);
        childRecycle.setLayoutManager(new GridLayoutManager(mContext, 3));
        childRecycle.setAdapter(koreanDramaAdapter);
    }

    @Override
    protected void initEvent() {

    }

    @Override
    protected void initData() {
        if(cateBean==null) return;
        RetrofitManagerJava retrofitManagerJava = new RetrofitManagerJava();
        // The request is keyed by the category's cate_id; enqueue delivers the result to the
        // callback instead of blocking.
        Call<BaseEntity<KoreanDramaBean>> call = retrofitManagerJava.getApi().getKoreanDramas(0, 0, cateBean.getCate_id());
        call.enqueue(new Callback<BaseEntity<KoreanDramaBean>>() {
            @Override
            public void onResponse(Call<BaseEntity<KoreanDramaBean>> call, Response<BaseEntity<KoreanDramaBean>> response) {
                if(response.isSuccessful()){
                    // The list sits two levels deep: the entity's data object holds the item list.
                    List<KoreanDramaBean.DataBean> data = response.body().getData().getData();
                    // A non-empty result replaces the previous items. INVISIBLE hides the status
                    // text but keeps its space in the layout.
                    if(data.size()>0){
                        list.clear();
                        list.addAll(data);
                        koreanDramaAdapter.notifyDataSetChanged();
                        childNullData.setVisibility(View.INVISIBLE);
                    }else {
                        childNullData.setVisibility(View.VISIBLE);
                        childNullData.setText("数据为空！");
                    }
                }else {
                        // An HTTP error response shows a different message from a network failure,
                        // which is handled in onFailure.
                        childNullData.setVisibility(View.VISIBLE);
                        childNullData.setText("数据获取失败！");
                    }
            }

            @Override
            public void onFailure(Call<BaseEntity<KoreanDramaBean>> call, Throwable e) {
                Log.e("yxdZY", "onError: 错误"+e.getMessage() );
                childNullData.setVisibility(View.VISIBLE);
                childNullData.setText("数据加载失败！");
            }
        });
    }
}
