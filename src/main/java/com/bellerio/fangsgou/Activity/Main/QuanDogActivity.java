/*
 * Searches the product API by keyword and shows the results in a pull-to-refresh list; text copied
 * to the clipboard can also start a search. searchOnClick trims the query to the text inside 【】 if
 * present, clears goodsList and calls loadGoods with type 1. Pull-down reloads page 1 (type 2) and
 * pull-up appends the next page (type 3). loadGoods parses each response into GoodsInfo and fills
 * in a coupon remark when there is no rebate. It then merges the page into the shared goodsList
 * and turns pull-up off on the last page. GoodsAdapter renders goodsList directly, so
 * setupListView only has to notify it after each change.
 */
package com.bellerio.fangsgou.Activity.Main;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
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
import com.bellerio.fangsgou.Common.util.Preferences;
import com.bellerio.fangsgou.Common.util.AppUtils;
import com.bellerio.fangsgou.Model.GoodsInfo;
import com.bellerio.fangsgou.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 小券狗界面
 */
public class QuanDogActivity extends Activity {
    private FangsgouApplication app;
    private Activity activity;
    private Preferences prefs;
    private EditText searchEditText;
    private LinearLayout searchHintLayout;
    private LinearLayout searchWarnLayout;
    private PullToRefreshListView goodsListView;
    private GoodsAdapter goodsAdapter;
    /**
     * The one backing list shared with GoodsAdapter. loadGoods and searchOnClick clear it or
     * append to it in place, and setupListView notifies the adapter. Assigning a new list here
     * would cut the adapter off from later results.
     */
    private List<GoodsInfo> goodsList;
    /**
     * 已搜索过的剪贴板内容，回到界面时不再重新搜索
     */
    private String clipText;

    /**
     * 初始化视图
     */
    private void initViews() {
        prefs = Preferences.getInstance(activity);
        app = FangsgouApplication.getInstance();
        searchEditText = (EditText) findViewById(R.id.search_edittext);
        searchEditText.addTextChangedListener(searchTextWatcher);
        // The keyboard's search action runs the same search as the button. Returning false lets
        // the editor continue its default handling of the action.
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchOnClick(textView);
                }

