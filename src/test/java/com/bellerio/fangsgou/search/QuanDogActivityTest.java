/*
 * Drives QuanDogActivity under Robolectric against the stub server. Each test builds the activity
 * and either types a keyword or puts text on the clipboard first. It then compares the list's rows
 * with the catalogue entries that SearchTestCase.goods picks for list position 3 and that keyword.
 * Server behaviour is set per test with StubServer routes before the activity is built. The
 * late-page and pause/resume scenarios come from SearchTestCase.
 */
package com.bellerio.fangsgou.search;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.bellerio.fangsgou.Activity.Main.QuanDogActivity;
import com.bellerio.fangsgou.Activity.Main.GoodsInfoActivity;
import com.bellerio.fangsgou.Model.GoodsInfo;
import com.bellerio.fangsgou.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import stub.server.GoodsApi;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class QuanDogActivityTest extends SearchTestCase {
	private static EditText field(QuanDogActivity activity) {
		return (EditText) activity.findViewById(R.id.search_edittext);
	}

	private static PullToRefreshListView list(QuanDogActivity activity) {
		return (PullToRefreshListView) activity.findViewById(R.id.search_goods_listview);
	}

	@Test
	public void aKeywordSearchShowsItsGoodsAndARowOpensOne() throws Exception {
		// setup() runs the create, start and resume steps, so the screen is fully shown before any
		// text is typed into it.
		QuanDogActivity activity = Robolectric.buildActivity(QuanDogActivity.class).setup().get();
		field(activity).setText("蓝牙耳机");
		// Firing IME_ACTION_SEARCH on the field stands in for the user pressing the keyboard's
		// search key.
		field(activity).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The expected rows are the catalogue's own position-3 matches for the keyword, so the
		// wait and the title check follow the stub catalogue rather than a fixed count.
		List<JSONObject> found = goods(3, "蓝牙耳机");
		waitUntil(() -> rows(list(activity)).getCount() == found.size());
		assertEquals(found.get(0).getString("title"), goodsAt(list(activity), 0).getTitle());
		// Once results are listed, the hint layout must be hidden.
		assertFalse(shown(activity.findViewById(R.id.search_hint_layout)));

		clickRow(list(activity), 0);
		// The row click must start GoodsInfoActivity with the goods as the Serializable extra
		// goodsInfo. Ids are compared so the check does not depend on GoodsInfo equality.
		Intent intent = nextStarted(activity);
		assertEquals(GoodsInfoActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(goodsAt(list(activity), 0).getId(), ((GoodsInfo) intent.getSerializableExtra("goodsInfo")).getId());
	}

	@Test
	public void bracketedClipboardTextIsSearchedOnResume() throws Exception {
		ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		// The clip is set before the activity is built, so it is already present when the screen
		// first resumes.
		clipboard.setPrimaryClip(ClipData.newPlainText("goods", "【挂耳咖啡】复制这条信息"));
		QuanDogActivity activity = Robolectric.buildActivity(QuanDogActivity.class).setup().get();
		// Only the text between the brackets may reach the field; the rest of the clip is dropped.
		assertEquals("挂耳咖啡", field(activity).getText().toString());
		List<JSONObject> found = goods(3, "挂耳咖啡");
		waitUntil(() -> rows(list(activity)).getCount() == found.size());
		assertEquals(found.get(0).getString("title"), goodsAt(list(activity), 0).getTitle());
	}

	@Test
	public void aSearchAnsweredWithAnErrorPageShowsTheEmptyNotice() throws Exception {
		// The error route is installed before the activity exists, so the very first products
		// request already gets the error page.
		StubServer.failWithPage("GET /v3/product/products");
		QuanDogActivity activity = Robolectric.buildActivity(QuanDogActivity.class).setup().get();
		field(activity).setText("蓝牙耳机");
		field(activity).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitUntil(() -> shown(activity.findViewById(R.id.search_warn_layout)));
	}

	@Test
	public void aLatePageOfAnEarlierSearchIsNotAddedToTheNextOne() throws Exception {
		// QuanDogActivity uses the same search_edittext and search_goods_listview ids that the
		// shared scenario looks up, so the scenario runs on it unchanged.
		latePageOfTheEarlierSearchIsDropped(Robolectric.buildActivity(QuanDogActivity.class).setup().get());
	}

	@Test
	public void comingBackKeepsTheClipboardSearchsLoadedPages() throws Exception {
		ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		// The clip must be in place before setup() so that the resumed screen starts the 返利 search
		// itself; the shared helper then pages it and pauses and resumes the controller.
		clipboard.setPrimaryClip(ClipData.newPlainText("goods", "【返利】复制这条信息"));
		ActivityController<QuanDogActivity> controller = Robolectric.buildActivity(QuanDogActivity.class).setup();
		comingBackKeepsTheClipboardSearchsPages(controller);
	}

	@Test
	public void aRowRecycledForGoodsOfNoKnownChannelShowsNoChannelIcon() throws Exception {
		// A copy of catalogue entry 2 with channel set to 0 becomes the first goods in the page.
		// The assertion then needs recycledChannelIcon to give null for the channel image view.
		JSONObject none = goodsCopy(2).put("channel", 0);
		// Every products request, whatever its keyword or page, is answered with these two goods.
		StubServer.route("GET /v3/product/products", request -> StubServer.page(request, new JSONArray().put(none).put(GoodsApi.byId(1))));
		QuanDogActivity activity = Robolectric.buildActivity(QuanDogActivity.class).setup().get();
		field(activity).setText("领券");
		field(activity).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertNull(recycledChannelIcon(list(activity), R.id.goods_item_channel_imageview));
	}
}
