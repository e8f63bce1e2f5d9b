/*
 * Robolectric tests of the task list screen (AdActivity) against the server in stub.server. Each
 * test logs a member in or out, builds and sets up the activity, and polls with waitUntil until
 * the list shows its six rows. It then clicks rows or buttons and checks either the next activity
 * started or the member's records in Store. The helpers name and next read a row's name text and
 * the class of the next activity the screen started.
 */
package com.bellerio.fangsgou.task;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.bellerio.fangsgou.Activity.Ad.AdActivity;
import com.bellerio.fangsgou.Activity.Ad.AdGuideActivity;
import com.bellerio.fangsgou.Activity.Ad.SignActivity;
import com.bellerio.fangsgou.Activity.Invite.InviteActivity;
import com.bellerio.fangsgou.Activity.Invite.InviteGuideActivity;
import com.bellerio.fangsgou.Activity.Login.LoginActivity;
import com.bellerio.fangsgou.Activity.Show.ShowActivity;
import com.bellerio.fangsgou.Activity.Show.ShowGuideActivity;
import com.bellerio.fangsgou.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.List;

import stub.server.Store;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TaskListTest extends TaskTestCase {
	private static String name(PullToRefreshListView list, int position) {
		// Reads the name TextView of the row view that row draws fresh at this position, so it
		// reflects the adapter's current data rather than a view already on screen.
		return ((TextView) row(list, position).findViewById(R.id.ad_item_name_textview)).getText().toString();
	}

	private static Class<?> next(android.app.Activity activity) throws Exception {
		// Robolectric removes the intent from its queue when it is read, so each click must be
		// checked before the next one. With nothing started, intent is null and the next line
		// throws a NullPointerException.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return Class.forName(intent.getComponent().getClassName());
	}

	@Test
	public void cachedTasksShowThenFreshOnesLoad() throws Exception {
		login(newMember("tasks"));
		// Seeds the cached task list with one entry so the screen has something to show before the
		// server answers.
		prefs().setAdTask("[{\"id\":1,\"name\":\"缓存的任务\"}]");
		AdActivity activity;
		// The stand-in answers only once this lock is free: the screen first shows what it had cached.
		synchronized (Store.class) {
			activity = Robolectric.buildActivity(AdActivity.class).setup().get();
			// The assertion sits inside the lock so it runs before the server can answer and
			// replace the cached row.
			assertEquals("缓存的任务", name((PullToRefreshListView) activity.findViewById(R.id.task_listview), 0));
		}
		PullToRefreshListView list = (PullToRefreshListView) activity.findViewById(R.id.task_listview);

		// Six rows with the daily sign-in first show that the fresh list replaced the cached entry
		// rather than being appended to it.
		waitUntil(() -> rows(list).getCount() == 6);
		assertEquals("每日签到", name(list, 0));
		assertEquals("分享到朋友圈", name(list, 1));
		assertEquals("邀请好友", name(list, 5));
	}

	@Test
	public void sharedTaskIsReportedDoneAndEarnsItsPoints() throws Exception {
		JSONObject member = login(newMember("sharer"));
		AdActivity activity = Robolectric.buildActivity(AdActivity.class).setup().get();
		PullToRefreshListView list = (PullToRefreshListView) activity.findViewById(R.id.task_listview);
		// adItems is private, so it is read by reflection.
		Field templates = AdActivity.class.getDeclaredField("adItems");
		templates.setAccessible(true);
		// Waits for adItems to hold its three entries as well as for the rows, so the share click
		// below comes only after that list is filled.
		waitUntil(() -> rows(list).getCount() == 6 && ((List<?>) templates.get(activity)).size() == 3);

		row(list, 1).performClick();
		// Polls the member's integral until it reads 10. The member's first integral log entry
		// must then name the shared task and its 10 points.
		waitUntil(() -> member.optString("integral").equals("10"));
		JSONObject log = Store.list(member, "integral").getJSONObject(0);
		assertEquals("分享到朋友圈", log.getString("task"));
		assertEquals("10", log.getString("integral"));
	}

	@Test
	public void tasksOpenSignShowCodeAndInviteScreens() throws Exception {
		login(newMember("opener"));
		AdActivity activity = Robolectric.buildActivity(AdActivity.class).setup().get();
		PullToRefreshListView list = (PullToRefreshListView) activity.findViewById(R.id.task_listview);
		waitUntil(() -> rows(list).getCount() == 6);

		// Rows 0, 4 and 5 each open their own screen. Because next consumes the intent, each
		// assertion pairs with the click just before it.
		row(list, 0).performClick();
		assertEquals(SignActivity.class, next(activity));
		row(list, 4).performClick();
		assertEquals(ShowActivity.class, next(activity));
		row(list, 5).performClick();
		assertEquals(InviteActivity.class, next(activity));
	}

	@Test
	public void loggedOutUserIsSentToLogin() throws Exception {
		logout();
		AdActivity activity = Robolectric.buildActivity(AdActivity.class).setup().get();
		PullToRefreshListView list = (PullToRefreshListView) activity.findViewById(R.id.task_listview);
		// The list still loads its six rows without a login. Only clicking a task row sends the
		// user to LoginActivity.
		waitUntil(() -> rows(list).getCount() == 6);

		row(list, 1).performClick();
		assertEquals(LoginActivity.class, next(activity));
	}

	@Test
	public void guidesOpenFromTheTaskListAndLeaveFromTheirLastPage() throws Exception {
		logout();
		AdActivity tasks = Robolectric.buildActivity(AdActivity.class).setup().get();
		View header = tasks.findViewById(R.id.ad_guide_button);
		header.performClick();
		assertEquals(AdGuideActivity.class, next(tasks));

		AdGuideActivity guides = Robolectric.buildActivity(AdGuideActivity.class).setup().get();
		guides.findViewById(R.id.show_guide_button).performClick();
		assertEquals(ShowGuideActivity.class, next(guides));
		guides.findViewById(R.id.invite_guide_button).performClick();
		assertEquals(InviteGuideActivity.class, next(guides));

		// In both guides the leave button stays GONE until the pager reaches page index 3, and
		// clicking it then finishes the guide.
		for (Class<? extends android.app.Activity> type : new Class[] {ShowGuideActivity.class, InviteGuideActivity.class}) {
			android.app.Activity guide = Robolectric.buildActivity(type).setup().get();
			View leave = guide.findViewById(R.id.guide_income_button);
			assertEquals(View.GONE, leave.getVisibility());
			((ViewPager) guide.findViewById(R.id.guide_viewpager)).setCurrentItem(3);
			assertEquals(View.VISIBLE, leave.getVisibility());
			leave.performClick();
			assertTrue(guide.isFinishing());
		}
	}

	@Test
	public void aGatewayErrorPageEndsThePullToRefresh() throws Exception {
		login(newMember("网关"));
		// The task request is answered with an error page instead of JSON. The test passes only if
		// the pull-to-refresh still stops refreshing on that error path.
		StubServer.failWithPage("GET /v3/tasks/tasks");
		AdActivity activity = Robolectric.buildActivity(AdActivity.class).setup().get();
		PullToRefreshListView list = (PullToRefreshListView) activity.findViewById(R.id.task_listview);
		list.setRefreshing(false);
		pullDown(list);
		waitUntil(() -> !list.isRefreshing());
	}
}
