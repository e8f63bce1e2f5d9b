/*
 * Tests FanliFragment, a home grid with three header rows (banner, ad images and category tabs)
 * above two columns of goods. The @Before step empties the cached goods, banner, ads and category
 * in prefs, so a test starts from the network unless it writes a cache first. header walks the
 * grid adapter and counts only View items, so it returns the banner, ads or tabs row by index.
 * startLoaded hosts the fragment and waits for the first 20 goods. Tests then drive pulls, tab
 * clicks, scroll state and cell clicks, and read back intents, prefs and server reports.
 */
package com.bellerio.fangsgou.goods;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bellerio.banner.HRBanner;
import com.bellerio.fangsgou.Activity.Login.LoginActivity;
import com.bellerio.fangsgou.Activity.Main.ActivityActivity;
import com.bellerio.fangsgou.Activity.Main.GoodsInfoActivity;
import com.bellerio.fangsgou.Activity.Main.SearchActivity;
import com.bellerio.fangsgou.Activity.Main.WebActivity;
import com.bellerio.fangsgou.Fragment.FanliFragment;
import com.bellerio.fangsgou.Model.GoodsInfo;
import com.bellerio.fangsgou.R;
import com.handmark.pulltorefresh.library.HeaderGridView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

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

public class FanliFragmentTest extends GoodsTestCase {
	@Before
	public void noCache() {
		// Reset before every test so that no earlier test's cache is shown first.
		prefs().setFanliGoods("");
		prefs().setFanliBanner("");
		prefs().setFanliAd("");
		prefs().setFanliCategory(0);
	}

	private static PullToRefreshGridView grid(FanliFragment fragment) {
		return (PullToRefreshGridView) fragment.getView().findViewById(R.id.fanli_goods_gridview);
	}

	/** A header row of the grid: 0 the banner, 1 the ads, 2 the category tabs. */
	private static View header(FanliFragment fragment, int row) {
		// Header rows come through the adapter as View items and goods rows do not, so the row-th
		// View item is the wanted header. The loop has no bound of its own, so row must name a
		// header that exists, 0 to 2 here.
		ListAdapter cells = grid(fragment).getRefreshableView().getAdapter();
		for (int i = 0; ; i++) {
			if (cells.getItem(i) instanceof View && row-- == 0) {
				return (View) cells.getItem(i);
			}
		}
	}

	private static HRBanner banner(FanliFragment fragment) {
		return (HRBanner) header(fragment, 0).findViewById(R.id.fanli_head_banner);
	}

	private static FanliFragment startLoaded() throws Exception {
		FanliFragment fragment = host(new FanliFragment());
		waitUntil(() -> rows(grid(fragment)).getCount() == 20);
		return fragment;
	}

