/*
 * Shows a pull-to-refresh grid of the goods in one activity, whose id and title come from the
 * launching intent. onCreate reads them, and initViews wires the views, binds an adapter over
 * goodsList and starts the first load. loadGoods fetches one page of 20 items, replaces or extends
 * goodsList, then calls bindAdapter so the grid redraws; pulling down reloads page 1 and pulling
 * up asks for the next page. GoodsAdapter draws each item as a square thumbnail with price, rebate
 * or coupon text and a channel icon, and a tap opens the detail screen or the login screen.
 */
package com.bellerio.fangsgou.Activity.Main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.HeaderGridView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.bellerio.fangsgou.Activity.Login.LoginActivity;
import com.bellerio.fangsgou.Application.FangsgouApplication;
import com.bellerio.fangsgou.Common.HR.ProgressDialog2;
import com.bellerio.fangsgou.Common.request.SignedParams;
import com.bellerio.fangsgou.Common.util.AppUtils;
import com.bellerio.fangsgou.Common.util.Preferences;
import com.bellerio.fangsgou.Model.GoodsInfo;
import com.bellerio.fangsgou.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityActivity extends Activity {

    /**
     * Set to this in onCreate before initViews runs, so the inner classes can use it as a Context.
     */
    private Activity                            activity;

    private FangsgouApplication                 app;

    private Preferences                         userPrefs;

    private TextView                            titleView;

    private PullToRefreshGridView               gridView;
    private GoodsAdapter                        adapter;
    /**
     * The same list object the adapter wraps, so loadGoods changes it in place and never reassigns
     * it; otherwise the grid would stop seeing new data.
     */
    private List<GoodsInfo>                     goodsList;

    private LinearLayout                        warnLayout;

    /**
     * Taken from the intent extra "activityId", defaulting to 0, and sent as the "id" request
     * parameter.
     */
    private int                                 activityId;
    private String                              activityTitle;

    /**
     * Binds goods to grid cells, reusing each cell's views through a ViewHolder kept in the view's
     * tag.
     */
    private class GoodsAdapter extends BaseAdapter {

        private List<GoodsInfo>                 goods;

        private GoodsAdapter(List<GoodsInfo> goods) {
            // A null list is replaced with an empty one, but that list is then not goodsList, so
            // later loads would not reach the grid.
            this.goods = goods == null ? new ArrayList<GoodsInfo>() : goods;
        }

        // Requests a resized thumbnail; on failure retries 10px smaller until it falls
        // below the maximum cell width minus 40, then loads the original image.
        private void loadImage(final String thumb, final int width, final ImageView imageView) {
            // Rounds up to a multiple of 10, so 347 becomes 350 and the URL asks for a 350x350
            // image.
            final int roundedWidth = ((width + 9) / 10) * 10;
            String url = thumb + ("_" + roundedWidth + "x" + roundedWidth + ".jpg_.webp");
            ImageLoader.getInstance().displayImage(url, imageView, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // Rebuilds the cell-width limit from a 10dp margin: on a 1080px screen at
                    // density 3, (1080 - 30) / 2 = 525, capped to 500, so the threshold is 460.
                    int margin = (int) (10 * getResources().getDisplayMetrics().density);
                    int maxWidth = (getResources().getDisplayMetrics().widthPixels - margin) / 2;
                    if (maxWidth > 500) {
                        maxWidth = 500;
                    }
                    // With that threshold, a first try at 500 that fails retries 490, 480, 470 and
                    // then 460; if 460 also fails, the bare thumb URL is shown. Each failure
                    // lowers the width by 10, so the retries end.
                    if (roundedWidth <= (maxWidth - 40)) {
                        ImageLoader.getInstance().displayImage(thumb, imageView);
                    } else {
                        loadImage(thumb, roundedWidth - 10, imageView);
                    }
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        }

        public GoodsInfo getGoodsAt(int position) {
            return goods.get(position);
        }

        @Override
        public int getCount() {
            return goods.size();
        }

        @Override
        public Object getItem(int position) {
            return getGoodsAt(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is the id, so ids change when the list is cleared or reordered.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;
            if (view == null) {
                view = LayoutInflater.from(activity).inflate(R.layout.gridview_goods_item, null);
                holder = new ViewHolder();
                holder.thumb = (ImageView) view.findViewById(R.id.goods_item_thumb_imageview);
                holder.titleText = (TextView) view.findViewById(R.id.goods_item_title_textview);
                holder.priceText = (TextView) view.findViewById(R.id.goods_item_price_textview);
                holder.qnameText = (TextView) view.findViewById(R.id.goods_item_qname_textview);
                holder.qnameCard = (CardView) view.findViewById(R.id.goods_item_qname_cardview);
                holder.typeText = (TextView) view.findViewById(R.id.goods_item_type_textview);
                holder.qpriceText = (TextView) view.findViewById(R.id.goods_item_qprice_textview);
                holder.channelIcon = (ImageView) view
                        .findViewById(R.id.goods_item_channel_imageview);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // Runs for new and recycled views alike; a recycled view already carries this holder.
            view.setTag(holder);
            view.setClickable(true);
            // Set again on every bind, because the listener captures position and a recycled cell
            // may now show a different item.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An item whose regimentation is "2" sends a member whose id is 0 to the login
                    // screen instead of the detail screen.
                    if (getGoodsAt(position).getRegimentation().equals("2")
                            && app.getMemberInfo().getId() == 0) {
                        Intent gotoLoginIntent = new Intent(activity, LoginActivity.class);
                        startActivity(gotoLoginIntent);
                    } else {
                        Intent intent = new Intent(activity, GoodsInfoActivity.class);
                        Bundle bundle = new Bundle();
                        // The whole GoodsInfo goes to the detail screen as a Serializable under
                        // the key "goodsInfo".
                        bundle.putSerializable("goodsInfo", getGoodsAt(position));
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
            });

            // Before layout the thumbnail reports width 0, so half the screen width minus a 10dp
            // margin is used instead.
            int width = holder.thumb.getWidth();

            if (width == 0) {
                int margin = (int) (10 * getResources().getDisplayMetrics().density);
                width = (getResources().getDisplayMetrics().widthPixels - margin) / 2;
            }

            ViewGroup.LayoutParams layoutParams = holder.thumb.getLayoutParams();
            // Height is set equal to width so the thumbnail cell is square.
            layoutParams.height = width;
            holder.thumb.setLayoutParams(layoutParams);

            // Requested thumbnails are capped at 500px, which matches the cap loadImage uses on
            // failure.
            int thumbWidth = width > 500 ? 500 : width;

            loadImage(getGoodsAt(position).getThumb(), thumbWidth, holder.thumb);
            holder.titleText.setText(getGoodsAt(position).getTitle());
            holder.priceText.setText("￥" + getGoodsAt(position).getPrice());
            // A non-empty fprice above zero shows the rebate price and hides the coupon card;
            // otherwise the coupon price shows, with the remark built in loadGoods.
            if (getGoodsAt(position).getFprice().length() > 0
                    && Float.valueOf(getGoodsAt(position).getFprice()) > 0) {
                holder.typeText.setText("返利");
                holder.qpriceText.setText("￥" + getGoodsAt(position).getFprice());
                holder.qnameText.setText("");
                holder.qnameCard.setVisibility(View.GONE);
            } else {
                holder.typeText.setText("券后价");
                holder.qpriceText.setText("￥" + getGoodsAt(position).getQprice());
                holder.qnameText.setText(getGoodsAt(position).getRemark());
                holder.qnameCard.setVisibility(View.VISIBLE);
            }

            switch (getGoodsAt(position).getChannel()) {
                case 1:
                    holder.channelIcon.setImageResource(R.drawable.tb_icon);
                    break;
                case 2:
                    holder.channelIcon.setImageResource(R.drawable.tmall_icon);
                    break;
                case 3:
                    holder.channelIcon.setImageResource(R.drawable.jd_icon);
                    break;
                default:
                    // Clears the icon for unknown channels so a recycled cell does not keep the
                    // previous item's icon.
                    holder.channelIcon.setImageDrawable(null);
                    break;
            }

            return view;
        }

        private class ViewHolder {
            public ImageView thumb;
            public TextView titleText;
            public TextView priceText;
            public TextView qnameText;
            public CardView qnameCard;
            public TextView typeText;
            public TextView qpriceText;
            public ImageView channelIcon;
        }
    }

    /**
     * goodsList must exist before bindAdapter, since the adapter is built around that list object.
     */
    private void initViews() {
        userPrefs = Preferences.getInstance(activity);
        app = FangsgouApplication.getInstance();
        titleView = (TextView) findViewById(R.id.activity_title_textview);
        warnLayout = (LinearLayout) findViewById(R.id.activity_warn_layout);
        gridView = (PullToRefreshGridView) findViewById(R.id.activity_goods_gridview);
        goodsList = new ArrayList<GoodsInfo>();

        titleView.setText(activityTitle);
        bindAdapter();
        // Only this initial load shows the progress dialog.
        loadGoods(1);
    }

    /**
     * The first call creates and sets the adapter; later calls just notify it. The refresh
     * listener is set again each time, replacing the previous one.
     */
    private void bindAdapter() {
        if (adapter == null) {
            adapter = new GoodsAdapter(goodsList);
            gridView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        gridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<HeaderGridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<HeaderGridView> refreshView) {
                loadGoods(2);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<HeaderGridView> refreshView) {
                loadGoods(3);
            }
        });
    }

    // loadType: 1 = initial load, 2 = pull-down refresh, 3 = load next page
    public void loadGoods(final int loadType) {
        if (loadType == 1) {
            ProgressDialog2.show(activity).show();
        }

        int page = 1;
        if (loadType == 3) {
            // Derives the next page from how many items are loaded: 40 items give page 3, and so
            // do 45, because of integer division.
            page = (goodsList.size() / 20) + 1;
        }

        SignedParams params = new SignedParams();
        params.addParam(activityId + "", "id", 0);
        params.addParam(page + "", "page", 0);
        params.addParam("20", "page_size", 10000);
        AsyncHttpClient httpClient = new AsyncHttpClient();

        // The in-memory member token is used first, and the stored preference token only when the
        // in-memory one is empty.
        if (app.getMemberInfo().getAuth().length() > 0) {
            httpClient.addHeader("Authorization", app.getMemberInfo().getAuth());
        } else if (userPrefs.getAuth().length() > 0) {
            httpClient.addHeader("Authorization", userPrefs.getAuth());
        }
        // Copied into a final variable so the response handler can compare it with total_pages.
        final int requestedPage = page;
        httpClient.get("https://www.shopping.example/v3/activity/activity", params.getParams(),
                new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        ProgressDialog2.dismissProgress();
                        gridView.onRefreshComplete();
                        // A failure leaves goodsList as it was; the warning shows only when
                        // nothing at all is loaded.
                        if (goodsList.size() == 0) {
                            warnLayout.setVisibility(View.VISIBLE);
                        } else {
                            warnLayout.setVisibility(View.GONE);
                        }
                        bindAdapter();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            String responseString, Throwable throwable) {
                        // The cast to JSONObject picks the JSON-object overload of onFailure, so
                        // text failures go through the same cleanup.
                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        ProgressDialog2.dismissProgress();
                        gridView.onRefreshComplete();
                        AppUtils.logUrl(response.toString());
                        // A non-zero errno skips parsing but still updates the warning layout and
                        // the adapter below.
                        if (response.optInt("errno") == 0) {
                            try {
                                // result is read as a string and parsed again, so an object or a
                                // JSON string both work.
                                JSONObject resultObj = new JSONObject(response.optString("result"));
                                JSONArray dataArray = new JSONArray(resultObj.getString("data"));
                                List<GoodsInfo> pageGoods = new ArrayList<GoodsInfo>();
                                for (int i = 0; i < dataArray.length(); i++) {
                                    JSONObject item = new JSONObject(dataArray.getString(i));
                                    GoodsInfo goodsInfo = new GoodsInfo();
                                    goodsInfo.parseJson(item);
                                    // Without a rebate, the coupon label is price minus
                                    // coupon price, in exact decimals. For example,
                                    // price 30 and qprice 20.5 gives 9.5.
                                    if (goodsInfo.getFprice().length() == 0
                                            || Float.valueOf(goodsInfo.getFprice()) == 0) {
                                        // A price or qprice that BigDecimal cannot parse leaves
                                        // the remark as parseJson set it, and the item is still
                                        // added.
                                        try {
                                            goodsInfo
                                                    .setRemark("领券减"
                                                            + new BigDecimal(goodsInfo.getPrice())
                                                                    .subtract(new BigDecimal(goodsInfo.getQprice()))
                                                                    .stripTrailingZeros().toPlainString()
                                                            + "元");
                                        } catch (NumberFormatException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    pageGoods.add(goodsInfo);
                                }
                                // The list is cleared only after every item has parsed, so a parse
                                // error thrown inside the loop keeps the old list visible.
                                if (loadType == 1 || loadType == 2) {
                                    goodsList.clear();
                                }
                                goodsList.addAll(pageGoods);
                                gridView.setMode(PullToRefreshBase.Mode.BOTH);
                                JSONObject metaObj = new JSONObject(
                                        resultObj.optString("meta"));
                                int totalPages = metaObj.optInt("total_pages");
                                // When the fetched page is the last one, pull-up is turned off; a
                                // missing meta gives total_pages 0, which also turns it off.
                                if (requestedPage >= totalPages) {
                                    gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                                } else {
                                    gridView.setMode(PullToRefreshBase.Mode.BOTH);
                                }
                            } catch (Exception e) {
                                // Any JSON error lands here, and the warning and adapter updates
                                // below still run.
                                e.printStackTrace();
                            }
                        }
                        if (goodsList.size() == 0) {
                            warnLayout.setVisibility(View.VISIBLE);
                        } else {
                            warnLayout.setVisibility(View.GONE);
                        }
                        bindAdapter();
                    }
                });
    }

    public void backOnClick(View v) {
        // Closes this screen and returns to the previous one.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activity);

        Intent intent = getIntent();
        activityId = intent.getIntExtra("activityId", 0);
        activityTitle = intent.getStringExtra("title");

        activity = this;
        initViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(activity);
        // Ends the analytics page started in onResume, using the same name built from the activity
        // title so the start and end match.
        MobclickAgent.onPageEnd("活动界面 " + activityTitle);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(activity);
        MobclickAgent.onPageStart("活动界面 " + activityTitle);
    }

}
