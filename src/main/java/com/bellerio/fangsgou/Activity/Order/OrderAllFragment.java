/*
 * Lists the current member's rebate orders in a pull-to-refresh list, loading 20 at a time and
 * filtering by the state that stats() returns. onActivityCreated calls initData, which binds the
 * views, attaches the adapter and starts the first load. Later pulls either reload the first page
 * or fetch the next one. Every request fills the single orders list that the adapter also reads,
 * so each response changes that list in place and then calls refreshAdapter. Every response,
 * success or failure, also ends the refresh animation and shows the empty-state layout whenever
 * the list is empty.
 */
package com.bellerio.fangsgou.Activity.Order;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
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
import com.bellerio.fangsgou.Model.RebateOrder;
import com.bellerio.fangsgou.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderAllFragment extends Fragment {

    private View rootView;
    private Activity activity;
    private FangsgouApplication application;
    private Preferences prefs;

    //list view
    private PullToRefreshListView listView;
    private OrderAdapter adapter;
    /**
     * Shared with OrderAdapter by reference. It is only cleared and appended to and never
     * reassigned once the adapter exists, so notifyDataSetChanged is enough to show new rows.
     */
    private List<RebateOrder> orders;

    //no order warn view
    private LinearLayout warnLayout;

    /** The order state this page lists: 0 all; its subclasses, pages 3 and 4, list 2 and 3. */
    protected String stats() {
        // Read on every request as the stats parameter, so overriding it changes which orders the
        // page asks for without touching the load logic.
        return "0";
    }

    private void initData() {

        prefs = Preferences.getInstance(activity);
        application = FangsgouApplication.getInstance();

        warnLayout = (LinearLayout)rootView.findViewById(R.id.order_all_warn_layout);
        listView = (PullToRefreshListView)rootView.findViewById(R.id.order_all_listview);
        // Kept if onActivityCreated runs again on the same instance, so rows already loaded
        // survive until the new first-page load replaces them.
        if (orders == null) {
            orders = new ArrayList<RebateOrder>();
        }
        refreshAdapter();
        loadOrders(1);
    }

    private void refreshAdapter() {
        // The adapter is created and bound to listView once; later calls just notify it.
        if (adapter == null) {
            adapter = new OrderAdapter(orders);
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        // Set on every call; the new listener replaces the old one rather than stacking. Pull-down
        // reloads page 1 and pull-up asks for the page after the rows already held.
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

    // mode: 1 = first load, 2 = pull down to refresh, 3 = pull up for the next page
    public void loadOrders(final int mode) {
        int page = 1;
        if (mode == 3) {
            // Works out the next page from the rows held, at 20 per page. 40 rows gives 40/20 + 1
            // = 3, and 45 rows also gives 3 because integer division drops the remainder.
            page = orders.size() / 20 + 1;
        }
        SignedParams signedParams = new SignedParams();
        signedParams.addParam(application.getMemberInfo().getUuid(), "uuid", 0);
        signedParams.addParam(stats(), "stats", 0);
        signedParams.addParam("" + page, "page", 0);
        // Must stay equal to the 20 used to work out page above.
        signedParams.addParam("20", "page_size", 10000);
        AsyncHttpClient client = new AsyncHttpClient();
        // The token in member info wins and the stored preference is the fallback. With neither,
        // the request goes out without an Authorization header.
        if (application.getMemberInfo().getAuth().length() > 0) {
            client.addHeader("Authorization", application.getMemberInfo().getAuth());
        } else if (prefs.getAuth().length() > 0) {
            client.addHeader("Authorization", prefs.getAuth());
        }
        // Final copy so the callbacks can compare it with total_pages.
        final int requestedPage = page;
        client.get("https://shop.example/v3/orders/record", signedParams.getParams(),
                new JsonHttpResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                        // A failure leaves orders as it was. Only the progress dialog, the pull
                        // indicator, the empty-state view and the adapter are refreshed.
                        ProgressDialog2.dismissProgress();

                        listView.onRefreshComplete();
                        if (orders.size() == 0) {
                            warnLayout.setVisibility(View.VISIBLE);
                        } else {
                            warnLayout.setVisibility(View.GONE);
                        }
                        refreshAdapter();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                        // Routes plain-text failures into the JSON overload. The cast to
                        // JSONObject selects that overload, so both kinds of failure share one
                        // path.
                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                    }

                    @Override
                    public void onSuccess(int code, Header[] headers,
                                  JSONObject response) {
                        super.onSuccess(code, headers, response);
                        ProgressDialog2.dismissProgress();

                        listView.onRefreshComplete();

                        AppUtils.logUrl(response.toString());

                        // optInt returns 0 when errno is absent, so a response without it counts
                        // as success. Any other value skips parsing and leaves the list unchanged.
                        if (response.optInt("errno") == 0) {
                            try {
                                // result, data and each element are read as text and parsed again.
                                // This works whether the server sends them nested or as JSON
                                // strings, because optString and getString turn a nested value
                                // into its JSON text.
                                JSONObject result = new JSONObject(response
                                        .optString("result"));
                                JSONArray orderArray = new JSONArray(
                                        result.getString("data"));
                                // Rows are parsed into a separate list before orders is touched,
                                // so an error inside the loop reaches the catch with the shown
                                // rows intact.
                                List<RebateOrder> orderList = new ArrayList<RebateOrder>();
                                for (int i = 0; i < orderArray.length(); i++) {
                                    JSONObject orderObject = new JSONObject(
                                            orderArray.getString(i));
                                    RebateOrder order = new RebateOrder();
                                    order.parseJson(orderObject);
                                    orderList.add(order);
                                }
                                // The first load and pull-down replace the rows; pull-up (mode 3)
                                // appends the next page.
                                if (mode == 1) {
                                    orders.clear();
                                } else if (mode == 2) {
                                    orders.clear();
                                }
                                orders.addAll(orderList);
                                listView.setMode(PullToRefreshBase.Mode.BOTH);
                                JSONObject meta = new JSONObject(
                                        result.optString("meta"));
                                int totalPages = meta
                                        .optInt("total_pages");
                                // No page follows once the requested one reaches total_pages:
                                // asking for page 3 of 3 limits the list to pull-down. A missing
                                // total_pages reads as 0, which also turns off pull-up.
                                if (requestedPage >= totalPages) {
                                    listView.setMode(
                                            PullToRefreshBase.Mode.PULL_FROM_START);
                                } else {
                                    listView.setMode(PullToRefreshBase.Mode.BOTH);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Runs for every successful HTTP response, including one with a nonzero
                        // errno.
                        if (orders.size() == 0) {
                            warnLayout.setVisibility(View.VISIBLE);
                        } else {
                            warnLayout.setVisibility(View.GONE);
                        }
                        refreshAdapter();
                    }

                });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Assigned before initData, which passes it to Preferences. The adapter later uses it to
        // inflate rows and read colors.
        activity = getActivity();
        initData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The root view is inflated once and reused when the fragment's view is rebuilt. It is
        // removed from its former parent first, because a view can have only one parent and adding
        // it again would throw.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_order_all, container, false);
        }
        ViewGroup parent = (ViewGroup)rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    private class OrderAdapter extends BaseAdapter {

        private List<RebateOrder> orders;

        public OrderAdapter(List<RebateOrder> orders) {
            // A null list becomes an empty one, so getCount still works; the fragment always
            // passes its own orders list.
            this.orders = orders == null ? new ArrayList<RebateOrder>() : orders;
        }

        public RebateOrder getOrder(int i) {
            return this.orders.get(i);
        }

        @Override
        public int getCount() {
            return this.orders.size();
        }

        @Override
        public Object getItem(int position) {
            return this.getOrder(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Holder pattern: a new row inflates fragment_order_item and caches its child views in
            // a ViewHolder kept as the tag. A recycled row reads the holder back, so findViewById
            // runs once per row view.
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.fragment_order_item, null);
                holder = new ViewHolder();
                holder.timeTextView = (TextView)convertView.findViewById(R.id.order_item_time_textview);
                holder.statusTextView = (TextView)convertView.findViewById(R.id.order_item_status_textview);
                holder.thumbImageView = (ImageView)convertView.findViewById(R.id.order_item_thumb_imageview);
                holder.titleTextView = (TextView)convertView.findViewById(R.id.order_item_title_textview);
                holder.fpriceTextView = (TextView)convertView.findViewById(R.id.order_item_fprice_textview);
                holder.ftimeTextView = (TextView)convertView.findViewById(R.id.order_item_ftime_textview);
                holder.channelImageView = (ImageView)convertView.findViewById(R.id.order_item_channel_imageview);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            convertView.setTag(holder);

            convertView.setClickable(true);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            holder.timeTextView.setText(getOrder(position).getCreatedAt());
            if (getOrder(position).getStats() == 1) {
                holder.statusTextView.setText("待返利");
                holder.statusTextView.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
            } else if (getOrder(position).getStats() == 2) {
                holder.statusTextView.setText("已返利");
                holder.statusTextView.setTextColor(ContextCompat.getColor(activity, R.color.colorGold));
            } else if (getOrder(position).getStats() == 3) {
                holder.statusTextView.setText("已失效");
                holder.statusTextView.setTextColor(ContextCompat.getColor(activity, R.color.colorGray));
            }
            ImageLoader.getInstance().displayImage(getOrder(position).getProductThumb(), holder.thumbImageView);
            holder.titleTextView.setText(getOrder(position).getProductName());
            holder.fpriceTextView.setText("￥" + getOrder(position).getRebate());
            // The || short-circuits, so an empty value never reaches Float.valueOf. A value that
            // reads as zero, such as "0", also hides the line.
            if (getOrder(position).getUpdatedAt().length() == 0 || Float.valueOf(getOrder(position).getUpdatedAt()) == 0.0f) {
                holder.ftimeTextView.setVisibility(View.GONE);
            } else {
                holder.ftimeTextView.setVisibility(View.VISIBLE);
                holder.ftimeTextView.setText(getOrder(position).getUpdatedAt() + "到账");
            }
            // Channel codes 1 to 3 each pick an icon. Any other code clears the image, so a
            // recycled row does not keep the icon of the order it showed before.
            switch (getOrder(position).getChannel()) {
                case 1:
                    holder.channelImageView.setImageResource(R.drawable.tb_icon);
                    break;
                case 2:
                    holder.channelImageView.setImageResource(R.drawable.tmall_icon);
                    break;
                case 3:
                    holder.channelImageView.setImageResource(R.drawable.jd_icon);
                    break;
                default:
                    holder.channelImageView.setImageDrawable(null);
                    break;
            }

            return convertView;
        }

        private class ViewHolder {
            private TextView timeTextView;
            private TextView statusTextView;
            private ImageView thumbImageView;
            private TextView titleTextView;
            private TextView fpriceTextView;
            private TextView ftimeTextView;
            private ImageView channelImageView;
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // The page name must match the one in onResume so the analytics SDK can pair the start and
        // end of this page's view time.
        MobclickAgent.onPageEnd("全部订单界面");
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("全部订单界面");
    }
}
