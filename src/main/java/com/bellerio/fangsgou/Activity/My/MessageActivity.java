/*
 * Shows the member's messages in a pull-to-refresh list that is loaded page by page, 20 items at a
 * time, from the announce list endpoint. initViews creates the shared messages list, then calls
 * setupList and loadMessages(1). The pull-down and pull-up listeners call loadMessages with modes
 * 2 and 3. Each response changes messages in place, sets the list's pull mode from the page count,
 * shows or hides the empty-state layout and calls setupList again, which by then only notifies the
 * adapter. Tapping a row opens MessageInfoActivity with that MessageInfo as the serializable extra
 * "messageInfo".
 */
package com.bellerio.fangsgou.Activity.My;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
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
import com.bellerio.fangsgou.Model.MessageInfo;
import com.bellerio.fangsgou.R;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageActivity extends Activity {

    private Activity activity;
    private Preferences prefs;
    private FangsgouApplication app;

    private PullToRefreshListView listView;
    private MessageAdapter adapter;
    /**
     * The one list behind MessageAdapter. loadMessages clears it and appends to it rather than
     * replacing it, so the adapter sees every change through the same reference.
     */
    private List<MessageInfo> messages;
    /**
     * Empty-state view. After each request it is shown when messages is empty and hidden
     * otherwise.
     */
    private LinearLayout warnLayout;

    private void initViews() {
        prefs = Preferences.getInstance(activity);
        app = FangsgouApplication.getInstance();

        warnLayout = (LinearLayout) findViewById(R.id.message_warn_layout);

        listView = (PullToRefreshListView) findViewById(R.id.message_listview);
        // This must exist before setupList runs, because the adapter keeps this exact list
        // instance.
        messages = new ArrayList<>();

        setupList();
        loadMessages(1);
    }

    /**
     * The first call builds the adapter over messages. Later calls, made after every response,
     * find the adapter already set and only notify it. The refresh listener is set on every call.
     */
    private void setupList() {
        if (adapter == null) {
            adapter = new MessageAdapter(messages);
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadMessages(2);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadMessages(3);
            }
        });
    }

    // mode: 1 = initial load, 2 = pull-down refresh, 3 = load next page
    public void loadMessages(final int mode) {
        // Only the initial load shows the blocking progress dialog; refreshes use the list's own
        // pull indicator. Both callbacks dismiss the dialog.
        if (mode == 1) {
            ProgressDialog2.show(activity).show();
        }
        int page = 1;
        // The next page follows from how many rows are loaded at 20 per page. For example, 40
        // messages gives 40 / 20 + 1 = 3. The first load and pull-down always ask for page 1.
        if (mode == 3) {
            page = (messages.size() / 20) + 1;
        }
        SignedParams params = new SignedParams();
        params.addParam(app.getMemberInfo().getUuid(), "uuid", 0);
        params.addParam(page + "", "page", 0);
        params.addParam("20", "page_size", 10000);
        AsyncHttpClient client = new AsyncHttpClient();
        // The token held in the member info comes first, and the stored preference is the
        // fallback. If both are empty, no Authorization header is sent.
        if (app.getMemberInfo().getAuth().length() > 0) {
            client.addHeader("Authorization", app.getMemberInfo().getAuth());
        } else if (prefs.getAuth().length() > 0) {
            client.addHeader("Authorization", prefs.getAuth());
        }
        // Final copy for the callback, which compares it with total_pages.
        final int currentPage = page;
        client.get("https://www.shop.example/v3/announce/lists", params.getParams(), new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                ProgressDialog2.dismissProgress();
                // The indicator stops, but the list keeps what it already held. The empty view
                // therefore appears only if nothing was loaded before.
                listView.onRefreshComplete();
                if (messages.size() == 0) {
                    warnLayout.setVisibility(View.VISIBLE);
                } else {
                    warnLayout.setVisibility(View.GONE);
                }
                setupList();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A text (non-JSON) failure is routed into the JSON failure path, so both kinds
                // end the same way.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                ProgressDialog2.dismissProgress();
                listView.onRefreshComplete();
                AppUtils.logUrl(response.toString());
                int errno = response.optInt("errno");
                // A non-zero errno leaves messages untouched; only the empty view and the adapter
                // are refreshed below.
                if (errno == 0) {
                    try {
                        JSONObject resultJSON = new JSONObject(response.optString("result"));
                        JSONArray data = new JSONArray(resultJSON.getString("data"));
                        // Items are parsed into a separate list first, so an exception partway
                        // through leaves the displayed messages unchanged.
                        List<MessageInfo> newMessages = new ArrayList<MessageInfo>();
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject object = new JSONObject(data.getString(i));
                            MessageInfo message = new MessageInfo();
                            message.parseJson(object);
                            newMessages.add(message);
                        }
                        // The initial load and pull-down replace the whole list; a page load (mode
                        // 3) appends to it.
                        if (mode == 1 || mode == 2) {
                            messages.clear();
                        }
                        messages.addAll(newMessages);
                        listView.setMode(PullToRefreshBase.Mode.BOTH);
                        // If meta is absent, optString returns an empty string and the constructor
                        // throws. The mode then stays BOTH, as set just above.
                        JSONObject meta = new JSONObject(resultJSON.optString("meta"));
                        int totalPage = meta.optInt("total_pages");
                        // Pull-up is turned off once the last page is reached; for example, page 3
                        // with total_pages 3 leaves only pull-down. A total_pages of 0 also takes
                        // this branch.
                        if (currentPage >= totalPage) {
                            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        } else {
                            listView.setMode(PullToRefreshBase.Mode.BOTH);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (messages.size() == 0) {
                    warnLayout.setVisibility(View.VISIBLE);
                } else {
                    warnLayout.setVisibility(View.GONE);
                }
                setupList();
            }
        });
    }

    private class MessageAdapter extends BaseAdapter {
        private List<MessageInfo> messages;

        public MessageAdapter(List<MessageInfo> messages) {
            // A null argument gives an empty private list. Otherwise the caller's list is kept by
            // reference, which is what lets the activity's changes show up here.
            this.messages = messages == null ? new ArrayList<MessageInfo>() : messages;
        }

        public MessageInfo getMessage(int position) {
            return this.messages.get(position);
        }

        @Override
        public int getCount() {
            return this.messages.size();
        }

        @Override
        public Object getItem(int position) {
            return getMessage(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A new row is inflated and its views are looked up once. A recycled row gets its
            // ViewHolder back from the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.activity_message_item, null);
                viewHolder = new ViewHolder();
                viewHolder.timeView = (TextView) convertView.findViewById(R.id.message_item_time_textview);
                viewHolder.unreadView = (CardView) convertView.findViewById(R.id.message_item_unread_imageview);
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.message_item_title_textview);
                viewHolder.contentView = (TextView) convertView.findViewById(R.id.message_item_content_textview);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            convertView.setTag(viewHolder);

            convertView.setClickable(true);
            // The listener is set again on every bind, so a recycled row opens the message at its
            // current position rather than the one it first showed.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, MessageInfoActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("messageInfo", getMessage(position));
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
            viewHolder.timeView.setText(getMessage(position).getUpdatedAt());
            viewHolder.titleView.setText(getMessage(position).getTitle());
            viewHolder.contentView.setText(getMessage(position).getContent());
            // The CardView marker is visible only when getIsRead returns 1; any other value hides
            // it.
            if (getMessage(position).getIsRead() == 1) {
                viewHolder.unreadView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.unreadView.setVisibility(View.GONE);
            }

            return convertView;
        }

        private class ViewHolder {
            private TextView timeView;
            private CardView unreadView;
            private TextView titleView;
            private TextView contentView;
        }
    }

    /* 事件处理 */
    public void backOnClick(View view) {
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        activity = this;
        initViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume, so analytics records each visit to this page with the same page
        // name.
        MobclickAgent.onPause(activity);
        MobclickAgent.onPageEnd("消息列表界面");
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(activity);
        MobclickAgent.onPageStart("消息列表界面");
    }
}
