/*
 * Shows one fixed web page in an in-app WebView with JavaScript on, plus a width-based progress
 * bar and a title that follows the loaded page. Back steps through the WebView history before
 * closing, while close finishes at once.
 */
package com.bellerio.fangsgou.Activity.Main;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellerio.fangsgou.Application.FangsgouApplication;
import com.bellerio.fangsgou.R;
import com.umeng.analytics.MobclickAgent;

public class JdActivity extends Activity {
    private Activity activity;
    private FangsgouApplication app;
    private String url;

    private TextView    titleView;
    private WebView     webView;
    private ImageView   progressView;

    /**
     * The page is loaded here, so url must already be assigned; onCreate sets it first.
     */
    private void initViews() {
        app = FangsgouApplication.getInstance();

        titleView = (TextView) findViewById(R.id.jd_title_textview);
        // Placeholder title, replaced by the page's own title once onReceivedTitle fires.
        titleView.setText("京东返利");

        progressView = (ImageView) findViewById(R.id.jd_progress_imageview);

        webView = (WebView) findViewById(R.id.jd_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new JdWebViewClient());
        webView.setWebChromeClient(new JdChromeClient());
        webView.loadUrl(url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jd);
        // Assigned before initViews, which loads it.
        url = "http://union-click.jd.com/jdc?e=0&p=AyIPZRprFDJWWA1FBCVbV0IUWVALHFRBEwQAQB1AWQkFa3RaaHcuWTBsYVFxAhshF1tURjB%2BG2UOHmlWGlsTHhIHSRpYBAIaDFETUBQKIg5SGl0WBxMHVCtYFAITDlYdXxUCIjdVGmtebBM3XRteFQAXAlIaaxUGEw9SGFkdBxoFUxNrEjJPWQFZWhUBIjdlKw%3D%3D&t=W1dCFFlQCxxUQRMEAEAdQFkJBQ%3D%3D";
        activity = this;
        initViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        // ------------友盟页面统计------------
        MobclickAgent.onPause(activity); // 统计时长
        MobclickAgent.onPageEnd("京东返利界面");
    }

    @Override
    public void onResume() {
        super.onResume();
        // ------------友盟页面统计------------
        MobclickAgent.onResume(activity); // 统计时长
        MobclickAgent.onPageStart("京东返利界面");
    }

    public void backOnClick(View view) {
        // Steps back through pages visited inside the WebView before leaving the screen.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    public void closeOnClick(View view) {
        finish();
    }

    private class JdChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            ViewGroup.LayoutParams params = progressView.getLayoutParams();
            // The bar's width tracks progress across the screen width. For example, 60% on a
            // 1080px screen gives 648px.
            params.width = (int) (metrics.widthPixels * (newProgress / 100.0));
            // The bar is hidden, with width 0, at 30% or below and again at 100%, so it only shows
            // mid-load.
            if (newProgress == 100 || newProgress <= 30) {
                params.width = 0;
            }
            progressView.setLayoutParams(params);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            titleView.setText(title);
        }
    }

    /**
     * Setting any WebViewClient makes links open inside this WebView rather than in an outside
     * browser.
     */
    private class JdWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }
}
