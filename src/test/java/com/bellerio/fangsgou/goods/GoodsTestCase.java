/*
 * Shared base for the goods tests: every test starts logged out, and static helpers read the stub
 * catalogue and the banner widget so subclasses can compare what a screen shows. goods() filters
 * GoodsApi.all() by list position and category to give the expected rows in catalogue order.
 * bannerTitles() builds each real banner page into a scratch container and reads its title.
 * clickBanner() turns the pager to an item and taps the page shown, using the same one-page offset
 * that bannerTitles() skips.
 */
package com.bellerio.fangsgou.goods;

import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bellerio.banner.HRBanner;
import com.bellerio.fangsgou.AppTestCase;

import org.json.JSONObject;
import org.junit.Before;

import java.util.ArrayList;
import java.util.List;

import stub.server.GoodsApi;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Logged out by default, the catalogue's goods of a list, and the banners. */
public abstract class GoodsTestCase extends AppTestCase {
	@Before
	public void loggedOut() {
		logoutWithAuth();
	}

	/** The catalogue's goods of one list position and category tab (0: all), in its order. */
	static List<JSONObject> goods(int position, int category) {
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject goods : GoodsApi.all()) {
			// optInt gives 0 for a missing field, so an item without a category only matches tab
			// 0, and one without a position only matches position 0.
			if (goods.optInt("position") == position && (category == 0 || goods.optInt("category") == category)) {
				found.add(goods);
			}
		}
		return found;
	}

	/** The titles the banner draws on its pages, in its list's order. */
	static List<String> bannerTitles(HRBanner banner) {
		PagerAdapter adapter = ((ViewPager) banner.getChildAt(0)).getAdapter();
		// Only a scratch parent for instantiateItem: the titles are read back from whatever the
		// adapter adds to it.
		FrameLayout pages = new FrameLayout(banner.getContext());
		// With more than one item, the adapter's first and last pages are taken as extras, so only
		// pages 1 to count-2 are read. For example, 5 pages give 3 titles; a single page is read
		// as it is.
		int loop = adapter.getCount() > 1 ? 1 : 0;
		for (int i = 0; i < adapter.getCount() - 2 * loop; i++) {
			adapter.instantiateItem(pages, i + loop);
		}
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < pages.getChildCount(); i++) {
			titles.add(title(pages.getChildAt(i)));
		}
		return titles;
	}

	private static String title(View page) {
		// The title is the page's second child, a TextView; a page laid out otherwise throws a
		// ClassCastException.
		return ((TextView) ((ViewGroup) page).getChildAt(1)).getText().toString();
	}

	/** Turns the banner, once its answer has filled it, to one of its items and taps the page shown. */
	static void clickBanner(HRBanner banner, int index) throws Exception {
		ViewPager pager = (ViewPager) banner.getChildAt(0);
		waitUntil(() -> pager.getChildCount() > 0);
		// index + 1 skips the leading extra page. Turning without smooth scrolling lets one idle
		// of the main looper finish the layout.
		pager.setCurrentItem(index + 1, false);
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < pager.getChildCount(); i++) {
			// The page on screen is the child whose left edge equals the pager's scroll offset;
			// its neighbours lie off screen.
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				pager.getChildAt(i).performClick();
				return;
			}
		}
		fail("no banner page shown");
	}
}
