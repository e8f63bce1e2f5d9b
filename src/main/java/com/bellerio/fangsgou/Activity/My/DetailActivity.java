/*
 * Shows the current member's balance records in a paged list that can be pulled to refresh.
 * initViews binds an adapter to an empty records list and calls loadRecords(1). Pulling down calls
 * loadRecords(2) and pulling up calls loadRecords(3). Each call sends a signed GET for a page of
 * 20 records, with the member's auth header when it has one. The response handler parses
 * WithdrawInfo items into the shared records list, sets the pull mode from meta.total_pages,
 * toggles the empty-state layout, and calls refreshList so the adapter redraws.
 */
package com.bellerio.fangsgou.Activity.My;

import android.app.Activity;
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
import com.bellerio.fangsgou.Model.WithdrawInfo;
import com.bellerio.fangsgou.R;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailActivity extends Activity {
    private Activity activity;
    private FangsgouApplication app;
    private Preferences session;

    /**
     * Backing list owned by the activity. RecordAdapter keeps this same object, so adding or
     * clearing entries here is what the list shows after notifyDataSetChanged.
     */
    private List<WithdrawInfo> records;
    private RecordAdapter adapter;
    private PullToRefreshListView listView;
    private LinearLayout warnLayout;

    private void initViews() {
        session = Preferences.getInstance(activity);
        app = FangsgouApplication.getInstance();

        warnLayout = (LinearLayout) findViewById(R.id.detail_warn_layout);
        listView = (PullToRefreshListView) findViewById(R.id.detail_listview);

        // Must exist before refreshList, because the adapter is built around this exact list
        // instance.
        records = new ArrayList<WithdrawInfo>();
        // The first call creates the adapter and attaches it. Later calls only notify it of data
        // changes.
        refreshList();

        // Scope 1 shows the progress dialog; later refreshes do not.
        loadRecords(1);
    }

    private void refreshList() {
        if (adapter == null) {
            adapter = new RecordAdapter(records);
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

        // The listener is set again on every call. Each call replaces the previous listener, so
        // only one is active.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadRecords(2);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadRecords(3);
            }
        });
    }

    // scope: 1 = first load, 2 = pull down to refresh, 3 = pull up to load the next page
    public void loadRecords(final int scope) {
        if (scope == 1) {
            ProgressDialog2.show(activity).show();
        }

        int page = 1;
        // Pull-up asks for the page after those already loaded, assuming 20 per page. For example,
        // 40 records gives 40 / 20 + 1 = 3. Every other scope requests page 1.
        if (scope == 3) {
            page = records.size() / 20 + 1;
        }

        SignedParams params = new SignedParams();
        params.addParam(app.getMemberInfo().getUuid(), "uuid", 0);
        params.addParam(page + "", "page", 0);
        params.addParam("20", "page_size", 10000);

        AsyncHttpClient client = new AsyncHttpClient();
        if (app.getMemberInfo().getAuth().length() > 0) {
            client.addHeader("Authorization", app.getMemberInfo().getAuth());
        }
        // Final copy so the anonymous handler can compare it with total_pages.
        final int currentPage = page;
        client.get("https://www.shop.example/v3/balance/record", params.getParams(), new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Every failure path ends the refresh animation and dismisses the dialog, so the
                // list is not left spinning. The records already held are kept and redrawn.
                super.onFailure(statusCode, headers, throwable, errorResponse);
                ProgressDialog2.dismissProgress();
                listView.onRefreshComplete();

                if (records.size() == 0) {
                    warnLayout.setVisibility(View.VISIBLE);
                } else {
                    warnLayout.setVisibility(View.GONE);
                }
                refreshList();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Plain-text failures reuse the JSON failure path with a null body, so both kinds
                // of failure clean up the same way.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                ProgressDialog2.dismissProgress();
                listView.onRefreshComplete();
                AppUtils.logUrl(response.toString());

                // Any non-zero errno skips parsing, leaving records unchanged but still updating
                // the empty state below.
                if (response.optInt("errno") == 0) {
                    try {
                        // result and data are read as strings and parsed again. Each array element
                        // is turned into its own JSONObject before WithdrawInfo.parseJson reads
                        // it.
                        JSONObject result = new JSONObject(response.optString("result"));
                        JSONArray data = new JSONArray(result.getString("data"));
                        List<WithdrawInfo> temp = new ArrayList<WithdrawInfo>();
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject record = new JSONObject(data.getString(i));
                            WithdrawInfo item = new WithdrawInfo();
                            item.parseJson(record);
                            temp.add(item);
                        }
                        // Old records are cleared only after the whole page has parsed. A parse
                        // exception therefore leaves the previous list in place. Scope 3 appends
                        // instead of replacing.
                        if (scope == 1 || scope == 2) {
                            records.clear();
                        }
                        records.addAll(temp);

                        listView.setMode(PullToRefreshBase.Mode.BOTH);
                        JSONObject meta = new JSONObject(result.optString("meta"));
                        // optInt gives 0 when meta has no total_pages. Then currentPage >= 0
                        // always holds, and pull-up is turned off.
                        int totalPages = meta.optInt("total_pages");
                        // On the last page only pull-down stays enabled. For example, page 3 of 3
                        // switches to PULL_FROM_START so no further page is requested.
                        if (currentPage >= totalPages) {
                            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        } else {
                            listView.setMode(PullToRefreshBase.Mode.BOTH);
                        }
                    } catch (Exception e) {
                        // Any parse failure is only printed. The empty-state check and refresh
                        // below still run.
                        e.printStackTrace();
                    }
                }
                if (records.size() == 0) {
                    warnLayout.setVisibility(View.VISIBLE);
                } else {
                    warnLayout.setVisibility(View.GONE);
                }
                refreshList();
            }
        });
    }

    /**
     * Adapts the shared records list to rows of activity_detail_item, one row per WithdrawInfo.
     */
    private class RecordAdapter extends BaseAdapter {
        private List<WithdrawInfo> records;

        public RecordAdapter(List<WithdrawInfo> records) {
            // A null list becomes a private empty list, which would then no longer follow the
            // activity's records.
            this.records = records == null ? new ArrayList<WithdrawInfo>() : records;
        }

        public WithdrawInfo getRecord(int position) {
            return records.get(position);
        }

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            return getRecord(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the ID, so IDs are not stable when the list is replaced.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // Views are inflated and looked up only for new rows. Recycled rows reuse the
            // ViewHolder stored in their tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.activity_detail_item, null);
                viewHolder = new ViewHolder();
                viewHolder.timeView = (TextView) convertView.findViewById(R.id.detail_item_time_textview);
                viewHolder.statusView = (TextView) convertView.findViewById(R.id.detail_item_status_textview);
                viewHolder.balanceView = (TextView) convertView.findViewById(R.id.detail_item_balance_textview);
                viewHolder.alipayView = (TextView) convertView.findViewById(R.id.detail_item_alipay_textview);
                viewHolder.typeView = (TextView) convertView.findViewById(R.id.detail_item_type_textview);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            convertView.setTag(viewHolder);
            convertView.setClickable(true);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            viewHolder.timeView.setText(getRecord(position).getUpdatedAt());
            viewHolder.statusView.setText(getRecord(position).getStats());
            viewHolder.balanceView.setText("提现金额：" + getRecord(position).getBalance());
            viewHolder.alipayView.setText("提现帐号：" + getRecord(position).getAlipay());
            viewHolder.typeView.setText("提现类型：" + getRecord(position).getType());

            // For records of this type the account line shows a fixed label instead of the
            // getAlipay() value.
            if (getRecord(position).getType().equals("积分转余额")) {
                viewHolder.alipayView.setText("提现帐号：我的积分");
            }

            return convertView;
        }

        private class ViewHolder {
            private TextView timeView, statusView, balanceView, alipayView, typeView;
        }
    }

    public void backOnClick(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        activity = this;
        initViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(activity);
        MobclickAgent.onPageEnd("资金明细界面");
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(activity);
        MobclickAgent.onPageStart("资金明细界面");
    }
}
