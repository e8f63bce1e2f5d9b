/*
 * Shows a pull-to-refresh list of goods for a selectable category, topped by a grid of eight
 * linked header entries and a horizontal category bar that also exists as a pinned copy outside
 * the list. Network results are never bound directly. Exhibition data and product pages are
 * written to Preferences, and refreshQuanHeader and loadGoodsCache rebuild the header and
 * goodsList from those stored strings. Startup shows the cache first, then loadExhibitions fetches
 * header data and always chains into loadProducts with the same mode: 1 for initial load or
 * category change, 2 for pull-down, 3 for pull-up append. The adapter keeps a reference to the
 * single goodsList instance, which is cleared and refilled in place, and category is the shared
 * state that both bars, every request and every item click read.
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
import com.bellerio.fangsgou.Model.ArticleInfo;
import com.bellerio.fangsgou.Model.GoodsInfo;
import com.bellerio.fangsgou.R;
import com.bellerio.fangsgou.widget.ObservableScrollView;
import com.bellerio.fangsgou.widget.ScrollViewListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuanActivity extends Activity {

    /**
     * Set to this in onCreate before initViews runs; listeners, Preferences, inflation and color
     * lookups all go through it.
     */
    private Activity context;

    private PullToRefreshListView goodsListView;
    /**
     * JSON twin of goodsList. loadGoodsCache rebuilds it from the cache, mode 3 results are
     * appended to it, and the whole array is written back to Preferences, so it holds every page
     * loaded so far.
     */
    private JSONArray goodsJson;
    /**
     * Created once and afterwards only cleared and refilled; the adapter holds this same instance,
     * so assigning a new list here would leave the ListView showing stale rows.
     */
    private List<GoodsInfo> goodsList;
    private GoodsAdapter goodsAdapter;

    private FangsgouApplication app;

    private ImageView searchButton;

    private Preferences prefs;

    /**
     * Entries parsed from the stored exhibition data; refreshQuanHeader clears and refills it on
     * every call.
     */
    private List<ArticleInfo> quanList;
    private LinearLayout headerLayout;
    private LinearLayout headerButton1;
    private ImageView headerImage1;
    private TextView headerText1;
    private LinearLayout headerButton2;
    private ImageView headerImage2;
    private TextView headerText2;
    private LinearLayout headerButton3;
    private ImageView headerImage3;
    private TextView headerText3;
    private LinearLayout headerButton4;
    private ImageView headerImage4;
    private TextView headerText4;
    private LinearLayout headerButton5;
    private ImageView headerImage5;
    private TextView headerText5;
    private LinearLayout headerButton6;
    private ImageView headerImage6;
    private TextView headerText6;
    private LinearLayout headerButton7;
    private ImageView headerImage7;
    private TextView headerText7;
    private LinearLayout headerButton8;
    private ImageView headerImage8;
    private TextView headerText8;
    private ImageView guideButton;

    /**
     * Inflated copy of the category bar that is added to the list as a header row; its scroll view
     * and entries are stored in the section... fields, while the topSection... fields are looked
     * up in the activity layout.
     */
    private LinearLayout topSectionLayout;
    private ObservableScrollView topSectionScrollView;
    TextView topSectionAllTextView;
    TextView topSectionWomenTextView;
    TextView topSectionMenTextView;
    TextView topSectionUnderwearTextView;
    TextView topSectionBeautyTextView;
    TextView topSectionHomeTextView;
    TextView topSectionBabyTextView;
    TextView topSectionFoodTextView;
    TextView topSectionBagsTextView;
    TextView topSectionDigitalTextView;
    TextView topSectionMiscTextView;

    /**
     * Container in the activity layout, toggled by onScroll; the bar views found through the
     * activity's findViewById are stored in the topSection... fields.
     */
    private LinearLayout sectionLayout;
    private ObservableScrollView sectionScrollView;
    TextView sectionAllTextView;
    TextView sectionWomenTextView;
    TextView sectionMenTextView;
    TextView sectionUnderwearTextView;
    TextView sectionBeautyTextView;
    TextView sectionHomeTextView;
    TextView sectionBabyTextView;
    TextView sectionFoodTextView;
    TextView sectionBagsTextView;
    TextView sectionDigitalTextView;
    TextView sectionMiscTextView;

    /**
     * Index 0 to 10 of the selected bar entry, starting from the stored preference. It is sent
     * with every product request and display report and passed to GoodsInfoActivity, but it is
     * saved back only after a product page loads successfully.
     */
    private int category;

    private void initViews() {
        // These two are set first because initSectionViews reads the stored category and every
        // request reads the auth values through them.
        prefs = Preferences.getInstance(context);
        app = FangsgouApplication.getInstance();

        searchButton = (ImageView) findViewById(R.id.quan_search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SearchActivity.class);
                startActivity(intent);
            }
        });

        sectionLayout = (LinearLayout) findViewById(R.id.quan_section_layout);
        // Starts hidden; onScroll shows it only once the list has scrolled far enough.
        sectionLayout.setVisibility(View.GONE);

        goodsListView = (PullToRefreshListView) findViewById(R.id.quan_goods_listview);
        goodsList = new ArrayList<GoodsInfo>();
        goodsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // On idle, ListView positions are shifted by three leading rows to become
                    // goodsList indices, so visible positions 5 to 9 give startIndex 2 and
                    // endIndex 6. Negative results are clamped to 0.
                    int startIndex = goodsListView.getRefreshableView().getFirstVisiblePosition() - 3;
                    int endIndex = goodsListView.getRefreshableView().getLastVisiblePosition() - 3;
                    if (startIndex < 0) {
                        startIndex = 0;
                    }
                    if (endIndex < 0) {
                        endIndex = 0;
                    }

                    // Only a range spanning at least two goods is reported, and endIndex is capped
                    // at the last goodsList index so the get calls below stay in range.
                    if (endIndex > startIndex) {
                        if (endIndex >= goodsList.size()) {
                            endIndex = goodsList.size() - 1;
                        }

                        AppUtils.logUrl("start =" + startIndex + " end =" + endIndex);

                        // Each end of the visible range is reported as the page its item came
                        // from, read from GoodsInfo, together with its index.
                        GoodsInfo startInfo = goodsList.get(startIndex);
                        GoodsInfo endInfo = goodsList.get(endIndex);

                        SignedParams signedParams = new SignedParams();
                        signedParams.addParam("2", "position", 0);
                        signedParams.addParam(category + "", "category", 0);
                        signedParams.addParam(startInfo.getPage() + "", "start_page", 0);
                        signedParams.addParam(startIndex + "", "start_location", 0);
                        signedParams.addParam(endInfo.getPage() + "", "end_page", 0);
                        signedParams.addParam(endIndex + "", "end_location", 10000);

                        AsyncHttpClient client = new AsyncHttpClient();
                        // Authorization prefers the logged-in member's token and falls back to the
                        // one stored in Preferences; when both are empty the header is left out.
                        // loadExhibitions and loadProducts make the same choice.
                        if (app.getMemberInfo().getAuth().length() > 0) {
                            client.addHeader("Authorization", app.getMemberInfo().getAuth());
                        } else {
                            if (prefs.getAuth().length() > 0) {
                                client.addHeader("Authorization", prefs.getAuth());
                            }
                        }

                        // The report response is only logged and failures are ignored; nothing on
                        // screen depends on this call.
                        client.get("https://www.shop.example/v3/product/display", signedParams.getParams(), new JsonHttpResponseHandler() {
                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                super.onFailure(statusCode, headers, throwable, errorResponse);
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                super.onSuccess(statusCode, headers, response);
                                AppUtils.logUrl(response.toString());
                            }
                        });
                    }

                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Once the first visible position reaches 2 the pinned bar in sectionLayout is
                // shown, and it is hidden again when the list scrolls back above that point.
                if (firstVisibleItem >= 2) {
                    sectionLayout.setVisibility(View.VISIBLE);
                } else {
                    sectionLayout.setVisibility(View.GONE);
                }
            }
        });

        // Both header rows are added before updateGoodsAdapter sets the adapter, the order older
        // ListView versions require. This one is added first, so the category bar row sits between
        // it and the goods.
        headerLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.activity_quan_head, null);
        goodsListView.getRefreshableView().addHeaderView(headerLayout);

        headerButton1 = (LinearLayout) headerLayout.findViewById(R.id.quan_button_1);
        headerImage1 = (ImageView) headerLayout.findViewById(R.id.quan_image_1);
        headerText1 = (TextView) headerLayout.findViewById(R.id.quan_text_1);
        headerButton2 = (LinearLayout) headerLayout.findViewById(R.id.quan_button_2);
        headerImage2 = (ImageView) headerLayout.findViewById(R.id.quan_image_2);
        headerText2 = (TextView) headerLayout.findViewById(R.id.quan_text_2);
        headerButton3 = (LinearLayout) headerLayout.findViewById(R.id.quan_button_3);
        headerImage3 = (ImageView) headerLayout.findViewById(R.id.quan_image_3);
        headerText3 = (TextView) headerLayout.findViewById(R.id.quan_text_3);
        headerButton4 = (LinearLayout) headerLayout.findViewById(R.id.quan_button_4);
        headerImage4 = (ImageView) headerLayout.findViewById(R.id.quan_image_4);
        headerText4 = (TextView) headerLayout.findViewById(R.id.quan_text_4);
        headerButton5 = (LinearLayout) headerLayout.findViewById(R.id.quan_button_5);
        headerImage5 = (ImageView) headerLayout.findViewById(R.id.quan_image_5);
        headerText5 = (TextView) headerLayout.findViewById(R.id.quan_text_5);
        headerButton6 = (LinearLayout) headerLayout.findViewById(R.id.quan_button_6);
        headerImage6 = (ImageView) headerLayout.findViewById(R.id.quan_image_6);
        headerText6 = (TextView) headerLayout.findViewById(R.id.quan_text_6);
        headerButton7 = (LinearLayout) headerLayout.findViewById(R.id.quan_button_7);
        headerImage7 = (ImageView) headerLayout.findViewById(R.id.quan_image_7);
        headerText7 = (TextView) headerLayout.findViewById(R.id.quan_text_7);
        headerButton8 = (LinearLayout) headerLayout.findViewById(R.id.quan_button_8);
        headerImage8 = (ImageView) headerLayout.findViewById(R.id.quan_image_8);
        headerText8 = (TextView) headerLayout.findViewById(R.id.quan_text_8);
        guideButton = (ImageView) headerLayout.findViewById(R.id.quan_guide_button);
        guideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, QuanGuideActivity.class);
                startActivity(intent);
            }
        });

        // Must exist before refreshQuanHeader, which clears it, runs at the end of this method.
        quanList = new ArrayList<ArticleInfo>();

        // initSectionViews looks views up inside this layout, so it has to be inflated first.
        topSectionLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.fragment_quan_section, null);
        initSectionViews();
        // Added only after initSectionViews, so that method's activity-level findViewById calls
        // cannot reach this copy's views.
        goodsListView.getRefreshableView().addHeaderView(topSectionLayout);

        // Binds the still-empty goodsList; loadGoodsCache fills it from the stored JSON right
        // after.
        updateGoodsAdapter();

        // Cached header entries and goods are shown at once, then loadExhibitions fetches fresh
        // data and chains into loadProducts(1).
        refreshQuanHeader();
        loadGoodsCache();
        loadExhibitions(1);
    }

    private void updateGoodsAdapter() {
        // The adapter is built once around goodsList and later calls only notify it. This works
        // because loadGoodsCache refills that same list instance.
        if (goodsAdapter == null) {
            goodsAdapter = new GoodsAdapter(goodsList);
            goodsListView.setAdapter(goodsAdapter);
        } else {
            goodsAdapter.notifyDataSetChanged();
        }

        // Set again on every call, replacing the previous listener. Pull-down refetches
        // exhibitions and then the first product page (mode 2); pull-up appends the next page
        // (mode 3).
        goodsListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                loadExhibitions(2);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadProducts(3);
            }

        });
    }

    public void initSectionViews() {
        // Restores the category saved after the last successful product load, so both bars start
        // with it highlighted.
        category = prefs.getQuanCategory();

        // These lookups go through topSectionLayout, the bar inside the list header, despite the
        // section... field names.
        sectionScrollView = (ObservableScrollView) topSectionLayout.findViewById(R.id.quan_section_scrollview);

        sectionAllTextView = (TextView) topSectionLayout.findViewById(R.id.quan_section_quanbu_textview);
        // Each entry sets category to its bar index, highlights it in both bars and reloads page 1
        // with mode 1, which replaces the list. Both bars use the same mapping from 0 for the
        // first entry to 10 for the last.
        sectionAllTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                category = 0;
                updateCategoryColors();

                // loadProducts dismisses this dialog on both success and failure.
                ProgressDialog2.show(context).show();
                loadProducts(1);
            }
        });

        sectionWomenTextView = (TextView) topSectionLayout.findViewById(R.id.quan_section_nvzhuang_textview);
        sectionWomenTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                category = 1;
                updateCategoryColors();

                ProgressDialog2.show(context).show();
                loadProducts(1);
            }
        });

        sectionMenTextView = (TextView) topSectionLayout.findViewById(R.id.quan_section_nanzhuang_textview);
        sectionMenTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                category = 2;
                updateCategoryColors();

                ProgressDialog2.show(context).show();
                loadProducts(1);
            }
        });

        sectionUnderwearTextView = (TextView) topSectionLayout.findViewById(R.id.quan_section_neiyi_textview);
        sectionUnderwearTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                category = 3;
                updateCategoryColors();

                ProgressDialog2.show(context).show();
                loadProducts(1);
            }
        });

        sectionBeautyTextView = (TextView) topSectionLayout.findViewById(R.id.quan_section_meizhuang_textview);
        sectionBeautyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                category = 4;
                updateCategoryColors();

                ProgressDialog2.show(context).show();
                loadProducts(1);
            }
        });

        sectionHomeTextView = (TextView) topSectionLayout.findViewById(R.id.quan_section_jujia_textview);
        sectionHomeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                category = 5;
                updateCategoryColors();

                ProgressDialog2.show(context).show();
                loadProducts(1);
            }
        });

        sectionBabyTextView = (TextView) topSectionLayout.findViewById(R.id.quan_section_muying_textview);
        sectionBabyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                category = 6;
                updateCategoryColors();

                ProgressDialog2.show(context).show();
                loadProducts(1);
            }
        });

        sectionFoodTextView = (TextView) topSectionLayout.findViewById(R.id.quan_section_shipin_textview);
        sectionFoodTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                category = 7;
                updateCategoryColors();

                ProgressDialog2.show(context).show();
                loadProducts(1);
            }
        });

        sectionBagsTextView = (TextView) topSectionLayout.findViewById(R.id.quan_section_xiebaopeishi_textview);
        sectionBagsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                category = 8;
                updateCategoryColors();

                ProgressDialog2.show(context).show();
                loadProducts(1);
            }
        });

        sectionDigitalTextView = (TextView) topSectionLayout.findViewById(R.id.quan_section_shumadianqi_textview);
        sectionDigitalTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                category = 9;
                updateCategoryColors();

                ProgressDialog2.show(context).show();
                loadProducts(1);
            }
        });

        sectionMiscTextView = (TextView) topSectionLayout.findViewById(R.id.quan_section_wentihuwai_textview);
        sectionMiscTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                category = 10;
                updateCategoryColors();

                ProgressDialog2.show(context).show();
                loadProducts(1);
            }
        });

        // Runs before topSectionLayout is added to the list, so the activity's findViewById
        // reaches only the bar in the activity layout, not the header copy.
        topSectionScrollView = (ObservableScrollView) findViewById(R.id.quan_section_scrollview);

        topSectionAllTextView = (TextView) findViewById(R.id.quan_section_quanbu_textview);
        topSectionAllTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                category = 0;
                updateCategoryColors();

                ProgressDialog2.show(context).show();
                loadProducts(1);
            }
        });

        topSectionWomenTextView = (TextView) findViewById(R.id.quan_section_nvzhuang_textview);
        topSectionWomenTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                category = 1;
                updateCategoryColors();

                ProgressDialog2.show(context).show();
                loadProducts(1);
            }
        });

        topSectionMenTextView = (TextView) findViewById(R.id.quan_section_nanzhuang_textview);
        topSectionMenTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                category = 2;
                updateCategoryColors();

                ProgressDialog2.show(context).show();
                loadProducts(1);
            }
        });

        topSectionUnderwearTextView = (TextView) findViewById(R.id.quan_section_neiyi_textview);
        topSectionUnderwearTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                category = 3;
                updateCategoryColors();

                ProgressDialog2.show(context).show();
                loadProducts(1);
            }
        });

        topSectionBeautyTextView = (TextView) findViewById(R.id.quan_section_meizhuang_textview);
        topSectionBeautyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                category = 4;
                updateCategoryColors();

                ProgressDialog2.show(context).show();
                loadProducts(1);
            }
        });

        topSectionHomeTextView = (TextView) findViewById(R.id.quan_section_jujia_textview);
        topSectionHomeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                category = 5;
                updateCategoryColors();

                ProgressDialog2.show(context).show();
                loadProducts(1);
            }
        });

        topSectionBabyTextView = (TextView) findViewById(R.id.quan_section_muying_textview);
        topSectionBabyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                category = 6;
                updateCategoryColors();

                ProgressDialog2.show(context).show();
                loadProducts(1);
            }
        });

        topSectionFoodTextView = (TextView) findViewById(R.id.quan_section_shipin_textview);
        topSectionFoodTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                category = 7;
                updateCategoryColors();

                ProgressDialog2.show(context).show();
                loadProducts(1);
            }
        });

        topSectionBagsTextView = (TextView) findViewById(R.id.quan_section_xiebaopeishi_textview);
        topSectionBagsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                category = 8;
                updateCategoryColors();

                ProgressDialog2.show(context).show();
                loadProducts(1);
            }
        });

        topSectionDigitalTextView = (TextView) findViewById(R.id.quan_section_shumadianqi_textview);
        topSectionDigitalTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                category = 9;
                updateCategoryColors();

                ProgressDialog2.show(context).show();
                loadProducts(1);
            }
        });

        topSectionMiscTextView = (TextView) findViewById(R.id.quan_section_wentihuwai_textview);
        topSectionMiscTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                category = 10;
                updateCategoryColors();

                ProgressDialog2.show(context).show();
                loadProducts(1);
            }
        });


        // Each bar copies the other's horizontal offset, with y held at 0, so whichever bar the
        // user scrolls, the other shows the same entries when it becomes visible.
        sectionScrollView.setScrollViewListener(new ScrollViewListener() {
            @Override
            public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
                topSectionScrollView.scrollTo(sectionScrollView.getScrollX(), 0);
            }
        });

        topSectionScrollView.setScrollViewListener(new ScrollViewListener() {
            @Override
            public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
                sectionScrollView.scrollTo(topSectionScrollView.getScrollX(), 0);
            }
        });

        // Applies the restored highlight once all 22 entry views are assigned.
        updateCategoryColors();
    }

    public void loadExhibitions(final int mode) {
        // A single page with a page size of 999 is requested, so all exhibitions come back in one
        // call.
        SignedParams signedParams = new SignedParams();
        signedParams.addParam("1", "type", 0);
        signedParams.addParam("1", "page", 0);
        signedParams.addParam("999", "page_size", 10000);

        AsyncHttpClient client = new AsyncHttpClient();
        if (app.getMemberInfo().getAuth().length() > 0) {
            client.addHeader("Authorization", app.getMemberInfo().getAuth());
        } else {
            if (prefs.getAuth().length() > 0) {
                client.addHeader("Authorization", prefs.getAuth());
            }
        }

        // mode is only passed through. loadProducts runs after both success and failure, so the
        // product list is always reloaded.
        client.get("https://www.shop.example/v3/exhibition/list", signedParams.getParams(), new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                loadProducts(mode);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // The String-body failure, raised when the error body is not JSON, is routed to
                // the JSON overload so it also continues to loadProducts.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                AppUtils.logUrl(response.toString());
                // Cleared on every successful response, whatever errno says.
                prefs.setAdBanner("");

                // Only errno 0 replaces the stored exhibition data. Otherwise, or when result or
                // data is missing or not valid JSON, the earlier stored data stays and
                // refreshQuanHeader shows it again.
                if (response.optInt("errno") == 0) {
                    try {
                        JSONObject resultObj = new JSONObject(response.optString("result"));
                        // Parsed only so that data which is not an array is not stored.
                        JSONArray jsonArray = new JSONArray(resultObj.getString("data"));
                        prefs.setTaobao(resultObj.getString("data"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Runs even when errno is not 0 or parsing failed, redrawing the header from
                // whatever is stored.
                refreshQuanHeader();

                // Continues with the same mode, so a pull-down ends only when the product request
                // completes and calls onRefreshComplete.
                loadProducts(mode);
            }
        });
    }

    public void updateCategoryColors() {
        // All 22 entries are reset to dark gray first so the previous highlight never lingers; the
        // switch then colors the matching pair in both bars. A category outside 0 to 10 leaves
        // every entry gray.
        sectionAllTextView.setTextColor(ContextCompat.getColor(context, R.color.colorDarkGray));
        sectionWomenTextView.setTextColor(ContextCompat.getColor(context, R.color.colorDarkGray));
        sectionMenTextView.setTextColor(ContextCompat.getColor(context, R.color.colorDarkGray));
        sectionUnderwearTextView.setTextColor(ContextCompat.getColor(context, R.color.colorDarkGray));
        sectionBeautyTextView.setTextColor(ContextCompat.getColor(context, R.color.colorDarkGray));
        sectionHomeTextView.setTextColor(ContextCompat.getColor(context, R.color.colorDarkGray));
        sectionBabyTextView.setTextColor(ContextCompat.getColor(context, R.color.colorDarkGray));
        sectionFoodTextView.setTextColor(ContextCompat.getColor(context, R.color.colorDarkGray));
        sectionBagsTextView.setTextColor(ContextCompat.getColor(context, R.color.colorDarkGray));
        sectionDigitalTextView.setTextColor(ContextCompat.getColor(context, R.color.colorDarkGray));
        sectionMiscTextView.setTextColor(ContextCompat.getColor(context, R.color.colorDarkGray));

        topSectionAllTextView.setTextColor(ContextCompat.getColor(context, R.color.colorDarkGray));
        topSectionWomenTextView.setTextColor(ContextCompat.getColor(context, R.color.colorDarkGray));
        topSectionMenTextView.setTextColor(ContextCompat.getColor(context, R.color.colorDarkGray));
        topSectionUnderwearTextView.setTextColor(ContextCompat.getColor(context, R.color.colorDarkGray));
        topSectionBeautyTextView.setTextColor(ContextCompat.getColor(context, R.color.colorDarkGray));
        topSectionHomeTextView.setTextColor(ContextCompat.getColor(context, R.color.colorDarkGray));
        topSectionBabyTextView.setTextColor(ContextCompat.getColor(context, R.color.colorDarkGray));
        topSectionFoodTextView.setTextColor(ContextCompat.getColor(context, R.color.colorDarkGray));
        topSectionBagsTextView.setTextColor(ContextCompat.getColor(context, R.color.colorDarkGray));
        topSectionDigitalTextView.setTextColor(ContextCompat.getColor(context, R.color.colorDarkGray));
        topSectionMiscTextView.setTextColor(ContextCompat.getColor(context, R.color.colorDarkGray));

        switch (category) {
            case 0:
                sectionAllTextView.setTextColor(ContextCompat.getColor(context, R.color.colorQuanRight));
                topSectionAllTextView.setTextColor(ContextCompat.getColor(context, R.color.colorQuanRight));
                break;
            case 1:
                sectionWomenTextView.setTextColor(ContextCompat.getColor(context, R.color.colorQuanRight));
                topSectionWomenTextView.setTextColor(ContextCompat.getColor(context, R.color.colorQuanRight));
                break;
            case 2:
                sectionMenTextView.setTextColor(ContextCompat.getColor(context, R.color.colorQuanRight));
                topSectionMenTextView.setTextColor(ContextCompat.getColor(context, R.color.colorQuanRight));
                break;
            case 3:
                sectionUnderwearTextView.setTextColor(ContextCompat.getColor(context, R.color.colorQuanRight));
                topSectionUnderwearTextView.setTextColor(ContextCompat.getColor(context, R.color.colorQuanRight));
                break;
            case 4:
                sectionBeautyTextView.setTextColor(ContextCompat.getColor(context, R.color.colorQuanRight));
                topSectionBeautyTextView.setTextColor(ContextCompat.getColor(context, R.color.colorQuanRight));
                break;
            case 5:
                sectionHomeTextView.setTextColor(ContextCompat.getColor(context, R.color.colorQuanRight));
                topSectionHomeTextView.setTextColor(ContextCompat.getColor(context, R.color.colorQuanRight));
                break;
            case 6:
                sectionBabyTextView.setTextColor(ContextCompat.getColor(context, R.color.colorQuanRight));
                topSectionBabyTextView.setTextColor(ContextCompat.getColor(context, R.color.colorQuanRight));
                break;
            case 7:
                sectionFoodTextView.setTextColor(ContextCompat.getColor(context, R.color.colorQuanRight));
                topSectionFoodTextView.setTextColor(ContextCompat.getColor(context, R.color.colorQuanRight));
                break;
            case 8:
                sectionBagsTextView.setTextColor(ContextCompat.getColor(context, R.color.colorQuanRight));
                topSectionBagsTextView.setTextColor(ContextCompat.getColor(context, R.color.colorQuanRight));
                break;
            case 9:
                sectionDigitalTextView.setTextColor(ContextCompat.getColor(context, R.color.colorQuanRight));
                topSectionDigitalTextView.setTextColor(ContextCompat.getColor(context, R.color.colorQuanRight));
                break;
            case 10:
                sectionMiscTextView.setTextColor(ContextCompat.getColor(context, R.color.colorQuanRight));
                topSectionMiscTextView.setTextColor(ContextCompat.getColor(context, R.color.colorQuanRight));
                break;
            default:
                break;
        }
    }

    public void loadProducts(final int mode) {
        // Modes 1 and 2 always fetch page 1. Mode 3 derives the next page from the goods already
        // loaded at 20 per page, so 40 goods give page 3 and an empty list gives page 1.
        int page = 1;
        if (mode == 3) {
            page = goodsList.size() / 20 + 1;
        }

        // Captured as final so the response callback can compare it with total_pages.
        final int currentPage = page;

        SignedParams signedParams = new SignedParams();
        signedParams.addParam("2", "position", 0);
        signedParams.addParam("0", "type", 0);
        signedParams.addParam(category + "", "category", 0);
        signedParams.addParam(page + "", "page", 0);
        signedParams.addParam("20", "page_size", 10000);

        AsyncHttpClient client = new AsyncHttpClient();
        if (app.getMemberInfo().getAuth().length() > 0) {
            client.addHeader("Authorization", app.getMemberInfo().getAuth());
        } else {
            if (prefs.getAuth().length() > 0) {
                client.addHeader("Authorization", prefs.getAuth());
            }
        }

        client.get("https://www.shop.example/v3/product/products", signedParams.getParams(), new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                // On failure only the spinner and pull indicator are cleared; the list and its
                // cached copy stay as they were.
                ProgressDialog2.dismissProgress();
                goodsListView.onRefreshComplete();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                ProgressDialog2.dismissProgress();
                // Cleared before parsing, so the spinner and pull indicator go away even when the
                // body is unusable.
                goodsListView.onRefreshComplete();

                AppUtils.logUrl(response.toString());

                // An errno other than 0 leaves the stored goods and the pull mode untouched.
                if (response.optInt("errno") == 0) {
                    try {
                        JSONObject resultObj = new JSONObject(response.optString("result"));
                        JSONArray jsonArray = new JSONArray(resultObj.getString("data"));
                        // Modes 1 and 2 start a fresh array, which drops earlier pages. Mode 3
                        // appends to goodsJson, which the last loadGoodsCache filled with every
                        // page shown so far.
                        if (mode == 1 || mode == 2) {
                            goodsJson = new JSONArray();
                        }

                        for (int i = 0; i < jsonArray.length(); i++) {
                            goodsJson.put(jsonArray.get(i));
                        }
                        prefs.setQuanGoods(goodsJson.toString());
                        // Storing the category next to the goods lets initSectionViews restore the
                        // bar highlight that matches the cached list on the next start.
                        prefs.setQuanCategory(category);

                        // BOTH is set before meta is parsed, so when meta is missing or not JSON
                        // the exception leaves both pull directions enabled.
                        goodsListView.setMode(PullToRefreshBase.Mode.BOTH);

                        JSONObject metaObj = new JSONObject(resultObj.optString("meta"));
                        int totalPages = metaObj.optInt("total_pages");
                        // Once the requested page reaches total_pages, pull-up is turned off: page
                        // 3 of 3 leaves only pull-down, while page 2 of 3 keeps both. A meta
                        // object without total_pages reads as 0 and also disables pull-up.
                        if (currentPage >= totalPages) {
                            goodsListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        } else {
                            goodsListView.setMode(PullToRefreshBase.Mode.BOTH);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The list is always rebuilt from the stored cache, never from this response
                // directly; after a non-zero errno it just redraws the existing goods.
                loadGoodsCache();
            }
        });
    }

    public void backOnClick(View v) {
        finish();
    }

    public void refreshQuanHeader() {
        quanList.clear();

        // Reads the exhibition JSON stored by loadExhibitions and parses each element into an
        // ArticleInfo. A parse error stops the loop but keeps the entries already added.
        if (prefs.getTaobao().length() > 0) {
            try {
                JSONArray jsonArray = new JSONArray(prefs.getTaobao());
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = new JSONObject(jsonArray.getString(i));
                    ArticleInfo articleInfo = new ArticleInfo();
                    articleInfo.parseJson(jsonObject);
                    quanList.add(articleInfo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The eight slots are filled only when at least eight entries exist; with fewer, the
        // header keeps whatever text, images and click targets it had before. The list is reversed
        // first, so with ten entries button 1 gets the last stored entry and button 8 the third.
        if (quanList.size() >= 8) {
            Collections.reverse(quanList);

            final ArticleInfo articleInfo1 = quanList.get(0);
            // Each button opens WebActivity with its entry's url and title. The entry is captured
            // in a final local, so a click uses the entry bound at this refresh.
            headerButton1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, WebActivity.class);
                    intent.putExtra("url", articleInfo1.getUrl());
                    intent.putExtra("title", articleInfo1.getTitle());
                    startActivity(intent);
                }
            });
            // ImageLoader loads the entry's thumb into the slot image, while the title is set as
            // text directly.
            ImageLoader.getInstance().displayImage(articleInfo1.getThumb(), headerImage1);
            headerText1.setText(articleInfo1.getTitle());

            final ArticleInfo articleInfo2 = quanList.get(1);
            headerButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, WebActivity.class);
                    intent.putExtra("url", articleInfo2.getUrl());
                    intent.putExtra("title", articleInfo2.getTitle());
                    startActivity(intent);
                }
            });
            ImageLoader.getInstance().displayImage(articleInfo2.getThumb(), headerImage2);
            headerText2.setText(articleInfo2.getTitle());

            final ArticleInfo articleInfo3 = quanList.get(2);
            headerButton3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, WebActivity.class);
                    intent.putExtra("url", articleInfo3.getUrl());
                    intent.putExtra("title", articleInfo3.getTitle());
                    startActivity(intent);
                }
            });
            ImageLoader.getInstance().displayImage(articleInfo3.getThumb(), headerImage3);
            headerText3.setText(articleInfo3.getTitle());

            final ArticleInfo articleInfo4 = quanList.get(3);
            headerButton4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, WebActivity.class);
                    intent.putExtra("url", articleInfo4.getUrl());
                    intent.putExtra("title", articleInfo4.getTitle());
                    startActivity(intent);
                }
            });
            ImageLoader.getInstance().displayImage(articleInfo4.getThumb(), headerImage4);
            headerText4.setText(articleInfo4.getTitle());

            final ArticleInfo articleInfo5 = quanList.get(4);
            // The fifth slot takes only its image and title from its entry. Tapping it opens
            // QuanNineActivity and passes none of the entry's data.
            headerButton5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, QuanNineActivity.class);
                    startActivity(intent);
                }
            });
            ImageLoader.getInstance().displayImage(articleInfo5.getThumb(), headerImage5);
            headerText5.setText(articleInfo5.getTitle());

            final ArticleInfo articleInfo6 = quanList.get(5);
            headerButton6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, WebActivity.class);
                    intent.putExtra("url", articleInfo6.getUrl());
                    intent.putExtra("title", articleInfo6.getTitle());
                    startActivity(intent);
                }
            });
            ImageLoader.getInstance().displayImage(articleInfo6.getThumb(), headerImage6);
            headerText6.setText(articleInfo6.getTitle());

            final ArticleInfo articleInfo7 = quanList.get(6);
            headerButton7.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, WebActivity.class);
                    intent.putExtra("url", articleInfo7.getUrl());
                    intent.putExtra("title", articleInfo7.getTitle());
                    startActivity(intent);
                }
            });
            ImageLoader.getInstance().displayImage(articleInfo7.getThumb(), headerImage7);
            headerText7.setText(articleInfo7.getTitle());

            final ArticleInfo articleInfo8 = quanList.get(7);
            headerButton8.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, WebActivity.class);
                    intent.putExtra("url", articleInfo8.getUrl());
                    intent.putExtra("title", articleInfo8.getTitle());
                    startActivity(intent);
                }
            });
            ImageLoader.getInstance().displayImage(articleInfo8.getThumb(), headerImage8);
            headerText8.setText(articleInfo8.getTitle());
        }
    }

    public void loadGoodsCache() {
        // goodsList and goodsJson are both rebuilt from the stored string, which keeps them in
        // step; an empty cache leaves both empty.
        goodsList.clear();
        goodsJson = new JSONArray();

        if (prefs.getQuanGoods().length() > 0) {
            try {
                // Each element is read back as a string and parsed into a JSONObject that feeds
                // both a GoodsInfo and goodsJson.
                JSONArray jsonArray = new JSONArray(prefs.getQuanGoods());
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = new JSONObject(jsonArray.getString(i));
                    GoodsInfo goodsInfo = new GoodsInfo();
                    goodsInfo.parseJson(jsonObject);

                    // Goods whose fprice is empty or zero get a remark built from price minus
                    // qprice. For price 29.90 and qprice 19.90 the difference 10.00 becomes "10"
                    // through stripTrailingZeros and toPlainString. The length check runs first,
                    // so an empty fprice never reaches Float.valueOf.
                    if (goodsInfo.getFprice().length() == 0 || Float.valueOf(goodsInfo.getFprice()) == 0) {
                        try {
                            String discount = new BigDecimal(goodsInfo.getPrice()).subtract(new BigDecimal(goodsInfo.getQprice())).stripTrailingZeros().toPlainString();
                            goodsInfo.setRemark("领券减" + discount + "元");
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    goodsList.add(goodsInfo);
                    goodsJson.put(jsonObject);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Binds or notifies the adapter and re-registers the refresh listener.
        updateGoodsAdapter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before initViews, whose findViewById calls search this layout. context is set
        // before initViews for the same reason: listeners, Preferences and inflation all use it.
        setContentView(R.layout.activity_quan);

        context = this;
        initViews();
    }

    /**
     * Binds goods rows by position from the list it was given, which is the activity's goodsList;
     * pull-to-refresh and header rows are handled by the ListView, not here.
     */
    private class GoodsAdapter extends BaseAdapter {
        private List<GoodsInfo> goodsList;

        private GoodsAdapter(List<GoodsInfo> goodsList) {
            // Keeps the reference passed in, so later changes to goodsList show up after
            // notifyDataSetChanged; a null argument gets an empty list of its own.
            this.goodsList = goodsList == null ? new ArrayList<GoodsInfo>() : goodsList;
        }

        /**
         * Holds a row's child views in the row's tag so that recycled rows skip the findViewById
         * calls.
         */
        private class GoodsViewHolder {
            public ImageView thumbView;
            public TextView titleView;
            public TextView priceView;
            public TextView qnameView;
            public TextView typeView;
            public TextView qpriceView;
            public ImageView channelView;
            public FrameLayout quanLayout;
            public TextView fanliView;
        }

        // Tries a resized thumbnail first, shrinking the size on failure until the original image is used.
        private void loadThumbnail(final String url, int thumbSize, final ImageView imageView) {
            // Rounds the size up to a multiple of 10: 315 becomes 320 and asks for the suffix
            // _320x320.jpg_.webp, while 320 stays 320.
            final int roundedSize = ((thumbSize + 9) / 10) * 10;
            String fullUrl = url + "_" + roundedSize + "x" + roundedSize + ".jpg_.webp";

            ImageLoader.getInstance().displayImage(fullUrl, imageView, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // On failure the limit is half the screen width less a 10dp margin, capped at
                    // 500 px. On a 1080 px screen at density 3 that is (1080 - 30) / 2 = 525, so
                    // the limit stays 500.
                    int maxWidth = 500;
                    int margin = (int) (getResources().getDisplayMetrics().density * 10);
                    int expectedWidth = (getResources().getDisplayMetrics().widthPixels - margin) / 2;
                    if (expectedWidth <= maxWidth) {
                        maxWidth = expectedWidth;
                    }

                    // A size at least 40 below the limit falls back to the plain url; larger sizes
                    // retry 10 smaller. At density 4 on a 1440 px screen the limit is 500 and the
                    // start size 480, so 480, 470 and 460 are tried, and once 460 fails the plain
                    // url is loaded.
                    if (roundedSize <= maxWidth - 40) {
                        ImageLoader.getInstance().displayImage(url, imageView);
                    } else {
                        loadThumbnail(url, roundedSize - 10, imageView);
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
         * Indexes the adapter's own list reference, so positions match goodsList indices.
         */
        public GoodsInfo getGoodsInfo(int index) {
            return goodsList.get(index);
        }

        @Override
        public int getCount() {
            return goodsList.size();
        }

        @Override
        public Object getItem(int position) {
            return getGoodsInfo(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the item id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            GoodsViewHolder goodsViewHolder;
            // A row is inflated and its holder filled only when no recycled view is supplied;
            // otherwise the holder saved in the tag is reused.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.listview_goods_item, null);

                goodsViewHolder = new GoodsViewHolder();
                goodsViewHolder.thumbView = (ImageView) convertView.findViewById(R.id.goods_item_thumb_imageview);
                goodsViewHolder.titleView = (TextView) convertView.findViewById(R.id.goods_item_title_textview);
                goodsViewHolder.priceView = (TextView) convertView.findViewById(R.id.goods_item_price_textview);
                goodsViewHolder.qnameView = (TextView) convertView.findViewById(R.id.goods_item_qname_textview);
                goodsViewHolder.typeView = (TextView) convertView.findViewById(R.id.goods_item_type_textview);
                goodsViewHolder.qpriceView = (TextView) convertView.findViewById(R.id.goods_item_qprice_textview);
                goodsViewHolder.channelView = (ImageView) convertView.findViewById(R.id.goods_item_channel_imageview);
                goodsViewHolder.quanLayout = (FrameLayout) convertView.findViewById(R.id.goods_item_quan_layout);
                goodsViewHolder.fanliView = (TextView) convertView.findViewById(R.id.goods_item_fanli_textview);
            } else {
                goodsViewHolder = (GoodsViewHolder) convertView.getTag();
            }

            // Set on every bind; for a recycled row this stores the same holder again.
            convertView.setTag(goodsViewHolder);
            convertView.setClickable(true);
            // A fresh listener is set on each bind so that a recycled row opens the item at its
            // current position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An item whose regimentation is "2" sends a user with member id 0 to
                    // LoginActivity. Otherwise GoodsInfoActivity gets the item plus position 2,
                    // the row index and the current category.
                    if (getGoodsInfo(position).getRegimentation().equals("2") && app.getMemberInfo().getId() == 0) {
                        Intent intent = new Intent(context, LoginActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(context, GoodsInfoActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("goodsInfo", getGoodsInfo(position));
                        bundle.putInt("position", 2);
                        bundle.putInt("location", position);
                        bundle.putInt("category", category);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
            });

            // Thumbnails are requested at 120 dp capped at 500 px: density 3 gives 360, and
            // density 5 gives 600, which is capped to 500.
            int thumbSize = (int) (getResources().getDisplayMetrics().density * 120);
            int maxWidth = 500;
            if (thumbSize > maxWidth) {
                thumbSize = maxWidth;
            }

            // Each bind starts a fresh load into this row's image view, and any fallback in
            // loadThumbnail targets that same view.
            loadThumbnail(getGoodsInfo(position).getThumb(), thumbSize, goodsViewHolder.thumbView);

            goodsViewHolder.titleView.setText(getGoodsInfo(position).getTitle());
            goodsViewHolder.priceView.setText("￥" + getGoodsInfo(position).getPrice());
            // A positive fprice shows that price in qpriceView and shows fanliView in place of the
            // coupon layout. Otherwise qprice and the remark built in loadGoodsCache are shown
            // with the coupon layout. Each branch sets every view it touches, so recycled rows
            // keep nothing from their previous item.
            if (getGoodsInfo(position).getFprice().length() > 0 && Float.valueOf(getGoodsInfo(position).getFprice()) > 0) {
                goodsViewHolder.typeView.setText("返利");
                goodsViewHolder.qpriceView.setText("￥" + getGoodsInfo(position).getFprice());
                goodsViewHolder.qnameView.setText("");
                goodsViewHolder.quanLayout.setVisibility(View.GONE);
                goodsViewHolder.fanliView.setVisibility(View.VISIBLE);
            } else {
                goodsViewHolder.typeView.setText("券后价");
                goodsViewHolder.qpriceView.setText("￥" + getGoodsInfo(position).getQprice());
                goodsViewHolder.qnameView.setText(getGoodsInfo(position).getRemark());
                goodsViewHolder.quanLayout.setVisibility(View.VISIBLE);
                goodsViewHolder.fanliView.setVisibility(View.GONE);
            }

            // Channels 1 to 3 get their own icon. Any other value clears the image so a recycled
            // row does not keep the previous item's icon.
            switch (getGoodsInfo(position).getChannel()) {
                case 1:
                    goodsViewHolder.channelView.setImageResource(R.drawable.tb_icon);
                    break;
                case 2:
                    goodsViewHolder.channelView.setImageResource(R.drawable.tmall_icon);
                    break;
                case 3:
                    goodsViewHolder.channelView.setImageResource(R.drawable.jd_icon);
                    break;
                default:
                    goodsViewHolder.channelView.setImageDrawable(null);
                    break;
            }

            return convertView;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the analytics page that onResume starts; both calls must use the same page name.
        MobclickAgent.onPageEnd("领券界面");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the analytics page that onPause ends, under the same name.
        MobclickAgent.onPageStart("领券界面");
    }
}
