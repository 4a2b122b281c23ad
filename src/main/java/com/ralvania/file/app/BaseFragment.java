/*
 * Applies the same template to fragments: onCreateView inflates getLayoutId, passes the root to
 * initView, then calls initData and initEvent before returning the view.
 */
package com.ralvania.file.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public abstract class BaseFragment extends Fragment {

    protected FragmentActivity mContext;

    protected abstract int getLayoutId();

    protected abstract void initView(View view);

    protected abstract void initData();

    protected abstract void initEvent();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Captured on each view creation; readyGo starts activities from it, so it is meant for
        // use while the fragment is attached.
        mContext = getActivity();
        // attachToParent is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(getLayoutId(), container, false);
        initView(view);
        initData();
        initEvent();
        return view;
    }

    protected void readyGo(Class<?> clazz) {
        startActivity(new Intent(mContext, clazz));
    }
}
