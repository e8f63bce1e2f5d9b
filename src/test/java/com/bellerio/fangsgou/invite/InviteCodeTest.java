package com.bellerio.fangsgou.invite;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellerio.fangsgou.Activity.Ad.InviteActivity;
import com.bellerio.fangsgou.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class InviteCodeTest extends InviteTestCase {
	@Test
	public void theInviteCodeAndItsQrCodeAreShownSavedAndCopied() throws Exception {
		JSONObject member = login(newMember("推荐码"));
		InviteActivity activity = Robolectric.buildActivity(InviteActivity.class).setup().get();
		String code = member.getString("invite_code");
		assertEquals(code, ((TextView) activity.findViewById(R.id.invite_code_textview)).getText().toString());
		ImageView qrcode = activity.findViewById(R.id.invite_code_imageview);
		Bitmap qr = ((BitmapDrawable) qrcode.getDrawable()).getBitmap();
		assertEquals(code, readQrCode(qr));
		Bitmap icon = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_launcher);
		assertEquals(icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2), qr.getPixel(qr.getWidth() / 2, qr.getHeight() / 2));

		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "invite_code.jpg");
		saved.delete();
		activity.findViewById(R.id.invite_save_textview).performClick();
		assertTrue(saved.length() > 0);
		assertEquals("二维码已保存到相册", ShadowToast.getTextOfLatestToast());

		activity.findViewById(R.id.invite_save_button).performClick();
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("复制推荐码成功", ShadowToast.getTextOfLatestToast());
	}
}
