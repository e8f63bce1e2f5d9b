/*
 * Drives the friend list screen against the StubServer data. Each test logs a member in, builds an
 * invitation tree with invitedBy, and opens FriendActivity through open with title, level and vip
 * extras. It then waits for the list adapter to fill and reads rows with text. The tests cover
 * paging 20 rows at a time with the newest invitation first, the inviter column for second-level
 * friends, a reused row view being overwritten, and the empty hint after a gateway error page.
 * InviteTestCase resets ShareSDK after each test.
 */
package com.bellerio.fangsgou.invite;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.bellerio.fangsgou.Activity.Invite.FriendActivity;
import com.bellerio.fangsgou.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class FriendTest extends InviteTestCase {
	/**
	 * Building through setup runs create, start and resume, so the first referral request is
	 * already sent when the caller gets the activity. Level and vip travel as strings, for example
	 * level "1" and vip "0".
	 */
	static FriendActivity open(String title, String level, String vip) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FriendActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("level", level);
		intent.putExtra("vip", vip);
		return Robolectric.buildActivity(FriendActivity.class, intent).setup().get();
	}

	/**
	 * Reads a row's TextView by id as a plain String so it can go into assertEquals. It throws
	 * ClassCastException if the id is not a TextView.
	 */
	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void theFriendsOfOneLevelAndVipStateArePagedNewestFirst() throws Exception {
		JSONObject member = login(newMember("好友多"));
		// Twenty-two non-VIP friends invited a day apart make friend 22 the newest. One page of 20
		// then leaves two rows for the next load.
		for (int i = 1; i <= 22; i++) {
			invitedBy(member, "友" + i, false, String.format("2024-03-%02d 10:00:00", i));
		}
		// A VIP friend at the same level, which the vip "0" list must leave out, so the total
		// stays at 22.
		invitedBy(member, "贵宾", true, "2024-05-01 10:00:00");

		FriendActivity activity = open("1级好友", "1", "0");
		PullToRefreshListView list = activity.findViewById(R.id.friend_listview);
		// A full first page keeps both pull directions on, because more rows may follow.
		waitUntil(() -> rows(list).getCount() == 20);
		assertEquals("1级好友", ((TextView) activity.findViewById(R.id.friend_title_textview)).getText().toString());
		View first = rows(list).getView(0, null, list);
		assertEquals("友22", text(first, R.id.friend_item_name_textview));
		// The time column joins the level label and the date part of the invitation time with two
		// spaces; the clock part is dropped.
		assertEquals("1级会员  2024-03-22", text(first, R.id.friend_item_time_textview));
		assertEquals(PullToRefreshBase.Mode.BOTH, list.getMode());

		// The rows are appended, not replaced: the count grows from 20 to 22, and the oldest
		// friend ends up in the last row.
		activity.loadReferrals(3);
		waitUntil(() -> rows(list).getCount() == 22);
		assertEquals("友1", text(rows(list).getView(21, null, list), R.id.friend_item_name_textview));
		// Once the last, short page has arrived, pull-up loading is switched off and only
		// pull-to-refresh stays.
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, list.getMode());
	}

	@Test
	public void levelTwoFriendsShowWhoInvitedThemAndAnEmptyListItsHint() throws Exception {
		JSONObject member = login(newMember("二级"));
		JSONObject friend = invitedBy(member, "一级甲", false, "2024-04-01 10:00:00");
		// Of the two second-level friends only this one is VIP, so the level 2, vip 1 list has
		// exactly one row.
		invitedBy(friend, "二级乙", true, "2024-04-02 10:00:00");
		invitedBy(friend, "二级丙", false, "2024-04-03 10:00:00");

		FriendActivity vip = open("2级VIP好友", "2", "1");
		PullToRefreshListView list = vip.findViewById(R.id.friend_listview);
		waitUntil(() -> rows(list).getCount() == 1);
		View row = rows(list).getView(0, null, list);
		assertEquals("二级乙", text(row, R.id.friend_item_name_textview));
		// Second-level rows also show the nickname of the first-level member who invited them.
		assertEquals("一级甲", text(row, R.id.friend_item_pname_textview));
		assertEquals("2级会员  2024-04-02", text(row, R.id.friend_item_time_textview));
		assertEquals(View.GONE, vip.findViewById(R.id.friend_warn_layout).getVisibility());

		// No first-level friend is VIP, so this list comes back empty and the warn layout must
		// become visible.
		FriendActivity none = open("1级VIP好友", "1", "1");
		waitUntil(() -> none.findViewById(R.id.friend_warn_layout).getVisibility() == View.VISIBLE);
	}

	@Test
	public void aRecycledRowOfAFriendWhoseInviterHasNoNicknameShowsNoInviter() throws Exception {
		JSONObject member = login(newMember("回收"));
		invitedBy(invitedBy(member, "一级甲", false, "2024-04-01 10:00:00"), "二级乙", false, "2024-04-03 10:00:00");
		// This first-level friend has an empty nickname. Its invitee was invited earlier than the
		// other second-level friend, so it sorts into the second row.
		invitedBy(invitedBy(member, "", false, "2024-04-01 11:00:00"), "二级丙", false, "2024-04-02 10:00:00");

		FriendActivity activity = open("2级好友", "2", "0");
		PullToRefreshListView list = activity.findViewById(R.id.friend_listview);
		waitUntil(() -> rows(list).getCount() == 2);
		View row = rows(list).getView(0, null, list);
		assertEquals("一级甲", text(row, R.id.friend_item_pname_textview));
		// Passing the first row's view back as convertView makes the adapter reuse it. The inviter
		// text must then be cleared rather than keep the previous row's nickname.
		rows(list).getView(1, row, list);
		assertEquals("二级丙", text(row, R.id.friend_item_name_textview));
		assertEquals("", text(row, R.id.friend_item_pname_textview));
	}

	@Test
	public void aGatewayErrorPageClosesTheDialogAndShowsTheEmptyHint() throws Exception {
		login(newMember("网关"));
		// The referrals route answers with an error page instead of JSON. The screen must still
		// dismiss its progress dialog and show the empty hint.
		StubServer.failWithPage("GET /v3/member/referrals");
		FriendActivity activity = open("1级好友", "1", "0");
		waitUntil(() -> activity.findViewById(R.id.friend_warn_layout).getVisibility() == View.VISIBLE);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
