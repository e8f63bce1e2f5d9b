/*
 * Base for the login and account tests. Before each test ShareSDK and AlibcLogin are reset and the
 * member is logged out; after it both are reset again. It adds a login helper that gives the new
 * member a birthday. It also adds clickText, which searches the window's view tree depth-first for
 * the first TextView showing a given text and clicks it.
 */
package com.bellerio.fangsgou.login;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bellerio.fangsgou.AppTestCase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

import cn.sharesdk.framework.ShareSDK;
import com.alibaba.baichuan.trade.biz.login.AlibcLogin;

/** Logged out with the sign-in stand-ins reset, members with a birthday, clicks on labelled views. */
public abstract class AccountTestCase extends AppTestCase {
	@Before
	public void loggedOut() {
		ShareSDK.resetForTest();
		AlibcLogin.resetForTest();
		logout();
	}

	@After
	public void resetSignIns() {
		ShareSDK.resetForTest();
		AlibcLogin.resetForTest();
	}

	/** A member with a mobile and a birthday, logged in. */
	protected static JSONObject login(String nickname) throws Exception {
		// The birthday is put on the member before login(member), so the logged-in data already
		// carries it.
		JSONObject member = newMember(nickname);
		member.put("birth", "1990-07-15");
		return login(member);
	}

	/** Clicks the view showing this text (a title bar's back or close). */
	protected static void clickText(Activity activity, String text) {
		View view = find(activity.getWindow().getDecorView(), text);
		// Fails with the text it looked for, rather than a NullPointerException from clicking
		// null.
		if (view == null) {
			throw new AssertionError("no view shows " + text);
		}
		view.performClick();
	}

	private static View find(View view, String text) {
		// contentEquals compares characters only, so a TextView holding a non-String CharSequence
		// still matches.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			// Children are searched in order and the first match wins. If several views show the
			// same text, the earliest in the tree is clicked.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
