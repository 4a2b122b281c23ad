// Stand-in for h5lib's TabLoadH5Fragment (cn.sqcat.h5lib.web): a tab page showing a web page in a WebView.
package cn.sqcat.h5lib.web;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;

public class TabLoadH5Fragment extends Fragment {
    private static final String KEY_TITLE = "h5_title";
    private static final String KEY_URL = "h5_url";
    private static final String KEY_JS_FUNCTION = "h5_js_function";
    private static final String KEY_USER_INFO = "h5_user_info";
    private static final String KEY_SHOW_TITLE = "h5_show_title";
    private WebView webView;

    /**
     * The fragment's arguments: the page at url, under title (shown when showTitle); once a page
     * has loaded, the page's JavaScript function jsFunction is called with userInfo.
     */
    public static Bundle initBundle(String title, String url, String jsFunction, String userInfo, boolean showTitle) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_TITLE, title);
        bundle.putString(KEY_URL, url);
        bundle.putString(KEY_JS_FUNCTION, jsFunction);
        bundle.putString(KEY_USER_INFO, userInfo);
        bundle.putBoolean(KEY_SHOW_TITLE, showTitle);
        return bundle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        if (args.getBoolean(KEY_SHOW_TITLE)) {
            TextView title = new TextView(getContext());
            title.setText(args.getString(KEY_TITLE));
            title.setTextSize(17);
            title.setGravity(Gravity.CENTER);
            int padding = (int) (12 * getResources().getDisplayMetrics().density);
            title.setPadding(padding, padding, padding, padding);
            root.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        final String function = args.getString(KEY_JS_FUNCTION);
        final String userInfo = args.getString(KEY_USER_INFO);
        webView = new WebView(getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (!TextUtils.isEmpty(function)) {
                    view.evaluateJavascript("if (typeof " + function + " === 'function') " + function
                            + "(" + JSONObject.quote(userInfo == null ? "" : userInfo) + ");", null);
                }
            }
        });
        root.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        String url = args.getString(KEY_URL);
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
        return root;
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }
}
