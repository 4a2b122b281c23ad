// Stand-in for okhttputils' RequestCall (com.zhy.http.okhttp.request): runs a request, parses off the main thread, answers on it.
package com.zhy.http.okhttp.request;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class RequestCall {
    private final Request request;

    public RequestCall(Request request) {
        this.request = request;
    }

    /** parseNetworkResponse runs on OkHttp's thread; onError/onResponse on the main thread. */
    @SuppressWarnings("unchecked")
    public void execute(final Callback callback) {
        // A null callback is not swapped for a default one as okhttputils does, so it throws once
        // a result or error is delivered.
        OkHttpUtils.getInstance().getOkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendError(call, e, callback);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (call.isCanceled()) {
                        sendError(call, new IOException("Canceled!"), callback);
                    } else if (!response.isSuccessful()) {
                        sendError(call, new IOException("request failed , reponse's code is : " + response.code()), callback);
                    } else {
                        final Object result = callback.parseNetworkResponse(response, 0);
                        new Handler(Looper.getMainLooper()).post(() -> callback.onResponse(result, 0));
                    }
                } catch (Exception e) {
                    sendError(call, e, callback);
                } finally {
                    response.close();
                }
            }
        });
    }

    private static void sendError(Call call, Exception e, Callback<?> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onError(call, e, 0));
    }
}
