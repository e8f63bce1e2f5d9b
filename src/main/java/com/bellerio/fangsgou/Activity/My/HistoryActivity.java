/*
 * Lists the member's browsing history as pull-to-refresh pages of 20 goods, fetched from a JSON
 * endpoint with type 2. onCreate calls initViews, which attaches HistoryGoodsAdapter to goodsList
 * and requests page 1. Later pulls call loadData with a flag: pull-down refills from page 1 and
 * pull-up appends the next page. Each response callback changes the shared goodsList in place and
 * then calls setupAdapter, which notifies the adapter. Tapping a row leads to the goods details,
 * or to login when the goods' regimentation is "2" and the member id is 0.
 */
package com.bellerio.fangsgou.Activity.My;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.bellerio.fangsgou.Activity.Login.LoginActivity;
import com.bellerio.fangsgou.Activity.Main.GoodsInfoActivity;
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

/**
 * 浏览记录界面
 */
public class HistoryActivity extends Activity {

    /**
     * Assigned in onCreate before initViews, because prefs, the dialog, the row inflater and the
     * intents need it.
     */
    private Activity activity;
    private FangsgouApplication app;
    /**
     * Provides the stored auth token, read only when the member info carries none.
     */
    private Preferences prefs;

    private PullToRefreshListView listView;
    /**
     * Every page loaded so far, in request order. The adapter holds this very instance, so it is
     * cleared and filled in place rather than replaced.
     */
    private List<GoodsInfo> goodsList;
    private LinearLayout warnLayout;

    /**
     * Created lazily by the first setupAdapter call.
     */
    private HistoryGoodsAdapter adapter;

    /**
     * Runs after setContentView so the views can be found. The empty goodsList is created before
     * setupAdapter so the adapter wraps the live list.
     */
    private void initViews() {
        prefs = Preferences.getInstance(activity);
        app = FangsgouApplication.getInstance();

        warnLayout = (LinearLayout) findViewById(R.id.history_warn_layout);
        listView = (PullToRefreshListView) findViewById(R.id.history_listview);

        goodsList = new ArrayList<GoodsInfo>();

        setupAdapter();
        loadData(1);
    }

