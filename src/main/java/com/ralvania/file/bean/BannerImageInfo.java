/*
 * Adapts an AdvertModel for XBanner: getXBannerUrl returns the model object itself rather than a
 * URL, and getXBannerTitle returns the advert title.
 */
package com.ralvania.file.bean;

import com.stx.xhb.xbanner.entity.SimpleBannerInfo;
import com.thl.thl_advertlibrary.network.bean.AdvertModel;

public class BannerImageInfo extends SimpleBannerInfo {
    private AdvertModel bannerRes;

    public BannerImageInfo(AdvertModel res) {
        this.bannerRes = res;
    }

    @Override
    public Object getXBannerUrl() {
        return bannerRes;
    }

    @Override
    public String getXBannerTitle() {
        return bannerRes.getAdvert_title();
    }
}
