/*
 * Tests SearchActivity end to end against the stub server. It covers the stored history list and
 * its clear footer, typed searches, re-running a history word, and the hint fallback on blank
 * input. It also covers paging, empty and error results, the member gate on restricted rows, and
 * the support dialog's view intent. A @Before hook seeds a two-word history and a hint so every
 * screen starts from known words. Expected rows come from SearchTestCase.goods at position 3.
 */
package com.bellerio.fangsgou.search;

import android.app.Dialog;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.bellerio.fangsgou.Activity.Login.LoginActivity;
import com.bellerio.fangsgou.Activity.Main.GoodsInfoActivity;
import com.bellerio.fangsgou.Activity.Main.SearchActivity;
import com.bellerio.fangsgou.Model.GoodsInfo;
import com.bellerio.fangsgou.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stub.server.GoodsApi;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SearchActivityTest extends SearchTestCase {
	@Before
	public void history() {
		// History is stored as a JSON array string with the newest word first; later assertions
		// compare it against arrays built the same way.
		prefs().setSearchWord(new JSONArray().put("婴儿湿巾").put("连衣裙").toString());
		// The stored hint has a label before the full-width colon. The blank-search test expects
		// only the word after the colon to be searched.
		prefs().setSearch("大家都在搜：保温杯");
	}

	private static EditText field(SearchActivity activity) {
		return (EditText) activity.findViewById(R.id.search_edittext);
	}

	private static ListView words(SearchActivity activity) {
		return (ListView) activity.findViewById(R.id.search_word_listview);
	}

	private static PullToRefreshListView list(SearchActivity activity) {
		return (PullToRefreshListView) activity.findViewById(R.id.search_goods_listview);
	}

	/** Types a word and presses the keyboard's search key. */
	private static void search(SearchActivity activity, String word) {
		field(activity).setText(word);
		field(activity).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	private static SearchActivity start() {
		return Robolectric.buildActivity(SearchActivity.class).setup().get();
	}

	@Test
	public void theStoredHistoryShowsAndCanBeCleared() {
		SearchActivity activity = start();
		assertEquals("大家都在搜：保温杯", field(activity).getHint().toString());
		// Two stored words give two rows plus one footer view, which is the clear-history control.
		assertEquals(2, rows(words(activity)).getCount());
		assertEquals("婴儿湿巾", rows(words(activity)).getItem(0));
		assertEquals(1, words(activity).getFooterViewsCount());
		assertFalse(shown(list(activity)));

		ListView listView = words(activity);
		// Position 2 is one past the two words: with a footer added, the ListView's adapter wraps
		// the rows and puts the footer after them.
		listView.getAdapter().getView(2, null, listView).performClick();
		// Clearing stores an empty string, not an empty array, and the footer is removed along
		// with the rows.
		assertEquals("", prefs().getSearchWord());
		assertEquals(0, rows(words(activity)).getCount());
		assertEquals(0, words(activity).getFooterViewsCount());
	}

	@Test
	public void aTypedSearchShowsItsGoodsAndLeadsTheHistory() throws Exception {
		SearchActivity activity = start();
		search(activity, "挂耳咖啡");
		List<JSONObject> found = goods(3, "挂耳咖啡");
		waitUntil(() -> rows(list(activity)).getCount() == found.size());
		assertEquals(found.get(0).getString("title"), goodsAt(list(activity), 0).getTitle());
		assertTrue(shown(list(activity)));
		assertFalse(shown(words(activity)));
		// The new word is put in front of the two older ones in the stored history.
		assertEquals(new JSONArray().put("挂耳咖啡").put("婴儿湿巾").put("连衣裙").toString(), prefs().getSearchWord());
	}

	@Test
	public void aHistoryWordSearchesAgainAndMovesToTheTop() throws Exception {
		SearchActivity activity = start();
		ListView listView = words(activity);
		// Row 1 is 连衣裙. Clicking it must fill the field and run that search.
		rows(listView).getView(1, null, listView).performClick();
		assertEquals("连衣裙", field(activity).getText().toString());
		List<JSONObject> found = goods(3, "连衣裙");
		waitUntil(() -> rows(list(activity)).getCount() == found.size());
		assertEquals(found.get(0).getString("title"), goodsAt(list(activity), 0).getTitle());
		// The history shrinks from three possible entries to two: the clicked word moves to the
		// front instead of being added twice.
		assertEquals(new JSONArray().put("连衣裙").put("婴儿湿巾").toString(), prefs().getSearchWord());
	}

	@Test
	public void anEmptySearchUsesAndKeepsTheHint() throws Exception {
		SearchActivity activity = start();
		// Input of only spaces counts as empty. The field is filled with the hint's word after the
		// colon and that word is searched, while the hint text stays as stored.
		search(activity, "  ");
		assertEquals("保温杯", field(activity).getText().toString());
		assertEquals("大家都在搜：保温杯", field(activity).getHint().toString());
		List<JSONObject> found = goods(3, "保温杯");
		waitUntil(() -> rows(list(activity)).getCount() == found.size());
		assertEquals(found.get(0).getString("title"), goodsAt(list(activity), 0).getTitle());
	}

	@Test
	public void resultsPageUntilTheLastAndAnEmptyResultWarns() throws Exception {
		SearchActivity activity = start();
		search(activity, "返利");
		// 返利 must have more than 20 position-3 matches, so the first page stops at 20 and the
		// pull-up brings the rest up to total.
		int total = goods(3, "返利").size();
		waitUntil(() -> rows(list(activity)).getCount() == 20);
		assertEquals(PullToRefreshBase.Mode.BOTH, list(activity).getMode());
		pullUp(list(activity));
		waitUntil(() -> rows(list(activity)).getCount() == total);
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, list(activity).getMode());

		// A word with no matches must leave zero rows and show the warn layout instead of the
		// earlier results.
		search(activity, "没有这种商品");
		waitUntil(() -> shown(activity.findViewById(R.id.search_warn_layout)));
		assertEquals(0, rows(list(activity)).getCount());
	}

	@Test
	public void aRowOpensTheGoodsButARestrictedOneOnlyForAMember() throws Exception {
		SearchActivity activity = start();
		search(activity, "婴儿湿巾");
		// The stub catalogue has exactly one position-3 match for 婴儿湿巾, and it carries
		// regimentation "2".
		waitUntil(() -> rows(list(activity)).getCount() == 1);
		GoodsInfo restricted = goodsAt(list(activity), 0);
		assertEquals("2", restricted.getRegimentation());
		clickRow(list(activity), 0);
		assertEquals(LoginActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

		// After loginWithAuth("searcher"), the same row must open GoodsInfoActivity with that
		// goods instead of LoginActivity.
		loginWithAuth("searcher");
		clickRow(list(activity), 0);
		Intent intent = nextStarted(activity);
		assertEquals(GoodsInfoActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(restricted.getId(), ((GoodsInfo) intent.getSerializableExtra("goodsInfo")).getId());
	}

	@Test
	public void theSupportButtonHandsAChatIntentToQq() {
		SearchActivity activity = start();
		activity.findViewById(R.id.search_ask_button).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Confirming in the dialog must both start an ACTION_VIEW intent for the chat URI and
		// dismiss the dialog.
		dialog.findViewById(R.id.dailog_confirm_button).performClick();
		Intent intent = nextStarted(activity);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertTrue(intent.getDataString().startsWith("mqqwpa://im/chat?chat_type=wpa"));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void aSearchAnsweredWithAnErrorPageShowsTheEmptyNotice() throws Exception {
		StubServer.failWithPage("GET /v3/product/products");
		SearchActivity activity = start();
		search(activity, "挂耳咖啡");
		waitUntil(() -> shown(activity.findViewById(R.id.search_warn_layout)));
	}

	@Test
	public void aLatePageOfAnEarlierSearchIsNotAddedToTheNextOne() throws Exception {
		SearchActivity activity = start();
		latePageOfTheEarlierSearchIsDropped(activity);
		// On top of the shared check, the list must end in PULL_FROM_START, so no further page of
		// 连衣裙 is offered.
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, list(activity).getMode());
	}

	@Test
	public void aRowRecycledForGoodsOfNoKnownChannelShowsNoChannelIcon() throws Exception {
		// The channel-0 copy of entry 2 is answered first for any query, so the first row shows
		// goods with that channel value.
		JSONObject none = goodsCopy(2).put("channel", 0);
		StubServer.route("GET /v3/product/products", request -> StubServer.page(request, new JSONArray().put(none).put(GoodsApi.byId(1))));
		SearchActivity activity = start();
		search(activity, "领券");
		assertNull(recycledChannelIcon(list(activity), R.id.goods_item_channel_imageview));
	}
}