	@Test
	public void cachedHeaderRowsAndGoodsShowFirstThenFreshOnes() throws Exception {
		// The cache holds a single goods taken from goods(3, 0), so the fresh load can be told
		// apart from it by the count.
		JSONObject cachedGoods = GoodsApi.byId(goods(3, 0).get(4).getInt("id"));
		prefs().setFanliGoods(new JSONArray().put(cachedGoods).toString());
		prefs().setFanliBanner("[{\"id\":90,\"title\":\"昨天的横幅\",\"type\":1,\"url\":\"https://www.shop.example/pages/old.html\"}]");
		prefs().setFanliAd("[{\"id\":91,\"title\":\"昨天的广告\",\"type\":1,\"url\":\"https://www.shop.example/pages/old-ad.html\"}]");
		FanliFragment fragment = host(new FanliFragment());
		HeaderGridView gridView = grid(fragment).getRefreshableView();
		// Before the network answers, the grid already shows the three header rows, the single
		// cached goods and the cached banner. The cached ad opens its cached URL.
		assertEquals(3, gridView.getHeaderViewCount());
		assertEquals(1, rows(grid(fragment)).getCount());
		assertEquals(cachedGoods.getString("title"), goodsAt(grid(fragment), 0).getTitle());
		assertEquals(Arrays.asList("昨天的横幅"), bannerTitles(banner(fragment)));
		header(fragment, 1).findViewById(R.id.fanli_ad0_imageview).performClick();
		assertEquals("https://www.shop.example/pages/old-ad.html", nextStarted(fragment.getActivity()).getStringExtra("url"));

		waitUntil(() -> rows(grid(fragment)).getCount() == 20);
		assertEquals(2, gridView.getNumColumns());
		// The adapter counts 26 positions: each of the three headers fills a full row of two
		// columns, adding 6, plus the 20 goods.
		assertEquals(6 + 20, gridView.getAdapter().getCount());
		List<JSONObject> expected = goods(3, 0);
		for (int i = 0; i < 20; i++) {
			assertEquals(expected.get(i).getString("title"), goodsAt(grid(fragment), i).getTitle());
		}
		View cell = rows(grid(fragment)).getView(0, null, gridView);
		assertEquals("返利", ((TextView) cell.findViewById(R.id.goods_item_type_textview)).getText().toString());
		// The first cell shows the type label and the goods' fprice behind a yuan sign.
		assertEquals("￥" + expected.get(0).getString("fprice"), ((TextView) cell.findViewById(R.id.goods_item_qprice_textview)).getText().toString());
		// Fresh banners replace the cached one: three of them, led by the new guide title.
		assertEquals("新人专享 领券指南", bannerTitles(banner(fragment)).get(0));
		assertEquals(3, bannerTitles(banner(fragment)).size());
		header(fragment, 1).findViewById(R.id.fanli_ad0_imageview).performClick();
		Intent web = nextStarted(fragment.getActivity());
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("https://www.shop.example/pages/brand4.html", web.getStringExtra("url"));
	}

	@Test
	public void cachedGoodsShowTheExactSavingAllCellsAndNoStaleChannelIcon() throws Exception {
		// The remark is built from price minus qprice. 32.10 − 22.10 gives 领券减10元 with no
		// decimals, 25.50 − 21.00 gives 领券减4.5元, and an empty qprice gives an empty remark.
		JSONObject plain = goodsCopy(1).put("qprice", "").put("channel", 0);
		JSONObject whole = goodsCopy(2).put("price", "32.10").put("qprice", "22.10");
		JSONObject half = goodsCopy(3).put("price", "25.50").put("qprice", "21.00");
		prefs().setFanliGoods(new JSONArray().put(plain).put(whole).put(half).toString());
		FanliFragment fragment = host(new FanliFragment());
		assertEquals(3, rows(grid(fragment)).getCount());
		assertEquals("", goodsAt(grid(fragment), 0).getRemark());
		assertEquals("领券减10元", goodsAt(grid(fragment), 1).getRemark());
		assertEquals("领券减4.5元", goodsAt(grid(fragment), 2).getRemark());
		// The channel-0 goods shares a recycled cell with others, so its channel icon must be
		// cleared to no drawable.
		assertNull(recycledChannelIcon(grid(fragment), R.id.goods_item_channel_imageview));
	}

