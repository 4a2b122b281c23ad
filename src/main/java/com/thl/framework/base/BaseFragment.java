/*
 * Base fragment with a fixed lifecycle order. onCreateView inflates the layout into rootView,
 * creates a LoadingView for the host activity and calls initializeView. onViewCreated then runs
 * initData and registers with EventBus. onDestroyView dismisses the loading dialog and
 * unregisters, so each recreated view registers again. A LoginEvent with false finishes the host
 * activity when isMustLogin is true.
 */
package com.thl.framework.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.thl.framework.event.LoginEvent;
import com.thl.framework.view.LoadingView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseFragment extends Fragment {

    protected View rootView;
    protected LoadingView loadingView;

    public abstract int thisLayoutResourceId();

    public abstract void initializeView();

    public abstract void initData();

    public abstract boolean isLogin();

    public abstract boolean isMustLogin();

    protected abstract void initPubTitleBar(String title, boolean useDefBack);

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Not attached to the container here; the fragment manager adds the returned view itself.
        rootView = inflater.inflate(thisLayoutResourceId(), container, false);
        // A new LoadingView is made for each created view, bound to the activity hosting the
        // fragment at that point.
        loadingView = new LoadingView(getActivity());
        initializeView();
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initData();
        // 注册放在界面初始化之后：粘性事件会在注册时立即分发，订阅方法会用到控件
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroyView() {
        loadingView.hideLoading();
        // Unregistering together with the view keeps events from reaching a fragment whose
        // controls are gone.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroyView();
    }

    /**
     * 登录状态变化；必须登录的界面在退出登录后关闭
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LoginEvent event) {
        // getActivity is null once the fragment is detached, and the event is then ignored.
        if (!event.isLogin() && isMustLogin() && getActivity() != null) {
            getActivity().finish();
        }
    }

    public void showToast(String msg, int duration) {
        Toast.makeText(getContext(), msg, duration).show();
    }

    /**
     * 所在的 Activity
     */
    public FragmentActivity getSumContext() {
        return getActivity();
    }
}
