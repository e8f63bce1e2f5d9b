/*
 * Exercises the goods search screen. Searches start either from the keyboard's search action or
 * from bracketed clipboard text, and the hint, list and warning layouts take turns on screen. It
 * also checks that restricted goods need a login and how coupon remarks and channel icons come out
 * per row. Expected goods come from SearchTestCase's goods() over the same server data. The
 * stale-page and coming-back scenarios are delegated to SearchTestCase helpers, so every search
 * screen runs the same checks.
 */
package com.bellerio.fangsgou.search;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.bellerio.fangsgou.Activity.Login.LoginActivity;
import com.bellerio.fangsgou.Activity.Main.FindActivity;
import com.bellerio.fangsgou.Activity.Main.GoodsInfoActivity;
import com.bellerio.fangsgou.Model.GoodsInfo;
import com.bellerio.fangsgou.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import stub.server.GoodsApi;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class FindActivityTest extends SearchTestCase {
	private static EditText field(FindActivity activity) {
		return (EditText) activity.findViewById(R.id.search_edittext);
	}

	private static PullToRefreshListView list(FindActivity activity) {
		return (PullToRefreshListView) activity.findViewById(R.id.search_goods_listview);
	}

	@Test
	public void aTypedSearchShowsItsGoodsAndClearingTheFieldBringsTheHintBack() throws Exception {
		FindActivity activity = Robolectric.buildActivity(FindActivity.class).setup().get();
		// Before any search, only the hint layout is visible.
		assertTrue(shown(activity.findViewById(R.id.search_hint_layout)));
		field(activity).setText("坚果礼盒");
		// The search is triggered through the IME search action, as a keyboard would trigger it.
		field(activity).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		List<JSONObject> found = goods(3, "坚果礼盒");
		waitUntil(() -> rows(list(activity)).getCount() == found.size());
		assertEquals(found.get(0).getString("title"), goodsAt(list(activity), 0).getTitle());
		assertFalse(shown(activity.findViewById(R.id.search_hint_layout)));
		assertTrue(shown(list(activity)));

		// Clearing the field alone returns to the hint, hiding both the list and the warning
		// layout.
		field(activity).setText("");
		assertTrue(shown(activity.findViewById(R.id.search_hint_layout)));
		assertFalse(shown(list(activity)));
		assertFalse(shown(activity.findViewById(R.id.search_warn_layout)));
	}

	@Test
	public void bracketedClipboardTextIsSearchedOnResume() throws Exception {
		ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		// Only the text between 【 and 】 is taken, so the field gets 双肩包 and that keyword is
		// searched when the screen resumes during setup.
		clipboard.setPrimaryClip(ClipData.newPlainText("goods", "好券分享【双肩包】长按复制"));
		FindActivity activity = Robolectric.buildActivity(FindActivity.class).setup().get();
		assertEquals("双肩包", field(activity).getText().toString());
		List<JSONObject> found = goods(3, "双肩包");
		waitUntil(() -> rows(list(activity)).getCount() == found.size());
		assertEquals(found.get(0).getString("title"), goodsAt(list(activity), 0).getTitle());
	}

	@Test
	public void aRowOpensTheGoodsButARestrictedOneOnlyForAMember() throws Exception {
		FindActivity activity = Robolectric.buildActivity(FindActivity.class).setup().get();
		field(activity).setText("四件套");
		field(activity).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitUntil(() -> rows(list(activity)).getCount() == 1);
		// Regimentation "2" marks restricted goods, so a logged-out click opens login instead of
		// the goods.
		assertEquals("2", goodsAt(list(activity), 0).getRegimentation());
		clickRow(list(activity), 0);
		assertEquals(LoginActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

		// After logging in on the same open screen, the same row must open GoodsInfoActivity with
		// that row's goods as the goodsInfo extra.
		loginWithAuth("finder");
		clickRow(list(activity), 0);
		Intent intent = nextStarted(activity);
		assertEquals(GoodsInfoActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(goodsAt(list(activity), 0).getId(), ((GoodsInfo) intent.getSerializableExtra("goodsInfo")).getId());
	}

	@Test
	public void aSearchAnsweredWithAnErrorPageShowsTheEmptyNotice() throws Exception {
		// The error route is set before building, so the search request receives the error page
		// and the empty notice must then appear.
		StubServer.failWithPage("GET /v3/product/products");
		FindActivity activity = Robolectric.buildActivity(FindActivity.class).setup().get();
		field(activity).setText("坚果礼盒");
		field(activity).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitUntil(() -> shown(activity.findViewById(R.id.search_warn_layout)));
	}

	@Test
	public void aLatePageOfAnEarlierSearchIsNotAddedToTheNextOne() throws Exception {
		latePageOfTheEarlierSearchIsDropped(Robolectric.buildActivity(FindActivity.class).setup().get());
	}

	@Test
	public void comingBackKeepsTheClipboardSearchsLoadedPages() throws Exception {
		ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		// The clip has to be set before the controller is built, so the search runs on the first
		// resume.
		clipboard.setPrimaryClip(ClipData.newPlainText("goods", "好券分享【返利】长按复制"));
		ActivityController<FindActivity> controller = Robolectric.buildActivity(FindActivity.class).setup();
		comingBackKeepsTheClipboardSearchsPages(controller);
	}

	@Test
	public void aGoodsWithoutACouponPriceIsListedWithTheRest() throws Exception {
		// Goods 1 has an empty coupon price, which must not stop the other two from being listed.
		JSONObject plain = goodsCopy(1).put("qprice", "");
		JSONObject whole = goodsCopy(2).put("price", "32.10").put("qprice", "22.10");
		JSONObject half = goodsCopy(3).put("price", "25.50").put("qprice", "21.00");
		StubServer.route("GET /v3/product/products", request -> StubServer.page(request, new JSONArray().put(plain).put(whole).put(half)));
		FindActivity activity = Robolectric.buildActivity(FindActivity.class).setup().get();
		field(activity).setText("领券");
		field(activity).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitUntil(() -> rows(list(activity)).getCount() == 3);
		// Rows keep the array order. A remark is the price minus the coupon price with no trailing
		// zeros: 32.10 − 22.10 gives 10, 25.50 − 21.00 gives 4.5, and an empty coupon price gives
		// an empty remark.
		assertEquals("", goodsAt(list(activity), 0).getRemark());
		assertEquals("领券减10元", goodsAt(list(activity), 1).getRemark());
		assertEquals("领券减4.5元", goodsAt(list(activity), 2).getRemark());
	}

	@Test
	public void aRowRecycledForGoodsOfNoKnownChannelShowsNoChannelIcon() throws Exception {
		// A channel-0 goods is listed next to a known-channel one so a row view can be reused
		// between them; no channel icon may be left on that row.
		JSONObject none = goodsCopy(2).put("channel", 0);
		StubServer.route("GET /v3/product/products", request -> StubServer.page(request, new JSONArray().put(none).put(GoodsApi.byId(1))));
		FindActivity activity = Robolectric.buildActivity(FindActivity.class).setup().get();
		field(activity).setText("领券");
		field(activity).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertNull(recycledChannelIcon(list(activity), R.id.goods_item_channel_imageview));
	}
}
