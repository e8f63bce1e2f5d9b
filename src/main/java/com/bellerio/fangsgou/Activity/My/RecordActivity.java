/*
 * Shows the signed-in member's points record as a pull-to-refresh list that loads pages from an
 * HTTP endpoint. onCreate sets the layout and the activity reference, then initViews wires the
 * views and starts the first load. loadRecords sends one signed GET per page, and its response
 * handler clears or extends the shared records list. It then updates the list's pull modes and the
 * empty-state layout and calls refreshAdapter. The adapter holds that same records list, so a
 * notify is enough to redraw it.
 */
package com.bellerio.fangsgou.Activity.My;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.bellerio.fangsgou.Application.FangsgouApplication;
import com.bellerio.fangsgou.Common.HR.ProgressDialog2;
import com.bellerio.fangsgou.Common.request.SignedParams;
import com.bellerio.fangsgou.Common.util.AppUtils;
import com.bellerio.fangsgou.Common.util.Preferences;
import com.bellerio.fangsgou.Model.TaskLog;
import com.bellerio.fangsgou.R;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecordActivity extends Activity {
    public static RecordActivity instance = null;
    /**
     * Set in onCreate before initViews runs, because the preferences lookup, the dialog, the
     * button's Intent and the adapter's inflater all use it.
     */
    private Activity activity;
    private FangsgouApplication app;
    private Preferences prefs;  //验证

    private TextView exchangeButton; //立即兑换

    private LinearLayout warnLayout;  //没有数据时的背景提示
    /**
     * The single list shared with the adapter; it is only ever cleared or appended to, never
     * replaced, so the adapter always sees current rows.
     */
    private List<TaskLog> records;
    private PullToRefreshListView listView;
    private RecordAdapter adapter;


    private void initViews() {
        prefs = Preferences.getInstance(this.activity);
        app = FangsgouApplication.getInstance();

        exchangeButton = (TextView) this.findViewById(R.id.record_exchange_textview);

        warnLayout = (LinearLayout) this.findViewById(R.id.record_warn_layout);
        listView = (PullToRefreshListView) this.findViewById(R.id.record_listview);
        //设置数据
        records = new ArrayList<TaskLog>();
        refreshAdapter();
        this.loadRecords(1);
        //绑定事件
        exchangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(activity, ExchangeActivity.class));
            }
        });

    }

    private void refreshAdapter() {
        // The adapter is created only on the first call; later calls just notify it. The refresh
        // listener is attached again on every call.
        if (this.adapter == null) {
            this.adapter = new RecordAdapter(this.records);
            this.listView.setAdapter(this.adapter);
        } else {
            this.adapter.notifyDataSetChanged();
        }
        this.listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down reloads page 1 and replaces the rows; pull-up asks for the next page
                // and appends.
                loadRecords(2);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadRecords(3);
            }
        });
    }

    //加载并解析网络数据（1：首次加载，2：下拉刷新，3：上拉加载更多）
    public void loadRecords(final int type) {
        // Only the first load shows the progress dialog; pull gestures rely on the list's own
        // refresh indicator, and every callback dismisses the dialog.
        if (type == 1) {
            ProgressDialog2.show(this.activity).show();
        }
        int page = 1;
        if (type == 3) {
            // The next page comes from how many rows are held, at 20 per page, the same size sent
            // as page_size. For example, 40 rows gives 40 / 20 + 1 = 3. 45 rows also gives 3,
            // because the division is integer division.
            page = this.records.size() / 20 + 1;
        }
        // A final copy so the callback can compare the requested page with total_pages.
        final int currentPage = page;
        SignedParams params = new SignedParams();
        params.addParam(app.getMemberInfo().getUuid(), "uuid", 0);
        params.addParam(page + "", "page", 0);
        params.addParam("20", "page_size", 10000);
        AsyncHttpClient httpClient = new AsyncHttpClient();
        // The member's in-memory auth wins; the stored one is the fallback. If both are empty, the
        // request goes out with no Authorization header.
        if (app.getMemberInfo().getAuth().length() > 0) {
            httpClient.addHeader("Authorization", app.getMemberInfo().getAuth());
        } else if (prefs.getAuth().length() > 0) {
            httpClient.addHeader("Authorization", prefs.getAuth());
        }
        httpClient.get("https://www.shop.example/v3/integral/record", params.getParams(), new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                ProgressDialog2.dismissProgress();
                listView.onRefreshComplete();
                // On failure the rows are kept as they were, and the empty-state layout shows only
                // when nothing has loaded yet.
                if (records.size() == 0) {
                    warnLayout.setVisibility(View.VISIBLE);
                } else {
                    warnLayout.setVisibility(View.GONE);
                }
                refreshAdapter();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // The string-body failure path forwards to the JSON failure handler with a null
                // body, so both failure cases clean up the same way.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                ProgressDialog2.dismissProgress();
                listView.onRefreshComplete();

                AppUtils.logUrl(response.toString());
                // A non-zero errno skips parsing but still runs the empty-state check and the
                // adapter refresh below.
                if (response.optInt("errno") == 0) {
                    //当errno为0值，解析数据
                    try {
                        //取得result数据
                        JSONObject result = new JSONObject(response.optString("result"));
                        //取得result.data为数组
                        JSONArray data = new JSONArray(result.getString("data"));
                        //解析具体item数据
                        List<TaskLog> newRecords = new ArrayList<TaskLog>();
                        // Each item is parsed into a separate list first, so an exception partway
                        // through leaves the current rows untouched.
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject itemInfo = new JSONObject(data.getString(i));
                            TaskLog record = new TaskLog();
                            record.parseJson(itemInfo);
                            newRecords.add(record);

                        }
                        // Types 1 and 2 replace the rows with page 1; type 3 appends the page
                        // after the existing rows.
                        if (type == 1 || type == 2) {
                            RecordActivity.this.records.clear();
                        }
                        RecordActivity.this.records.addAll(newRecords);
                        //解析result.meta.total_pages,如果总页数大于当前页数，则有加载更多按钮
                        RecordActivity.this.listView.setMode(PullToRefreshBase.Mode.BOTH);
                        // If meta is absent, optString yields an empty string and this constructor
                        // throws. The catch below swallows it, so the new rows stay and the mode
                        // remains BOTH.
                        JSONObject meta = new JSONObject(result.optString("meta"));
                        int totalPages = meta.optInt("total_pages");
                        // Reaching the last page disables pull-up. For example, page 3 of 3 leaves
                        // only pull-down, and page 2 of 3 keeps both. A missing total_pages reads
                        // as 0, which also disables pull-up.
                        if (currentPage >= totalPages) {
                            RecordActivity.this.listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        } else {
                            RecordActivity.this.listView.setMode(PullToRefreshBase.Mode.BOTH);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
                //根据是否有数据显示背景
                if (records.size() == 0) {
                    warnLayout.setVisibility(View.VISIBLE);
                } else {
                    warnLayout.setVisibility(View.GONE);
                }
                refreshAdapter();

            }

        });
    }

    /**
     * Adapts the activity's records list to rows. It reads the list directly, so changes in
     * loadRecords show up after notifyDataSetChanged.
     */
    private class RecordAdapter extends BaseAdapter {
        private class ViewHolder {
            private TextView timeText;
            private TextView statusText;
            private TextView pointsText;
            private TextView typeText;
        }

        private List<TaskLog> items;

        public RecordAdapter(List<TaskLog> items) {
            // A null list is swapped for an empty one, so getCount returns 0 instead of failing.
            this.items = items == null ? new ArrayList<TaskLog>() : items;
        }

        public TaskLog getRecord(int position) {
            return this.items.get(position);
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int position) {
            return this.getRecord(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id; the items carry no separate key here.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            // Finds the row's text views once per inflated row and keeps them in a tag, so
            // recycled rows skip the lookups.
            if (view == null) {
                view = LayoutInflater.from(RecordActivity.this.activity).inflate(R.layout.activity_record_item, null);
                holder = new ViewHolder();
                holder.timeText = (TextView) view.findViewById(R.id.record_item_time_textview);
                holder.statusText = (TextView) view.findViewById(R.id.record_item_status_textview);
                holder.pointsText = (TextView) view.findViewById(R.id.record_item_jifen_textview);
                holder.typeText = (TextView) view.findViewById(R.id.record_item_type_textview);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            view.setTag(holder);
            view.setClickable(true);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            holder.timeText.setText(this.getRecord(position).getCreatedAt());
            //返回status为0时，将status设置为兑换余额
            if (this.getRecord(position).getTask().equals("0")) {
                holder.statusText.setText("兑换余额");
            } else {
                holder.statusText.setText(this.getRecord(position).getTask());
            }
            holder.pointsText.setText("积分数额：" + this.getRecord(position).getIntegral());
            holder.typeText.setText("积分类型：" + this.getRecord(position).getType());
            return view;
        }
    }
    //返回键
    public void backOnClick(View v){
        // Bound as a click handler by the layout through its method signature; it closes this
        // screen.
        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because findViewById would return null without
        // it.
        setContentView(R.layout.activity_record);
        instance = this;
        activity = this;
        initViews();
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(activity);
        // Ends the analytics page timing begun in onResume; the page name must match on both
        // sides.
        MobclickAgent.onPageEnd("我的积分界面");//统计页面
    }
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(activity);
        MobclickAgent.onPageStart("我的积分界面");//统计页面
    }

}
