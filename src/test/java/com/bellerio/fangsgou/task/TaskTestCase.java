package com.bellerio.fangsgou.task;

import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.bellerio.fangsgou.AppTestCase;
import com.bellerio.fangsgou.Application.FangsgouApplication;
import com.bellerio.fangsgou.Common.util.Preferences;
import com.bellerio.fangsgou.Model.UserInfo;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

import stub.server.Store;

/** A fresh member per test, logged in as the app does after login, and the rows of the screens' lists. */
public abstract class TaskTestCase extends AppTestCase {
	private static final AtomicInteger mobiles = new AtomicInteger();

	static JSONObject newMember(String nickname) throws Exception {
		return Store.newMember(String.format("1360%07d", mobiles.incrementAndGet()), nickname);
	}

	static JSONObject login(JSONObject member) {
		UserInfo info = new UserInfo();
		info.parseJson(member);
		FangsgouApplication.getInstance().setMemberInfo(info);
		Preferences.getInstance(RuntimeEnvironment.getApplication()).setUser(member.toString());
		return member;
	}

	static void logout() {
		FangsgouApplication.getInstance().setMemberInfo(new UserInfo());
		Preferences.getInstance(RuntimeEnvironment.getApplication()).setUser("");
	}

	/** The screen's own adapter behind the list's header rows. */
	static ListAdapter rows(PullToRefreshListView list) {
		ListAdapter adapter = list.getRefreshableView().getAdapter();
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	static View row(PullToRefreshListView list, int position) {
		ListView view = list.getRefreshableView();
		return rows(list).getView(position, null, view);
	}
}
