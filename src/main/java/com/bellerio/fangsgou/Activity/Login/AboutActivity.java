/*
 * Shows the about page in a WebView, loading the address read from Preferences and drawing a load
 * bar whose width follows the page's progress. onCreate sets the layout and the activity field
 * before initWebView, which needs both. A chrome client resizes the bar on each progress step. The
 * back handler walks the WebView history before closing, and onResume and onPause report the
 * screen to Umeng analytics under one page name.
 */
package com.bellerio.fangsgou.Activity.Login;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.bellerio.fangsgou.Application.FangsgouApplication;
import com.bellerio.fangsgou.Common.util.Preferences;
import com.bellerio.fangsgou.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 关于我们界面
 */
public class AboutActivity extends Activity {

    private ImageView progressImage;        // 加载网页的进度条
    private WebView webView;
    private String url;
    private Activity activity;
    private Preferences prefs;
    private FangsgouApplication app;

    // 初始化webview
    private void initWebView() {
        // activity must already be assigned here, which is why onCreate sets it before calling
        // initWebView.
        prefs = Preferences.getInstance(activity);
        app = FangsgouApplication.getInstance();
        url = prefs.getAboutUrl();
        progressImage = (ImageView) findViewById(R.id.about_progress_imageview);
        webView = (WebView) findViewById(R.id.about_webview);
        // 设置支持javascript
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new PageClient());
        webView.setWebChromeClient(new ProgressClient());
        webView.loadUrl(url); // 载入网页
    }

    // 返回/关闭
    public void backOnClick(View view) {
        // Back steps through pages opened inside the WebView and closes the screen only once no
        // history is left.
        if (webView.canGoBack()) {
            webView.goBack();           // 返回到当前webView的上一个页面
        } else {
            finish();
        }
    }
    public void closeOnClick(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initWebView, since findViewById finds views only in the
        // inflated content.
        setContentView(R.layout.activity_about);
        activity = this;
        initWebView();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(activity);
        // This name must match the one given to onPageStart so the analytics agent can pair the
        // two calls.
        MobclickAgent.onPageEnd("关于我们界面");
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(activity);
        MobclickAgent.onPageStart("关于我们界面");
    }

    private class PageClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }

    private class ProgressClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            ViewGroup.LayoutParams params = progressImage.getLayoutParams();
            // Width is the screen width scaled by progress: on a 1080-pixel-wide screen, 50 gives
            // 540 pixels.
            params.width = (int) (metrics.widthPixels * (newProgress / 100.0));
            // So 30 still gives width 0, while 31 jumps straight to 334 pixels on that screen.
            if (newProgress == 100 || newProgress <= 30) {  // 加载完成或进度不超过30时隐藏进度条
                params.width = 0;
            }
            progressImage.setLayoutParams(params);
        }
    }
}
