/*
 * Shows a list of goods filtered by one of eleven category tabs, with pull-down refresh and
 * pull-up paging. Each request's goods are added to goodsJson and written to Preferences.
 * loadCachedGoods then rebuilds goodsList from that stored string, so the list shown always
 * mirrors the cache. At startup the cache is shown first and page 1 is then fetched for the stored
 * category. Tab clicks set category and reload page 1. When scrolling stops, the visible row range
 * is reported to a display endpoint. GoodsAdapter renders rows from the same goodsList instance
 * the activity mutates.
 */
package com.bellerio.fangsgou.Activity.Main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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
import com.bellerio.fangsgou.Application.FangsgouApplication;
import com.bellerio.fangsgou.Common.HR.ProgressDialog2;
import com.bellerio.fangsgou.Common.request.SignedParams;
import com.bellerio.fangsgou.Common.util.AppUtils;
import com.bellerio.fangsgou.Common.util.Preferences;
import com.bellerio.fangsgou.Model.GoodsInfo;
import com.bellerio.fangsgou.R;
import com.bellerio.fangsgou.widget.ObservableScrollView;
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
 * initViews must run after activity is assigned in onCreate, because Preferences.getInstance and
 * every ContextCompat color lookup use it.
 */
public class QuanNineActivity extends Activity {
    private Activity activity;
    private FangsgouApplication app;
    private Preferences prefs;

    private PullToRefreshListView goodsListView;
    private GoodsAdapter adapter;      //商品适配器
    private List<GoodsInfo> goodsList; //商品列表
    /**
     * Raw JSON mirror of the loaded goods. loadCachedGoods resets it to the cached items, so a
     * pull-up load appends to exactly what is on screen, while modes 1 and 2 start it fresh.
     */
    private JSONArray goodsJson;
    /**
     * Index of the selected tab, 0 for all through 10. It is restored from Preferences in
     * setupSections and sent as the category parameter on every request.
     */
    private int category;

    private ObservableScrollView sectionScrollView;
    TextView allTab;
    TextView womenTab;
    TextView menTab;
    TextView underwearTab;
    TextView beautyTab;
    TextView homeTab;
    TextView maternityTab;
    TextView foodTab;
    TextView accessoryTab;
    TextView digitalTab;
    TextView otherTab;

    private LinearLayout sectionLayout;

    /**
     * Order matters here. goodsList must exist before setupList hands it to the adapter.
     * loadCachedGoods must run before loadGoods so that goodsJson is non-null when a later pull-up
     * appends to it.
     */
    private void initViews() {
        prefs = Preferences.getInstance(activity);
        app = FangsgouApplication.getInstance();

        sectionLayout = (LinearLayout) findViewById(R.id.quan_section_layout);

        //商品列表
        goodsListView = (PullToRefreshListView) findViewById(R.id.quan_goods_listview);
        goodsList = new ArrayList<>();
        // Reports the on-screen range of goods to the server each time a scroll comes to rest; it
        // never changes the list itself.
        goodsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                int startLocation = 0;
                int endLocation = 0;

                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // Both visible positions are shifted down by 1 (the list's one header row, pull-to-refresh's)
                    // and clamped at 0 before being used as indexes into goodsList.
                    startLocation = goodsListView.getRefreshableView().getFirstVisiblePosition() - 1; //第一个可见
                    endLocation = goodsListView.getRefreshableView().getLastVisiblePosition() - 1;   //最后一个可见

                    if (startLocation < 0) {
                        startLocation = 0;
                    }
                    if (endLocation < 0) {
                        endLocation = 0;
                    }

                    // A range is sent only when at least two goods rows are visible. For example,
                    // visible positions 1 to 8 become indexes 0 to 7; a single visible row gives
                    // equal ends and sends nothing.
                    if (endLocation > startLocation) {
                        // The end index is pulled back to the last item, so the goodsList.get
                        // calls below stay in range when the last visible position goes past the
                        // goods.
                        if (endLocation >= goodsList.size()) {
                            endLocation = goodsList.size() - 1;
                        }
                        AppUtils.logUrl("start =" + startLocation + " end =" + endLocation);

                        GoodsInfo startGoods = goodsList.get(startLocation);
                        GoodsInfo endGoods   = goodsList.get(endLocation);

                        // Each end is sent as the page its item came from together with its list
                        // index, so the server can place the range across pages.
                        SignedParams params = new SignedParams();
                        params.addParam("4", "position", 0); //位置
                        params.addParam("" + category, "category", 0); //类目
                        params.addParam("" + startGoods.getPage(), "start_page", 0); //起始页面
                        params.addParam("" + startLocation, "start_location", 0);   //起始位置
                        params.addParam("" + endGoods.getPage(), "end_page", 0);     //终止页面
                        params.addParam("" + endLocation, "end_location", 10000);   //终止位置

                        // The Authorization header comes from the logged-in member's token first,
                        // then from the token saved in Preferences. When both are empty, the
                        // request goes out without one.
                        AsyncHttpClient client = new AsyncHttpClient();

                        //Authorization
                        if (app.getMemberInfo().getAuth().length() > 0) { //当前用户
                            client.addHeader("Authorization", app.getMemberInfo().getAuth());
                        } else if (prefs.getAuth().length() > 0) {                 //历史用户
                            client.addHeader("Authorization", prefs.getAuth());
                        }

                        // The display response is only logged; the list and the refresh state are
                        // left alone.
                        client.get("https://www.coupon-mall.example/v3/product/display", params.getParams(), new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                super.onSuccess(statusCode, headers, response);
                                AppUtils.logUrl(response.toString()); //输出结果
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
                                super.onFailure(statusCode, headers, e, response);
                            }
                        });
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        // Tabs are set up first so that category holds the stored value before the cached goods
        // are shown and page 1 is requested.
        setupSections();
        setupList();

