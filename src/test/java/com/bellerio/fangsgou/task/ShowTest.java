/*
 * Exercises the show-order screens against the stub server. ShowActivity takes an order code,
 * typed or found on the clipboard, and submits it. ShowListActivity lists the member's own shows
 * with status images or an empty view. ShowListFriendActivity lists the shows of members whose
 * introducer is this member's invite code. Every test logs in a new member and uses fresh codes,
 * so records from other tests cannot match.
 */
package com.bellerio.fangsgou.task;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellerio.fangsgou.Activity.Show.ShowActivity;
import com.bellerio.fangsgou.Activity.Show.ShowListActivity;
import com.bellerio.fangsgou.Activity.Show.ShowListFriendActivity;
import com.bellerio.fangsgou.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stub.server.Store;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShowTest extends TaskTestCase {
	/**
	 * Seeded from the clock so separate runs start at different codes; each newCode call
	 * increments it before use.
	 */
	private static long codes = System.nanoTime() % 1000000;

	/** A show code of 18 digits no other test uses. */
	private static synchronized String newCode() {
		// A fixed eight-digit prefix plus the counter padded to ten digits: a counter of 42
		// becomes 43 and gives "202401010000000043". The method is synchronized, so concurrent
		// callers never share a value.
		return String.format("20240101%010d", ++codes);
	}

	private static JSONObject show(String sn, int stats) throws Exception {
		// Builds a show record as the store lists it; id and sn carry the same value, and stats
		// picks the status.
		return new JSONObject().put("id", sn).put("sn", sn).put("stats", stats).put("title", "晒单" + sn)
				.put("amount", "1.50").put("payment_amount", "30.00").put("created_at", "2024-01-01 10:00:00");
	}

	@Test
	public void typedCodeIsSubmittedAndRecorded() throws Exception {
		JSONObject member = login(newMember("晒单"));
		ShowActivity activity = Robolectric.buildActivity(ShowActivity.class).setup().get();
		Button submit = (Button) activity.findViewById(R.id.show_confirm_button);
		String code = newCode();
		((EditText) activity.findViewById(R.id.show_sn_edittext)).setText(code);
		// An 18-digit code turns submit on.
		assertTrue(submit.isEnabled());

		submit.performClick();
		waitUntil(() -> Store.list(member, "show").length() == 1);
		assertEquals(code, Store.list(member, "show").getJSONObject(0).getString("sn"));
		// Submitting records the show and credits 20 points to the store's member.
		assertEquals("20", member.getString("integral"));
	}

	@Test
	public void pastedCodeIsFoundOnTheClipboard() throws Exception {
		login(newMember("剪贴板"));
		String code = newCode();
		ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		// The clip is placed before the screen starts, because the screen picks the code up during
		// setup.
		clipboard.setPrimaryClip(ClipData.newPlainText("code", code));
		ShowActivity activity = Robolectric.buildActivity(ShowActivity.class).setup().get();
		assertEquals(code, ((EditText) activity.findViewById(R.id.show_sn_edittext)).getText().toString());
		assertTrue(activity.findViewById(R.id.show_confirm_button).isEnabled());
	}

	@Test
	public void codeOfWrongLengthOrNotDigitsKeepsSubmitOff() throws Exception {
		login(newMember("错码"));
		ShowActivity activity = Robolectric.buildActivity(ShowActivity.class).setup().get();
		EditText input = (EditText) activity.findViewById(R.id.show_sn_edittext);
		Button submit = (Button) activity.findViewById(R.id.show_confirm_button);
		assertFalse(submit.isEnabled());
		// 15 digits is too short, 21 digits is too long, and 18 characters containing a letter is
		// not all digits.
		for (String code : new String[] {"123456789012345", "123456789012345678901", "12345678901234567a"}) {
			input.setText(code);
			assertFalse(code, submit.isEnabled());
		}
		// Sixteen digits are accepted, as are the 18 of newCode.
		input.setText("1234567890123456");
		assertTrue(submit.isEnabled());
	}

	@Test
	public void codeAlreadyUsedIsRefused() throws Exception {
		String code = newCode();
		// The code is taken before either member logs in, so both members submit the same value.
		JSONObject first = login(newMember("先用"));
		ShowActivity activity = Robolectric.buildActivity(ShowActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.show_sn_edittext)).setText(code);
		activity.findViewById(R.id.show_confirm_button).performClick();
		waitUntil(() -> Store.list(first, "show").length() == 1);

		JSONObject second = login(newMember("后用"));
		ShowActivity again = Robolectric.buildActivity(ShowActivity.class).setup().get();
		((EditText) again.findViewById(R.id.show_sn_edittext)).setText(code);
		again.findViewById(R.id.show_confirm_button).performClick();
		// The refusal ends with the dialog closed; the second member gets no record and no points.
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, Store.list(second, "show").length());
		assertEquals("0", second.getString("integral"));
	}

	@Test
	public void showOrdersListWithStatusImagesOrTheEmptyView() throws Exception {
		JSONObject member = login(newMember("有晒单"));
		// Two shows are appended straight to the store; the screen reads them through the server.
		Store.list(member, "show").put(show("111", 1)).put(show("222", 2));
		ShowListActivity activity = Robolectric.buildActivity(ShowListActivity.class).setup().get();
		PullToRefreshListView list = (PullToRefreshListView) activity.findViewById(R.id.show_record_listview);
		waitUntil(() -> rows(list).getCount() == 2);
		assertEquals("晒单111", ((TextView) row(list, 0).findViewById(R.id.show_item_title_textview)).getText().toString());
		ImageView status = (ImageView) row(list, 1).findViewById(R.id.show_item_status_imageview);
		// A stats value of 2 shows the show_status_2 drawable.
		assertEquals(R.drawable.show_status_2, shadowOf(status.getDrawable()).getCreatedFromResId());
		assertEquals(android.view.View.GONE, activity.findViewById(R.id.show_record_warn_layout).getVisibility());

		// A member with no shows gets the warning layout.
		login(newMember("无晒单"));
		ShowListActivity empty = Robolectric.buildActivity(ShowListActivity.class).setup().get();
		waitUntil(() -> empty.findViewById(R.id.show_record_warn_layout).getVisibility() == android.view.View.VISIBLE);
	}

	@Test
	public void friendsShowOrdersAreThoseOfInvitedMembers() throws Exception {
		JSONObject member = newMember("邀请人");
		JSONObject friend = newMember("好友");
		// The introducer link makes friend's show visible to member; the third member's show has
		// no link and must not appear.
		friend.put("introducer", member.getString("invite_code"));
		Store.list(friend, "show").put(show("333", 0));
		Store.list(newMember("路人"), "show").put(show("444", 0));
		// login comes after the store edits; the list must hold exactly one row.
		login(member);
		ShowListFriendActivity activity = Robolectric.buildActivity(ShowListFriendActivity.class).setup().get();
		PullToRefreshListView list = (PullToRefreshListView) activity.findViewById(R.id.show_record_listview);
		waitUntil(() -> rows(list).getCount() == 1);
		// The row shows the order code after a fixed label.
		assertEquals("订单号：333", ((TextView) row(list, 0).findViewById(R.id.show_item_sn_textview)).getText().toString());
	}

	@Test
	public void aGatewayErrorPageOnTheFriendsListClosesTheDialogAndShowsTheEmptyView() throws Exception {
		login(newMember("网关"));
		// The friends request fails with an error page; the screen must still close its dialog and
		// show the empty view.
		StubServer.failWithPage("GET /v3/memberorder/friends");
		ShowListFriendActivity activity = Robolectric.buildActivity(ShowListFriendActivity.class).setup().get();
		waitUntil(() -> activity.findViewById(R.id.show_record_warn_layout).getVisibility() == android.view.View.VISIBLE);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aGatewayErrorPageOnTheOwnListOrASubmitClosesTheDialog() throws Exception {
		login(newMember("网关页"));
		StubServer.failWithPage("GET /v3/memberorder/myOrder");
		// Both the list request and the submit fail with error pages.
		StubServer.failWithPage("POST /v4/tasks/execute");
		ShowListActivity list = Robolectric.buildActivity(ShowListActivity.class).setup().get();
		waitUntil(() -> list.findViewById(R.id.show_record_warn_layout).getVisibility() == android.view.View.VISIBLE);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		ShowActivity activity = Robolectric.buildActivity(ShowActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.show_sn_edittext)).setText(newCode());
		activity.findViewById(R.id.show_confirm_button).performClick();
		// A failed submit must also end with the dialog closed.
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
	}
}
