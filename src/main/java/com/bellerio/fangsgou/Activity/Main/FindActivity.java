/*
 * Runs a goods search screen: a query typed in the box, sent with the keyboard's search action, or
 * taken from 【…】 brackets in copied clipboard text goes out as a signed, paged GET, and the parsed
 * GoodsInfo rows fill a pull-to-refresh list. searchOnClick resets the list and starts a mode-1
 * load; pulling down reloads page 1 (mode 2) and pulling up appends the next page (mode 3).
 * goodsList is the one list shared with GoodsAdapter, so it is only cleared and refilled, never
 * replaced. The hint, warning and list views switch between the empty-query, no-results and
 * results states, and tapping a row opens a detail or login screen.
 */
package com.bellerio.fangsgou.Activity.Main;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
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
import com.bellerio.fangsgou.Activity.Login.LoginActivity;
import com.bellerio.fangsgou.Application.FangsgouApplication;
import com.bellerio.fangsgou.Common.HR.AlertDialogHelper;
import com.bellerio.fangsgou.Common.HR.AlertDialogListener;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class FindActivity extends Activity {
    /**
     * Set to this in onCreate before initViews, which relies on it for preferences, dialogs,
     * toasts and inflation.
     */
    private Activity            activity;
    private Preferences         prefs;
    private FangsgouApplication app;

    private LinearLayout      hintLayout;
    private LinearLayout      warnLayout;
    private EditText          searchEditText;
    private LinearLayout      askButton;
    private PullToRefreshListView goodsListView;
    private GoodsAdapter      adapter;
    /**
     * Backs the adapter directly, so clear/addAll here followed by notifyDataSetChanged is how
     * rows change.
     */
    private List<GoodsInfo>   goodsList;
    // The clipboard text already searched, so that coming back to the screen keeps its results.
    private String            clipText;

    /**
     * Looks up every view and wires its listeners, so setContentView must have run first. It ends
     * with an empty list that stays hidden until the first search.
     */
    private void initViews() {
        prefs = Preferences.getInstance(activity);
        app = FangsgouApplication.getInstance();

        searchEditText = (EditText) findViewById(R.id.search_edittext);
        searchEditText.addTextChangedListener(searchTextWatcher);
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search key runs the same path as the search button.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchOnClick(v);
                }
                // Returning false leaves the IME's own handling of the action in place.
                return false;
            }
        });

        askButton = (LinearLayout) findViewById(R.id.search_ask_button);
        askButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialogHelper alert = new AlertDialogHelper();
                alert.setListener(new AlertDialogListener() {
                    @Override
                    public void onConfirm() {
                        // If no installed app handles the fixed deep link, startActivity throws
                        // and the toast asks the user to install the app instead.
                        try {
                            String qqUrl = "mqqwpa://im/chat?chat_type=wpa&uin=123456789&version=1&src_type=web";
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(qqUrl)));
                        } catch (Exception e) {
                            e.printStackTrace();
                            AppUtils.showToast(activity, "请安装最新版本QQ");
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                });
                alert.showAlert(activity, "温馨提示", "是否打开QQ联系客服", "否", "是");
            }
        });

        hintLayout = (LinearLayout) findViewById(R.id.search_hint_layout);
        warnLayout = (LinearLayout) findViewById(R.id.search_warn_layout);

        goodsListView = (PullToRefreshListView) findViewById(R.id.search_goods_listview);
        // Hidden until a search runs; the hint layout is what shows on an empty query.
        goodsListView.setVisibility(View.GONE);

        goodsList = new ArrayList<GoodsInfo>();
        updateList();
    }

    /**
     * The adapter is built once around goodsList; later calls only notify it, because it already
     * holds the same list reference.
     */
    private void updateList() {
        if (adapter == null) {
            adapter = new GoodsAdapter(goodsList);
            goodsListView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        // The listener is set again on every call. Pull-down maps to a fresh page-1 load (mode 2)
        // and pull-up to the next page (mode 3).
        goodsListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadGoods(2);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadGoods(3);
            }
        });
    }

    /**
     * mode 1 is a new search, 2 a pull-down reload and 3 a pull-up append. Modes 1 and 2 replace
     * goodsList on success, and mode 3 adds to it.
     */
    public void loadGoods(final int mode) {
        int page = 1;
        if (mode == 3) {
            // The next page is derived from how many rows are held. With 40 rows, 40/20+1 asks for
            // page 3; with a short 45-row list, 45/20+1 also gives 3.
            page = goodsList.size() / 20 + 1;
        }

        SignedParams params = new SignedParams();
        // Fixed filters plus the query and paging. The page_size of 20 must match the divisor used
        // for the page arithmetic above.
        params.addParam("3", "position", 0);
        params.addParam("0", "type", 0);
        params.addParam("0", "category", 0);
        params.addParam(searchEditText.getText().toString(), "keywords", 0);
        params.addParam(page + "", "page", 0);
        params.addParam("20", "page_size", 10000);
        int requestPage = page;
        // The query as sent, compared on success so that a response for older text is dropped.
        final String requestWords = searchEditText.getText().toString();

        AsyncHttpClient client = new AsyncHttpClient();
        // The in-memory member token wins over the saved one; with neither, the request goes out
        // without an Authorization header.
        if (app.getMemberInfo().getAuth().length() > 0) {
            client.addHeader("Authorization", app.getMemberInfo().getAuth());
        } else if (prefs.getAuth().length() > 0) {
            client.addHeader("Authorization", prefs.getAuth());
        }
        client.get("https://www.shop.example/v3/product/products", params.getParams(), new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                ProgressDialog2.dismissProgress();
                goodsListView.onRefreshComplete();
                if (goodsList.size() == 0) {
                    warnLayout.setVisibility(View.VISIBLE);
                } else {
                    warnLayout.setVisibility(View.GONE);
                }
                updateList();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Non-JSON failure bodies are routed into the JSON overload with a null body, so
                // both failure paths share the same cleanup.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // Dialog and spinner are cleared before the staleness check, so they stop even
                // when this response is then discarded.
                ProgressDialog2.dismissProgress();
                goodsListView.onRefreshComplete();
                // The text was edited after the request went out, so this result no longer belongs
                // to the query shown.
                if (!requestWords.equals(searchEditText.getText().toString())) {
                    return;
                }
                AppUtils.logUrl(response.toString());

                int errno = response.optInt("errno");
                // On a nonzero errno nothing is added, and the code falls through to the warning
                // and list refresh below.
                if (errno == 0) {
                    try {
                        JSONObject result = new JSONObject(response.optString("result"));
                        JSONArray data = new JSONArray(result.getString("data"));
                        List<GoodsInfo> pageGoods = new ArrayList<GoodsInfo>();
                        for (int index = 0; index < data.length(); index++) {
                            JSONObject item = new JSONObject(data.getString(index));
                            GoodsInfo goods = new GoodsInfo();
                            goods.parseJson(item);
                            // Rows without a positive fprice get a coupon-saving remark built from
                            // price minus qprice.
                            if (goods.getFprice().length() == 0 || Float.valueOf(goods.getFprice()) == 0) {
                                try {
                                    // For price "59.90" and qprice "49.90" the difference is
                                    // 10.00, and stripTrailingZeros/toPlainString gives "10". A
                                    // non-numeric price throws NumberFormatException, and the
                                    // remark is left as parsed.
                                    goods.setRemark("领券减" + new BigDecimal(goods.getPrice()).subtract(new BigDecimal(goods.getQprice())).stripTrailingZeros().toPlainString() + "元");
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }
                            pageGoods.add(goods);
                        }
                        // The page is parsed fully before the list is cleared, so a parse error
                        // leaves the old rows in place.
                        if (mode == 1 || mode == 2) {
                            goodsList.clear();
                        }
                        goodsList.addAll(pageGoods);

                        goodsListView.setMode(PullToRefreshBase.Mode.BOTH);
                        JSONObject meta = new JSONObject(result.optString("meta"));
                        int totalPages = meta.optInt("total_pages");
                        // Once the requested page reaches total_pages, pull-up is turned off. For
                        // example, page 3 of 3 leaves only pull-down.
                        if (requestPage >= totalPages) {
                            goodsListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        } else {
                            goodsListView.setMode(PullToRefreshBase.Mode.BOTH);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // An empty list after a successful response also shows the warning, for example on
                // an empty data array.
                if (goodsList.size() == 0) {
                    warnLayout.setVisibility(View.VISIBLE);
                } else {
                    warnLayout.setVisibility(View.GONE);
                }
                updateList();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find);
        activity = this;
        initViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        // ------------友盟页面统计------------
        MobclickAgent.onPause(activity); // 统计时长
        MobclickAgent.onPageEnd("小券狗界面");
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // A new clipboard text with 【…】 in it starts a search automatically on return to the
            // screen.
            ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(CLIPBOARD_SERVICE);
            if (clipboardManager.hasPrimaryClip()) {
                // clipText keeps the last text handled, so resuming with the same clipboard keeps
                // the current results instead of searching again.
                if (clipboardManager.getPrimaryClip().getItemAt(0).getText().length() > 0
                        && !clipboardManager.getPrimaryClip().getItemAt(0).getText().toString().equals(clipText)) {
                    clipText = clipboardManager.getPrimaryClip().getItemAt(0).getText().toString();
                    // The greedy .* spans from the first 【 to the last 】. For "【a】x【b】" the group
                    // is "a】x【b" as one match.
                    Pattern aimPattern = Pattern.compile("【(.*)】");
                    Matcher matcher = aimPattern.matcher(clipboardManager.getPrimaryClip().getItemAt(0).getText());
                    // Each match sets the box and runs a full search, so the last match's query is
                    // the one left showing.
                    while (matcher.find()) {
                        searchEditText.setText(matcher.group(1));
                        searchOnClick(searchEditText);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as a clip item with no text, is swallowed so that resume and
            // analytics still run.
            e.printStackTrace();
        }

        // ------------友盟页面统计------------
        MobclickAgent.onResume(activity); // 统计时长
        MobclickAgent.onPageStart("小券狗界面");
    }

    public void backOnClick(View view) {
        finish();
    }

    /**
     * Strips 【…】 from the box, resets the list and starts a mode-1 load. For "copy【abc】now" the
     * box becomes "abc".
     */
    public void searchOnClick(View view) {
        Pattern aimPattern = Pattern.compile("【(.*)】");
        Matcher matcher = aimPattern.matcher(searchEditText.getText());
        while (matcher.find()) {
            searchEditText.setText(matcher.group(1));
        }

        // Moves the cursor to the end of the possibly shortened text.
        searchEditText.setSelection(searchEditText.getText().length());
        // Old rows are cleared and the adapter notified before the request, so stale results
        // vanish at once.
        goodsList.clear();
        updateList();
        AppUtils.hideKeyboard(activity);
        loadGoods(1);

        // Switches to the results state right away; loadGoods later decides whether the warning
        // shows.
        hintLayout.setVisibility(View.GONE);
        warnLayout.setVisibility(View.GONE);
        goodsListView.setVisibility(View.VISIBLE);
    }

    /**
     * Emptying the box returns the screen to its hint state. This also fires when a search sets
     * the text, but only an empty result resets the views.
     */
    TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (searchEditText.getText().length() == 0) {
                hintLayout.setVisibility(View.VISIBLE);
                warnLayout.setVisibility(View.GONE);
                goodsListView.setVisibility(View.GONE);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Renders goods rows from a list it shares with the activity rather than copies.
     */
    private class GoodsAdapter extends BaseAdapter {
        private List<GoodsInfo> goods;

        private GoodsAdapter(List<GoodsInfo> list) {
            // A null list becomes an empty one, so getCount never sees null.
            this.goods = list == null ? new ArrayList<GoodsInfo>() : list;
        }

        public GoodsInfo getGoodsInfo(int position) {
            return goods.get(position);
        }

        @Override
        public int getCount() {
            return goods.size();
        }

        @Override
        public Object getItem(int i) {
            return getGoodsInfo(i);
        }

        @Override
        public long getItemId(int i) {
            // Row ids are positions, so they shift when the list is replaced.
            return i;
        }

        // Tries a sized thumbnail first, stepping down by 10px on failure before falling back to the original image
        private void loadThumbnail(final String url, int thumbSize, final ImageView imageView) {
            // Rounds up to a multiple of 10; for example, 337 becomes 340 and requests url +
            // "_340x340.jpg_.webp".
            int rounded = ((thumbSize + 9) / 10) * 10;
            final String thumbUrl = url + "_" + rounded + "x" + rounded + ".jpg_.webp";
            ImageLoader.getInstance().displayImage(thumbUrl, imageView, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // On failure it works out half the screen width minus 10dp of padding, capped
                    // at 500px, as the width budget for a thumbnail.
                    int width = getResources().getDisplayMetrics().widthPixels;
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    final float scale = dm.density;
                    int padding = (int) (10 * scale);
                    width = (width - padding) / 2;
                    width = width > 500 ? 500 : width;

                    // Once the size fits within the budget less 40px, it gives up on sized
                    // thumbnails and loads the plain url. Otherwise it retries 10px smaller. With
                    // a 1080px, density-3 screen the budget is (1080-30)/2=525, capped at 500, so
                    // the threshold is 460; a failed 360 thumbnail goes straight to the original.
                    if (rounded <= (width - 20 * 2)) {
                        ImageLoader.getInstance().displayImage(url, imageView);
                    } else {
                        loadThumbnail(url, rounded - 10, imageView);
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
         * Caches a row's child views in the row's tag so recycled rows skip findViewById.
         */
        private class GoodsViewHolder {
            public ImageView thumbView;
            public TextView  titleView;
            public TextView  priceView;
            public TextView  qnameView;
            public TextView  typeView;
            public TextView  qpriceView;
            public ImageView channelView;
            public FrameLayout  quanLayout;
            public TextView  fanliView;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            GoodsViewHolder holder;
            // A null view means inflating a new row; otherwise the recycled row's holder comes
            // from its tag.
            if (view == null) {
                view = LayoutInflater.from(activity).inflate(R.layout.listview_goods_item, null);
                holder = new GoodsViewHolder();
                holder.thumbView = (ImageView) view.findViewById(R.id.goods_item_thumb_imageview);
                holder.titleView = (TextView) view.findViewById(R.id.goods_item_title_textview);
                holder.priceView = (TextView) view.findViewById(R.id.goods_item_price_textview);
                holder.qnameView = (TextView) view.findViewById(R.id.goods_item_qname_textview);
                holder.typeView = (TextView) view.findViewById(R.id.goods_item_type_textview);
                holder.qpriceView = (TextView) view.findViewById(R.id.goods_item_qprice_textview);
                holder.channelView = (ImageView) view.findViewById(R.id.goods_item_channel_imageview);
                holder.quanLayout = (FrameLayout) view.findViewById(R.id.goods_item_quan_layout);
                holder.fanliView = (TextView) view.findViewById(R.id.goods_item_fanli_textview);
            } else {
                holder = (GoodsViewHolder) view.getTag();
            }

            view.setTag(holder);
            view.setClickable(true);

            // A new listener is set on every bind so the captured position matches the row's
            // current item.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Items with regimentation "2" need a logged-in member; id 0 sends the user to
                    // login instead of the detail screen.
                    if (getGoodsInfo(position).getRegimentation().equals("2") && app.getMemberInfo().getId() == 0) {
                        Intent intent = new Intent(activity, LoginActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(activity, GoodsInfoActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("goodsInfo", getGoodsInfo(position));
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
            });

            // 120dp in pixels, capped at 500; at density 3 this is 360.
            int thumbSize = (int) (getResources().getDisplayMetrics().density * 120);
            thumbSize = thumbSize > 500 ? 500 : thumbSize;
            loadThumbnail(getGoodsInfo(position).getThumb(), thumbSize, holder.thumbView);
            holder.titleView.setText(getGoodsInfo(position).getTitle());
            holder.priceView.setText("￥" + getGoodsInfo(position).getPrice());

            // A positive fprice shows the rebate layout and price, and hides the coupon block.
            // Otherwise it shows the after-coupon price with the remark built during parsing.
            if (getGoodsInfo(position).getFprice().length() > 0 && Float.valueOf(getGoodsInfo(position).getFprice()) > 0) {
                holder.typeView.setText("返利");
                holder.qpriceView.setText("￥" + getGoodsInfo(position).getFprice());
                holder.qnameView.setText("");
                holder.quanLayout.setVisibility(View.GONE);
                holder.fanliView.setVisibility(View.VISIBLE);
            } else {
                holder.typeView.setText("券后价");
                holder.qpriceView.setText("￥" + getGoodsInfo(position).getQprice());
                holder.qnameView.setText(getGoodsInfo(position).getRemark());
                holder.quanLayout.setVisibility(View.VISIBLE);
                holder.fanliView.setVisibility(View.GONE);
            }

            // Channels 1–3 each get their icon. Any other value clears the image, so a recycled
            // row never keeps a previous icon.
            switch (getGoodsInfo(position).getChannel()) {
                case 1:
                    holder.channelView.setImageResource(R.drawable.tb_icon);
                    break;
                case 2:
                    holder.channelView.setImageResource(R.drawable.tmall_icon);
                    break;
                case 3:
                    holder.channelView.setImageResource(R.drawable.jd_icon);
                    break;
                default:
                    holder.channelView.setImageDrawable(null);
                    break;
            }
            return view;
        }
    }
}
