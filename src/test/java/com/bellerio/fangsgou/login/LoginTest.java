/*
 * Exercises LoginActivity: SMS-code login with an introducer, enabling of buttons by field length,
 * a wrong code, gateway error pages, and the invite code from the clipboard or a QR scan. It also
 * covers third-party logins through ShareSDK and AlibcLogin, and the agreement link. requestCode
 * is the shared first step: it types a mobile, taps verify, waits until StubServer has stored a
 * code and the countdown has disabled the button, then returns that code. Results are checked
 * through the activity's result code, the Store's member records and the logged-in member().
 */
package com.bellerio.fangsgou.login;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.bellerio.fangsgou.Activity.Login.AgreementActivity;
import com.bellerio.fangsgou.Activity.Login.LoginActivity;
import com.bellerio.fangsgou.Activity.Main.QrcodeActivity;
import com.bellerio.fangsgou.Common.util.Preferences;
import com.bellerio.fangsgou.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import com.alibaba.baichuan.trade.biz.login.AlibcLogin;
import stub.server.Store;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AccountTestCase {
	private LoginActivity open() {
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	/** Requests the code for the mobile and waits until the server issued it and the countdown runs. */
	private static String requestCode(LoginActivity activity, String mobile) throws Exception {
		edit(activity, R.id.login_mobile_edittext).setText(mobile);
		button(activity, R.id.login_verify_button).performClick();
		// Both conditions are needed. The code appears in the Store once the server has answered,
		// and the button turns off only after the countdown has started.
		waitUntil(() -> Store.smsCode(mobile, "register") != null && !button(activity, R.id.login_verify_button).isEnabled());
		return Store.smsCode(mobile, "register");
	}

	@Test
	public void smsCodeLoginCreatesMemberWithIntroducerAndReturnsOk() throws Exception {
		JSONObject introducer = newMember("推荐人");
		String mobile = newMobile();
		LoginActivity activity = open();

		String code = requestCode(activity, mobile);
		// The issued code is six digits, the length at which the login button turns on.
		assertTrue(code.matches("\\d{6}"));
		assertEquals("验证码已发送", ShadowToast.getTextOfLatestToast());
		// During the countdown the button shows only a number in place of its label.
		assertTrue(button(activity, R.id.login_verify_button).getText().toString().matches("\\d+"));

		edit(activity, R.id.login_verify_edittext).setText(code);
		edit(activity, R.id.login_invite_edittext).setText(introducer.getString("invite_code"));
		button(activity, R.id.login_login_button).performClick();
		// The activity finishes itself after a successful login, so that is the signal to wait
		// for.
		waitUntil(activity::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		JSONObject member = Store.memberBy("mobile", mobile);
		// The introducer is stored as the typed invite code, which links the new member to the
		// member who owns it.
		assertEquals(introducer.getString("invite_code"), member.getString("introducer"));
		// The app's session must match the server's member: the same auth token, and the mobile
		// stored in the Preferences user JSON.
		assertEquals(member.getString("auth"), member().getAuth());
		assertEquals(mobile, new JSONObject(Preferences.getInstance(activity).getUser()).getString("mobile"));
	}

	@Test
	public void emptyOrShortFieldsKeepButtonsOff() {
		LoginActivity activity = open();
		Button verify = button(activity, R.id.login_verify_button);
		Button login = button(activity, R.id.login_login_button);
		assertFalse(verify.isEnabled());
		assertFalse(login.isEnabled());

		// Verify turns on at eleven mobile digits but not at ten. Login turns on at six code
		// digits but not at five, and only while the mobile is valid.
		edit(activity, R.id.login_mobile_edittext).setText("1585000000");
		assertFalse(verify.isEnabled());
		edit(activity, R.id.login_mobile_edittext).setText("15850000000");
		assertTrue(verify.isEnabled());
		edit(activity, R.id.login_verify_edittext).setText("12345");
		assertFalse(login.isEnabled());
		edit(activity, R.id.login_verify_edittext).setText("123456");
		assertTrue(login.isEnabled());
		// Clearing the mobile turns both buttons off again, even though the code still has six
		// digits.
		edit(activity, R.id.login_mobile_edittext).setText("");
		assertFalse(login.isEnabled());
		assertFalse(verify.isEnabled());
	}

	@Test
	public void wrongCodeIsRefusedWithServerMessage() throws Exception {
		String mobile = newMobile();
		LoginActivity activity = open();
		String code = requestCode(activity, mobile);

		// Picks a six-digit code certain to differ from the issued one, so the server must refuse
		// it.
		edit(activity, R.id.login_verify_edittext).setText(code.equals("000000") ? "111111" : "000000");
		// Clears the earlier code-sent toast, so the wait below can only see a toast from this
		// login attempt.
		ShadowToast.reset();
		button(activity, R.id.login_login_button).performClick();
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);

		assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		assertNull(Store.memberBy("mobile", mobile));
		// No session was created, so member() still has id 0.
		assertEquals(0, member().getId());
	}

	@Test
	public void aGatewayErrorPageEndsTheDialog() throws Exception {
		LoginActivity activity = open();
		// The verify request gets an error page, and the progress dialog must close.
		StubServer.failWithPage("GET /v3/common/verify");
		edit(activity, R.id.login_mobile_edittext).setText(newMobile());
		button(activity, R.id.login_verify_button).performClick();
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());

		// The login route fails the same way, and the screen must stay open.
		StubServer.failWithPage("POST /v4/member/login");
		edit(activity, R.id.login_verify_edittext).setText("123456");
		button(activity, R.id.login_login_button).performClick();
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void inviteCodeComesFromClipboardOrScannedQrCode() {
		// The clipboard is filled before the screen is built, and the invite field already holds
		// the code right after creation.
		ClipboardManager clip = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		clip.setPrimaryClip(ClipData.newPlainText("code", "FG0000000042"));
		LoginActivity activity = open();
		EditText invite = edit(activity, R.id.login_invite_edittext);
		assertEquals("FG0000000042", invite.getText().toString());

		activity.findViewById(R.id.login_invite_button).performClick();
		Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(QrcodeActivity.class.getName(), scan.getComponent().getClassName());

		// A scanned text that is not an invite code is refused with a toast and leaves the field
		// as it was.
		shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("qr_scan_result", "https://www.shop.example/x"));
		assertEquals("该二维码不是推荐码", ShadowToast.getTextOfLatestToast());
		assertEquals("FG0000000042", invite.getText().toString());

		// A scanned invite code replaces the one taken from the clipboard.
		shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("qr_scan_result", "FG0000000077"));
		assertEquals("FG0000000077", invite.getText().toString());
	}

	@Test
	public void qqWechatAndWeiboLoginFindOrCreateTheMember() throws Exception {
		for (String platform : new String[] {QQ.NAME, Wechat.NAME, SinaWeibo.NAME}) {
			// Reset per platform, so only this platform's account is registered for the round.
			ShareSDK.resetForTest();
			String openId = "open-" + platform + "-" + newMobile();
			// This account's last argument yields sex 2 after login, as asserted below.
			ShareSDK.putAccount(platform, openId, "昵称" + platform, "https://www.shop.example/images/a.png", "f");
			int button = platform.equals(QQ.NAME) ? R.id.login_qq_button
					: platform.equals(Wechat.NAME) ? R.id.login_wx_button : R.id.login_wb_button;

			int firstId = 0;
			// Two rounds: the first login creates the member, and the second must find the same
			// member by its open id instead of creating another.
			for (int round = 0; round < 2; round++) {
				LoginActivity activity = open();
				activity.findViewById(button).performClick();
				waitUntil(activity::isFinishing);
				assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
				assertEquals("昵称" + platform, member().getNickname());
				assertEquals(2, member().getSex());
				if (round == 0) {
					firstId = member().getId();
				} else {
					assertEquals("the second login finds the same member", firstId, member().getId());
				}
			}
			JSONObject stored = Store.memberBy("uuid", member().getUuid());
			// The stored oauth type equals the platform's ShareSDK id, for example QQ's id for a
			// QQ login.
			assertEquals(ShareSDK.getPlatform(platform).getId(), Store.list(stored, "oauth").getJSONObject(0).getInt("type"));
		}
	}

	@Test
	public void taobaoLoginUsesType4() throws Exception {
		String openId = "tb-" + newMobile();
		AlibcLogin.putAccount(openId, "淘宝用户", "https://www.shop.example/images/tb.png");
		LoginActivity activity = open();
		activity.findViewById(R.id.login_tb_button).performClick();
		waitUntil(activity::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("淘宝用户", member().getNickname());
		JSONObject account = Store.list(Store.memberBy("uuid", member().getUuid()), "oauth").getJSONObject(0);
		// Taobao accounts are stored with type 4 and with the open id exactly as given.
		assertEquals(4, account.getInt("type"));
		assertEquals(openId, account.getString("open_id"));
	}

	@Test
	public void agreementTextOpensAgreementPage() {
		LoginActivity activity = open();
		activity.findViewById(R.id.login_agreement_textview).performClick();
		assertEquals(AgreementActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
