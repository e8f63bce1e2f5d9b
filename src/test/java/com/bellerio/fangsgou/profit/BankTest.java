/*
 * Robolectric tests for BankActivity's profit summary and BankDetailActivity's paged balance log,
 * with figures derived by the stub server from the member's orders. The order helper builds each
 * order so its creation and rebate times match, which makes "today" tests depend on a single date.
 * BankActivity passes its three totals on to the detail screen as intent extras, and the detail
 * screen shows those extras rather than recomputing them. The last test checks both screens after
 * gateway error pages.
 */
package com.bellerio.fangsgou.profit;

import com.bellerio.fangsgou.AppTestCase;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bellerio.fangsgou.Activity.Bank.BankActivity;
import com.bellerio.fangsgou.Activity.Bank.BankDetailActivity;
import com.bellerio.fangsgou.Activity.Invite.VipActivity;
import com.bellerio.fangsgou.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;

import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class BankTest extends AppTestCase {
	/**
	 * stats selects how an order counts toward the totals; rebatedAt fills both created_at and
	 * rebated_at.
	 */
	private static JSONObject order(int id, int stats, String rebate, String payment, String rebatedAt) throws Exception {
		return new JSONObject().put("id", id).put("product_name", "商品" + id).put("stats", stats).put("rebate", rebate)
				.put("payment_amount", payment).put("created_at", rebatedAt).put("rebated_at", rebatedAt);
	}

	@Test
	public void bankShowsProfitFromTheOrdersAndOpensVipAndDetail() throws Exception {
		JSONObject member = login(newMember("bank"));
		add(member, "orders", order(1, 2, "1.80", "30.00", "2020-01-01 08:00:00"));
		add(member, "orders", order(2, 1, "0.50", "10.00", LocalDate.now() + " 08:00:00"));
		add(member, "orders", order(3, 3, "9.00", "99.00", LocalDate.now() + " 08:00:00"));
		add(member, "orders", order(4, 2, "3.20", "40.00", LocalDate.now() + " 09:00:00"));
		BankActivity activity = Robolectric.buildActivity(BankActivity.class).setup().get();
		waitUntil(() -> text(activity, R.id.bank_balance_textview).length() > 0);
		// Income counts only today's orders with stats 2: order 4 gives 3.20, while order 2 (stats
		// 1) and order 3 (stats 3) are excluded.
		assertEquals("3.20", text(activity, R.id.bank_income_textview));
		// Balance sums rebates of all stats 2 orders regardless of date: 1.80 + 3.20 = 5.00.
		assertEquals("5.00", text(activity, R.id.bank_balance_textview));
		// Payment sums every order except stats 3: 30.00 + 10.00 + 40.00 = 80.00.
		assertEquals("80.00", text(activity, R.id.bank_payment_textview));
		assertEquals("成为VIP", text(activity, R.id.bank_confirm_button));

		activity.findViewById(R.id.bank_confirm_button).performClick();
		assertEquals(VipActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		activity.findViewById(R.id.bank_detail_textview).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(BankDetailActivity.class.getName(), next.getComponent().getClassName());
		// The detail screen receives the summary's strings unchanged as income, balance and
		// payment extras.
		assertEquals("3.20", next.getStringExtra("income"));
		assertEquals("5.00", next.getStringExtra("balance"));
		assertEquals("80.00", next.getStringExtra("payment"));
	}

	@Test
	public void vipMemberSeesTheRecommendLabel() throws Exception {
		JSONObject member = newMember("bankvip");
		member.put("is_vip", true);
		login(member);
		BankActivity activity = Robolectric.buildActivity(BankActivity.class).setup().get();
		// For a VIP member the same button shows the referral label, and the figures are not
		// needed to decide it.
		assertEquals("推荐VIP好友", ((Button) activity.findViewById(R.id.bank_confirm_button)).getText().toString());
	}

	@Test
	public void detailListsTheBalanceLogPaged() throws Exception {
		JSONObject member = login(newMember("bankdetail"));
		for (int i = 1; i <= 21; i++) {
			add(member, "orders", order(i, 2, i + ".00", "50.00", String.format("2024-03-%02d 12:00:00", i)));
		}
		// The header values match the seeded orders (1 + ... + 21 = 231, 21 × 50 = 1050), but the
		// screen shows the extras as given.
		Intent intent = new Intent().putExtra("income", "0.00").putExtra("balance", "231.00").putExtra("payment", "1050.00");
		BankDetailActivity activity = Robolectric.buildActivity(BankDetailActivity.class, intent).setup().get();
		assertEquals("231.00", text(activity, R.id.bank_detail_balance_textview));
		assertEquals("1050.00", text(activity, R.id.bank_detail_payment_textview));

		ListView rows = ((PullToRefreshListView) activity.findViewById(R.id.bank_detail_listview)).getRefreshableView();
		// The first page holds 20 rows, newest first, so the 21st order heads the list.
		waitUntil(() -> rows(rows).getCount() == 20);
		View first = rows(rows).getView(0, null, rows);
		assertEquals("21.00", ((TextView) first.findViewById(R.id.bank_detail_item_balance_textview)).getText().toString());
		assertEquals("2024-03-21 12:00:00", ((TextView) first.findViewById(R.id.bank_detail_item_time_textview)).getText().toString());

		// loadData(3) must fetch the one remaining order; the empty warning stays hidden because
		// rows exist.
		activity.loadData(3);
		waitUntil(() -> rows(rows).getCount() == 21);
		assertEquals(View.GONE, activity.findViewById(R.id.bank_detail_warn_layout).getVisibility());
	}

	@Test
	public void aGatewayErrorPageClosesTheDialogAndEndsThePull() throws Exception {
		login(newMember("bankgateway"));
		StubServer.failWithPage("GET /v3/bank/profit");
		StubServer.failWithPage("GET /v3/bank/detail");
		Robolectric.buildActivity(BankActivity.class).setup();
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());

		BankDetailActivity detail = Robolectric.buildActivity(BankDetailActivity.class).setup().get();
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		PullToRefreshListView list = (PullToRefreshListView) detail.findViewById(R.id.bank_detail_listview);
		// The refresh flag is cleared so that only the failed request can end the pull being
		// awaited.
		list.setRefreshing(false);
		pullDown(list);
		waitUntil(() -> !list.isRefreshing());
	}
}
