/*
 * Shared base for the search-screen tests. It starts every test logged out and picks expected
 * goods straight from the stub catalogue. It also holds two multi-step scenarios that run on any
 * activity with the search_edittext and search_goods_listview ids. holdPage swaps in a products
 * route that can delay one page behind a latch. The late-page scenario uses it so an old search's
 * page answers after a new search has filled the list. EmptyLifecycleCallbacks gives subclasses a
 * no-op base for the application's lifecycle callbacks.
 */
package com.bellerio.fangsgou.search;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.bellerio.fangsgou.AppTestCase;
import com.bellerio.fangsgou.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stub.server.GoodsApi;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Logged out by default (as the splash screen leaves it), the catalogue's goods found by a word, and labelled clicks. */
public abstract class SearchTestCase extends AppTestCase {
	@Before
	public void loggedOut() {
		logoutWithAuth();
	}

	/** The catalogue's goods at one list position whose title holds a word (null: any). */
	static List<JSONObject> goods(int position, String word) {
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject goods : GoodsApi.all()) {
			// optInt gives 0 and optString gives an empty string for a missing field, so an entry
			// without position never matches a nonzero position. An entry without a title matches
			// only when word is null.
			if (goods.optInt("position") == position && (word == null || goods.optString("title").contains(word))) {
				found.add(goods);
			}
		}
		return found;
	}

	/**
	 * Has the goods lists answer this page only once the returned latch is counted down, each with
	 * the catalogue's goods whose title holds the keyword.
	 */
	static CountDownLatch holdPage(String page) {
		CountDownLatch held = new CountDownLatch(1);
		// The route stays installed after the latch opens, so every later products request in the
		// same test also goes through this handler.
		StubServer.route("GET /v3/product/products", request -> {
			if (request.param("page").equals(page)) {
				// The wait is capped at 10 seconds and its result is ignored, so a page that is
				// never released still answers after that time.
				held.await(10, TimeUnit.SECONDS);
			}
			// Position falls back to 0 when the request omits it, and the keywords parameter is
			// the title filter passed to goods.
			return StubServer.page(request, new JSONArray(goods(request.intParam("position", 0), request.param("keywords"))));
		});
		return held;
	}

	/**
	 * Searches 返利 on a search screen and pulls up for its second page; while that page is held back,
	 * searches 连衣裙. Once the late page answers, the list still holds 连衣裙's goods alone.
	 */
	void latePageOfTheEarlierSearchIsDropped(Activity activity) throws Exception {
		EditText field = (EditText) activity.findViewById(R.id.search_edittext);
		PullToRefreshListView list = (PullToRefreshListView) activity.findViewById(R.id.search_goods_listview);
		field.setText("返利");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The 20-row first page must be listed before the hold is installed, so only the pull-up's
		// page 2 is delayed.
		waitUntil(() -> rows(list).getCount() == 20);
		CountDownLatch held = holdPage("2");
		pullUp(list);
		// The second search is submitted while page 2 of 返利 is still held by the latch.
		field.setText("连衣裙");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		int found = goods(3, "连衣裙").size();
		waitUntil(() -> rows(list).getCount() == found);
		// Releasing the latch lets the old page answer. After drainRequests the count must still
		// equal 连衣裙's matches, so the stale page was neither appended nor shown instead.
		held.countDown();
		drainRequests();
		assertEquals(found, rows(list).getCount());
	}

	/** Pages a search screen that searched its clipboard's 返利 to the end, then pauses and resumes it: the pages stay. */
	static void comingBackKeepsTheClipboardSearchsPages(ActivityController<? extends Activity> controller) throws Exception {
		PullToRefreshListView list = (PullToRefreshListView) controller.get().findViewById(R.id.search_goods_listview);
		// The screen is expected to have started the clipboard search on its own; nothing here
		// types a word.
		waitUntil(() -> rows(list).getCount() == 20);
		pullUp(list);
		int total = goods(3, "返利").size();
		waitUntil(() -> rows(list).getCount() == total);
		// pause().resume() runs onPause and onResume with the clipboard still holding 返利, and the
		// fully paged row count must be unchanged afterwards.
		controller.pause().resume();
		assertEquals(total, rows(list).getCount());
	}

	/** Clicks the view that shows this text (a label wired in its layout by android:onClick). */
	static void clickText(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<>();
		// FIND_VIEWS_WITH_TEXT collects views whose shown text contains the label, ignoring case,
		// in hierarchy order. The assertion message is the text itself, and the first match is the
		// one clicked.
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
}
