/*
 * Retrofit interface with two calls: an update check by app name and channel, and a raw download
 * from a full URL.
 */
package com.ralvania.file.retrofit.http.download;

import com.ralvania.file.retrofit.http.bean.BaseModel_yin;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface Yin_networkAPI {
    @GET("/Browser/AppData/GetAppUpdate")
    Observable<BaseModel_yin<VersionInfo>> GetAppUpdate(
            @Query("appname") String appname,
            @Query("channel") String channel
    );

    @Streaming
    @GET
    Observable<ResponseBody> downloadFile(@Url String downloadUrl);
}
