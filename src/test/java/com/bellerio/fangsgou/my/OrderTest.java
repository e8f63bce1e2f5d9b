/*
 * Exercises the four-page order screen and its fragments against orders seeded in the member's
 * store. Orders carry a stats value: page 0 lists all of them, and pages 1 to 3 list the orders
 * with stats 1, 2 and 3, as the first test's counts show. Views are found through the activity's
 * fragment list, so page numbers follow that list's order. The rebate test then reads the same
 * order back from the bank screen.
 */
package com.bellerio.fangsgou.my;

import com.bellerio.fangsgou.AppTestCase;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.bellerio.fangsgou.Activity.Bank.BankActivity;
import com.bellerio.fangsgou.Activity.Order.OrderActivity;
import com.bellerio.fangsgou.Activity.Order.OrderAllFragment;
import com.bellerio.fangsgou.Activity.Order.OrderWaitFragment;
import com.bellerio.fangsgou.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import stub.server.Store;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class OrderTest extends AppTestCase {
	private static void order(JSONObject member, int id, int stats, String name) throws Exception {
		// Every seeded order has channel 1 and rebate 1.20. Rows show these values unless a test
		// edits the stored entry afterwards.
		add(member, "orders", new JSONObject().put("id", id).put("product_name", name).put("product_thumb", "")
				.put("stats", stats).put("channel", 1).put("rebate", "1.20")
				.put("created_at", "2024-05-01 10:00:00").put("updated_at", ""));
	}

	/** A view of one of the four pages (pages 3 and 4 are laid out as page 1). */
	private static <T extends View> T view(OrderActivity activity, int page, int id) {
		// Relies on getFragments returning the pages in order. The cast to T is unchecked, so a
		// view of the wrong type fails at the caller.
		return activity.getSupportFragmentManager().getFragments().get(page).getView().findViewById(id);
	}

	private static int count(OrderActivity activity, int page) {
		// Page 1 uses its own list id, and every other page uses the all-orders list.
		PullToRefreshListView list = view(activity, page, page == 1 ? R.id.order_wait_listview : R.id.order_all_listview);
		// When rows gives null, -1 is returned so that a waitUntil condition stays false instead
		// of throwing.
		return rows(list) == null ? -1 : rows(list).getCount();
	}

	@Test
	public void eachOrderPageListsTheMembersOrdersOfItsState() throws Exception {
		JSONObject member = login(newMember("订单"));
		order(member, 1, 1, "待返商品");
		order(member, 2, 2, "已返商品");
		order(member, 3, 3, "失效商品");
		order(member, 4, 1, "又一待返商品");
		OrderActivity activity = Robolectric.buildActivity(OrderActivity.class).setup().get();
		// The expected counts are all four orders on page 0, the two with stats 1 on page 1, and
		// one order each on pages 2 and 3.
		waitUntil(() -> count(activity, 0) == 4 && count(activity, 1) == 2 && count(activity, 2) == 1 && count(activity, 3) == 1);

		PullToRefreshListView fanli = view(activity, 2, R.id.order_all_listview);
		// A null convertView makes the adapter build a fresh row for the only stats-2 order.
		View row = rows(fanli).getView(0, null, fanli);
		assertEquals("已返商品", ((TextView) row.findViewById(R.id.order_item_title_textview)).getText().toString());
		assertEquals("已返利", ((TextView) row.findViewById(R.id.order_item_status_textview)).getText().toString());
		// The rebate is shown with the currency sign in front.
		assertEquals("￥1.20", ((TextView) row.findViewById(R.id.order_item_fprice_textview)).getText().toString());
		PullToRefreshListView lose = view(activity, 3, R.id.order_all_listview);
		assertEquals("已失效", ((TextView) rows(lose).getView(0, null, lose).findViewById(R.id.order_item_status_textview)).getText().toString());

		// The tabs turn the pages.
		ViewPager pager = activity.findViewById(R.id.order_viewpager);
		// The lose tab goes to page 3 and the wait tab to page 1.
		activity.findViewById(R.id.order_lose_textview).performClick();
		assertEquals(3, pager.getCurrentItem());
		activity.findViewById(R.id.order_wait_textview).performClick();
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void aRebatedOrderIsListedWithItsRebateLineAndCountedInTheBank() throws Exception {
		JSONObject member = login(newMember("到账"));
		// Two-digit month and day joined by a dot. The row's line must be this value followed by
		// the arrival suffix.
		String day = LocalDate.now().format(DateTimeFormatter.ofPattern("MM.dd"));
		order(member, 1, 2, "已返商品");
		// Index 0 is the order just added, since this new member has no others.
		Store.list(member, "orders").getJSONObject(0).put("payment_amount", "30.00")
				.put("updated_at", day).put("rebated_at", LocalDate.now() + " 09:30:00");
		OrderActivity activity = Robolectric.buildActivity(OrderActivity.class).setup().get();
		waitUntil(() -> count(activity, 0) == 1 && count(activity, 2) == 1);
		// The rebate line shows on both the all-orders page and the stats-2 page.
		for (int page : new int[] {0, 2}) {
			PullToRefreshListView list = view(activity, page, R.id.order_all_listview);
			TextView line = rows(list).getView(0, null, list).findViewById(R.id.order_item_ftime_textview);
			assertEquals(View.VISIBLE, line.getVisibility());
			assertEquals(day + "到账", line.getText().toString());
		}

		BankActivity bank = Robolectric.buildActivity(BankActivity.class).setup().get();
		waitUntil(() -> text(bank, R.id.bank_balance_textview).length() > 0);
		// Income and balance both equal the single order's 1.20 rebate, and payment equals its
		// payment_amount.
		assertEquals("1.20", text(bank, R.id.bank_income_textview));
		assertEquals("1.20", text(bank, R.id.bank_balance_textview));
		assertEquals("30.00", text(bank, R.id.bank_payment_textview));
	}

	@Test
	public void aMemberWithoutOrdersSeesEachPagesEmptyHint() throws Exception {
		login(newMember("无订单"));
		OrderActivity activity = Robolectric.buildActivity(OrderActivity.class).setup().get();
		waitUntil(() -> view(activity, 0, R.id.order_all_warn_layout).getVisibility() == View.VISIBLE
				&& view(activity, 1, R.id.order_wait_warn_layout).getVisibility() == View.VISIBLE
				&& view(activity, 2, R.id.order_all_warn_layout).getVisibility() == View.VISIBLE
				&& view(activity, 3, R.id.order_all_warn_layout).getVisibility() == View.VISIBLE);
	}

	@Test
	public void aPageWhoseViewIsMadeAgainListsTheOrdersItLoadsThen() throws Exception {
		JSONObject member = login(newMember("重建"));
		order(member, 1, 1, "待返商品");
		// Both fragments are hosted on their own, outside OrderActivity.
		Fragment[] pages = {host(new OrderAllFragment()), host(new OrderWaitFragment())};
		PullToRefreshListView all = pages[0].getView().findViewById(R.id.order_all_listview);
		PullToRefreshListView wait = pages[1].getView().findViewById(R.id.order_wait_listview);
		waitUntil(() -> rows(all).getCount() == 1 && rows(wait).getCount() == 1);

		// Added after the first load, so only a new request can bring the count to 2.
		order(member, 2, 1, "又一待返商品");
		for (Fragment page : pages) {
			// Detaching and attaching again makes each page build its view again, which must load
			// the orders again.
			page.getFragmentManager().beginTransaction().detach(page).commitNow();
			page.getFragmentManager().beginTransaction().attach(page).commitNow();
		}
		waitUntil(() -> rows(all).getCount() == 2 && rows(wait).getCount() == 2);
	}

	@Test
	public void aGatewayErrorPageShowsEachPagesEmptyHint() throws Exception {
		login(newMember("网关"));
		// Only the record request fails, so every page falls back to its empty hint.
		StubServer.failWithPage("GET /v3/orders/record");
		OrderActivity activity = Robolectric.buildActivity(OrderActivity.class).setup().get();
		waitUntil(() -> view(activity, 0, R.id.order_all_warn_layout).getVisibility() == View.VISIBLE
				&& view(activity, 1, R.id.order_wait_warn_layout).getVisibility() == View.VISIBLE);
	}

	@Test
	public void aRowRecycledForAnOrderOfNoKnownChannelShowsNoChannelIcon() throws Exception {
		JSONObject member = login(newMember("渠道"));
		order(member, 1, 1, "淘宝商品");
		order(member, 2, 1, "站外商品");
		// Order 1 gets channel 0, which matches no known channel, while order 2 keeps channel 1.
		Store.list(member, "orders").getJSONObject(0).put("channel", 0);
		OrderActivity activity = Robolectric.buildActivity(OrderActivity.class).setup().get();
		// recycledChannelIcon is a base class helper that returns a recycled row's channel image;
		// null means no icon is shown.
		assertNull(recycledChannelIcon(view(activity, 0, R.id.order_all_listview), R.id.order_item_channel_imageview));
		assertNull(recycledChannelIcon(view(activity, 1, R.id.order_wait_listview), R.id.order_item_channel_imageview));
	}
}
