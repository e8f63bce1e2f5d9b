/*
 * Drives the My tab fragment under Robolectric against the stub server's member store, and checks
 * the header it shows and where its rows lead. Each test logs a member in or out through the base
 * class, then hosts a fresh MyFragment with showTab and reads views and started intents off the
 * hosting activity. The server answers from the member JSONObjects, so editing one after login
 * changes what the next request returns. Anything that arrives after a request is awaited with
 * waitUntil, because it lands after the views are first laid out.
 */
package com.bellerio.fangsgou.my;

import com.bellerio.fangsgou.AppTestCase;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellerio.fangsgou.Activity.Ad.AdActivity;
import com.bellerio.fangsgou.Activity.Bank.BankActivity;
import com.bellerio.fangsgou.Activity.Invite.InviteActivity;
import com.bellerio.fangsgou.Activity.Login.LoginActivity;
import com.bellerio.fangsgou.Activity.My.MessageActivity;
import com.bellerio.fangsgou.Activity.My.MyInfoActivity;
import com.bellerio.fangsgou.Activity.My.SetActivity;
import com.bellerio.fangsgou.Activity.Profit.ProfitActivity;
import com.bellerio.fangsgou.Activity.Show.ShowListActivity;
import com.bellerio.fangsgou.Common.util.Preferences;
import com.bellerio.fangsgou.Fragment.MyFragment;
import com.bellerio.fangsgou.Model.UserInfo;
import com.bellerio.fangsgou.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyTabTest extends AppTestCase {
	/**
	 * Set by showTab and read by every helper below, so each test must call showTab before using
	 * any of them.
	 */
	private FragmentActivity host;
	private MyFragment fragment;

	/** The My tab in a plain support activity, shown as the main window shows its tabs. */
	private void showTab() {
		// host is the base class helper that attaches the fragment, and the activity is taken from
		// the fragment afterwards. host therefore always refers to whatever activity that helper
		// used.
		fragment = host(new MyFragment());
		host = fragment.getActivity();
	}

	private String text(int id) {
		// Throws ClassCastException if the id is not a TextView, and NullPointerException if the
		// id is absent from the host's layout.
		return ((TextView) host.findViewById(id)).getText().toString();
	}

	private int image(int id) {
		// Compares by the resource id the drawable was created from. The check holds only for
		// images set from a resource, not from a decoded bitmap.
		return shadowOf(((ImageView) host.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private Intent next() {
		// Each call takes the next started intent off the shadow's queue, so repeated calls move
		// forward. It returns null once nothing more was started.
		return shadowOf(host).getNextStartedActivity();
	}

	@Test
	public void headerShowsTheMemberAndFollowsARefreshWhenTheTabShowsAgain() throws Exception {
		JSONObject member = newMember("会员");
		member.put("alipay", "member@example.com").put("is_vip", true).put("balance", "12.50");
		login(member);
		UserInfo loggedIn = member();
		showTab();
		// Waits for the refresh that showing the tab starts, so the header checks read the
		// server's answer rather than the member cached at login.
		waitForMemberRefresh(loggedIn);
		waitUntil(() -> text(R.id.my_nickname_textview).equals("会员"));
		assertEquals("member@example.com", text(R.id.my_alipay_textview));
		assertEquals("12.50", text(R.id.my_profit_textview));
		assertEquals(R.drawable.my_vip_icon_yes, image(R.id.my_vip_imageview));

		// Editing the stored member after the first load means the new nickname and balance can
		// reach the header only through another request, which hiding and showing the tab must
		// trigger.
		member.put("nickname", "改名").put("balance", "20.00");
		// commitNow runs the hide and show synchronously, so the fragment sees both changes before
		// waitUntil starts polling.
		host.getSupportFragmentManager().beginTransaction().hide(fragment).commitNow();
		host.getSupportFragmentManager().beginTransaction().show(fragment).commitNow();
		waitUntil(() -> text(R.id.my_nickname_textview).equals("改名"));
		assertEquals("20.00", text(R.id.my_profit_textview));
	}

	@Test
	public void aLoggedOutMemberSeesTheLoggedOutHeader() throws Exception {
		logout();
		showTab();
		// Checked without waiting, because the logged-out header is filled without any member
		// request.
		assertEquals("立即登录", text(R.id.my_nickname_textview));
		assertEquals("绑定支付宝", text(R.id.my_alipay_textview));
		assertEquals("0.00", text(R.id.my_profit_textview));
		assertEquals(R.drawable.my_vip_icon_no, image(R.id.my_vip_imageview));
		assertEquals(R.drawable.avatar_female, image(R.id.my_avatar_imageview));
	}

	@Test
	public void rowsOpenTheirScreens() throws Exception {
		login(newMember("行"));
		showTab();
		// rows and screens are parallel arrays. Index i of one must match index i of the other,
		// and both must keep the same length.
		int[] rows = {R.id.my_info_button, R.id.my_profit_button, R.id.my_show_button, R.id.my_ad_button,
				R.id.my_bank_button, R.id.my_friend_button, R.id.my_message_button, R.id.my_set_button};
		Class<?>[] screens = {MyInfoActivity.class, ProfitActivity.class, ShowListActivity.class, AdActivity.class,
				BankActivity.class, InviteActivity.class, MessageActivity.class, SetActivity.class};
		for (int i = 0; i < rows.length; i++) {
			host.findViewById(rows[i]).performClick();
			// next() takes one intent per click, so a row that starts nothing fails here with a
			// NullPointerException on getComponent.
			assertEquals(screens[i].getName(), next().getComponent().getClassName());
		}
	}

	@Test
	public void aLoggedOutMemberLogsInFirstAndThenGoesOn() throws Exception {
		logout();
		showTab();
		int[] rows = {R.id.my_info_button, R.id.my_profit_button, R.id.my_show_button, R.id.my_ad_button,
				R.id.my_bank_button, R.id.my_friend_button, R.id.my_message_button};
		Class<?>[] screens = {MyInfoActivity.class, ProfitActivity.class, ShowListActivity.class, AdActivity.class,
				BankActivity.class, InviteActivity.class, MessageActivity.class};
		JSONObject member = newMember("后登录");
		// One member object is logged in again on every pass of the loop.
		for (int i = 0; i < rows.length; i++) {
			// Logging out each time makes every row, not only the first, meet the login gate.
			logout();
			host.findViewById(rows[i]).performClick();
			// The row first opens LoginActivity for a result. Its own screen starts only after
			// that result comes back.
			ShadowActivity.IntentForResult login = shadowOf(host).getNextStartedActivityForResult();
			assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
			login(member);
			// Delivering RESULT_OK to the host is what lets the fragment go on to the row's
			// screen.
			shadowOf(host).receiveResult(login.intent, Activity.RESULT_OK, new Intent());
			assertEquals(screens[i].getName(), next().getComponent().getClassName());
		}
		// The settings row needs no login.
		logout();
		host.findViewById(R.id.my_set_button).performClick();
		assertEquals(SetActivity.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void inviteSharesTheInviteLinkToTheFivePlatforms() throws Exception {
		login(newMember("分享"));
		Preferences preferences = prefs();
		// With an empty share URL, the invite button shows no sheet at all.
		preferences.setShareUrl("");
		showTab();
		host.findViewById(R.id.my_invite_button).performClick();
		// null here also relies on no earlier dialog having been shown in this test.
		assertNull(ShadowDialog.getLatestDialog());

		preferences.setShareUrl("https://www.shop.example/share");
		host.findViewById(R.id.my_invite_button).performClick();
		Dialog sheet = ShadowDialog.getLatestDialog();
		assertTrue(sheet.isShowing());
		shareToEachPlatform(sheet);
	}

	/** Taps the avatar, picks a picture and has it cropped: the crop's request, its file written. */
	private Intent cropAvatar() throws Exception {
		host.findViewById(R.id.my_avatar_imageview).performClick();
		// The second sheet button is the one that leads to the gallery pick asserted next.
		ShadowDialog.getLatestDialog().findViewById(R.id.dailog_sheet2_button).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(host).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/picked/1")));

		ShadowActivity.IntentForResult crop = shadowOf(host).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		// The fragment chooses the crop's output file in EXTRA_OUTPUT. The test writes the image
		// there itself, because no crop app runs.
		File cropped = new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A 200 by 200 RGB_565 bitmap compressed as JPEG at quality 80 gives the upload a real
		// image file to read.
		Bitmap.createBitmap(200, 200, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
		Files.write(cropped.toPath(), jpeg.toByteArray());
		return crop.intent;
	}

	@Test
	public void theAvatarIsUploadedAndTheMemberEdited() throws Exception {
		JSONObject member = login(newMember("头像"));
		showTab();
		Intent crop = cropAvatar();
		File cropped = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// A null result intent is enough here, since the cropped image is already in the file
		// named by the crop request.
		shadowOf(host).receiveResult(crop, Activity.RESULT_OK, null);
		// The stored avatar must end with the cropped file's name, which ties the member edit to
		// this upload.
		waitUntil(() -> member.optString("avatar").endsWith("/" + cropped.getName()));
		assertTrue(member.getString("avatar").startsWith("https://upload.example/files/"));
	}

	@Test
	public void aFailedUploadOrARefusedTokenEndsTheDialogWithAToast() throws Exception {
		JSONObject member = login(newMember("传不上"));
		UserInfo loggedIn = member();
		showTab();
		waitForMemberRefresh(loggedIn);
		// From here on every POST answers with an error page, so the upload fails.
		StubServer.failWithPage("POST ");
		shadowOf(host).receiveResult(cropAvatar(), Activity.RESULT_OK, null);
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		// Exactly one toast shows the failure is reported once.
		assertEquals(1, ShadowToast.shownToastCount());

		// Changing the stored auth makes the next request come back refused, and the fragment then
		// toasts the login prompt asserted below.
		member.put("auth", "expired");
		shadowOf(host).receiveResult(cropAvatar(), Activity.RESULT_OK, null);
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theSupportRowHandsAnIntentToQq() throws Exception {
		logout();
		showTab();
		host.findViewById(R.id.my_service_button).performClick();
		// The dialog's confirm button sends the intent, and it does so with no member logged in.
		ShadowDialog.getLatestDialog().findViewById(R.id.dailog_confirm_button).performClick();
		Intent qq = next();
		assertEquals(Intent.ACTION_VIEW, qq.getAction());
		assertEquals("mqqwpa", qq.getData().getScheme());
	}
}
