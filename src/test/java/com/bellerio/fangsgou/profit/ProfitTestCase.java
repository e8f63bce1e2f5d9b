package com.bellerio.fangsgou.profit;

import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.bellerio.fangsgou.AppTestCase;
import com.bellerio.fangsgou.Application.FangsgouApplication;
import com.bellerio.fangsgou.Common.util.Preferences;
import com.bellerio.fangsgou.Model.UserInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

import stub.server.Store;

/** A fresh logged-in member per test, and the rows of the app's pull-to-refresh lists. */
public abstract class ProfitTestCase extends AppTestCase {
	private static final AtomicInteger mobiles = new AtomicInteger();

	/** A new member in the stand-in with its own mobile, not yet logged in. */
	static JSONObject newMember(String nickname) throws Exception {
		return Store.newMember(String.format("1375%07d", mobiles.incrementAndGet()), nickname);
	}

	/** Logs the member in as the app does after login: member info and the stored user. */
	static JSONObject login(JSONObject member) {
		UserInfo info = new UserInfo();
		info.parseJson(member);
		FangsgouApplication.getInstance().setMemberInfo(info);
		Preferences.getInstance(RuntimeEnvironment.getApplication()).setUser(member.toString());
		return member;
	}

	/**
	 * Waits for the member refresh the app starts with its first screen (it replaces the member
	 * info logged in), so that later changes of the member are not overwritten by it.
	 */
	static void waitForMemberRefresh(UserInfo loggedIn) throws Exception {
		waitUntil(() -> FangsgouApplication.getInstance().getMemberInfo() != loggedIn);
	}

	/** Inserts an entry at the head of one of the member's lists, as the server does. */
	static void add(JSONObject member, String kind, JSONObject entry) throws Exception {
		JSONArray list = Store.list(member, kind);
		for (int i = list.length(); i > 0; i--) {
			list.put(i, list.get(i - 1));
		}
		list.put(0, entry);
	}

	/** The screen's own adapter behind the pull-to-refresh list's header and footer rows. */
	static ListAdapter rows(ListView list) {
		ListAdapter adapter = list.getAdapter();
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}
}