    //设置并展示适配器
    private void setupAdapter() {
        // On the first call the adapter is built and attached. Afterwards the response callbacks
        // reach here only to notify the adapter of changes.
        if (adapter == null) {
            adapter = new HistoryGoodsAdapter(goodsList);
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

        // The listener is replaced on each call with an identical one. Pull-down sends flag 2
        // (reload page 1) and pull-up sends flag 3 (next page).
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

    /**
     * 加载浏览记录数据
     *
     * @param flag flag = 1,首次加载；flag = 2,下拉获取；flag = 3,上拉获取
     */
    public void loadData(final int flag) {
        //flag为1时显示加载框
        if (flag == 1) {
            // The blocking dialog appears only for the first load; pulls rely on the list's
            // refresh state, ended by onRefreshComplete.
            ProgressDialog2.show(activity).show();
        }

        int page = 1;
        //上拉获取时page累加读取
        if (flag == 3) {
            // Page number from the goods already held. For example, 20 goods give 20 / 20 + 1 = 2,
            // and 39 goods give 1 + 1 = 2 after truncation.
            page = (goodsList.size() / 20) + 1;
        }

        //参数列表
        SignedParams params = new SignedParams();
        // type "2" selects this list from the endpoint. The page_size of 20 must match the 20 that
        // divides the count above.
        params.addParam(app.getMemberInfo().getUuid(), "uuid", 0);
        params.addParam("2", "type", 0);
        params.addParam(page + "", "page", 0);
        params.addParam("20", "page_size", 10000);

        AsyncHttpClient client = new AsyncHttpClient();
        // Header choice: the member info's token first, the stored token second, and no
        // Authorization header when both are empty.
        if (app.getMemberInfo().getAuth().length() > 0) {
            client.addHeader("Authorization", app.getMemberInfo().getAuth());
        } else if (prefs.getAuth().length() > 0) {
            client.addHeader("Authorization", prefs.getAuth());
        }

        // Captured as final so the callback can check it against total_pages.
        final int requestedPage = page;
        client.get("https://www.shop-api.example/v3/interest/interest", params.getParams(), new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                // On failure the list keeps its previous contents; only the dialog, the refresh
                // state, the warning and the redraw are handled.
                super.onFailure(statusCode, headers, throwable, response);
                ProgressDialog2.dismissProgress();
                listView.onRefreshComplete();

                if (goodsList.size() == 0) {
                    warnLayout.setVisibility(View.VISIBLE);
                } else {
                    warnLayout.setVisibility(View.GONE);
                }

                setupAdapter();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Sends the string-body failure through the JSON-body handler with a null body, so
                // the cleanup lives in one place.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The progress UI ends before parsing, so an exception during parsing cannot leave
                // it showing.
                super.onSuccess(statusCode, headers, response);
                ProgressDialog2.dismissProgress();
                listView.onRefreshComplete();
                AppUtils.logUrl(response.toString());

                // Parsing happens only when errno is 0. Otherwise goodsList is unchanged, but the
                // warning and the redraw below still run.
                if (response.optInt("errno") == 0) {
                    try {
                        // result, data and each item are fetched as strings and parsed again,
                        // which accepts both embedded JSON and JSON text.
                        JSONObject resultObj = new JSONObject(response.optString("result"));
                        JSONArray dataArray = new JSONArray(resultObj.getString("data"));

                        // Collected apart from goodsList, so a failure partway through discards
                        // this page without touching what is shown.
                        List<GoodsInfo> list = new ArrayList<GoodsInfo>();

                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject goodsJson = new JSONObject(dataArray.getString(i));

                            GoodsInfo goodsInfo = new GoodsInfo();
                            // The coupon remark below is computed only when the rebate is empty or
                            // zero.
                            goodsInfo.parseJson(goodsJson);

                            //无返利时设置领券减免信息
                            if (goodsInfo.getFprice().length() == 0
                                    || Float.valueOf(goodsInfo.getFprice()) == 0) {
                                // The remark is the price minus the coupon price,
                                // exact. For example, 39.0 - 25.5 = 13.5 gives 13.5.
                                // It is used only when the rebate is empty or 0.
                                try {
                                    goodsInfo.setRemark("领券减" + new BigDecimal(goodsInfo.getPrice()).subtract(new BigDecimal(goodsInfo.getQprice())).stripTrailingZeros().toPlainString() + "元");
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }

                            list.add(goodsInfo);
                        }

                        // Flags 1 and 2 replace the contents with page 1. Flag 3 keeps them and
                        // appends.
                        if (flag == 1 || flag == 2) {
                            goodsList.clear();
                        }

                        goodsList.addAll(list);


                        // Starts at BOTH and disables pull-up once the requested page reaches
                        // total_pages: page 4 of 4 allows only pull-down. A meta with no
                        // total_pages reads as 0 and also disables pull-up; an unparsable meta
                        // throws first and leaves BOTH.
                        listView.setMode(PullToRefreshBase.Mode.BOTH);
                        JSONObject metaObj = new JSONObject(resultObj.optString("meta"));
                        int totalPages = metaObj.optInt("total_pages");
                        if (requestedPage >= totalPages) {
                            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        } else {
                            listView.setMode(PullToRefreshBase.Mode.BOTH);
                        }

                    } catch (Exception e) {
                        // An exception in the item loop loses the whole page, including a
                        // Float.valueOf failure on the rebate. One raised while reading meta
                        // happens after addAll, so the new goods stay.
                        e.printStackTrace();
                    }
                }

                // The empty-state layout is shown whenever goodsList is empty after this response,
                // and hidden otherwise.
                if (goodsList.size() == 0) {
                    warnLayout.setVisibility(View.VISIBLE);
                } else {
                    warnLayout.setVisibility(View.GONE);
                }

                setupAdapter();
            }
        });
    }

    //返回click事件
    public void backOnClick(View view) {
        // Ends the activity; the clicked view is ignored.
        finish();
    }

    //适配器
    private class HistoryGoodsAdapter extends BaseAdapter {

        /**
         * Shares the activity's goodsList instance, so loadData's additions show up on the next
         * notifyDataSetChanged.
         */
        private List<GoodsInfo> goods;

        private HistoryGoodsAdapter(List<GoodsInfo> list) {
            // Substitutes an empty list for null so getCount and getGoodsInfo always have a list
            // to read.
            goods = list == null ? new ArrayList<GoodsInfo>() : list;
        }

        /**
         * Size rounded up to the next multiple of 10 and appended to the URL: 333 becomes 340,
         * requesting imgUrl + "_340x340.jpg_.webp".
         */
        private void loadThumbnail(final String imgUrl, final int size, final ImageView imageView) {
            final int imgSize = ((size + 9) / 10) * 10;
            String url = imgUrl + "_" + imgSize + "x" + imgSize + ".jpg_.webp";
            ImageLoader.getInstance().displayImage(url, imageView, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    // On a failed load, steps down 10 at a time until the size is within the
                    // column width minus 40, then loads imgUrl with no suffix. The column width is
                    // (screen width - 10dp) / 2, capped at 500. At 720 px and density 2: (720 -
                    // 20) / 2 = 350, threshold 310. A 340 request tries 330, 320 and 310, then the
                    // bare URL.
                    int margins = (int) (getResources().getDisplayMetrics().density * 10.0F);
                    int columnWidth = (getResources().getDisplayMetrics().widthPixels - margins) / 2;
                    if (columnWidth > 500) {
                        columnWidth = 500;
                    }
                    if (imgSize <= columnWidth - 40) {
                        ImageLoader.getInstance().displayImage(imgUrl, imageView);
                    } else {
                        loadThumbnail(imgUrl, imgSize - 10, imageView);
                    }
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {

                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            });
        }

