/*
 * Shows the memos saved in LitePal, newest create_time first. Tapping a memo starts
 * MemoEditActivity with that memo as the "bean" extra, and the add button starts it with a null
 * bean. A selection mode lets the user tick memos in bulk. The tick lives on each MemoModel as its
 * delete flag and is flipped through the adapter's delete listener. goDelete removes every ticked
 * row by logId and then reloads. initializeView binds the views and registers with EventBus, and
 * initData queries the store and builds the adapter. A RefreshEvent with its memo flag set runs
 * initData again, and the subscription ends in onDestroyView.
 */
package com.ralvania.file.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.ralvania.file.R;
import com.ralvania.file.adapter.MemoAdapter;
import com.ralvania.file.dialog.CommonDialog2;
import com.ralvania.file.event.RefreshEvent;
import com.ralvania.file.ui.MemoEditActivity;
import com.thl.zipframe.base.BaseAppFragment;
import com.thl.zipframe.bean.MemoModel;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.litepal.LitePal;

public class MemoFragment extends BaseAppFragment {

    private Activity mContext;
    RecyclerView mRecyclerview;
    TextView mTvChoice;
    ImageView mIvDelete;
    LinearLayout mLlEmpty;
    ImageView mIvAdd;
    private MemoAdapter adapter;
    private List<MemoModel> lists;
    /**
     * Records whether selection mode is on. Only the tv_choice button flips it, and it is copied
     * into the adapter through setDelete.
     */
    private boolean isDelete = false;

    @Override
    public void initializeView() {
        mContext = getActivity();
        // The guard stops a repeated initializeView from registering this subscriber twice, which
        // EventBus rejects.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        lists = new ArrayList<>();
        mTvChoice = rootView.findViewById(R.id.tv_choice);
        mTvChoice.setOnClickListener(this);
        mIvDelete = rootView.findViewById(R.id.iv_delete);
        mIvDelete.setOnClickListener(this);
        mRecyclerview = rootView.findViewById(R.id.recyclerview);
        mLlEmpty = rootView.findViewById(R.id.ll_empty);
        mIvAdd = rootView.findViewById(R.id.iv_add);
        mIvAdd.setOnClickListener(this);
    }

    @Override
    public void initData() {
        super.initData();
        // Each call replaces the list reference with a fresh query, and the string is used as an
        // ORDER BY clause. With no rows the empty layout is shown and the choice button goes
        // INVISIBLE, so it still keeps its space in the layout.
        lists = LitePal.order("create_time desc").find(MemoModel.class);
        if (lists.size() > 0) {
            mRecyclerview.setVisibility(View.VISIBLE);
            mTvChoice.setVisibility(View.VISIBLE);
            mLlEmpty.setVisibility(View.GONE);
        } else {
            mRecyclerview.setVisibility(View.GONE);
            mTvChoice.setVisibility(View.INVISIBLE);
            mLlEmpty.setVisibility(View.VISIBLE);
        }
        // Every reload hides the delete button and shows the add button, whatever mode was showing
        // before.
        mIvDelete.setVisibility(View.GONE);
        mIvAdd.setVisibility(View.VISIBLE);
        // A new adapter is built on each load so that it wraps the list just queried; both
        // listeners read the lists field when they run.
        initRecyclerview();
    }

