/*
 * Shows a member's challenge totals above a paged, pull-to-refresh list of their challenge
 * records. onCreate stores the activity and calls initViews, which creates the shared records
 * list, binds it to the adapter and starts the first load. Every load has two steps: loadSummary
 * fetches the four totals and then, whether it succeeded or failed, passes the same type on to
 * loadRecords. loadRecords fetches one page of 20 records, clears or appends to the shared list,
 * sets the pull modes from the server's page count and calls setupList so the adapter redraws.
 * Pull-up skips the summary and calls loadRecords directly.
 */
package com.bellerio.fangsgou.Activity.Challenge;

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
import com.bellerio.fangsgou.Model.EarningRecord;
import com.bellerio.fangsgou.R;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChallengeRecordActivity extends Activity {

    /**
     * Set in onCreate before initViews runs, because the adapter's inflater and the progress
     * dialog use it as their context.
     */
    private Activity activity;

    private PullToRefreshListView listView;
    private RecordAdapter adapter;
    /**
     * The one list shared with the adapter. Loads clear and append to it in place and never
     * replace it, so the adapter always sees current data. Its size also sets the page number when
     * loading more.
     */
    private List<EarningRecord> records;

    private TextView payText;
    private TextView earnText;
    private TextView joinText;
    private TextView successText;

    /**
     * Shown only when a load finishes with no records in the list.
     */
    private LinearLayout warnLayout;

    private FangsgouApplication app;
    private Preferences prefs;

    /**
     * Turns the shared record list into rows of time, status, reward and consecutive days.
     * Inflated rows are reused through a ViewHolder kept in each row's tag.
     */
    private class RecordAdapter extends BaseAdapter {

        private class ViewHolder {
            private TextView timeText;
            private TextView statusText;
            private TextView earnText;
            private TextView daysText;
        }

        private List<EarningRecord> items;

        public RecordAdapter(List<EarningRecord> records) {
            // A null argument becomes an empty list so getCount never fails. Otherwise the adapter
            // keeps the caller's list itself, which is how in-place changes to records appear
            // after notifyDataSetChanged.
            items = records == null ? new ArrayList<EarningRecord>() : records;
        }

        public EarningRecord getRecord(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getRecord(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids change when the list is reloaded.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A new row is inflated and its four text views are looked up once. A recycled row
            // gets its holder back from the tag set below.
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.activity_challenge_record_item, null);
                holder = new ViewHolder();
                holder.timeText = (TextView) convertView.findViewById(R.id.challenge_record_item_time_textview);
                holder.statusText = (TextView) convertView.findViewById(R.id.challenge_record_item_status_textview);
                holder.earnText = (TextView) convertView.findViewById(R.id.challenge_record_item_earn_textview);
                holder.daysText = (TextView) convertView.findViewById(R.id.challenge_record_item_days_textview);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Storing the holder on every call also covers newly inflated rows, which have no tag
            // yet.
            convertView.setTag(holder);

            convertView.setClickable(true);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });


            holder.timeText.setText(getRecord(position).getCreatedAt());
            holder.statusText.setText(getRecord(position).getStats());
            // Example: a reward of "5.00" shows as "获得奖励：5.00", and 3 days shows as "成功次数：连续3天".
            holder.earnText.setText("获得奖励：" + getRecord(position).getEarnAmount());
            holder.daysText.setText("成功次数：连续" + getRecord(position).getDays() + "天");

            return convertView;
        }

    }

    /**
     * Needs the content view already set, because it looks up views. The list is created and bound
     * before the first request so the request callbacks always have a list and an adapter to fill.
     */
    private void initViews() {
        prefs = Preferences.getInstance(activity);
        app = FangsgouApplication.getInstance();

        payText = (TextView) findViewById(R.id.challenge_pay_textview);
        earnText = (TextView) findViewById(R.id.challenge_earn_textview);
        joinText = (TextView) findViewById(R.id.challenge_join_textview);
        successText = (TextView) findViewById(R.id.challenge_success_textview);

        warnLayout = (LinearLayout) findViewById(R.id.challenge_record_warn_layout);
        listView = (PullToRefreshListView) findViewById(R.id.challenge_record_listview);

        records = new ArrayList<EarningRecord>();
        setupList();

        // Type 1 shows the progress dialog, and the summary request then chains into
        // loadRecords(1).
        loadSummary(1);
    }

    /**
     * The first call creates the adapter on the shared list. Later calls, made after each load,
     * only tell the adapter that the list changed. The refresh listener is set again on every
     * call.
     */
    private void setupList() {
        if (adapter == null) {
            adapter = new RecordAdapter(records);
            listView.setAdapter(adapter);
        }
        else {
            adapter.notifyDataSetChanged();
        }
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
                // Pull-down reloads the totals and then page 1 of the records, which replaces the
                // list.
                loadSummary(2);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
                // Pull-up fetches only the next page of records and leaves the totals as they are.
                loadRecords(3);
            }
        });
    }

    // type: 1 = first load, 2 = pull-down refresh, 3 = load more.
    // Loads the summary figures, then the record list.
    public void loadSummary(final int type) {
        // Only the first load shows the progress dialog. Every callback dismisses it.
        if (type == 1) {
            ProgressDialog2.show(activity).show();
        }
        SignedParams params = new SignedParams();
        params.addParam(app.getMemberInfo().getUuid(), "uuid", 10000);

        AsyncHttpClient client = new AsyncHttpClient();
        // The member's in-memory auth value takes priority, and the one saved in preferences is
        // the fallback. If neither is set, the request goes out with no Authorization header.
        if (app.getMemberInfo().getAuth().length() > 0) {
            client.addHeader("Authorization", app.getMemberInfo().getAuth());
        }
        else if (prefs.getAuth().length() > 0){
            client.addHeader("Authorization", prefs.getAuth());
        }
        client.get("https://www.shop-app.example/v3/challenge/myRecord", params.getParams(), new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A failed summary still leads to the record request with the same type, so the
                // list and its pull state are always settled.
                super.onFailure(statusCode, headers, throwable, errorResponse);
                ProgressDialog2.dismissProgress();
                loadRecords(type);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Failures whose body is not JSON go to the JSON failure handler with a null body,
                // so both kinds of failure take one path.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                ProgressDialog2.dismissProgress();
                AppUtils.logUrl(response.toString());
                // The totals update only when errno is 0, and optInt also reads a missing errno as
                // 0. Each value gets a caption on a second line: for example, pay_amount "12.50"
                // shows as "12.50" with "投入（元）" below it. A parse error leaves the earlier totals
                // on screen.
                if (response.optInt("errno") == 0) {
                    try {
                        JSONObject result = new JSONObject(response.optString("result"));
                        JSONObject data = new JSONObject(result.getString("data"));

                        payText.setText(data.optString("pay_amount") + "\n投入（元）");
                        earnText.setText(data.optString("earn_amount") + "\n收入（元）");
                        joinText.setText(data.optString("join_times") + "\n参与（天）");
                        successText.setText(data.optString("success_times") + "\n成功（天）");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Runs whatever errno was, so the records step always follows the summary.
                loadRecords(type);
            }
        });
    }

    public void loadRecords(final int type) {
        if (type == 1) {
            ProgressDialog2.show(activity).show();
        }
        // The first load and pull-down always ask for page 1.
        int page = 1;
        // Example: with 40 records loaded, load-more asks for page 40 / 20 + 1 = 3. With 45 loaded
        // it also asks for page 3, because integer division rounds down.
        if (type == 3) {
            // 20 records per page; request the page after the loaded ones
            page = records.size() / 20 + 1;
        }
        SignedParams params = new SignedParams();
        params.addParam(app.getMemberInfo().getUuid(), "uuid", 0);
        params.addParam(page + "", "page", 0);
        params.addParam("20", "page_size", 10000);
        // Copied to a final local so the callback can compare it with the server's total page
        // count.
        final int currentPage = page;

        AsyncHttpClient client = new AsyncHttpClient();
        if (app.getMemberInfo().getAuth().length() > 0) {
            client.addHeader("Authorization", app.getMemberInfo().getAuth());
        }
        else if (prefs.getAuth().length() > 0){
            client.addHeader("Authorization", prefs.getAuth());
        }
        client.get("https://www.shop-app.example/v3/challenge/list", params.getParams(), new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                ProgressDialog2.dismissProgress();
                // Ends the pull animation however the request ends. A failure leaves the list
                // unchanged.
                listView.onRefreshComplete();
                // The empty-state layout follows the list size after every load, success or
                // failure.
                if (records.size() == 0) {
                    warnLayout.setVisibility(View.VISIBLE);
                }
                else {
                    warnLayout.setVisibility(View.GONE);
                }
                setupList();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                ProgressDialog2.dismissProgress();
                listView.onRefreshComplete();
                AppUtils.logUrl(response.toString());
                if (response.optInt("errno") == 0) {
                    try {
                        JSONObject result = new JSONObject(response.optString("result"));
                        JSONArray data = new JSONArray(result.getString("data"));
                        // The records are parsed into a separate list first, so a parse error
                        // partway through leaves records untouched.
                        List<EarningRecord> items = new ArrayList<EarningRecord>();
                        for (int i = 0; i < data.length(); i ++) {
                            JSONObject tmp = new JSONObject(data.getString(i));
                            EarningRecord item = new EarningRecord();
                            item.parseJson(tmp);
                            items.add(item);
                        }
                        // Types 1 and 2 replace the list with page 1, and type 3 appends the new
                        // page.
                        if (type == 1 || type == 2) {
                            records.clear();
                        }
                        records.addAll(items);

                        listView.setMode(PullToRefreshBase.Mode.BOTH);
                        JSONObject meta = new JSONObject(result.optString("meta"));
                        int totalPages = meta.optInt("total_pages");
                        // When the page just loaded is the last one, or total_pages is missing and
                        // reads as 0, only pull-down stays enabled. Example: page 3 of 3 gives
                        // PULL_FROM_START, and page 2 of 3 gives BOTH.
                        if (currentPage >= totalPages) {
                            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        }
                        else {
                            listView.setMode(PullToRefreshBase.Mode.BOTH);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (records.size() == 0) {
                    warnLayout.setVisibility(View.VISIBLE);
                }
                else {
                    warnLayout.setVisibility(View.GONE);
                }
                // Redraws the list now that its contents may have changed.
                setupList();
            }
        });
    }

    /**
     * Closes the screen. It takes a View so it can serve as a click handler.
     */
    public void backOnClick(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_challenge_record);

        activity = this;
        initViews();
    }

    @Override
    public void onPause(){
        super.onPause();
        // Ends the analytics page under the same name that onResume starts, so the two names must
        // stay equal.
        MobclickAgent.onPause(activity);
        MobclickAgent.onPageEnd("挑战记录界面");
    }

    @Override
    public void onResume(){
        super.onResume();
        MobclickAgent.onResume(activity);
        MobclickAgent.onPageStart("挑战记录界面");
    }

}
