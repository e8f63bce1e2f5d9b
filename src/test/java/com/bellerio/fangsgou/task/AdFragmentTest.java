/*
 * Hosts AdFragment and checks its banner header and task list against the stub server. Each of the
 * three banner pages opens a different screen, and failures either close the loading dialog or
 * keep the cached banners. A recreated view keeps its header count, and a share to QQ Zone earns
 * points. showAdTab must run first, because it fills the fields the other helpers read.
 */
package com.bellerio.fangsgou.task;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.bellerio.banner.HRBanner;
import com.bellerio.fangsgou.Activity.Main.ActivityActivity;
import com.bellerio.fangsgou.Activity.Main.GoodsInfoActivity;
import com.bellerio.fangsgou.Activity.Main.WebActivity;
import com.bellerio.fangsgou.Common.util.Preferences;
import com.bellerio.fangsgou.Fragment.AdFragment;
import com.bellerio.fangsgou.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stub.server.Store;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class AdFragmentTest extends TaskTestCase {
	/**
	 * Set by showAdTab.
	 */
	private FragmentActivity activity;
	private AdFragment fragment;
	private PullToRefreshListView list;

	private void showAdTab() throws Exception {
		fragment = host(new AdFragment());
		activity = fragment.getActivity();
		list = (PullToRefreshListView) fragment.getView().findViewById(R.id.task_listview);
		// Six rows means the task list has loaded.
		waitUntil(() -> rows(list).getCount() == 6);
	}

	/** The banner's pager, once it shows its three pages. */
	private ViewPager bannerPages() throws Exception {
		HRBanner banner = null;
		// Asks the adapter for rows in order until one of them contains the banner view.
		for (int i = 0; banner == null; i++) {
			banner = (HRBanner) list.getRefreshableView().getAdapter().getView(i, null, list.getRefreshableView()).findViewById(R.id.ad_head_banner);
		}
		// The banner's first child is its pager.
		ViewPager pager = (ViewPager) banner.getChildAt(0);
		waitUntil(() -> pager.getChildCount() == 3);
		return pager;
	}

	@Test
	public void bannersOpenAPageATopicOrAGoodsDetail() throws Exception {
		login(newMember("广告"));
		showAdTab();
		ViewPager pager = bannerPages();

		Map<String, Intent> opened = new HashMap<>();
		for (int i = 0; i < pager.getChildCount(); i++) {
			// Every page is clicked before any intent is read. The started intents are drained
			// into a map keyed by class name, so three keys means three different screens.
			pager.getChildAt(i).performClick();
		}
		waitUntil(() -> {
			for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
				opened.put(intent.getComponent().getClassName(), intent);
			}
			return opened.size() == 3;
		});
		assertEquals("https://www.shop.example/pages/guide7.html", opened.get(WebActivity.class.getName()).getStringExtra("url"));
		assertEquals(1, opened.get(ActivityActivity.class.getName()).getIntExtra("activityId", 0));
		assertEquals(true, opened.containsKey(GoodsInfoActivity.class.getName()));
	}

	@Test
	public void aFailedGoodsDetailEndsItsDialog() throws Exception {
		login(newMember("详情"));
		showAdTab();
		ViewPager pager = bannerPages();
		// Only the detail request fails, and it answers with an error page rather than JSON.
		StubServer.failWithPage("GET /v3/product/detail");
		for (int i = 0; i < pager.getChildCount(); i++) {
			pager.getChildAt(i).performClick();
		}
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aRefusedBannerAnswerKeepsTheCachedBanners() throws Exception {
		login(newMember("横幅"));
		showAdTab();
		String cached = prefs().getAdBanner();
		// From here on every banner request fails with status 500.
		StubServer.route("GET /v3/banner/banners", request -> {
			throw new StubServer.ApiError(500, "服务器繁忙");
		});
		// Clearing the task cache gives a marker that fills again once the refresh has been
		// handled.
		prefs().setAdTask("");
		pullDown(list);
		waitUntil(() -> prefs().getAdTask().length() > 0);
		// The refused banner answer must not overwrite the cached banners.
		assertEquals(cached, prefs().getAdBanner());
	}

	@Test
	public void aRecreatedViewKeepsItsHeaderRows() throws Exception {
		login(newMember("重建"));
		showAdTab();
		int headers = list.getRefreshableView().getHeaderViewsCount();
		// Detaching and attaching runs the view's teardown and creation again; the header count
		// afterwards must equal the count before.
		fragment.getFragmentManager().beginTransaction().detach(fragment).commitNow();
		fragment.getFragmentManager().beginTransaction().attach(fragment).commitNow();
		assertEquals(headers, list.getRefreshableView().getHeaderViewsCount());
	}

	@Test
	public void shareToQZoneEarnsPointsAndPullDownReloads() throws Exception {
		JSONObject member = login(newMember("空间"));
		showAdTab();
		// The shareTemplates field is read by reflection; three entries mean the templates have
		// loaded.
		Field templates = AdFragment.class.getDeclaredField("shareTemplates");
		templates.setAccessible(true);
		waitUntil(() -> ((List<?>) templates.get(fragment)).size() == 3);

		// This row's click ends in a share logged as the QQ Zone task, as the assertion below
		// checks.
		row(list, 2).performClick();
		// The store's member object changes when the server credits the points.
		waitUntil(() -> member.optString("integral").equals("10"));
		waitUntil(() -> "10".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("分享到QQ空间", Store.list(member, "integral").getJSONObject(0).getString("task"));

		Preferences prefs = Preferences.getInstance(activity);
		prefs.setAdTask("");
		pullDown(list);
		// The reload refills the task cache and shows six rows again.
		waitUntil(() -> prefs.getAdTask().length() > 0 && rows(list).getCount() == 6);
	}
}
