/*
 * Checks that MainActivity's bottom tabs create their fragment on the first tap and reuse it
 * afterwards, with exactly one fragment visible at any time. The test goes over the five tabs
 * twice. The first round records the fragment each tab shows, and the second round requires the
 * same instances back.
 */
package com.bellerio.fangsgou.start;

import android.os.Looper;
import android.support.v4.app.Fragment;

import com.bellerio.fangsgou.Activity.Main.MainActivity;
import com.bellerio.fangsgou.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends StartTestCase {
	@Test
	public void tabsKeepEachFragmentOnceAndShowOne() throws Exception {
		// Starts logged out, with an empty member.
		login((String) null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNull(nextStarted(main));
		int[] tabs = {R.id.main_tab_home, R.id.main_tab_quan, R.id.main_tab_fanli, R.id.main_tab_ad, R.id.main_tab_my};
		List<Fragment> first = new ArrayList<Fragment>();
		for (int round = 0; round < 2; round++) {
			for (int i = 0; i < tabs.length; i++) {
				main.findViewById(tabs[i]).performClick();
				// Lets the fragment transaction posted by the click run before the fragments are
				// counted.
				shadowOf(Looper.getMainLooper()).idle();
				List<Fragment> fragments = main.getSupportFragmentManager().getFragments();
				Fragment shown = null;
				for (Fragment fragment : fragments) {
					// Any second visible fragment fails the assertNull below.
					if (!fragment.isHidden()) {
						assertNull(shown);
						shown = fragment;
					}
				}
				if (round == 0) {
					// Round one adds one fragment per tab: after the third tab, three fragments
					// exist.
					assertEquals(i + 1, fragments.size());
					first.add(shown);
				} else {
					assertEquals(tabs.length, fragments.size());
					assertSame(first.get(i), shown);
				}
			}
		}
	}
}
