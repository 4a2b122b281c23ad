package com.thl.thl_advertlibrary.network.bean;

import org.litepal.crud.LitePalSupport;

/**
 * A web page intercept rule of the advert server, stored as a whole set.
 */
public class UrlInterceptModel extends LitePalSupport {
    /**
     * Gson and LitePal both use this name as it stands.
     */
    private String F_Url;
}
