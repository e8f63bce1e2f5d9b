/*
 * Lists the user's orders in a pull-to-refresh list loaded from a paged server endpoint.
 * `initViews` creates the `orders` list, which the adapter shares by reference, and starts the
 * first load. `loadOrders` fetches one page of 20 and either replaces or appends to `orders`,
 * depending on its mode. Every response then toggles the empty-state layout and calls
 * `setupAdapter` to notify the list. Pull-up loading is switched off once the requested page
 * reaches the server's total page count.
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

/**
 * 使用晒单码记录Activity
 */
public class ShowListActivity extends Activity {

    private Activity activity;
    private Preferences session;
    private FangsgouApplication app;

    private PullToRefreshListView listView;
    private ShowListAdapter adapter;

    private LinearLayout warnLayout;

    /**
     * The adapter keeps this same instance, so the list must be cleared and extended in place,
     * never reassigned, or the adapter would stop seeing changes.
     */
    private List<ExchangeOrder> orders;

    /**
     * `orders` must be created before `setupAdapter`, because the adapter captures that reference.
     */
    private void initViews() {
        session = Preferences.getInstance(activity);
        app = FangsgouApplication.getInstance();
        warnLayout = (LinearLayout) findViewById(R.id.show_record_warn_layout);

        listView = (PullToRefreshListView) findViewById(R.id.show_record_listview);
        orders = new ArrayList<ExchangeOrder>();
        setupAdapter();
        loadOrders(1);
    }

