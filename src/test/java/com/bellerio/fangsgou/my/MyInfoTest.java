package com.bellerio.fangsgou.my;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.bellerio.fangsgou.Activity.My.MyInfoActivity;
import com.bellerio.fangsgou.R;
import com.bellerio.fangsgou.login.AccountTestCase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import stub.server.Store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyInfoTest extends AccountTestCase {
	/** Clicks one button of the bottom sheet the screen just opened. */
	private static void sheet(int button) {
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
		assertEquals("1990-08-30 处女座", text(activity, R.id.my_info_birthday_textview));
		assertEquals("pay@example.com", text(activity, R.id.my_info_alipay_textview));
		assertEquals(member.getString("mobile"), text(activity, R.id.my_info_mobile_textview));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.my_info_oauth_button).getVisibility());

		JSONObject noMobile = Store.newMember("", "无手机");
		noMobile.put("birth", "1990-01-01");
		login(noMobile);
		activity = Robolectric.buildActivity(MyInfoActivity.class).setup().get();
		assertEquals("未绑定", text(activity, R.id.my_info_mobile_textview));
		assertEquals("未绑定", text(activity, R.id.my_info_alipay_textview));
		assertEquals(View.GONE, activity.findViewById(R.id.my_info_oauth_button).getVisibility());
	}

	@Test
	public void avatarFromGalleryIsCroppedUploadedAndSaved() throws Exception {
		JSONObject member = login("头像");
		MyInfoActivity activity = startWithMemberRefresh(MyInfoActivity.class);

		activity.findViewById(R.id.my_info_avatar_button).performClick();
		sheet(R.id.dailog_sheet2_button);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));

		Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		File cropped = new File(((Uri) crop.getParcelableExtra("output")).getPath());
		java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		byte[] image = jpeg.toByteArray();
		Files.write(cropped.toPath(), image);
		shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent());

		String url = "https://upload.example/files/" + cropped.getName();
		waitUntil(() -> url.equals(member().getAvatar()));
		assertEquals(url, member.getString("avatar"));
		try (InputStream in = new URL(url).openStream()) {
			assertArrayEquals(image, in.readAllBytes());
		}
	}

	@Test
	public void sexIsEditedOnTheServer() throws Exception {
		JSONObject member = login("性别");
		MyInfoActivity activity = startWithMemberRefresh(MyInfoActivity.class);

		activity.findViewById(R.id.my_info_sex_button).performClick();
		sheet(R.id.dailog_sheet1_button);
		waitUntil(() -> member().getSex() == 2);
		assertEquals(2, member.getInt("sex"));

		activity.findViewById(R.id.my_info_sex_button).performClick();
		sheet(R.id.dailog_sheet2_button);
		waitUntil(() -> member().getSex() == 1);
		assertEquals(1, member.getInt("sex"));
		assertTrue(member().getAuth().length() > 0);
	}
}
