/*
 * Shows the signed-in member's rebate orders in a pull-to-refresh list that pages through a server
 * endpoint twenty orders at a time. Loading starts in onActivityCreated through initViews. Every
 * request, whether initial, pull-down or pull-up, goes through loadOrders, whose callbacks rewrite
 * the orders list, toggle the empty-state panel and rebind the adapter. The adapter holds the same
 * list object as the fragment, so clearing or appending to orders changes what the list shows once
 * notifyDataSetChanged runs. Pull-up is switched off once the page just loaded reaches the page
 * count the server reports.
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

public class OrderWaitFragment extends Fragment {

    /**
     * Inflated once and kept while the fragment lives, so onCreateView can hand back the same
     * tree.
     */
    private View rootView;
    private Activity activity;
    private Preferences prefs;
    private FangsgouApplication app;
    /**
     * Empty-state panel, made visible whenever a request finishes with no orders in the list.
     */
    private LinearLayout warnLayout;
    private PullToRefreshListView listView;
    private OrderWaitAdapter adapter;
    /**
     * Backing data for the list. The adapter keeps this same instance, so it must be changed in
     * place and not replaced, or the adapter would go on showing the old list.
     */
    private List<RebateOrder> orders;

    /**
     * Needs activity and rootView to be set first, so it runs from onActivityCreated after
     * onCreateView. The null check keeps existing orders when the view is rebuilt, and each run
     * starts a fresh initial load.
     */
    private void initViews () {
        prefs = Preferences.getInstance(activity);
        app = FangsgouApplication.getInstance();
        warnLayout = (LinearLayout) rootView.findViewById(R.id.order_wait_warn_layout);
        listView = (PullToRefreshListView) rootView.findViewById(R.id.order_wait_listview);
        if (orders == null) {
            orders = new ArrayList<>();
        }

        bindAdapter();
        loadOrders(1);
    }

    /**
     * Creates the adapter only on the first call and later just notifies it, since it already
     * holds the orders list. The refresh listener is attached again on every call and replaces the
     * previous one.
     */
    private void bindAdapter() {
        if (adapter == null) {
            adapter = new OrderWaitAdapter(orders);
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
                // Pull-down reloads from page 1 and replaces the list.
                loadOrders(2);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
                // Pull-up asks for the page after the orders already held.
                loadOrders(3);
            }
        });
    }

    // actionType: 1 initial load, 2 pull-down refresh, 3 load next page
    public void loadOrders(int actionType) {
        // The page number comes from the number of orders held and assumes full pages of 20. With
        // 40 orders, 40/20+1 requests page 3, and with 0 orders it requests page 1. Actions 1 and
        // 2 always use page 1.
        int nextPage = 1;
        if (actionType == 3) {
            nextPage = orders.size()/20 +1;
        }
        // Final copy so the response handler can compare it with the server's total page count.
        final int currentPage = nextPage;
        SignedParams params = new SignedParams();
        params.addParam(app.getMemberInfo().getUuid(), "uuid", 0);
        params.addParam("1", "stats", 0);

        params.addParam(nextPage + "", "page", 0);
        params.addParam("20", "page_size", 10000);

        // Creates a new client for each request. The Authorization header uses the token from the
        // in-memory member info first, falls back to the one in preferences, and is left out if
        // both are empty.
        AsyncHttpClient client = new AsyncHttpClient();
        if (app.getMemberInfo().getAuth().length() > 0) {
            client.addHeader("Authorization", app.getMemberInfo().getAuth());
        } else if (prefs.getAuth().length() > 0) {
            client.addHeader("Authorization", prefs.getAuth());
        }

        client.get("https://www.rebate-shop.example/v3/orders/record", params.getParams(), new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject error) {
                super.onFailure(statusCode, headers, throwable, error);
                ProgressDialog2.dismissProgress();
                // Ends the pull-to-refresh state so the list can be pulled again.
                listView.onRefreshComplete();
                // On failure the list keeps whatever it held, so the empty-state panel appears
                // only if nothing had loaded before.
                if (orders.size() == 0) {
                    warnLayout.setVisibility(View.VISIBLE);
                } else {
                    warnLayout.setVisibility(View.GONE);
                }

                bindAdapter();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Plain-text or unparsable error bodies go to the JSON failure path with a null
                // body, so both kinds of failure share the same cleanup.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                ProgressDialog2.dismissProgress();
                listView.onRefreshComplete();

                AppUtils.logUrl(response.toString());

                // A non-zero errno leaves orders unchanged but still falls through to the
                // empty-state check and rebind below.
                if (response.optInt("errno") == 0) {
                    try {
                        // result, data and each item arrive as strings and are parsed again into
                        // JSON. A parse error inside the loop jumps to the catch before orders is
                        // touched.
                        JSONObject result = new JSONObject(response.optString("result"));
                        JSONArray data = new JSONArray(result.getString("data"));
                        // Items are collected separately so a failure midway through data leaves
                        // orders as it was.
                        List<RebateOrder> moreOrders = new ArrayList<>();
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject item = new JSONObject(data.getString(i));
                            RebateOrder rebateOrder = new RebateOrder();
                            rebateOrder.parseJson(item);
                            moreOrders.add(rebateOrder);
                        }

                        // The initial load and pull-down replace the list, while pull-up (3)
                        // appends to it.
                        if (actionType == 1 || actionType == 2) {
                            orders.clear();
                        }

                        orders.addAll(moreOrders);

                        // Pull-up stays enabled if meta cannot be parsed. result.optString gives
                        // "" for a missing meta, and new JSONObject("") throws before the page
                        // check.
                        listView.setMode(PullToRefreshBase.Mode.BOTH);
                        JSONObject meta = new JSONObject(result.optString("meta"));
                        // A missing total_pages gives 0, which counts as being on the last page.
                        int totalPages = meta.optInt("total_pages");
                        // For example, page 2 with total_pages 2 switches to pull-down only, while
                        // page 1 of 3 keeps both directions.
                        if (currentPage >= totalPages) {
                            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        } else {
                            listView.setMode(PullToRefreshBase.Mode.BOTH);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (orders.size() == 0) {
                    warnLayout.setVisibility(View.VISIBLE);
                } else {
                    warnLayout.setVisibility(View.GONE);
                }

                bindAdapter();
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();

        initViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_order_wait, container, false);
        }

        // A view can have only one parent, so the kept view is detached from its previous
        // container before it is returned. Without this, attaching it again would throw.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        return rootView;
    }

    /**
     * Adapter over the fragment's orders list. Rows keep a view holder as the view tag, so
     * recycled rows skip the findViewById lookups.
     */
    private class OrderWaitAdapter extends BaseAdapter {

        private List<RebateOrder> orders;

        public OrderWaitAdapter(List<RebateOrder> orders) {
            // A null argument becomes an empty list, so getCount never fails.
            this.orders = orders == null ? new ArrayList<RebateOrder>() : orders;
        }

        public RebateOrder getOrder(int position) {
            return this.orders.get(position);
        }

        @Override
        public int getCount() {
            return orders.size();
        }

        @Override
        public Object getItem(int position) {
            return getOrder(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions, so they change whenever the list is refilled.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.fragment_order_item,null);

                holder = new ViewHolder();
                holder.timeText =  (TextView) convertView.findViewById(R.id.order_item_time_textview);
                holder.statusText = (TextView) convertView.findViewById(R.id.order_item_status_textview);

                holder.thumbImage = (ImageView) convertView.findViewById(R.id.order_item_thumb_imageview);
                holder.titleText = (TextView) convertView.findViewById(R.id.order_item_title_textview);
                holder.priceText = (TextView) convertView.findViewById(R.id.order_item_fprice_textview);
                holder.accountTimeText = (TextView) convertView.findViewById(R.id.order_item_ftime_textview);

                holder.channelImage = (ImageView) convertView.findViewById(R.id.order_item_channel_imageview);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            convertView.setTag(holder);
            convertView.setClickable(true);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            holder.timeText.setText(getOrder(position).getCreatedAt());
            // Status codes 1, 2 and 3 map to the pending, credited and expired labels, each with
            // its own color.
            if (getOrder(position).getStats() == 1) {
                holder.statusText.setText("待返利");
                holder.statusText.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));

            } else if (getOrder(position).getStats() == 2) {
                holder.statusText.setText("已返利");
                holder.statusText.setTextColor(ContextCompat.getColor(activity, R.color.colorGold));

            } else if (getOrder(position).getStats() == 3) {
                holder.statusText.setText("已失效");
                holder.statusText.setTextColor(ContextCompat.getColor(activity, R.color.colorGray));

            }

            // The image loader fetches the thumbnail in the background and sets it on the holder's
            // image view.
            ImageLoader.getInstance().displayImage(getOrder(position).getProductThumb(), holder.thumbImage);

            holder.titleText.setText(getOrder(position).getProductName());
            holder.priceText.setText("￥" + getOrder(position).getRebate());

            // The credited-time line is hidden when the value is empty or parses as zero, such as
            // "0" or "0.0". Otherwise it is shown with the 到账 suffix.
            if (getOrder(position).getUpdatedAt().length() == 0 || Float.valueOf(getOrder(position).getUpdatedAt()) == 0) {
                holder.accountTimeText.setVisibility(View.GONE);
            } else {
                holder.accountTimeText.setVisibility(View.VISIBLE);
                holder.accountTimeText.setText(getOrder(position).getUpdatedAt() + "到账");
            }

            // Channels 1 to 3 pick their platform icon. Any other value clears the image, so a
            // recycled row does not keep the previous order's icon.
            switch (getOrder(position).getChannel()) {
                case 1:
                    holder.channelImage.setImageResource(R.drawable.tb_icon);
                    break;
                case 2:
                    holder.channelImage.setImageResource(R.drawable.tmall_icon);
                    break;
                case 3:
                    holder.channelImage.setImageResource(R.drawable.jd_icon);
                    break;
                default:
                    holder.channelImage.setImageDrawable(null);
            }

            return convertView;
        }

        private class ViewHolder {
            private TextView timeText;
            private TextView statusText;
            private ImageView thumbImage;
            private TextView titleText;
            private TextView priceText;
            private TextView accountTimeText;
            private ImageView channelImage;
        }
    }

    /**
     * Ends the analytics page span opened in onResume. Both calls use the same page name so the
     * spans pair up.
     */
    @Override
    public void onPause() {
        super.onPause();
        //统计页面
        MobclickAgent.onPageEnd("待返订单界面");
    }

    @Override
    public void onResume() {
        super.onResume();
        //统计页面
        MobclickAgent.onPageStart("待返订单界面");
    }
}
