package com.bellerio.fangsgou.invite;

import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import com.bellerio.fangsgou.AppTestCase;
import com.bellerio.fangsgou.Application.FangsgouApplication;
import com.bellerio.fangsgou.Common.util.Preferences;
import com.bellerio.fangsgou.Model.UserInfo;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import cn.sharesdk.framework.ShareSDK;
import stub.server.Store;

import static org.robolectric.Shadows.shadowOf;

/** A fresh member per test (logged in when asked); the share stand-in reset after. */
public abstract class InviteTestCase extends AppTestCase {
	private static final AtomicInteger mobiles = new AtomicInteger();

	static JSONObject newMember(String nickname) throws Exception {
		return Store.newMember(String.format("1372%07d", mobiles.incrementAndGet()), nickname);
	}

	/** A new member registered with the given member's invite code. */
	static JSONObject invitedBy(JSONObject introducer, String nickname, boolean vip, String createdAt) throws Exception {
		return newMember(nickname).put("introducer", introducer.getString("invite_code")).put("is_vip", vip).put("created_at", createdAt);
	}

	/** Logs the member in as the app does after login: member info and the stored user. */
	static JSONObject login(JSONObject member) {
		UserInfo info = new UserInfo();
		info.parseJson(member);
		FangsgouApplication.getInstance().setMemberInfo(info);
		Preferences.getInstance(RuntimeEnvironment.getApplication()).setUser(member.toString());
		return member;
	}

	static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The screen's own adapter behind the list's header and footer rows. */
	static ListAdapter rows(PullToRefreshListView list) {
		ListAdapter adapter = list.getRefreshableView().getAdapter();
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	/** The text of a QR code bitmap, read with zxing. */
	static String readQrCode(Bitmap bitmap) throws Exception {
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
	}

	@After
	public void resetShare() {
		ShareSDK.resetForTest();
	}
}
