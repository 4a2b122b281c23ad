/*
 * Outcome of a QQ login: user info plus openId on success, or the failure.
 */
package com.thl.tencentutils;

public interface TencentListener {
    void onLoginSuccess(QQUserInfo userInfo, String openId);

    void onFailed(Exception e);
}
