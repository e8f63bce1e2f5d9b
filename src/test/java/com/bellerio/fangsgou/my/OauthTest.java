/*
 * Checks the bound-accounts screen against the store: listing accounts, binding through the
 * ShareSDK and AlibcLogin sign-ins, refusing an account held by another member, unbinding, and
 * closing dialogs on error pages. Accounts are seeded with bound and read back with has, and both
 * work on the member's "oauth" list in Store. Each sign-in identity is queued with putAccount
 * before the bind click that uses it. The tests tie type 2 to WeChat, 3 to QQ and 4 to Taobao.
 */
package com.bellerio.fangsgou.my;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.bellerio.fangsgou.Activity.My.OauthActivity;
import com.bellerio.fangsgou.R;
import com.bellerio.fangsgou.login.AccountTestCase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import com.alibaba.baichuan.trade.biz.login.AlibcLogin;
import stub.server.Store;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class OauthTest extends AccountTestCase {
	/** The member's bound accounts as the server keeps them (type 2 = WeChat). */
	private static JSONObject bound(JSONObject member, int type, String openId, String nickname) throws Exception {
		// Appends without checking for an existing entry, so two calls with one type leave two
		// entries. The avatar is always empty.
		Store.list(member, "oauth").put(new JSONObject().put("type", type).put("open_id", openId).put("nickname", nickname).put("avatar", ""));
		return member;
	}

	/**
	 * Linear scan that returns true as soon as any entry has the type.
	 */
	private static boolean has(JSONObject member, int type) throws Exception {
		JSONArray accounts = Store.list(member, "oauth");
		for (int i = 0; i < accounts.length(); i++) {
			if (accounts.getJSONObject(i).getInt("type") == type) {
				return true;
			}
		}
		return false;
	}

	private static int visibility(OauthActivity activity, int id) {
		return activity.findViewById(id).getVisibility();
	}

	@Test
	public void listsBoundAccounts() throws Exception {
		// A fresh mobile suffix keeps the open id apart from accounts seeded by other tests.
		bound(login("列表"), 2, "wx-list-" + newMobile(), "微信昵称");
		OauthActivity activity = startWithMemberRefresh(OauthActivity.class);
		// The WeChat bind button hiding is the sign that the list arrived. The other three
		// platforms stay bindable.
		waitUntil(() -> visibility(activity, R.id.oauth_weixin_bind_button) == View.GONE);
		assertEquals("微信昵称", ((TextView) activity.findViewById(R.id.oauth_weixin_textview)).getText().toString());
		assertEquals(View.VISIBLE, visibility(activity, R.id.oauth_qq_bind_button));
		assertEquals(View.VISIBLE, visibility(activity, R.id.oauth_weibo_bind_button));
		assertEquals(View.VISIBLE, visibility(activity, R.id.oauth_taobao_bind_button));
	}

	@Test
	public void bindsQqAndTaobaoThroughTheirSignIns() throws Exception {
		JSONObject member = login("绑定");
		OauthActivity activity = startWithMemberRefresh(OauthActivity.class);
		// Must come before the click, because the click's sign-in returns this queued account.
		ShareSDK.putAccount(QQ.NAME, "qq-" + newMobile(), "QQ昵称", "https://www.shop.example/images/qq.png");
		activity.findViewById(R.id.oauth_qq_bind_button).performClick();
		waitUntil(() -> visibility(activity, R.id.oauth_qq_bind_button) == View.GONE);
		assertEquals("QQ昵称", ((TextView) activity.findViewById(R.id.oauth_qq_textview)).getText().toString());
		// Type 3 in the store shows the bind reached the server, not only the view.
		assertTrue(has(member, 3));

		AlibcLogin.putAccount("tb-" + newMobile(), "淘宝昵称", "https://www.shop.example/images/tb.png");
		activity.findViewById(R.id.oauth_taobao_bind_button).performClick();
		waitUntil(() -> visibility(activity, R.id.oauth_taobao_bind_button) == View.GONE);
		assertTrue(has(member, 4));
	}

	@Test
	public void accountOfAnotherMemberIsRefusedWithServerMessage() throws Exception {
		String openId = "qq-taken-" + newMobile();
		// The open id is first bound to another member, so the server refuses it for this one.
		bound(newMember("别人"), 3, openId, "别人的QQ");
		JSONObject member = login("我");
		OauthActivity activity = startWithMemberRefresh(OauthActivity.class);
		ShareSDK.putAccount(QQ.NAME, openId, "别人的QQ", "");
		// Reset so that the wait below sees only this bind's toast.
		ShadowToast.reset();
		activity.findViewById(R.id.oauth_qq_bind_button).performClick();
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("该帐号已绑定其他用户", ShadowToast.getTextOfLatestToast());
		// After the refusal the button stays visible and nothing is stored for this member.
		assertEquals(View.VISIBLE, visibility(activity, R.id.oauth_qq_bind_button));
		assertFalse(has(member, 3));
	}

	@Test
	public void unbindsAfterTheConfirmDialog() throws Exception {
		String openId = "wx-unbind-" + newMobile();
		JSONObject member = bound(login("解绑"), 2, openId, "微信");
		ShareSDK.putAccount(Wechat.NAME, openId, "微信", "");
		Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
		// Signs WeChat in with the queued account, so that the isAuthValid check below shows the
		// unbind signed it out.
		wechat.showUser(null);
		OauthActivity activity = startWithMemberRefresh(OauthActivity.class);
		waitUntil(() -> visibility(activity, R.id.oauth_weixin_bind_button) == View.GONE);

		activity.findViewById(R.id.oauth_weixin_button).performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// Cancelling must leave the binding in the store.
		alert.findViewById(R.id.dailog_cancel_button).performClick();
		assertTrue(has(member, 2));

		activity.findViewById(R.id.oauth_weixin_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dailog_confirm_button).performClick();
		// Waits for both the bind button to return and the WeChat session to end.
		waitUntil(() -> visibility(activity, R.id.oauth_weixin_bind_button) == View.VISIBLE && !wechat.isAuthValid());
		assertFalse(has(member, 2));
	}

	@Test
	public void aGatewayErrorPageClosesTheDialogOfEachRequest() throws Exception {
		bound(login("网关"), 2, "wx-gateway-" + newMobile(), "微信");
		OauthActivity activity = startWithMemberRefresh(OauthActivity.class);
		waitUntil(() -> visibility(activity, R.id.oauth_weixin_bind_button) == View.GONE);
		// The unbind, bind and account-list requests all answer with error pages from here on.
		StubServer.failWithPage("DELETE /v3/oauth/unbindOauth/*");
		StubServer.failWithPage("PUT /v3/oauth/*/bind_oauth");
		StubServer.failWithPage("GET /v3/oauth/accounts");
		activity.findViewById(R.id.oauth_weixin_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dailog_confirm_button).performClick();
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		ShareSDK.putAccount(QQ.NAME, "qq-gateway-" + newMobile(), "QQ", "");
		activity.findViewById(R.id.oauth_qq_bind_button).performClick();
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		AlibcLogin.putAccount("tb-gateway-" + newMobile(), "淘宝", "");
		activity.findViewById(R.id.oauth_taobao_bind_button).performClick();
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		// A new screen's list request also gets the error page, and its dialog must close too.
		Robolectric.buildActivity(OauthActivity.class).setup();
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
	}
}
