/*
 * Application base that initializes the LitePal database library when the process starts, and
 * leaves login state for a user of type T to subclasses.
 */
package com.thl.framework.base;

import android.app.Application;

import org.litepal.LitePal;

/**
 * @param <T> 登录用户
 */
public abstract class BaseApplication<T> extends Application {

    protected boolean isLogin;

    @Override
    public void onCreate() {
        super.onCreate();
        LitePal.initialize(this);
    }

    public abstract boolean isLogin();

    public abstract void setLoginOut();

    public abstract void setLoginIn(T user);
}
