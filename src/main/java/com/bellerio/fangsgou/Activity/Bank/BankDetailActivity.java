/*
 * Lists the member's balance log entries in a pull-to-refresh list, with a header that shows the
 * balance and payment values passed in by the calling screen. onCreate reads the Intent extras,
 * then initViews builds the header, attaches an adapter that wraps the same `items` list, and
 * loads page 1. loadData fetches pages of 20 entries: a first load or a pull-down replaces
 * `items`, and a pull-up appends to it. It turns pull-up on or off by comparing the requested page
 * with `meta.total_pages`. Because the adapter shares the `items` instance, the list is updated by
 * changing `items` and calling updateAdapter, and the warning layout is shown whenever `items` is
 * empty after a response.
 */
package com.bellerio.fangsgou.Activity.Bank;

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
import com.bellerio.fangsgou.Model.BalanceLog;
import com.bellerio.fangsgou.R;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BankDetailActivity extends Activity {
    /**
     * 声明组件
     */
    private Activity activity;
    private Preferences session;
    private FangsgouApplication app;

    /**
     * Filled from Intent extras in onCreate before initViews reads `balance` and `payment` for the
     * header.
     */
    private String income, balance, payment;

    private PullToRefreshListView listView;
    private BankDetailAdapter adapter;
    /**
     * This same instance is handed to the adapter, so it must only be cleared or appended to;
     * assigning a new list would leave the adapter showing the old one.
     */
    private List<BalanceLog> items;
    private LinearLayout warnLayout;

    // head
    private LinearLayout headerLayout;
    private TextView balanceTextView, paymentTextView;


    private void initViews() {
        session = Preferences.getInstance(activity);
        app = FangsgouApplication.getInstance();

        warnLayout = (LinearLayout) findViewById(R.id.bank_detail_warn_layout);
        listView = (PullToRefreshListView) findViewById(R.id.bank_detail_listview);
        items = new ArrayList<>();

        // ListView on older platform versions requires header views to be added before setAdapter,
        // which is why addHeaderView runs before updateAdapter.
        headerLayout = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.activity_bank_detail_head, null);
        balanceTextView = (TextView) headerLayout.findViewById(R.id.bank_detail_balance_textview);
        paymentTextView = (TextView) headerLayout.findViewById(R.id.bank_detail_payment_textview);

        balanceTextView.setText(balance);
        paymentTextView.setText(payment);

        listView.getRefreshableView().addHeaderView(headerLayout);
        updateAdapter();
        loadData(1);
    }

    /**
     * The first call creates and sets the adapter, and later calls only notify it of changes;
     * every call also installs a fresh refresh listener, replacing the previous one.
     */
    private void updateAdapter() {
        if (adapter == null) {
            adapter = new BankDetailAdapter(items);
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        // Pull-down reloads from page 1 as type 2, and pull-up asks for the next page as type 3.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadData(2);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadData(3);
            }
        });
    }

    // type: 1 = first load, 2 = pull down, 3 = pull up (next page)
    public void loadData(int type) {

        // Types 1 and 2 always request page 1.
        int page = 1;
        if (type == 1) {
            // Only the first load shows the blocking dialog, because the pull gestures have their
            // own refresh indicator.
            ProgressDialog2.show(activity).show();
        }
        if (type == 3) {
            // The next page is derived from the rows already held, using integer division: 0 rows
            // gives page 1, 40 rows gives 40/20+1 = 3, and 45 rows also gives page 3.
            page = items.size() / 20 + 1;
        }

        SignedParams signedParams = new SignedParams();
        signedParams.addParam(app.getMemberInfo().getUuid(), "uuid", 0);
        signedParams.addParam("" + page, "page", 0);
        signedParams.addParam("20", "page_size", 10000);

        AsyncHttpClient client = new AsyncHttpClient();
        if (app.getMemberInfo().getAuth().length() > 0) {
            client.addHeader("Authorization", app.getMemberInfo().getAuth());
        } else if (session.getAuth().length() > 0) {
            client.addHeader("Authorization", session.getAuth());
        }

        // A final copy of `page` that the anonymous handler can capture; `page` itself is
        // reassigned above, so it cannot be captured.
        final int requestedPage = page;
        client.get("https://www.shop.example/v3/bank/detail",
                signedParams.getParams(),
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        ProgressDialog2.dismissProgress();
                        // Stops the pull indicator for both gestures, on every success response
                        // whatever its `errno`.
                        listView.onRefreshComplete();
                        AppUtils.logUrl(response.toString());

                        if (response.optInt("errno") == 0) {
                            try {
                                JSONObject result = new JSONObject(response.optString("result"));

                                JSONArray data = new JSONArray(result.getString("data"));
                                List<BalanceLog> newItems = new ArrayList<>();
                                for (int i = 0; i < data.length(); i++) {
                                    // Each array element is rebuilt as a JSONObject and filled
                                    // through BalanceLog.parseJson.
                                    JSONObject o = new JSONObject(data.getString(i));
                                    BalanceLog newItem = new BalanceLog();
                                    newItem.parseJson(o);
                                    newItems.add(newItem);
                                }
                                // The clear runs only after the whole page has parsed, so a parse
                                // exception leaves the existing rows untouched.
                                if (type == 1
                                        || type == 2)
                                    items.clear();
                                items.addAll(newItems);

                                listView.setMode(PullToRefreshBase.Mode.BOTH);
                                JSONObject meta = new JSONObject(result.optString("meta"));
                                // If `meta` is missing, the JSONObject constructor throws and the
                                // catch leaves the mode at BOTH, with the new rows already added.
                                // Example: requesting page 2 with total_pages 3 keeps BOTH, while
                                // page 3 of 3 switches to PULL_FROM_START.
                                int totalPages = meta.optInt("total_pages");
                                // Once the requested page reaches
                                // total_pages, pull-up is turned off. A missing
                                // total_pages reads as 0, which also turns it off.
                                if (requestedPage >= totalPages) {
                                    listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                                } else {
                                    listView.setMode(PullToRefreshBase.Mode.BOTH);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // The check covers the whole accumulated list, not just this page, so an
                        // empty later page still keeps the warning hidden.
                        if (items.size() == 0) {
                            warnLayout.setVisibility(View.VISIBLE);
                        } else {
                            warnLayout.setVisibility(View.GONE);
                        }
                        updateAdapter();    //刷新界面
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, e, errorResponse);
                        ProgressDialog2.dismissProgress();
                        listView.onRefreshComplete();

                        // A failure keeps the rows already loaded; the warning appears only when
                        // nothing has been loaded yet.
                        if (items.size() == 0) {
                            warnLayout.setVisibility(View.VISIBLE);
                        } else {
                            warnLayout.setVisibility(View.GONE);
                        }
                        updateAdapter();    //刷新界面
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // Sends non-JSON failures through the JSON overload so the dialog, the
                        // refresh indicator and the warning are all handled in one place.
                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                    }
                }
        );

    }

    public void backOnClick(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_detail);

        Intent intent = getIntent();
        income = intent.getStringExtra("income");
        balance = intent.getStringExtra("balance");
        payment = intent.getStringExtra("payment");

        activity = this;
        initViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        // This screen reports only page start and end, not the MobclickAgent onPause/onResume
        // session calls.
        MobclickAgent.onPageEnd("购物银行详情界面");
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("购物银行详情界面");
    }

    /**
     * The adapter reads straight from the list it was given. Its null guard creates a private list
     * that would not be linked to `items`, but initViews always passes a non-null list.
     */
    private class BankDetailAdapter extends BaseAdapter {
        private List<BalanceLog> records;

        public BankDetailAdapter(List<BalanceLog> records) {
            this.records = records == null ? new ArrayList<BalanceLog>() : records;
        }

        public BalanceLog getRecord(int position) {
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
            // The row position doubles as the id, so ids are not stable when the list is replaced.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemHolder holder;
            // New rows inflate the item layout and look up their TextViews once; recycled rows get
            // the cached holder back from their tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.activity_bank_detail_item, null);
                holder = new ItemHolder();
                holder.typeTextView = (TextView) convertView.findViewById(R.id.bank_detail_item_type_textview);
                holder.timeTextView = (TextView) convertView.findViewById(R.id.bank_detail_item_time_textview);
                holder.itemBalanceTextView = (TextView) convertView.findViewById(R.id.bank_detail_item_balance_textview);
            } else {
                holder = (ItemHolder) convertView.getTag();
            }
            convertView.setTag(holder);

            // A clickable row with an empty listener takes the tap itself, so tapping a row does
            // nothing.
            convertView.setClickable(true);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            holder.timeTextView.setText(getRecord(position).getCreatedAt());
            holder.itemBalanceTextView.setText(getRecord(position).getBalance());
            holder.typeTextView.setText(getRecord(position).getType());

            return convertView;
        }


        /**
         * Caches the three TextViews of a row view so that recycled rows skip findViewById.
         */
        private class ItemHolder {

            private TextView typeTextView, timeTextView, itemBalanceTextView;
        }
    }
}
