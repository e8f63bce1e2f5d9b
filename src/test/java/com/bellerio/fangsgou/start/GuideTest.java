/*
 * Checks the guide pager's dot indicator and its finish button. It then checks that finishing the
 * guide is remembered, so a later splash goes straight to MainActivity. Dot state is read as the
 * resource id each ImageView's drawable was created from, through Robolectric's shadow.
 */
package com.bellerio.fangsgou.start;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.bellerio.fangsgou.Activity.Main.MainActivity;
import com.bellerio.fangsgou.Activity.Splash.GuideActivity;
import com.bellerio.fangsgou.Activity.Splash.SplashActivity;
import com.bellerio.fangsgou.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GuideTest extends StartTestCase {
	private static int dot(GuideActivity guide, int id) {
		return shadowOf(((ImageView) guide.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void lastPageButtonRecordsGuideAndOpensMain() throws Exception {
		login((String) null);
		// isAd is set on the guide's own intent to check that the guide passes it on to
		// MainActivity.
		Intent intent = new Intent().putExtra("isAd", 1);
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, intent).setup().get();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.guide_viewpager);
		View button = guide.findViewById(R.id.guide_income_button);
		int[] dots = {R.id.guide_dot1, R.id.guide_dot2, R.id.guide_dot3};
		// Pages 1 and 2 are visited. On each, the current page's dot must use lightgray_dot and
		// the other two white_dot, and the button is visible only on page 2.
		for (int page = 1; page < 3; page++) {
			pager.setCurrentItem(page);
			for (int i = 0; i < 3; i++) {
				assertEquals(i == page ? R.drawable.lightgray_dot : R.drawable.white_dot, dot(guide, dots[i]));
			}
			assertEquals(page == 2 ? View.VISIBLE : View.GONE, button.getVisibility());
		}

		button.performClick();
		// The click must store the guide as seen, start MainActivity with isAd and finish the
		// guide.
		assertTrue(prefs().isGuide());
		Intent next = nextStarted(guide);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("isAd", 0));
		assertTrue(guide.isFinishing());

		// The next start skips the guide.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// With the guide flag stored, the splash's start after the 4000 ms idle must target
		// MainActivity.
		idleFor(4000);
		assertEquals(MainActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
	}
}