	@Test
	public void bannersAndAdsOpenTheirPageTopicOrGoodsAndRestrictedGoodsAskForLogin() throws Exception {
		FanliFragment fragment = startLoaded();
		// Banner 0 opens a web page, banner 1 opens topic 1, and banner 2 opens a goods. The goods
		// banner starts its screen only after an asynchronous step, so the test waits for it. It
		// goes to login while logged out, and to goods 45 after loginWithAuth.
		clickBanner(banner(fragment), 0);
		assertEquals("https://www.shop.example/pages/guide4.html", nextStarted(fragment.getActivity()).getStringExtra("url"));
		clickBanner(banner(fragment), 1);
		Intent topic = nextStarted(fragment.getActivity());
		assertEquals(ActivityActivity.class.getName(), topic.getComponent().getClassName());
		assertEquals(1, topic.getIntExtra("activityId", 0));
		clickBanner(banner(fragment), 2);
		waitUntil(() -> shadowOf(fragment.getActivity()).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(), nextStarted(fragment.getActivity()).getComponent().getClassName());
		loginWithAuth("fanli banner");
		clickBanner(banner(fragment), 2);
		waitUntil(() -> shadowOf(fragment.getActivity()).peekNextStartedActivity() != null);
		Intent detail = nextStarted(fragment.getActivity());
		assertEquals(GoodsInfoActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("45", ((GoodsInfo) detail.getSerializableExtra("goodsInfo")).getId());

		// Ad 1 opens topic 2 directly. Ad 2, like the goods banner, starts goods 38 only after an
		// asynchronous step.
		header(fragment, 1).findViewById(R.id.fanli_ad1_imageview).performClick();
		assertEquals(2, nextStarted(fragment.getActivity()).getIntExtra("activityId", 0));
		header(fragment, 1).findViewById(R.id.fanli_ad2_imageview).performClick();
		waitUntil(() -> shadowOf(fragment.getActivity()).peekNextStartedActivity() != null);
		assertEquals("38", ((GoodsInfo) nextStarted(fragment.getActivity()).getSerializableExtra("goodsInfo")).getId());
	}

	@Test
	public void aCategoryTabReloadsThatCategoryAndBothTabRowsFollow() throws Exception {
		FanliFragment fragment = startLoaded();
		View tabs = header(fragment, 2);
		tabs.findViewById(R.id.fanli_section_shumadianqi_textview).performClick();
		List<JSONObject> digital = goods(3, 9);
		// The digital tab reloads with category 9's goods and stores 9 as the cached category.
		// Since no further page follows, only pull-down remains.
		waitUntil(() -> rows(grid(fragment)).getCount() == digital.size());
		for (int i = 0; i < digital.size(); i++) {
			assertEquals(digital.get(i).getString("title"), goodsAt(grid(fragment), i).getTitle());
		}
		assertEquals(9, prefs().getFanliCategory());
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, grid(fragment).getMode());

		int right = ContextCompat.getColor(fragment.getActivity(), R.color.colorQuanRight);
		int gray = ContextCompat.getColor(fragment.getActivity(), R.color.colorDarkGray);
		// The grid's parent holds a second copy of the tabs at child 1. Both copies colour the
		// chosen tab colorQuanRight and the other tabs colorDarkGray.
		View sticky = ((ViewGroup) grid(fragment).getParent()).getChildAt(1);
		assertEquals(R.id.fanli_section_layout, sticky.getId());
		assertEquals(right, ((TextView) sticky.findViewById(R.id.fanli_section_shumadianqi_textview)).getCurrentTextColor());
		assertEquals(right, ((TextView) tabs.findViewById(R.id.fanli_section_shumadianqi_textview)).getCurrentTextColor());
		assertEquals(gray, ((TextView) tabs.findViewById(R.id.fanli_section_quanbu_textview)).getCurrentTextColor());

		// A click on the all tab in the second copy also recolours the header copy and stores
		// category 0.
		sticky.findViewById(R.id.fanli_section_quanbu_textview).performClick();
		waitUntil(() -> rows(grid(fragment)).getCount() == 20);
		assertEquals(right, ((TextView) tabs.findViewById(R.id.fanli_section_quanbu_textview)).getCurrentTextColor());
		assertEquals(0, prefs().getFanliCategory());
	}

	@Test
	public void pullUpAppendsUntilTheLastPageAndPullDownReloads() throws Exception {
		FanliFragment fragment = startLoaded();
		int total = goods(3, 0).size();
		assertEquals(PullToRefreshBase.Mode.BOTH, grid(fragment).getMode());
		// Pulling up appends pages until every goods of the list is shown. The mode then drops to
		// PULL_FROM_START, and pulling down restores the first 20 goods and Mode.BOTH.
		pullUp(grid(fragment));
		waitUntil(() -> rows(grid(fragment)).getCount() == total);
		assertEquals(goods(3, 0).get(total - 1).getString("title"), goodsAt(grid(fragment), total - 1).getTitle());
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, grid(fragment).getMode());

