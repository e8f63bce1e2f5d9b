/*
 * Base class for the app's Robolectric tests. The Runner keeps stub.server and org.json out of the
 * sandboxes, startServer starts StubServer before each test class, and drainRequests runs after
 * every test to settle requests, reset routes and check for cleartext. The static helpers drive
 * the main looper (waitUntil, idleFor), plant and log in members through Store,
 * FangsgouApplication and Preferences, find views and the screens' own list adapters, and fire
 * pull-to-refresh listeners directly. Members are planted and logged in before a screen starts,
 * and answers are awaited by running the main looper.
 */
package com.bellerio.fangsgou;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.bellerio.fangsgou.Application.FangsgouApplication;
import com.bellerio.fangsgou.Common.util.Preferences;
import com.bellerio.fangsgou.Model.GoodsInfo;
import com.bellerio.fangsgou.Model.UserInfo;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import stub.server.GoodsApi;
import stub.server.Store;
import stub.server.StubServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs under Robolectric with the stand-in server up (once per JVM), and the helpers the areas' tests share. */
@RunWith(AppTestCase.Runner.class)
public abstract class AppTestCase {
	/** One counter for every test of the JVM (all run in one sandbox), so that no two mobiles are the same. */
	private static final AtomicInteger mobiles = new AtomicInteger();

