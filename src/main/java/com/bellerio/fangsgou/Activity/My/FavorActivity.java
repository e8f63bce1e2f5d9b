/*
 * Shows the member's favored goods as a pull-to-refresh list, loaded 20 per page from a JSON
 * endpoint with type 1. onCreate sets the layout and calls initViews, which attaches the adapter
 * and starts the first load. Each pull calls loadData again with a flag that decides whether the
 * response replaces goodsList or extends it. goodsList is one list shared by the activity and
 * FavorGoodsAdapter: the callbacks change it in place, then call setupAdapter to redraw. Tapping a
 * row opens the goods details, or the login screen when the goods' regimentation is "2" and the
 * member id is 0.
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

public class FavorActivity extends Activity {

    /**
     * Set to this in onCreate before initViews, since prefs, the progress dialog, the row inflater
     * and the intents all use it.
     */
    private Activity activity;
    /**
     * Supplies the stored auth token, used only when the member info has none.
     */
    private Preferences prefs;
    private FangsgouApplication app;

    private PullToRefreshListView listView;
    private LinearLayout warnLayout;

    /**
     * Holds every page loaded so far, in order. The adapter reads this same instance, so it must
     * be changed in place and never reassigned.
     */
    private List<GoodsInfo> goodsList;

    /**
     * Null until the first setupAdapter call creates it.
     */
    private FavorGoodsAdapter adapter;

    /**
     * Must run after setContentView, or the view lookups return null. goodsList must exist before
     * setupAdapter, which hands that instance to the adapter.
     */
    private void initViews() {
        prefs = Preferences.getInstance(activity);
        app = FangsgouApplication.getInstance();

        warnLayout = (LinearLayout) findViewById(R.id.favor_warn_layout);
        listView = (PullToRefreshListView) findViewById(R.id.favor_listview);

        goodsList = new ArrayList<GoodsInfo>();

        setupAdapter();
        loadData(1);
    }

    //设置并展示适配器
    private void setupAdapter() {
        // The first call builds the adapter on goodsList and attaches it. Later calls, made after
        // each response, only notify so the list redraws the changed data.
        if (adapter == null) {
            adapter = new FavorGoodsAdapter(goodsList);
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

        // Registered again on every call, each time replacing the last listener with an equivalent
        // one. Pull-down reloads from page 1 (flag 2) and pull-up fetches the next page (flag 3).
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
     * 加载收藏数据
     *
     * @param flag flag = 1,首次加载；flag = 2,下拉获取；flag = 3,上拉获取
     */
    public void loadData(final int flag) {
        //flag为1时显示加载框
        if (flag == 1) {
            // Only the first load shows the dialog; every load ends the list's refresh state
            // through onRefreshComplete in the callbacks.
            ProgressDialog2.show(activity).show();
        }

        int page = 1;
        //上拉获取时page累加读取
        if (flag == 3) {
            // The next page comes from the count already held, 20 per page. With 40 goods, 40 / 20
            // + 1 = 3; 45 goods also give 3, because the division truncates.
            page = (goodsList.size() / 20) + 1;
        }

        //参数列表
        SignedParams params = new SignedParams();
        // The uuid comes from the app's member info. page_size 20 must stay equal to the 20 used
        // above to derive the next page.
        params.addParam(app.getMemberInfo().getUuid(), "uuid", 0);
        params.addParam("1", "type", 0);
        params.addParam(page + "", "page", 0);
        params.addParam("20", "page_size", 10000);

        AsyncHttpClient client = new AsyncHttpClient();
        // The member info's token wins and the stored token is the fallback. With neither, the
        // request goes out without an Authorization header.
        if (app.getMemberInfo().getAuth().length() > 0) {
            client.addHeader("Authorization", app.getMemberInfo().getAuth());
        } else if (prefs.getAuth().length() > 0) {
            client.addHeader("Authorization", prefs.getAuth());
        }

        // A final copy of page, so the response callback can compare it with the total page count.
        final int requestedPage = page;
        client.get("https://www.shop-api.example/v3/interest/interest", params.getParams(), new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                // A failure keeps whatever goodsList already held. It only ends the progress UI,
                // sets the empty warning and redraws.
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
                // The text-body failure forwards to the JSON variant with a null body, so both
                // kinds of failure share the same cleanup.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The dialog and the refresh indicator end before any parsing, so they stop even
                // if parsing throws.
                super.onSuccess(statusCode, headers, response);
                ProgressDialog2.dismissProgress();
                listView.onRefreshComplete();
                AppUtils.logUrl(response.toString());

                // A nonzero errno skips parsing and leaves goodsList unchanged; the empty warning
                // and the redraw below still run.
                if (response.optInt("errno") == 0) {
                    try {
                        // result and data are read as strings and parsed again, so each is
                        // accepted either as nested JSON or as JSON text.
                        JSONObject resultObj = new JSONObject(response.optString("result"));
                        JSONArray dataArray = new JSONArray(resultObj.getString("data"));

                        // Goods are collected in a separate list first, so an exception partway
                        // through the page leaves goodsList untouched.
                        List<GoodsInfo> list = new ArrayList<GoodsInfo>();

                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject goodsJson = new JSONObject(dataArray.getString(i));

                            GoodsInfo goodsInfo = new GoodsInfo();
                            // Only goods whose rebate is empty or zero get a remark computed
                            // below.
                            goodsInfo.parseJson(goodsJson);

                            //无返利时设置领券减免信息
                            if (goodsInfo.getFprice().length() == 0
                                    || Float.valueOf(goodsInfo.getFprice()) == 0) {
                                // With no rebate, the remark is price minus coupon
                                // price, exact. For example, 59.0 - 49.5 = 9.5 gives
                                // 9.5. A non-numeric price leaves the goods without
                                // a remark.
                                try {
                                    goodsInfo.setRemark("领券减" + new BigDecimal(goodsInfo.getPrice()).subtract(new BigDecimal(goodsInfo.getQprice())).stripTrailingZeros().toPlainString() + "元");
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }

                            list.add(goodsInfo);
                        }

                        // The first load and pull-down replace the list with page 1. Pull-up (flag
                        // 3) appends after the goods already held.
                        if (flag == 1 || flag == 2) {
                            goodsList.clear();
                        }

                        goodsList.addAll(list);


                        // BOTH is set first and then narrowed. With total_pages 3, page 3 leaves
                        // only pull-down and page 2 keeps pull-up. A meta without total_pages
                        // reads as 0, so any page counts as the last; a missing meta throws and
                        // leaves both directions on.
                        listView.setMode(PullToRefreshBase.Mode.BOTH);
                        JSONObject metaObj = new JSONObject(resultObj.optString("meta"));
                        int totalPages = metaObj.optInt("total_pages");
                        if (requestedPage >= totalPages) {
                            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        } else {
                            listView.setMode(PullToRefreshBase.Mode.BOTH);
                        }

                    } catch (Exception e) {
                        // A failure inside the loop, including Float.valueOf on a non-numeric
                        // rebate, drops the whole page with the local list. A failure while
                        // reading meta comes after the merge, so that page stays.
                        e.printStackTrace();
                    }
                }
                // The empty-state layout shows exactly when no goods are held, whether the
                // response brought none or the first load failed to parse.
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
        // Closes this screen; the view argument is not used.
        finish();
    }

    //适配器
    private class FavorGoodsAdapter extends BaseAdapter {

        /**
         * The same list instance the activity passes in, so goods appended in loadData appear
         * after notifyDataSetChanged.
         */
        private List<GoodsInfo> goods;

        private FavorGoodsAdapter(List<GoodsInfo> list) {
            // A null list becomes an empty one, so getCount and getGoodsInfo never dereference
            // null.
            goods = list == null ? new ArrayList<GoodsInfo>() : list;
        }

        /**
         * Rounds the requested size up to a multiple of 10 and asks for that size by adding a
         * suffix to the URL. For example, 121 becomes 130 and gives imgUrl + "_130x130.jpg_.webp",
         * while 120 stays 120.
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
                    // After a failure, retries 10 smaller until the size is no more than the
                    // column width less 40, then loads the bare URL. The column width is half of
                    // the screen width minus 10dp, capped at 500. At 1080 px and density 3: (1080
                    // - 30) / 2 = 525, capped to 500, so the threshold is 460. A 500 request tries
                    // 490, 480, 470 and 460, then the plain URL.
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
         * Throws IndexOutOfBoundsException for a position outside goods, as List.get does.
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
            // Ids are list positions, so the same goods can get a different id after a reload.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            FavorViewHolder holder;
            // A new row caches its child views in a holder kept as the row's tag. A recycled row
            // reuses that holder, so the view lookups run once per row view.
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.listview_goods_item, null);
                holder = new FavorViewHolder();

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
                holder = (FavorViewHolder) convertView.getTag();
            }

            convertView.setTag(holder);
            convertView.setClickable(true);
            convertView.setOnClickListener(new View.OnClickListener() {
                // A fresh listener is set on every bind so a tap uses this binding's position, not
                // the one the recycled row had before. Goods with regimentation "2" open login
                // while the member id is 0. Everything else opens the details with the GoodsInfo
                // as a serializable extra under "goodsInfo".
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

            // 120dp in pixels, capped at 500. Density 2.75 gives 330; density 4.5 would give 540
            // and is capped to 500.
            int thumbSize = (int) (getResources().getDisplayMetrics().density * 120.0F);
            int maxSize = 500;
            if (thumbSize > maxSize) {
                thumbSize = maxSize;
            }

            //图片加载
            loadThumbnail(getGoodsInfo(position).getThumb(), thumbSize, holder.thumb);

            holder.title.setText(getGoodsInfo(position).getTitle());
            holder.price.setText("￥" + getGoodsInfo(position).getPrice());

            // A positive rebate shows the rebate amount and hides the coupon frame. An empty or
            // zero rebate shows the coupon price with the remark from loadData. Each branch sets
            // the same five views, so a recycled row keeps nothing from the goods it showed
            // before.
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
            // Only channels 1 to 3 have an icon. Other values clear the one a recycled row showed.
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
         * Caches one row's child views and is stored as that row's tag.
         */
        private class FavorViewHolder {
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

        // Both the layout and the activity field must be set before initViews, which looks up
        // views and uses activity.
        setContentView(R.layout.activity_favor);
        activity = this;
        initViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The analytics session and the page timer pause and resume together. The page name must
        // match in both places for the visit to count as one page.
        MobclickAgent.onPause(activity);
        MobclickAgent.onPageEnd("我的收藏界面");
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(activity);
        MobclickAgent.onPageStart("我的收藏界面");
    }
}
