/*
 * Shows a pull-to-refresh grid of goods under three header rows: a promo banner, a row of three ad
 * images and a strip of eleven category tabs. A second copy of the tab strip sits in the
 * fragment's own layout and appears once the grid scrolls down. Content is cache-first: banners,
 * ads and goods are each stored as a JSON string in Preferences, and the refresh methods rebuild
 * the in-memory lists from that cache, so saved data shows before any request returns. Network
 * loads run as a chain, loadBanners then loadAds then loadProducts, and each passes the same mode
 * on when its response arrives or its request fails; pull-down restarts the chain, while pull-up
 * or a tab click calls loadProducts alone. The selected category is shared by the tabs, the
 * product requests, the visibility report and the detail-screen extras, and it is saved with the
 * goods so the highlighted tab matches the cached list.
 */
package com.bellerio.fangsgou.Fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.HeaderGridView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.bellerio.banner.BannerAdapter;
import com.bellerio.banner.HRBanner;
import com.bellerio.fangsgou.Activity.Login.LoginActivity;
import com.bellerio.fangsgou.Activity.Main.ActivityActivity;
import com.bellerio.fangsgou.Activity.Main.GoodsInfoActivity;
import com.bellerio.fangsgou.Activity.Main.SearchActivity;
import com.bellerio.fangsgou.Activity.Main.WebActivity;
import com.bellerio.fangsgou.Application.FangsgouApplication;
import com.bellerio.fangsgou.Common.HR.ProgressDialog2;
import com.bellerio.fangsgou.Common.request.SignedParams;
import com.bellerio.fangsgou.Common.util.AppUtils;
import com.bellerio.fangsgou.Common.util.Preferences;
import com.bellerio.fangsgou.Model.BannerInfo;
import com.bellerio.fangsgou.Model.GoodsInfo;
import com.bellerio.fangsgou.Model.PromoInfo;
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
 * 首页返利的Fragment
 */
public class FanliFragment extends Fragment{

    /**
     * Inflated once and kept for the fragment's whole life; onCreateView returns this same view
     * every time, so the views found from it and the grid's header rows survive view recreation.
     */
    private View rootView;
    /**
     * Set in onActivityCreated before initViews runs; every Intent, inflater and color lookup in
     * this class uses it.
     */
    private Activity activity;

    /**
     * Its pull modes are switched by loadProducts: both directions while more pages remain,
     * pull-down only once the last page has been fetched.
     */
    private PullToRefreshGridView goodsGridView;
    /**
     * First of three header rows added to the grid, in this order: banner, ads, then section tabs.
     */
    private LinearLayout headerView;

    private HRBanner banner;
    /**
     * Filled in place by refreshBanner from the cached banner JSON. The banner click listener
     * indexes it with the position the banner reports.
     */
    private List<PromoInfo> bannerList;
    private LinearLayout adView;
    /**
     * Sized to half the screen width in initViews, like the banner.
     */
    private LinearLayout adLayout;
    private ImageView ad0Image;
    private ImageView ad1Image;
    private ImageView ad2Image;
    /**
     * Rebuilt by refreshAds; only its first three entries are shown, one per ad image view.
     */
    private List<BannerInfo> adList;
    /**
     * Header copy of the category tabs; its TextViews are the section* fields.
     */
    private LinearLayout sectionView;
    /**
     * Floating bar in the fragment's own layout that holds the second copy of the tabs; hidden at
     * start and toggled by the grid's onScroll.
     */
    private LinearLayout sectionLayout;
    /**
     * Array form of the cached goods. refreshGoods rebuilds it from the items it parsed;
     * loadProducts resets it (modes 1 and 2) or appends a page to it (mode 3) before writing it
     * back to Preferences.
     */
    private JSONArray goodsJson;
    /**
     * Also serves as the init flag: it stays null until initViews assigns it, which
     * onActivityCreated checks. GoodsAdapter holds this same list object, so it is cleared and
     * refilled, never reassigned.
     */
    private List<GoodsInfo> goodsList;
    private GoodsAdapter goodsAdapter;

    /**
     * The two tab strips are kept at the same horizontal offset by listeners set in
     * initSectionTabs.
     */
    private HorizontalScrollView sectionScrollView;
    private HorizontalScrollView floatingScrollView;
    /**
     * Header tabs, one per category index 0 to 10 in declaration order.
     */
    TextView sectionAllTab;
    TextView sectionWomenTab;
    TextView sectionMenTab;
    TextView sectionInnerwearTab;
    TextView sectionBeautyTab;
    TextView sectionHomeTab;
    TextView sectionMaternityTab;
    TextView sectionSnacksTab;
    TextView sectionShoesBagsTab;
    TextView sectionDigitalTab;
    TextView sectionMiscTab;
    /**
     * Floating tabs, with the same category index per tab as the header ones, so updateTabColors
     * can highlight a matching pair.
     */
    TextView floatingAllTab;
    TextView floatingWomenTab;
    TextView floatingMenTab;
    TextView floatingInnerwearTab;
    TextView floatingBeautyTab;
    TextView floatingHomeTab;
    TextView floatingMaternityTab;
    TextView floatingSnacksTab;
    TextView floatingShoesBagsTab;
    TextView floatingDigitalTab;
    TextView floatingMiscTab;

    /**
     * Index 0 to 10 of the selected tab, 0 being the all tab. Read from Preferences in
     * initSectionTabs and written back only after a product load whose errno is 0.
     */
    private int category;
    private ImageView searchButton;

    /**
     * app and prefs are assigned at the start of initViews; every request reads both to choose its
     * Authorization header.
     */
    private FangsgouApplication app;
    private Preferences prefs;