	/**
	 * Robolectric's runner, leaving the stand-in server (and org.json, which it shares with the
	 * tests) outside the sandboxes, so that every sandbox a @Config makes talks to one server.
	 */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			// Copies the default configuration for this method and adds two package prefixes that
			// the sandbox class loader leaves to the outer loader.
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.doNotAcquirePackage("stub.server.").doNotAcquirePackage("org.json.").build();
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		// Static, so it runs once before the tests of each subclass.
		StubServer.start();
	}

	/**
	 * Lets requests a test left running answer within it, not in the next test; then checks that
	 * none of them went over plain HTTP, and gives every API its own answer again.
	 */
	@After
	public void drainRequests() throws Exception {
		// Stops after two idle rounds in a row in which StubServer reports nothing busy, or after
		// 50 rounds (about 5 s of sleep). For example, busy, idle, busy, idle, idle ends after the
		// fifth round, because any busy round sets quiet back to 0.
		for (int quiet = 0, i = 0; quiet < 2 && i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			quiet = StubServer.busy() == 0 ? quiet + 1 : 0;
			// The sleep gives server threads time to move between checks.
			Thread.sleep(100);
		}
		// One more idle delivers callbacks that arrived after the last quiet check.
		shadowOf(Looper.getMainLooper()).idle();
		// Routes are reset before the assertion, so a failing test still leaves default routes for
		// the next one.
		StubServer.resetRoutes();
		// Copied before clearing so that the message can list the requests while the shared list
		// is emptied for the next test even when this one fails.
		List<String> cleartext = new ArrayList<>(StubServer.cleartext);
		StubServer.cleartext.clear();
		assertTrue("sent over plain HTTP: " + cleartext, cleartext.isEmpty());
	}

	/** Runs the main looper until the condition holds (loopj answers there), for 10 s at most. */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		// 200 rounds of 50 ms give the 10 s limit. The looper is idled before each check, so
		// answers already posted are handled first, and a condition already true returns after one
		// idle.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("condition not met in time");
	}

	/** Lets the screens' timers run for the given time. */
	public static void idleFor(long millis) {
		// Advances the paused main looper's clock and runs the tasks that fall due; for example,
		// idleFor(4000) runs a task posted with a 4000 ms delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** A mobile number no other test of the JVM uses. */
	public static String newMobile() {
		// The counter fills seven digits: the first call gives 15850000001. Past 9999999 the
		// number grows longer than 11 characters.
		return String.format("1585%07d", mobiles.incrementAndGet());
	}

	/** A new member in the stand-in with its own mobile, not yet logged in. */
	public static JSONObject newMember(String nickname) throws Exception {
		return Store.newMember(newMobile(), nickname);
	}

	/** A new member registered with the given member's invite code. */
	public static JSONObject invitedBy(JSONObject introducer, String nickname, boolean vip, String createdAt) throws Exception {
		// JSONObject.put returns the same object, so all three values land on the object
		// Store.newMember returned; created_at keeps the string as given.
		return newMember(nickname).put("introducer", introducer.getString("invite_code")).put("is_vip", vip).put("created_at", createdAt);
	}

	/** Logs the member in as the app does after login: member info and the stored user. */
	public static JSONObject login(JSONObject member) {
		UserInfo info = new UserInfo();
		// Fills UserInfo from the member JSON, as a login answer is parsed.
		info.parseJson(member);
		FangsgouApplication.getInstance().setMemberInfo(info);
		// The whole member JSON is stored as the user string.
		prefs().setUser(member.toString());
		return member;
	}

	/** No member, as the splash screen leaves the app when no user is stored. */
	public static void logout() {
		// An empty UserInfo is set, not null.
		FangsgouApplication.getInstance().setMemberInfo(new UserInfo());
		prefs().setUser("");
	}

	/** A new member logged in as the app does after login, with its auth stored as well. */
	public static JSONObject loginWithAuth(String nickname) throws Exception {
		JSONObject member = login(newMember(nickname));
		// Reads the member's "auth" field; getString throws if it is missing, failing the test.
		prefs().setAuth(member.getString("auth"));
		return member;
	}

	/** Logged out, with no auth stored either. */
	public static void logoutWithAuth() {
		logout();
		prefs().setAuth("");
	}

	/** The member info the app holds. */
	public static UserInfo member() {
		return FangsgouApplication.getInstance().getMemberInfo();
	}

	/**
	 * Waits for the member refresh the app starts with its first screen (it replaces the member
	 * info logged in), so that later changes of the member are not overwritten by it.
	 */
	public static void waitForMemberRefresh(UserInfo loggedIn) throws Exception {
		// Compares by reference, so any new UserInfo object ends the wait, even one with equal
		// values; waitUntil fails it after 10 s.
		waitUntil(() -> member() != loggedIn);
	}

	/** Starts the screen as the first one of the run and lets the app's member refresh come back. */
	public static <T extends Activity> T startWithMemberRefresh(Class<T> type) throws Exception {
		// Taken before the screen is built, since setup may already start the refresh.
		UserInfo before = member();
		// setup takes the activity through create, start, resume and becoming visible.
		T activity = Robolectric.buildActivity(type).setup().get();
		waitForMemberRefresh(before);
		return activity;
	}

	/** A copy of a catalogue goods, to plant with other values without changing the catalogue the other tests read. */
	public static JSONObject goodsCopy(int id) throws Exception {
		// Serialising and parsing again gives an independent deep copy, nested objects included.
		return new JSONObject(GoodsApi.byId(id).toString());
	}

	/** Inserts an entry at the head of one of the member's lists, as the server does. */
	public static void add(JSONObject member, String kind, JSONObject entry) throws Exception {
		JSONArray list = Store.list(member, kind);
		// Shifts from the end: with two entries, index 2 gets entry 1 and index 1 gets entry 0,
		// then the new entry goes to index 0. An empty list just gets index 0.
		for (int i = list.length(); i > 0; i--) {
			list.put(i, list.get(i - 1));
		}
		list.put(0, entry);
	}

	/** The visible range a member's list reported to the stand-in, or null. */
	public static JSONObject display(JSONObject member) {
		// Iterates under the list's own monitor, so it does not interleave with code that also
		// synchronises on it.
		synchronized (GoodsApi.displays) {
			for (JSONObject display : GoodsApi.displays) {
				// optInt gives 0 for a missing key, so a display without member_id matches a
				// member without an id; the first match wins.
				if (display.optInt("member_id") == member.optInt("id")) {
					return display;
				}
			}
		}
		return null;
	}

	/** The app's Preferences. */
	public static Preferences prefs() {
		// Uses the application context, so it works without any activity.
		return Preferences.getInstance(RuntimeEnvironment.getApplication());
	}

	/** The fragment added to a plain support activity, as a tab (the looper not yet run: nothing loaded). */
	public static <F extends Fragment> F host(F fragment) {
		// The fragment goes into android.R.id.content of a resumed plain activity; commitNow runs
		// the transaction before returning.
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		return fragment;
	}

	/** The text of the activity's TextView with this id. */
	public static String text(Activity activity, int id) {
		// Throws if the id is missing or is not a TextView.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The activity's EditText with this id. */
	public static EditText edit(Activity activity, int id) {
		return (EditText) activity.findViewById(id);
	}

	/** The activity's Button with this id. */
	public static Button button(Activity activity, int id) {
		return (Button) activity.findViewById(id);
	}

	/** The next activity the screen started. */
	public static Intent nextStarted(Activity activity) {
		// Each call takes the next queued intent, and returns null when none are left.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Whether the view is visible. */
	public static boolean shown(View view) {
		// Only VISIBLE counts; INVISIBLE and GONE both give false, and the parents' visibility is
		// not checked.
		return view.getVisibility() == View.VISIBLE;
	}

	/** Shares from the open share sheet to each of its five platforms (a toast each), then cancels it. */
	public static void shareToEachPlatform(Dialog sheet) throws Exception {
		// Parallel arrays: layout id i belongs to platform name i.
		int[] platforms = {R.id.share_wx_session_layout, R.id.share_wx_timeline_layout, R.id.share_qzone_layout,
				R.id.share_qfriend_layout, R.id.share_weibo_layout};
		String[] names = {Wechat.NAME, WechatMoments.NAME, QZone.NAME, QQ.NAME, SinaWeibo.NAME};
		for (int i = 0; i < platforms.length; i++) {
			// Cleared first, so a listener present after the click proves this click set it.
			ShareSDK.getPlatform(names[i]).setPlatformActionListener(null);
			sheet.findViewById(platforms[i]).performClick();
			assertNotNull("not shared to " + names[i], ReflectionHelpers.getField(ShareSDK.getPlatform(names[i]), "listener"));
			// A final copy for the lambda. The toast count is cumulative, so share i expects
			// exactly i + 1 toasts, which requires that none were shown before.
			int shared = i + 1;
			waitUntil(() -> ShadowToast.shownToastCount() == shared);
		}
		// Cancelling must dismiss the sheet.
		sheet.findViewById(R.id.share_cancel_textview).performClick();
		assertFalse(sheet.isShowing());
	}

	/** The text of a QR code bitmap, read with zxing. */
	public static String readQrCode(Bitmap bitmap) throws Exception {
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		// Reads ARGB ints row by row, with the bitmap width as the stride.
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
		// decode throws when it finds no code, failing the caller.
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
	}

	/** The screen's own adapter behind the list's (or grid's) header and footer rows. */
	public static ListAdapter rows(AbsListView list) {
		ListAdapter adapter = list.getAdapter();
		// Unwraps a single level, such as the adapter the list wraps when headers or footers are
		// added; indexes then count only the screen's own rows.
		return adapter instanceof WrapperListAdapter ? ((WrapperListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	/** The screen's own adapter behind a pull-to-refresh list's (or grid's) header and footer rows. */
	public static ListAdapter rows(PullToRefreshAdapterViewBase<? extends AbsListView> list) {
		// The inner AbsListView inside the pull-to-refresh widget.
		return rows(list.getRefreshableView());
	}

	/** The goods of one row of a goods list. */
	public static GoodsInfo goodsAt(PullToRefreshAdapterViewBase<? extends AbsListView> list, int index) {
		// Assumes the screen's rows hold GoodsInfo items; header rows are not counted in the
		// index.
		return (GoodsInfo) rows(list).getItem(index);
	}

	/** The row the screen's adapter draws for one item, clicked. */
	public static void clickRow(PullToRefreshAdapterViewBase<? extends AbsListView> list, int index) {
		// The row is built fresh with no view to reuse and clicked as a view, which fires a click
		// listener set on the row, not the list's item-click listener.
		rows(list).getView(index, null, list.getRefreshableView()).performClick();
	}

	/** The icon (by id) of the second row's view, which shows one, once it is drawn again for the first row. */
	public static Drawable recycledChannelIcon(PullToRefreshAdapterViewBase<? extends AbsListView> list, int iconId) throws Exception {
		// Needs at least two rows.
		waitUntil(() -> rows(list) != null && rows(list).getCount() >= 2);
		View row = rows(list).getView(1, null, list.getRefreshableView());
		assertNotNull(((ImageView) row.findViewById(iconId)).getDrawable());
		// Passing the row back as the view to reuse for row 0 simulates recycling; the returned
		// drawable shows whether binding row 0 cleared or replaced the icon.
		rows(list).getView(0, row, list.getRefreshableView());
		return ((ImageView) row.findViewById(iconId)).getDrawable();
	}

	/** A pull-up gesture's outcome: only possible while the list's mode allows it. */
	@SuppressWarnings("unchecked")
	public static void pullUp(PullToRefreshBase<?> list) {
		// Fails the test when the current mode offers no pull from the end.
		assertTrue("pull-up is offered", list.getMode().showFooterLoadingLayout());
		// Reads the private listener field by reflection and calls it directly, skipping the
		// gesture; the field has a raw type, hence the unchecked warning.
		PullToRefreshBase.OnRefreshListener2 listener = ReflectionHelpers.getField(list, "mOnRefreshListener2");
		listener.onPullUpToRefresh(list);
	}

	/** A pull-down gesture's outcome. */
	@SuppressWarnings("unchecked")
	public static void pullDown(PullToRefreshBase<?> list) {
		// Unlike pullUp, this does not check the mode first.
		PullToRefreshBase.OnRefreshListener2 listener = ReflectionHelpers.getField(list, "mOnRefreshListener2");
		listener.onPullDownToRefresh(list);
	}
}
