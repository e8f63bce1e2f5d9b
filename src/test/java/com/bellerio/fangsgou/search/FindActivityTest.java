package com.bellerio.fangsgou.search;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.bellerio.fangsgou.Activity.Login.LoginActivity;
import com.bellerio.fangsgou.Activity.Main.FindActivity;
import com.bellerio.fangsgou.Activity.Main.GoodsInfoActivity;
import com.bellerio.fangsgou.Model.GoodsInfo;
import com.bellerio.fangsgou.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FindActivityTest extends SearchTestCase {
	private static EditText field(FindActivity activity) {
		return (EditText) activity.findViewById(R.id.search_edittext);
	}

	private static PullToRefreshListView list(FindActivity activity) {
		return (PullToRefreshListView) activity.findViewById(R.id.search_goods_listview);
	}

	@Test
	public void aTypedSearchShowsItsGoodsAndClearingTheFieldBringsTheHintBack() throws Exception {
		FindActivity activity = Robolectric.buildActivity(FindActivity.class).setup().get();
		assertTrue(shown(activity.findViewById(R.id.search_hint_layout)));
		field(activity).setText("坚果礼盒");
		field(activity).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		List<JSONObject> found = goods(3, "坚果礼盒");
		waitUntil(() -> rows(list(activity)).getCount() == found.size());
		assertEquals(found.get(0).getString("title"), goodsAt(list(activity), 0).getTitle());
		assertFalse(shown(activity.findViewById(R.id.search_hint_layout)));
		assertTrue(shown(list(activity)));

		field(activity).setText("");
		assertTrue(shown(activity.findViewById(R.id.search_hint_layout)));
		assertFalse(shown(list(activity)));
		assertFalse(shown(activity.findViewById(R.id.search_warn_layout)));
	}

	@Test
	public void bracketedClipboardTextIsSearchedOnResume() throws Exception {
		ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("goods", "好券分享【双肩包】长按复制"));
		FindActivity activity = Robolectric.buildActivity(FindActivity.class).setup().get();
		assertEquals("双肩包", field(activity).getText().toString());
		List<JSONObject> found = goods(3, "双肩包");
		waitUntil(() -> rows(list(activity)).getCount() == found.size());
		assertEquals(found.get(0).getString("title"), goodsAt(list(activity), 0).getTitle());
	}

	@Test
	public void aRowOpensTheGoodsButARestrictedOneOnlyForAMember() throws Exception {
		FindActivity activity = Robolectric.buildActivity(FindActivity.class).setup().get();
		field(activity).setText("四件套");
		field(activity).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitUntil(() -> rows(list(activity)).getCount() == 1);
		assertEquals("2", goodsAt(list(activity), 0).getRegimentation());
		clickRow(list(activity), 0);
		assertEquals(LoginActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

		loginWithAuth("finder");
		clickRow(list(activity), 0);
		Intent intent = nextStarted(activity);
		assertEquals(GoodsInfoActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(goodsAt(list(activity), 0).getId(), ((GoodsInfo) intent.getSerializableExtra("goodsInfo")).getId());
	}
}
