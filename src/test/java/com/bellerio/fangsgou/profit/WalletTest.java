/*
 * Robolectric tests for the wallet withdrawal screen and the withdrawal record list, both against
 * the stub server's store. A withdrawal needs an amount and a verification code issued by Store
 * for the member's mobile; a successful withdrawal finishes the screen and moves the amount from
 * balance to a withdraw record. Gateway-page tests check that dialogs close, and that the screen
 * stays open, or shows its empty view. The last test checks that the code countdown is stopped
 * once the screen is destroyed.
 */
package com.bellerio.fangsgou.profit;

import com.bellerio.fangsgou.AppTestCase;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bellerio.fangsgou.Activity.My.DetailActivity;
import com.bellerio.fangsgou.Activity.My.WalletActivity;
import com.bellerio.fangsgou.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.Store;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** WalletActivity and DetailActivity: nothing opens them, so they are started directly. */
public class WalletTest extends AppTestCase {
	@Test
	public void walletWithdrawsToTheBoundAlipayAccount() throws Exception {
		JSONObject member = newMember("wallet");
		member.put("balance", "8.00");
		member.put("alipay", "wallet@example.com");
		login(member);
		WalletActivity activity = Robolectric.buildActivity(WalletActivity.class).setup().get();
		assertEquals("8.00", ((TextView) activity.findViewById(R.id.wallet_balance_textview)).getText().toString());

		((EditText) activity.findViewById(R.id.wallet_balance_edittext)).setText("3");
		((EditText) activity.findViewById(R.id.wallet_verify_edittext)).setText(Store.issueCode(member.getString("mobile"), "withdrawals"));
		Button confirm = (Button) activity.findViewById(R.id.wallet_confirm_button);
		assertTrue(confirm.isEnabled());
		confirm.performClick();
		waitUntil(activity::isFinishing);

		assertEquals("成功发起申请", ShadowToast.getTextOfLatestToast());
		// Withdrawing 3 from 8.00 leaves 5.00, and the withdraw record holds the amount formatted
		// as 3.00.
		assertEquals("5.00", member.getString("balance"));
		assertEquals("3.00", Store.list(member, "withdraw").getJSONObject(0).getString("balance"));
	}

	@Test
	public void detailListsTheWithdrawRecords() throws Exception {
		JSONObject member = login(newMember("detail"));
		add(member, "withdraw", new JSONObject().put("id", 1).put("balance", "100.00").put("stats", "已到账")
				.put("type", "积分转余额").put("alipay", "").put("updated_at", "2024-05-02 09:30:00"));
		DetailActivity activity = Robolectric.buildActivity(DetailActivity.class).setup().get();
		ListView rows = ((PullToRefreshListView) activity.findViewById(R.id.detail_listview)).getRefreshableView();
		waitUntil(() -> rows(rows).getCount() == 1);

		View row = rows(rows).getView(0, null, rows);
		assertEquals("2024-05-02 09:30:00", ((TextView) row.findViewById(R.id.detail_item_time_textview)).getText().toString());
		assertEquals("已到账", ((TextView) row.findViewById(R.id.detail_item_status_textview)).getText().toString());
		assertEquals("提现金额：100.00", ((TextView) row.findViewById(R.id.detail_item_balance_textview)).getText().toString());
		assertEquals("提现帐号：我的积分", ((TextView) row.findViewById(R.id.detail_item_alipay_textview)).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.detail_warn_layout).getVisibility());
	}

	@Test
	public void detailShowsTheEmptyViewAndClosesTheDialogOnAGatewayPage() throws Exception {
		login(newMember("detail gateway"));
		StubServer.failWithPage("GET /v3/balance/record");
		DetailActivity activity = Robolectric.buildActivity(DetailActivity.class).setup().get();
		// After the failed load the list is empty, so the warning layout becomes visible and the
		// dialog is dismissed.
		waitUntil(() -> activity.findViewById(R.id.detail_warn_layout).getVisibility() == View.VISIBLE);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void codeAndWithdrawCloseTheirDialogOnAGatewayPage() throws Exception {
		login(newMember("gateway").put("balance", "8.00").put("alipay", "gateway@example.com"));
		StubServer.failWithPage("GET /v3/common/verify");
		StubServer.failWithPage("POST /v3/balance/cash");
		WalletActivity activity = Robolectric.buildActivity(WalletActivity.class).setup().get();
		activity.findViewById(R.id.wallet_verify_button).performClick();
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());

		((EditText) activity.findViewById(R.id.wallet_balance_edittext)).setText("3");
		((EditText) activity.findViewById(R.id.wallet_verify_edittext)).setText("123456");
		activity.findViewById(R.id.wallet_confirm_button).performClick();
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		// A failed withdrawal leaves the screen open.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void codeCountdownStopsWhenTheScreenCloses() throws Exception {
		login(newMember("countdown"));
		ActivityController<WalletActivity> wallet = Robolectric.buildActivity(WalletActivity.class).setup();
		Button verify = (Button) wallet.get().findViewById(R.id.wallet_verify_button);
		verify.performClick();
		// A started countdown disables the button, so this wait confirms it is running before the
		// screen closes.
		waitUntil(() -> !verify.isEnabled());
		wallet.pause().stop().destroy();
		// 61 seconds of simulated time pass after destroy; the button would be re-enabled only if
		// the countdown kept running.
		idleFor(61000);
		assertFalse("the countdown ran on after the screen closed", verify.isEnabled());
	}
}