                return false;
            }
        });
        searchHintLayout = (LinearLayout) findViewById(R.id.search_hint_layout);
        searchWarnLayout = (LinearLayout) findViewById(R.id.search_warn_layout);
        goodsListView = (PullToRefreshListView) findViewById(R.id.search_goods_listview);
        // The list stays hidden until the first search, and the hint layout shows instead.
        goodsListView.setVisibility(View.GONE);
        goodsList = new ArrayList<GoodsInfo>();
        setupListView();
    }

    /**
     * 搜索框文字监听
     */
    TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Emptying the box returns the screen to its initial hint state and hides both the
            // warning and any shown results. goodsList itself is kept until the next search clears
            // it.
            if (searchEditText.getText().length() == 0) {
                searchHintLayout.setVisibility(View.VISIBLE);
                searchWarnLayout.setVisibility(View.GONE);
                goodsListView.setVisibility(View.GONE);
            }

        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * 初始化ListView
     */
    private void setupListView() {
        // 设置ListView的适配器
        if (goodsAdapter == null) {
            // The adapter is created once around goodsList. Later calls only notify it, because it
            // holds the same list that loadGoods changes.
            goodsAdapter = new GoodsAdapter(goodsList);
            goodsListView.setAdapter(goodsAdapter);
        } else {
            goodsAdapter.notifyDataSetChanged();
        }

        // 设置下拉列表执行操作类型
        goodsListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down reloads from page 1 and replaces the list. Pull-up requests the page
                // after the items already loaded.
                loadGoods(2);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadGoods(3);
            }
        });
    }

    /**
     * 加载商品列表
     */
    public void loadGoods(final int refreshType) {
        // 计算页码
        int currentPage = 1;
        if (refreshType == 3) {
            // This assumes full pages of 20, matching page_size below: with 40 items loaded, the
            // next page is 40 / 20 + 1 = 3. Types 1 and 2 always request page 1.
            currentPage = goodsList.size() / 20 + 1;
        }

        SignedParams params = new SignedParams();
        // position, type and category are sent as fixed string values. The keyword is read from
        // the box at call time.
        params.addParam("3", "position", 0);
        params.addParam("0", "type", 0);
        params.addParam("0", "category", 0);
        params.addParam(searchEditText.getText().toString(), "keywords", 0);
        params.addParam("" + currentPage, "page", 0);
        params.addParam("20", "page_size", 10000);


        AsyncHttpClient client = new AsyncHttpClient();
        if (app.getMemberInfo().getAuth().length() > 0) {
            client.addHeader("Authorization", app.getMemberInfo().getAuth());
        }
        // The page and keywords are captured when the request is made, so the response handler can
        // compare them with the state at reply time.
        final int requestPage = currentPage;
        final String requestWords = searchEditText.getText().toString();
        client.get("https://shop.example/v3/product/products", params.getParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // The progress dialog and refresh spinner are dismissed before the staleness
                // check, so a response that is then dropped still ends the loading state.
                ProgressDialog2.dismissProgress();
                goodsListView.onRefreshComplete();
                // A response for a query that has since been edited is ignored entirely. This
                // keeps an older, slower reply from mixing its items into the newer search's list.
                if (!requestWords.equals(searchEditText.getText().toString())) {
                    return;
                }
                AppUtils.logUrl(response.toString());

                // Only errno 0 is parsed; any other value leaves goodsList unchanged and falls
                // through to the empty-list check. An exception inside the loop discards the whole
                // page, because pageGoods is merged only after every item parses.
                if (response.optInt("errno") == 0) {
                    try {
                        JSONObject resultJson = new JSONObject(response.optString("result"));

                        JSONArray dataJson = new JSONArray(resultJson.getString("data"));
                        List<GoodsInfo> pageGoods = new ArrayList<GoodsInfo>();
                        for (int i = 0; i < dataJson.length(); i++) {
                            JSONObject item = new JSONObject(dataJson.getString(i));
                            GoodsInfo goodsInfo = new GoodsInfo();
                            goodsInfo.parseJson(item);

                            // 无返利时设置优惠券名称
                            if (goodsInfo.getFprice().length() == 0 || Float.valueOf(goodsInfo.getFprice()) == 0) {
                                try {
                                    // When the rebate is empty or zero, the remark shows price
                                    // minus coupon price with trailing zeros removed. For example,
                                    // 59.90 and 49.90 give 领券减10元. A non-numeric price leaves the
                                    // remark unset for that item only.
                                    goodsInfo.setRemark("领券减" + new BigDecimal(goodsInfo.getPrice()).subtract(new BigDecimal(goodsInfo.getQprice())).stripTrailingZeros().toPlainString() + "元");
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }
                            pageGoods.add(goodsInfo);
                        }

                        // Types 1 and 2 replace the list with this page, and type 3 appends to it.
                        if (refreshType == 1 || refreshType == 2) {
                            goodsList.clear();
                        }
                        goodsList.addAll(pageGoods);

                        // Both directions are re-enabled first, so if meta cannot be parsed below,
                        // the list keeps pull-up available.
                        goodsListView.setMode(PullToRefreshBase.Mode.BOTH);
                        // 设置判断是否到最后一页代码
                        JSONObject metaJson = new JSONObject(resultJson.optString("meta"));
                        int totalPage = metaJson.optInt("total_pages");
                        // On the last page or beyond, only pull-down stays enabled, so pull-up
                        // cannot ask for pages past the end. A missing total_pages reads as 0 and
                        // also ends paging.
                        if (requestPage >= totalPage) {
                            goodsListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        } else {
                            goodsListView.setMode(PullToRefreshBase.Mode.BOTH);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The warning shows whenever nothing is listed, whether the search found nothing,
                // the reply had a non-zero errno, or its items failed to parse.
                if (goodsList.size() == 0) {
                    searchWarnLayout.setVisibility(View.VISIBLE);
                } else {
                    searchWarnLayout.setVisibility(View.GONE);
                }

                // 设置ListView
                setupListView();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                ProgressDialog2.dismissProgress();
                goodsListView.onRefreshComplete();

                // On failure the existing list is kept. The warning appears only if nothing was
                // loaded before.
                if (goodsList.size() == 0) {
                    searchWarnLayout.setVisibility(View.VISIBLE);
                } else {
                    searchWarnLayout.setVisibility(View.GONE);
                }

                // 设置ListView
                setupListView();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Non-JSON failure bodies are routed to the JSON failure handler with a null body,
                // so both kinds of failure update the view the same way.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * 返回按钮点击
     *
     * @param view 按钮视图
     */
    public void backOnClick(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quan_dog);
        activity = this;

        initViews();
    }

    /**
     * 集成友盟统计
     */
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(activity);
        MobclickAgent.onPageEnd("小券狗界面");
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            // This runs on every return to the screen. If the clipboard holds non-empty text that
            // differs from the last handled clip, that text is stored in clipText and the part
            // inside 【】 is searched. Clips without brackets are still stored but start no search.
            // Any exception, such as an item with no text, is logged, and the analytics calls
            // below still run.
            if (clipboard.hasPrimaryClip() && clipboard.getPrimaryClip().getItemAt(0).getText().length() > 0
                    && !clipboard.getPrimaryClip().getItemAt(0).getText().toString().equals(clipText)) {
                clipText = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
                // 判断剪贴板中是否有【】内文字
                Pattern goodsNamePattern = Pattern.compile("【(.*)】");
                Matcher goodsNameMatcher = goodsNamePattern.matcher(clipboard.getPrimaryClip().getItemAt(0).getText());
                // The pattern is greedy and . stops at line ends, so each line yields at most one
                // match, running from its first 【 to its last 】. For example, 【A】x【B】 gives A】x【B.
                // When several lines match, each one sets the box and starts a new search.
                while (goodsNameMatcher.find()) {
                    searchEditText.setText(goodsNameMatcher.group(1));
                    searchOnClick(searchEditText);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        MobclickAgent.onResume(activity);
        MobclickAgent.onPageStart("小券狗界面");
    }

    /***
     * 搜索商品
     *
     * @param view 按钮视图
     */
    public void searchOnClick(View view) {
        // 如果包含【】符号，只搜索之间的内容
        Pattern goodsNamePattern = Pattern.compile("【(.*)】");
        // The box keeps only the text between the brackets; for example, 买【A】 becomes A. Text
        // without brackets is searched unchanged.
        Matcher goodsNameMatcher = goodsNamePattern.matcher(searchEditText.getText());
        while (goodsNameMatcher.find()) {
            searchEditText.setText(goodsNameMatcher.group(1));
        }

        // 设置光标位置
        searchEditText.setSelection(searchEditText.getText().length());

        // Clearing and notifying before the request empties the list at once, so old results do
        // not show while the new search loads.
        goodsList.clear();
        setupListView();
        AppUtils.hideKeyboard(activity);

        // 搜索商品
        loadGoods(1);

        // The results area is shown while loadGoods is still waiting. The warning stays hidden
        // until the response decides whether anything was found.
        searchHintLayout.setVisibility(View.GONE);
        searchWarnLayout.setVisibility(View.GONE);
        goodsListView.setVisibility(View.VISIBLE);
    }

    /**
     * 商品列表Adapter
     */
    private class GoodsAdapter extends BaseAdapter {
        private List<GoodsInfo> goods;

        private GoodsAdapter(List<GoodsInfo> items) {
            // A null list is replaced with an empty one. Otherwise the adapter keeps the caller's
            // own list, which is how it sees every change made to goodsList.
            goods = items == null ? new ArrayList<GoodsInfo>() : items;
        }

        public GoodsInfo getGoods(int position) {
            return goods.get(position);
        }

        @Override
        public int getCount() {
            return goods.size();
        }

        @Override
        public Object getItem(int i) {
            return getGoods(i);
        }

        @Override
        public long getItemId(int i) {
            // Row ids are positions, so they do not follow an item when the list is reloaded.
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // Rows are inflated once, and their child views are cached in a ViewHolder stored as
            // the view tag. Recycled rows reuse that holder instead of looking the views up again.
            if (view == null) {
                view = LayoutInflater.from(activity).inflate(R.layout.listview_goods_item, null);
                holder = new ViewHolder();
                holder.thumbImage = (ImageView) view.findViewById(R.id.goods_item_thumb_imageview);
                holder.titleView = (TextView) view.findViewById(R.id.goods_item_title_textview);
                holder.priceView = (TextView) view.findViewById(R.id.goods_item_price_textview);
                holder.quanNameView = (TextView) view.findViewById(R.id.goods_item_qname_textview);
                holder.typeView = (TextView) view.findViewById(R.id.goods_item_type_textview);
                holder.quanPriceView = (TextView) view.findViewById(R.id.goods_item_qprice_textview);
                holder.channelImage = (ImageView) view.findViewById(R.id.goods_item_channel_imageview);
                holder.quanLayout = (FrameLayout) view.findViewById(R.id.goods_item_quan_layout);
                holder.fanliTextView = (TextView) view.findViewById(R.id.goods_item_fanli_textview);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            view.setTag(holder);

            view.setClickable(true);
            // The listener is set again on every bind so a recycled row opens the item at its
            // current position. The whole GoodsInfo is passed as a Serializable extra to
            // GoodsInfoActivity.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activity, GoodsInfoActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("goodsInfo", getGoods(position));
                    intent.putExtras(bundle);

                    startActivity(intent);
                }
            });

            // 设置图片
            ImageLoader.getInstance().displayImage(getGoods(position).getThumb(), holder.thumbImage);

            // 设置文字
            holder.titleView.setText(getGoods(position).getTitle());
            holder.priceView.setText("￥" + getGoods(position).getPrice());

            // 判断是返利还是优惠券
            if (getGoods(position).getFprice().length() > 0 && Float.valueOf(getGoods(position).getFprice()) > 0) {
                // 返利
                holder.typeView.setText("返利");
                // A positive rebate shows the rebate amount and hides the coupon block. An empty
                // or zero rebate shows the coupon price with the remark built in loadGoods. Both
                // branches set all four views because rows are recycled.
                holder.quanPriceView.setText("￥" + getGoods(position).getFprice());
                holder.quanNameView.setText("");
                holder.quanLayout.setVisibility(View.GONE);
                holder.fanliTextView.setVisibility(View.VISIBLE);
            } else {
                // 优惠券
                holder.typeView.setText("券后价");
                holder.quanPriceView.setText("￥" + getGoods(position).getQprice());
                holder.quanNameView.setText(getGoods(position).getRemark());
                holder.quanLayout.setVisibility(View.VISIBLE);
                holder.fanliTextView.setVisibility(View.GONE);
            }

            switch (getGoods(position).getChannel()) {
                case 1:
                    // 淘宝
                    holder.channelImage.setImageResource(R.drawable.tb_icon);
                    break;
                case 2:
                    // 天猫
                    holder.channelImage.setImageResource(R.drawable.tmall_icon);
                    break;
                case 3:
                    // 京东
                    holder.channelImage.setImageResource(R.drawable.jd_icon);
                    break;
                default:
                    // Clearing the icon for unknown channels keeps a recycled row from showing the
                    // previous item's channel badge.
                    holder.channelImage.setImageDrawable(null);
                    break;
            }


            return view;
        }

        private class ViewHolder {
            public ImageView thumbImage;
            public TextView titleView;
            public TextView priceView;
            public TextView quanNameView;
            public TextView typeView;
            public TextView quanPriceView;
            public ImageView channelImage;
            public FrameLayout quanLayout;
            public TextView fanliTextView;
        }
    }
}
