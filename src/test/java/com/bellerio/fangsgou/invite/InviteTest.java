/*
 * Tests the referral overview in the Invite package's InviteActivity. Figures come from StubServer
 * and are computed from the members a logged-in member invited. Buttons open FriendActivity with
 * level and vip extras, and others open the show and VIP screens. Sharing needs a share URL in
 * Preferences, and the progress dialog must close when the count request gets an error page.
 * Members and orders go into the Store before the activity is built, because setup sends the
 * request.
 */
package com.bellerio.fangsgou.invite;

import android.app.Dialog;
import android.content.Intent;

import com.bellerio.fangsgou.Activity.Invite.FriendActivity;
import com.bellerio.fangsgou.Activity.Invite.InviteActivity;
import com.bellerio.fangsgou.Activity.Invite.VipActivity;
import com.bellerio.fangsgou.Activity.Show.ShowListFriendActivity;
import com.bellerio.fangsgou.Common.util.Preferences;
import com.bellerio.fangsgou.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;

import stub.server.Store;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InviteTest extends InviteTestCase {
	@Test
	public void theReferralFiguresAreComputedFromTheInvitedMembers() throws Exception {
		JSONObject member = login(newMember("邀请人"));
		// The date is relative to today, so the yesterday columns count these members whatever day
		// the test runs.
		String yesterday = LocalDate.now().minusDays(1) + " 09:00:00";
		JSONObject a = invitedBy(member, "甲", false, yesterday);
		JSONObject b = invitedBy(member, "乙", true, "2024-01-01 10:00:00");
		invitedBy(member, "丙", false, LocalDate.now() + " 08:00:00");
		invitedBy(a, "丁", false, "2024-02-01 10:00:00");
		invitedBy(b, "戊", true, yesterday);
		// Invited by a different member, so it must appear in none of this member's figures.
		invitedBy(newMember("别人"), "己", false, yesterday);
		// Only orders with stats 2 count towards profit. Of a's two rebates, 3.00 and 9.00, only
		// the 3.00 is expected.
		Store.list(a, "orders").put(new JSONObject().put("sn", "1").put("stats", 2).put("rebate", "3.00"));
		Store.list(a, "orders").put(new JSONObject().put("sn", "2").put("stats", 1).put("rebate", "9.00"));
		Store.list(b, "orders").put(new JSONObject().put("sn", "3").put("stats", 2).put("rebate", "5.50"));

		InviteActivity activity = Robolectric.buildActivity(InviteActivity.class).setup().get();
		waitUntil(() -> text(activity, R.id.invite_1level_textview).length() > 0);
		// Traced from the data. Non-VIP first level is a and today's member (2), of whom only a
		// joined yesterday (1). Non-VIP second level is a's invitee (1), who did not join
		// yesterday (0). VIP first level is b (1), who joined long ago (0 yesterday). VIP second
		// level is b's VIP invitee (1), who joined yesterday (1). Profit 3.00 and VIP profit 5.50
		// come from a's and b's stats-2 orders.
		assertEquals("3.00", text(activity, R.id.invite_profit_textview));
		assertEquals("2", text(activity, R.id.invite_1level_textview));
		assertEquals("1", text(activity, R.id.invite_2level_textview));
		assertEquals("1", text(activity, R.id.invite_1levely_textview));
		assertEquals("0", text(activity, R.id.invite_2levely_textview));
		assertEquals("5.50", text(activity, R.id.invite_profitVip_textview));
		assertEquals("1", text(activity, R.id.invite_1levelVip_textview));
		assertEquals("1", text(activity, R.id.invite_2levelVip_textview));
		assertEquals("0", text(activity, R.id.invite_1levelyVip_textview));
		assertEquals("1", text(activity, R.id.invite_2levelyVip_textview));
	}

	@Test
	public void theRowsOpenTheFriendListsShowOrdersAndVip() throws Exception {
		login(newMember("行"));
		InviteActivity activity = Robolectric.buildActivity(InviteActivity.class).setup().get();
		// Each entry holds a button id, then the level and the vip flag that FriendActivity must
		// receive as string extras.
		int[][] rows = {{R.id.invite_1level_button, 1, 0}, {R.id.invite_2level_button, 2, 0},
				{R.id.invite_1levelyVip_button, 1, 1}, {R.id.invite_2levelVip_button, 2, 1}};
		for (int[] row : rows) {
			activity.findViewById(row[0]).performClick();
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(FriendActivity.class.getName(), intent.getComponent().getClassName());
			// Prefixing an empty string turns the int into the string form the extras carry.
			assertEquals("" + row[1], intent.getStringExtra("level"));
			assertEquals("" + row[2], intent.getStringExtra("vip"));
		}
		activity.findViewById(R.id.invite_show_button).performClick();
		assertEquals(ShowListFriendActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.invite_vip_button).performClick();
		Intent vip = shadowOf(activity).getNextStartedActivity();
		assertEquals(VipActivity.class.getName(), vip.getComponent().getClassName());
		// The VIP screen is built from the very intent it was started with. Its back handler,
		// called here with a null view, must finish it.
		VipActivity vipActivity = Robolectric.buildActivity(VipActivity.class, vip).setup().get();
		vipActivity.backOnClick(null);
		assertTrue(vipActivity.isFinishing());
	}

	@Test
	public void theInviteLinkIsSharedToEachPlatformOnlyWhenTheAppHasAShareUrl() throws Exception {
		login(newMember("分享"));
		Preferences settings = prefs();
		// With an empty share URL, clicking share must open no sheet.
		settings.setShareUrl("");
		InviteActivity activity = Robolectric.buildActivity(InviteActivity.class).setup().get();
		waitUntil(() -> text(activity, R.id.invite_1level_textview).length() > 0);
		// Before the click the latest dialog is the progress dialog. If it is still the latest
		// afterwards, no share sheet was created.
		Dialog progress = ShadowDialog.getLatestDialog();
		activity.findViewById(R.id.invite_share_button).performClick();
		assertEquals(progress, ShadowDialog.getLatestDialog());

		settings.setShareUrl("https://www.shop.example/register");
		activity.findViewById(R.id.invite_share_button).performClick();
		Dialog sheet = ShadowDialog.getLatestDialog();
		assertTrue(sheet.isShowing());
		shareToEachPlatform(sheet);
		// Restores the empty value set at the start of this test.
		settings.setShareUrl("");
	}

	@Test
	public void aGatewayErrorPageForTheFiguresClosesTheDialog() throws Exception {
		login(newMember("网关"));
		// Only the count request fails, and the dialog must still be dismissed.
		StubServer.failWithPage("GET /v3/member/referralsCount");
		Robolectric.buildActivity(InviteActivity.class).setup();
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
	}
}
