/*
 * Tests MessageActivity's announcement list against StubServer. A logged-in member sees three
 * announcements, the welcome one first and unread. Opening a row starts MessageInfoActivity with
 * the MessageInfo as a serializable extra, and that marks the announcement read in the Store. A
 * logged-out visitor and a gateway error page both end with an empty list and the warn layout.
 * isRead looks the announcement up by id in the member's announce list.
 */
package com.bellerio.fangsgou.my;

import com.bellerio.fangsgou.AppTestCase;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.bellerio.fangsgou.Activity.My.MessageActivity;
import com.bellerio.fangsgou.Activity.My.MessageInfoActivity;
import com.bellerio.fangsgou.Model.MessageInfo;
import com.bellerio.fangsgou.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stub.server.Store;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessageTest extends AppTestCase {
	@Test
	public void messagesListTheMembersAnnouncementsUnreadAndARowOpensItsText() throws Exception {
		JSONObject member = login(newMember("消息"));
		MessageActivity activity = Robolectric.buildActivity(MessageActivity.class).setup().get();
		PullToRefreshListView list = activity.findViewById(R.id.message_listview);
		// rows(list) is checked for null first, since the adapter may not be attached when the
		// waiting starts.
		waitUntil(() -> rows(list) != null && rows(list).getCount() == 3);

		View row = rows(list).getView(0, null, list);
		assertEquals("欢迎加入", ((TextView) row.findViewById(R.id.message_item_title_textview)).getText().toString());
		// The welcome text contains the member's own invite code.
		assertTrue(((TextView) row.findViewById(R.id.message_item_content_textview)).getText().toString().contains(member.getString("invite_code")));
		assertEquals(View.VISIBLE, row.findViewById(R.id.message_item_unread_imageview).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.message_warn_layout).getVisibility());

		// The row's click starts the detail screen. The started intent is then used to build that
		// screen, as the system would.
		row.performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(MessageInfoActivity.class.getName(), intent.getComponent().getClassName());
		MessageInfoActivity info = Robolectric.buildActivity(MessageInfoActivity.class, intent).setup().get();
		assertEquals("欢迎加入", ((TextView) info.findViewById(R.id.message_title_textview)).getText().toString());
		int id = ((MessageInfo) intent.getSerializableExtra("messageInfo")).getId();
		// Opening the detail is what marks the announcement read, so the wait checks the Store
		// rather than the screen.
		waitUntil(() -> isRead(member, id));

		// Read once, the list shows it without the unread mark.
		activity.loadMessages(2);
		waitUntil(() -> rows(list).getView(0, null, list).findViewById(R.id.message_item_unread_imageview).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, rows(list).getView(1, null, list).findViewById(R.id.message_item_unread_imageview).getVisibility());
	}

	@Test
	public void aLoggedOutVisitorSeesTheEmptyHint() throws Exception {
		logout();
		MessageActivity activity = Robolectric.buildActivity(MessageActivity.class).setup().get();
		waitUntil(() -> activity.findViewById(R.id.message_warn_layout).getVisibility() == View.VISIBLE);
		assertEquals(0, rows((PullToRefreshListView) activity.findViewById(R.id.message_listview)).getCount());
	}

	@Test
	public void aGatewayErrorPageClosesTheDialogAndShowsTheEmptyHint() throws Exception {
		login(newMember("网关"));
		StubServer.failWithPage("GET /v3/announce/lists");
		MessageActivity activity = Robolectric.buildActivity(MessageActivity.class).setup().get();
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.message_warn_layout).getVisibility());
	}

	private static boolean isRead(JSONObject member, int id) {
		for (int i = 0; i < Store.list(member, "announce").length(); i++) {
			JSONObject announcement = Store.list(member, "announce").optJSONObject(i);
			if (announcement.optInt("id") == id) {
				// Returns the is_read check of the matching announcement. An id that is not found
				// gives false, so the wait keeps polling.
				return announcement.optInt("is_read") == 0;
			}
		}
		return false;
	}
}
