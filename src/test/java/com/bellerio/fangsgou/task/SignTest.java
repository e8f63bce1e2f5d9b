/*
 * Checks SignActivity's daily sign-in against the stub server. The header shows the streak, and
 * signing in once a day credits 5 points, logs the task and puts the member in the ranking. A
 * second sign-in on the same day is refused. The streak continues from a sign-in yesterday and
 * restarts after a gap, and failed requests still close the loading dialog.
 */
package com.bellerio.fangsgou.task;

import android.view.View;

import com.bellerio.fangsgou.Activity.Ad.SignActivity;
import com.bellerio.fangsgou.Model.InviteStats;
import com.bellerio.fangsgou.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;

import stub.server.Store;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SignTest extends TaskTestCase {
	/**
	 * Scans every ranking row for the nickname; the row's position is not checked.
	 */
	private static boolean ranked(PullToRefreshListView list, String nickname) {
		for (int i = 0; i < rows(list).getCount(); i++) {
			if (((InviteStats) rows(list).getItem(i)).getNickname().equals(nickname)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void signInOnceADayEarnsPointsAndUpdatesTheScreen() throws Exception {
		JSONObject member = login(newMember("早起签到"));
		SignActivity activity = Robolectric.buildActivity(SignActivity.class).setup().get();
		PullToRefreshListView ranking = (PullToRefreshListView) activity.findViewById(R.id.sign_ranking_listview);
		waitUntil(() -> text(activity, R.id.sign_head_sign_textview).equals("0"));
		assertEquals("早起签到", text(activity, R.id.sign_head_name_textview));
		View button = activity.findViewById(R.id.sign_head_sign_button);
		assertEquals(View.VISIBLE, button.getVisibility());

		button.performClick();
		// Waits on both the streak and the ranking, which the screen updates after signing.
		waitUntil(() -> text(activity, R.id.sign_head_sign_textview).equals("1") && ranked(ranking, "早起签到"));
		// After signing, the button is replaced by the signed image.
		assertEquals(View.GONE, button.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.sign_head_sign_imageview).getVisibility());
		assertEquals("1", text(activity, R.id.sign_head_total_textview));
		assertEquals("5", text(activity, R.id.sign_head_integral_textview));
		assertEquals("5", member.getString("integral"));
		assertEquals("每日签到", Store.list(member, "integral").getJSONObject(0).getString("task"));

		// A second sign-in on the same day is refused: no points, no log entry.
		button.performClick();
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("5", member.getString("integral"));
		assertEquals(1, Store.list(member, "integral").length());
	}

	@Test
	public void streakGoesOnFromYesterdayAndRestartsAfterAGap() throws Exception {
		JSONObject yesterday = login(newMember("连签"));
		// Last sign-in yesterday at 08:00 with a streak of 3: the screen shows 3, and signing
		// makes it 4.
		yesterday.put("sign_days", 3).put("last_sign_time", LocalDate.now().minusDays(1) + " 08:00:00");
		SignActivity activity = Robolectric.buildActivity(SignActivity.class).setup().get();
		waitUntil(() -> text(activity, R.id.sign_head_sign_textview).equals("3"));
		activity.findViewById(R.id.sign_head_sign_button).performClick();
		waitUntil(() -> text(activity, R.id.sign_head_sign_textview).equals("4"));

		JSONObject gap = login(newMember("断签"));
		// A sign-in two days back breaks the streak: the screen shows 0, and signing starts again
		// at 1.
		gap.put("sign_days", 3).put("last_sign_time", LocalDate.now().minusDays(2) + " 08:00:00");
		SignActivity again = Robolectric.buildActivity(SignActivity.class).setup().get();
		waitUntil(() -> text(again, R.id.sign_head_sign_textview).equals("0"));
		again.findViewById(R.id.sign_head_sign_button).performClick();
		waitUntil(() -> text(again, R.id.sign_head_sign_textview).equals("1"));
	}

	@Test
	public void aGatewayErrorPageClosesTheLoadingDialog() throws Exception {
		login(newMember("网关"));
		StubServer.failWithPage("GET /v3/tasks/detail");
		// Both the detail load and the sign-in fail with error pages.
		StubServer.failWithPage("POST /v4/tasks/execute");
		SignActivity activity = Robolectric.buildActivity(SignActivity.class).setup().get();
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());

		activity.findViewById(R.id.sign_head_sign_button).performClick();
		// The tap opens a new loading dialog, which must close again after the failure.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
	}
}
