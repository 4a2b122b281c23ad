/*
 * Shows a URL, passed as the intent data, as plain text under a title, with a back-button toolbar.
 * Callers start it through openActivity, whose extras are read by initParams in onCreate and again
 * in onNewIntent. An empty URL becomes null data, which makes initParams finish the activity.
 */
package com.thl.thl_advertlibrary.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.thl.thl_advertlibrary.R;

public class Fhad_TxtPageActivity extends AppCompatActivity {

	private final int PHOTO_REQUEST = 1;// 打开相册
	public static final String WEB_PARAMS_USERID = "userid";
	public static final String WEB_PARAMS_JSMETHOD = "jsmethod";

	public static final String PAY_SITE = "pay_site";
	public static final String TAG_TITLE = "html_title";
	private String mTitle = null;
	private String mWebSite = null;
	private String mUserId;
	private String mjsMethodName;

	public TextView titleView;
	private ProgressBar progressBar;
	public TextView txtMessage;
	private LinearLayout rlToolbar;

	private ValueCallback<Uri> mUploadMessage;
	private ValueCallback<Uri[]> mUploadCallbackAboveL;
	private Uri imageUri;

	private Activity mContext;

	public static void openActivity(Context context, String webpageUrl, String title) {

		Intent intent = new Intent(context, Fhad_TxtPageActivity.class);
		intent.setData(TextUtils.isEmpty(webpageUrl) ? null : Uri.parse(webpageUrl));
		intent.putExtra(TAG_TITLE, title);
		context.startActivity(intent);
	}

	/**
	 * Also passes a site URL, user id and JS method name; a non-empty siteUrl hides the toolbar.
	 */
	public static void openActivity(Context context, String webpageUrl, String title, String siteUrl, String userId, String jsMethodName) {

		Intent intent = new Intent(context, Fhad_TxtPageActivity.class);
		intent.setData(TextUtils.isEmpty(webpageUrl) ? null : Uri.parse(webpageUrl));
		intent.putExtra(TAG_TITLE, title);
		intent.putExtra(PAY_SITE, siteUrl);
		intent.putExtra(WEB_PARAMS_USERID, userId);
		intent.putExtra(WEB_PARAMS_JSMETHOD, jsMethodName);
		context.startActivity(intent);
	}
	
	/**
	 * 使用系统默认浏览器打开URL
	 */
	public static void openUrlByBrowser(Context context, String url){

	    // Sends ACTION_VIEW with the parsed URL so the system picks the handler; an empty url
	    // leaves the data null.
	    Intent intent= new Intent();
	    intent.setAction(Intent.ACTION_VIEW);
	    Uri content_url = TextUtils.isEmpty(url) ? null : Uri.parse(url);
	    intent.setData(content_url);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.fhad_activity_txt);
		mContext = this;
		initView();
		initParams(getIntent());
	}

	public void initView() {
		// The back arrow finishes the activity, the same as onBackPressed.
		findViewById(R.id.fhad_txt_title_back).setOnClickListener(v -> finish());

		rlToolbar = findViewById(R.id.rl_toolbar);
		titleView = findViewById(R.id.fhad_txt_title_title);
		txtMessage= findViewById(R.id.fhad_txt_message);
		progressBar = findViewById(R.id.fhad_txt_progress_bar);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so that getIntent() returns it, then reads its extras.
		setIntent(intent);
		initParams(intent);
	}
	
	public void initParams(Intent intent) {
		mTitle = intent.getStringExtra(TAG_TITLE);
		mWebSite = intent.getStringExtra(PAY_SITE);
		mUserId = intent.getStringExtra(WEB_PARAMS_USERID);
		mjsMethodName = intent.getStringExtra(WEB_PARAMS_JSMETHOD);
		
		// The toolbar shows only when no PAY_SITE extra is given, e.g. the three-argument
		// openActivity always shows it.
		if(TextUtils.isEmpty(mWebSite)) {
			rlToolbar.setVisibility(View.VISIBLE);
		} else {
			rlToolbar.setVisibility(View.GONE);
		}
				
		// The title is set before the data check, so it is applied even when the activity is about
		// to finish.
		titleView.setText(mTitle);
		if(intent.getData() == null) {
			finish();
			return;
		}
		
		// The URI string is only displayed as text; nothing is loaded from it.
		txtMessage.setText(intent.getData().toString());

	}

	@Override
	public void onBackPressed() {
			finish();
	}

}
