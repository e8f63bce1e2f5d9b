/*
 * Exercises the home tab of MainActivity. System settings from the stub SystemApi must be copied
 * into Preferences at start and again after the phone-state permission is granted. Each home
 * button must open its screen. Member-only buttons go through LoginActivity for a logged-out user
 * and continue only when that login returns RESULT_OK. The last test follows the scan button into
 * QrcodeActivity, feeds the camera a generated QR frame, and hands the scanner's result back so
 * MainActivity opens the URL in WebActivity.
 */
package com.bellerio.fangsgou.start;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import com.bellerio.fangsgou.Activity.Ad.AdActivity;
import com.bellerio.fangsgou.Activity.Ad.SignActivity;
import com.bellerio.fangsgou.Activity.Bank.BankActivity;
import com.bellerio.fangsgou.Activity.Challenge.ChallengeActivity;
import com.bellerio.fangsgou.Activity.Invite.InviteActivity;
import com.bellerio.fangsgou.Activity.Login.LoginActivity;
import com.bellerio.fangsgou.Activity.Main.FindActivity;
import com.bellerio.fangsgou.Activity.Main.JdActivity;
import com.bellerio.fangsgou.Activity.Main.MainActivity;
import com.bellerio.fangsgou.Activity.Main.QrcodeActivity;
import com.bellerio.fangsgou.Activity.Main.QuanActivity;
import com.bellerio.fangsgou.Activity.Main.WebActivity;
import com.bellerio.fangsgou.Common.util.Preferences;
import com.bellerio.fangsgou.R;
import com.bellerio.fangsgou.zxing.encoding.QRCodeEncoder;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import stub.server.SystemApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeFragmentTest extends StartTestCase {
	/**
	 * Each settings key maps to one Preferences getter. optString gives an empty string for a
	 * missing key, so a missing setting must be stored as empty.
	 */
	private static void assertStored(Preferences prefs, JSONObject settings, String auth) {
		assertEquals(settings.optString("name"), prefs.getSearch());
		assertEquals(settings.optString("startup"), prefs.getLaunchImage());
		assertEquals(settings.optString("startup_url"), prefs.getLaunchUrl());
		assertEquals(settings.optString("agreement"), prefs.getAgreementUrl());
		assertEquals(settings.optString("about_us"), prefs.getAboutUrl());
		assertEquals(settings.optString("feedback"), prefs.getFeedbackUrl());
		assertEquals(settings.optString("share_url"), prefs.getShareUrl());
		assertEquals(auth, prefs.getAuth());
	}

	/**
	 * Fails unless the next started intent targets the expected class, and returns that intent so
	 * callers can check extras or feed it back as a result.
	 */
	private static Intent next(Activity activity, Class<?> expected) {
		Intent intent = nextStarted(activity);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void systemSettingsAreStoredAlsoAfterPhoneStateGranted() throws Exception {
		JSONObject member = login("13700000301");
		// The expected values are read from SystemApi.settings under key "1".
		final JSONObject settings = SystemApi.settings.get("1");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// share_url is waited on as the sign that the settings response has been stored; all other
		// fields and the member's auth are then checked together.
		waitUntil(() -> prefs().getShareUrl().equals(settings.getString("share_url")));
		assertStored(prefs(), settings, member.getString("auth"));

		// MainActivity must have asked for READ_PHONE_STATE. share_url is then blanked, so the
		// second wait can pass only if the grant leads to a fresh store.
		ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
		assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);
		prefs().setShareUrl("");
		// The permission is granted on the shadow application, and the result is delivered by
		// calling onRequestPermissionsResult with the activity's own request code.
		shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		waitUntil(() -> prefs().getShareUrl().equals(settings.getString("share_url")));
		assertStored(prefs(), settings, member.getString("auth"));
	}

	@Test
	public void buttonsOpenTheirScreens() throws Exception {
		login((String) null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// buttons and screens are parallel arrays. Each click must start its screen directly, with
		// no login step, even though no member is logged in.
		int[] buttons = {R.id.home_taobao_button, R.id.home_jd_button, R.id.home_quan_button, R.id.home_ad_button, R.id.home_game_button};
		Class<?>[] screens = {QuanActivity.class, JdActivity.class, FindActivity.class, AdActivity.class, WebActivity.class};
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			next(main, screens[i]);
		}
	}

	@Test
	public void memberButtonsAskLoggedOutUserToLogInFirst() throws Exception {
		login((String) null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		int[] buttons = {R.id.home_title_sign_imageview, R.id.home_invite_button, R.id.home_challenge_button, R.id.home_bank_button};
		Class<?>[] screens = {SignActivity.class, InviteActivity.class, ChallengeActivity.class, BankActivity.class};
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			Intent login = next(main, LoginActivity.class);
			// A cancelled login must not continue, so nothing further may be started.
			shadowOf(main).receiveResult(login, Activity.RESULT_CANCELED, new Intent());
			assertNull(nextStarted(main));
			main.findViewById(buttons[i]).performClick();
			login = next(main, LoginActivity.class);
			// RESULT_OK from the login must carry on to the member screen the button asked for.
			shadowOf(main).receiveResult(login, Activity.RESULT_OK, new Intent());
			next(main, screens[i]);
		}
	}

	@Test
	public void memberButtonsOpenAtOnceForMember() throws Exception {
		// With a member logged in, the same buttons must open their screens without passing
		// through LoginActivity.
		login("13700000302");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		int[] buttons = {R.id.home_title_sign_imageview, R.id.home_invite_button, R.id.home_challenge_button, R.id.home_bank_button};
		Class<?>[] screens = {SignActivity.class, InviteActivity.class, ChallengeActivity.class, BankActivity.class};
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			next(main, screens[i]);
		}
	}

	@Test
	public void scannedUrlOpensInWebActivity() throws Exception {
		login((String) null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.home_title_code_imageview).performClick();
		Intent scan = next(main, QrcodeActivity.class);

		String url = "https://www.shop.example/pages/scanned";
		QrcodeActivity qrcode = Robolectric.buildActivity(QrcodeActivity.class, scan).setup().get();
		Camera camera = QrcodeActivityTest.startCamera(qrcode);
		// The QR image is created at the camera's preview width and height, so it matches the
		// frame size the preview callback expects.
		Camera.Size size = camera.getParameters().getPreviewSize();
		shadowOf(camera).invokePreviewCallback(QrcodeActivityTest.frame(QRCodeEncoder.createQRCode(url, size.width, size.height, null)));
		// A successful decode must finish QrcodeActivity.
		assertTrue(qrcode.isFinishing());

		// The scanner's result code and intent are delivered to MainActivity as the result of the
		// scan intent, as they would be on return.
		shadowOf(main).receiveResult(scan, shadowOf(qrcode).getResultCode(), shadowOf(qrcode).getResultIntent());
		// MainActivity must pass the decoded text on as the url extra of WebActivity.
		assertEquals(url, next(main, WebActivity.class).getStringExtra("url"));
	}
}
