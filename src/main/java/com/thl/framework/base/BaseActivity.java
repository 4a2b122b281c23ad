/*
 * Base screen that fixes the setup order for subclasses. onCreate sets the layout and creates the
 * LoadingView, then calls initializeView, initParams and initData in that order before registering
 * with EventBus. onResume repeats initData only when isNeedRefresh was set, skipping the resume
 * that follows creation. A LoginEvent with false closes screens whose isMustLogin is true.
 * thisAnimType supplies the enter animation at creation and the exit animation in finish, and
 * pushFragmentToBackStack passes arguments to fragments under FRAGMENT_DATA and FRAGMENT_COLOR.
 */
package com.thl.framework.base;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.thl.framework.base.Anim.AnimType;
import com.thl.framework.event.LoginEvent;
import com.thl.framework.view.LoadingView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.Serializable;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Argument keys that pushFragmentToBackStack writes for the data and the colour handed to the
     * fragment.
     */
    public static final String FRAGMENT_DATA = "fragment_data";
    public static final String FRAGMENT_COLOR = "fragment_color";

    protected LoadingView loadingView;
    /**
     * 为 true 时，回到界面(onResume)会重新执行 initData()
     */
    protected boolean isNeedRefresh;
    /**
     * True only between the end of onCreate and the first onResume, so that resume does not run
     * initData a second time.
     */
    private boolean isCreated;

    public abstract int thisLayoutResourceId();

    public abstract void initializeView();

    public abstract void initData();

    public abstract boolean isLogin();

    public abstract boolean isMustLogin();

    /**
     * 读取启动参数；在 initializeView() 之后、initData() 之前执行
     */
    protected void initParams(Intent intent) {
    }

    protected int getFragmentContainerId() {
        return android.R.id.content;
    }

    /**
     * 界面进出场动画，null 为系统默认
     */
    protected AnimType thisAnimType() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnimType animType = thisAnimType();
        if (animType != null) {
            // Only the entering animation is set here; the exit one is applied in finish.
            overridePendingTransition(animType.enterAnim, 0);
        }
        setContentView(thisLayoutResourceId());
        // Created before initializeView, so subclasses can show loading from any of the init
        // steps.
        loadingView = new LoadingView(this);
        // 子类在 initParams 中会操作控件，所以先 initializeView
        initializeView();
        initParams(getIntent());
        initData();
        // 注册放在界面初始化之后：粘性事件会在注册时立即分发，订阅方法会用到控件
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        isCreated = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 创建后的第一次 onResume 不重复加载
        if (isCreated) {
            isCreated = false;
        } else if (isNeedRefresh) {
            // Cleared before initData, so one request causes exactly one reload.
            isNeedRefresh = false;
            initData();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses a loading dialog that is still showing before the activity goes away.
        loadingView.hideLoading();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        // The exit animation is overridden after super.finish(), because the platform expects it
        // right after finish.
        super.finish();
        AnimType animType = thisAnimType();
        if (animType != null) {
            overridePendingTransition(0, animType.exitAnim);
        }
    }

    /**
     * 登录状态变化；必须登录的界面在退出登录后关闭
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LoginEvent event) {
        if (!event.isLogin() && isMustLogin()) {
            finish();
        }
    }

    public void showToast(String msg, int duration) {
        Toast.makeText(this, msg, duration).show();
    }

    /**
     * 状态栏颜色
     */
    protected void changeActionBarColor(int color) {
        getWindow().setStatusBarColor(color);
    }

    /**
     * 在 getFragmentContainerId() 中显示一个 Fragment，容器中已有 Fragment 时加入回退栈
     */
    protected void pushFragmentToBackStack(Class<?> cls, Serializable data, int color, AnimType animType) {
        FragmentManager manager = getSupportFragmentManager();
        // Built through the FragmentFactory from the class name; the default factory needs a
        // public no-argument constructor.
        Fragment fragment = manager.getFragmentFactory().instantiate(getClassLoader(), cls.getName());
        Bundle args = new Bundle();
        args.putSerializable(FRAGMENT_DATA, data);
        args.putInt(FRAGMENT_COLOR, color);
        fragment.setArguments(args);

        FragmentTransaction transaction = manager.beginTransaction();
        // The first fragment in an empty container is not put on the back stack, so Back does not
        // pop to an empty container. Custom animations apply only to these pushes: enter on push,
        // exit on pop.
        if (manager.findFragmentById(getFragmentContainerId()) != null) {
            if (animType != null) {
                transaction.setCustomAnimations(animType.enterAnim, 0, 0, animType.exitAnim);
            }
            transaction.addToBackStack(cls.getName());
        }
        // The class name serves as both the tag and the back-stack entry name.
        transaction.replace(getFragmentContainerId(), fragment, cls.getName());
        transaction.commit();
    }
}
