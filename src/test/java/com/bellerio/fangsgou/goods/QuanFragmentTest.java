/*
 * Robolectric tests of QuanFragment, the goods list at catalogue position 2. They check that
 * cached banners, ads and goods show before fresh ones, that banners and ads open a topic or a
 * goods detail, and that the category tabs reload and stay in step. They also cover pull paging, a
 * recreated view, gateway error pages, the visible-range report and row clicks that need a login.
 * Expected rows come from goods(2, category) in the base class. Each test starts logged out with
 * the fragment's caches emptied.
 */
package com.bellerio.fangsgou.goods;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bellerio.banner.HRBanner;
import com.bellerio.fangsgou.Activity.Login.LoginActivity;
import com.bellerio.fangsgou.Activity.Main.ActivityActivity;
import com.bellerio.fangsgou.Activity.Main.GoodsInfoActivity;
import com.bellerio.fangsgou.Activity.Main.SearchActivity;
import com.bellerio.fangsgou.Activity.Main.WebActivity;
import com.bellerio.fangsgou.Fragment.QuanFragment;
import com.bellerio.fangsgou.Model.GoodsInfo;
import com.bellerio.fangsgou.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import stub.server.GoodsApi;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class QuanFragmentTest extends GoodsTestCase {
	/**
	 * Empties the three caches and resets the saved tab, so the fragment's first rows come from
	 * the server. Tests that need a cache fill it after this runs.
	 */
	@Before
	public void noCache() {
		prefs().setQuanGoods("");
		prefs().setQuanBanner("");
		prefs().setQuanAd("");
		prefs().setQuanCategory(0);
	}

	private static PullToRefreshListView list(QuanFragment fragment) {
		return (PullToRefreshListView) fragment.getView().findViewById(R.id.quan_goods_listview);
	}

	/** A header row: 1 the banner, 2 the ads, 3 the category tabs (0 is the library's). */
	private static View header(QuanFragment fragment, int index) {
		ListView listView = list(fragment).getRefreshableView();
		// Header positions come before the goods rows; a null convertView asks the adapter for the
		// header view itself.
		return ((HeaderViewListAdapter) listView.getAdapter()).getView(index, null, listView);
	}

	private static HRBanner banner(QuanFragment fragment) {
		return (HRBanner) header(fragment, 1).findViewById(R.id.quan_head_banner);
	}

	private static QuanFragment startLoaded() throws Exception {
		QuanFragment fragment = host(new QuanFragment());
		// 20 rows is taken as one full first page from the server; later tests rely on it.
		waitUntil(() -> rows(list(fragment)).getCount() == 20);
		return fragment;
	}

	@Test
	public void cachedBannersAdsAndGoodsShowFirstThenFreshOnes() throws Exception {
		// The cache holds one real catalogue item, so a count of 1 can only mean the cache is
		// shown and 20 can only mean the server page is.
		JSONObject cachedGoods = GoodsApi.byId(goods(2, 0).get(7).getInt("id"));
		prefs().setQuanGoods(new JSONArray().put(cachedGoods).toString());
		prefs().setQuanBanner("[{\"id\":90,\"title\":\"昨天的横幅\",\"type\":1,\"url\":\"https://www.shop.example/pages/old.html\"}]");
		prefs().setQuanAd("[{\"id\":91,\"title\":\"昨天的广告\",\"type\":1,\"url\":\"https://www.shop.example/pages/old-ad.html\"}]");
		QuanFragment fragment = host(new QuanFragment());
		// Checked straight after hosting, with no wait, so only cached content can be on screen
		// here.
		assertEquals(1, rows(list(fragment)).getCount());
		assertEquals(cachedGoods.getString("title"), goodsAt(list(fragment), 0).getTitle());
		assertEquals(Arrays.asList("昨天的横幅"), bannerTitles(banner(fragment)));
		header(fragment, 2).findViewById(R.id.quan_ad0_imageview).performClick();
		assertEquals("https://www.shop.example/pages/old-ad.html", nextStarted(fragment.getActivity()).getStringExtra("url"));

		// Once the fresh page arrives, the rows, the three server banners and the ad links all
		// replace the cached ones.
		waitUntil(() -> rows(list(fragment)).getCount() == 20);
		List<JSONObject> expected = goods(2, 0);
		for (int i = 0; i < 20; i++) {
			assertEquals(expected.get(i).getString("title"), goodsAt(list(fragment), i).getTitle());
		}
		assertEquals("新人专享 领券指南", bannerTitles(banner(fragment)).get(0));
		assertEquals(3, bannerTitles(banner(fragment)).size());
		header(fragment, 2).findViewById(R.id.quan_ad0_imageview).performClick();
		Intent web = nextStarted(fragment.getActivity());
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("https://www.shop.example/pages/brand1.html", web.getStringExtra("url"));
		// Builds row 0 with no view to reuse, so the adapter must bind the title itself.
		TextView title = (TextView) rows(list(fragment)).getView(0, null, list(fragment).getRefreshableView()).findViewById(R.id.goods_item_title_textview);
		assertEquals(expected.get(0).getString("title"), title.getText().toString());
	}

	@Test
	public void cachedGoodsShowTheExactSavingAllRowsAndNoStaleChannelIcon() throws Exception {
		// A worked case of the saving text: no qprice gives an empty remark; 32.10 - 22.10 = 10
		// shows as "10" with no decimals; 25.50 - 21.00 = 4.5 shows as "4.5".
		JSONObject plain = goodsCopy(1).put("qprice", "").put("channel", 0);
		JSONObject whole = goodsCopy(2).put("price", "32.10").put("qprice", "22.10");
		JSONObject half = goodsCopy(3).put("price", "25.50").put("qprice", "21.00");
		prefs().setQuanGoods(new JSONArray().put(plain).put(whole).put(half).toString());
		QuanFragment fragment = host(new QuanFragment());
		assertEquals(3, rows(list(fragment)).getCount());
		assertEquals("", goodsAt(list(fragment), 0).getRemark());
		assertEquals("领券减10元", goodsAt(list(fragment), 1).getRemark());
		assertEquals("领券减4.5元", goodsAt(list(fragment), 2).getRemark());
		assertNull(recycledChannelIcon(list(fragment), R.id.goods_item_channel_imageview));
	}

	@Test
	public void bannersAndAdsOpenTheirTopicOrGoods() throws Exception {
		QuanFragment fragment = startLoaded();
		// Banner item 1 is a topic, which opens ActivityActivity directly with its id and title.
		clickBanner(banner(fragment), 1);
		Intent topic = nextStarted(fragment.getActivity());
		assertEquals(ActivityActivity.class.getName(), topic.getComponent().getClassName());
		assertEquals(1, topic.getIntExtra("activityId", 0));
		assertEquals("夏日清凉专场", topic.getStringExtra("title"));

		clickBanner(banner(fragment), 2);
		// A goods banner starts its screen only later, so the test waits before taking the intent;
		// the GoodsInfo it carries must have id 12.
		waitUntil(() -> shadowOf(fragment.getActivity()).peekNextStartedActivity() != null);
		Intent detail = nextStarted(fragment.getActivity());
		assertEquals(GoodsInfoActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("12", ((GoodsInfo) detail.getSerializableExtra("goodsInfo")).getId());

		header(fragment, 2).findViewById(R.id.quan_ad1_imageview).performClick();
		// The ad slots behave like banners: ad1 is topic 2, and ad2 opens goods 7 after the same
		// wait.
		assertEquals(2, nextStarted(fragment.getActivity()).getIntExtra("activityId", 0));
		header(fragment, 2).findViewById(R.id.quan_ad2_imageview).performClick();
		waitUntil(() -> shadowOf(fragment.getActivity()).peekNextStartedActivity() != null);
		assertEquals("7", ((GoodsInfo) nextStarted(fragment.getActivity()).getSerializableExtra("goodsInfo")).getId());
	}

	@Test
	public void aCategoryTabReloadsThatCategoryAndBothTabRowsFollow() throws Exception {
		QuanFragment fragment = startLoaded();
		View tabs = header(fragment, 3);
		// The mother-and-baby tab is category 6. Its rows must follow goods(2, 6), and the choice
		// is saved to prefs.
		tabs.findViewById(R.id.quan_section_muying_textview).performClick();
		List<JSONObject> baby = goods(2, 6);
		waitUntil(() -> rows(list(fragment)).getCount() == baby.size());
		for (int i = 0; i < baby.size(); i++) {
			assertEquals(baby.get(i).getString("title"), goodsAt(list(fragment), i).getTitle());
		}
		assertEquals(6, prefs().getQuanCategory());

		int right = ContextCompat.getColor(fragment.getActivity(), R.color.colorQuanRight);
		int gray = ContextCompat.getColor(fragment.getActivity(), R.color.colorDarkGray);
		// A second, sticky copy of the tab row is the list parent's second child. The chosen tab
		// must take the highlight colour in both copies and the other tabs gray.
		View sticky = ((ViewGroup) list(fragment).getParent()).getChildAt(1);
		assertEquals(R.id.quan_section_layout, sticky.getId());
		assertEquals(right, ((TextView) sticky.findViewById(R.id.quan_section_muying_textview)).getCurrentTextColor());
		assertEquals(right, ((TextView) tabs.findViewById(R.id.quan_section_muying_textview)).getCurrentTextColor());
		assertEquals(gray, ((TextView) tabs.findViewById(R.id.quan_section_quanbu_textview)).getCurrentTextColor());

		// Choosing "all" in the sticky copy must also recolour the header copy and save category
		// 0.
		sticky.findViewById(R.id.quan_section_quanbu_textview).performClick();
		waitUntil(() -> rows(list(fragment)).getCount() == 20);
		assertEquals(right, ((TextView) tabs.findViewById(R.id.quan_section_quanbu_textview)).getCurrentTextColor());
		assertEquals(gray, ((TextView) tabs.findViewById(R.id.quan_section_muying_textview)).getCurrentTextColor());
		assertEquals(0, prefs().getQuanCategory());
	}

	@Test
	public void pullUpAppendsUntilTheLastPageAndPullDownReloads() throws Exception {
		QuanFragment fragment = startLoaded();
		int total = goods(2, 0).size();
		// BOTH means more pages remain. After one pull-up reaches the total, which the test
		// expects to lie on page 2, the mode drops to PULL_FROM_START so no further page is asked
		// for.
		assertEquals(PullToRefreshBase.Mode.BOTH, list(fragment).getMode());
		pullUp(list(fragment));
		waitUntil(() -> rows(list(fragment)).getCount() == total);
		assertEquals(goods(2, 0).get(total - 1).getString("title"), goodsAt(list(fragment), total - 1).getTitle());
		assertEquals(2, goodsAt(list(fragment), total - 1).getPage());
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, list(fragment).getMode());

		// Pulling down reloads the first 20 rows and turns pull-up back on.
		pullDown(list(fragment));
		waitUntil(() -> rows(list(fragment)).getCount() == 20);
		assertEquals(PullToRefreshBase.Mode.BOTH, list(fragment).getMode());
	}

	@Test
	public void aRecreatedViewKeepsItsHeaderRowsAndShowsTheGoodsItLoads() throws Exception {
		QuanFragment fragment = startLoaded();
		// Detaching and reattaching rebuilds the view. An unchanged header count shows the headers
		// are not added twice, and the tab click shows the new list still gets its goods.
		int headers = list(fragment).getRefreshableView().getHeaderViewsCount();
		fragment.getFragmentManager().beginTransaction().detach(fragment).commitNow();
		fragment.getFragmentManager().beginTransaction().attach(fragment).commitNow();
		assertEquals(headers, list(fragment).getRefreshableView().getHeaderViewsCount());
		header(fragment, 3).findViewById(R.id.quan_section_muying_textview).performClick();
		waitUntil(() -> rows(list(fragment)).getCount() == goods(2, 6).size());
	}

	@Test
	public void aGatewayErrorPageEndsTheDialogAndTheLoadGoesOn() throws Exception {
		// Each failing route answers with an error page. The first load must still reach 20 rows,
		// and every loading dialog must close even when its request fails.
		StubServer.failWithPage("GET /v3/banner/banners");
		StubServer.failWithPage("GET /v3/product/detail");
		QuanFragment fragment = startLoaded();
		header(fragment, 2).findViewById(R.id.quan_ad2_imageview).performClick();
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		StubServer.failWithPage("GET /v3/product/products");
		header(fragment, 3).findViewById(R.id.quan_section_muying_textview).performClick();
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void theVisibleRangeIsReportedWhenScrollingStops() throws Exception {
		// The report is kept per member, so a logged-in member is needed to read it back through
		// display(member).
		JSONObject member = loginWithAuth("quan range");
		QuanFragment fragment = startLoaded();
		ListView listView = list(fragment).getRefreshableView();
		listView.setSelection(9);
		shadowOf(Looper.getMainLooper()).idle();
		// List positions count the library header and the three header rows, so subtracting 4
		// gives a goods index. The last index is capped at 19, the last loaded row. For example, a
		// first visible position of 9 reports start_location 5.
		int first = listView.getFirstVisiblePosition() - 4;
		int last = Math.min(listView.getLastVisiblePosition() - 4, 19);
		assertTrue(last > first && first > 0);

		// Calls the idle scroll state directly, which the fragment takes as scrolling having
		// stopped.
		list(fragment).onScrollStateChanged(listView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitUntil(() -> display(member) != null);
		JSONObject report = display(member);
		assertEquals(2, report.getInt("position"));
		assertEquals(0, report.getInt("category"));
		assertEquals(1, report.getInt("start_page"));
		assertEquals(first, report.getInt("start_location"));
		assertEquals(last, report.getInt("end_location"));
	}

	@Test
	public void aRowOpensTheGoodsAndARestrictedOneAsksALoggedOutUserToLogIn() throws Exception {
		QuanFragment fragment = startLoaded();
		// Picks the first row with regimentation "2" and the first other row after row 0. The test
		// assumes the first page holds both kinds.
		int open = -1;
		int restricted = -1;
		for (int i = 0; i < 20; i++) {
			if (goodsAt(list(fragment), i).getRegimentation().equals("2")) {
				restricted = restricted < 0 ? i : restricted;
			} else if (i > 0) {
				open = open < 0 ? i : open;
			}
		}
		clickRow(list(fragment), open);
		Intent intent = nextStarted(fragment.getActivity());
		assertEquals(GoodsInfoActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(goodsAt(list(fragment), open).getId(), ((GoodsInfo) intent.getSerializableExtra("goodsInfo")).getId());
		// The detail intent carries the list position 2, the row's index as location, and the
		// current tab.
		assertEquals(2, intent.getIntExtra("position", 0));
		assertEquals(open, intent.getIntExtra("location", -1));
		assertEquals(0, intent.getIntExtra("category", -1));

		// Logged out, a restricted row opens the login screen; after logging in, the same row
		// opens the detail.
		clickRow(list(fragment), restricted);
		assertEquals(LoginActivity.class.getName(), nextStarted(fragment.getActivity()).getComponent().getClassName());
		loginWithAuth("quan row");
		clickRow(list(fragment), restricted);
		assertEquals(GoodsInfoActivity.class.getName(), nextStarted(fragment.getActivity()).getComponent().getClassName());

		fragment.getView().findViewById(R.id.quan_search_button).performClick();
		assertEquals(SearchActivity.class.getName(), nextStarted(fragment.getActivity()).getComponent().getClassName());
	}
}
