/*
 * Opens a fixed Taobao link inside this screen's WebView through the Alibaba Baichuan trade SDK
 * and reports paid orders to the shop server. onCreate sets url and activity, then showTradePage
 * binds the views and hands the WebView to AlibcTrade.show with a page-finish client and a chrome
 * client. PageFinishListener records an item id from each finished page's address in itemId. When
 * the SDK reports a successful payment, createOrder posts the order numbers with the last recorded
 * itemId. TradeChromeClient drives the progress bar and title, and the SDK is torn down in
 * onDestroy.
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

import com.alibaba.baichuan.android.trade.AlibcTrade;
import com.alibaba.baichuan.android.trade.AlibcTradeSDK;
import com.alibaba.baichuan.android.trade.callback.AlibcTradeCallback;
import com.alibaba.baichuan.android.trade.model.AlibcShowParams;
import com.alibaba.baichuan.android.trade.model.OpenType;
import com.alibaba.baichuan.android.trade.page.AlibcPage;
import com.alibaba.baichuan.trade.biz.context.AlibcResultType;
import com.alibaba.baichuan.trade.biz.context.AlibcTradeResult;
import com.alibaba.baichuan.trade.biz.core.taoke.AlibcTaokeParams;
import com.alibaba.baichuan.trade.biz.login.AlibcLogin;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.bellerio.fangsgou.Application.FangsgouApplication;
import com.bellerio.fangsgou.Common.request.SignedParams;
import com.bellerio.fangsgou.R;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import java.util.List;

import org.json.JSONObject;

/**
 * 淘宝界面
 */
public class TbActivity extends Activity {
    private FangsgouApplication app;
    private Activity activity;
    private WebView webView;
    private ImageView progressImage;
    private TextView titleView;
    private String url;
    /**
     * Set from the address of the last finished page that contains ?id=. It stays null until such
     * a page loads, and createOrder sends whatever value it holds at payment time.
     */
    private String itemId;

    /**
     * 显示阿里百川页面信息
     */
    private void showTradePage() {
        app = FangsgouApplication.getInstance();
        titleView = (TextView) findViewById(R.id.tb_title_textview);
        progressImage = (ImageView) findViewById(R.id.tb_progress_imageview);
        webView = (WebView) findViewById(R.id.tb_webview);
        // JavaScript is enabled before the WebView is handed to the SDK.
        webView.getSettings().setJavaScriptEnabled(true);

        //页面打开方式
        AlibcShowParams showParams = new AlibcShowParams(OpenType.H5, false);

        //设置淘客参数
        AlibcTaokeParams taokeParams = new AlibcTaokeParams("YOUR_TAOKE_PID", "YOUR_TAOKE_PID", null);

        //通过链接加载页面
        AlibcPage alibcPage = new AlibcPage(url);

        // Pages open as H5 inside the given WebView. Only TYPEPAY results create an order, and
        // failures are ignored.
        AlibcTrade.show(activity, webView, new PageFinishListener(), new TradeChromeClient(), alibcPage, showParams, taokeParams, null, new AlibcTradeCallback() {
            @Override
            public void onTradeSuccess(AlibcTradeResult result) {
                // 创建订单
                if (result.resultType == AlibcResultType.TYPEPAY) {
                    createOrder(result.payResult.paySuccessOrders);
                }
            }

            @Override
            public void onFailure(int code, String msg) {
            }
        });
    }

    /**
     * 创建订单
     *
     * @param orders 淘宝订单列表
     */
    private void createOrder(List<String> orders) {
        // 登录判断
        if (app.getMemberInfo().getId() == 0 || orders.size() == 0) {
            // Nothing is sent when the member id is 0, which the code treats as not logged in, or
            // when the payment listed no orders.
            return;
        }

        String orderNumber = "";
        // Order numbers are joined with commas; for example, A and B give A,B.
        for (String order : orders) {
            if (orderNumber.length() == 0) {
                orderNumber = order;
            } else {
                orderNumber += "," + order;
            }
        }
        SignedParams params = new SignedParams();
        params.addParam(app.getMemberInfo().getUuid(), "uuid", 0);
        params.addParam(orderNumber, "sn", 0);
        // The open id and nickname come from the current Baichuan login session, read at call
        // time.
        params.addParam(AlibcLogin.getInstance().getSession().openId, "open_id", 0);
        params.addParam(AlibcLogin.getInstance().getSession().nick, "nickname", 0);
        params.addParam(itemId, "item_id", 10000);

        AsyncHttpClient client = new AsyncHttpClient();
        if (app.getMemberInfo().getAuth().length() > 0) {
            client.addHeader("Authorization", app.getMemberInfo().getAuth());
        }
        // The server's reply is not inspected, since both handlers only call their base versions.
        client.post("https://shop.example/v3/orders/create", params.getParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

            }
        });
    }


    /**
     * 页面加载结束回调
     */
    private class PageFinishListener extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            if (url.indexOf("?id=") != -1) {
                // Takes up to 12 characters after ?id=; for example, ...?id=123456789012345 gives
                // 123456789012. Math.min stops at the end of a shorter address. Only ?id= is
                // matched, so an id given after & is not captured.
                itemId = url.substring(url.indexOf("?id=") + 4, Math.min(url.indexOf("?id=") + 16, url.length()));
            }

            super.onPageFinished(view, url);
        }
    }

    /**
     * 电商页面监听类
     */
    private class TradeChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            // 设置进度条
            DisplayMetrics dm = getResources().getDisplayMetrics();
            ViewGroup.LayoutParams params = progressImage.getLayoutParams();
            // The width scales with the screen; for example, progress 50 on a 1080-pixel-wide
            // screen gives 540. The bar is hidden at 30 or below and at 100.
            params.width = (int) (dm.widthPixels * (newProgress / 100.0));
            if (newProgress == 100 || newProgress <= 30) {
                params.width = 0;
            }
            progressImage.setLayoutParams(params);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            titleView.setText(title);
        }
    }

    /**
     * 返回按钮点击
     *
     * @param view 按钮视图
     */
    public void backOnClick(View view) {
        // Back walks the WebView history first and closes the screen only when there is none left.
        // The close button always closes.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    /**
     * 关闭按钮点击
     *
     * @param view 按钮视图
     */
    public void closeOnClick(View view) {
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tb);
        // The start page is a fixed link, set before showTradePage reads url.
        url = "https://s.click.taobao.com/t?e=m%3D2%26s%3DU5P3e%2Fi2K0UcQipKwQzePDAVflQIoZepK7Vc7tFgwiFRAdhuF14FMXq7yuBsGSfLMMgx22UI05Y7O3Tf8hVX9lBuIAXDbLpqFSOh3akQ6VXb8vpZQpAeN3A87FBk1HI8xgxdTc00KD8%3D";
        activity = this;
        showTradePage();
    }

    /**
     * Activity周期函数,结束销毁阿里百川
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the Baichuan SDK when this screen is destroyed.
        AlibcTradeSDK.destory();
    }

    /**
     * 集成友盟统计
     */
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(activity);
        MobclickAgent.onPageEnd("淘宝返利界面");
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(activity);
        MobclickAgent.onPageStart("淘宝返利界面");
    }
}
