/*
 * Shows the member's withdrawal records in a pull-to-refresh list, fetched in pages of 20.
 * loadRecords serves three cases: first load, pull-down refresh and pull-up for more. All three
 * share the records list, which the adapter holds by reference, so refreshList only has to notify
 * the adapter after records changes. Each response either replaces or extends records, then
 * decides from the server's total page count whether pulling up stays allowed, and shows an
 * empty-state layout when no records are held.
 */
package com.bellerio.fangsgou.Activity.Profit;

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

public class WithdrawRecordActivity extends Activity {
    private Activity context;
    private Preferences session;
    private FangsgouApplication app;
    private LinearLayout emptyLayout;
    private PullToRefreshListView listView;
    private RecordAdapter adapter;
    /**
     * The single list that both the activity and RecordAdapter use. It is cleared and refilled
     * rather than replaced, so the adapter keeps seeing current data.
     */
    private List<WithdrawInfo> records;

    /**
     * 初始化界面
     */
    private void initViews() {
        session = Preferences.getInstance(context);
        app = FangsgouApplication.getInstance();
        emptyLayout = (LinearLayout) findViewById(R.id.detail_warn_layout);
        listView = (PullToRefreshListView) findViewById(R.id.detail_listview);
        records = new ArrayList<>();
        // Attaches the adapter to the still-empty list before the first request, so the view is
        // ready when results arrive.
        refreshList();
        loadRecords(1);
    }

    /**
     * 刷新列表
     */
    private void refreshList() {
        // The first call creates the adapter; later calls only notify it. The refresh listener is
        // set again on each call, replacing the previous one.
        if (adapter == null) {
            adapter = new RecordAdapter(records);
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
                // Pull-down reloads page 1 and replaces the list; pull-up appends the next page.
                loadRecords(2);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
                loadRecords(3);
            }
        });
    }

    /**
     * 加载提现记录
     *
     * @param loadType int：1 首次加载，2 下拉刷新，3 上拉加载更多
     */
    public void loadRecords(final int loadType) {
        if (loadType == 1) {
            // Only the first load shows the blocking progress dialog. Refreshes use the list's own
            // indicator, which onRefreshComplete ends.
            ProgressDialog2.show(context).show();
        }
        int page = 1;
        if (loadType == 3) {
            // The next page is derived from the number of records held. With 40 records, 40 / 20 +
            // 1 = 3; with 45, integer division also gives 3.
            page = records.size() / 20 + 1;
        }
        // Copied into a final local so the response handler can compare it with the total page
        // count.
        final int currentPage = page;
        SignedParams params = new SignedParams();
        params.addParam(app.getMemberInfo().getUuid(), "uuid", 0);
        params.addParam("" + page, "page", 0);
        params.addParam("20", "page_size", 10000);
        AsyncHttpClient client = new AsyncHttpClient();
        if (app.getMemberInfo().getAuth().length() > 0) {
            client.addHeader("Authorization", app.getMemberInfo().getAuth());
        } else if (session.getAuth().length() > 0) {
            client.addHeader("Authorization", session.getAuth());
        }

        client.get("https://www.shop.example/v3/balance/record", params.getParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                ProgressDialog2.dismissProgress();
                listView.onRefreshComplete();
                AppUtils.logUrl(response.toString());
                int errno = response.optInt("errno");
                if (errno == 0) {
                    try {
                        // Any parse step here can throw. The catch below skips the rest of the
                        // block, so a bad data array leaves records untouched. A bad meta object
                        // leaves the new records added and the mode at BOTH.
                        JSONObject result = new JSONObject(response.optString("result"));
                        JSONArray data = new JSONArray(result.getString("data"));
                        List<WithdrawInfo> items = new ArrayList<>();
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject item = new JSONObject(data.getString(i));
                            WithdrawInfo model = new WithdrawInfo();
                            model.parseJson(item);
                            items.add(model);
                        }
                        // First load and pull-down clear the list only after the new page has
                        // parsed, so a failed parse keeps the old rows; pull-up appends instead.
                        if (loadType == 2 || loadType == 1) {
                            records.clear();
                        }
                        records.addAll(items);
                        //设置可让上拉刷新
                        listView.setMode(PullToRefreshBase.Mode.BOTH);
                        JSONObject meta = new JSONObject(result.optString("meta"));
                        int totalPages = meta.optInt("total_pages");
                        // When this page is the last, for example page 3 of 3, pulling up is
                        // turned off. A missing total_pages reads as 0, which also turns it off.
                        if (currentPage >= totalPages) {
                            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        } else {
                            listView.setMode(PullToRefreshBase.Mode.BOTH);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The empty layout follows what is held after the response. A non-zero errno with
                // existing rows therefore still hides it.
                if (records.size() == 0) {
                    emptyLayout.setVisibility(View.VISIBLE);
                } else {
                    emptyLayout.setVisibility(View.GONE);
                }
                refreshList();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                super.onFailure(statusCode, headers, throwable, response);
                ProgressDialog2.dismissProgress();
                listView.onRefreshComplete();
                // On failure the existing records are kept, and the dialog and refresh indicator
                // are cleared as on success.
                if (records.size() == 0) {
                    emptyLayout.setVisibility(View.VISIBLE);
                } else {
                    emptyLayout.setVisibility(View.GONE);
                }
                refreshList();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Delegates with a null JSON body so string failures take the same path.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw_record);
        context = this;

        initViews();
    }


    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(context);
        MobclickAgent.onPageEnd("资金明细界面");
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(context);
        MobclickAgent.onPageStart("资金明细界面");
    }

    /**
     * 后退事件
     *
     * @param v View
     */
    public void backOnClick(View v) {
        finish();
    }

    /**
     * Binds each WithdrawInfo to a row. It reads the list it was given, which initViews makes the
     * activity's records list.
     */
    private class RecordAdapter extends BaseAdapter {
        private List<WithdrawInfo> records;

        public RecordAdapter(List<WithdrawInfo> records) {
            // A null list is replaced by an empty list of the adapter's own, which the activity's
            // updates would not reach.
            this.records = (records == null) ? new ArrayList<WithdrawInfo>() : records;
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
            // Ids are positions, so an item's id changes when rows above it are removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            //判断是否缓存
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.activity_withdraw_record_item, null);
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
                    return;
                }
            });

            viewHolder.timeView.setText(getRecord(position).getUpdatedAt());
            viewHolder.statusView.setText(getRecord(position).getStats());
            viewHolder.balanceView.setText("提现金额：" + getRecord(position).getBalance());
            viewHolder.alipayView.setText("提现帐号：" + getRecord(position).getAlipay());
            viewHolder.typeView.setText("提现类型：" + getRecord(position).getType());

            // Records of type "积分转余额" show the member's points as the account instead of the
            // record's Alipay value.
            if (getRecord(position).getType().equals("积分转余额")) {
                viewHolder.alipayView.setText("提现帐号：我的积分");
            }

            return convertView;
        }

        private class ViewHolder {
            private TextView timeView;
            private TextView statusView;
            private TextView balanceView;
            private TextView alipayView;
            private TextView typeView;
        }
    }

}
