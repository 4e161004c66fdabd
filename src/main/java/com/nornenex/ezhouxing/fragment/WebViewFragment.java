/*
 * Shows web content inside the app, configured entirely by the Action attached to the fragment: it
 * renders an HTML string, posts a request body to a URL, or simply loads a URL. The WebView keeps
 * all link navigation to itself, drives a thin progress bar and takes titles from the page. It
 * exposes a JsBridge object under the name android so page scripts can trigger back navigation.
 * The hardware back key, the title bar and scripts all lead to goBackOrFinish. The most recently
 * created fragment is held in a static field until it is destroyed, and destruction wipes cookies,
 * cache and history.
 */
package com.nornenex.ezhouxing.fragment;

import android.net.http.SslError;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nornenex.ezhouxing.R;
import com.nornenex.ezhouxing.bean.Action;
import com.nornenex.ezhouxing.event.IntHolder;
import com.nornenex.ezhouxing.net.ApiConfig;
import com.nornenex.ezhouxing.util.ResponseDecoder;
import com.nornenex.ezhouxing.util.CommonUtils;

import de.greenrobot.event.EventBus;

public class WebViewFragment extends BaseFragment {

    /**
     * Set by every newInstance call and cleared in onDestroy only if it still points at the
     * fragment being destroyed, so an older instance never clears a newer one.
     */
    public static WebViewFragment instance;

    private WebView webView;
    private String url;
    private String postData;
    /**
     * True when the Action's arg0 is 1; back then closes the activity at once instead of first
     * walking the WebView history.
     */
    private boolean finishOnBack = false;
    /**
     * Taken from arg1. Values 1, 2 and 3 redirect matching links in shouldOverrideUrlLoading; any
     * other value loads links unchanged.
     */
    private int mode;
    /**
     * HTML markup from the Action's obj. When non-null it takes precedence over url and postData,
     * and it must be a String or the cast in onCreateView throws.
     */
    private Object data;
    private boolean hideTitleBar = false;
    private String title;
    private ProgressBar progressBar;

    public static WebViewFragment newInstance() {
        instance = new WebViewFragment();
        return instance;
    }

    /**
     * Without finishOnBack, each back step pops one page of WebView history, and the hosting
     * activity closes only when no history remains. getActivity is checked for null because the
     * fragment may already be detached.
     */
    private void goBackOrFinish() {
        if (finishOnBack) {
            if (getActivity() != null) {
                getActivity().finish();
            }
        } else {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        }
    }

    // 清除WebView相关的数据
    public void clearWebData(Context ctx) {
        // CookieManager is process-wide, so removing cookies here clears them for every WebView in
        // the app, not only this one. Any exception is printed and swallowed so that destruction
        // carries on.
        try {
            CookieSyncManager.createInstance(ctx);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeSessionCookie();
            cookieManager.removeAllCookie();
            CookieSyncManager.getInstance().sync();
            webView.clearCache(true);
            webView.clearHistory();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void reload() {
        if (webView != null) {
            // Clearing the cache first makes the reload fetch resources again instead of serving
            // stored copies.
            webView.clearCache(true);
            webView.reload();
        }
    }

    @Override
    public boolean handleBack() {
        // Always returns true, so the host treats the back press as handled even when the activity
        // is finished.
        goBackOrFinish();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Action fields read here: arg3 is the URL, arg4 a fixed title, arg5 the plain request
        // data, arg0 the finish flag, arg1 the redirect mode, obj the HTML and arg9 the
        // hide-title-bar flag.
        Action action = (Action) getSerializableArgument();
        url = action.arg3;
        title = action.arg4;
        postData = action.arg5;
        finishOnBack = action.arg0 == 1;
        mode = action.arg1;
        data = action.obj;
        hideTitleBar = action.arg9;
        View view = inflater.inflate(R.layout.layout_customweb_detail, null);
        final LinearLayout titleBar = (LinearLayout) view.findViewById(R.id.layout_top);
        if (!hideTitleBar) {
            titleBar.setVisibility(View.VISIBLE);
        } else {
            titleBar.setVisibility(View.GONE);
        }

        final LinearLayout back = (LinearLayout) view.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                handleBack();
            }
        });

