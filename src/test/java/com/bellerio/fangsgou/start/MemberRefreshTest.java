/*
 * Starts SplashActivity over a stored member and waits for the server's answer to reach both the
 * application's member and the stored preferences. A member the server does not know ends up
 * cleared.
 */
package com.bellerio.fangsgou.start;

import com.bellerio.fangsgou.Activity.Splash.SplashActivity;
import com.bellerio.fangsgou.Application.FangsgouApplication;
import com.bellerio.fangsgou.Model.UserInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.UUID;

import stub.server.Store;

import static org.junit.Assert.assertEquals;

/** The first screen that starts asks the server for the stored member. */
public class MemberRefreshTest extends StartTestCase {
	@Test
	public void serverAnswerReplacesStoredMember() throws Exception {
		JSONObject member = Store.newMember("13700000201", "before");
		prefs().setUser(member.toString());
		// These changes come after the preferences were written, so the app can see them only
		// through the server's copy of this object.
		member.put("nickname", "after");
		member.put("balance", "3.50");

		Robolectric.buildActivity(SplashActivity.class).setup();
		waitUntil(() -> FangsgouApplication.getInstance().getMemberInfo().getNickname().equals("after"));
		UserInfo memberInfo = FangsgouApplication.getInstance().getMemberInfo();
		assertEquals("3.50", memberInfo.getBalance());
		assertEquals(member.getString("auth"), memberInfo.getAuth());
		assertEquals("after", new JSONObject(prefs().getUser()).getString("nickname"));
	}

	@Test
	public void unknownMemberIsCleared() throws Exception {
		// Works on a copy, so changing its uuid leaves the store's own record alone; the random
		// uuid matches no member.
		JSONObject stranger = new JSONObject(Store.newMember("13700000202", "stranger").toString());
		stranger.put("uuid", UUID.randomUUID().toString());
		prefs().setUser(stranger.toString());

		Robolectric.buildActivity(SplashActivity.class).setup();
		// An id of 0 is what an empty UserInfo reports.
		waitUntil(() -> FangsgouApplication.getInstance().getMemberInfo().getId() == 0);
		// The stored user is cleared to an empty string as well.
		assertEquals("", prefs().getUser());
	}
}
