package com.bellerio.fangsgou.search;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.bellerio.fangsgou.AppTestCase;
import com.bellerio.fangsgou.Application.FangsgouApplication;
import com.bellerio.fangsgou.Common.util.Preferences;
import com.bellerio.fangsgou.Model.GoodsInfo;
import com.bellerio.fangsgou.Model.UserInfo;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import stub.server.GoodsApi;
import stub.server.Store;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Logged out by default (as the splash screen leaves it), members, and the rows of the app's lists. */
public abstract class SearchTestCase extends AppTestCase {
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
		JSONObject member = Store.newMember(String.format("1396%07d", mobiles.incrementAndGet()), nickname);
		UserInfo info = new UserInfo();
		info.parseJson(member);
		FangsgouApplication.getInstance().setMemberInfo(info);
		prefs().setUser(member.toString());
		prefs().setAuth(member.getString("auth"));
		return member;
	}

	/** The catalogue's goods at one list position whose title holds a word (null: any). */
	static List<JSONObject> goods(int position, String word) {
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject goods : GoodsApi.all()) {
			if (goods.optInt("position") == position && (word == null || goods.optString("title").contains(word))) {
				found.add(goods);
			}
		}
		return found;
	}

	/** The screen's own adapter behind the list's header and footer rows. */
	static ListAdapter rows(ListView list) {
		ListAdapter adapter = list.getAdapter();
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	static ListAdapter rows(PullToRefreshListView list) {
		return rows(list.getRefreshableView());
	}

	static GoodsInfo goodsAt(PullToRefreshListView list, int index) {
		return (GoodsInfo) rows(list).getItem(index);
	}

	/** The row the screen's adapter draws for one item, clicked. */
	static void clickRow(PullToRefreshListView list, int index) {
		rows(list).getView(index, null, list.getRefreshableView()).performClick();
	}

	/** A pull-up gesture's outcome: only possible while the list's mode allows it. */
	static void pullUp(PullToRefreshListView list) {
		assertTrue("pull-up is offered", list.getMode().showFooterLoadingLayout());
		PullToRefreshBase.OnRefreshListener2<ListView> listener = ReflectionHelpers.getField(list, "mOnRefreshListener2");
		listener.onPullUpToRefresh(list);
	}

	static void pullDown(PullToRefreshListView list) {
		PullToRefreshBase.OnRefreshListener2<ListView> listener = ReflectionHelpers.getField(list, "mOnRefreshListener2");
		listener.onPullDownToRefresh(list);
	}

	static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Clicks the view that shows this text (a label wired in its layout by android:onClick). */
	static void clickText(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		assertTrue(text, found.size() > 0);
		found.get(0).performClick();
	}

	/** Lifecycle callbacks that do nothing unless a test overrides one (e.g. onActivityPostCreated). */
	abstract static class EmptyLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
		@Override
		public void onActivityCreated(Activity activity, Bundle state) {
		}

		@Override
		public void onActivityStarted(Activity activity) {
		}

		@Override
		public void onActivityResumed(Activity activity) {
		}

		@Override
		public void onActivityPaused(Activity activity) {
		}

		@Override
		public void onActivityStopped(Activity activity) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle state) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
		}
	}

	static boolean shown(View view) {
		return view.getVisibility() == View.VISIBLE;
	}
}
