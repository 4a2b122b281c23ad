// Stand-in for okhttputils' Callback (com.zhy.http.okhttp.callback): what a request answers to.
package com.zhy.http.okhttp.callback;

import okhttp3.Call;
import okhttp3.Response;

public abstract class Callback<T> {

    /** Download progress (0..1 of total bytes), on the main thread; only FileCallBack reports it. */
    public void inProgress(float progress, long total, int id) {
    }

    /** Runs on OkHttp's thread; an exception thrown here goes to onError. */
    public abstract T parseNetworkResponse(Response response, int id) throws Exception;

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(T response, int id);
}