		pullDown(grid(fragment));
		waitUntil(() -> rows(grid(fragment)).getCount() == 20);
		assertEquals(PullToRefreshBase.Mode.BOTH, grid(fragment).getMode());
	}

	@Test
	public void aRecreatedViewKeepsItsHeaderRowsAndShowsTheGoodsItLoads() throws Exception {
		FanliFragment fragment = startLoaded();
		// Detaching and re-attaching rebuilds the fragment's view. The three header rows must not
		// be added twice, and the new grid must still receive the goods that later loads bring in.
		fragment.getFragmentManager().beginTransaction().detach(fragment).commitNow();
		fragment.getFragmentManager().beginTransaction().attach(fragment).commitNow();
		assertEquals(3, grid(fragment).getRefreshableView().getHeaderViewCount());
		header(fragment, 2).findViewById(R.id.fanli_section_shumadianqi_textview).performClick();
		waitUntil(() -> rows(grid(fragment)).getCount() == goods(3, 9).size());
	}

	@Test
	public void aGatewayErrorPageEndsTheDialogAndTheLoadGoesOn() throws Exception {
		// With banners and product detail answering error pages, the first load still completes.
		// The ad 2 click must close its dialog after its failed request, and so must a tab click
		// once the product listing fails too.
		StubServer.failWithPage("GET /v3/banner/banners");
		StubServer.failWithPage("GET /v3/product/detail");
		FanliFragment fragment = startLoaded();
		header(fragment, 1).findViewById(R.id.fanli_ad2_imageview).performClick();
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		StubServer.failWithPage("GET /v3/product/products");
		header(fragment, 2).findViewById(R.id.fanli_section_shumadianqi_textview).performClick();
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void theVisibleRangeIsReportedWhenScrollingStops() throws Exception {
		JSONObject member = loginWithAuth("fanli range");
		FanliFragment fragment = startLoaded();
		HeaderGridView gridView = grid(fragment).getRefreshableView();
		gridView.setSelection(16);
		shadowOf(Looper.getMainLooper()).idle();
		// Subtracting 6, the positions held by the three two-slot header rows, turns adapter
		// positions into goods indexes; for example, first visible position 14 gives goods index
		// 8. last is capped at 19, the last of the 20 loaded goods.
		int first = gridView.getFirstVisiblePosition() - 6;
		int last = Math.min(gridView.getLastVisiblePosition() - 6, 19);
		assertTrue(last > first && first > 0);

		// Reaching SCROLL_STATE_IDLE sends the range, which the server stores for the member with
		// position 3 and those start and end indexes.
		grid(fragment).onScrollStateChanged(gridView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitUntil(() -> display(member) != null);
		JSONObject report = display(member);
		assertEquals(3, report.getInt("position"));
		assertEquals(first, report.getInt("start_location"));
		assertEquals(last, report.getInt("end_location"));
	}

	@Test
	public void aCellOpensTheGoodsAndARestrictedOneAsksALoggedOutUserToLogIn() throws Exception {
		FanliFragment fragment = startLoaded();
		int open = -1;
		int restricted = -1;
		// restricted takes the first cell whose regimentation is "2", and open takes the first
		// other cell after index 0. Both must occur within the first 20 goods.
		for (int i = 0; i < 20; i++) {
			if (goodsAt(grid(fragment), i).getRegimentation().equals("2")) {
				restricted = restricted < 0 ? i : restricted;
			} else if (i > 0) {
				open = open < 0 ? i : open;
			}
		}
		clickRow(grid(fragment), open);
		Intent intent = nextStarted(fragment.getActivity());
		assertEquals(GoodsInfoActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(goodsAt(grid(fragment), open).getId(), ((GoodsInfo) intent.getSerializableExtra("goodsInfo")).getId());
		// The detail intent also carries position 3, the cell index as location, and the current
		// category 0.
		assertEquals(3, intent.getIntExtra("position", 0));
		assertEquals(open, intent.getIntExtra("location", -1));
		assertEquals(0, intent.getIntExtra("category", -1));

		clickRow(grid(fragment), restricted);
		assertEquals(LoginActivity.class.getName(), nextStarted(fragment.getActivity()).getComponent().getClassName());

		// The search button starts SearchActivity.
		fragment.getView().findViewById(R.id.fanli_search_button).performClick();
		assertEquals(SearchActivity.class.getName(), nextStarted(fragment.getActivity()).getComponent().getClassName());
	}
}
