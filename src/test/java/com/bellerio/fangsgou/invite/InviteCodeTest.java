/*
 * Checks the invite code screen of the Ad package's InviteActivity. The member's invite_code is
 * shown as text and as a QR bitmap with the launcher icon at its centre. The save action writes
 * the picture to the public Pictures folder, and the copy action puts the code on the clipboard. A
 * second test blocks the picture path with a directory, so saving must fail and say so. Each check
 * reads the latest toast, so the order of clicks matters.
 */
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
import static org.junit.Assert.assertFalse;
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
		// Decoding the bitmap proves the QR carries the invite code itself, not only the text
		// view.
		assertEquals(code, readQrCode(qr));
		Bitmap icon = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_launcher);
		// Comparing the centre pixel with the icon's centre pixel shows the icon is drawn over the
		// middle of the code.
		assertEquals(icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2), qr.getPixel(qr.getWidth() / 2, qr.getHeight() / 2));

		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "invite_code.jpg");
		// Deleting the file first means a non-empty file afterwards can only come from this click.
		saved.delete();
		activity.findViewById(R.id.invite_save_textview).performClick();
		assertTrue(saved.length() > 0);
		assertEquals("二维码已保存到相册", ShadowToast.getTextOfLatestToast());

		// Despite its id, this button is the one that copies the code.
		activity.findViewById(R.id.invite_save_button).performClick();
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("复制推荐码成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aQrCodeThatCannotBeWrittenIsReportedNotSaved() throws Exception {
		login(newMember("存不了"));
		InviteActivity activity = Robolectric.buildActivity(InviteActivity.class).setup().get();
		// A folder in the way of the picture: the file cannot be opened for writing.
		File blocked = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "invite_code.jpg");
		blocked.delete();
		File inside = new File(blocked, "kept");
		// The file inside keeps the directory non-empty, so the save can neither open the path for
		// writing nor simply delete it.
		assertTrue(blocked.mkdirs() && inside.createNewFile());
		try {
			activity.findViewById(R.id.invite_save_textview).performClick();
			assertEquals("二维码保存失败", ShadowToast.getTextOfLatestToast());
			// The path is still a directory, so no picture file was written in its place.
			assertFalse(blocked.isFile());
		} finally {
			// The child goes first, because File.delete removes a directory only when it is empty.
			inside.delete();
			blocked.delete();
		}
	}
}
