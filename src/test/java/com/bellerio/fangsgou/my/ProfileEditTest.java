/*
 * Covers the screens that edit a member's profile (nickname, birthday, mobile and Alipay binding),
 * each saved to the store and then read back from a new MyInfoActivity. Tests log in through
 * AccountTestCase, start the screen, fill in its fields and treat the screen finishing as the sign
 * of a saved edit. SMS codes are read from Store after the verify button sends them. Error pages
 * from StubServer check that dialogs close and the screen stays open.
 */
package com.bellerio.fangsgou.my;

import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.bellerio.fangsgou.Activity.Login.LoginActivity;
import com.bellerio.fangsgou.Activity.My.AlipayActivity;
import com.bellerio.fangsgou.Activity.My.BirthdayActivity;
import com.bellerio.fangsgou.Activity.My.MobileActivity;
import com.bellerio.fangsgou.Activity.My.MyInfoActivity;
import com.bellerio.fangsgou.Activity.My.NickNameActivity;
import com.bellerio.fangsgou.R;
import com.bellerio.fangsgou.login.AccountTestCase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;
import stub.server.Store;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileEditTest extends AccountTestCase {
	private static String profileText(int id) {
		// A new activity on each call, so it shows what the member holds at that moment.
		MyInfoActivity profile = Robolectric.buildActivity(MyInfoActivity.class).setup().get();
		return ((TextView) profile.findViewById(id)).getText().toString();
	}

	@Test
	public void nicknameOfTwoCharactersIsSavedAndShown() throws Exception {
		JSONObject member = login("旧名");
		NickNameActivity activity = startWithMemberRefresh(NickNameActivity.class);
		Button confirm = button(activity, R.id.nickname_confirm_button);
		// Confirm starts disabled, stays so with one character and enables with two.
		assertFalse(confirm.isEnabled());
		edit(activity, R.id.nickname_nickname_edittext).setText("新");
		assertFalse(confirm.isEnabled());
		edit(activity, R.id.nickname_nickname_edittext).setText("新名");
		assertTrue(confirm.isEnabled());

		confirm.performClick();
		// The screen finishing is its sign that the server accepted the nickname.
		waitUntil(activity::isFinishing);
		assertEquals("新名", member.getString("nickname"));
		assertEquals("新名", profileText(R.id.my_info_nickname_textview));
	}

	@Test
	public void birthdayIsSavedAsDateWithZodiac() throws Exception {
		JSONObject member = login("生日");
		BirthdayActivity activity = startWithMemberRefresh(BirthdayActivity.class);
		TextView zodiac = (TextView) activity.findViewById(R.id.birthday_birthday_textview);
		// Before any pick, the label already shows the sign for the date the picker starts on.
		assertEquals("巨蟹座", zodiac.getText().toString());

		((DatePicker) activity.findViewById(R.id.birthday_date_picker)).updateDate(1995, 7, 30);
		assertEquals("处女座", zodiac.getText().toString());
		button(activity, R.id.birthday_confirm_button).performClick();
		waitUntil(activity::isFinishing);

		// The birth is stored as yyyy-MM-dd, and the profile row adds the sign after a space.
		assertEquals("1995-08-30", member.getString("birth"));
		assertEquals("1995-08-30 处女座", profileText(R.id.my_info_birthday_textview));
	}

	@Test
	public void aMemberWithoutBirthdayPicksOneKeptWithTwoDigits() throws Exception {
		JSONObject member = login(newMember("无生日"));
		// A server that keeps the date as sent.
		StubServer.route("PUT /v3/member/*/edit", request -> member.put("birth", request.param("birth")));
		BirthdayActivity activity = startWithMemberRefresh(BirthdayActivity.class);
		// A member without a birthday sees an empty sign and an empty profile row.
		assertEquals("", text(activity, R.id.birthday_birthday_textview));
		assertEquals("", profileText(R.id.my_info_birthday_textview).trim());

		((DatePicker) activity.findViewById(R.id.birthday_date_picker)).updateDate(1995, 7, 5);
		assertEquals("狮子座", text(activity, R.id.birthday_birthday_textview));
		button(activity, R.id.birthday_confirm_button).performClick();
		waitUntil(activity::isFinishing);
		assertEquals("1995-08-05", member.getString("birth"));
		// A new screen reads the saved birth and shows its sign again.
		activity = Robolectric.buildActivity(BirthdayActivity.class).setup().get();
		assertEquals("狮子座", text(activity, R.id.birthday_birthday_textview));
	}

	@Test
	public void aGatewayErrorPageClosesTheDialog() throws Exception {
		login("网关");
		NickNameActivity nickname = startWithMemberRefresh(NickNameActivity.class);
		// The edit request answers with an error page from here on.
		StubServer.failWithPage("PUT /v3/member/*/edit");
		edit(nickname, R.id.nickname_nickname_edittext).setText("新名");
		button(nickname, R.id.nickname_confirm_button).performClick();
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(nickname.isFinishing());

		// Confirming the birthday screen hits the same failing edit route.
		BirthdayActivity birthday = Robolectric.buildActivity(BirthdayActivity.class).setup().get();
		button(birthday, R.id.birthday_confirm_button).performClick();
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(birthday.isFinishing());
	}

	@Test
	public void mobileIsBoundWithSmsCodeAfterWechatLogin() throws Exception {
		// Queues the WeChat account that the login button below signs in with. The member it
		// creates has an empty mobile.
		ShareSDK.putAccount(Wechat.NAME, "wx-" + newMobile(), "微信用户", "https://www.shop.example/images/wx.png");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_wx_button).performClick();
		waitUntil(login::isFinishing);
		JSONObject member = Store.memberBy("uuid", member().getUuid());
		assertEquals("", member.getString("mobile"));

		String mobile = newMobile();
		MobileActivity activity = Robolectric.buildActivity(MobileActivity.class).setup().get();
		Button verify = button(activity, R.id.mobile_verify_button);
		Button confirm = button(activity, R.id.mobile_confirm_button);
		// Verify enables only once a mobile number has been typed.
		assertFalse(verify.isEnabled());
		edit(activity, R.id.mobile_mobile_edittext).setText(mobile);
		assertTrue(verify.isEnabled());
		verify.performClick();
		// The code is stored under the "bindoauth" purpose, and the button stays disabled while
		// its countdown runs.
		waitUntil(() -> Store.smsCode(mobile, "bindoauth") != null && !verify.isEnabled());
		String code = Store.smsCode(mobile, "bindoauth");

		// Picks a six-digit code that is sure to differ from the real one.
		edit(activity, R.id.mobile_verify_edittext).setText(code.equals("000000") ? "111111" : "000000");
		ShadowToast.reset();
		confirm.performClick();
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		edit(activity, R.id.mobile_verify_edittext).setText(code);
		confirm.performClick();
		waitUntil(activity::isFinishing);
		// Both the stored mobile and the profile row show the bound number.
		assertEquals(mobile, member.getString("mobile"));
		assertEquals(mobile, profileText(R.id.my_info_mobile_textview));
	}

	@Test
	public void alipayAccountIsBoundWithCodeSentToTheMembersMobile() throws Exception {
		JSONObject member = login("支付宝");
		AlipayActivity activity = startWithMemberRefresh(AlipayActivity.class);
		Button confirm = button(activity, R.id.alipay_confirm_button);
		button(activity, R.id.alipay_verify_button).performClick();
		// The Alipay code goes to the member's stored mobile under the "alipay" purpose.
		waitUntil(() -> Store.smsCode(member.getString("mobile"), "alipay") != null && !button(activity, R.id.alipay_verify_button).isEnabled());
		String code = Store.smsCode(member.getString("mobile"), "alipay");

		edit(activity, R.id.alipay_aliapay_edittext).setText("pay@example.com");
		// An account alone leaves confirm disabled, and typing a code as well enables it.
		assertFalse(confirm.isEnabled());
		edit(activity, R.id.alipay_verify_edittext).setText(code.equals("000000") ? "111111" : "000000");
		assertTrue(confirm.isEnabled());
		ShadowToast.reset();
		confirm.performClick();
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse("a wrong code binds nothing", activity.isFinishing());
		assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
		// A wrong code leaves the stored alipay empty.
		assertEquals("", member.getString("alipay"));

		edit(activity, R.id.alipay_verify_edittext).setText(code);
		confirm.performClick();
		waitUntil(activity::isFinishing);
		assertEquals("pay@example.com", member.getString("alipay"));
		assertEquals("pay@example.com", profileText(R.id.my_info_alipay_textview));
	}

	@Test
	public void alipayCodeWithoutMobileAsksToBindOne() throws Exception {
		// Created with an empty mobile.
		JSONObject member = Store.newMember("", "无手机");
		member.put("birth", "1990-01-01");
		login(member);
		AlipayActivity activity = startWithMemberRefresh(AlipayActivity.class);
		button(activity, R.id.alipay_verify_button).performClick();
		// With no mobile, verify opens MobileActivity instead of sending a code.
		assertEquals(MobileActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void alipayScreenClosesItsDialogOnAGatewayPage() throws Exception {
		login("网关");
		// Both the code request and the edit answer with error pages, so each step's dialog must
		// close.
		StubServer.failWithPage("GET /v3/common/verify");
		StubServer.failWithPage("PUT /v3/member/*/edit");
		AlipayActivity activity = startWithMemberRefresh(AlipayActivity.class);
		button(activity, R.id.alipay_verify_button).performClick();
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());

		edit(activity, R.id.alipay_aliapay_edittext).setText("pay@example.com");
		edit(activity, R.id.alipay_verify_edittext).setText("123456");
		button(activity, R.id.alipay_confirm_button).performClick();
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void codeCountdownsStopWhenTheirScreensClose() throws Exception {
		login("倒计时");
		ActivityController<AlipayActivity> alipay = Robolectric.buildActivity(AlipayActivity.class).setup();
		Button alipayVerify = button(alipay.get(), R.id.alipay_verify_button);
		alipayVerify.performClick();
		waitUntil(() -> !alipayVerify.isEnabled());
		// Destroys the Alipay screen while its countdown is still running.
		alipay.pause().stop().destroy();

		JSONObject member = Store.newMember("", "倒计时");
		member.put("birth", "1990-01-01");
		login(member);
		ActivityController<MobileActivity> mobile = Robolectric.buildActivity(MobileActivity.class).setup();
		Button mobileVerify = button(mobile.get(), R.id.mobile_verify_button);
		edit(mobile.get(), R.id.mobile_mobile_edittext).setText(newMobile());
		mobileVerify.performClick();
		waitUntil(() -> !mobileVerify.isEnabled());
		mobile.pause().stop().destroy();

		// Lets 61000 ms pass. A countdown still ticking after its screen closed would have enabled
		// its button again.
		idleFor(61000);
		assertFalse("the countdowns ran on after their screens closed", alipayVerify.isEnabled() || mobileVerify.isEnabled());
	}
}