        final TextView titleView = (TextView) view.findViewById(R.id.customweb_title);
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }

        webView = (WebView) view.findViewById(R.id.customWebView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

		/* 设置允许放大缩小 */
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);

		/* 设置自适应屏幕 */
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDefaultTextEncodingName("utf-8");

        // The horizontal bar is added as a child of the WebView itself, so it sits over the top of
        // the page at the dp4 height.
        progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        int barHeight = getResources().getDimensionPixelSize(R.dimen.dp4);
        progressBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, barHeight));
        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.generic_bar_color));
        webView.addView(progressBar);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar hides. Any lower value shows it again if it was hidden and sets
                // its level, so 35 shows it about a third full, and a later page load brings it
                // back.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    if (progressBar.getVisibility() == View.GONE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    progressBar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // The activity title follows every page title, while the in-fragment title view
                // changes only when the Action gave no fixed title.
                if (getActivity() != null) {
                    getActivity().setTitle(title);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // Only when the Action gave no title does the title view follow the page,
                // shortened through CommonUtils.ellipsize with a limit of 20.
                if (TextUtils.isEmpty(title)) {
                    String pageTitle = view.getTitle();
                    titleView.setText(CommonUtils.ellipsize(pageTitle, 20));
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                System.out.println("WEB - " + description);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                System.out.println(error + "------ ERROR");
                // cancel stops the load on any certificate error, so such a page is not displayed.
                handler.cancel();
            }

            // Loading the link in the same view and returning true keeps all navigation inside
            // this WebView. In modes 1 to 3, a link containing the fixed address string is
            // replaced by the matching ApiConfig URL; other links, and any other mode, load as
            // requested.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                CommonUtils.log("WebView.url=" + url);
                if (mode == 1 && url.contains("http://www.company.example/")) {
                    view.loadUrl(ApiConfig.investMsgUrl);
                } else if (mode == 2 && url.contains("http://www.company.example/")) {
                    view.loadUrl(ApiConfig.realNameMsgUrl);
                } else if (mode == 3 && url.contains("http://www.company.example/")) {
                    view.loadUrl(ApiConfig.cashSuccessMsgUrl);
                } else {
                    view.loadUrl(url);
                }
                return true;
            }

        });

        // Page scripts reach JsBridge as window.android, and with JavaScript enabled above, any
        // page loaded here can call its annotated methods.
        webView.addJavascriptInterface(new JsBridge(), "android");

        // Loading priority is the HTML in data first, then a POST when postData is non-empty, then
        // a plain load of url.
        if (data != null) {
            webView.loadDataWithBaseURL(null, (String) data, "text/html", "utf-8", null);
        } else {
            if (!TextUtils.isEmpty(postData)) {
                // The body is reqdata= followed by the ResponseDecoder.encrypt output for
                // postData, sent as bytes in the platform default charset.
                String reqData = "reqdata=" + ResponseDecoder.encrypt(postData);
                webView.postUrl(url, reqData.getBytes());
            } else {
                webView.loadUrl(url);
            }
            CommonUtils.log("WebView.LoadUrl=" + url);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        // Cleanup runs before super.onDestroy. If onCreateView never ran, webView is null, and the
        // resulting exception is caught inside clearWebData.
        clearWebData(getContext());
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public class JsBridge {
        @JavascriptInterface
        public void back() {
            // JavascriptInterface methods are called on a WebView background thread, so the back
            // step is posted to the view's UI thread.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    handleBack();
                }
            });
        }

        @JavascriptInterface
        public void share(String title, String content, String link, String image) {

        }

        @JavascriptInterface
        public void jumpAndroidDetail(String target, String param) {

        }

        @JavascriptInterface
        public void invest() {
            // back only posts the navigation, so the EventBus event below is sent before the back
            // step actually runs.
            back();
            EventBus.getDefault().post(new IntHolder(4006));
        }
    }
}
