/*
 * Retrofit endpoints of the advert server. Each returns an RxJava Observable of the common code,
 * info and data reply. They fetch the advert list for an item code and the app settings, and
 * report a show, click or error for one advert.
 */
package com.thl.thl_advertlibrary.retrofit;

import com.thl.thl_advertlibrary.network.Fhad_HttpMethodUtilsV1V2;
import com.thl.thl_advertlibrary.network.bean.AdvertModel;
import com.thl.thl_advertlibrary.network.bean.FreeTimeModel;

import java.util.List;

import io.reactivex.Observable;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The common parameters (package, channel, version, sig) are added by FhAd_InterceptorUtil.
 */
public interface FhAd_API {

    @GET(Fhad_HttpMethodUtilsV1V2.url_updateAdvert)
    Observable<FhAd_BaseEntity<List<AdvertModel>>> GetAllAdList(@Query("itemCode") String itemCode);

    @GET(Fhad_HttpMethodUtilsV1V2.url_freeTime)
    Observable<FhAd_BaseEntity<FreeTimeModel>> GetAppSet();

    @GET(Fhad_HttpMethodUtilsV1V2.url_clickRate)
    Observable<FhAd_BaseEntity<Object>> getInfoView(@Query("F_InfoId") String reqId,
                                                    @Query("F_InfoFlag") int flag,
                                                    @Query("F_FailCode") String failCode);
}
