/*
 * Switches tab-like fragments inside one container by id. setUp must run before
 * setCurrentFragment, and each id needs a class registered through addFragmentToCache first.
 * setCurrentFragment hides every other registered fragment found by its tag, then adds the target
 * on first use or shows it again, so each fragment keeps its state while hidden. Tags are built
 * from the id, which lets fragments restored after recreation be found again.
 */
package com.thl.framework.common;

import android.os.Bundle;
import android.util.SparseArray;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * 底部 Tab 切换：每个 Tab id 对应一个 Fragment，第一次显示时创建，之后隐藏/显示复用
 */
public class FragmentCacheManager {
    /**
     * A fragment's tag is this prefix plus its id; id 3 gives fragment_cache_3.
     */
    private static final String TAG_PREFIX = "fragment_cache_";

    private FragmentActivity activity;
    private int containerId;
    private SparseArray<Class<? extends Fragment>> classes = new SparseArray<>();
    private SparseArray<Bundle> arguments = new SparseArray<>();
    /**
     * Stays -1 until the first switch; it is not saved, so the first call after recreation still
     * runs the hiding loop.
     */
    private int currentId = -1;
    private OnFragmentNotFoundListener listener;

    public interface OnFragmentNotFoundListener {
        void onFragmentNotFound();
    }

    public void setUp(FragmentActivity activity, int containerId) {
        this.activity = activity;
        this.containerId = containerId;
    }

    public void addFragmentToCache(int viewId, Class<? extends Fragment> cls) {
        addFragmentToCache(viewId, cls, null);
    }

    /**
     * Registering an id again replaces its class and arguments, but a fragment already created
     * keeps the arguments it was given.
     */
    public void addFragmentToCache(int viewId, Class<? extends Fragment> cls, Bundle bundle) {
        classes.put(viewId, cls);
        arguments.put(viewId, bundle);
    }

    /**
     * 没有对应 Fragment 的 id 会通知 listener
     */
    public void setListener(OnFragmentNotFoundListener listener) {
        this.listener = listener;
    }

    public void setCurrentFragment(int viewId) {
        Class<? extends Fragment> cls = classes.get(viewId);
        // An unknown id only notifies the listener and leaves the shown fragment and currentId
        // unchanged.
        if (cls == null) {
            if (listener != null) {
                listener.onFragmentNotFound();
            }
            return;
        }
        if (viewId == currentId) {
            return;
        }
        FragmentManager manager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // 隐藏其余 Tab（界面重建后由系统恢复的也一并隐藏）
        for (int i = 0; i < classes.size(); i++) {
            Fragment other = manager.findFragmentByTag(TAG_PREFIX + classes.keyAt(i));
            // Example: with ids 1 and 2 registered, switching to 2 hides the fragment tagged
            // fragment_cache_1 if it is visible, then adds or shows fragment_cache_2.
            if (classes.keyAt(i) != viewId && other != null && !other.isHidden()) {
                transaction.hide(other);
            }
        }
        Fragment target = manager.findFragmentByTag(TAG_PREFIX + viewId);
        if (target == null) {
            target = manager.getFragmentFactory().instantiate(activity.getClassLoader(), cls.getName());
            target.setArguments(arguments.get(viewId));
            transaction.add(containerId, target, TAG_PREFIX + viewId);
        } else {
            transaction.show(target);
        }
        // Commits even after the state was saved, at the cost that such a switch can be lost if
        // the activity is recreated.
        transaction.commitAllowingStateLoss();
        currentId = viewId;
    }
}
