package com.bellerio.fangsgou.login;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bellerio.fangsgou.AppTestCase;
import com.bellerio.fangsgou.Application.FangsgouApplication;
import com.bellerio.fangsgou.Common.util.Preferences;
import com.bellerio.fangsgou.Model.UserInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

import cn.sharesdk.framework.ShareSDK;
import com.alibaba.baichuan.trade.biz.login.AlibcLogin;
import stub.server.Store;

/** Fresh mobiles and members per test, the member logged in as the app does after login, clicks on labelled views. */
public abstract class AccountTestCase extends AppTestCase {
	private static final AtomicInteger mobiles = new AtomicInteger();

	@Before
	public void loggedOut() {
		ShareSDK.resetForTest();
		AlibcLogin.resetForTest();
		FangsgouApplication.getInstance().setMemberInfo(new UserInfo());
		Preferences.getInstance(RuntimeEnvironment.getApplication()).setUser("");
	}

	@After
	public void resetSignIns() {
		ShareSDK.resetForTest();
		AlibcLogin.resetForTest();
	}

	protected static String newMobile() {
		return String.format("1585%07d", mobiles.incrementAndGet());
	}

	/** A member with a mobile and a birthday, logged in. */
	protected static JSONObject login(String nickname) throws Exception {
		JSONObject member = Store.newMember(newMobile(), nickname);
		member.put("birth", "1990-07-15");
		return login(member);
	}

	protected static JSONObject login(JSONObject member) {
		UserInfo info = new UserInfo();
		info.parseJson(member);
		FangsgouApplication.getInstance().setMemberInfo(info);
		Preferences.getInstance(RuntimeEnvironment.getApplication()).setUser(member.toString());
		return member;
	}

	/** Lets the app's own member refresh at the first screen's start come back before a test goes on. */
	protected static void memberRefreshed(UserInfo before) throws Exception {
		waitUntil(() -> FangsgouApplication.getInstance().getMemberInfo() != before);
	}

	protected static UserInfo member() {
		return FangsgouApplication.getInstance().getMemberInfo();
	}

	/** Clicks the view showing this text (a title bar's back or close). */
	protected static void clickText(Activity activity, String text) {
		View view = find(activity.getWindow().getDecorView(), text);
		if (view == null) {
			throw new AssertionError("no view shows " + text);
		}
		view.performClick();
	}

	private static View find(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		if (view instanceof ViewGroup) {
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
