/*
 * Robolectric tests for ProfitActivity, whose figures the stub server computes from the member's
 * orders, shows, challenges and invitees at two levels. The first test builds a small invite tree
 * and traces each figure back to it, then checks that every row opens its screen, using click to
 * assert the started activity. The balance comes from the logged-in member and appears at once,
 * while the other figures wait for the profit request. The second test checks that a gateway error
 * page closes the loading dialog.
 */
package com.bellerio.fangsgou.profit;

import com.bellerio.fangsgou.AppTestCase;
import android.content.Intent;

import com.bellerio.fangsgou.Activity.Bank.BankActivity;
import com.bellerio.fangsgou.Activity.Challenge.ChallengeRecordActivity;
import com.bellerio.fangsgou.Activity.Invite.FriendActivity;
import com.bellerio.fangsgou.Activity.Profit.ProfitActivity;
import com.bellerio.fangsgou.Activity.Profit.WithdrawActivity;
import com.bellerio.fangsgou.Activity.Profit.WithdrawRecordActivity;
import com.bellerio.fangsgou.Activity.Show.ShowListActivity;
import com.bellerio.fangsgou.Activity.Show.ShowListFriendActivity;
import com.bellerio.fangsgou.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;

import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ProfitTest extends AppTestCase {
	/**
	 * Adds one rebated order (stats 2) with the given rebate; every call reuses id 1.
	 */
	private static void rebated(JSONObject member, String rebate) throws Exception {
		add(member, "orders", new JSONObject().put("id", 1).put("stats", 2).put("rebate", rebate)
				.put("payment_amount", "20.00").put("rebated_at", "2024-01-01 10:00:00"));
	}

	private static void show(JSONObject member) throws Exception {
		// nanoTime gives each show a distinct sn, so repeated calls add separate entries.
		add(member, "show", new JSONObject().put("sn", "" + System.nanoTime()).put("stats", 0));
	}

	/**
	 * Clicks a row, asserts the started activity's class, and returns the intent so the caller can
	 * check extras.
	 */
	private static Intent click(ProfitActivity activity, int id, Class<?> expected) {
		activity.findViewById(id).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return next;
	}

	@Test
	public void earningsShowTheFiguresAndTheRowsOpenTheirScreens() throws Exception {
		JSONObject member = newMember("profit");
		member.put("balance", "12.34");
		login(member);
		rebated(member, "4.00");
		show(member);
		add(member, "challenge", new JSONObject().put("id", 1));
		add(member, "challenge", new JSONObject().put("id", 2));
		// Of the two first-level invitees, only the one added with true counts in the VIP figures;
		// both are dated yesterday, while vip2, a second-level invitee, is dated 2020.
		JSONObject vip1 = invitedBy(member, "friend", true, LocalDate.now().minusDays(1) + " 09:00:00");
		rebated(vip1, "2.00");
		show(vip1);
		show(vip1);
		JSONObject plain1 = invitedBy(member, "friend", false, LocalDate.now().minusDays(1) + " 09:00:00");
		show(plain1);
		JSONObject vip2 = invitedBy(vip1, "friend", true, "2020-01-01 09:00:00");
		rebated(vip2, "1.50");

		ProfitActivity activity = Robolectric.buildActivity(ProfitActivity.class).setup().get();
		// The balance is read without waiting, because it comes from the logged-in member rather
		// than the profit request.
		assertEquals("12.34", text(activity, R.id.profit_balance_textview));
		waitUntil(() -> text(activity, R.id.profit_bank_textview).length() > 0);
		// VIP profit adds invitee rebates at both levels: vip1's 2.00 + vip2's 1.50 = 3.50. The
		// member's own 4.00 appears only in the bank figure.
		assertEquals("3.50", text(activity, R.id.profit_profitVip_textview));
		assertEquals("1", text(activity, R.id.profit_1levelVip_textview));
		assertEquals("1", text(activity, R.id.profit_2levelVip_textview));
		assertEquals("1", text(activity, R.id.profit_1levelyVip_textview));
		// The second level's count is 1 in one field and 0 in the other; vip2's 2020 date is what
		// separates them.
		assertEquals("0", text(activity, R.id.profit_2levelyVip_textview));
		// Friends' shows add vip1's two and plain1's one, for 3; the member's own show is counted
		// separately as 1.
		assertEquals("3", text(activity, R.id.profit_showfriend_textview));
		assertEquals("2", text(activity, R.id.profit_challenge_textview));
		assertEquals("1", text(activity, R.id.profit_show_textview));
		assertEquals("4.00", text(activity, R.id.profit_bank_textview));

		click(activity, R.id.profit_detail_textview, WithdrawRecordActivity.class);
		click(activity, R.id.profit_withdraw_textview, WithdrawActivity.class);
		Intent friends = click(activity, R.id.profit_1levelVip_button, FriendActivity.class);
		// The first-level VIP row passes level and vip as string extras to FriendActivity.
		assertEquals("1", friends.getStringExtra("level"));
		assertEquals("1", friends.getStringExtra("vip"));
		friends = click(activity, R.id.profit_2levelyVip_button, FriendActivity.class);
		assertEquals("2", friends.getStringExtra("level"));
		click(activity, R.id.profit_showfriend_button, ShowListFriendActivity.class);
		click(activity, R.id.profit_challenge_button, ChallengeRecordActivity.class);
		click(activity, R.id.profit_show_button, ShowListActivity.class);
		click(activity, R.id.profit_bank_button, BankActivity.class);
	}

	@Test
	public void aGatewayErrorPageClosesTheDialog() throws Exception {
		login(newMember("网关"));
		StubServer.failWithPage("GET /v3/member/profit");
		Robolectric.buildActivity(ProfitActivity.class).setup();
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
	}
}
