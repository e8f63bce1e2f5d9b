/*
 * Drives the withdrawal screen end to end against the server's store. It covers the balance and
 * bound account the screen shows, the SMS-code button with its countdown, the rules that enable
 * submit, the refusals the server sends back, and the hand-offs to the mobile, account-binding and
 * points screens. Members are built through member(), which logs them in so the screen reads them
 * at setup. Results are read back from that same JSON object and from Store, both of which the
 * server updates. Error-page routes are set before the activity is built, so the screen's calls
 * already hit them.
 */
package com.bellerio.fangsgou.profit;

import com.bellerio.fangsgou.AppTestCase;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bellerio.fangsgou.Activity.My.AlipayActivity;
import com.bellerio.fangsgou.Activity.My.JifenbaoActivity;
import com.bellerio.fangsgou.Activity.My.MobileActivity;
import com.bellerio.fangsgou.Activity.Profit.WithdrawActivity;
import com.bellerio.fangsgou.Application.FangsgouApplication;
import com.bellerio.fangsgou.Model.UserInfo;
import com.bellerio.fangsgou.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.Store;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WithdrawTest extends AppTestCase {
	/**
	 * Builds a logged-in member with the given balance and bound account; an empty account string
	 * stands for no binding. The returned object must be the one the server updates, because later
	 * balance assertions read it directly.
	 */
	private static JSONObject member(String balance, String alipay) throws Exception {
		JSONObject member = newMember("withdraw");
		member.put("balance", balance);
		member.put("alipay", alipay);
		return login(member);
	}

	/**
	 * Sets all three inputs at once. Callers assert the confirm button's state right after this
	 * returns, so the screen must update it as the text changes.
	 */
	private static void fill(WithdrawActivity activity, String name, String amount, String code) {
		((EditText) activity.findViewById(R.id.wallet_name_edittext)).setText(name);
		((EditText) activity.findViewById(R.id.wallet_balance_edittext)).setText(amount);
		((EditText) activity.findViewById(R.id.wallet_verify_edittext)).setText(code);
	}

	private static Button confirm(WithdrawActivity activity) {
		return (Button) activity.findViewById(R.id.wallet_confirm_button);
	}

	@Test
	public void submitTakesTheAmountLogsARecordAndCloses() throws Exception {
		JSONObject member = member("50.00", "pay@example.com");
		WithdrawActivity activity = Robolectric.buildActivity(WithdrawActivity.class).setup().get();
		assertEquals("50.00", ((TextView) activity.findViewById(R.id.wallet_balance_textview)).getText().toString());
		assertEquals("pay@example.com", ((TextView) activity.findViewById(R.id.wallet_alipay_textview)).getText().toString());

		// The code is issued for the member's mobile under the withdrawals purpose, so the server
		// accepts it on submit.
		fill(activity, "张三", "20.5", Store.issueCode(member.getString("mobile"), "withdrawals"));
		assertTrue(confirm(activity).isEnabled());
		confirm(activity).performClick();
		// A successful submit finishes the activity, and waiting on isFinishing covers the
		// asynchronous request.
		waitUntil(activity::isFinishing);

		assertEquals("成功发起申请", ShadowToast.getTextOfLatestToast());
		// 50.00 minus the typed 20.5 leaves 29.50. The record stores the amount with two decimals
		// as 20.50, together with the account bound at the time.
		assertEquals("29.50", member.getString("balance"));
		JSONObject record = Store.list(member, "withdraw").getJSONObject(0);
		assertEquals("20.50", record.getString("balance"));
		assertEquals("pay@example.com", record.getString("alipay"));
	}

	@Test
	public void verifyButtonSendsTheCodeAndCountsDown60Seconds() throws Exception {
		// An empty account is enough here because only the code button is exercised.
		JSONObject member = member("10.00", "");
		WithdrawActivity activity = Robolectric.buildActivity(WithdrawActivity.class).setup().get();
		Button verify = (Button) activity.findViewById(R.id.wallet_verify_button);
		verify.performClick();
		waitUntil(() -> !verify.isEnabled());

		// The server must have stored a six-digit code for this mobile and purpose.
		assertTrue(Store.smsCode(member.getString("mobile"), "withdrawals").matches("[0-9]{6}"));
		assertEquals("验证码已发送", ShadowToast.getTextOfLatestToast());
		// Right after sending, the button text is the number of seconds left, at least 59, so one
		// tick may already have passed.
		assertTrue(Integer.parseInt(verify.getText().toString()) >= 59);
		// Idling 61 seconds runs the 60-second countdown to its end with a second to spare. After
		// that the button is enabled again and shows its original label.
		idleFor(61000);
		assertTrue(verify.isEnabled());
		assertEquals("验证", verify.getText().toString());
	}

	@Test
	public void codeCountdownStopsWhenTheScreenCloses() throws Exception {
		member("10.00", "");
		ActivityController<WithdrawActivity> withdraw = Robolectric.buildActivity(WithdrawActivity.class).setup();
		Button verify = (Button) withdraw.get().findViewById(R.id.wallet_verify_button);
		verify.performClick();
		waitUntil(() -> !verify.isEnabled());
		// Destroying the screen must end the countdown; had it kept running, the 61 seconds below
		// would re-enable the button.
		withdraw.pause().stop().destroy();
		idleFor(61000);
		assertFalse("the countdown ran on after the screen closed", verify.isEnabled());
	}

	@Test
	public void memberWithoutMobileIsSentToBindOneFirst() throws Exception {
		JSONObject member = newMember("nomobile");
		// With an empty mobile no code can be sent, so the code button must start MobileActivity
		// instead.
		member.put("mobile", "");
		login(member);
		WithdrawActivity activity = Robolectric.buildActivity(WithdrawActivity.class).setup().get();
		activity.findViewById(R.id.wallet_verify_button).performClick();
		assertEquals(MobileActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void alipayRowOpensBindingAndThenShowsTheBoundAccount() throws Exception {
		JSONObject member = member("10.00", "");
		// The member is read before setup so waitForMemberRefresh has the member as it was before
		// the screen loaded.
		UserInfo loggedIn = FangsgouApplication.getInstance().getMemberInfo();
		ActivityController<WithdrawActivity> controller = Robolectric.buildActivity(WithdrawActivity.class).setup();
		WithdrawActivity activity = controller.get();
		waitForMemberRefresh(loggedIn);
		activity.findViewById(R.id.wallet_alipay_button).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(AlipayActivity.class.getName(), next.getComponent().getClassName());

		// Pausing mirrors leaving this screen for the binding one. The resume further down is what
		// must make the screen show the newly bound account.
		controller.pause();
		AlipayActivity alipay = Robolectric.buildActivity(AlipayActivity.class, next).setup().get();
		((EditText) alipay.findViewById(R.id.alipay_aliapay_edittext)).setText("bound@example.com");
		((EditText) alipay.findViewById(R.id.alipay_verify_edittext)).setText(Store.issueCode(member.getString("mobile"), "alipay"));
		alipay.findViewById(R.id.alipay_confirm_button).performClick();
		waitUntil(alipay::isFinishing);
		controller.resume();
		assertEquals("bound@example.com", ((TextView) activity.findViewById(R.id.wallet_alipay_textview)).getText().toString());
		// Once an account is bound, the binding row is disabled.
		assertFalse(activity.findViewById(R.id.wallet_alipay_button).isEnabled());
	}

	@Test
	public void pointsRowOpensJifenbao() throws Exception {
		member("10.00", "");
		WithdrawActivity activity = Robolectric.buildActivity(WithdrawActivity.class).setup().get();
		activity.findViewById(R.id.wallet_jifenbao_textview).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(JifenbaoActivity.class.getName(), next.getComponent().getClassName());
		JifenbaoActivity jifenbao = Robolectric.buildActivity(JifenbaoActivity.class, next).setup().get();
		// The back handler is called directly with no view and must still finish the points
		// screen.
		jifenbao.backOnClick(null);
		assertTrue(jifenbao.isFinishing());
	}

	@Test
	public void submitStaysOffUntilNameAmountCodeAndAlipayAreThere() throws Exception {
		JSONObject member = member("50.00", "pay@example.com");
		UserInfo loggedIn = FangsgouApplication.getInstance().getMemberInfo();
		WithdrawActivity activity = Robolectric.buildActivity(WithdrawActivity.class).setup().get();
		// Submit is checked only after the refresh, so its state reflects the bound account and
		// the empty fields rather than a load still in progress.
		waitForMemberRefresh(loggedIn);
		assertFalse(confirm(activity).isEnabled());
		// Any six digits enable submit, because the code itself is only judged by the server when
		// submitting.
		fill(activity, "张三", "10", "123456");
		assertTrue(confirm(activity).isEnabled());
		// An empty name, a zero amount or a five-digit code each keep submit off on their own.
		fill(activity, "", "10", "123456");
		assertFalse(confirm(activity).isEnabled());
		fill(activity, "张三", "0", "123456");
		assertFalse(confirm(activity).isEnabled());
		fill(activity, "张三", "10", "12345");
		assertFalse(confirm(activity).isEnabled());

		// The same member without an Alipay account.
		member.put("alipay", "");
		// Logging in again with the emptied account makes the next screen read the member without
		// one. Valid inputs alone must then leave submit off.
		login(member);
		WithdrawActivity unbound = Robolectric.buildActivity(WithdrawActivity.class).setup().get();
		fill(unbound, "张三", "10", "123456");
		assertFalse(confirm(unbound).isEnabled());
	}

	@Test
	public void wrongCodeOrAmountAboveBalanceIsRefusedWithTheServersMessage() throws Exception {
		JSONObject member = member("50.00", "pay@example.com");
		String code = Store.issueCode(member.getString("mobile"), "withdrawals");
		// Picks a code that always differs from the issued one: if the issued code is 000000, the
		// wrong one is 111111.
		String wrong = code.equals("000000") ? "111111" : "000000";
		WithdrawActivity activity = Robolectric.buildActivity(WithdrawActivity.class).setup().get();

		// The toasts awaited below carry the server's own messages, so the screen must show the
		// reply text it receives.
		fill(activity, "张三", "10", wrong);
		confirm(activity).performClick();
		waitUntil(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));

		// 50.01 is one cent above the 50.00 balance and the code is correct, so only the amount
		// can be refused.
		fill(activity, "张三", "50.01", code);
		confirm(activity).performClick();
		waitUntil(() -> "余额不足".equals(ShadowToast.getTextOfLatestToast()));

		// Neither refusal may finish the screen, change the balance or write a record.
		assertFalse(activity.isFinishing());
		assertEquals("50.00", member.getString("balance"));
		assertEquals(0, Store.list(member, "withdraw").length());
	}

	@Test
	public void aLoneDecimalPointAsTheAmountKeepsSubmitOff() throws Exception {
		member("50.00", "pay@example.com");
		ActivityController<WithdrawActivity> controller = Robolectric.buildActivity(WithdrawActivity.class).setup();
		// A lone decimal point must not count as a positive amount. The pause and resume below
		// check that submit is still off when the screen comes back.
		fill(controller.get(), "张三", ".", "123456");
		assertFalse(confirm(controller.get()).isEnabled());
		controller.pause().resume();
		assertFalse(confirm(controller.get()).isEnabled());
	}

	@Test
	public void aGatewayErrorPageOnTheCodeOrTheSubmitClosesTheDialog() throws Exception {
		JSONObject member = member("50.00", "pay@example.com");
		StubServer.failWithPage("GET /v3/common/verify");
		StubServer.failWithPage("POST /v3/balance/cash");
		WithdrawActivity activity = Robolectric.buildActivity(WithdrawActivity.class).setup().get();
		activity.findViewById(R.id.wallet_verify_button).performClick();
		// Each call's progress dialog must close after the error page, and the latest dialog is
		// the one just opened.
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());

		fill(activity, "张三", "10", "123456");
		confirm(activity).performClick();
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		// A failed submit leaves the screen open and the balance untouched.
		assertFalse(activity.isFinishing());
		assertEquals("50.00", member.getString("balance"));
	}
}
