/*
 * Tests ActivityActivity, the screen for one topic id. It shows the title extra, loads the topic's
 * goods into a pull-to-refresh grid 20 at a time, and opens a goods detail or login when a cell is
 * clicked. The expected topic contents are rebuilt from GoodsApi.all as the goods in categories 1,
 * 2, 5 and 9, in catalogue order. Row, click and intent helpers come from GoodsTestCase, and
 * StubServer routes replace answers for the error and recycling cases.
 */
package com.bellerio.fangsgou.goods;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.bellerio.fangsgou.Activity.Login.LoginActivity;
import com.bellerio.fangsgou.Activity.Main.ActivityActivity;
import com.bellerio.fangsgou.Activity.Main.GoodsInfoActivity;
import com.bellerio.fangsgou.Model.GoodsInfo;
import com.bellerio.fangsgou.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.server.GoodsApi;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ActivityActivityTest extends GoodsTestCase {
	private static ActivityActivity start(int activityId, String title) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityActivity.class);
		intent.putExtra("activityId", activityId);
		intent.putExtra("title", title);
		return Robolectric.buildActivity(ActivityActivity.class, intent).setup().get();
	}

	private static PullToRefreshGridView grid(ActivityActivity activity) {
		return (PullToRefreshGridView) activity.findViewById(R.id.activity_goods_gridview);
	}

	@Test
	public void aTopicShowsItsGoodsPagedAndACellOpensTheGoods() throws Exception {
		List<JSONObject> topic = new ArrayList<>();
		for (JSONObject goods : GoodsApi.all()) {
			if (Arrays.asList("1", "2", "5", "9").contains(goods.getString("category"))) {
				topic.add(goods);
			}
		}
		ActivityActivity activity = start(1, "夏日清凉专场");
		assertEquals("夏日清凉专场", ((TextView) activity.findViewById(R.id.activity_title_textview)).getText().toString());
		// The first page holds 20 goods, and the grid stays in Mode.BOTH so it can be pulled up
		// for more.
		waitUntil(() -> rows(grid(activity)).getCount() == 20);
		assertEquals(topic.get(0).getString("title"), goodsAt(grid(activity), 0).getTitle());
		assertEquals(PullToRefreshBase.Mode.BOTH, grid(activity).getMode());

		pullUp(grid(activity));
		// Once every topic goods is in the grid, the mode drops to PULL_FROM_START so no further
		// page can be pulled, and the empty notice stays hidden.
		waitUntil(() -> rows(grid(activity)).getCount() == topic.size());
		assertEquals(topic.get(topic.size() - 1).getString("title"), goodsAt(grid(activity), topic.size() - 1).getTitle());
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, grid(activity).getMode());
		assertTrue(!shown(activity.findViewById(R.id.activity_warn_layout)));

		// restricted ends as the index of the last cell whose regimentation is "2". The topic must
		// contain at least one such cell, or clickRow is given -1.
		int restricted = -1;
		for (int i = 0; i < topic.size(); i++) {
			if (goodsAt(grid(activity), i).getRegimentation().equals("2")) {
				restricted = i;
			}
		}
		// A plain cell starts GoodsInfoActivity carrying that goods' GoodsInfo, while the
		// restricted cell starts LoginActivity.
		clickRow(grid(activity), 0);
		Intent intent = nextStarted(activity);
		assertEquals(GoodsInfoActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(topic.get(0).getString("id"), ((GoodsInfo) intent.getSerializableExtra("goodsInfo")).getId());
		clickRow(grid(activity), restricted);
		assertEquals(LoginActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
	}

	@Test
	public void anUnknownTopicShowsTheEmptyNotice() throws Exception {
		// A topic id the server has no goods for shows the warning layout over an empty grid.
		ActivityActivity activity = start(999, "没有的专题");
		waitUntil(() -> shown(activity.findViewById(R.id.activity_warn_layout)));
		assertEquals(0, rows(grid(activity)).getCount());
	}

	@Test
	public void aTopicAnsweredWithAnErrorPageClosesItsDialogAndShowsTheEmptyNotice() throws Exception {
		// The progress dialog opens with the request. When the error page comes back, it closes
		// and the empty notice appears.
		StubServer.failWithPage("GET /v3/activity/activity");
		ActivityActivity activity = start(1, "夏日清凉专场");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		waitUntil(() -> !dialog.isShowing() && shown(activity.findViewById(R.id.activity_warn_layout)));
	}

	@Test
	public void aCellRecycledForGoodsOfNoKnownChannelShowsNoChannelIcon() throws Exception {
		// A channel-0 goods followed by goods 1 in one page: the channel icon of a reused cell
		// must end up with no drawable.
		JSONObject none = goodsCopy(2).put("channel", 0);
		StubServer.route("GET /v3/activity/activity", request -> StubServer.page(request, new JSONArray().put(none).put(GoodsApi.byId(1))));
		assertNull(recycledChannelIcon(grid(start(1, "夏日清凉专场")), R.id.goods_item_channel_imageview));
	}
}
