/*
 * Shows a web page in a WebView with a back button, a title and a loading bar. openActivity passes
 * the URL as the Intent's data and the title as an extra. onCreate loads that data, or finishes at
 * once when there is none. Links with http or https stay in the page, and other schemes go to
 * whatever app handles them. Back steps through the page history before it closes the page.
 */
package com.thl.thl_advertlibrary.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.thl.thl_advertlibrary.R;

/**
 * 网页页面：协议、隐私政策、在线客服和广告链接
 */
public class Fhad_WebPageActivity extends AppCompatActivity {
    public static final String TAG_TITLE = "html_title";

    private WebView webView;
    private ProgressBar progressBar;

    public static void openActivity(Context context, String webpageUrl, String title) {
        Intent intent = new Intent(context, Fhad_WebPageActivity.class);
        // An empty or null URL leaves the data null, which makes onCreate finish without loading
        // anything.
        intent.setData(TextUtils.isEmpty(webpageUrl) ? null : Uri.parse(webpageUrl));
        intent.putExtra(TAG_TITLE, title);
        context.startActivity(intent);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fhad_activity_web);
        findViewById(R.id.fhad_web_title_back).setOnClickListener(v -> onBackPressed());
        TextView titleView = findViewById(R.id.fhad_web_title_title);
        progressBar = findViewById(R.id.fhad_web_progress_bar);
        webView = findViewById(R.id.fhad_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The prefix covers both http and https; returning false lets the WebView load the
                // link itself.
                if (url.startsWith("http")) {
                    return false;
                }
                // tel:, mailto:, app schemes go to the app that handles them
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                // Returns true even when no app took the link, so the WebView never tries to load
                // a scheme it cannot show.
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // Example: 40 keeps the bar visible at 40%, and 100 hides it.
                progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
            }
        });

        titleView.setText(getIntent().getStringExtra(TAG_TITLE));
        if (getIntent().getData() == null) {
            finish();
            return;
        }
        webView.loadUrl(getIntent().getData().toString());
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the WebView's resources before the activity itself is torn down.
        webView.destroy();
        super.onDestroy();
    }
}
