/*
 * Checks the withdrawal-record screen against seeded server data. Records load in pages of twenty,
 * with pulling both ways allowed until the last page. A member with no records gets the warning
 * layout. An error page from the record endpoint must still close the progress dialog and show
 * that layout. Each test logs in a fresh member, seeds or breaks the server, builds the activity
 * and then waits for the asynchronous load before asserting.
 */
package com.bellerio.fangsgou.profit;

import com.bellerio.fangsgou.AppTestCase;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bellerio.fangsgou.Activity.Profit.WithdrawRecordActivity;
import com.bellerio.fangsgou.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class WithdrawRecordTest extends AppTestCase {
	@Test
	public void recordsArePagedTwentyAtATime() throws Exception {
		JSONObject member = login(newMember("records"));
		// Records 1 to 25 are seeded with balances 1.00 to 25.00, so there is one full page of 20
		// and a partial page of 5.
		for (int i = 1; i <= 25; i++) {
			add(member, "withdraw", new JSONObject().put("id", i).put("balance", i + ".00").put("stats", "审核中")
					.put("type", "支付宝提现").put("alipay", "pay@example.com").put("updated_at", "2024-05-01 10:00:00"));
		}
		WithdrawRecordActivity activity = Robolectric.buildActivity(WithdrawRecordActivity.class).setup().get();
		PullToRefreshListView list = (PullToRefreshListView) activity.findViewById(R.id.detail_listview);
		ListView rows = list.getRefreshableView();
		waitUntil(() -> rows(rows).getCount() == 20);
		// BOTH means a further page can still be pulled up while only 20 of the 25 records are
		// shown.
		assertEquals(PullToRefreshBase.Mode.BOTH, list.getMode());

		// Row 0 is expected to carry 25.00, the last record seeded, so the list must come newest
		// first.
		View first = rows(rows).getView(0, null, rows);
		assertEquals("提现金额：25.00", ((TextView) first.findViewById(R.id.detail_item_balance_textview)).getText().toString());
		assertEquals("提现帐号：pay@example.com", ((TextView) first.findViewById(R.id.detail_item_alipay_textview)).getText().toString());
		assertEquals("审核中", ((TextView) first.findViewById(R.id.detail_item_status_textview)).getText().toString());

		// The next page brings the count to 25 and drops the mode to PULL_FROM_START, so pull-up
		// is off once the records run out. The warning layout stays hidden because records exist.
		activity.loadRecords(3);
		waitUntil(() -> rows(rows).getCount() == 25);
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, list.getMode());
		assertEquals(View.GONE, activity.findViewById(R.id.detail_warn_layout).getVisibility());
	}

	@Test
	public void noRecordsShowTheEmptyView() throws Exception {
		login(newMember("norecords"));
		WithdrawRecordActivity activity = Robolectric.buildActivity(WithdrawRecordActivity.class).setup().get();
		waitUntil(() -> activity.findViewById(R.id.detail_warn_layout).getVisibility() == View.VISIBLE);
		ListAdapter adapter = rows(((PullToRefreshListView) activity.findViewById(R.id.detail_listview)).getRefreshableView());
		assertEquals(0, adapter.getCount());
	}

	@Test
	public void aGatewayErrorPageClosesTheDialogAndShowsTheEmptyView() throws Exception {
		login(newMember("网关"));
		StubServer.failWithPage("GET /v3/balance/record");
		WithdrawRecordActivity activity = Robolectric.buildActivity(WithdrawRecordActivity.class).setup().get();
		waitUntil(() -> activity.findViewById(R.id.detail_warn_layout).getVisibility() == View.VISIBLE);
		// The latest dialog is the one the failed load opened, and it must be closed even though
		// the load failed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
