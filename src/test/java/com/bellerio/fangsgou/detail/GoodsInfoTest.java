/*
 * Drives GoodsInfoActivity for one catalogue item through its favourite, share, trade page and
 * order reporting against StubServer. The open helper builds the GoodsInfo from GoodsApi and waits
 * for the favourite card, which every test treats as the sign that the detail has loaded. Timing
 * is checked with idleFor: the trade page loads after 2000 ms, and the screen finishes after a
 * further 2000 ms. The member's data is read back through Store.list under interest/1 for
 * favourites, interest/2 for history, and orders.
 */
package com.bellerio.fangsgou.detail;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.baichuan.android.trade.AlibcTrade;
import com.bellerio.fangsgou.Activity.Login.LoginActivity;
import com.bellerio.fangsgou.Activity.Main.GoodsInfoActivity;
import com.bellerio.fangsgou.Model.GoodsInfo;
import com.bellerio.fangsgou.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import stub.server.GoodsApi;
import stub.server.Store;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GoodsInfoTest extends DetailTestCase {
	/** Opens the detail of a catalogue item as a goods row does, and waits for it to load. */
	static GoodsInfoActivity open(int goodsId) throws Exception {
		GoodsInfo goods = new GoodsInfo();
		// The goods is parsed from the same JSON the server serves, so title and URL checks can
		// compare directly against GoodsApi.byId.
		goods.parseJson(GoodsApi.byId(goodsId));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GoodsInfoActivity.class);
		intent.putExtra("goodsInfo", goods);
		GoodsInfoActivity activity = Robolectric.buildActivity(GoodsInfoActivity.class, intent).setup().get();
		// The favourite card turning visible is the signal that the detail request has returned.
		// Returning earlier would let assertions run before the screen is filled.
		waitUntil(() -> activity.findViewById(R.id.goods_info_favor_cardview).getVisibility() == View.VISIBLE);
		return activity;
	}

	static int favorIcon(GoodsInfoActivity activity) {
		// The drawable's shadow gives the resource id it was created from, so the icon can be
		// compared with R.drawable values.
		return shadowOf(((ImageView) activity.findViewById(R.id.goods_info_favor_imageview)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void detailShowsFavouriteAndShareAndGoesToTheMembersHistory() throws Exception {
		JSONObject member = login(newMember("详情"));
		GoodsInfoActivity activity = open(3);

		assertEquals(View.VISIBLE, activity.findViewById(R.id.goods_info_share_cardview).getVisibility());
		assertEquals(R.drawable.favor_no_icon, favorIcon(activity));
		// Just opening the detail records the goods in the member's interest/2 list, with its id
		// and title.
		JSONArray history = Store.list(member, "interest/2");
		assertEquals(1, history.length());
		assertEquals(3, history.getJSONObject(0).getInt("id"));
		assertEquals(GoodsApi.byId(3).getString("title"), history.getJSONObject(0).getString("title"));
	}

	@Test
	public void theItemPageGoesToTheTradeStandInAndTheScreenClosesTwoSecondsLater() throws Exception {
		login(newMember("去淘宝"));
		GoodsInfoActivity activity = open(1);
		WebView webView = activity.findViewById(R.id.goods_info_webview);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.goods_info_gotaobao_textview).getVisibility());
		// Nothing is loaded at first. Only after 2000 ms does the WebView get the goods'
		// product_url, and the screen stays open until another 2000 ms have passed.
		assertNull(shadowOf(webView).getLastLoadedUrl());

		idleFor(2000);
		assertEquals(GoodsApi.byId(1).getString("product_url"), shadowOf(webView).getLastLoadedUrl());
		assertFalse(activity.isFinishing());
		idleFor(2000);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void anItemWithoutACouponPageOpensItsItemPageById() throws Exception {
		login(newMember("商品页"));
		GoodsInfoActivity activity = open(2);
		idleFor(2000);
		// Goods 2 has no coupon page, so the loaded URL is built from its id alone.
		assertEquals("https://item.taobao.com/item.htm?id=2", shadowOf((WebView) activity.findViewById(R.id.goods_info_webview)).getLastLoadedUrl());
	}

	@Test
	public void theFavouriteIsAddedAndRemovedAndTheIconFollows() throws Exception {
		JSONObject member = login(newMember("收藏"));
		GoodsInfoActivity activity = open(4);
		View favor = activity.findViewById(R.id.goods_info_favor_imageview);

		favor.performClick();
		// Both the server list and the icon must change. Waiting on only one would let the other
		// lag unchecked.
		waitUntil(() -> Store.list(member, "interest/1").length() == 1 && favorIcon(activity) == R.drawable.favor_yes_icon);
		JSONObject favourite = Store.list(member, "interest/1").getJSONObject(0);
		assertEquals(4, favourite.getInt("id"));

		// The detail reloads with the favourite's own id, which the removal sends.
		waitUntil(() -> (int) ReflectionHelpers.getField(activity, "collectId") == favourite.getInt("interest_id"));
		favor.performClick();
		waitUntil(() -> Store.list(member, "interest/1").length() == 0 && favorIcon(activity) == R.drawable.favor_no_icon);
	}

	@Test
	public void aFailedFavouriteAddOrRemovalClosesItsDialog() throws Exception {
		login(newMember("收藏失败"));
		GoodsInfoActivity activity = open(9);
		// Both the create and delete routes answer with an error page. The loop sets isCollected
		// to 0 and then 1, so the first click takes the add path and the second the removal path.
		StubServer.failWithPage("POST /v3/interest/create");
		StubServer.failWithPage("DELETE /v3/interest/del/*");
		for (int collected = 0; collected < 2; collected++) {
			ReflectionHelpers.setField(activity, "isCollected", collected);
			activity.findViewById(R.id.goods_info_favor_imageview).performClick();
			// The progress dialog must be showing right after the click and must close once the
			// failure comes back.
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			waitUntil(() -> !dialog.isShowing());
		}
	}

	@Test
	public void aLoggedOutVisitorIsSentToLoginForAFavourite() throws Exception {
		logout();
		GoodsInfoActivity activity = open(5);
		activity.findViewById(R.id.goods_info_favor_imageview).performClick();
		// A logged-out click starts LoginActivity instead of sending a favourite.
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theShareSheetShowsTheGoodsWithItsQrCodeAndSharesToEachPlatform() throws Exception {
		login(newMember("分享"));
		GoodsInfoActivity activity = open(6);
		JSONObject goods = GoodsApi.byId(6);

		activity.findViewById(R.id.goods_info_share_imageview).performClick();
		Dialog sheet = ShadowDialog.getLatestDialog();
		assertTrue(sheet.isShowing());
		// A 100 ms idle lets the sheet fill in its title and QR image before they are read.
		idleFor(100);
		assertEquals(goods.getString("title"), ((TextView) sheet.findViewById(R.id.share_title_textview)).getText().toString());
		ImageView qrcode = sheet.findViewById(R.id.share_qrcode_imageview);
		// readQrCode decodes the QR bitmap, and the result must equal the goods' qrcode_url.
		assertEquals(goods.getString("qrcode_url"), readQrCode(((BitmapDrawable) qrcode.getDrawable()).getBitmap()));

		shareToEachPlatform(sheet);
	}

	@Test
	public void aPaidOrderIsReportedWithItsOrderNumbers() throws Exception {
		JSONObject member = login(newMember("下单"));
		open(7);
		// Idling past the 2000 ms hand-off means the trade page has been reached before the order
		// is reported.
		idleFor(2000);

		// Two order numbers give two order rows, which Store lists in the reverse of the reported
		// order: 880000000002 at index 0 and 880000000001 at index 1. Each row carries the goods'
		// title as product_name and stats 1.
		AlibcTrade.reportPaid(Arrays.asList("880000000001", "880000000002"));
		waitUntil(() -> Store.list(member, "orders").length() == 2);
		JSONObject order = Store.list(member, "orders").getJSONObject(0);
		assertEquals(GoodsApi.byId(7).getString("title"), order.getString("product_name"));
		assertEquals(1, order.getInt("stats"));
		assertEquals("880000000002", order.getString("sn"));
		assertEquals("880000000001", Store.list(member, "orders").getJSONObject(1).getString("sn"));
	}

	@Test
	public void backCloseAndTheBackKeyLeaveAndStopTheTradeHandOff() throws Exception {
		login(newMember("返回"));
		// A way of 0 uses the back button, 1 the close button and 2 the hardware back key. Each
		// must finish the screen, and after 2000 ms the WebView must still have no URL, so leaving
		// also cancels the pending hand-off.
		for (int way = 0; way < 3; way++) {
			GoodsInfoActivity activity = open(8);
			if (way == 0) {
				activity.backOnClick(null);
			} else if (way == 1) {
				activity.closeOnClick(null);
			} else {
				activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			}
			assertTrue(activity.isFinishing());
			idleFor(2000);
			assertNull(shadowOf((WebView) activity.findViewById(R.id.goods_info_webview)).getLastLoadedUrl());
		}
	}
}
