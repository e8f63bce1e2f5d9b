package com.bellerio.fangsgou.goods;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.bellerio.banner.HRBanner;
import com.bellerio.fangsgou.AppTestCase;
import com.bellerio.fangsgou.Application.FangsgouApplication;
import com.bellerio.fangsgou.Common.util.Preferences;
import com.bellerio.fangsgou.Model.GoodsInfo;
import com.bellerio.fangsgou.Model.UserInfo;
import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import stub.server.GoodsApi;
import stub.server.Store;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Logged out by default, the tab fragments hosted in a plain activity, and the lists' rows. */
public abstract class GoodsTestCase extends AppTestCase {
	private static final AtomicInteger mobiles = new AtomicInteger();

	@Before
	public void loggedOut() {
		FangsgouApplication.getInstance().setMemberInfo(new UserInfo());
		prefs().setUser("");
		prefs().setAuth("");
	}

	static Preferences prefs() {
		return Preferences.getInstance(RuntimeEnvironment.getApplication());
	}

	/** A new member in the stand-in, logged in as the app does after login. */
	static JSONObject login(String nickname) throws Exception {
		JSONObject member = Store.newMember(String.format("1397%07d", mobiles.incrementAndGet()), nickname);
		UserInfo info = new UserInfo();
		info.parseJson(member);
		FangsgouApplication.getInstance().setMemberInfo(info);
		prefs().setUser(member.toString());
		prefs().setAuth(member.getString("auth"));
		return member;
	}

	/** The catalogue's goods of one list position and category tab (0: all), in its order. */
	static List<JSONObject> goods(int position, int category) {
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject goods : GoodsApi.all()) {
			if (goods.optInt("position") == position && (category == 0 || goods.optInt("category") == category)) {
				found.add(goods);
			}
		}
		return found;
	}

	/** The fragment added to a plain support activity, as a tab (the looper not yet run: nothing loaded). */
	static <F extends Fragment> F host(F fragment) {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		return fragment;
	}

	/** The screen's own adapter behind the header rows. */
	static ListAdapter rows(PullToRefreshAdapterViewBase<? extends AbsListView> list) {
		ListAdapter adapter = list.getRefreshableView().getAdapter();
		return adapter instanceof WrapperListAdapter ? ((WrapperListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	static GoodsInfo goodsAt(PullToRefreshAdapterViewBase<? extends AbsListView> list, int index) {
		return (GoodsInfo) rows(list).getItem(index);
	}

	static void clickRow(PullToRefreshAdapterViewBase<? extends AbsListView> list, int index) {
		rows(list).getView(index, null, list.getRefreshableView()).performClick();
	}

	/** A pull-up gesture's outcome: only possible while the list's mode allows it. */
	@SuppressWarnings("unchecked")
	static void pullUp(PullToRefreshBase<?> list) {
		assertTrue("pull-up is offered", list.getMode().showFooterLoadingLayout());
		PullToRefreshBase.OnRefreshListener2 listener = ReflectionHelpers.getField(list, "mOnRefreshListener2");
		listener.onPullUpToRefresh(list);
	}

	@SuppressWarnings("unchecked")
	static void pullDown(PullToRefreshBase<?> list) {
		PullToRefreshBase.OnRefreshListener2 listener = ReflectionHelpers.getField(list, "mOnRefreshListener2");
		listener.onPullDownToRefresh(list);
	}

	static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	static boolean shown(View view) {
		return view.getVisibility() == View.VISIBLE;
	}

	/** The visible range a member's list reported to the stand-in, or null. */
	static JSONObject display(JSONObject member) {
		synchronized (GoodsApi.displays) {
			for (JSONObject display : GoodsApi.displays) {
				if (display.optInt("member_id") == member.optInt("id")) {
					return display;
				}
			}
		}
		return null;
	}

	/** The titles the banner draws on its pages, in its list's order. */
	static List<String> bannerTitles(HRBanner banner) {
		PagerAdapter adapter = ((ViewPager) banner.getChildAt(0)).getAdapter();
		FrameLayout pages = new FrameLayout(banner.getContext());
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
		return ((TextView) ((ViewGroup) page).getChildAt(1)).getText().toString();
	}

	/** Turns the banner to one of its items and taps the page shown. */
	static void clickBanner(HRBanner banner, int index) {
		ViewPager pager = (ViewPager) banner.getChildAt(0);
		pager.setCurrentItem(index + 1, false);
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				pager.getChildAt(i).performClick();
				return;
			}
		}
		fail("no banner page shown");
	}
}