    /**
     * The first call builds the adapter, and later calls only notify it of data changes. Every
     * call re-registers the refresh listener, replacing the previous one.
     */
    private void setupAdapter() {
        if (adapter == null) {
            adapter = new ShowListAdapter(orders);
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

        // Pulling down reloads page 1 (mode 2); pulling up requests the next page (mode 3).
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadOrders(2);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadOrders(3);
            }
        });
    }

    /**
     * Loads the order list: 1 = initial load, 2 = pull-down refresh, 3 = next page.
     */
    public void loadOrders(final int mode) {
        // Only the initial load shows the blocking dialog; refreshes rely on the list's own pull
        // indicator.
        if (mode == 1) {
            ProgressDialog2.show(activity).show();
        }
        int page = 1;
        if (mode == 3) {
            // Example: 40 loaded orders gives 40/20+1 = 3, and 0 orders gives page 1. A partly
            // filled last page such as 45 orders also gives 3, which requests page 3 again.
            page = orders.size() / 20 + 1;
        }
        // Must stay equal to the divisor 20 used in the page calculation above.
        int pageSize = 20;
        SignedParams params = new SignedParams();
        params.addParam(app.getMemberInfo().getUuid(), "uuid", 0);
        params.addParam("" + page, "page", 0);
        params.addParam("" + pageSize, "page_size", 10000);
        // Copied to a final local so the callback can compare it with the server's page total.
        final int requestedPage = page;
        AsyncHttpClient client = new AsyncHttpClient();
        // The member's in-memory auth token is preferred, the stored session token is the
        // fallback, and no header is sent when both are empty.
        if (app.getMemberInfo().getAuth().length() > 0) {
            client.addHeader("Authorization", app.getMemberInfo().getAuth());
        } else if (session.getAuth().length() > 0) {
            client.addHeader("Authorization", session.getAuth());
        }
        client.get("https://www.shop.example/v3/memberorder/myOrder", params.getParams(), new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A failed request keeps the existing items, stops the pull indicator and shows
                // the empty-state layout only if nothing has been loaded.
                super.onFailure(statusCode, headers, throwable, errorResponse);
                ProgressDialog2.dismissProgress();
                listView.onRefreshComplete();
                if (orders.size() == 0) {
                    warnLayout.setVisibility(View.VISIBLE);
                } else {
                    warnLayout.setVisibility(View.GONE);
                }
                setupAdapter();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Routes string-bodied failures into the JSON overload with a null body, so
                // cleanup happens in one place.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                ProgressDialog2.dismissProgress();
                listView.onRefreshComplete();
                AppUtils.logUrl(response.toString());
                // For a non-zero errno the list is left unchanged, but the empty state and the
                // adapter are still updated below.
                if (response.optInt("errno") == 0) {
                    try {
                        // `optString` returns a nested object as its JSON text, so re-parsing it
                        // works whether "result" arrives as an object or as a string.
                        JSONObject result = new JSONObject(response.optString("result"));
                        JSONArray data = new JSONArray(result.getString("data"));
                        List<ExchangeOrder> items = new ArrayList<ExchangeOrder>();
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject obj = new JSONObject(data.getString(i));
                            ExchangeOrder order = new ExchangeOrder();
                            order.parseJson(obj);
                            items.add(order);
                        }
                        // All items are parsed before this point, so an exception in the loop
                        // leaves `orders` untouched. Modes 1 and 2 replace the list, and mode 3
                        // appends to it.
                        if (mode == 1 || mode == 2) {
                            orders.clear();
                        }
                        orders.addAll(items);
                        // Set before `meta` is parsed, so if that parse throws, both pull
                        // directions stay enabled.
                        listView.setMode(PullToRefreshBase.Mode.BOTH);
                        JSONObject meta = new JSONObject(result.optString("meta"));
                        int totalPages = meta.optInt("total_pages");
                        // Example: with total_pages 3, requesting page 3 disables pull-up. A
                        // missing "meta" or "total_pages" value reads as 0, which also allows
                        // pulling from the start only.
                        if (requestedPage >= totalPages) {
                            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        } else {
                            listView.setMode(PullToRefreshBase.Mode.BOTH);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Runs for both parsed and errored responses, so the empty-state layout always
                // matches the current list size.
                if (orders.size() == 0) {
                    warnLayout.setVisibility(View.VISIBLE);
                } else {
                    warnLayout.setVisibility(View.GONE);
                }
                setupAdapter();
            }
        });
    }

    /**
     * Renders rows directly from the shared `orders` list; a null argument gives the adapter its
     * own empty list instead.
     */
    private class ShowListAdapter extends BaseAdapter {
        private List<ExchangeOrder> items;

        public ShowListAdapter(List<ExchangeOrder> orders) {
            this.items = orders == null ? new ArrayList<ExchangeOrder>() : orders;
        }

        public ExchangeOrder getOrder(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getOrder(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private class ViewHolder {
            private TextView snText;
            private ImageView thumbImage;
            private ImageView statusImage;
            private TextView titleText;
            private TextView timeText;
            private TextView amountText;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated and its views cached in a holder; a recycled row reuses the
            // holder stored in its tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(
                        R.layout.activity_show_list_item, null);
                holder = new ViewHolder();
                holder.snText = (TextView) convertView.findViewById(R.id.show_item_sn_textview);
                holder.thumbImage = (ImageView) convertView.findViewById(R.id.show_item_thumb_imageview);
                holder.statusImage = (ImageView) convertView.findViewById(R.id.show_item_status_imageview);
                holder.titleText = (TextView) convertView.findViewById(R.id.show_item_title_textview);
                holder.timeText = (TextView) convertView.findViewById(R.id.show_item_time_textview);
                holder.amountText = (TextView) convertView.findViewById(R.id.show_item_amount_textview);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            convertView.setTag(holder);

            convertView.setClickable(true);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });

            holder.snText.setText("" + getOrder(position).getSn());
            holder.titleText.setText(getOrder(position).getTitle());

            // The options are rebuilt on every `getView`. One placeholder covers the loading,
            // empty-URI and failure cases, and `resetViewBeforeLoading` clears a recycled row's
            // old thumbnail. `RGB_565` uses half the memory of `ARGB_8888`.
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
            ImageLoader.getInstance().displayImage(getOrder(position).getThumb(), holder.thumbImage, builder.build());

            // `substring(0, 10)` takes the first ten characters of the creation time, so a shorter
            // value throws `StringIndexOutOfBoundsException`.
            holder.timeText.setText(getOrder(position).getCreatedAt().substring(0, 10) + "" + getOrder(position).getPaymentAmount() + "");
            holder.amountText.setText(getOrder(position).getAmount() + "");

            // Only status values 0, 1 and 2 set an image; any other value leaves whatever a
            // recycled row last showed.
            if (getOrder(position).getStats() == 0) {
                holder.statusImage.setImageResource(R.drawable.show_status_0);
            } else if (getOrder(position).getStats() == 1) {
                holder.statusImage.setImageResource(R.drawable.show_status_1);
            } else if (getOrder(position).getStats() == 2) {
                holder.statusImage.setImageResource(R.drawable.show_status_2);
            }

            return convertView;
        }
    }

    public void backOnClick(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_list);
        activity = this;

        initViews();
    }

    /**
     * Analytics pause and page-end hooks, matched by the start and resume calls in `onResume`.
     */
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(activity);
        MobclickAgent.onPageEnd("");
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(activity);
        MobclickAgent.onPageStart("");
    }
}
