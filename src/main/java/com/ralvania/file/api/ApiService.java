/*
 * Declares the Retrofit calls for the category list, one category's drama list and a single item's
 * info, each reply wrapped in BaseEntity. The paths are relative and resolve against
 * RetrofitManagerJava.BASE_URL.
 */
package com.ralvania.file.api;

import com.ralvania.file.bean.CateBean;
import com.ralvania.file.bean.KoreanDramaBean;
import com.ralvania.file.retrofit.http.bean.BaseEntity;
import com.thl.zipframe.bean.InfoBean;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ApiService {

    @GET("api/getCate")
    Call<BaseEntity<List<CateBean>>> getCate();

    /**
     * page 和 limit 为 0 时返回该分类全部
     */
    @GET("api/getKoreanDramas")
    Call<BaseEntity<KoreanDramaBean>> getKoreanDramas(@Query("page") int page, @Query("limit") int limit, @Query("cate_id") int cateId);

    @GET("api/getInfo")
    Call<BaseEntity<InfoBean>> getInfo(@Query("id") int id);
}
