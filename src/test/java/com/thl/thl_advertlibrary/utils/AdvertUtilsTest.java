/*
 * Uses a fresh LitePal store of AdvertModel rows, parsed from JSON with Gson, to test location
 * lookups. It also tests that the ad helpers report a missing ad through their callbacks, so the
 * caller can go on. searchAdvertByLocation returns the open adverts of one location in stored
 * order. searchFirstAdvertByLocation skips closed rows, while the _isExist variant still returns
 * them.
 */
package com.thl.thl_advertlibrary.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.thl.thl_advertlibrary.config.AdvertConfig;
import com.thl.thl_advertlibrary.helper.InterBannerAdvertHelper;
import com.thl.thl_advertlibrary.helper.NewInterstitialAdvertHelper;
import com.thl.thl_advertlibrary.helper.TTAdRewardVideoHelper;
import com.thl.thl_advertlibrary.network.bean.AdvertModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdvertUtilsTest {
    private final List<String> heard = new ArrayList<>();

    /**
     * Runs before each test and clears stored adverts, so rows from one test never reach the next.
     */
    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        LitePal.initialize(app);
        LitePal.deleteAll(AdvertModel.class);
        // Show/error records go to a closed port and fail quietly.
        AdvertConfig.GENERAL_HOST_BUSS = "http://127.0.0.1:9";
        AdvertConfig.initParam(app, "oaid");
    }

    @Test
    public void searchByLocationFindsOnlyOpenAdvertsOfThatLocation() {
        // Four rows: two open banners, one closed banner and one closed open-location advert.
        // Gson's lenient string parsing accepts the unquoted names and single quotes.
        store("[{advert_id:'1',advert_location:'banner',is_open:1,advert_param_0:'a.png'},"
                + "{advert_id:'2',advert_location:'banner',is_open:0},"
                + "{advert_id:'3',advert_location:'open',is_open:0},"
                + "{advert_id:'4',advert_location:'banner',is_open:1,advert_param_0:'b.png'}]");

        List<AdvertModel> banners = AdvertUtils.searchAdvertByLocation("banner");
        // The closed banner with id 2 is dropped, and a and b keep their stored order.
        assertEquals(2, banners.size());
        assertEquals("a.png", banners.get(0).getAdvert_param_0());
        assertEquals("b.png", banners.get(1).getAdvert_param_0());
        // A closed open-advert is not shown, but the splash can still see that it exists.
        assertNull(AdvertUtils.searchFirstAdvertByLocation("open"));
        assertEquals(0, AdvertUtils.searchFirstAdvertByLocation_isExist("open").getIs_open());
        // No row has this location at all, so this also returns null.
        assertNull(AdvertUtils.searchFirstAdvertByLocation("quitmulti"));
    }

    @Test
    public void helpersReportNoAdSoTheCallerGoesOn() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Both rows are open; only neirong6 is looked up below, and no quitmulti row exists.
        store("[{advert_id:'9',advert_location:'neirong6',is_open:1,advert_type:9,advert_param_0:'app',advert_param_1:'code'},"
                + "{advert_id:'10',advert_location:'Lock',is_open:1,advert_type:9,advert_param_0:'app',advert_param_1:'code'}]");

        // With no quitmulti advert stored, this helper is expected to call onError rather than
        // onDismiss.
        NewInterstitialAdvertHelper quit = new NewInterstitialAdvertHelper(new WeakReference<>(activity), "quitmulti");
        quit.setCallback(new NewInterstitialAdvertHelper.OnAdvertCallback() {
            @Override
            public void onDismiss() {
                heard.add("dismiss");
            }

            @Override
            public void onError(int code, String msg) {
                heard.add("interstitial error");
            }
        });
        quit.loadNewInterstitialAd();
        // The ad SDK stand-in has no reward video: the lock goes on through onSkip.
        new TTAdRewardVideoHelper(activity).showWaterModel(new TTAdRewardVideoHelper.TTAdVideoListener() {
            @Override
            public void onPlayComplete() {
                heard.add("complete");
            }

            @Override
            public void onSkip() {
                heard.add("reward skip");
            }
        });
        RelativeLayout container = new RelativeLayout(activity);
        // The neirong6 row is open, so the banner helper gets an advert, yet no banner view is
        // produced from it.
        InterBannerAdvertHelper banner = new InterBannerAdvertHelper(activity, AdvertUtils.searchFirstAdvertByLocation("neirong6"));
        banner.setListener(new InterBannerAdvertHelper.OnIntercrionAdvertListener() {
            @Override
            public void initSuccess(View view) {
                heard.add("banner shown");
            }

            @Override
            public void advertDismiss() {
            }

            @Override
            public void advertClick() {
            }
        });
        // When no banner can be shown, initAdvert is expected to hide the container.
        banner.initAdvert(container);
        shadowOf(Looper.getMainLooper()).idle();

        // The order follows the calls, interstitial first and reward second, and the banner's
        // initSuccess never fires.
        assertEquals(List.of("interstitial error", "reward skip"), heard);
        assertEquals(View.GONE, container.getVisibility());
    }

    /**
     * Parses a JSON array into AdvertModel rows and saves them all with one LitePal call.
     */
    private static void store(String json) {
        List<AdvertModel> list = new Gson().fromJson(json, new TypeToken<List<AdvertModel>>() {
        }.getType());
        LitePal.saveAll(list);
    }
}
