package com.bellerio.fangsgou.search;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;

import com.bellerio.fangsgou.AppTestCase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stub.server.GoodsApi;
import stub.server.StubServer;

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
		StubServer.route("GET /v3/product/products", request -> {
			if (request.param("page").equals(page)) {
				held.await(10, TimeUnit.SECONDS);
			}
			return StubServer.page(request, new JSONArray(goods(request.intParam("position", 0), request.param("keywords"))));
		});
		return held;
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
}
