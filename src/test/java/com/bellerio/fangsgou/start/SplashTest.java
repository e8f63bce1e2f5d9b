/*
 * Covers SplashActivity's timing and routing. On first run it opens GuideActivity after four
 * seconds, and a stored user becomes the application's member. A tapped launch image opens
 * MainActivity flagged isAd, which then opens the launch URL in WebActivity. A launch URL of "" or
 * "#" makes the tap do nothing, and a recreated splash still starts its next screen only once.
 */
package com.bellerio.fangsgou.start;

import android.content.Intent;
import android.view.View;

import com.bellerio.fangsgou.Activity.Main.MainActivity;
import com.bellerio.fangsgou.Activity.Main.WebActivity;
import com.bellerio.fangsgou.Activity.Splash.GuideActivity;
import com.bellerio.fangsgou.Activity.Splash.SplashActivity;
import com.bellerio.fangsgou.Application.FangsgouApplication;
import com.bellerio.fangsgou.Model.UserInfo;
import com.bellerio.fangsgou.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stub.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SplashTest extends StartTestCase {
	/**
	 * Launch image address put into preferences; the tests wait until the splash image view turns
	 * visible.
	 */
	private static final String IMAGE = "https://www.shop.example/images/launch-splash-test.png";

	@Test
	public void guideOpensAfterFourSecondsOnFirstRun() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// At 3000 ms nothing has started yet; the remaining 1000 ms reach the four-second mark.
		idleFor(3000);
		assertNull(nextStarted(splash));
		idleFor(1000);
		assertEquals(GuideActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void storedUserBecomesMember() throws Exception {
		Robolectric.buildActivity(SplashActivity.class).setup();
		// With empty preferences the member stays empty, with id 0.
		assertEquals(0, FangsgouApplication.getInstance().getMemberInfo().getId());

		JSONObject member = Store.newMember("13700000101", "stored");
		prefs().setUser(member.toString());
		Robolectric.buildActivity(SplashActivity.class).setup();
		UserInfo memberInfo = FangsgouApplication.getInstance().getMemberInfo();
		assertEquals(member.getInt("id"), memberInfo.getId());
		assertEquals(member.getString("auth"), memberInfo.getAuth());
	}

	@Test
	public void tappedLaunchImageOpensLaunchUrlOverMain() throws Exception {
		// The guide counts as already seen, so the tap's target is MainActivity rather than
		// GuideActivity.
		prefs().setGuide(true);
		prefs().setLaunchImage(IMAGE);
		prefs().setLaunchUrl("https://www.shop.example/pages/launch");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		final View image = splash.findViewById(R.id.splash_imageview);
		waitUntil(() -> image.getVisibility() == View.VISIBLE);

		image.performClick();
		Intent next = nextStarted(splash);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("isAd", 0));
		// After the tap, the timer must not start a screen of its own.
		idleFor(4000);
		assertNull(nextStarted(splash));

		// Starts MainActivity with the splash's intent so the isAd extra reaches it.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		Intent web = nextStarted(main);
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("https://www.shop.example/pages/launch", web.getStringExtra("url"));
	}

	@Test
	public void tapWithoutLaunchUrlDoesNothing() throws Exception {
		prefs().setLaunchImage(IMAGE);
		// Both values count as no URL; preferences set in one pass stay for the next, since they
		// are reset only per test.
		for (String url : new String[]{"", "#"}) {
			prefs().setLaunchUrl(url);
			SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
			final View image = splash.findViewById(R.id.splash_imageview);
			waitUntil(() -> image.getVisibility() == View.VISIBLE);
			image.performClick();
			assertNull(nextStarted(splash));
			assertFalse(splash.isFinishing());
			idleFor(4000);
			// The guide flag is unset, so the timer still leads to GuideActivity.
			assertEquals(GuideActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
		}
	}

	@Test
	public void aRecreatedSplashOpensTheNextScreenOnce() {
		ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
		// Recreation must not leave a second timer running: after four seconds exactly one start
		// appears.
		controller.recreate();
		idleFor(4000);
		assertEquals(GuideActivity.class.getName(), nextStarted(controller.get()).getComponent().getClassName());
		assertNull(nextStarted(controller.get()));
	}
}
