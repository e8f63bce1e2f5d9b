/*
 * Robolectric tests of the challenge screens. They check today's figures and the once-a-day
 * punch-in on ChallengeActivity, the links to joining, the rules and the records, and the paid and
 * unpaid stake flows on ChallengePayActivity. They also cover the totals on
 * ChallengeRecordActivity, gateway error pages, and the countdown and its stop. Members and their
 * challenges are written straight into the stub Store. Dates are set relative to today, so the
 * results do not depend on the day the tests run.
 */
package com.bellerio.fangsgou.invite;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.bellerio.fangsgou.Activity.Challenge.ChallengeActivity;
import com.bellerio.fangsgou.Activity.Challenge.ChallengePayActivity;
import com.bellerio.fangsgou.Activity.Challenge.ChallengeRecordActivity;
import com.bellerio.fangsgou.Activity.Challenge.ChallengeRuleActivity;
import com.bellerio.fangsgou.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import stub.server.Store;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChallengeTest extends InviteTestCase {
	/** A challenge the member joined, of a day counted from today, as the server keeps it. */
	static JSONObject joined(JSONObject member, int dayFromToday, String amount, boolean punched) throws Exception {
		// The id is 90000 plus the member's count of challenges, so ids differ within one member's
		// list. created_at is 20:00 of the day before the challenge date; txid and punch_time
		// start empty.
		JSONObject challenge = new JSONObject().put("id", 90000 + Store.list(member, "challenge").length())
				.put("date", LocalDate.now().plusDays(dayFromToday).toString()).put("amount", amount).put("txid", "")
				.put("punched", punched).put("punch_time", "").put("created_at", LocalDate.now().plusDays(dayFromToday - 1) + " 20:00:00");
		add(member, "challenge", challenge);
		return challenge;
	}

	static ChallengeActivity open() throws Exception {
		ChallengeActivity activity = Robolectric.buildActivity(ChallengeActivity.class).setup().get();
		// A non-empty amount is taken as the sign that the first answer has filled the screen.
		waitUntil(() -> text(activity, R.id.challenge_amount_textview).length() > 0);
		return activity;
	}

	@Test
	public void theChallengeShowsTodaysFiguresAndPunchingInCountsOncePerDay() throws Exception {
		// Today's challenge is shared by every member in it: figures over all of them.
		String[] before = {"0", "0"};
		JSONObject member = login(newMember("早起"));
		ChallengeActivity empty = open();
		// Baselines are read first, because today's figures also count challenges already in the
		// store; only the difference is asserted.
		before[0] = text(empty, R.id.challenge_number_textview);
		before[1] = text(empty, R.id.challenge_success_textview);
		JSONObject mine = joined(member, 0, "5.00", false);
		joined(newMember("早起伙伴"), 0, "2.00", true);

		ChallengeActivity activity = open();
		// Two members joined today, so the joined figure rises by 2; one of them has punched in,
		// so the success figure rises by 1.
		assertEquals(Integer.parseInt(before[0]) + 2, Integer.parseInt(text(activity, R.id.challenge_number_textview)));
		assertEquals(Integer.parseInt(before[1]) + 1, Integer.parseInt(text(activity, R.id.challenge_success_textview)));
		// The countdown text stays empty for a member who has not signed up for tomorrow.
		assertEquals("", text(activity, R.id.challenge_textview));

		activity.findViewById(R.id.challenge_clock_button).performClick();
		// The first punch must mark the stored record and show one toast; a second punch on the
		// same day only shows the already-punched toast.
		waitUntil(() -> mine.getBoolean("punched") && ShadowToast.shownToastCount() == 1);
		activity.findViewById(R.id.challenge_clock_button).performClick();
		waitUntil(() -> "今天已经打过卡了".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void onlyAMemberInTodaysChallengeMayPunchIn() throws Exception {
		JSONObject member = login(newMember("未参加"));
		// Joined only tomorrow's challenge, so the punch is refused and the stored record stays
		// unpunched.
		joined(member, 1, "1.00", false);
		ChallengeActivity activity = open();
		activity.findViewById(R.id.challenge_clock_button).performClick();
		waitUntil(() -> "您没有参加今天的挑战".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(Store.list(member, "challenge").getJSONObject(0).getBoolean("punched"));
	}

	@Test
	public void theRowsOpenJoiningTheRulesAndTheRecords() throws Exception {
		login(newMember("入口"));
		ChallengeActivity activity = open();
		activity.findViewById(R.id.challenge_button).performClick();
		ShadowActivity.IntentForResult pay = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ChallengePayActivity.class.getName(), pay.intent.getComponent().getClassName());
		// The join screen is started for a result with request code 1, which the paid test hands
		// back by hand.
		assertEquals(1, pay.requestCode);
		activity.findViewById(R.id.challenge_rule_textview).performClick();
		Intent rule = shadowOf(activity).getNextStartedActivity();
		assertEquals(ChallengeRuleActivity.class.getName(), rule.getComponent().getClassName());
		ChallengeRuleActivity ruleActivity = Robolectric.buildActivity(ChallengeRuleActivity.class, rule).setup().get();
		ruleActivity.backOnClick(null);
		assertTrue(ruleActivity.isFinishing());
		activity.findViewById(R.id.challenge_record_textview).performClick();
		assertEquals(ChallengeRecordActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aPaidStakeJoinsTomorrowsChallengeAndTheFiguresReload() throws Exception {
		JSONObject member = login(newMember("报名"));
		ChallengeActivity challenge = open();
		String joinedBefore = text(challenge, R.id.challenge_number_textview);
		challenge.findViewById(R.id.challenge_button).performClick();
		Intent payIntent = shadowOf(challenge).getNextStartedActivityForResult().intent;
		ChallengePayActivity pay = Robolectric.buildActivity(ChallengePayActivity.class, payIntent).setup().get();

		// The paid flag is shared by all tests; the finally block resets it so the other tests see
		// an unpaid stake.
		PayTask.setPaidForTest(true);
		try {
			// Choosing the stake of 5 before paying; the record must then hold "5.00".
			pay.findViewById(R.id.challenge_pay5_button).performClick();
			pay.findViewById(R.id.challenge_pay_button).performClick();
			waitUntil(pay::isFinishing);
			assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());

			// The pay screen's result is handed to the challenge screen by hand, and the reload
			// must show the countdown for the next signup.
			shadowOf(challenge).receiveResult(payIntent, Activity.RESULT_OK, shadowOf(pay).getResultIntent());
			waitUntil(() -> text(challenge, R.id.challenge_textview).endsWith("后开始下一期报名"));
		} finally {
			PayTask.setPaidForTest(false);
		}
		JSONObject mine = Store.list(member, "challenge").getJSONObject(0);
		// A paid stake joins tomorrow's challenge, so today's joined figure is unchanged.
		assertEquals(LocalDate.now().plusDays(1).toString(), mine.getString("date"));
		assertEquals("5.00", mine.getString("amount"));
		// Today's figures are not tomorrow's.
		assertEquals(joinedBefore, text(challenge, R.id.challenge_number_textview));

		// Signed up, the join button opens nothing more.
		challenge.findViewById(R.id.challenge_button).performClick();
		assertNull(shadowOf(challenge).getNextStartedActivityForResult());
	}

	@Test
	public void anUnpaidStakeLeavesThePayScreenOpenWithItsToastAndJoinsNothing() throws Exception {
		JSONObject member = login(newMember("未支付"));
		ChallengePayActivity pay = Robolectric.buildActivity(ChallengePayActivity.class).setup().get();
		// Paying with no stake chosen only toasts and creates no order.
		pay.findViewById(R.id.challenge_pay_button).performClick();
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(0, Store.list(member, "challenge/orders").length());

		pay.findViewById(R.id.challenge_pay2_button).performClick();
		pay.findViewById(R.id.challenge_pay_button).performClick();
		// With a stake of 2, an order is created but stays unpaid. A second toast shows, the pay
		// screen stays open and no challenge is joined.
		waitUntil(() -> ShadowToast.shownToastCount() == 2);
		assertFalse(pay.isFinishing());
		JSONObject order = Store.list(member, "challenge/orders").getJSONObject(0);
		assertEquals("2.00", order.getString("amount"));
		assertTrue(order.getString("order_str").contains(order.getString("txid")));

		ChallengeActivity challenge = open();
		assertEquals("", text(challenge, R.id.challenge_textview));
		assertFalse(order.getBoolean("paid"));
		assertEquals(0, Store.list(member, "challenge").length());
	}

	@Test
	public void theRecordsShowTheMembersTotalsAndEachChallenge() throws Exception {
		JSONObject member = login(newMember("记录"));
		// The stakes are 1 + 2 + 5 + 10 = 18 invested. Success days are -3, -1 and today, which
		// makes 3 of 4. Today's row shows a run of 2, since day -2 failed.
		joined(member, -3, "1.00", true);
		joined(member, -2, "2.00", false);
		joined(member, -1, "5.00", true);
		joined(member, 0, "10.00", true);
		// Yesterday's other members: one punched with 5, one failed with 10.
		joined(newMember("同伴"), -1, "5.00", true);
		joined(newMember("失败者"), -1, "10.00", false);

		ChallengeRecordActivity activity = Robolectric.buildActivity(ChallengeRecordActivity.class).setup().get();
		PullToRefreshListView list = activity.findViewById(R.id.challenge_record_listview);
		waitUntil(() -> rows(list) != null && rows(list).getCount() == 4);
		assertEquals("18.00\n投入（元）", text(activity, R.id.challenge_pay_textview));
		// Yesterday: the stake of 5 back plus half the failed 10; three days ago: the stake back.
		assertEquals("11.00\n收入（元）", text(activity, R.id.challenge_earn_textview));
		assertEquals("4\n参与（天）", text(activity, R.id.challenge_join_textview));
		assertEquals("3\n成功（天）", text(activity, R.id.challenge_success_textview));

		View today = rows(list).getView(0, null, list);
		assertEquals("挑战成功", ((TextView) today.findViewById(R.id.challenge_record_item_status_textview)).getText().toString());
		assertEquals("成功次数：连续2天", ((TextView) today.findViewById(R.id.challenge_record_item_days_textview)).getText().toString());
		View yesterday = rows(list).getView(1, null, list);
		assertEquals("获得奖励：10.00", ((TextView) yesterday.findViewById(R.id.challenge_record_item_earn_textview)).getText().toString());
		View failed = rows(list).getView(2, null, list);
		assertEquals("挑战失败", ((TextView) failed.findViewById(R.id.challenge_record_item_status_textview)).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.challenge_record_warn_layout).getVisibility());
	}

	@Test
	public void aGatewayErrorPageClosesTheDialogAndEndsThePull() throws Exception {
		login(newMember("网关"));
		StubServer.failWithPage("GET /v3/challenge/infos");
		StubServer.failWithPage("GET /v3/challenge/myRecord");
		StubServer.failWithPage("GET /v3/challenge/list");
		Robolectric.buildActivity(ChallengeActivity.class).setup();
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());

		ChallengeRecordActivity records = Robolectric.buildActivity(ChallengeRecordActivity.class).setup().get();
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		PullToRefreshListView list = records.findViewById(R.id.challenge_record_listview);
		// Clears any refresh in progress so the pull below starts a new one, which must end even
		// though the list request fails.
		list.setRefreshing(false);
		pullDown(list);
		waitUntil(() -> !list.isRefreshing());
	}

	@Test
	public void aGatewayErrorPageForThePaymentOrTheOrderClosesThePayDialog() throws Exception {
		JSONObject member = login(newMember("网关支付"));
		// The order is created, then the payout fails: the dialog must close with exactly one
		// stored order. A failing create must also close the dialog and leave the pay screen open.
		StubServer.failWithPage("POST /v3/order/payout");
		ChallengePayActivity pay = Robolectric.buildActivity(ChallengePayActivity.class).setup().get();
		pay.findViewById(R.id.challenge_pay2_button).performClick();
		pay.findViewById(R.id.challenge_pay_button).performClick();
		waitUntil(() -> Store.list(member, "challenge/orders").length() == 1 && !ShadowDialog.getLatestDialog().isShowing());

		StubServer.failWithPage("POST /v3/order/create");
		pay.findViewById(R.id.challenge_pay_button).performClick();
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(pay.isFinishing());
	}

	@Test
	public void theCountdownShowsAWholeHourAndAWholeMinuteAsSuch() throws Exception {
		login(newMember("倒计时"));
		// next_time 3661 s is 1 h 1 min 1 s. The test expects the text for 3660 s as "110…" and
		// for 3600 s as "100…", so neither zero may be dropped.
		StubServer.route("GET /v3/challenge/infos", request -> new JSONObject().put("amount_total", "0.00").put("next_time", 3661).put("is_signup", true));
		ChallengeActivity activity = open();
		List<String> shown = new ArrayList<>();
		// Reads the text, then advances 1000 ms, 62 times, which covers from 3661 s down to 3600
		// s.
		for (int second = 0; second <= 61; second++) {
			shown.add(text(activity, R.id.challenge_textview));
			idleFor(1000);
		}
		assertTrue(shown.contains("110后开始下一期报名"));
		assertTrue(shown.contains("100后开始下一期报名"));
	}

	@Test
	public void theCountdownStopsWhenTheScreenCloses() throws Exception {
		JSONObject member = login(newMember("离开"));
		joined(member, 1, "1.00", false);
		ActivityController<ChallengeActivity> controller = Robolectric.buildActivity(ChallengeActivity.class).setup();
		TextView countdown = controller.get().findViewById(R.id.challenge_textview);
		waitUntil(() -> countdown.getText().toString().endsWith("后开始下一期报名"));
		// Once the screen is destroyed, the countdown must not write again: the text stays the
		// same over the next 2 s.
		controller.pause().stop().destroy();
		String left = countdown.getText().toString();
		idleFor(2000);
		assertEquals(left, countdown.getText().toString());
	}
}
