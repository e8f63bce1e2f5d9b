/*
 * Opens a trade page inside a WebView through the Alibc trade SDK and reports paid orders to the
 * shop's order endpoint. onCreate reads url and title from the Intent before openTradePage, which
 * needs both. PageClient records an item id from each finished page whose URL contains ?id=. The
 * trade callback passes paid order numbers to createOrder, which posts them with that id and the
 * SDK's login session. ProgressChromeClient drives a thin progress bar and keeps the title in step
 * with the page.
 */
package com.bellerio.fangsgou.Activity.Main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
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
import com.bellerio.fangsgou.Common.util.Preferences;
import com.bellerio.fangsgou.R;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class WebActivity extends Activity {
	private Activity activity;
	private FangsgouApplication app;
	private Preferences prefs;
	
	// Web
	private WebView webView;
	private TextView titleView;
	private ImageView progressView;
	
	private String url;
	private String title;
	private String itemId;
	
	/**
	 * Views are looked up before AlibcTrade.show, because the page client and chrome client it
	 * installs write to titleView and progressView. Only a pay result reaches createOrder;
	 * failures and other result types are ignored.
	 */
	private void openTradePage() {
		app = FangsgouApplication.getInstance();
		prefs = Preferences.getInstance(activity);
		
		titleView = (TextView) findViewById(R.id.web_title_textview);
		titleView.setText(title);
		progressView = (ImageView) findViewById(R.id.web_progress_imageview);
		
		webView = (WebView) findViewById(R.id.web_webview);
		webView.getSettings().setJavaScriptEnabled(true);

    	AlibcTaokeParams taokeParams = new AlibcTaokeParams();
    	taokeParams.adzoneid = "YOUR_ADZONE_ID";
    	taokeParams.pid = "YOUR_PID";
    	taokeParams.subPid = "YOUR_PID";
    	taokeParams.extraParams = new HashMap<>();
    	taokeParams.extraParams.put("taokeAppkey", "YOUR_TAOKE_APPKEY");
    	AlibcPage page = new AlibcPage(url);
    	AlibcShowParams showParams = new AlibcShowParams(OpenType.H5, false);
    	showParams.setClientType("taobao");
    	AlibcTrade.show(activity, webView, new PageClient(), new ProgressChromeClient(), page, showParams, taokeParams, null, new AlibcTradeCallback() {
			@Override
			public void onFailure(int code, String msg) {
			}

			@Override
			public void onTradeSuccess(AlibcTradeResult tradeResult) {
				//~~ 交易成功 ~~//
				if (tradeResult.resultType == AlibcResultType.TYPEPAY) {
					createOrder(tradeResult.payResult.paySuccessOrders);
				}
			}
		});
	}
	
	private class PageClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			if (url.indexOf("?id=") != -1) {
				// Takes the 12 characters after "?id=", or fewer where the URL ends sooner. The
				// last finished page that contains it wins.
				itemId = url.substring(url.indexOf("?id=") + 4, Math.min(url.indexOf("?id=") + 16, url.length()));
			}
			
			super.onPageFinished(view, url);
		}
    }
	
	private class ProgressChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int progress) {
			super.onProgressChanged(view, progress);
			
			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
	        ViewGroup.LayoutParams lp = progressView.getLayoutParams();
	        // The bar spans the same share of the screen width as the load progress; at 50 on a
	        // 1080 px screen it is 540 px wide. It is hidden at 30 or below and again at 100.
	        lp.width = (int)(displayMetrics.widthPixels * (progress / 100.0));
	        if (progress == 100 || progress <= 30) {
	            lp.width = 0;
	        }
	        progressView.setLayoutParams(lp);
		}

		@Override
		public void onReceivedTitle(WebView view, String pageTitle) {
			super.onReceivedTitle(view, pageTitle);
			titleView.setText(pageTitle);
		}
	}
	
	/**
	 * Does nothing for a signed-out member (id 0) or an empty order list. Order numbers are joined
	 * with commas, so ["a", "b"] becomes "a,b". The server response is not read.
	 */
	private void createOrder(List<String> orders) {
		if (app.getMemberInfo().getId() == 0 || orders.size() == 0) {
			return;
		}
		
		String sn = "";
		for (String order: orders) {
			sn = sn.length() == 0 ? order : (sn + "," + order);
		}
		
		SignedParams params = new SignedParams();
		params.addParam(app.getMemberInfo().getUuid(), "uuid", 0);
		params.addParam(sn, "sn", 0);
		// Buyer identity comes from the trade SDK's current login session, not from the app's
		// member record.
		params.addParam(AlibcLogin.getInstance().getSession().openId, "open_id", 0);
		params.addParam(AlibcLogin.getInstance().getSession().nick, "nickname", 0);
		// itemId is whatever PageClient last captured, so it reflects the most recent finished
		// page with an id.
		params.addParam(itemId, "item_id", 10000);
		
		AsyncHttpClient client = new AsyncHttpClient();
		if (app.getMemberInfo().getAuth().length() > 0) {
			client.addHeader("Authorization", app.getMemberInfo().getAuth());
		} else if (prefs.getAuth().length() > 0) {
			client.addHeader("Authorization", prefs.getAuth());
		}
		client.post("https://www.shop-host.example/v3/orders/create", params.getParams(), new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
			}
		});
	}
	
	/**
	 * The on-screen back button walks back through web history first and closes the screen only
	 * when there is none.
	 */
	public void backOnClick(View v) {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			finish();
		}
    }
	
	public void closeOnClick(View v) {
    	finish();
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_web);

		Intent intent = getIntent();
		url = intent.getStringExtra("url");
		title = intent.getStringExtra("title");
		
		this.activity = this;
		this.openTradePage();
	}
	
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
		// Releases the trade SDK when this screen is destroyed.
		AlibcTradeSDK.destory();
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key closes the screen directly, skipping web history, unlike
		// backOnClick.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
	        finish();
	    	return false;
	    } else {
	    	return super.onKeyDown(keyCode, event);
	    }
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(activity);
		MobclickAgent.onPageEnd("Web界面");
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(activity);
		MobclickAgent.onPageStart("Web界面");
	}
}
