/*
 * Drives QrcodeActivity's camera preview with synthetic frames: a bitmap is turned into an NV21
 * byte array and handed to the preview callback. A blank frame keeps the screen open. A frame
 * holding an encoded QR code finishes the screen, with the decoded text as its result.
 */
package com.bellerio.fangsgou.start;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.bellerio.fangsgou.Activity.Main.QrcodeActivity;
import com.bellerio.fangsgou.AppTestCase;
import com.bellerio.fangsgou.Application.FangsgouApplication;
import com.bellerio.fangsgou.Model.UserInfo;
import com.bellerio.fangsgou.R;
import com.bellerio.fangsgou.zxing.encoding.QRCodeEncoder;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class QrcodeActivityTest extends AppTestCase {
	/** An NV21 preview frame of a bitmap: its luminance, then neutral colour. */
	static byte[] frame(Bitmap bitmap) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		// The array holds one luma byte per pixel plus half as many chroma bytes: a 4×2 bitmap
		// gives 8 + 4 = 12.
		byte[] nv21 = new byte[w * h * 3 / 2];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int c = bitmap.getPixel(x, y);
				// Integer BT.601 luma weights; a white pixel gives 255 × 1000 / 1000 = 255, stored
				// as the byte -1.
				nv21[y * w + x] = (byte) ((Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000);
			}
		}
		for (int i = w * h; i < nv21.length; i++) {
			// 128 means zero chroma, so every pixel reads as a grey of its luma.
			nv21[i] = (byte) 128;
		}
		return nv21;
	}

	/** Starts the screen and creates its preview surface, as the system does; returns its camera. */
	static Camera startCamera(QrcodeActivity activity) {
		SurfaceView surface = (SurfaceView) activity.findViewById(R.id.qrcode_surfaceview);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		// Calls surfaceCreated on every registered callback before the camera field is read, so a
		// camera opened on surface creation is already there.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		// Reads the activity's private field named camera by reflection.
		return ReflectionHelpers.getField(activity, "camera");
	}

	@Before
	public void loggedOut() {
		// As the splash screen leaves it with an empty store.
		FangsgouApplication.getInstance().setMemberInfo(new UserInfo());
	}

	@Test
	public void previewFrameWithCodeReturnsItsText() {
		QrcodeActivity activity = Robolectric.buildActivity(QrcodeActivity.class).setup().get();
		Camera camera = startCamera(activity);
		// The preview is running only after the surface callbacks above.
		assertTrue(shadowOf(camera).isPreviewing());
		Camera.Size size = camera.getParameters().getPreviewSize();

		// A frame with no code in it: the screen keeps scanning.
		Bitmap blank = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
		blank.eraseColor(Color.WHITE);
		shadowOf(camera).invokePreviewCallback(frame(blank));
		assertFalse(activity.isFinishing());

		String url = "https://www.shop.example/pages/scan?id=7";
		// The code is encoded at the preview size so the frame length matches the camera's
		// preview.
		shadowOf(camera).invokePreviewCallback(frame(QRCodeEncoder.createQRCode(url, size.width, size.height, null)));
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(url, shadowOf(activity).getResultIntent().getStringExtra("qr_scan_result"));
	}
}
