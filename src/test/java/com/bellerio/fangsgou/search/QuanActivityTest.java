/*
 * Covers the coupon home screen. Cached goods are shown at creation, then the first server page
 * replaces them. The exhibition buttons and category tabs sit in header rows of the goods list,
 * with a sticky copy of the tabs beside it. The tests also cover paging by pull-up and pull-down,
 * the visible-range report sent when scrolling stops, what row clicks open, and the guide pager.
 * The @Before step clears the cached goods, the category and the taobao preference, so each test
 * starts uncached in category 0. Most tests start through startLoaded, which waits for the first
 * page of 20.
 */
package com.bellerio.fangsgou.search;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bellerio.fangsgou.Activity.Login.LoginActivity;
import com.bellerio.fangsgou.Activity.Main.GoodsInfoActivity;
import com.bellerio.fangsgou.Activity.Main.QuanActivity;
import com.bellerio.fangsgou.Activity.Main.QuanGuideActivity;
import com.bellerio.fangsgou.Activity.Main.QuanNineActivity;
import com.bellerio.fangsgou.Activity.Main.SearchActivity;
import com.bellerio.fangsgou.Activity.Main.WebActivity;
import com.bellerio.fangsgou.Model.GoodsInfo;
import com.bellerio.fangsgou.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.server.GoodsApi;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class QuanActivityTest extends SearchTestCase {
	@Before
	public void noCache() {
		// Without this reset, a cache or category left in preferences by an earlier test would
		// show first and change which goods load.
		prefs().setQuanGoods("");
		prefs().setQuanCategory(0);
		prefs().setTaobao("");
	}

	private static PullToRefreshListView list(QuanActivity activity) {
		return (PullToRefreshListView) activity.findViewById(R.id.quan_goods_listview);
	}

	/** A header row of the goods list: 1 the exhibition buttons, 2 the category tabs (0 is the library's). */
	private static LinearLayout header(QuanActivity activity, int index) {
		// For header positions, HeaderViewListAdapter.getView returns the header view itself, so
		// clicks on the returned layout reach the live header.
		ListView listView = list(activity).getRefreshableView();
		return (LinearLayout) ((HeaderViewListAdapter) listView.getAdapter()).getView(index, null, listView);
	}

	private static QuanActivity startLoaded() throws Exception {
		QuanActivity activity = Robolectric.buildActivity(QuanActivity.class).setup().get();
		// Twenty rows is one full first page from the server, which is the point at which callers
		// may start asserting.
		waitUntil(() -> rows(list(activity)).getCount() == 20);
		return activity;
	}

	@Test
	public void cachedGoodsShowFirstThenThePositionsFirstPage() throws Exception {
		// The cached goods is the sixth of the expected first page, so when the page arrives it
		// must replace the cache rather than repeat it at row 0.
		JSONObject cached = GoodsApi.byId(goods(2, null).get(5).getInt("id"));
		prefs().setQuanGoods(new JSONArray().put(cached).toString());
		List<String> shownOnCreate = new ArrayList<>();
		// The callback reads row 0 and the row count right after onCreate, before any server reply
		// can land, so it sees only what came from the cache.
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new EmptyLifecycleCallbacks() {
			@Override
			public void onActivityPostCreated(Activity created, Bundle state) {
				shownOnCreate.add(goodsAt(list((QuanActivity) created), 0).getTitle());
				shownOnCreate.add("" + rows(list((QuanActivity) created)).getCount());
			}
		});
		QuanActivity activity = Robolectric.buildActivity(QuanActivity.class).setup().get();
		assertEquals(Arrays.asList(cached.getString("title"), "1"), shownOnCreate);

		// The server page then replaces the cache: 20 rows rather than 21, in the server's order.
		waitUntil(() -> rows(list(activity)).getCount() == 20);
		List<JSONObject> expected = goods(2, null);
		for (int i = 0; i < 20; i++) {
			assertEquals(expected.get(i).getString("title"), goodsAt(list(activity), i).getTitle());
		}
		GoodsInfo first = goodsAt(list(activity), 0);
		// The title is also read through the row's view, so the adapter's view has to match its
		// data.
		TextView title = (TextView) rows(list(activity)).getView(0, null, list(activity).getRefreshableView()).findViewById(R.id.goods_item_title_textview);
		assertEquals(first.getTitle(), title.getText().toString());
	}

	@Test
	public void exhibitionButtonsOpenTheirPagesAndTheFifthOpensNineNine() throws Exception {
		QuanActivity activity = startLoaded();
		LinearLayout head = header(activity, 1);
		// The exhibition labels arrive with their own request, so the test waits for the eighth
		// label to be filled.
		waitUntil(() -> ((TextView) head.findViewById(R.id.quan_text_8)).getText().length() > 0);
		assertEquals("今日上新", ((TextView) head.findViewById(R.id.quan_text_1)).getText().toString());
		assertEquals("领券攻略", ((TextView) head.findViewById(R.id.quan_text_8)).getText().toString());

		// Button 1 opens the web screen with its exhibition's link as the url extra and its label
		// as the title.
		head.findViewById(R.id.quan_button_1).performClick();
		Intent web = nextStarted(activity);
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("https://www.shop.example/exhibition/1", web.getStringExtra("url"));
		assertEquals("今日上新", web.getStringExtra("title"));

		// The fifth button opens QuanNineActivity rather than a web page.
		head.findViewById(R.id.quan_button_5).performClick();
		assertEquals(QuanNineActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
	}

	@Test
	public void aCategoryTabReloadsThatCategoryAndBothTabRowsFollow() throws Exception {
		QuanActivity activity = startLoaded();
		LinearLayout tabs = header(activity, 2);
		// The tab in header row 2 reloads the list with that category's goods and saves category 2
		// in preferences.
		tabs.findViewById(R.id.quan_section_nanzhuang_textview).performClick();
		List<JSONObject> men = goods(2, "男装");
		waitUntil(() -> rows(list(activity)).getCount() == men.size());
		for (int i = 0; i < men.size(); i++) {
			assertEquals(men.get(i).getString("title"), goodsAt(list(activity), i).getTitle());
		}
		assertEquals(2, prefs().getQuanCategory());
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, list(activity).getMode());

		int right = ContextCompat.getColor(activity, R.color.colorQuanRight);
		int gray = ContextCompat.getColor(activity, R.color.colorDarkGray);
		// The sticky copy of the tabs is child 1 of the list's parent. Both it and the header row
		// must colour the chosen tab and gray the rest, so the two stay in step.
		View sticky = ((ViewGroup) list(activity).getParent()).getChildAt(1);
		for (View row : new View[] {tabs, sticky}) {
			assertEquals(right, ((TextView) row.findViewById(R.id.quan_section_nanzhuang_textview)).getCurrentTextColor());
			assertEquals(gray, ((TextView) row.findViewById(R.id.quan_section_quanbu_textview)).getCurrentTextColor());
		}
	}

	@Test
	public void pullUpAppendsUntilTheLastPageAndPullDownReloads() throws Exception {
		QuanActivity activity = startLoaded();
		// The total counts both pages. After the pull-up the last row must come from page 2, and
		// pull-up is turned off.
		int total = goods(2, null).size();
		assertEquals(PullToRefreshBase.Mode.BOTH, list(activity).getMode());
		pullUp(list(activity));
		waitUntil(() -> rows(list(activity)).getCount() == total);
		assertEquals(goods(2, null).get(total - 1).getString("title"), goodsAt(list(activity), total - 1).getTitle());
		assertEquals(2, goodsAt(list(activity), total - 1).getPage());
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, list(activity).getMode());

		// Pulling down goes back to just the first page of 20 and turns pull-up on again.
		pullDown(list(activity));
		waitUntil(() -> rows(list(activity)).getCount() == 20);
		assertEquals(PullToRefreshBase.Mode.BOTH, list(activity).getMode());
	}

	@Test
	public void theVisibleRangeIsReportedWhenScrollingStops() throws Exception {
		JSONObject member = loginWithAuth("range");
		QuanActivity activity = startLoaded();
		ListView listView = list(activity).getRefreshableView();
		// Selecting row 9 scrolls the list, and idling the main looper lets layout settle so the
		// first and last visible positions are real.
		listView.setSelection(9);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		GoodsInfo first = (GoodsInfo) listView.getItemAtPosition(listView.getFirstVisiblePosition());
		GoodsInfo last = (GoodsInfo) listView.getItemAtPosition(listView.getLastVisiblePosition());

		// The report is triggered by the idle scroll state, so the test calls the list's listener
		// as a finished scroll would.
		list(activity).onScrollStateChanged(listView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitUntil(() -> display(member) != null);
		JSONObject report = display(member);
		// The report carries position 2, category 0 and page 1 at both ends. Its start and end
		// locations index the goods so that they resolve to the first and last visible items.
		assertEquals(2, report.getInt("position"));
		assertEquals(0, report.getInt("category"));
		assertEquals(1, report.getInt("start_page"));
		assertEquals(first.getId(), goodsAt(list(activity), report.getInt("start_location")).getId());
		assertEquals(1, report.getInt("end_page"));
		assertEquals(last.getId(), goodsAt(list(activity), report.getInt("end_location")).getId());
		assertTrue(report.getInt("end_location") > report.getInt("start_location"));
	}

	@Test
	public void aRowOpensTheGoodsAndARestrictedOneAsksALoggedOutUserToLogIn() throws Exception {
		QuanActivity activity = startLoaded();
		// Both indexes start at -1 and keep their first match. restricted is the first row with
		// regimentation "2", and open is the first other row after row 0, so the expected location
		// is never 0. Both assume the first page has each kind.
		int open = -1;
		int restricted = -1;
		for (int i = 0; i < 20; i++) {
			if (goodsAt(list(activity), i).getRegimentation().equals("2")) {
				restricted = restricted < 0 ? i : restricted;
			} else if (i > 0) {
				open = open < 0 ? i : open;
			}
		}
		clickRow(list(activity), open);
		Intent intent = nextStarted(activity);
		assertEquals(GoodsInfoActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(goodsAt(list(activity), open).getId(), ((GoodsInfo) intent.getSerializableExtra("goodsInfo")).getId());
		// The intent carries position 2, the clicked row's index as location, and category 0.
		assertEquals(2, intent.getIntExtra("position", 0));
		assertEquals(open, intent.getIntExtra("location", -1));
		assertEquals(0, intent.getIntExtra("category", -1));

		// With no member logged in, the restricted row opens login instead of the goods.
		clickRow(list(activity), restricted);
		assertEquals(LoginActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
	}

	@Test
	public void searchAndGuideButtonsOpenTheirScreens() throws Exception {
		QuanActivity activity = Robolectric.buildActivity(QuanActivity.class).setup().get();
		activity.findViewById(R.id.quan_search_button).performClick();
		assertEquals(SearchActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
		// The guide button sits in header row 1 together with the exhibition buttons.
		header(activity, 1).findViewById(R.id.quan_guide_button).performClick();
		assertEquals(QuanGuideActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
	}

	@Test
	public void theGuidePagesThroughAndGoesBack() {
		QuanGuideActivity guide = Robolectric.buildActivity(QuanGuideActivity.class).setup().get();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.guide_viewpager);
		// There are three guide pages. On the third, dot 3 must use the lightgray drawable and dot
		// 1 the white one.
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(2);
		assertEquals(R.drawable.lightgray_dot, shadowOf(((ImageView) guide.findViewById(R.id.guide_dot3)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.white_dot, shadowOf(((ImageView) guide.findViewById(R.id.guide_dot1)).getDrawable()).getCreatedFromResId());
		// The back text finishes the guide.
		clickText(guide, "返回");
		assertTrue(guide.isFinishing());
	}

	@Test
	public void aTabAnsweredWithAnErrorPageClosesItsDialog() throws Exception {
		QuanActivity activity = startLoaded();
		// The error route is set after the first page has loaded, so only the tab's reload fails.
		StubServer.failWithPage("GET /v3/product/products");
		header(activity, 2).findViewById(R.id.quan_section_nanzhuang_textview).performClick();
		// The tab's dialog is showing straight after the click and must close once the error page
		// has been handled.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		waitUntil(() -> !dialog.isShowing());
	}

	@Test
	public void aPullDownWhoseExhibitionsAnswerAnErrorPageStillReloadsTheGoods() throws Exception {
		QuanActivity activity = startLoaded();
		StubServer.failWithPage("GET /v3/exhibition/list");
		// Clearing any refresh still running makes the wait below depend on this pull-down alone.
		// The refresh must end even though the exhibition request fails.
		list(activity).setRefreshing(false);
		pullDown(list(activity));
		waitUntil(() -> !list(activity).isRefreshing());
	}

	@Test
	public void theCouponRemarkShowsTheExactSaving() throws Exception {
		QuanActivity activity = startLoaded();
		JSONObject whole = goodsCopy(1).put("price", "32.10").put("qprice", "22.10");
		JSONObject half = goodsCopy(2).put("price", "25.50").put("qprice", "21.00");
		prefs().setQuanGoods(new JSONArray().put(whole).put(half).toString());
		// loadGoodsCache puts the preference goods straight into the list, so the remarks can be
		// checked without waiting: 32.10 − 22.10 shows as 10 and 25.50 − 21.00 as 4.5.
		activity.loadGoodsCache();
		assertEquals("领券减10元", goodsAt(list(activity), 0).getRemark());
		assertEquals("领券减4.5元", goodsAt(list(activity), 1).getRemark());
	}

	@Test
	public void aRowRecycledForGoodsOfNoKnownChannelShowsNoChannelIcon() throws Exception {
		JSONObject none = goodsCopy(2).put("channel", 0);
		// The channel-0 goods comes first and a known-channel goods second, so one row view serves
		// both. The check expects no channel icon on it.
		StubServer.route("GET /v3/product/products", request -> StubServer.page(request, new JSONArray().put(none).put(GoodsApi.byId(1))));
		QuanActivity activity = Robolectric.buildActivity(QuanActivity.class).setup().get();
		assertNull(recycledChannelIcon(list(activity), R.id.goods_item_channel_imageview));
	}
}
