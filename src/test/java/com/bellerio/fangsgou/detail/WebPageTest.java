/*
 * Covers WebActivity, TbActivity and JdActivity. Each shows a given or fixed page in a WebView and
 * copies the page title into its title bar. The trade-linked screens report a paid order together
 * with an item id taken from the URL of the last finished page. Tests call the screen's own
 * WebChromeClient and WebViewClient through the WebView shadow instead of loading real pages, then
 * call AlibcTrade.reportPaid and read the order back through Store. openWeb starts WebActivity
 * with the url and title extras that it reads.
 */
package com.bellerio.fangsgou.detail;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.alibaba.baichuan.android.trade.AlibcTrade;
import com.bellerio.fangsgou.Activity.Main.JdActivity;
import com.bellerio.fangsgou.Activity.Main.TbActivity;
import com.bellerio.fangsgou.Activity.Main.WebActivity;
import com.bellerio.fangsgou.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import stub.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebPageTest extends DetailTestCase {
	static WebActivity openWeb(String url, String title) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("title", title);
		return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
	}

	@Test
	public void aPageShowsThroughTheTradeStandInAndReportsItsPaidOrder() throws Exception {
		JSONObject member = login(newMember("网页"));
		WebActivity activity = openWeb("https://www.shop.example/article/1", "活动");
		WebView webView = activity.findViewById(R.id.web_webview);
		TextView title = activity.findViewById(R.id.web_title_textview);
		assertEquals("活动", title.getText().toString());
		// The given url is loaded as soon as the screen is set up.
		assertEquals("https://www.shop.example/article/1", shadowOf(webView).getLastLoadedUrl());

		// The screen's own clients follow the page: its title, its progress, its item id.
		shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "淘宝商品");
		assertEquals("淘宝商品", title.getText().toString());
		// Progress is scaled to the screen width, so 50 of 100 gives half the width in integer
		// division; a 1080-pixel screen, for example, gives 540.
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 50);
		int screen = activity.getResources().getDisplayMetrics().widthPixels;
		assertEquals(screen / 2, activity.findViewById(R.id.web_progress_imageview).getLayoutParams().width);
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
		// At 100 the width returns to 0, which hides the bar.
		assertEquals(0, activity.findViewById(R.id.web_progress_imageview).getLayoutParams().width);
		// Here the id has twelve digits and is followed by &spm=1. The order later carries just
		// those twelve digits, 556677889900, as item_id.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://item.taobao.com/item.htm?id=556677889900&spm=1");

		AlibcTrade.reportPaid(Collections.singletonList("990000000001"));
		waitUntil(() -> Store.list(member, "orders").length() == 1);
		JSONObject order = Store.list(member, "orders").getJSONObject(0);
		assertEquals("990000000001", order.getString("sn"));
		assertEquals("556677889900", order.getString("item_id"));
	}

	@Test
	public void anItemIdShorterThanTwelveAtTheUrlsEndIsReportedWhole() throws Exception {
		JSONObject member = login(newMember("短编号"));
		WebActivity activity = openWeb("https://www.shop.example/article/7", "");
		WebView webView = activity.findViewById(R.id.web_webview);
		// A four-digit id that ends the URL, 5566, still arrives whole as item_id.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://item.taobao.com/item.htm?id=5566");

		AlibcTrade.reportPaid(Collections.singletonList("990000000003"));
		waitUntil(() -> Store.list(member, "orders").length() == 1);
		assertEquals("5566", Store.list(member, "orders").getJSONObject(0).getString("item_id"));
	}

	@Test
	public void backWalksThePageHistoryThenLeavesAsCloseAndTheBackKeyDo() {
		logout();
		WebActivity activity = openWeb("https://www.shop.example/article/2", "");
		WebView webView = activity.findViewById(R.id.web_webview);
		// The page and a link followed in it.
		shadowOf(webView).pushEntryToHistory("https://www.shop.example/article/2");
		shadowOf(webView).pushEntryToHistory("https://www.shop.example/article/3");

		// With two history entries, the first back press calls goBack once and keeps the screen
		// open. The second press finishes the screen.
		activity.backOnClick(null);
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertFalse(activity.isFinishing());
		activity.backOnClick(null);
		assertTrue(activity.isFinishing());

		WebActivity closed = openWeb("https://www.shop.example/article/4", "");
		closed.closeOnClick(null);
		assertTrue(closed.isFinishing());
		WebActivity keyed = openWeb("https://www.shop.example/article/5", "");
		shadowOf((WebView) keyed.findViewById(R.id.web_webview)).pushEntryToHistory("https://www.shop.example/article/5");
		shadowOf((WebView) keyed.findViewById(R.id.web_webview)).pushEntryToHistory("https://www.shop.example/article/6");
		// The back key finishes the screen even with two history entries, unlike the back button,
		// which walks the history first.
		keyed.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(keyed.isFinishing());
	}

	@Test
	public void theTaobaoScreenShowsItsFixedPageAndReportsPaidOrders() throws Exception {
		JSONObject member = login(newMember("淘宝"));
		TbActivity activity = Robolectric.buildActivity(TbActivity.class).setup().get();
		WebView webView = activity.findViewById(R.id.tb_webview);
		// TbActivity needs no extras and loads its own fixed link.
		assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("https://s.click.taobao.com/t?e="));
		shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "淘宝返利");
		assertEquals("淘宝返利", ((TextView) activity.findViewById(R.id.tb_title_textview)).getText().toString());
		// As in WebActivity, the id at the end of the finished URL becomes the item_id of the next
		// paid order.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://item.taobao.com/item.htm?id=5566");

		AlibcTrade.reportPaid(Collections.singletonList("990000000002"));
		waitUntil(() -> Store.list(member, "orders").length() == 1);
		assertEquals("990000000002", Store.list(member, "orders").getJSONObject(0).getString("sn"));
		assertEquals("5566", Store.list(member, "orders").getJSONObject(0).getString("item_id"));
	}

	@Test
	public void theJdScreenShowsItsFixedPage() {
		logout();
		JdActivity activity = Robolectric.buildActivity(JdActivity.class).setup().get();
		WebView webView = activity.findViewById(R.id.jd_webview);
		// JdActivity starts with a fixed title, which the page's own title then replaces.
		assertEquals("京东返利", ((TextView) activity.findViewById(R.id.jd_title_textview)).getText().toString());
		assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("http://union-click.jd.com/jdc?e="));
		shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "京东");
		assertEquals("京东", ((TextView) activity.findViewById(R.id.jd_title_textview)).getText().toString());
		activity.closeOnClick(null);
		assertTrue(activity.isFinishing());
	}
}