    /**
     * Builds the screen once. It fetches the singletons first, because initSectionTabs and every
     * request read them. It then wires search, the grid's scroll listener and the three header
     * rows, shows the cached content, and starts the network chain.
     */
    private void initViews() {
        prefs = Preferences.getInstance(activity);
        app = FangsgouApplication.getInstance();

        searchButton = (ImageView)rootView.findViewById(R.id.fanli_search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, SearchActivity.class);
                startActivity(intent);
            }
        });
        // Hidden until onScroll sees the first visible position reach 3.
        sectionLayout = (LinearLayout)rootView.findViewById(R.id.fanli_section_layout);
        sectionLayout.setVisibility(View.GONE);
        goodsGridView = (PullToRefreshGridView)rootView.findViewById(R.id.fanli_goods_gridview);
        goodsList = new ArrayList<>();

        // 滚动监听，用于控制产品分类的悬浮显示
        goodsGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The visible range is reported once when scrolling stops, not on every frame.
                if (scrollState == SCROLL_STATE_IDLE) { //静止状态
                    // Grid positions minus 6 are used as goodsList indices. Example: first visible
                    // 8 and last 13 give start 2 and end 7; with only 5 goods loaded, end is then
                    // clamped to 4.
                    int start = goodsGridView.getRefreshableView().getFirstVisiblePosition()-6;
                    int end = goodsGridView.getRefreshableView().getLastVisiblePosition()-6;
                    if(start < 0) start = 0;
                    if(end < 0) end = 0;
                    // Nothing is reported when both ends clamp to the same index, as when the last
                    // visible position is below 6 and both become 0.
                    if (end > start) {
                        if(end >= goodsList.size()) end = goodsList.size() - 1;
                        AppUtils.logUrl("start =" + start+ " end ="+ end);
                        final GoodsInfo startGoodsInfo = goodsList.get(start);
                        final GoodsInfo endGoodsInfo = goodsList.get(end);

                        // Reports the visible range for the current category: the page and list
                        // index of the first and of the last visible item.
                        SignedParams requestParams = new SignedParams();
                        requestParams.addParam("3", "position", 0);
                        requestParams.addParam(category + "", "category", 0);
                        requestParams.addParam(startGoodsInfo.getPage() + "", "start_page", 0);
                        requestParams.addParam(start + "", "start_location", 0);
                        requestParams.addParam(endGoodsInfo.getPage() + "", "end_page", 0);
                        requestParams.addParam(end + "", "end_location", 10000);

                        AsyncHttpClient client = new AsyncHttpClient();
                        // Uses the signed-in member's auth value first and the one saved in
                        // Preferences second; with neither, no Authorization header is sent. Every
                        // request in this class makes the same choice.
                        if (app.getMemberInfo().getAuth().length() > 0) {
                            client.addHeader("Authorization", app.getMemberInfo().getAuth());
                        } else if (prefs.getAuth().length() > 0){
                            client.addHeader("Authorization", prefs.getAuth());
                        }
                        // The response is only logged; neither outcome changes any state here.
                        client.get("https://api.shop.example/v3/product/display", requestParams.getParams(), new JsonHttpResponseHandler() {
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
                // Runs on every scroll frame, so the floating tab bar appears as soon as the first
                // visible position is 3 or more and hides again when it drops below 3.
                if(firstVisibleItem >= 3) {
                    sectionLayout.setVisibility(View.VISIBLE);
                } else {
                    sectionLayout.setVisibility(View.GONE);
                }
            }
        });

        // 头部显示Banner
        headerView = (LinearLayout)LayoutInflater.from(activity).inflate(R.layout.fragment_fanli_head, null);
        banner = (HRBanner)headerView.findViewById(R.id.fanli_head_banner);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        ViewGroup.LayoutParams lp = banner.getLayoutParams();
        // The banner is half as tall as the screen is wide: a 1080-pixel-wide screen gives 540.
        lp.height = dm.widthPixels/2;
        banner.setLayoutParams(lp);
        bannerList = new ArrayList<>();
        // Banner接口
        BannerAdapter<PromoInfo> bannerAdapter =
                new BannerAdapter<PromoInfo>(bannerList) {
                    // Binds each PromoInfo's thumb url and title to the banner's image and text
                    // views.
                    @Override
                    public void displayImage(ImageView view, PromoInfo item) {
                        ImageLoader.getInstance().displayImage(item.getThumb(), view);
                    }

                    @Override
                    protected void displayTitle(TextView tv, PromoInfo item) {
                        tv.setText(item.getTitle());
                    }

                };
        // Banner点击
        banner.setOnBannerItemClickListener(new HRBanner.OnBannerItemClickListener() {
            @Override
            public void onItemClick(int position) {
                PromoInfo promoInfo = bannerList.get(position);
                // Same type dispatch as handleAdClick, applied to a PromoInfo: 1 is a web page, 2
                // a topic screen, 3 a product fetched through openGoodsDetail; any other type does
                // nothing.
                if (promoInfo.getType() == 1) { //网页
                    // An empty url or "#" makes the tap do nothing.
                    if ((promoInfo.getUrl().length() != 0) && !promoInfo.getUrl().equals("#")) {
                        Intent intent = new Intent(activity, WebActivity.class);
                        intent.putExtra("url", promoInfo.getUrl());
                        startActivity(intent);
                    }
                } else if (promoInfo.getType()  == 2) { // 专题
                    Intent intent = new Intent(activity, ActivityActivity.class);
                    intent.putExtra("activityId", promoInfo.getActivityId());
                    intent.putExtra("title", promoInfo.getTitle());
                    startActivity(intent);
                } else if (promoInfo.getType()  == 3) { // 产品
                    openGoodsDetail(promoInfo.getProductId(), promoInfo.getRegimentation());
                }
            }
        });
        banner.setBannerAdapter(bannerAdapter);
        // The banner becomes the grid's first header row.
        goodsGridView.getRefreshableView().addHeaderView(headerView);

        // 首页广告
        adView = (LinearLayout)LayoutInflater.from(activity).inflate(R.layout.fragment_fanli_ad, null);
        adLayout = (LinearLayout)adView.findViewById(R.id.fanli_ad_layout);
        lp = adLayout.getLayoutParams();
        // The ad row also takes half the screen width as its height.
        lp.height = dm.widthPixels/2;
        adLayout.setLayoutParams(lp);
        ad0Image = (ImageView)adView.findViewById(R.id.fanli_ad0_imageview);
        ad1Image = (ImageView)adView.findViewById(R.id.fanli_ad1_imageview);
        ad2Image = (ImageView)adView.findViewById(R.id.fanli_ad2_imageview);
        adList = new ArrayList<>();
        // Second header row, right after the banner.
        goodsGridView.getRefreshableView().addHeaderView(adView);

        // 产品分类按钮
        sectionView = (LinearLayout)LayoutInflater.from(activity).inflate(R.layout.fragment_fanli_section, null);
        // Runs while sectionView has no parent yet. The rootView lookups inside initSectionTabs
        // use the same ids as the header tabs, so they cannot land on this header copy.
        initSectionTabs();
        goodsGridView.getRefreshableView().addHeaderView(sectionView);

        // Cache first: the adapter is attached, the three refresh calls show whatever Preferences
        // holds, and loadBanners(1) then starts the banner, ad and product request chain that
        // replaces it.
        setupGridView();
        refreshBanner();
        refreshAds();
        refreshGoods();
        loadBanners(1);
    }

    /**
     * Creates GoodsAdapter over goodsList and attaches it on the first call; later calls only
     * notify it. It runs again after every refreshGoods, and each call installs a fresh refresh
     * listener in place of the previous one.
     */
    private void setupGridView() {
        if (goodsAdapter == null) {
            goodsAdapter = new GoodsAdapter(goodsList);
            goodsGridView.setAdapter(goodsAdapter);
        } else {
            goodsAdapter.notifyDataSetChanged();
        }

        goodsGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<HeaderGridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<HeaderGridView> refreshView) {
                // Pull-down restarts the whole chain with mode 2, so banners and ads reload too
                // and the product list restarts from page 1.
                loadBanners(2);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<HeaderGridView> refreshView) {
                // Pull-up loads only the next product page; loadProducts works out which page from
                // goodsList.size().
                loadProducts(3);
            }
        });
    }

    public void initSectionTabs() {
        // Reads the saved category before any tab is painted, so the final updateTabColors
        // highlights the tab that matches the cached goods. Each of the 22 click listeners below
        // sets its tab's index, repaints both strips, shows the progress dialog and reloads page 1
        // in mode 1; loadProducts dismisses the dialog when the request ends.
        category = prefs.getFanliCategory();

        sectionScrollView = (HorizontalScrollView)sectionView.findViewById(R.id.fanli_section_scrollview);
        sectionAllTab = (TextView)sectionView.findViewById(R.id.fanli_section_quanbu_textview);
        sectionAllTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                category = 0;
                updateTabColors();
                ProgressDialog2.show(activity).show();
                loadProducts(1);
            }
        });
        sectionWomenTab = (TextView)sectionView.findViewById(R.id.fanli_section_nvzhuang_textview);
        sectionWomenTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                category = 1;
                updateTabColors();
                ProgressDialog2.show(activity).show();
                loadProducts(1);
            }
        });
        sectionMenTab = (TextView)sectionView.findViewById(R.id.fanli_section_nanzhuang_textview);
        sectionMenTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                category = 2;
                updateTabColors();
                ProgressDialog2.show(activity).show();
                loadProducts(1);
            }
        });
        sectionInnerwearTab = (TextView)sectionView.findViewById(R.id.fanli_section_neiyi_textview);
        sectionInnerwearTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                category = 3;
                updateTabColors();
                ProgressDialog2.show(activity).show();
                loadProducts(1);
            }
        });
        sectionBeautyTab = (TextView)sectionView.findViewById(R.id.fanli_section_meizhuang_textview);
        sectionBeautyTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                category = 4;
                updateTabColors();
                ProgressDialog2.show(activity).show();
                loadProducts(1);
            }
        });
        sectionHomeTab = (TextView)sectionView.findViewById(R.id.fanli_section_jujia_textview);
        sectionHomeTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                category = 5;
                updateTabColors();
                ProgressDialog2.show(activity).show();
                loadProducts(1);
            }
        });
        sectionMaternityTab = (TextView)sectionView.findViewById(R.id.fanli_section_muying_textview);
        sectionMaternityTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                category = 6;
                updateTabColors();
                ProgressDialog2.show(activity).show();
                loadProducts(1);
            }
        });
        sectionSnacksTab = (TextView)sectionView.findViewById(R.id.fanli_section_shipin_textview);
        sectionSnacksTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                category = 7;
                updateTabColors();
                ProgressDialog2.show(activity).show();
                loadProducts(1);
            }
        });
        sectionShoesBagsTab = (TextView)sectionView.findViewById(R.id.fanli_section_xiebaopeishi_textview);
        sectionShoesBagsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                category = 8;
                updateTabColors();
                ProgressDialog2.show(activity).show();
                loadProducts(1);
            }
        });
        sectionDigitalTab = (TextView)sectionView.findViewById(R.id.fanli_section_shumadianqi_textview);
        sectionDigitalTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                category = 9;
                updateTabColors();
                ProgressDialog2.show(activity).show();
                loadProducts(1);
            }
        });
        sectionMiscTab = (TextView)sectionView.findViewById(R.id.fanli_section_wentihuwai_textview);
        sectionMiscTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                category = 10;
                updateTabColors();
                ProgressDialog2.show(activity).show();
                loadProducts(1);
            }
        });
        // Same ids as the header tabs, looked up on rootView, so these reach the copies in the
        // fragment's own layout.
        floatingScrollView = (HorizontalScrollView)rootView.findViewById(R.id.fanli_section_scrollview);
        floatingAllTab = (TextView)rootView.findViewById(R.id.fanli_section_quanbu_textview);
        floatingAllTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                category = 0;
                updateTabColors();
                ProgressDialog2.show(activity).show();
                loadProducts(1);
            }
        });
        floatingWomenTab = (TextView)rootView.findViewById(R.id.fanli_section_nvzhuang_textview);
        floatingWomenTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                category = 1;
                updateTabColors();
                ProgressDialog2.show(activity).show();
                loadProducts(1);
            }
        });
        floatingMenTab = (TextView)rootView.findViewById(R.id.fanli_section_nanzhuang_textview);
        floatingMenTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                category = 2;
                updateTabColors();
                ProgressDialog2.show(activity).show();
                loadProducts(1);
            }
        });
        floatingInnerwearTab = (TextView)rootView.findViewById(R.id.fanli_section_neiyi_textview);
        floatingInnerwearTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                category = 3;
                updateTabColors();
                ProgressDialog2.show(activity).show();
                loadProducts(1);
            }
        });
        floatingBeautyTab = (TextView)rootView.findViewById(R.id.fanli_section_meizhuang_textview);
        floatingBeautyTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                category = 4;
                updateTabColors();
                ProgressDialog2.show(activity).show();
                loadProducts(1);
            }
        });
        floatingHomeTab = (TextView)rootView.findViewById(R.id.fanli_section_jujia_textview);
        floatingHomeTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                category = 5;
                updateTabColors();
                ProgressDialog2.show(activity).show();
                loadProducts(1);
            }
        });
        floatingMaternityTab = (TextView)rootView.findViewById(R.id.fanli_section_muying_textview);
        floatingMaternityTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                category = 6;
                updateTabColors();
                ProgressDialog2.show(activity).show();
                loadProducts(1);
            }
        });
        floatingSnacksTab = (TextView)rootView.findViewById(R.id.fanli_section_shipin_textview);
        floatingSnacksTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                category = 7;
                updateTabColors();
                ProgressDialog2.show(activity).show();
                loadProducts(1);
            }
        });
        floatingShoesBagsTab = (TextView)rootView.findViewById(R.id.fanli_section_xiebaopeishi_textview);
        floatingShoesBagsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                category = 8;
                updateTabColors();
                ProgressDialog2.show(activity).show();
                loadProducts(1);
            }
        });
        floatingDigitalTab = (TextView)rootView.findViewById(R.id.fanli_section_shumadianqi_textview);
        floatingDigitalTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                category = 9;
                updateTabColors();
                ProgressDialog2.show(activity).show();
                loadProducts(1);
            }
        });
        floatingMiscTab = (TextView)rootView.findViewById(R.id.fanli_section_wentihuwai_textview);
        floatingMiscTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                category = 10;
                updateTabColors();
                ProgressDialog2.show(activity).show();
                loadProducts(1);
            }
        });

        // 处理分类的同步滚动
        sectionScrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Each strip copies the other's horizontal offset. scrollTo with the offset a view
                // already has triggers no change callback, so the mirroring stops after one round.
                floatingScrollView.scrollTo(sectionScrollView.getScrollX(), 0);
            }
        });
        floatingScrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                sectionScrollView.scrollTo(floatingScrollView.getScrollX(), 0);
            }
        });

        // Paints the saved category once all 22 tab fields are set; updateTabColors dereferences
        // every one of them.
        updateTabColors();
    }

    /**
     * 加载Banner，完成后加载广告
     */
    public void loadBanners(final int mode) {
        // First link of the load chain: position 3 banners, page 1, page size 999. Whatever the
        // outcome, mode is passed on to loadAds.
        SignedParams requestParams = new SignedParams();
        requestParams.addParam("3","position",0);
        requestParams.addParam("1","page",0);
        requestParams.addParam("999","page_size",10000);

        AsyncHttpClient client = new AsyncHttpClient();
        if (app.getMemberInfo().getAuth().length() > 0) {
            client.addHeader("Authorization", app.getMemberInfo().getAuth());
        } else if (prefs.getAuth().length() > 0){
            client.addHeader("Authorization", prefs.getAuth());
        }
        client.get("https://api.shop.example/v3/banner/banners", requestParams.getParams(), new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // On failure the banners already shown stay as they are; only the chain moves on.
                loadAds(mode);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A failure whose body is not JSON is routed to the branch above, so the chain
                // still continues.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                AppUtils.logUrl(response.toString());

                prefs.setAdBanner("");
                if (response.optInt("errno") == 0) { //返回数据成功
                    try {
                        JSONObject result = new JSONObject(response.optString("result"));
                        // Built only to check the data is an array; if it is not, this throws
                        // before the cache is overwritten, and refreshBanner shows the previous
                        // banners.
                        JSONArray bannersJson = new JSONArray(result.getString("data"));
                        prefs.setFanliBanner(result.getString("data"));
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
                // Runs on every success response, including a non-zero errno, and shows whatever
                // is now cached.
                refreshBanner();
                loadAds(mode);
            }
        });
    }

    /**
     * 广告点击处理
     */
    public void handleAdClick(BannerInfo bannerInfo) {
        // Dispatches on the ad type: 1 opens WebActivity unless the url is empty or "#", 2 opens
        // ActivityActivity with the activity id and title, 3 fetches the product through
        // openGoodsDetail; any other type does nothing.
        if (bannerInfo.getType()  == 1) { //网页
            if ((bannerInfo.getUrl().length() != 0) && !bannerInfo.getUrl().equals("#")) {
                Intent intent = new Intent(activity, WebActivity.class);
                intent.putExtra("url", bannerInfo.getUrl());
                startActivity(intent);
            }
        } else if (bannerInfo.getType()  == 2) { // 专题
            Intent intent = new Intent(activity, ActivityActivity.class);
            intent.putExtra("activityId", bannerInfo.getActivityId());
            intent.putExtra("title", bannerInfo.getTitle());
            startActivity(intent);
        } else if (bannerInfo.getType()  == 3) { // 产品
            openGoodsDetail(bannerInfo.getProductId(), bannerInfo.getRegimentation());
        }
    }

    /**
     * 分类颜色更新
     */
    public void updateTabColors() {
        // Resets all 22 tabs to dark gray, then colors the header tab and the floating tab for the
        // current category. Painting both strips keeps them alike whichever one was clicked; a
        // category outside 0 to 10 leaves every tab gray.
        sectionAllTab.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));
        sectionWomenTab.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));
        sectionMenTab.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));
        sectionInnerwearTab.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));
        sectionBeautyTab.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));
        sectionHomeTab.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));
        sectionMaternityTab.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));
        sectionSnacksTab.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));
        sectionShoesBagsTab.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));
        sectionDigitalTab.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));
        sectionMiscTab.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));
        floatingAllTab.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));
        floatingWomenTab.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));
        floatingMenTab.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));
        floatingInnerwearTab.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));
        floatingBeautyTab.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));
        floatingHomeTab.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));
        floatingMaternityTab.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));
        floatingSnacksTab.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));
        floatingShoesBagsTab.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));
        floatingDigitalTab.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));
        floatingMiscTab.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));

        switch (category) {
            case 0:
                sectionAllTab.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
                floatingAllTab.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
                break;
            case 1:
                sectionWomenTab.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
                floatingWomenTab.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
                break;
            case 2:
                sectionMenTab.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
                floatingMenTab.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
                break;
            case 3:
                sectionInnerwearTab.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
                floatingInnerwearTab.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
                break;
            case 4:
                sectionBeautyTab.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
                floatingBeautyTab.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
                break;
            case 5:
                sectionHomeTab.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
                floatingHomeTab.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
                break;
            case 6:
                sectionMaternityTab.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
                floatingMaternityTab.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
                break;
            case 7:
                sectionSnacksTab.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
                floatingSnacksTab.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
                break;
            case 8:
                sectionShoesBagsTab.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
                floatingShoesBagsTab.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
                break;
            case 9:
                sectionDigitalTab.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
                floatingDigitalTab.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
                break;
            case 10:
                sectionMiscTab.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
                floatingMiscTab.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
                break;
            default:
                break;
        }
    }

    /**
     * 获取首页广告，完成后加载产品
     */
    public void loadAds(final int mode) {
        // Second link of the chain: position 4 items from the ad endpoint, page 1, page size 999.
        // Mode is handed to loadProducts on success and on failure alike.
        SignedParams requestParams = new SignedParams();
        requestParams.addParam("4","position",0);
        requestParams.addParam("1","page",0);
        requestParams.addParam("999","page_size",10000);

        AsyncHttpClient client = new AsyncHttpClient();
        if (app.getMemberInfo().getAuth().length() > 0) {
            client.addHeader("Authorization", app.getMemberInfo().getAuth());
        } else if (prefs.getAuth().length() > 0){
            client.addHeader("Authorization", prefs.getAuth());
        }
        client.get("https://api.shop.example/v3/ad/tasks", requestParams.getParams(), new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                loadProducts(mode);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Routes a non-JSON failure body to the branch above so products still load.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                AppUtils.logUrl(response.toString());

                prefs.setAdBanner("");
                if (response.optInt("errno") == 0) { //返回数据成功
                    try {
                        JSONObject result = new JSONObject(response.optString("result"));
                        // As in loadBanners, data is cached only if it parses as an array;
                        // refreshAds still runs on every success response.
                        JSONArray adsJson = new JSONArray(result.getString("data"));
                        prefs.setFanliAd(result.getString("data"));
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
                refreshAds();
                loadProducts(mode);
            }
        });
    }


    /**
     * 更新Banner
     * */
    public void refreshBanner() {
        // Rebuilds the same list object the BannerAdapter was constructed with. getString turns
        // each element into text that is then parsed again, so elements stored either as objects
        // or as JSON strings are read. A parse error ends the loop and keeps the elements before
        // it; the banner is notified in every case, also for an empty cache.
        bannerList.clear();
        if (prefs.getFanliBanner().length() > 0) {
            try {
                JSONArray bannersJson = new JSONArray(prefs.getFanliBanner());
                for (int i =0; i < bannersJson.length(); i++) {
                    JSONObject bannerJson = new JSONObject(bannersJson.getString(i));
                    PromoInfo promoInfo = new PromoInfo();
                    promoInfo.parseJson(bannerJson);
                    bannerList.add(promoInfo);
                }

            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        banner.notifyDataChanged();
    }

    /**
     * 网络加载产品
     * @param mode mode=1 first load, mode=2 refresh, mode=3 load more
     */
    public void loadProducts(final int mode) {
        // Modes 1 (first load or tab change) and 2 (pull-down) request page 1 and replace the
        // list. Mode 3 (pull-up) asks for the page after the items held, at 20 per page: 40 goods
        // give 40 / 20 + 1 = page 3, and 39 goods give page 2 by integer division.
        int page = 1;
        if (mode == 3) {
            page = goodsList.size() / 20 + 1;
        }

        SignedParams requestParams = new SignedParams();
        requestParams.addParam("3", "position", 0);
        requestParams.addParam("0", "type", 0);
        requestParams.addParam(category + "", "category", 0);
        requestParams.addParam(page + "", "page", 0);
        requestParams.addParam("20", "page_size", 10000);

        AsyncHttpClient client = new AsyncHttpClient();
        if (app.getMemberInfo().getAuth().length() > 0) {
            client.addHeader("Authorization", app.getMemberInfo().getAuth());
        } else if (prefs.getAuth().length() > 0) {
            client.addHeader("Authorization", prefs.getAuth());
        }

        // Copied into a final local so the callback can compare it with total_pages.
        final int requestedPage = page;
        client.get("https://api.shop.example/v3/product/products", requestParams.getParams(), new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // On failure the spinner and the pull gesture end, but the list and the pull mode
                // stay unchanged.
                ProgressDialog2.dismissProgress();
                goodsGridView.onRefreshComplete();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                ProgressDialog2.dismissProgress();
                goodsGridView.onRefreshComplete();
                AppUtils.logUrl(response.toString());

                if (response.optInt("errno") == 0) { //返回数据成功
                    try {
                        JSONObject result = new JSONObject(response.optString("result"));
                        JSONArray pageGoodsJson = new JSONArray(result.getString("data"));
                        // Mode 3 appends to goodsJson as refreshGoods last built it, which holds
                        // exactly the items currently shown.
                        if(mode == 1 || mode == 2) {
                            // 刷新模式下，重置本地产品列表
                            goodsJson = new JSONArray();
                        }
                        for (int i =0; i < pageGoodsJson.length(); i++) {
                            goodsJson.put(pageGoodsJson.get(i));
                        }
                        // The whole accumulated list is cached, and the category is saved with it,
                        // so a later launch restores the tab that matches these goods.
                        prefs.setFanliGoods(goodsJson.toString());
                        prefs.setFanliCategory(category);

                        // 读取分页信息
                        goodsGridView.setMode(PullToRefreshBase.Mode.BOTH);
                        JSONObject meta = new JSONObject(result.optString("meta"));
                        int pages = meta.optInt("total_pages");
                        // Example: requesting page 3 of 3 leaves only pull-down; page 2 of 3 keeps
                        // both directions.
                        if (requestedPage >= pages) {
                            goodsGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        } else {
                            goodsGridView.setMode(PullToRefreshBase.Mode.BOTH);
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
                // Runs on every success response, even when errno is not 0, rebuilding the grid
                // from whatever is now cached.
                refreshGoods();
            }
        });
    }

    /**
     * 更新广告
     * */
    public void refreshAds() {
        // Rebuilds adList from the cached ad string and binds its first three entries, in order,
        // to the three image views. Each bound view gets a click listener that calls
        // handleAdClick. Entries past the third are parsed but not shown; a view with no matching
        // entry keeps its earlier image and listener.
        adList.clear();
        if (prefs.getFanliAd().length() > 0) {
            try {
                JSONArray bannersJson = new JSONArray(prefs.getFanliAd());
                for (int i =0; i < bannersJson.length(); i++) {
                    JSONObject bannerJson = new JSONObject(bannersJson.getString(i));
                    BannerInfo bannerInfo = new BannerInfo();
                    bannerInfo.parseJson(bannerJson);
                    adList.add(bannerInfo);
                }

            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        if (adList.size() > 0) {
            // Declared final so the click listener below can capture it.
            final BannerInfo adInfo0 = adList.get(0);
            ImageLoader.getInstance().displayImage(adInfo0.getThumb(), ad0Image);
            ad0Image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleAdClick(adInfo0);
                }
            });
        }

        if (adList.size() > 1) {
            final BannerInfo adInfo1 = adList.get(1);
            ImageLoader.getInstance().displayImage(adInfo1.getThumb(), ad1Image);
            ad1Image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleAdClick(adInfo1);
                }
            });
        }

        if (adList.size() > 2) {
            final BannerInfo adInfo2 = adList.get(2);
            ImageLoader.getInstance().displayImage(adInfo2.getThumb(), ad2Image);
            ad2Image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleAdClick(adInfo2);
                }
            });
        }
    }

    /**打开产品详情
     * @param goodsId 产品ID
     * */
    public void openGoodsDetail(String goodsId, String regimentation) {
        // Shows the progress dialog, fetches the full product by id and regimentation, and
        // dismisses the dialog on success and on failure. A non-zero errno or a parse error opens
        // nothing.
        ProgressDialog2.show(activity).show();
        SignedParams requestParams = new SignedParams();
        requestParams.addParam(regimentation, "regimentation",0);
        requestParams.addParam(goodsId,"id",10000);

        AsyncHttpClient client = new AsyncHttpClient();
        if (app.getMemberInfo().getAuth().length() > 0) {
            client.addHeader("Authorization", app.getMemberInfo().getAuth());
        } else if (prefs.getAuth().length() > 0){
            client.addHeader("Authorization", prefs.getAuth());
        }
        client.get("https://api.shop.example/v3/product/detail", requestParams.getParams(), new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                ProgressDialog2.dismissProgress();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                ProgressDialog2.dismissProgress();
                AppUtils.logUrl(response.toString());

                if (response.optInt("errno") == 0) { //返回数据成功
                    try {
                        JSONObject result = new JSONObject(response.optString("result"));
                        final JSONObject detailJson = new JSONObject(result.getString("data"));
                        GoodsInfo goodsInfo = new GoodsInfo();
                        goodsInfo.parseJson(detailJson);

                        // Same gate as a grid tap, applied to the fetched details: regimentation
                        // "2" with member id 0 opens the login screen instead.
                        if (goodsInfo.getRegimentation().equals("2") && app.getMemberInfo().getId() == 0) {
                            Intent intent = new Intent(activity, LoginActivity.class);
                            startActivity(intent);
                        } else {
                            // Unlike a grid tap, only goodsInfo is passed here, with no position,
                            // location or category extras.
                            Intent intent = new Intent(activity, GoodsInfoActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("goodsInfo", goodsInfo);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 更新产品列表
     * */
    public void refreshGoods() {
        // Rebuilds goodsList and goodsJson together from the cached goods, so both hold the same
        // items in the same order. Because a non-numeric fprice throws before the item is added,
        // every item in goodsList has an fprice that is empty or parses, which the Float.valueOf
        // in getView therefore never fails on.
        goodsList.clear();
        goodsJson = new JSONArray();
        if (prefs.getFanliGoods().length() > 0) {
            try {
                JSONArray cachedGoodsJson = new JSONArray(prefs.getFanliGoods());
                for (int i =0; i < cachedGoodsJson.length(); i++) {
                    JSONObject itemJson = new JSONObject(cachedGoodsJson.getString(i));
                    GoodsInfo goodsInfo = new GoodsInfo();
                    goodsInfo.parseJson(itemJson);
                    // Without a rebate price, the remark shows the coupon saving: price
                    // minus qprice, exact. Price "30.5" and qprice "20" give 10.5, shown
                    // as "领券减10.5元". A price that is not a number leaves no remark; an
                    // fprice Float.valueOf cannot parse throws into the catch and ends the
                    // loop; items added before it stay.
                    if (goodsInfo.getFprice().length() == 0 || Float.valueOf(goodsInfo.getFprice()) == 0) {
                        try {
                            goodsInfo.setRemark("领券减" + new BigDecimal(goodsInfo.getPrice()).subtract(new BigDecimal(goodsInfo.getQprice())).stripTrailingZeros().toPlainString() + "元");
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    goodsList.add(goodsInfo);
                    // The cached JSON object itself is kept, so a later page appended by
                    // loadProducts writes back each earlier item unchanged.
                    goodsJson.put(itemJson);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        // By now the adapter exists, so this only notifies it of the rebuilt list.
        setupGridView();
    }

    /**
     * Binds goods to grid cells. It keeps the list it is given, not a copy, so refreshGoods
     * changes show after notifyDataSetChanged; a null list becomes an empty one.
     */
    private class GoodsAdapter extends BaseAdapter {
        private List<GoodsInfo> goods;

        /**
         * Child views of one cell, stored as the cell's tag so a recycled convertView skips the
         * findViewById calls.
         */
        private  class ViewHolder {
            public ImageView thumbView;
            public TextView titleView;
            public TextView priceView;
            public TextView couponNameView;
            public CardView couponCardView;
            public TextView typeView;
            public TextView couponPriceView;
            public ImageView channelView;
        }

        private GoodsAdapter(List<GoodsInfo> goods) {
            this.goods = goods == null ? new ArrayList<GoodsInfo>() : goods;
        }

        /**
         * 重覆加载图片，控制显示尺寸
         */
        private void loadThumbnail(final String url, int size, final ImageView imageView) {
            // 调整 size, 10 位向上取整
            size = (size+9)/10*10;
            // Requests a square resized variant by appending a size suffix to the url, after
            // rounding up to a multiple of 10: 253 becomes 260, giving url + "_260x260.jpg_.webp".
            // On failure the listener below steps the size down or falls back to the plain url.
            final int finalSize = size;
            // 长宽相同，取小整数。
            StringBuffer smallUrl = new StringBuffer(url);
            smallUrl.append("_");
            smallUrl.append(size);
            smallUrl.append("x");
            smallUrl.append(size);
            smallUrl.append(".jpg_.webp");

            ImageLoader.getInstance().displayImage(smallUrl.toString(), imageView, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // 使用 size 或图片原始大小(maxSize)
                    int allPadding = (int)(10*getResources().getDisplayMetrics().density);
                    // The cap is the computed column width, at most 500. Example: a 1080-pixel
                    // screen at density 3 gives padding 30 and (1080 - 30) / 2 = 525, capped to
                    // 500, so the threshold is 460.
                    int maxSize = (getResources().getDisplayMetrics().widthPixels-allPadding)/2;
                    if(maxSize > 500) maxSize = 500;

                    // Each retry lowers the size by 10 and the rounding keeps it there, so the
                    // attempts are bounded: a failed 500 retries 490, 480, 470 and 460, and only
                    // the failure at 460 loads the plain url.
                    if(finalSize > maxSize-40) {
                        // 大于最大尺寸（减去容差 40），重载图片
                        loadThumbnail(url, finalSize-10, imageView);
                    } else {
                        ImageLoader.getInstance().displayImage(url, imageView);
                    }
                }

                @Override
                public void onLoadingComplete(final String imageUri, View view, Bitmap loadedImage) {

                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        }

        public GoodsInfo getGoodsInfo(int position) {
            // Every read in getView and its click listener goes through here, against the same
            // list refreshGoods fills.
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
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // Only a fresh view runs the lookups; a recycled one takes its holder from the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.gridview_goods_item, null);
                viewHolder = new ViewHolder();
                viewHolder.thumbView = (ImageView) convertView.findViewById(R.id.goods_item_thumb_imageview);
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.goods_item_title_textview);
                viewHolder.priceView = (TextView) convertView.findViewById(R.id.goods_item_price_textview);
                viewHolder.couponNameView = (TextView) convertView.findViewById(R.id.goods_item_qname_textview);
                viewHolder.couponCardView = (CardView) convertView.findViewById(R.id.goods_item_qname_cardview);
                viewHolder.typeView = (TextView) convertView.findViewById(R.id.goods_item_type_textview);
                viewHolder.couponPriceView = (TextView) convertView.findViewById(R.id.goods_item_qprice_textview);
                viewHolder.channelView = (ImageView) convertView.findViewById(R.id.goods_item_channel_imageview);
            } else {
                viewHolder = (ViewHolder)convertView.getTag();
            }
            // Runs on both branches; on a recycled view it stores the holder that was already
            // there.
            convertView.setTag(viewHolder);

            convertView.setClickable(true);
            // A new listener is set on each bind so it captures this position; a recycled view
            // therefore opens the item it now shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Goods with regimentation "2" need a member: with member id 0 the login
                    // screen opens instead of the details.
                    if (getGoodsInfo(position).getRegimentation().equals("2") && app.getMemberInfo().getId() == 0) {
                        Intent intent = new Intent(activity, LoginActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(activity, GoodsInfoActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("goodsInfo", getGoodsInfo(position));
                        // position 3 is the same value this fragment sends as "position" in its
                        // requests; location is the index into goodsList and category the current
                        // tab.
                        bundle.putInt("position", 3);
                        bundle.putInt("location", position);
                        bundle.putInt("category", category);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
            });

            // The width is 0 until the cell has been laid out, so the first binds fall back to the
            // computed column width.
            int gridThumbSize = viewHolder.thumbView.getWidth();
            if(gridThumbSize == 0) {
                // 视图尚未完成布局时，按屏幕宽度计算
                int allPadding = (int)(10*getResources().getDisplayMetrics().density);
                // Example: on a 1080-pixel screen at density 3 this is (1080 - 30) / 2 = 525.
                gridThumbSize = (getResources().getDisplayMetrics().widthPixels-allPadding)/2;
            }

            // 调整高度，同步宽度
            ViewGroup.LayoutParams lp = viewHolder.thumbView.getLayoutParams();
            // The height is set equal to the width so the thumbnail area is square.
            lp.height = gridThumbSize;
            viewHolder.thumbView.setLayoutParams(lp);

            // 缩略图尺寸最长为500
            int thumbSize = gridThumbSize;
            if (thumbSize > 500) {
                thumbSize = 500;
            }
            loadThumbnail(getGoodsInfo(position).getThumb(), thumbSize, viewHolder.thumbView);
            viewHolder.titleView.setText(getGoodsInfo(position).getTitle());
            viewHolder.priceView.setText("￥" + getGoodsInfo(position).getPrice());
            // A positive fprice shows the rebate price and hides the coupon badge; otherwise the
            // price after the coupon (qprice) and the remark computed in refreshGoods are shown.
            if(getGoodsInfo(position).getFprice().length() > 0 && Float.valueOf(getGoodsInfo(position).getFprice()) > 0) {
                viewHolder.typeView.setText("返利");
                viewHolder.couponPriceView.setText("￥" + getGoodsInfo(position).getFprice());
                viewHolder.couponNameView.setText("");
                viewHolder.couponCardView.setVisibility(View.GONE);
            }  else {
                viewHolder.typeView.setText("券后价");
                viewHolder.couponPriceView.setText("￥" + getGoodsInfo(position).getQprice());
                viewHolder.couponNameView.setText(getGoodsInfo(position).getRemark());
                viewHolder.couponCardView.setVisibility(View.VISIBLE);
            }
            // A channel other than 1 to 3 clears the icon a recycled row showed.
            switch (getGoodsInfo(position).getChannel()) {
                case 1:
                    viewHolder.channelView.setImageResource(R.drawable.tb_icon);
                    break;
                case 2:
                    viewHolder.channelView.setImageResource(R.drawable.tmall_icon);
                    break;
                case 3:
                    viewHolder.channelView.setImageResource(R.drawable.jd_icon);
                    break;
                default:
                    viewHolder.channelView.setImageDrawable(null);
                    break;
            }

            return convertView;
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must be set before initViews, which needs it for every inflater, Intent and color
        // lookup.
        activity = getActivity();
        // A recreated view is the kept rootView, whose grid already holds its header rows and
        // goodsList.
        if (goodsList == null) {
            initViews();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated only once; later calls reuse the same view with its grid, headers and
        // listeners.
        if(rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_fanli, container, false);
        }
        // A view can have only one parent, so the kept rootView is detached from the container it
        // was last added to before it is returned.
        ViewGroup parent = (ViewGroup)rootView.getParent();
        if(parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the analytics page timing that onResume starts, so the pair brackets the time this
        // screen is in the foreground.
        MobclickAgent.onPageEnd("返利界面");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the page timing that onPause ends, under the same page name.
        MobclickAgent.onPageStart("返利界面");
    }
}
