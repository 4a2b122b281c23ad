/*
 * Application base that stores a static reference to itself and sets up preferences, app file
 * paths, and a shared OkHttp client at startup. It also keeps the logged-in user in sync with a
 * LitePal-stored UserVipModel row. The isLogin, setLoginIn and setLoginOut methods share the
 * inherited isLogin flag and the cached mUser.
 */
package com.thl.zipframe;

import android.text.TextUtils;

import com.thl.framework.base.BaseApplication;
import com.thl.zipframe.bean.vip.UserVipModel;
import com.thl.zipframe.config.AppFileConfig;
import com.thl.zipframe.config.PreferenceConfig;
import com.zhy.http.okhttp.OkHttpUtils;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import org.litepal.LitePal;

public abstract class FrameApplication extends BaseApplication<UserVipModel> {
    public static FrameApplication mContext;
    public UserVipModel mUser;

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before the init calls below, so anything they reach through mContext already sees
        // this instance.
        mContext = this;

        PreferenceConfig.init(this);
        AppFileConfig.init(mContext);

        //网络框架
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                //设置Etag缓存
                .cache(new Cache(new File(mContext.getExternalCacheDir(), "responses"), 60 * 1024 * 1024))
                .writeTimeout(10000L, TimeUnit.MILLISECONDS)
                .connectTimeout(10000L, TimeUnit.MILLISECONDS)
                .readTimeout(10000L, TimeUnit.MILLISECONDS);

        OkHttpUtils.initClient(builder.build());

    }

    @Override
    public boolean isLogin() {
        // Fast path: no database read while the flag is set and the cached user is a real login,
        // not a "skip" entry.
        if (isLogin && (mUser != null && !TextUtils.equals(mUser.getLogin_type(), "skip"))) {
            return true;
        }

        // Otherwise the user is reloaded from storage; this path can only clear the flag, never
        // set it to true.
        mUser = LitePal.findFirst(UserVipModel.class);

        if (mUser == null || TextUtils.equals(mUser.getLogin_type(), "skip")) {
            isLogin = false;
        }

        return isLogin;
    }

    @Override
    public void setLoginOut() {
        isLogin = false;
        if (mUser != null) {
            mUser.delete();
            mUser = null;
        }
    }

    @Override
    public void setLoginIn(UserVipModel bean) {
        // Deletes the previously cached user row before saving the new one.
        if (mUser != null) {
            mUser.delete();
            mUser = null;
        }
        mUser = bean;
        mUser.save();

        isLogin = true;
    }


}
