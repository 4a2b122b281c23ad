package com.thl.thl_advertlibrary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.thl.thl_advertlibrary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Fhad_WebPageActivityTest {

    @Test
    public void opensThePageWithItsTitleAndClosesWithoutOne() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Fhad_WebPageActivity.openActivity(caller, "http://127.0.0.1/privacy.html", "隐私政策");
        Fhad_WebPageActivity page = open(shadowOf(caller).getNextStartedActivity());
        Fhad_WebPageActivity.openActivity(caller, "", "用户协议");

        assertEquals("隐私政策", ((TextView) page.findViewById(R.id.fhad_web_title_title)).getText().toString());
        assertEquals("http://127.0.0.1/privacy.html", shadowOf((WebView) page.findViewById(R.id.fhad_web_view)).getLastLoadedUrl());
        assertTrue(open(shadowOf(caller).getNextStartedActivity()).isFinishing());
    }

    private static Fhad_WebPageActivity open(Intent intent) {
        return Robolectric.buildActivity(Fhad_WebPageActivity.class, intent).setup().get();
    }
}
