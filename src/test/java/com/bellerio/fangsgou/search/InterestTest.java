/*
 * Tests the favourites and browse-history screens over the member's interest lists kept by the
 * server, one list per type. Each test logs a member in with loginWithAuth and seeds the lists
 * through add() before building the activity. It then waits for rows and checks order, paging,
 * what a click opens, coupon remarks and the empty warning. Both screens share the goods row
 * layout, so the remark and channel-icon checks run against each screen in turn.
 */
package com.bellerio.fangsgou.search;

import android.app.Activity;
import android.content.Intent;

import com.bellerio.fangsgou.Activity.Main.GoodsInfoActivity;
import com.bellerio.fangsgou.Activity.My.FavorActivity;
import com.bellerio.fangsgou.Activity.My.HistoryActivity;
import com.bellerio.fangsgou.Model.GoodsInfo;
import com.bellerio.fangsgou.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.server.GoodsApi;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Favourites (interest type 1) and browse history (type 2), both started directly. */
public class InterestTest extends SearchTestCase {
	/** Puts goods into a member's interest list as the stand-in keeps them: newest first, each with its own interest id. */
	private static void interests(JSONObject member, int type, int count) throws Exception {
		for (int id = 1; id <= count; id++) {
			// The interest id combines type and id, so type 2 with goods 3 gives 2003, and the two
			// lists never clash while count stays below 1000.
			add(member, "interest/" + type, goodsCopy(id).put("interest_id", 1000 * type + id));
		}
	}

	/** The coupon remarks of the list's rows once it shows three. */
	private static List<String> remarks(PullToRefreshListView list) throws Exception {
		// The helper is fixed at three rows, matching the tests that seed exactly three goods per
		// list.
		waitUntil(() -> rows(list).getCount() == 3);
		List<String> remarks = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			remarks.add(goodsAt(list, i).getRemark());
		}
		return remarks;
	}

	@Test
	public void favouritesShowNewestFirstPageToTheLastAndOpenTheGoods() throws Exception {
		JSONObject member = loginWithAuth("favor");
		// With 25 favourites the first page holds 20, newest first, so row 0 is goods 25.
		interests(member, 1, 25);
		FavorActivity activity = Robolectric.buildActivity(FavorActivity.class).setup().get();
		PullToRefreshListView list = (PullToRefreshListView) activity.findViewById(R.id.favor_listview);
		waitUntil(() -> rows(list).getCount() == 20);
		assertEquals(GoodsApi.byId(25).getString("title"), goodsAt(list, 0).getTitle());
		assertFalse(shown(activity.findViewById(R.id.favor_warn_layout)));

		// The pull-up brings in the last 5, after which row 24 is goods 1, the oldest, and pull-up
		// is switched off.
		pullUp(list);
		waitUntil(() -> rows(list).getCount() == 25);
		assertEquals(GoodsApi.byId(1).getString("title"), goodsAt(list, 24).getTitle());
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, list.getMode());

		clickRow(list, 24);
		Intent intent = nextStarted(activity);
		assertEquals(GoodsInfoActivity.class.getName(), intent.getComponent().getClassName());
		// The goods id travels in the goodsInfo extra as the string "1".
		assertEquals("1", ((GoodsInfo) intent.getSerializableExtra("goodsInfo")).getId());
	}

	@Test
	public void historyShowsTheBrowsedGoodsOnly() throws Exception {
		JSONObject member = loginWithAuth("history");
		interests(member, 1, 2);
		// Two favourites and three history entries are seeded. The history screen must list only
		// the three of type 2, newest first with goods 3 on top, and with no further page pull-up
		// is off.
		interests(member, 2, 3);
		HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		PullToRefreshListView list = (PullToRefreshListView) activity.findViewById(R.id.history_listview);
		waitUntil(() -> rows(list).getCount() == 3);
		assertEquals(GoodsApi.byId(3).getString("title"), goodsAt(list, 0).getTitle());
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, list.getMode());

		clickRow(list, 0);
		assertEquals("3", ((GoodsInfo) nextStarted(activity).getSerializableExtra("goodsInfo")).getId());
	}

	@Test
	public void aGatewayErrorPageClosesTheDialogAndShowsTheEmptyWarning() throws Exception {
		loginWithAuth("gateway");
		// A single error route covers both screens because they read the same interest endpoint.
		// Each screen must close its dialog and show its warning.
		StubServer.failWithPage("GET /v3/interest/interest");
		FavorActivity favor = Robolectric.buildActivity(FavorActivity.class).setup().get();
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(shown(favor.findViewById(R.id.favor_warn_layout)));
		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		// The latest dialog now belongs to the history screen's own load, so this wait is for that
		// screen and not the one above.
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(shown(history.findViewById(R.id.history_warn_layout)));
	}

	@Test
	public void aRowRecycledForGoodsOfNoKnownChannelShowsNoChannelIcon() throws Exception {
		JSONObject member = loginWithAuth("channel");
		for (int type = 1; type <= 2; type++) {
			// The same pair is seeded into both lists, so each screen's row reuse is checked
			// against identical data.
			add(member, "interest/" + type, GoodsApi.byId(1));
			add(member, "interest/" + type, goodsCopy(2).put("channel", 0));
		}
		Activity favor = Robolectric.buildActivity(FavorActivity.class).setup().get();
		assertNull(recycledChannelIcon((PullToRefreshListView) favor.findViewById(R.id.favor_listview), R.id.goods_item_channel_imageview));
		Activity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		assertNull(recycledChannelIcon((PullToRefreshListView) history.findViewById(R.id.history_listview), R.id.goods_item_channel_imageview));
	}

	@Test
	public void theCouponSavingIsExactAndAGoodsWithoutACouponPriceIsListedWithTheRest() throws Exception {
		JSONObject member = loginWithAuth("saving");
		for (int type = 1; type <= 2; type++) {
			// The seeded order is the 4.5 saving, then the 10 saving, then no coupon price. Shown
			// newest first, the expected remarks come out in reverse.
			add(member, "interest/" + type, goodsCopy(1).put("price", "25.50").put("qprice", "21.00"));
			add(member, "interest/" + type, goodsCopy(2).put("price", "32.10").put("qprice", "22.10"));
			add(member, "interest/" + type, goodsCopy(3).put("qprice", ""));
		}
		// The expected strings require exact savings: 25.50 − 21.00 must print as 4.5 and 32.10 −
		// 22.10 as 10, with no floating-point residue.
		List<String> expected = Arrays.asList("", "领券减10元", "领券减4.5元");
		Activity favor = Robolectric.buildActivity(FavorActivity.class).setup().get();
		assertEquals(expected, remarks((PullToRefreshListView) favor.findViewById(R.id.favor_listview)));
		Activity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		assertEquals(expected, remarks((PullToRefreshListView) history.findViewById(R.id.history_listview)));
	}

	@Test
	public void aLoggedOutUserSeesTheEmptyWarning() throws Exception {
		// No member is logged in, so no rows load and the warning layout must appear.
		HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		waitUntil(() -> shown(activity.findViewById(R.id.history_warn_layout)));
		assertEquals(0, rows((PullToRefreshListView) activity.findViewById(R.id.history_listview)).getCount());
	}
}
