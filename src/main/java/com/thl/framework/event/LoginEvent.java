/*
 * Carries a new login state; BaseActivity and BaseFragment close login-only screens when it is
 * false.
 */
package com.thl.framework.event;

/**
 * 登录状态变化：true 登录，false 退出
 */
public class LoginEvent {
    private boolean isLogin;

    public LoginEvent(boolean isLogin) {
        this.isLogin = isLogin;
    }

    public boolean isLogin() {
        return isLogin;
    }
}
