// Stand-in for the Alibaba Baichuan trade SDK (not served by any registry): shows trade pages in the given WebView.
package com.alibaba.baichuan.android.trade;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.baichuan.android.trade.callback.AlibcTradeCallback;
import com.alibaba.baichuan.android.trade.model.AlibcShowParams;
import com.alibaba.baichuan.android.trade.page.AlibcBasePage;
import com.alibaba.baichuan.trade.biz.context.AlibcResultType;
import com.alibaba.baichuan.trade.biz.context.AlibcTradeResult;
import com.alibaba.baichuan.trade.biz.core.taoke.AlibcTaokeParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AlibcTrade {
    private static AlibcTradeCallback lastCallback;

    private AlibcTrade() {
    }

    /**
     * Sets the given clients on the WebView and loads the page's URL in it. Returns 0 (success).
     */
    public static int show(Activity activity, WebView webView, WebViewClient webViewClient,
            WebChromeClient webChromeClient, AlibcBasePage page, AlibcShowParams showParams,
            AlibcTaokeParams taokeParams, Map<String, String> exParams, AlibcTradeCallback callback) {
        // Only the page URL is loaded here, and activity, showParams, taokeParams and exParams are
        // ignored; the callback is only kept for reportPaid, whereas Baichuan applies the
        // affiliate parameters and reports trades itself.
        synchronized (AlibcTrade.class) {
            lastCallback = callback;
        }
        if (webViewClient != null) {
            webView.setWebViewClient(webViewClient);
        }
        if (webChromeClient != null) {
            webView.setWebChromeClient(webChromeClient);
        }
        webView.loadUrl(page.getUrl());
        return 0;
    }

    /**
     * Test hook: reports that the given orders were paid. The last callback given to show(..)
     * gets onTradeSuccess with a result of type TYPEPAY whose payResult.paySuccessOrders holds
     * the ids, posted to the main thread. Does nothing when show(..) was never called.
     */
    public static void reportPaid(List<String> orderIds) {
        final AlibcTradeCallback callback;
        synchronized (AlibcTrade.class) {
            callback = lastCallback;
        }
        if (callback == null) {
            return;
        }
        final AlibcTradeResult result = new AlibcTradeResult();
        result.resultType = AlibcResultType.TYPEPAY;
        result.payResult = new AlibcTradeResult.PayResult();
        result.payResult.paySuccessOrders = new ArrayList<String>(orderIds);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onTradeSuccess(result);
            }
        });
    }

    /** Test hook: forgets the last callback. */
    public static synchronized void resetForTest() {
        lastCallback = null;
    }
}
