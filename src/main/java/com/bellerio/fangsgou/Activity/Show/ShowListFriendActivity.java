/*
 * Shows the signed-in member's friends' orders as a paged, pull-to-refresh list fetched from the
 * server. initViews creates the shared orders list, and the adapter wraps that same list object,
 * so changes made to it in place reach the screen through notifyDataSetChanged. loadOrders runs in
 * three modes: first load, pull-down reload of page 1, and pull-up fetch of the next page. Its
 * response handler either replaces or extends orders and turns pull-up off on the last page. It
 * then toggles the empty-state layout and calls setupListView to redraw.
 */
package com.bellerio.fangsgou.Activity.Show;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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
import com.bellerio.fangsgou.Model.ExchangeOrder;
import com.bellerio.fangsgou.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShowListFriendActivity extends Activity {
    private Activity activity;
    private Preferences preferences;

    private FangsgouApplication app;

    private LinearLayout warnLayout;
    private PullToRefreshListView listView;

    /**
     * Created once by setupListView, and from then on only notified of changes.
     */
    private OrderListAdapter adapter;
    /**
     * The one list that both loadOrders and the adapter read and write; it is created before
     * setupListView so the adapter wraps it rather than an empty copy.
     */
    private List<ExchangeOrder> orders;

    private void initViews() {
        preferences = Preferences.getInstance(activity);
        app = FangsgouApplication.getInstance();

        warnLayout = (LinearLayout)findViewById(R.id.show_record_warn_layout);
        listView = (PullToRefreshListView)findViewById(R.id.show_record_listview);

        orders = new ArrayList<>();
        setupListView();

        loadOrders(1);
    }

    /**
     * The first call creates and attaches the adapter; later calls, made after each response, only
     * tell it that orders has changed.
     */
    private void setupListView() {
        if (adapter == null) {
            adapter = new OrderListAdapter(orders);
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull-down reloads from page 1, and a successful response replaces the current
                // list.
                loadOrders(2);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull-up asks for the page after the rows already held, and a successful
                // response appends to the list.
                loadOrders(3);
            }
        });
    }

    // mode: 1 = first load, 2 = pull-down refresh, 3 = load next page
    public void loadOrders(int mode) {
        // Only the first load shows the blocking progress dialog; both refresh modes rely on the
        // list's own pull indicator.
        if (mode == 1) {
            ProgressDialog2.show(activity).show();
        }

        int page = 1;
        if (mode == 3) {
            // Pages hold 20 rows, so with 40 orders held, 40/20 + 1 asks for page 3.
            page = orders.size()/20 + 1;
        }

        SignedParams params = new SignedParams();
        params.addParam(app.getMemberInfo().getUuid(), "uuid", 0);
        params.addParam(page + "", "page", 0);
        params.addParam("20", "page_size", 10000);

        AsyncHttpClient client = new AsyncHttpClient();
        // The auth token held by the in-memory member info is preferred, then the stored one; with
        // neither, the request goes out without an Authorization header.
        if (app.getMemberInfo().getAuth().length() > 0) {
            client.addHeader("Authorization", app.getMemberInfo().getAuth());
        } else if (preferences.getAuth().length() > 0) {
            client.addHeader("Authorization", preferences.getAuth());
        }
        // page is reassigned above, so the anonymous handler needs this unchanging copy to compare
        // against total_pages.
        final int requestedPage = page;
        client.get("https://www.shop.example/v3/memberorder/friends", params.getParams(), new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                ProgressDialog2.dismissProgress();
                // Stops the pull indicator; orders is left as it was, so a failed refresh keeps
                // the rows already shown.
                listView.onRefreshComplete();

                if (orders.size() == 0) {
                    warnLayout.setVisibility(View.VISIBLE);
                } else {
                    warnLayout.setVisibility(View.GONE);
                }
                setupListView();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Passes a null JSON body to the other overload, so failures with a text body and
                // failures with a JSON body take the same path; the cast picks that overload.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                ProgressDialog2.dismissProgress();
                listView.onRefreshComplete();

                AppUtils.logUrl(response.toString());

                // Any other errno leaves orders untouched, but the empty-state check and redraw
                // below still run.
                if (response.optInt("errno") == 0) {
                    try {
                        JSONObject result = new JSONObject(response.optString("result"));
                        JSONArray data = new JSONArray(result.getString("data"));
                        List<ExchangeOrder> items = new ArrayList<ExchangeOrder>();

                        // Every row is parsed before orders is touched, so a malformed row throws
                        // into the catch and the old list stays intact.
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject obj = new JSONObject(data.getString(i));
                            ExchangeOrder itemOrder = new ExchangeOrder();
                            itemOrder.parseJson(obj);

                            items.add(itemOrder);
                        }

                        // Modes 1 and 2 replace the list with page 1; mode 3 keeps what is held
                        // and appends.
                        if (mode == 1 || mode == 2) {
                            orders.clear();
                        }
                        orders.addAll(items);

                        // Set before the meta is read, so pull-up stays enabled if parsing the
                        // meta throws.
                        listView.setMode(PullToRefreshBase.Mode.BOTH);

                        JSONObject meta = new JSONObject(result.optString("meta"));
                        int totalPages = meta.optInt("total_pages");
                        // For example, requesting page 3 of 3 leaves only pull-down. A meta
                        // without total_pages reads as 0, which also disables pull-up.
                        if (requestedPage >= totalPages) {
                            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        } else {
                            listView.setMode(PullToRefreshBase.Mode.BOTH);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Shown both on first-load failures and on successful empty replies, whenever
                // nothing is held.
                if (orders.size() == 0) {
                    warnLayout.setVisibility(View.VISIBLE);
                } else {
                    warnLayout.setVisibility(View.GONE);
                }
                setupListView();
            }
        });
    }

    /**
     * Bound as a click handler by name, so it takes the clicked View even though it does not use
     * it.
     */
    public void backOnClick(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_list_friend);

        activity = this;
        initViews();
    }

    @Override
    public void onPause() {
        // Closes the analytics page span opened in onResume, under the same page name.
        super.onPause();

        MobclickAgent.onPause(activity);
        MobclickAgent.onPageEnd("好友晒单界面");
    }

    @Override
    public void onResume() {
        super.onResume();

        MobclickAgent.onResume(activity);
        MobclickAgent.onPageStart("好友晒单界面");
    }

    /**
     * Reads straight from the list it was given, so it has no copy of its own to keep in sync.
     */
    private class OrderListAdapter extends BaseAdapter {
        private List<ExchangeOrder> items;

        public OrderListAdapter(List<ExchangeOrder> items) {
            // A null list becomes a fresh empty one, so getCount never has to handle null.
            this.items = items == null ? new ArrayList<ExchangeOrder>() : items;
        }

        public ExchangeOrder getOrder(int index) {
            return this.items.get(index);
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int position) {
            return getOrder(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;
            // A new row is inflated and its child views are looked up once. A recycled row reuses
            // the holder stored in its tag.
            if (convertView == null) {
                view = LayoutInflater.from(activity).inflate(R.layout.activity_show_list_item, null);

                holder = new ViewHolder();
                holder.snTextView = (TextView)view.findViewById(R.id.show_item_sn_textview);
                holder.thumbImageView = (ImageView)view.findViewById(R.id.show_item_thumb_imageview);
                holder.statusImageView = (ImageView)view.findViewById(R.id.show_item_status_imageview);
                holder.titleTextView = (TextView)view.findViewById(R.id.show_item_title_textview);
                holder.timeTextView = (TextView)view.findViewById(R.id.show_item_time_textview);
                holder.amountTextView = (TextView)view.findViewById(R.id.show_item_amount_textview);
            } else {
                view = convertView;
                holder = (ViewHolder)view.getTag();
            }

            view.setTag(holder);
            view.setClickable(true);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            holder.snTextView.setText("订单号：" + getOrder(position).getSn());
            holder.titleTextView.setText(getOrder(position).getTitle());

            // A fresh set of options is built for each row. The placeholder appears while loading,
            // for an empty URL and on failure, and the view is reset so a recycled row does not
            // flash its previous image.
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.showImageOnLoading(R.drawable.show_status_thumb);
            builder.showImageForEmptyUri(R.drawable.show_status_thumb);
            builder.showImageOnFail(R.drawable.show_status_thumb);
            builder.resetViewBeforeLoading(true);
            builder.cacheInMemory(true);
            builder.cacheOnDisk(true);
            builder.considerExifParams(true);
            builder.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
            builder.bitmapConfig(Bitmap.Config.RGB_565);
            builder.delayBeforeLoading(0);
            builder.resetViewBeforeLoading(true);
            builder.displayer(new FadeInBitmapDisplayer(0));
            ImageLoader.getInstance().displayImage(getOrder(position).getThumb(), holder.thumbImageView, builder.build());

            // Shows the first 10 characters of the creation time, followed by the payment amount.
            holder.timeTextView.setText(getOrder(position).getCreatedAt().substring(0, 10) + " 订单金额：" + getOrder(position).getPaymentAmount() + " 返现：");
            holder.amountTextView.setText(getOrder(position).getAmount() + "元");

            // Status values 0, 1 and 2 each select their own badge drawable.
            if (getOrder(position).getStats() == 0) {
                holder.statusImageView.setImageResource(R.drawable.show_status_0);
            } else if (getOrder(position).getStats() == 1) {
                holder.statusImageView.setImageResource(R.drawable.show_status_1);
            } else if (getOrder(position).getStats() == 2) {
                holder.statusImageView.setImageResource(R.drawable.show_status_2);
            }

            return view;
        }

        /**
         * Holds the row's child views so that scrolling skips repeated findViewById calls.
         */
        private class ViewHolder {
            private TextView snTextView;
            private ImageView thumbImageView;
            private ImageView statusImageView;
            private TextView titleTextView;
            private TextView timeTextView;
            private TextView amountTextView;
        }
    }

}