    private void initRecyclerview() {
        // The callback flips the tapped memo's delete flag. For example, an unticked memo becomes
        // ticked, the list is handed back and the whole adapter is redrawn, and isExitDetail then
        // returns true.
        adapter = new MemoAdapter(R.layout.activity_memo_item, lists, new MemoAdapter.MyDeleteListener() {
            @Override
            public void doAddDelete(int position, MemoModel bean) {
                //找到集合的位置
                for (int i = 0; i < lists.size(); i++) {
                    // Items are matched by instance, so memos with identical text are toggled
                    // independently.
                    if (lists.get(i) == bean) {
                        MemoModel detailmodel = lists.get(i);
                        if (!bean.isDelete()) {//如果不选中
                            detailmodel.setDelete(true);
                        } else {
                            detailmodel.setDelete(false);
                        }
                        //刷新数据
                        lists.set(i, detailmodel);
                        adapter.setNewInstance(lists);
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        });
        mRecyclerview.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        mRecyclerview.setFocusable(false);
        mRecyclerview.setAdapter(adapter);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
                //跳转页面
                Intent intent = new Intent(mContext, MemoEditActivity.class);
                // The adapter position is used directly as the list index, which holds while the
                // adapter shows lists one row per item.
                intent.putExtra("bean", lists.get(position));
                startActivity(intent);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_add: {
                //跳转添加页面
                Intent intent = new Intent(mContext, MemoEditActivity.class);
                // The cast picks one putExtra overload, since a bare null would match several
                // reference-typed overloads.
                intent.putExtra("bean", (MemoModel) null);
                startActivity(intent);
                break;
            }
            case R.id.iv_delete: {
                // The confirm dialog appears only when at least one memo is ticked, and otherwise
                // a toast says there is nothing to delete. Rows are deleted only from doRight, the
                // dialog's right-hand button.
                if (isExitDetail()) {
                    CommonDialog2 commonDialog = new CommonDialog2(mContext, "删除提醒", "删除后无法恢复，确定删除吗？", "取消", "仍要删除", new CommonDialog2.CommonListener() {
                        @Override
                        public void doRight() {
                            //删除集合里的数据
                            goDelete();
                        }
                    });
                    commonDialog.show();
                } else {
                    Toast.makeText(mContext, "没有需要删除的备忘录", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.tv_choice: {
                // Entering selection mode hides add, shows delete and relabels the button; leaving
                // reverses all three. Ticks already set on memos are not cleared here.
                if (isDelete) {
                    isDelete = false;
                    adapter.setDelete(false);
                    mIvDelete.setVisibility(View.GONE);
                    mIvAdd.setVisibility(View.VISIBLE);
                    mTvChoice.setText("选择");
                } else {
                    isDelete = true;
                    adapter.setDelete(true);
                    mIvDelete.setVisibility(View.VISIBLE);
                    mIvAdd.setVisibility(View.GONE);
                    mTvChoice.setText("取消");
                }
                break;
            }
        }
    }

    /**
     * Returns true at the first ticked memo, and false for an empty list or when none is ticked.
     */
    private boolean isExitDetail() {
        boolean flag = false;
        for (int i = 0; i < lists.size(); i++) {
            if (lists.get(i).isDelete()) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * Each ticked memo is deleted by its logId, and then the list is queried again instead of
     * removing items from memory, so the indices stay fixed while the loop runs. For example,
     * ticking 2 of 5 memos leaves 3 rows to reload.
     */
    private void goDelete() {
        for (int i = 0; i < lists.size(); i++) {
            if (lists.get(i).isDelete()) {
                LitePal.deleteAll(MemoModel.class, "logId = ?", lists.get(i).getLogId());
            }
        }
        lists = LitePal.order("create_time desc").find(MemoModel.class);
        // Visibility changes only when the list has become empty; if memos remain, selection mode
        // and the delete button stay as they were.
        adapter.setNewData(lists);
        adapter.notifyDataSetChanged();
        if (lists.size() <= 0) {
            mRecyclerview.setVisibility(View.GONE);
            mTvChoice.setVisibility(View.INVISIBLE);
            mLlEmpty.setVisibility(View.VISIBLE);
            mIvDelete.setVisibility(View.GONE);
            mIvAdd.setVisibility(View.VISIBLE);
        }
        Toast.makeText(mContext, "删除成功", Toast.LENGTH_SHORT).show();
    }

    /**
     * Events arrive on the main thread, so initData can touch views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RefreshEvent event) {
        if (event.isRefrshMemo()) {
            initData();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public int thisLayoutResourceId() {
        return R.layout.fragment_memo;
    }
}