        loadCachedGoods();
        loadGoods(1);
    }

    /**
     * 设置下拉刷新和上拉加载
     */
    private void setupList() {
        // The adapter is created once and keeps a reference to goodsList. Later calls only notify
        // it, which is why goodsList is cleared and refilled in place and never reassigned.
        if (adapter == null) {
            adapter = new GoodsAdapter(goodsList);
            goodsListView.setAdapter(adapter);         //设置适配器
        } else {
            adapter.notifyDataSetChanged();   //更新适配器
        }

        // Pull down reloads page 1 as mode 2, replacing the goods; pull up requests the next page
        // as mode 3, appending to them.
        goodsListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
                loadGoods(2);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
                loadGoods(3);
            }
        });
    }

    public void setupSections() {
        // The stored category belongs to the last successful load, so the highlighted tab matches
        // the cached goods shown at startup.
        category = prefs.getNineCategory();

        //分类滚动视图
        sectionScrollView = (ObservableScrollView) findViewById(R.id.quan_section_scrollview);

        allTab = (TextView) findViewById(R.id.quan_section_quanbu_textview);
        // Every tab follows the same steps: set its category index, recolor the tabs, show the
        // wait dialog, and load page 1 in replace mode. The stored category is only updated once
        // that load succeeds.
        allTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                category = 0;
                updateSectionColors();

                ProgressDialog2.show(activity).show(); //请稍后
                loadGoods(1);
            }
        });

        womenTab = (TextView) findViewById(R.id.quan_section_nvzhuang_textview);
        womenTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                category = 1;
                updateSectionColors();

                ProgressDialog2.show(activity).show(); //请稍后
                loadGoods(1);
            }
        });

        menTab = (TextView) findViewById(R.id.quan_section_nanzhuang_textview);
        menTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                category = 2;
                updateSectionColors();

                ProgressDialog2.show(activity).show(); //请稍后
                loadGoods(1);
            }
        });

        underwearTab = (TextView) findViewById(R.id.quan_section_neiyi_textview);
        underwearTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                category = 3;
                updateSectionColors();

                ProgressDialog2.show(activity).show(); //请稍后
                loadGoods(1);
            }
        });

        beautyTab = (TextView) findViewById(R.id.quan_section_meizhuang_textview);
        beautyTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                category = 4;
                updateSectionColors();

                ProgressDialog2.show(activity).show(); //请稍后
                loadGoods(1);
            }
        });

        homeTab = (TextView) findViewById(R.id.quan_section_jujia_textview);
        homeTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                category = 5;
                updateSectionColors();

                ProgressDialog2.show(activity).show(); //请稍后
                loadGoods(1);
            }
        });

        maternityTab = (TextView) findViewById(R.id.quan_section_muying_textview);
        maternityTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                category = 6;
                updateSectionColors();

                ProgressDialog2.show(activity).show(); //请稍后
                loadGoods(1);
            }
        });

        foodTab = (TextView) findViewById(R.id.quan_section_shipin_textview);
        foodTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                category = 7;
                updateSectionColors();

                ProgressDialog2.show(activity).show(); //请稍后
                loadGoods(1);
            }
        });

        accessoryTab = (TextView) findViewById(R.id.quan_section_xiebaopeishi_textview);
        accessoryTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                category = 8;
                updateSectionColors();

                ProgressDialog2.show(activity).show(); //请稍后
                loadGoods(1);
            }
        });

        digitalTab = (TextView) findViewById(R.id.quan_section_shumadianqi_textview);
        digitalTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                category = 9;
                updateSectionColors();

                ProgressDialog2.show(activity).show(); //请稍后
                loadGoods(1);
            }
        });

        otherTab = (TextView) findViewById(R.id.quan_section_wentihuwai_textview);
        otherTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                category = 10;
                updateSectionColors();

                ProgressDialog2.show(activity).show(); //请稍后
                loadGoods(1);
            }
        });

        // Highlights the restored category before any tab has been clicked.
        updateSectionColors();
    }

    /**
     * mode 1 is the first load or a tab change, mode 2 is pull-down refresh, and mode 3 is pull-up
     * paging. Modes 1 and 2 always request page 1.
     */
    public void loadGoods(final int mode) {
        int page = 1;
        if (mode == 3) {
            // The next page is worked out from how many goods are loaded, using the page size of
            // 20 sent below. For example, 40 loaded items give page 40 / 20 + 1 = 3.
            page = goodsList.size() / 20 + 1;
        }

        SignedParams params = new SignedParams();
        params.addParam("4", "position", 0);             //商品位置
        params.addParam("0", "type", 0);                 //类型
        params.addParam("" + category, "category", 0);   //分类
        params.addParam("" + page, "page", 0);
        params.addParam("20", "page_size", 10000);

        AsyncHttpClient client = new AsyncHttpClient();
        if (app.getMemberInfo().getAuth().length() > 0) { //当前用户
            client.addHeader("Authorization", app.getMemberInfo().getAuth());
        } else if (prefs.getAuth().length() > 0) {                 //历史用户
            client.addHeader("Authorization", prefs.getAuth());
        }

        // Copied into a final local so the callback can compare the page it asked for with the
        // server's total page count.
        final int requestPage = page;
        client.get("https://www.coupon-mall.example/v3/product/products", params.getParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                // The wait dialog and the refresh spinner are closed first, so they close even
                // when errno is non-zero or parsing fails.
                ProgressDialog2.dismissProgress();
                goodsListView.onRefreshComplete();

                AppUtils.logUrl(response.toString());

                int errno = response.optInt("errno");
                if (errno == 0) {
                    try {
                        JSONObject result = new JSONObject(response.optString("result"));
                        JSONArray goods = new JSONArray(result.getString("data"));
                        // Replace modes start a new array; mode 3 appends to the array that
                        // loadCachedGoods last filled from the cache.
                        if ((mode == 1) || (mode == 2)) {
                            goodsJson = new JSONArray();
                        }

                        for (int index = 0; index < goods.length(); index++) {
                            goodsJson.put(goods.get(index));
                        }
                        // The merged array and the category are written together, so the cache
                        // always holds goods of the category stored with it.
                        prefs.setNineGoods(goodsJson.toString());
                        prefs.setNineCategory(category);

                        // Pull-up is enabled before meta is parsed, so if meta cannot be parsed
                        // the list can still page forward.
                        goodsListView.setMode(PullToRefreshBase.Mode.BOTH);

                        JSONObject meta = new JSONObject(result.optString("meta"));
                        int totalPages = meta.optInt("total_pages");
                        // When the last page has been reached, only pull-down stays on. For
                        // example, requesting page 3 of 3 disables pull-up; a missing total_pages
                        // reads as 0 and disables it too.
                        if (requestPage >= totalPages) {
                            goodsListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        } else {
                            goodsListView.setMode(PullToRefreshBase.Mode.BOTH);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The list is rebuilt from the cache whether or not errno was 0. On a server
                // error, the goods cached before the request are shown again.
                loadCachedGoods();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
                super.onFailure(statusCode, headers, e, response);

                // On failure the list and cache are left unchanged; only the progress UI is
                // closed.
                ProgressDialog2.dismissProgress();
                goodsListView.onRefreshComplete();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Text-bodied failures are routed to the JSON overload so they close the dialog
                // and spinner the same way.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * All tabs are reset to gray, then the selected one is colored. A category outside 0 to 10
     * leaves every tab gray.
     */
    public void updateSectionColors() {
        allTab.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));
        womenTab.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));
        menTab.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));
        underwearTab.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));
        beautyTab.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));
        homeTab.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));
        maternityTab.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));
        foodTab.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));
        accessoryTab.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));
        digitalTab.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));
        otherTab.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));

        switch (category) {
            case 0:
                allTab.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
                break;
            case 1:
                womenTab.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
                break;
            case 2:
                menTab.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
                break;
            case 3:
                underwearTab.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
                break;
            case 4:
                beautyTab.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
                break;
            case 5:
                homeTab.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
                break;
            case 6:
                maternityTab.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
                break;
            case 7:
                foodTab.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
                break;
            case 8:
                accessoryTab.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
                break;
            case 9:
                digitalTab.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
                break;
            case 10:
                otherTab.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
                break;
            default:
                break;
        }
    }

    /**
     * Closes this screen and returns to the previous one in the back stack.
     */
    public void backOnClick(View view) {
        finish();
    }

    //加载缓存中的商品数据
    public void loadCachedGoods() {
        // Both the list and the JSON mirror are emptied first, so they are rebuilt from the same
        // cached string and stay index-aligned.
        goodsList.clear();
        goodsJson = new JSONArray();

        //加载本地缓存的商品
        if (prefs.getNineGoods().length() > 0) {
            // An empty cache skips parsing, leaving an empty list that setupList still pushes to
            // the adapter.
            try {
                JSONArray jsonArray = new JSONArray(prefs.getNineGoods());
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = new JSONObject(jsonArray.getString(i));
                    GoodsInfo item = new GoodsInfo();
                    item.parseJson(jsonObject);

                    // The discount remark is only built for items without a rebate price.
                    // These are the same items whose remark getView shows in quanName. The
                    // amount is exact, so a price of 30 with a qprice of 20.5 gives 9.5.
                    if ((item.getFprice().length() == 0) || (Float.valueOf(item.getFprice()) == 0)) {
                        // A price or qprice that BigDecimal cannot parse leaves the remark unset,
                        // but the item is still added.
                        try {
                            item.setRemark("领券减" + new BigDecimal(item.getPrice()).subtract(new BigDecimal(item.getQprice())).stripTrailingZeros().toPlainString() + "元");
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }

                    goodsList.add(item);
                    goodsJson.put(jsonObject);
                }
            } catch (Exception e) {
                // Any other parse failure, such as a non-numeric fprice or a malformed entry, ends
                // the loop. Items added before it stay in both the list and goodsJson.
                e.printStackTrace();
            }
        }

        // Refreshes the adapter, or creates it on the first call, so the rebuilt list is drawn.
        setupList();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quan_nine);

        // Must come before initViews, which reads activity for Preferences and colors.
        activity = this;
        initViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The page name must match the one passed to onPageStart in onResume so the analytics tool
        // pairs the two calls.
        MobclickAgent.onPageEnd("九块九界面");
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("九块九界面");
    }

    /**
     * 商品列表适配器
     */
    private class GoodsAdapter extends BaseAdapter {
        private List<GoodsInfo> goods;
        private GoodsAdapter(List<GoodsInfo> goods) {
            // A null argument gives the adapter its own empty list. The activity always passes
            // goodsList, so adapter and activity share one list.
            this.goods = (goods == null) ? new ArrayList<GoodsInfo>() : goods;
        }

        private void loadImage(final String url, final int width, final ImageView imageview) {
            // The width is rounded up to a multiple of 10 to pick a thumbnail size from the URL
            // suffix. For example, 333 becomes 340 and requests url_340x340.jpg_.webp.
            final int gridWidth = ((width + 9) / 10) * 10;
            final String thumbSuffix = gridWidth + "x" + gridWidth + ".jpg_.webp";
            ImageLoader.getInstance().displayImage(url + "_" + thumbSuffix, imageview, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // The fallback is judged against half the screen width less a 10dp margin,
                    // capped at 500. For example, a 1080px screen at density 3 gives (1080 - 30) /
                    // 2 = 525, capped to 500, so the limit is 460.
                    int margin = (int) (getResources().getDisplayMetrics().density * 10);
                    int colWidth = (getResources().getDisplayMetrics().widthPixels - margin) / 2;
                    colWidth = (colWidth <= 500) ? colWidth : 500;
                    //缩略图足够小时改用原图，否则缩小一档重试
                    if (gridWidth <= (colWidth - 40)) {
                        // A thumbnail that fits within that limit falls back to the full-size URL
                        // with no suffix.
                        ImageLoader.getInstance().displayImage(url, imageview);
                    } else {
                        // Otherwise the next size down is tried. Because the width is already a
                        // multiple of 10, each retry drops exactly 10 (500, then 490, and so on)
                        // until it is within the limit.
                        loadImage(url, gridWidth - 10, imageview);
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

        /**
         * 根据position位置获取当前商品的信息
         *
         * @param position 商品位置
         * @return 当前商品的信息
         */
        public GoodsInfo getGoods(int position) {
            return goods.get(position);
        }

        @Override
        public int getCount() {
            return goods.size();
        }

        @Override
        public Object getItem(int position) {
            return getGoods(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private class GoodsViewHolder {
            public ImageView thumb;
            public TextView title;
            public TextView price;
            public TextView quanName;
            public TextView type;
            public TextView quanPrice;
            public ImageView channel;
            public FrameLayout quanLayout;
            public TextView rebate;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            GoodsViewHolder holder;
            // New rows are inflated and get a holder of their child views; recycled rows take
            // their holder from the tag set below.
            if (view == null) {
                view = LayoutInflater.from(activity).inflate(
                        R.layout.listview_goods_item, null);
                holder = new GoodsViewHolder();
                holder.thumb = (ImageView)view.findViewById(R.id.goods_item_thumb_imageview);
                holder.title = (TextView)view.findViewById(R.id.goods_item_title_textview);
                holder.price = (TextView)view.findViewById(R.id.goods_item_price_textview);
                holder.quanName = (TextView)view.findViewById(R.id.goods_item_qname_textview);
                holder.type = (TextView)view.findViewById(R.id.goods_item_type_textview);
                holder.quanPrice = (TextView)view.findViewById(R.id.goods_item_qprice_textview);
                holder.channel = (ImageView)view.findViewById(R.id.goods_item_channel_imageview);
                holder.quanLayout   = (FrameLayout)view.findViewById(R.id.goods_item_quan_layout);
                holder.rebate = (TextView)view.findViewById(R.id.goods_item_fanli_textview);
            } else {
                holder = (GoodsViewHolder)view.getTag();
            }

            view.setTag(holder);
            view.setClickable(true);
            // The listener is set again on every bind, so a recycled row opens the item at its
            // current position and not the one it first showed.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A good whose regimentation is "2" opens login instead of details when the
                    // member level is 0.
                    if ((getGoods(position).getRegimentation().equals("2")) && (app.getMemberInfo().getLevel() == 0)) {
                        Intent loginIntent = new Intent(activity, LoginActivity.class);
                        startActivity(loginIntent);
                    } else {
                        Intent goodsInfoIntent = new Intent(activity, GoodsInfoActivity.class);

                        Bundle bundle = new Bundle();
                        bundle.putSerializable("goodsInfo", getGoods(position));
                        // Besides the good itself, the details screen gets a fixed position value
                        // of 2, the row index as location, and the current category.
                        bundle.putInt("position", 2);
                        bundle.putInt("location", position);
                        bundle.putInt("category", category);
                        goodsInfoIntent.putExtras(bundle);

                        startActivity(goodsInfoIntent);
                    }
                }
            });

            // The thumbnail width is 120dp in pixels, capped at 500. For example, density 3 gives
            // 360, which loadImage keeps as 360.
            int thumbWidth = (int) (QuanNineActivity.this.getResources().getDisplayMetrics().density * 120);
            thumbWidth = (thumbWidth > 500) ? 500 : thumbWidth;
            loadImage(getGoods(position).getThumb(), thumbWidth, holder.thumb);
            holder.title.setText(getGoods(position).getTitle());
            holder.price.setText("￥" + getGoods(position).getPrice());
            // Rows with a positive fprice show the rebate price. All others show the coupon price
            // and the remark built in loadCachedGoods, using the same test inverted.
            if ((getGoods(position).getFprice().length() > 0) && (Float.valueOf(getGoods(position).getFprice()) > 0)) {
                holder.type.setText("返利");
                holder.quanPrice.setText("￥" + getGoods(position).getFprice());
                // The coupon name is cleared on rebate rows so a recycled view does not keep
                // another good's remark.
                holder.quanName.setText("");
                holder.quanLayout.setVisibility(View.GONE);
                holder.rebate.setVisibility(View.VISIBLE);
            } else {
                holder.type.setText("券后价");
                holder.quanPrice.setText("￥" + getGoods(position).getQprice());
                holder.quanName.setText(getGoods(position).getRemark());
                holder.quanLayout.setVisibility(View.VISIBLE);
                holder.rebate.setVisibility(View.GONE);
            }

            // Channels 1 to 3 get their icons.
            switch (getGoods(position).getChannel()) {
                case 1:
                    holder.channel.setImageResource(R.drawable.tb_icon);
                    break;
                case 2:
                    holder.channel.setImageResource(R.drawable.tmall_icon);
                    break;
                case 3:
                    holder.channel.setImageResource(R.drawable.jd_icon);
                    break;
                default:
                    // Other channel values clear the image, so a recycled row does not keep an
                    // earlier good's icon.
                    holder.channel.setImageDrawable(null);
                    break;
            }

            return view;
        }
    }
}
