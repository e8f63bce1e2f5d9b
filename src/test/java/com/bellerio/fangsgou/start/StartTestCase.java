/*
 * Shared setup for the start tests: preferences are reset before each test, nextStarted skips
 * permission requests, and login sets the application's member as it would be after the splash.
 */
package com.bellerio.fangsgou.start;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.bellerio.fangsgou.AppTestCase;
import com.bellerio.fangsgou.Application.FangsgouApplication;
import com.bellerio.fangsgou.Common.util.Preferences;
import com.bellerio.fangsgou.Model.UserInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.util.ReflectionHelpers;

import stub.server.Store;

import static org.robolectric.Shadows.shadowOf;

/** The start's tests: fresh Preferences each test (the app keeps them in a static). */
public abstract class StartTestCase extends AppTestCase {
	@Before
	public void freshPreferences() {
		// Clearing the static keeps any earlier test's instance from being reused.
		ReflectionHelpers.setStaticField(Preferences.class, "prefs", null);
	}

	/** The next activity a screen started, past the permission requests it made (hides AppTestCase's). */
	public static Intent nextStarted(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Permission-request intents are dropped until a real screen or null remains.
		while (intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
			intent = shadowOf(activity).getNextStartedActivity();
		}
		return intent;
	}

	/** The member the splash screen would leave: logged out, or a new stored member as after login. */
	static JSONObject login(String mobile) throws Exception {
		UserInfo userInfo = new UserInfo();
		JSONObject member = null;
		if (mobile != null) {
			// The nickname uses the mobile from its eighth character on: "13700000201" gives
			// "member0201".
			member = Store.newMember(mobile, "member" + mobile.substring(7));
			userInfo.parseJson(member);
			prefs().setUser(member.toString());
		}
		FangsgouApplication.getInstance().setMemberInfo(userInfo);
		return member;
	}
}
