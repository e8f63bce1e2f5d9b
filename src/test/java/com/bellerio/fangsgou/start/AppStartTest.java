/*
 * Walks a first launch from end to end. After its delay the splash starts the guide, the guide's
 * last-page button starts MainActivity, and the main window shows five labelled tabs. Each screen
 * is built from the Intent the previous one started, so extras carry over as the app passes them.
 * The final loop clicks the tabs in reverse order and checks which fragment is visible after each
 * click.
 */
package com.bellerio.fangsgou.start;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.bellerio.fangsgou.Activity.Main.MainActivity;
import com.bellerio.fangsgou.Activity.Splash.GuideActivity;
import com.bellerio.fangsgou.Activity.Splash.SplashActivity;
import com.bellerio.fangsgou.Fragment.AdFragment;
import com.bellerio.fangsgou.Fragment.FanliFragment;
import com.bellerio.fangsgou.Fragment.HomeFragment;
import com.bellerio.fangsgou.Fragment.MyFragment;
import com.bellerio.fangsgou.Fragment.QuanFragment;
import com.bellerio.fangsgou.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 3: the first run, from the splash screen through the guide to the main window's tabs. */
public class AppStartTest extends StartTestCase {
	@Test
	public void firstRunGoesThroughGuideToMainTabs() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// 4000 ms is passed to idleFor so the splash's delayed start has run before the started
		// intent is read.
		idleFor(4000);
		Intent next = nextStarted(splash);
		assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());

		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, next).setup().get();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.guide_viewpager);
		assertEquals(3, pager.getAdapter().getCount());
		// The pager is moved one page at a time to the last of its three pages before the button
		// is clicked.
		pager.setCurrentItem(1);
		pager.setCurrentItem(2);
		guide.findViewById(R.id.guide_income_button).performClick();
		next = nextStarted(guide);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		int[] tabs = {R.id.main_tab_home, R.id.main_tab_quan, R.id.main_tab_fanli, R.id.main_tab_ad, R.id.main_tab_my};
		String[] labels = {"首页", "领券", "返利", "任务", "我的"};
		Class<?>[] fragments = {HomeFragment.class, QuanFragment.class, FanliFragment.class, AdFragment.class, MyFragment.class};
		// tabs, labels and fragments are parallel arrays; index i of each describes the same tab.
		for (int i = 0; i < tabs.length; i++) {
			TextView tab = (TextView) main.findViewById(tabs[i]);
			assertTrue(tab.isShown());
			assertEquals(labels[i], tab.getText().toString());
		}
		for (int i = tabs.length - 1; i >= 0; i--) {
			main.findViewById(tabs[i]).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
				// For every fragment the manager holds, visibility must equal whether its class is
				// the clicked tab's class, so all other tabs' fragments must be hidden. The main
				// looper is idled first so the click's fragment changes have run.
				assertEquals(fragment.getClass() == fragments[i], fragment.isVisible());
			}
		}
	}
}
