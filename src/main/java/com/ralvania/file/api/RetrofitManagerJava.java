/*
 * Builds an ApiService with Gson conversion for each instance, using whatever BASE_URL holds at
 * construction time.
 */
package com.ralvania.file.api;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 影视分类和详情的接口；BASE_URL 由 ZipApplication 按设置写入
 */
public class RetrofitManagerJava {
    /**
     * Read only in the constructor; Retrofit rejects a missing base URL, so this must be set
     * before the first instance is built, and later changes do not affect instances that already
     * exist.
     */
    public static String BASE_URL;

    private final ApiService api;

    public RetrofitManagerJava() {
        Handler main = new Handler(Looper.getMainLooper());
        api = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                // 回调在主线程，界面直接使用结果
                .callbackExecutor(main::post)
                .build()
                .create(ApiService.class);
    }

    public ApiService getApi() {
        return api;
    }
}
