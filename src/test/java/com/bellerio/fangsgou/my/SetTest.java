/*
 * Robolectric tests for the settings screen as seen by logged-out and logged-in members, running
 * against the stub server and the account helpers of AccountTestCase. open() builds SetActivity
 * and, for a logged-in member, waits for the refresh the screen starts, so later assertions see
 * settled state. Covered here are push switching, which is keyed on is_push 2 for on and 1 for
 * off, the login redirect that resumes the tapped action, cache clearing, update checks,
 * navigation, and logout, which also signs out of ShareSDK QQ and Alibc. The last test checks that
 * push and logout finish even when the server returns a gateway page.
 */
package com.bellerio.fangsgou.my;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.ImageView;

import com.bellerio.fangsgou.Activity.Invite.InviteActivity;
import com.bellerio.fangsgou.Activity.Login.AboutActivity;
import com.bellerio.fangsgou.Activity.Login.AgreementActivity;
import com.bellerio.fangsgou.Activity.Login.FeedbackActivity;
import com.bellerio.fangsgou.Activity.Login.LoginActivity;
import com.bellerio.fangsgou.Activity.My.MyInfoActivity;
import com.bellerio.fangsgou.Activity.My.SetActivity;
import com.bellerio.fangsgou.Common.util.Preferences;
import com.bellerio.fangsgou.Model.UserInfo;
import com.bellerio.fangsgou.R;
import com.bellerio.fangsgou.login.AccountTestCase;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import com.alibaba.baichuan.trade.biz.login.AlibcLogin;
import stub.server.Store;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class SetTest extends AccountTestCase {
	/**
	 * The member is read before the screen starts because the screen refreshes it; waiting on that
	 * snapshot avoids racing the refresh. An id of 0 means logged out, and then no refresh is
	 * awaited.
	 */
	private static SetActivity open() throws Exception {
		UserInfo before = member();
		SetActivity activity = Robolectric.buildActivity(SetActivity.class).setup().get();
		if (before.getId() > 0) {
			waitForMemberRefresh(before);
		}
		return activity;
	}

	/**
	 * Reads the switch state from the drawable's resource id, since that image is the only on/off
	 * indicator the screen exposes.
	 */
	private static int switchImage(Activity activity) {
		return shadowOf(((ImageView) activity.findViewById(R.id.set_swith_imageview)).getDrawable()).getCreatedFromResId();
	}

	private static String next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void showsStateOfLoggedOutAndLoggedInMember() throws Exception {
		SetActivity activity = open();
		assertEquals("登录", text(activity, R.id.set_login_button));
		assertEquals(R.drawable.switch_off, switchImage(activity));
		// The version label is compared as a fixed string, so it must change together with the
		// app's version name.
		assertEquals("1.2.0710", text(activity, R.id.set_version_textview));
		assertEquals(R.drawable.avatar_female,
				shadowOf(((ImageView) activity.findViewById(R.id.set_avatar_imageview)).getDrawable()).getCreatedFromResId());

		JSONObject member = newMember("推送");
		member.put("is_push", 2).put("birth", "1990-01-01");
		login(member);
		activity = Robolectric.buildActivity(SetActivity.class).setup().get();
		assertEquals("退出登录", text(activity, R.id.set_login_button));
		assertEquals(R.drawable.switch_open, switchImage(activity));
	}

	@Test
	public void loggedOutRowsAskToLogInThenGoOn() throws Exception {
		SetActivity activity = open();
		int[] rows = {R.id.set_info_button, R.id.set_push_button, R.id.set_invite_button};
		for (int i = 0; i < rows.length; i++) {
			// The member is logged out on every pass, because the previous pass logged in.
			loggedOut();
			activity.findViewById(rows[i]).performClick();
			org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
			assertEquals(LoginActivity.class.getName(), asked.intent.getComponent().getClassName());
			// Each row asks for login with its own request code: 1 for info, 2 for push, 3 for
			// invite. The result handler uses this code to decide what to resume.
			assertEquals(i + 1, asked.requestCode);

			JSONObject member = login("行" + i);
			// Delivering RESULT_OK reruns the tapped row's action with the newly logged-in member.
			shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent());
			assertEquals("退出登录", text(activity, R.id.set_login_button));
			if (i == 0) {
				assertEquals(MyInfoActivity.class.getName(), next(activity));
			} else if (i == 1) {
				// The push row resumes asynchronously, so both the stored flag and the switch
				// image are polled.
				waitUntil(() -> member.getInt("is_push") == 2 && switchImage(activity) == R.drawable.switch_open);
			} else {
				assertEquals(InviteActivity.class.getName(), next(activity));
			}
		}
	}

	@Test
	public void pushTurnsOnAndOffAfterConfirm() throws Exception {
		JSONObject member = login("开关");
		SetActivity activity = open();
		// Turning push on sends the change immediately, with no confirmation step.
		activity.findViewById(R.id.set_push_button).performClick();
		waitUntil(() -> member().getIsPush() == 2);
		assertEquals(2, member.getInt("is_push"));
		assertEquals(R.drawable.switch_open, switchImage(activity));

		activity.findViewById(R.id.set_push_button).performClick();
		// Turning push off goes through a confirm dialog; nothing is sent until its confirm button
		// is clicked.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dailog_confirm_button).performClick();
		waitUntil(() -> member().getIsPush() == 1);
		assertEquals(1, member.getInt("is_push"));
		assertEquals(R.drawable.switch_off, switchImage(activity));
	}

	@Test
	public void clearsImageCacheAndFindsNoUpdate() throws Exception {
		File cache = ImageLoader.getInstance().getDiskCache().getDirectory();
		cache.mkdirs();
		// A 4096-byte file makes the reported cache size nonzero before the clean.
		Files.write(new File(cache, "cached-image").toPath(), new byte[4096]);
		SetActivity activity = open();
		assertNotEquals("0.0K", text(activity, R.id.set_clean_textview));
		activity.findViewById(R.id.set_clean_button).performClick();
		// Clearing runs synchronously, since the label reads 0.0K right after the click.
		assertEquals("0.0K", text(activity, R.id.set_clean_textview));

		activity.findViewById(R.id.set_update_button).performClick();
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("当前版本已经是最新！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void opensFeedbackAboutAndAgreementPages() throws Exception {
		SetActivity activity = open();
		activity.findViewById(R.id.set_feedback_button).performClick();
		assertEquals(FeedbackActivity.class.getName(), next(activity));
		activity.findViewById(R.id.set_about_button).performClick();
		assertEquals(AboutActivity.class.getName(), next(activity));
		activity.findViewById(R.id.set_agreement_button).performClick();
		assertEquals(AgreementActivity.class.getName(), next(activity));
	}

	@Test
	public void logoutClearsMemberAndThirdPartyLogins() throws Exception {
		JSONObject member = login("退出");
		String token = member.getString("auth");
		ShareSDK.putAccount(QQ.NAME, "qq-out-" + newMobile(), "QQ", "");
		Platform qq = ShareSDK.getPlatform(QQ.NAME);
		// showUser authorizes the QQ platform, so the later isAuthValid check proves logout
		// revoked it.
		qq.showUser(null);
		AlibcLogin.putAccount("tb-out-" + newMobile(), "淘宝", "");
		AlibcLogin.getInstance().showLogin(null);
		SetActivity activity = open();

		activity.findViewById(R.id.set_login_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dailog_confirm_button).performClick();
		// Logout completes asynchronously; member id 0 marks the local session as cleared.
		waitUntil(() -> member().getId() == 0);

		assertEquals("登录", ((Button) activity.findViewById(R.id.set_login_button)).getText().toString());
		assertEquals("", Preferences.getInstance(activity).getUser());
		assertFalse(qq.isAuthValid());
		assertFalse(AlibcLogin.getInstance().isLogin());
		// The server also drops the session, so the old auth token no longer finds a member.
		assertNull("the old token no longer works", Store.memberByAuth(token));
	}

	@Test
	public void pushAndLogoutGetPastAGatewayPage() throws Exception {
		login("网关");
		StubServer.failWithPage("PUT /v3/member/*/edit");
		StubServer.failWithPage("POST /v3/member/logout");
		SetActivity activity = open();
		activity.findViewById(R.id.set_push_button).performClick();
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());

		activity.findViewById(R.id.set_login_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dailog_confirm_button).performClick();
		// Logout still clears the local member even though the logout request got a gateway page.
		waitUntil(() -> member().getId() == 0);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("登录", text(activity, R.id.set_login_button));
		assertEquals("", Preferences.getInstance(activity).getUser());
	}
}