        /**
         * Backed by List.get, so a position outside goods throws IndexOutOfBoundsException.
         */
        public GoodsInfo getGoodsInfo(int position) {
            return goods.get(position);
        }

        @Override
        public int getCount() {
            return goods.size();
        }

        @Override
        public Object getItem(int position) {
            return getGoodsInfo(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids shift when the list is reloaded or extended.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            HistoryViewHolder holder;
            // New rows look up their child views once and keep them in a holder tag. Recycled rows
            // read the holder back from the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.listview_goods_item, null);
                holder = new HistoryViewHolder();

                holder.thumb = (ImageView) convertView.findViewById(R.id.goods_item_thumb_imageview);
                holder.title = (TextView) convertView.findViewById(R.id.goods_item_title_textview);
                holder.price = (TextView) convertView.findViewById(R.id.goods_item_price_textview);
                holder.couponName = (TextView) convertView.findViewById(R.id.goods_item_qname_textview);
                holder.typeLabel = (TextView) convertView.findViewById(R.id.goods_item_type_textview);
                holder.couponPrice = (TextView) convertView.findViewById(R.id.goods_item_qprice_textview);
                holder.channelIcon = (ImageView) convertView.findViewById(R.id.goods_item_channel_imageview);
                holder.couponLayout = (FrameLayout) convertView.findViewById(R.id.goods_item_quan_layout);
                holder.rebateText = (TextView) convertView.findViewById(R.id.goods_item_fanli_textview);
            } else {
                holder = (HistoryViewHolder) convertView.getTag();
            }

            convertView.setTag(holder);
            convertView.setClickable(true);
            convertView.setOnClickListener(new View.OnClickListener() {
                // Rebound on every getView so the tap reads the current position of a recycled
                // row. Regimentation "2" with member id 0 goes to login. Otherwise the details
                // screen opens with the GoodsInfo serialized under "goodsInfo".
                @Override
                public void onClick(View v) {

                    //是否需要登录
                    if (getGoodsInfo(position).getRegimentation().equals("2") && app.getMemberInfo().getId() == 0) {
                        Intent loginIntent = new Intent(activity, LoginActivity.class);
                        startActivity(loginIntent);
                    } else {
                        Intent intent = new Intent(activity, GoodsInfoActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("goodsInfo", getGoodsInfo(position));
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
            });

            // Thumbnail of 120dp in pixels, at most 500. Density 3 gives 360; density 4.5 gives
            // 540, which is limited to 500.
            int thumbSize = (int) (getResources().getDisplayMetrics().density * 120.0F);
            int maxSize = 500;
            if (thumbSize > maxSize) {
                thumbSize = maxSize;
            }

            //图片加载
            loadThumbnail(getGoodsInfo(position).getThumb(), thumbSize, holder.thumb);

            holder.title.setText(getGoodsInfo(position).getTitle());
            holder.price.setText("￥" + getGoodsInfo(position).getPrice());

            // With a positive rebate, the row shows the rebate and hides the coupon frame. With an
            // empty or zero rebate, it shows the coupon price and the remark from loadData. Both
            // branches set the same five views, so nothing carries over from a recycled row.
            if (getGoodsInfo(position).getFprice().length() > 0 && Float.valueOf(getGoodsInfo(position).getFprice()) > 0) {
                holder.typeLabel.setText("返利");
                holder.couponPrice.setText("￥" + getGoodsInfo(position).getFprice());
                holder.couponName.setText("");
                holder.couponLayout.setVisibility(View.GONE);
                holder.rebateText.setVisibility(View.VISIBLE);
            } else {
                holder.typeLabel.setText("券后价");
                holder.couponPrice.setText("￥" + getGoodsInfo(position).getQprice());
                holder.couponName.setText(getGoodsInfo(position).getRemark());
                holder.couponLayout.setVisibility(View.VISIBLE);
                holder.rebateText.setVisibility(View.GONE);
            }
            // Channels other than 1 to 3 clear the icon a recycled row showed.
            switch (getGoodsInfo(position).getChannel()) {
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
                    holder.channelIcon.setImageDrawable(null);
                    break;
            }

            return convertView;
        }

        /**
         * Holds one row's child views and is stored as that row's tag.
         */
        private class HistoryViewHolder {
            public TextView title;
            public TextView price;
            public TextView couponName;
            public TextView typeLabel;
            public TextView couponPrice;
            public ImageView channelIcon;
            public ImageView thumb;
            public FrameLayout couponLayout;
            public TextView rebateText;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The layout and the activity field must both be set before initViews looks up views and
        // uses activity.
        setContentView(R.layout.activity_history);
        activity = this;
        initViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Session and page tracking start on resume and stop on pause. The page name string must
        // be identical in both calls so the start and end pair up.
        MobclickAgent.onPause(activity);
        MobclickAgent.onPageEnd("浏览记录界面");
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(activity);
        MobclickAgent.onPageStart("浏览记录界面");
    }
}
