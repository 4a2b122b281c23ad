/*
 * Thin async HTTP helpers over OkHttpUtils that hand responses to the caller's callback. The two
 * fixed endpoints append a path to GENERAL_HOST, which must be assigned first.
 */
package com.thl.zipframe.utils;

import android.app.Activity;

import com.thl.utils.PackageUtil;
import com.thl.zipframe.bean.vip.BaseCallBack;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

public class HttpMethodUtils {
	public static final String TAG = HttpMethodUtils.class.getName();
	public static final String RES_STRING = "_wwwexamplehostexample";
	public static boolean isDebug = false;
	public static String GENERAL_HOST;

	/**
	 * 拼图
	 */
	public static void GetPintuDetailList(Activity context, BaseCallBack callBack) {
		// Sends the package name as appName and the version code as versioncode, turned into a
		// string by concatenating it with an empty string.
		String url = HttpMethodUtils.GENERAL_HOST + "/LR_WaterMark/AppData/GetPintuDetailList";
		OkHttpUtils
				.get()
				.url(url)
				.addParams("appName", PackageUtil.getPackageName(context))
				.addParams("versioncode", PackageUtil.getVersionCode(context) + "")
				.build().execute(callBack);
	}

	public static void checkVersion(Activity activity, BaseCallBack baseCallBack) {
		String url = HttpMethodUtils.GENERAL_HOST + "/Browser/AppData/GetAppUpdate";
		// Sends the package name as appname (lower case, unlike above) and the channel name read
		// under the given key.
		OkHttpUtils
				.get()
				.url(url)
				.addParams("appname", PackageUtil.getPackageName(activity))
				.addParams("channel", PackageUtil.getChannelName(activity, "UMENG_CHANNEL"))
				.build().execute(baseCallBack);
	}

	/**
	 * get请求
	 */
	public static void doGetAsyn(String url, Callback callback) {
		OkHttpUtils
				.get()
				.url(url)
				.build()
				.execute(callback);
	}

	/**
	 * Posts to the URL as given, with no parameters or body fields added.
	 */
	public static void doPostAsyn(String url, Callback callback) {
		OkHttpUtils
				.post()
				.url(url)
				.build()
				.execute(callback);
	}

}
