/*
 * Tests QuanNineActivity, whose list loads without a keyword. It covers the first load of 20 rows,
 * paging to the end, switching category tabs, opening normal and restricted rows, and the loading
 * dialog closing after an error page. Expected goods are the catalogue's position-4 entries.
 * Because the paging and tab tests write the loaded goods and the category into preferences, a
 * @Before hook resets both before every test.
 */
package com.bellerio.fangsgou.search;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import com.bellerio.fangsgou.Activity.Login.LoginActivity;
import com.bellerio.fangsgou.Activity.Main.GoodsInfoActivity;
import com.bellerio.fangsgou.Activity.Main.QuanNineActivity;
import com.bellerio.fangsgou.Model.GoodsInfo;
import com.bellerio.fangsgou.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stub.server.GoodsApi;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class QuanNineActivityTest extends SearchTestCase {
	@Before
	public void noCache() {
		// Cleared each time because one test stores the full goods list here and another stores
		// category 7, and neither may leak into the next test.
		prefs().setNineGoods("");
		prefs().setNineCategory(0);
	}

	private static PullToRefreshListView list(QuanNineActivity activity) {
		return (PullToRefreshListView) activity.findViewById(R.id.quan_goods_listview);
	}

	private static QuanNineActivity startLoaded() throws Exception {
		QuanNineActivity activity = Robolectric.buildActivity(QuanNineActivity.class).setup().get();
		// 20 rows is one first page here; callers get the activity only once that page is listed.
		waitUntil(() -> rows(list(activity)).getCount() == 20);
		return activity;
	}

	@Test
	public void showsTheNineNineGoodsAndPagesToTheLast() throws Exception {
		QuanNineActivity activity = startLoaded();
		// A null word takes every position-4 entry, that is, the whole unfiltered list that paging
		// must reach.
		List<JSONObject> nine = goods(4, null);
		assertEquals(nine.get(0).getString("title"), goodsAt(list(activity), 0).getTitle());
		// BOTH means a further page can be pulled. After the last page the list falls back to
		// PULL_FROM_START, so no more pull-up is offered.
		assertEquals(PullToRefreshBase.Mode.BOTH, list(activity).getMode());

		pullUp(list(activity));
		waitUntil(() -> rows(list(activity)).getCount() == nine.size());
		assertEquals(nine.get(nine.size() - 1).getString("title"), goodsAt(list(activity), nine.size() - 1).getTitle());
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, list(activity).getMode());
		// The stored nine goods string is parsed as a JSON array and must hold every loaded item,
		// not just the first page.
		assertEquals(nine.size(), new org.json.JSONArray(prefs().getNineGoods()).length());
	}

	@Test
	public void aCategoryTabReloadsThatCategory() throws Exception {
		QuanNineActivity activity = startLoaded();
		TextView food = (TextView) activity.findViewById(R.id.quan_section_shipin_textview);
		// Clicking the food tab must reload the list with only the position-4 entries whose title
		// contains 美食, and must store category 7.
		food.performClick();
		List<JSONObject> foods = goods(4, "美食");
		waitUntil(() -> rows(list(activity)).getCount() == foods.size());
		for (int i = 0; i < foods.size(); i++) {
			assertEquals(foods.get(i).getString("title"), goodsAt(list(activity), i).getTitle());
		}
		assertEquals(7, prefs().getNineCategory());
		// The selected tab is told apart by text colour: colorQuanRight for the clicked tab, and
		// colorDarkGray for the all tab it replaced.
		assertEquals(ContextCompat.getColor(activity, R.color.colorQuanRight), food.getCurrentTextColor());
		assertEquals(ContextCompat.getColor(activity, R.color.colorDarkGray),
				((TextView) activity.findViewById(R.id.quan_section_quanbu_textview)).getCurrentTextColor());
	}

	@Test
	public void aRowOpensTheGoodsAndARestrictedOneAsksALoggedOutUserToLogIn() throws Exception {
		QuanNineActivity activity = startLoaded();
		// The scan runs from 19 down to 0, so restricted ends on the lowest first-page index whose
		// regimentation is "2"; it stays -1 if none is.
		int restricted = -1;
		for (int i = 19; i >= 0; i--) {
			if (goodsAt(list(activity), i).getRegimentation().equals("2")) {
				restricted = i;
			}
		}
		// open is row 0, or row 1 when row 0 is restricted. The test relies on rows 0 and 1 not
		// both being restricted.
		int open = goodsAt(list(activity), 0).getRegimentation().equals("2") ? 1 : 0;
		clickRow(list(activity), open);
		Intent intent = nextStarted(activity);
		assertEquals(GoodsInfoActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(goodsAt(list(activity), open).getId(), ((GoodsInfo) intent.getSerializableExtra("goodsInfo")).getId());
		// The clicked list position also travels as the location extra.
		assertEquals(open, intent.getIntExtra("location", -1));

		clickRow(list(activity), restricted);
		// SearchTestCase logs out before each test, so a restricted row sends the user to
		// LoginActivity instead of the goods.
		assertEquals(LoginActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
	}

	@Test
	public void aTabAnsweredWithAnErrorPageClosesItsDialog() throws Exception {
		QuanNineActivity activity = startLoaded();
		// The error route is installed only after the first load, so only the tab's reload meets
		// the error page.
		StubServer.failWithPage("GET /v3/product/products");
		activity.findViewById(R.id.quan_section_shipin_textview).performClick();
		// The dialog must be showing right after the click, and the wait then requires the failed
		// response to dismiss it.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		waitUntil(() -> !dialog.isShowing());
	}

	@Test
	public void aRowRecycledForGoodsOfNoKnownChannelShowsNoChannelIcon() throws Exception {
		JSONObject none = goodsCopy(2).put("channel", 0);
		// Both the first load and any later request get these two goods, the channel-0 copy first.
		StubServer.route("GET /v3/product/products", request -> StubServer.page(request, new JSONArray().put(none).put(GoodsApi.byId(1))));
		QuanNineActivity activity = Robolectric.buildActivity(QuanNineActivity.class).setup().get();
		assertNull(recycledChannelIcon(list(activity), R.id.goods_item_channel_imageview));
	}
}
