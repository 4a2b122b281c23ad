package com.thl.thl_advertlibrary.retrofit;

import com.thl.thl_advertlibrary.network.bean.Fhad_BaseModel;

/**
 * The Retrofit calls' reply: the same {code, info, data} as the OkHttp calls' Fhad_BaseModel.
 */
public class FhAd_BaseEntity<T> extends Fhad_BaseModel<T> {
}
