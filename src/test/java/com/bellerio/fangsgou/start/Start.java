/*
 * Prints each screen as it is reached by collecting its visible texts depth-first. The next helper
 * rebuilds the activity named by the last started intent, so the run follows the app's own
 * navigation.
 */
package com.bellerio.fangsgou.start;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bellerio.fangsgou.Activity.Splash.SplashActivity;
import com.bellerio.fangsgou.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: launches the app as the system does (its Application, then the launcher's
 * SplashActivity), lets the splash timer run out, pages through the guide to MainActivity, and
 * prints each screen with its texts. Not a test (surefire's default names leave it out); run it
 * with -Dtest=Start.
 */
public class Start extends StartTestCase {
	/** The texts a view shows, in layout order; of a pager, its current page only. */
	private static void texts(View view, List<String> into) {
		// A hidden view hides its whole subtree, so none of its texts count.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			into.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View child = ((ViewGroup) view).getChildAt(i);
				// A pager's current page is the child whose left edge equals the pager's scroll
				// offset: at page 2 of 360-pixel pages, both are 720.
				if (!(view instanceof ViewPager) || child.getLeft() == view.getScrollX()) {
					texts(child, into);
				}
			}
		}
	}

	private static void show(Activity activity) throws Exception {
		// Let the screen's requests to the stand-in server answer.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		List<String> texts = new ArrayList<String>();
		texts(activity.getWindow().getDecorView(), texts);
		System.out.println("Screen: " + activity.getClass().getSimpleName() + ": " + String.join(" | ", texts));
	}

	/** Starts the activity the last one started, as the system would. */
	private static Activity next(Activity from) throws Exception {
		Intent intent = nextStarted(from);
		// The intent names the class to build, and the activity is built with that intent so its
		// extras reach it.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	@Test
	public void start() throws Exception {
		Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
		show(activity);
		idleFor(4000);
		activity = next(activity);
		show(activity);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.guide_viewpager);
		// The pager is null when the screen after the splash is not the guide.
		if (pager != null) {
			// Page 0 was already printed by the show call above.
			for (int page = 1; page < pager.getAdapter().getCount(); page++) {
				pager.setCurrentItem(page, false);
				show(activity);
			}
			// Leaving the guide leads to the last screen, which is printed too.
			activity.findViewById(R.id.guide_income_button).performClick();
			activity = next(activity);
			show(activity);
		}
	}
}
