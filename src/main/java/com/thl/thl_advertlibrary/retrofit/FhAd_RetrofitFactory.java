/*
 * Builds and caches the Retrofit client for the advert server. It uses 10 second connect and read
 * timeouts, the common-parameter interceptor and a logging interceptor, Gson parsing and RxJava 2
 * calls.
 */
package com.thl.thl_advertlibrary.retrofit;

import android.content.Context;

import com.thl.thl_advertlibrary.config.AdvertConfig;

import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class FhAd_RetrofitFactory {
    private static Retrofit retrofit;

    /**
     * One Retrofit per advert host; a changed AdvertConfig.GENERAL_HOST_BUSS builds a new one.
     */
    public static synchronized Retrofit getInstance(Context context) {
        // HttpUrl.get throws on a malformed host, so GENERAL_HOST_BUSS must hold a valid URL
        // before the first call.
        HttpUrl host = HttpUrl.get(AdvertConfig.GENERAL_HOST_BUSS);
        // Each call compares the cached base URL with the current host, and rebuilds only when it
        // differs; synchronized keeps two threads from building at once.
        if (retrofit == null || !retrofit.baseUrl().equals(host)) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .addInterceptor(FhAd_InterceptorUtil.addInterceptor(context.getApplicationContext()))
                    .addInterceptor(FhAd_InterceptorUtil.LogInterceptor())
                    .build();
            retrofit = new Retrofit.Builder()
                    .baseUrl(host)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build();
        }
        return retrofit;
    }
}
