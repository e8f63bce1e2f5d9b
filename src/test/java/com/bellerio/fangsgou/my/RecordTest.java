/*
 * Robolectric tests for the points log and points-to-balance exchange screens, backed by the stub
 * server's member store. Each test logs in a member seeded through memberWithPoints or add, starts
 * RecordActivity or ExchangeActivity, and polls with waitUntil, since the lists and requests
 * complete asynchronously. Assertions check both the screen and the member JSON held by the store,
 * so a server-side effect is verified directly rather than only through the UI. The last test
 * makes both endpoints answer with a gateway page and checks that dialogs and pulls still end.
 */
package com.bellerio.fangsgou.my;

import com.bellerio.fangsgou.AppTestCase;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bellerio.fangsgou.Activity.My.ExchangeActivity;
import com.bellerio.fangsgou.Activity.My.RecordActivity;
import com.bellerio.fangsgou.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.Store;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecordTest extends AppTestCase {
	/**
	 * Builds a member whose stored points, balance of 1.50 and single log entry all agree, then
	 * logs them in; the returned JSON is the live store object, so later reads see server changes.
	 */
	private static JSONObject memberWithPoints(int points) throws Exception {
		JSONObject member = newMember("积分");
		member.put("integral", "" + points).put("balance", "1.50");
		add(member, "integral", new JSONObject().put("id", 1).put("task", "每日签到").put("type", "任务")
				.put("created_at", "2024-05-01 08:00:00").put("integral", "" + points));
		return login(member);
	}

	@Test
	public void pointsLogListsAndItsButtonExchangesPointsForBalance() throws Exception {
		JSONObject member = memberWithPoints(350);
		RecordActivity record = Robolectric.buildActivity(RecordActivity.class).setup().get();
		PullToRefreshListView list = record.findViewById(R.id.record_listview);
		// The adapter is null until the first page arrives, so both conditions are polled rather
		// than asserted once.
		waitUntil(() -> rows(list) != null && rows(list).getCount() == 1);
		View row = rows(list).getView(0, null, list);
		assertEquals("每日签到", ((TextView) row.findViewById(R.id.record_item_status_textview)).getText().toString());
		// The amount row prefixes the stored points string; 350 here comes straight from
		// memberWithPoints.
		assertEquals("积分数额：350", ((TextView) row.findViewById(R.id.record_item_jifen_textview)).getText().toString());

		record.findViewById(R.id.record_exchange_textview).performClick();
		// The exchange button starts ExchangeActivity without passing points in a way this test
		// depends on; the new screen is built from the captured intent.
		Intent intent = shadowOf(record).getNextStartedActivity();
		assertEquals(ExchangeActivity.class.getName(), intent.getComponent().getClassName());
		ExchangeActivity exchange = Robolectric.buildActivity(ExchangeActivity.class, intent).setup().get();
		assertEquals("350", ((TextView) exchange.findViewById(R.id.exchange_integral_textview)).getText().toString());
		Button confirm = exchange.findViewById(R.id.exchange_confirm_button);
		// Confirm stays disabled while the amount field is empty and is enabled once text is
		// entered.
		assertFalse(confirm.isEnabled());
		((EditText) exchange.findViewById(R.id.exchange_integral_edittext)).setText("200");
		assertTrue(confirm.isEnabled());
		confirm.performClick();
		waitUntil(exchange::isFinishing);

		// A successful exchange also finishes the RecordActivity that launched it, not just the
		// exchange screen.
		assertTrue(record.isFinishing());
		assertEquals("成功发起申请", ShadowToast.getTextOfLatestToast());
		// 200 points become 2.00 of balance: points drop 350 to 150 and balance rises 1.50 to
		// 3.50, a rate of 100 points per 1.00.
		assertEquals("150", member.getString("integral"));
		assertEquals("3.50", member.getString("balance"));
		JSONObject logged = Store.list(member, "integral").getJSONObject(0);
		// Index 0 is the newest entry; the exchange is logged with task "0" and a negative amount.
		assertEquals("0", logged.getString("task"));
		assertEquals("-200", logged.getString("integral"));
		JSONObject moved = Store.list(member, "withdraw").getJSONObject(0);
		assertEquals("积分转余额", moved.getString("type"));
		assertEquals("2.00", moved.getString("balance"));

		// The exchange shows in the points log as an exchange to balance.
		RecordActivity again = Robolectric.buildActivity(RecordActivity.class).setup().get();
		PullToRefreshListView againList = again.findViewById(R.id.record_listview);
		// Two rows now: the seeded sign-in entry plus the exchange, which is listed first.
		waitUntil(() -> rows(againList) != null && rows(againList).getCount() == 2);
		assertEquals("兑换余额", ((TextView) rows(againList).getView(0, null, againList).findViewById(R.id.record_item_status_textview)).getText().toString());
	}

	@Test
	public void fewerThan100PointsCannotBeExchanged() throws Exception {
		JSONObject member = memberWithPoints(350);
		ExchangeActivity exchange = Robolectric.buildActivity(ExchangeActivity.class).setup().get();
		((EditText) exchange.findViewById(R.id.exchange_integral_edittext)).setText("99");
		exchange.findViewById(R.id.exchange_confirm_button).performClick();
		// The under-100 check runs locally: the toast is asserted right after the click with no
		// wait, and the server log still holds one entry.
		assertEquals("每次兑换必须大于100积分", ShadowToast.getTextOfLatestToast());
		assertFalse(exchange.isFinishing());
		assertEquals("350", member.getString("integral"));
		assertEquals(1, Store.list(member, "integral").length());
	}

	@Test
	public void moreThanTheMembersPointsAreRefused() throws Exception {
		JSONObject member = memberWithPoints(150);
		RecordActivity record = Robolectric.buildActivity(RecordActivity.class).setup().get();
		ExchangeActivity exchange = Robolectric.buildActivity(ExchangeActivity.class).setup().get();
		((EditText) exchange.findViewById(R.id.exchange_integral_edittext)).setText("200");
		exchange.findViewById(R.id.exchange_confirm_button).performClick();
		// Here the local check passes, because 200 is at least 100, so the refusal comes from the
		// server comparing against the member's 150 points.
		waitUntil(() -> "积分不足".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(exchange.isFinishing());
		// RecordActivity is built first so this shows a refused exchange leaves the launching
		// screen open.
		assertFalse(record.isFinishing());
		assertEquals("150", member.getString("integral"));
		assertEquals("1.50", member.getString("balance"));
	}

	@Test
	public void pointsLogPagesByTwenty() throws Exception {
		JSONObject member = login(newMember("翻页"));
		for (int i = 1; i <= 25; i++) {
			add(member, "integral", new JSONObject().put("id", i).put("task", "任务" + i).put("type", "任务")
					.put("created_at", "2024-05-01 08:00:00").put("integral", "10"));
		}
		RecordActivity record = Robolectric.buildActivity(RecordActivity.class).setup().get();
		PullToRefreshListView list = record.findViewById(R.id.record_listview);
		// 25 entries fill a first page of 20, and pull-up stays enabled (Mode.BOTH) while more may
		// follow.
		waitUntil(() -> rows(list) != null && rows(list).getCount() == 20);
		assertEquals(PullToRefreshBase.Mode.BOTH, list.getMode());
		// loadRecords(3) must append the remaining 5 rows; once a page comes back short, pull-up
		// is turned off, leaving PULL_FROM_START.
		record.loadRecords(3);
		waitUntil(() -> rows(list).getCount() == 25);
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, list.getMode());
		// Rows are newest first, so id 1, added first, ends up last at position 24.
		assertEquals("任务1", ((TextView) rows(list).getView(24, null, list).findViewById(R.id.record_item_status_textview)).getText().toString());
	}

	@Test
	public void pointsLogAndExchangeCloseTheirDialogOnAGatewayPage() throws Exception {
		memberWithPoints(350);
		StubServer.failWithPage("GET /v3/integral/record");
		StubServer.failWithPage("POST /v3/integral/exchange");
		RecordActivity record = Robolectric.buildActivity(RecordActivity.class).setup().get();
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		PullToRefreshListView list = record.findViewById(R.id.record_listview);
		// The refresh flag is cleared before pulling so the wait below ends only because the
		// failed request finished the pull.
		list.setRefreshing(false);
		pullDown(list);
		waitUntil(() -> !list.isRefreshing());

		ExchangeActivity exchange = Robolectric.buildActivity(ExchangeActivity.class).setup().get();
		((EditText) exchange.findViewById(R.id.exchange_integral_edittext)).setText("200");
		exchange.findViewById(R.id.exchange_confirm_button).performClick();
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		// A failed exchange leaves the screen open for another try.
		assertFalse(exchange.isFinishing());
	}
}
