/*
 * Tests MyInfoActivity: showing the member's data, changing the avatar from the gallery or the
 * camera through a crop and an upload, upload and edit failures, and editing sex. The avatar steps
 * run in order: pickForCrop opens the sheet, picks an image and returns the crop request. cropped
 * writes a small JPEG to the crop's output file and returns RESULT_OK. assertAvatarSaved waits for
 * the upload URL built from that file name and compares the uploaded bytes. The camera test
 * recreates the screen between steps, so the pending file must survive that.
 */
package com.bellerio.fangsgou.my;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import com.bellerio.fangsgou.Activity.My.MyInfoActivity;
import com.bellerio.fangsgou.Model.UserInfo;
import com.bellerio.fangsgou.R;
import com.bellerio.fangsgou.login.AccountTestCase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stub.server.Store;
import stub.server.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyInfoTest extends AccountTestCase {
	/** Clicks one button of the bottom sheet the screen just opened. */
	private static void sheet(int button) {
		// The sheet is found as the latest dialog, so this must be called right after the click
		// that opened it.
		Dialog sheet = ShadowDialog.getLatestDialog();
		sheet.findViewById(button).performClick();
	}

	@Test
	public void showsTheMembersData() throws Exception {
		JSONObject member = newMember("小明");
		member.put("birth", "1990-08-30").put("alipay", "pay@example.com");
		login(member);
		MyInfoActivity activity = startWithMemberRefresh(MyInfoActivity.class);
		assertEquals("小明", text(activity, R.id.my_info_nickname_textview));
		// The birthday text is the stored date, a space, then the sign for that date.
		assertEquals("1990-08-30 处女座", text(activity, R.id.my_info_birthday_textview));
		assertEquals("pay@example.com", text(activity, R.id.my_info_alipay_textview));
		assertEquals(member.getString("mobile"), text(activity, R.id.my_info_mobile_textview));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.my_info_oauth_button).getVisibility());

		// A member created with an empty mobile: both mobile and alipay show the unbound text, and
		// the oauth button is hidden.
		JSONObject noMobile = Store.newMember("", "无手机");
		noMobile.put("birth", "1990-01-01");
		login(noMobile);
		activity = Robolectric.buildActivity(MyInfoActivity.class).setup().get();
		assertEquals("未绑定", text(activity, R.id.my_info_mobile_textview));
		assertEquals("未绑定", text(activity, R.id.my_info_alipay_textview));
		assertEquals(View.GONE, activity.findViewById(R.id.my_info_oauth_button).getVisibility());
	}

	/** Picks an image from the gallery; the crop the screen then asks for. */
	private static Intent pickForCrop(Activity activity) {
		activity.findViewById(R.id.my_info_avatar_button).performClick();
		sheet(R.id.dailog_sheet2_button);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Returning a picked image must lead straight to a crop request.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));

		Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		return crop;
	}

	/** Writes a small JPEG where the crop asks for it and hands the crop's result back; the file's bytes. */
	private static byte[] cropped(Activity activity, Intent crop) throws Exception {
		// The crop's output extra names the file the screen will upload, so the JPEG is written
		// there.
		File cropped = new File(((Uri) crop.getParcelableExtra("output")).getPath());
		java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
		// An 8 by 8 image encoded by ImageIO is a real JPEG, small enough to compare byte by byte.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		byte[] image = jpeg.toByteArray();
		Files.write(cropped.toPath(), image);
		// The result intent is empty, so the screen has to take the image from the output file.
		shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent());
		return image;
	}

	/** Waits for the avatar to be saved under the crop's file name, and checks the upload kept the bytes. */
	private static void assertAvatarSaved(JSONObject member, Intent crop, byte[] image) throws Exception {
		// The expected URL is the upload host followed by the crop file's last path segment, so
		// the upload keeps the file name.
		String url = "https://upload.example/files/" + ((Uri) crop.getParcelableExtra("output")).getLastPathSegment();
		waitUntil(() -> url.equals(member().getAvatar()));
		assertEquals(url, member.getString("avatar"));
		// Reading the URL back compares what the server holds with the bytes that were written.
		try (InputStream in = new URL(url).openStream()) {
			assertArrayEquals(image, in.readAllBytes());
		}
	}

	@Test
	public void avatarFromGalleryIsCroppedUploadedAndSaved() throws Exception {
		JSONObject member = login("头像");
		MyInfoActivity activity = startWithMemberRefresh(MyInfoActivity.class);
		Intent crop = pickForCrop(activity);
		assertAvatarSaved(member, crop, cropped(activity, crop));
	}

	@Test
	public void avatarFromCameraIsSavedAfterTheScreenIsRecreated() throws Exception {
		JSONObject member = login("相机");
		// The camera path needs mounted external storage for the capture file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		UserInfo before = member();
		ActivityController<MyInfoActivity> controller = Robolectric.buildActivity(MyInfoActivity.class).setup();
		waitForMemberRefresh(before);
		controller.get().findViewById(R.id.my_info_avatar_button).performClick();
		sheet(R.id.dailog_sheet1_button);
		Intent camera = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

		// Recreation replaces the activity instance while the camera is out. The camera's output
		// URI must still be known when the result arrives.
		controller.recreate();
		shadowOf(controller.get()).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
		// The crop must start from the file the camera wrote to.
		assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.getData());
		// A second recreation between the crop request and its result, so the crop's output path
		// must survive too.
		controller.recreate();
		assertAvatarSaved(member, crop, cropped(controller.get(), crop));
	}

	@Test
	public void aFailedUploadClosesTheDialogAndSaysWhy() throws Exception {
		login("失败");
		MyInfoActivity activity = startWithMemberRefresh(MyInfoActivity.class);
		// The token request fails with 403 and a message. The upload cannot start, and that
		// message must reach the toast.
		StubServer.route("GET /v3/common/token", request -> {
			throw new StubServer.ApiError(403, "无权上传");
		});
		cropped(activity, pickForCrop(activity));
		waitUntil(() -> "无权上传".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// With routes reset, every POST answers 401 with a JSON body. The expected toast shows
		// that the body's error field reaches the user.
		StubServer.resetRoutes();
		StubServer.route("POST ", request -> new StubServer.Raw(401, "application/json", "{\"error\":\"bad token\"}".getBytes(StandardCharsets.UTF_8)));
		cropped(activity, pickForCrop(activity));
		waitUntil(() -> "bad token".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// The edit route gets an error page; choosing a sex must still end with the dialog closed.
		StubServer.failWithPage("PUT /v3/member/*/edit");
		activity.findViewById(R.id.my_info_sex_button).performClick();
		sheet(R.id.dailog_sheet1_button);
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void sexIsEditedOnTheServer() throws Exception {
		JSONObject member = login("性别");
		MyInfoActivity activity = startWithMemberRefresh(MyInfoActivity.class);

		activity.findViewById(R.id.my_info_sex_button).performClick();
		sheet(R.id.dailog_sheet1_button);
		// The first sheet button sets sex 2 and the second sets sex 1. Both the session and the
		// Store member must change.
		waitUntil(() -> member().getSex() == 2);
		assertEquals(2, member.getInt("sex"));

		activity.findViewById(R.id.my_info_sex_button).performClick();
		sheet(R.id.dailog_sheet2_button);
		waitUntil(() -> member().getSex() == 1);
		assertEquals(1, member.getInt("sex"));
		// The auth token is still there after the edit, so the session was kept.
		assertTrue(member().getAuth().length() > 0);
	}
}
