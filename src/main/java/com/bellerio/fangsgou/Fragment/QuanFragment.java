/*
 * Shows a scrolling list of discounted goods under three header rows: a promo banner carousel, a
 * row of three ad images and a row of eleven category tabs. A second copy of the tab row, outside
 * the list, appears pinned once the list scrolls past its leading rows, and both rows keep the
 * same highlight and horizontal offset. Banners, ads and goods are kept as JSON strings in
 * Preferences, and each is always drawn from that cache. Network loads run as a chain (banners,
 * then ads, then products), and each link stores its result and redraws before starting the next.
 * Tapping a tab reloads page 1 for that category, pulling down reruns the whole chain, and pulling
 * up appends the next page. Taps open a web page, an activity screen, a login screen or a goods
 * detail screen.
 */
package com.bellerio.fangsgou.Fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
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
import com.bellerio.banner.BannerAdapter;
import com.bellerio.banner.HRBanner;
import com.bellerio.fangsgou.R;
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
import com.bellerio.fangsgou.widget.ObservableScrollView;
import com.bellerio.fangsgou.widget.ScrollViewListener;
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

public class QuanFragment extends Fragment {

	/**
	 * The in-list tab row; the click listeners give these tabs category values 0 to 10 in the
	 * order declared.
	 */
	TextView tabAll;
	TextView tabWomen;
	TextView tabMen;
	TextView tabUnderwear;
	TextView tabBeauty;
	TextView tabHome;
	TextView tabBaby;
	TextView tabFood;
	TextView tabShoes;
	TextView tabDigital;
	TextView tabMisc;

	/**
	 * The pinned copy of the tab row, in the same order and with the same category values as the
	 * in-list tabs, looked up in rootView.
	 */
	TextView stickyTabAll;
	TextView stickyTabWomen;
	TextView stickyTabMen;
	TextView stickyTabUnderwear;
	TextView stickyTabBeauty;
	TextView stickyTabHome;
	TextView stickyTabBaby;
	TextView stickyTabFood;
	TextView stickyTabShoes;
	TextView stickyTabDigital;
	TextView stickyTabMisc;

	private View rootView; // 缓存Fragment view

	private Activity activity;

	private PullToRefreshListView listView;

	private FangsgouApplication app;

	private Preferences prefs;

	private LinearLayout headerView;

	private HRBanner banner;
	/**
	 * Refilled in place by refreshBanners; the banner click listener looks up the tapped position
	 * in this list.
	 */
	private List<PromoInfo> bannerItems;

	private LinearLayout adHeaderView;
	private LinearLayout adLayout;
	private ImageView adImageView0;
	private ImageView adImageView1;
	private ImageView adImageView2;

	/**
	 * Only the first three entries are shown, one for each ad image view.
	 */
	private List<BannerInfo> adItems;

	private LinearLayout sectionView;
	private ObservableScrollView sectionScrollView;

	/**
	 * Hidden until the list scrolls far enough; the list's scroll listener toggles it.
	 */
	private LinearLayout stickySectionLayout;
	private ObservableScrollView stickySectionScrollView;

	private GoodsAdapter adapter;
	/**
	 * The same list object the GoodsAdapter reads, so refreshGoods refills it and then notifies
	 * the adapter rather than replacing it.
	 */
	private List<GoodsInfo> goodsList;

	/**
	 * Selected tab, 0 to 10. Read from prefs in initSectionTabs, written back after a successful
	 * product load, and sent with product and display requests.
	 */
	private int category;

	/**
	 * JSON copy of the shown goods, kept index for index with goodsList; a pull-up load appends
	 * the next page to it before storing, so the cache grows page by page.
	 */
	private JSONArray goodsJson;

	private ImageView searchButton;

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Kept before initViews runs, because every view lookup, inflation and Intent below uses
		// it.
		activity = getActivity();

		// A recreated view is the kept rootView, whose list already holds its header rows and
		// goodsList.
		if (goodsList == null) {
			initViews();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// Inflated only once; later calls reuse the kept view so the list, its headers and its
		// data survive view recreation.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_quan, container,
					false);
		}

		ViewGroup parent = (ViewGroup) rootView.getParent();
		// A View may have only one parent, and the kept rootView can still sit in the old
		// container; returning it while attached would make the new container's addView throw.
		if (parent != null) {
			parent.removeView(rootView);
		}

		return rootView;
	}

	public void onPause() {
		super.onPause();
		// Pairs with onPageStart in onResume under the same page name, so analytics time each
		// visit to this screen.
		MobclickAgent.onPageEnd("领券界面");
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("领券界面");
	}

	private void initViews() {

		prefs = Preferences.getInstance(activity);
		app = FangsgouApplication.getInstance();

		searchButton = (ImageView) rootView.findViewById(R.id.quan_search_button);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(activity, SearchActivity.class);
				startActivity(intent);
			}
		});

		stickySectionLayout = (LinearLayout) rootView.findViewById(R.id.quan_section_layout);
		// Starts hidden; the scroll listener below shows it once the list is scrolled.
		stickySectionLayout.setVisibility(View.GONE);

		listView = (PullToRefreshListView) rootView.findViewById(R.id.quan_goods_listview);

		// Created before any refresh, so initListView, the scroll listener and refreshGoods always
		// have a list to work on.
		goodsList = new ArrayList<>();

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {
				// The pinned tab row is shown while the ListView's first visible row is at index 3
				// or later, and hidden again when the list scrolls back above that.
				if (firstVisibleItem >= 3) {
					stickySectionLayout.setVisibility(View.VISIBLE);
				} else {
					stickySectionLayout.setVisibility(View.GONE);
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only when scrolling stops, the visible ListView positions are turned into goods
				// indexes by treating the first four rows as non-goods rows. Each end is clamped
				// at 0, and the end is clamped at the last goods index. For example, first 6 and
				// last 10 with 5 goods give start 2 and end 4. A range whose end is not past its
				// start sends nothing.
				if (scrollState == SCROLL_STATE_IDLE) {
					int startLocation = listView.getRefreshableView().getFirstVisiblePosition() - 4;
					int endLocation = listView.getRefreshableView().getLastVisiblePosition() - 4;

					if (startLocation < 0) {
						startLocation = 0;
					}

					if (endLocation < 0) {
						endLocation = 0;
					}

					if (endLocation > startLocation) {
						if (endLocation >= goodsList.size()) {
							endLocation = goodsList.size() - 1;
						}

						AppUtils.logUrl("start =" + startLocation + " end =" + endLocation);

						GoodsInfo start = goodsList.get(startLocation);
						GoodsInfo end = goodsList.get(endLocation);

						// Reports which goods, by index and page, were on screen for the current
						// category.
						SignedParams params = new SignedParams();
						params.addParam("2", "position", 0);
						params.addParam("" + category, "category", 0);
						params.addParam("" + start.getPage(), "start_page", 0);
						params.addParam("" + startLocation, "start_location", 0);
						params.addParam("" + end.getPage(), "end_page", 0);
						params.addParam("" + endLocation, "end_location", 10000);

						AsyncHttpClient client = new AsyncHttpClient();
						// Authorization comes from the signed-in member first, then from the
						// stored auth, and is left out when both are empty; every request in this
						// class follows this rule.
						if (app.getMemberInfo().getAuth().length() > 0) {
							client.addHeader("Authorization", app.getMemberInfo().getAuth());
						} else if (prefs.getAuth().length() > 0) {
							client.addHeader("Authorization", prefs.getAuth());
						}
						client.get("https://www.shop.example/v3/product/display",
								params.getParams(), new JsonHttpResponseHandler() {

									@Override
									public void onSuccess(int statusCode,
											Header[] headers, JSONObject response) {
										super.onSuccess(statusCode, headers,
												response);
										// The response is only logged; nothing is stored or
										// redrawn.
										AppUtils.logUrl(response.toString());
									}

									@Override
									public void onFailure(int statusCode,
											Header[] headers, Throwable throwable, JSONObject response) {
										super.onFailure(
												statusCode,
												headers,
												throwable, response);
									}
								});
					}
				}
			}
		});

		// Header rows are added in the order banner, ads, tabs, so they appear above the goods
		// rows in that order.
		headerView = (LinearLayout) LayoutInflater.from(activity).inflate(
				R.layout.fragment_quan_head, null);
		banner = (HRBanner) headerView.findViewById(R.id.quan_head_banner);

		DisplayMetrics dm = getResources().getDisplayMetrics();

		// Height set to half the screen width, so a 1080 px wide screen gives a 540 px tall
		// banner.
		ViewGroup.LayoutParams lp = banner.getLayoutParams();
		lp.height = dm.widthPixels / 2;//根据屏幕宽度定义高度
		banner.setLayoutParams(lp);

		bannerItems = new ArrayList<PromoInfo>();

		BannerAdapter<PromoInfo> bannerAdapter = new BannerAdapter<PromoInfo>(bannerItems) {
			@Override
			public void displayImage(ImageView imageView, PromoInfo promoInfo) {
				ImageLoader.getInstance().displayImage(promoInfo.getThumb(), imageView);
			}

			@Override
			protected void displayTitle(TextView textView, PromoInfo promoInfo) {
				textView.setText(promoInfo.getTitle());
			}
		};

		// Dispatches a banner tap by type: 1 opens a web page, 2 opens an activity screen, 3
		// fetches goods detail first, and any other type does nothing.
		banner.setOnBannerItemClickListener(new HRBanner.OnBannerItemClickListener() {
			@Override
			public void onItemClick(int position) {

				PromoInfo info = bannerItems.get(position);

				if (info.getType() == 1) {
					// An empty url or "#" makes the tap do nothing.
					if (info.getUrl().length() != 0 && !info.getUrl().equals("#")) {

						Intent intent = new Intent(activity,
								WebActivity.class);

						intent.putExtra("url", info.getUrl());
						startActivity(intent);

					}
				} else if (info.getType() == 2) {

					Intent intent = new Intent(activity,
							ActivityActivity.class);

					intent.putExtra("activityId", info.getActivityId());
					intent.putExtra("title", info.getTitle());
					startActivity(intent);

				} else if (info.getType() == 3) {
					openGoods(info.getProductId(), info.getRegimentation());
				}
			}
		});

		banner.setBannerAdapter(bannerAdapter);

		listView.getRefreshableView().addHeaderView(headerView);

		adHeaderView = (LinearLayout) LayoutInflater.from(activity).inflate(
				R.layout.fragment_quan_ad, null);

		adLayout = (LinearLayout) adHeaderView.findViewById(R.id.quan_ad_layout);

		// The ad row gets the same half-screen-width height as the banner.
		ViewGroup.LayoutParams adLayoutParams = adLayout.getLayoutParams();
		adLayoutParams.height = dm.widthPixels / 2;//根据屏幕宽度定义高度
		adLayout.setLayoutParams(adLayoutParams);

		adImageView0 = (ImageView) adHeaderView.findViewById(R.id.quan_ad0_imageview);
		adImageView1 = (ImageView) adHeaderView.findViewById(R.id.quan_ad1_imageview);
		adImageView2 = (ImageView) adHeaderView.findViewById(R.id.quan_ad2_imageview);

		adItems = new ArrayList<BannerInfo>();

		listView.getRefreshableView().addHeaderView(adHeaderView);

		sectionView = (LinearLayout) LayoutInflater.from(activity).inflate(
				R.layout.fragment_quan_section, null);

		initSectionTabs();

		listView.getRefreshableView().addHeaderView(sectionView);

		// Runs after all three headers are added; ListView before API 19 rejects addHeaderView
		// once an adapter is set.
		initListView();

		// The cached banners, ads and goods from prefs are drawn first. The network load
		// started by loadBanners(1) then replaces them.
		refreshBanners();

		refreshAds();

		refreshGoods();

		// Mode 1 loads page 1 of the stored category and replaces the goods once the banner and ad
		// steps finish.
		loadBanners(1);
	}

	private void initListView() {
		// The first call creates the adapter over goodsList. Later calls only notify it, because
		// the adapter shares that list; the refresh listener is set again on every call.
		if (adapter == null) {
			adapter = new GoodsAdapter(goodsList);
			listView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}

		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadBanners(2);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadProducts(3);
			}
		});
	}

	public void initSectionTabs() {

		// Restores the category of the last successful product load, so the highlighted tab
		// matches the cached goods drawn at startup.
		category = prefs.getQuanCategory();

		sectionScrollView = (ObservableScrollView) sectionView.findViewById(R.id.quan_section_scrollview);

		tabAll = (TextView) sectionView.findViewById(R.id.quan_section_quanbu_textview);
		// Each tab sets its category, recolors both tab rows, shows a progress dialog and reloads
		// page 1 with mode 1; the loadProducts callbacks dismiss the dialog.
		tabAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				category = 0;
				updateTabColors();
				ProgressDialog2.show(activity).show();
				loadProducts(1);
			}
		});

		tabWomen = (TextView) sectionView.findViewById(R.id.quan_section_nvzhuang_textview);
		tabWomen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				category = 1;
				updateTabColors();
				ProgressDialog2.show(activity).show();
				loadProducts(1);
			}
		});

		tabMen = (TextView) sectionView.findViewById(R.id.quan_section_nanzhuang_textview);
		tabMen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				category = 2;
				updateTabColors();
				ProgressDialog2.show(activity).show();
				loadProducts(1);
			}
		});

		tabUnderwear = (TextView) sectionView.findViewById(R.id.quan_section_neiyi_textview);
		tabUnderwear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				category = 3;
				updateTabColors();
				ProgressDialog2.show(activity).show();
				loadProducts(1);
			}
		});

		tabBeauty = (TextView) sectionView.findViewById(R.id.quan_section_meizhuang_textview);
		tabBeauty.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				category = 4;
				updateTabColors();
				ProgressDialog2.show(activity).show();
				loadProducts(1);
			}
		});

		tabHome = (TextView) sectionView.findViewById(R.id.quan_section_jujia_textview);
		tabHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				category = 5;
				updateTabColors();
				ProgressDialog2.show(activity).show();
				loadProducts(1);
			}
		});

		tabBaby = (TextView) sectionView.findViewById(R.id.quan_section_muying_textview);
		tabBaby.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				category = 6;
				updateTabColors();
				ProgressDialog2.show(activity).show();
				loadProducts(1);
			}
		});

		tabFood = (TextView) sectionView.findViewById(R.id.quan_section_shipin_textview);
		tabFood.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				category = 7;
				updateTabColors();
				ProgressDialog2.show(activity).show();
				loadProducts(1);
			}
		});

		tabShoes = (TextView) sectionView.findViewById(R.id.quan_section_xiebaopeishi_textview);
		tabShoes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				category = 8;
				updateTabColors();
				ProgressDialog2.show(activity).show();
				loadProducts(1);
			}
		});

		tabDigital = (TextView) sectionView.findViewById(R.id.quan_section_shumadianqi_textview);
		tabDigital.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				category = 9;
				updateTabColors();
				ProgressDialog2.show(activity).show();
				loadProducts(1);
			}
		});

		tabMisc = (TextView) sectionView.findViewById(R.id.quan_section_wentihuwai_textview);
		tabMisc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				category = 10;
				updateTabColors();
				ProgressDialog2.show(activity).show();
				loadProducts(1);
			}
		});

		// The pinned tab views are looked up in rootView with the same ids as the in-list tab row.
		stickySectionScrollView = (ObservableScrollView) rootView.findViewById(R.id.quan_section_scrollview);

		stickyTabAll = (TextView) rootView.findViewById(R.id.quan_section_quanbu_textview);
		stickyTabAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				category = 0;
				updateTabColors();
				ProgressDialog2.show(activity).show();
				loadProducts(1);
			}
		});

		stickyTabWomen = (TextView) rootView.findViewById(R.id.quan_section_nvzhuang_textview);
		stickyTabWomen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				category = 1;
				updateTabColors();
				ProgressDialog2.show(activity).show();
				loadProducts(1);
			}
		});

		stickyTabMen = (TextView) rootView.findViewById(R.id.quan_section_nanzhuang_textview);
		stickyTabMen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				category = 2;
				updateTabColors();
				ProgressDialog2.show(activity).show();
				loadProducts(1);
			}
		});

		stickyTabUnderwear = (TextView) rootView.findViewById(R.id.quan_section_neiyi_textview);
		stickyTabUnderwear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				category = 3;
				updateTabColors();
				ProgressDialog2.show(activity).show();
				loadProducts(1);
			}
		});

		stickyTabBeauty = (TextView) rootView.findViewById(R.id.quan_section_meizhuang_textview);
		stickyTabBeauty.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				category = 4;
				updateTabColors();
				ProgressDialog2.show(activity).show();
				loadProducts(1);
			}
		});

		stickyTabHome = (TextView) rootView.findViewById(R.id.quan_section_jujia_textview);
		stickyTabHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				category = 5;
				updateTabColors();
				ProgressDialog2.show(activity).show();
				loadProducts(1);
			}
		});

		stickyTabBaby = (TextView) rootView.findViewById(R.id.quan_section_muying_textview);
		stickyTabBaby.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				category = 6;
				updateTabColors();
				ProgressDialog2.show(activity).show();
				loadProducts(1);
			}
		});

		stickyTabFood = (TextView) rootView.findViewById(R.id.quan_section_shipin_textview);
		stickyTabFood.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				category = 7;
				updateTabColors();
				ProgressDialog2.show(activity).show();
				loadProducts(1);
			}
		});

		stickyTabShoes = (TextView) rootView.findViewById(R.id.quan_section_xiebaopeishi_textview);
		stickyTabShoes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				category = 8;
				updateTabColors();
				ProgressDialog2.show(activity).show();
				loadProducts(1);
			}
		});

		stickyTabDigital = (TextView) rootView.findViewById(R.id.quan_section_shumadianqi_textview);
		stickyTabDigital.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				category = 9;
				updateTabColors();
				ProgressDialog2.show(activity).show();
				loadProducts(1);
			}
		});

		stickyTabMisc = (TextView) rootView.findViewById(R.id.quan_section_wentihuwai_textview);
		stickyTabMisc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				category = 10;
				updateTabColors();
				ProgressDialog2.show(activity).show();
				loadProducts(1);
			}
		});

		// Each tab row copies the other's horizontal offset. scrollTo to an unchanged offset does
		// not fire onScrollChanged again, so the pair settles instead of looping.
		sectionScrollView.setScrollViewListener(new ScrollViewListener() {
			@Override
			public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
				stickySectionScrollView.scrollTo(sectionScrollView.getScrollX(), 0);
			}
		});

		stickySectionScrollView.setScrollViewListener(new ScrollViewListener() {
			@Override
			public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
				sectionScrollView.scrollTo(stickySectionScrollView.getScrollX(), 0);
			}
		});

		// Applies the highlight for the restored category.
		updateTabColors();
	}

	/**
	 * First link of the load chain. It fetches banners, stores the data array and redraws, then
	 * calls loadAds with the same mode whether or not the request succeeds, so goods still load
	 * when banners fail.
	 */
	public void loadBanners(final int mode) {

		SignedParams params = new SignedParams();
		params.addParam("2", "position", 0);
		params.addParam("1", "page", 0);
		params.addParam("999", "page_size", 10000);

		AsyncHttpClient client = new AsyncHttpClient();
		if (app.getMemberInfo().getAuth().length() > 0) {
			client.addHeader("Authorization", app.getMemberInfo().getAuth());
		} else if (prefs.getAuth().length() > 0) {
			client.addHeader("Authorization", prefs.getAuth());
		}
		client.get("https://www.shop.example/v3/banner/banners", params.getParams(),
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {

						super.onSuccess(statusCode, headers, response);

						AppUtils.logUrl(response.toString());

						prefs.setAdBanner("");

						try {
							// A nonzero errno leaves the cached banners as they are, but they are
							// still redrawn and the chain still continues.
							if (response.optInt("errno") == 0) {
								JSONObject result = new JSONObject(response
										.optString("result"));

								// Parsing data as an array first means a value that is not a JSON
								// array throws before it is stored.
								JSONArray jsonArray = new JSONArray(
										result.getString("data"));
								prefs.setQuanBanner(result
										.getString("data"));
							}

						} catch (Exception e) {
							e.printStackTrace();
						}

						refreshBanners();

						loadAds(mode);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject response) {

						super.onFailure(statusCode, headers,
								throwable, response);

						loadAds(mode);

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						// A body that is not JSON goes to the JSON failure handler with a null
						// object, so this path also continues the chain.
						onFailure(statusCode, headers, throwable, (JSONObject) null);
					}
				});
	}

	/**
	 * Applies the same type dispatch as a banner tap, for a tapped ad image.
	 */
	public void onAdClicked(BannerInfo info) {
		if (info.getType() == 1) {
			if (info.getUrl().length() != 0 && !info.getUrl().equals("#")) {

				Intent intent = new Intent(activity,
						WebActivity.class);

				intent.putExtra("url", info.getUrl());
				startActivity(intent);

			}
		} else if (info.getType() == 2) {

			Intent intent = new Intent(activity,
					ActivityActivity.class);

			intent.putExtra("activityId", info.getActivityId());
			intent.putExtra("title", info.getTitle());
			startActivity(intent);

		} else if (info.getType() == 3) {
			openGoods(info.getProductId(), info.getRegimentation());
		}
	}

	/**
	 * All 22 tab views are reset to dark gray, and then the pair matching category is highlighted.
	 * A category outside 0 to 10 leaves every tab gray.
	 */
	public void updateTabColors() {

		tabAll.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));
		tabWomen.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));
		tabMen.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));
		tabUnderwear.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));
		tabBeauty.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));
		tabHome.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));
		tabBaby.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));
		tabFood.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));
		tabShoes.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));
		tabDigital.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));
		tabMisc.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));

		stickyTabAll.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));
		stickyTabWomen.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));
		stickyTabMen.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));
		stickyTabUnderwear.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));
		stickyTabBeauty.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));
		stickyTabHome.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));
		stickyTabBaby.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));
		stickyTabFood.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));
		stickyTabShoes.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));
		stickyTabDigital.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));
		stickyTabMisc.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));

		switch (category) {
			case 0:
				tabAll.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
				stickyTabAll.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
				break;
			case 1:
				tabWomen.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
				stickyTabWomen.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
				break;
			case 2:
				tabMen.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
				stickyTabMen.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
				break;
			case 3:
				tabUnderwear.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
				stickyTabUnderwear.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
				break;
			case 4:
				tabBeauty.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
				stickyTabBeauty.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
				break;
			case 5:
				tabHome.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
				stickyTabHome.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
				break;
			case 6:
				tabBaby.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
				stickyTabBaby.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
				break;
			case 7:
				tabFood.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
				stickyTabFood.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
				break;
			case 8:
				tabShoes.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
				stickyTabShoes.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
				break;
			case 9:
				tabDigital.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
				stickyTabDigital.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
				break;
			case 10:
				tabMisc.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
				stickyTabMisc.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
				break;
		}
	}

	/**
	 * Second link of the chain. It fetches ads with position 3, stores them and redraws, then
	 * calls loadProducts with the same mode on success or failure.
	 */
	public void loadAds(final int mode) {

		SignedParams params = new SignedParams();
		params.addParam("3", "position", 0);
		params.addParam("1", "page", 0);
		params.addParam("999", "page_size", 10000);

		AsyncHttpClient client = new AsyncHttpClient();
		if (app.getMemberInfo().getAuth().length() > 0) {
			client.addHeader("Authorization", app.getMemberInfo().getAuth());
		} else if (prefs.getAuth().length() > 0) {
			client.addHeader("Authorization", prefs.getAuth());
		}
		client.get("https://www.shop.example/v3/ad/tasks", params.getParams(),
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
								  JSONObject response) {

						super.onSuccess(statusCode, headers, response);

						AppUtils.logUrl(response.toString());

						prefs.setAdBanner("");

						try {

							// As with banners, a nonzero errno or a data value that is not an
							// array keeps the old ad cache.
							if (response.optInt("errno") == 0) {
								JSONObject result = new JSONObject(response
										.optString("result"));

								JSONArray jsonArray = new JSONArray(
										result.getString("data"));

								prefs.setQuanAd(result.getString("data"));
							}

						} catch (Exception e) {
							e.printStackTrace();
						}

						refreshAds();

						loadProducts(mode);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
								  Throwable throwable, JSONObject response) {

						super.onFailure(statusCode, headers,
								throwable, response);

						loadProducts(mode);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						onFailure(statusCode, headers, throwable, (JSONObject) null);
					}
				});
	}

	/**
	 * Rebuilds bannerItems from the cached JSON. An empty cache gives no items. A parse error
	 * partway keeps the items read before it, and the banner is notified in every case.
	 */
	public void refreshBanners() {
		bannerItems.clear();
		try {
			if (prefs.getQuanBanner().length() > 0) {
				JSONArray jsonArray = new JSONArray(
						prefs.getQuanBanner());

				for (int i = 0; i < jsonArray.length(); i++) {

					JSONObject itemJson = new JSONObject(
							jsonArray.getString(i));


					PromoInfo info = new PromoInfo();
					info.parseJson(itemJson);

					bannerItems.add(info);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		banner.notifyDataChanged();
	}

	/**
	 * Modes: 1 is a tab change, 2 is a pull-down refresh and 3 is a pull-up. Only mode 3 asks past
	 * page 1, and only modes 1 and 2 replace the stored goods.
	 */
	public void loadProducts(final int mode) {

		int page = 1;
		if (mode == 3) {
			// Pages hold 20 items, so 40 goods on screen give page 3; integer division means 45
			// goods also give page 3.
			page = goodsList.size() / 20 + 1;
		}
		// Copied into a final variable so the response handler can compare it with total_pages.
		final int requestedPage = page;

		SignedParams params = new SignedParams();
		params.addParam("2", "position", 0);
		params.addParam("0", "type", 0);
		params.addParam("" + category, "category", 0);
		params.addParam("" + page, "page", 0);
		params.addParam("20", "page_size", 10000);

		AsyncHttpClient client = new AsyncHttpClient();
		if (app.getMemberInfo().getAuth().length() > 0) {
			client.addHeader("Authorization", app.getMemberInfo().getAuth());
		} else if (prefs.getAuth().length() > 0) {
			client.addHeader("Authorization", prefs.getAuth());
		}
		client.get("https://www.shop.example/v3/product/products",
				params.getParams(), new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers,
								response);
						// The dialog and the pull indicator are closed before parsing, so they
						// close even when the body fails to parse.
						ProgressDialog2.dismissProgress();

						listView.onRefreshComplete();

						AppUtils.logUrl(response.toString());

						try {

							if (response.optInt("errno") == 0) {
								JSONObject result = new JSONObject(response
										.optString("result"));

								JSONArray jsonArray = new JSONArray(
										result.getString("data"));

								// Modes 1 and 2 start a fresh array. Mode 3 appends to goodsJson,
								// which the last refreshGoods rebuilt from the cache that is on
								// screen.
								if(mode == 1 || mode == 2){
									goodsJson = new JSONArray();
								}

								for (int i = 0; i < jsonArray.length(); i++) {
									goodsJson.put(jsonArray.get(i));
								}

								prefs.setQuanGoods(goodsJson.toString());
								// The category is saved only here, together with the goods it
								// produced.
								prefs.setQuanCategory(category);


								listView.setMode(PullToRefreshBase.Mode.BOTH);

								JSONObject meta = new JSONObject(result.optString("meta"));

								// Pull-up is turned off once the requested page reaches
								// total_pages: page 3 of 3 leaves only pull-down, while page 2 of
								// 3 keeps both. A meta without total_pages reads 0 and so also
								// turns pull-up off.
								int totalPages = meta.optInt("total_pages");
								if (requestedPage >= totalPages) {
									listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
								} else {
									listView.setMode(PullToRefreshBase.Mode.BOTH);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						// Runs after any successful response, even with a nonzero errno, and
						// redraws from the cache; the failure callbacks do not redraw.
						refreshGoods();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject response) {
						super.onFailure(statusCode, headers,
								throwable, response);
						ProgressDialog2.dismissProgress();

						listView.onRefreshComplete();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						onFailure(statusCode, headers, throwable, (JSONObject) null);
					}
				});
	}

	/**
	 * Rebuilds adItems from the cached JSON and binds at most three of them. With fewer than three
	 * ads, the remaining image views keep whatever image and listener they had before.
	 */
	public void refreshAds() {
		adItems.clear();
		try {
			if (prefs.getQuanAd().length() > 0) {
				JSONArray jsonArray = new JSONArray(
						prefs.getQuanAd());

				for (int i = 0; i < jsonArray.length(); i++) {

					JSONObject itemJson = new JSONObject(
							jsonArray.getString(i));


					BannerInfo info = new BannerInfo();
					info.parseJson(itemJson);

					adItems.add(info);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if(adItems.size() > 0) {
			final BannerInfo ad = adItems.get(0);
			ImageLoader.getInstance().displayImage(ad.getThumb(), adImageView0);
			adImageView0.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onAdClicked(ad);
				}
			});
		}

		if(adItems.size() > 1) {
			final BannerInfo ad = adItems.get(1);
			ImageLoader.getInstance().displayImage(ad.getThumb(), adImageView1);
			adImageView1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onAdClicked(ad);
				}
			});
		}

		if(adItems.size() > 2) {
			final BannerInfo ad = adItems.get(2);
			ImageLoader.getInstance().displayImage(ad.getThumb(), adImageView2);
			adImageView2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onAdClicked(ad);
				}
			});
		}
	}

	/**
	 * Rebuilds goodsList and goodsJson together from the cached goods, then lets initListView
	 * refresh the adapter. A parse error partway keeps the items read before it.
	 */
	public void refreshGoods() {
		goodsList.clear();
		goodsJson = new JSONArray();
		try {
			if (prefs.getQuanGoods().length() > 0) {
				JSONArray jsonArray = new JSONArray(
						prefs.getQuanGoods());

				for (int i = 0; i < jsonArray.length(); i++) {

					JSONObject itemJson = new JSONObject(
							jsonArray.getString(i));


					GoodsInfo info = new GoodsInfo();
					info.parseJson(itemJson);

					// A goods item with no rebate gets a coupon name built from price
					// minus coupon price, exact. Price 30 and coupon price 25.5 give
					// "领券减4.5元". A price that is not a number leaves the item without
					// one; an fprice that does not parse as a float throws and ends the
					// loop, and the items read before it are kept.
					if (info.getFprice().length() == 0
							|| Float.valueOf(info.getFprice()) == 0.0f) {
						try {
							info.setRemark("领券减"
									+ new BigDecimal(info.getPrice()).subtract(new BigDecimal(info.getQprice())).stripTrailingZeros().toPlainString()
									+ "元");
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}

					goodsList.add(info);
					// The parsed object goes into goodsJson as well, keeping it aligned with
					// goodsList for the next pull-up append.
					goodsJson.put(itemJson);

				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		initListView();
	}

	/**
	 * Fetches full goods detail for a banner or ad tap, showing a progress dialog that both
	 * callbacks dismiss, and then opens the detail or login screen.
	 */
	private void openGoods(String id, String regimentation) {

		ProgressDialog2.show(activity).show();
		SignedParams params = new SignedParams();
		params.addParam(regimentation, "regimentation", 0);
		params.addParam(id, "id", 10000);

		AsyncHttpClient client = new AsyncHttpClient();
		if (app.getMemberInfo().getAuth().length() > 0) {
			client.addHeader("Authorization", app.getMemberInfo().getAuth());
		} else if (prefs.getAuth().length() > 0) {
			client.addHeader("Authorization", prefs.getAuth());
		}
		client.get("https://www.shop.example/v3/product/detail", params.getParams(),
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers,
								response);
						ProgressDialog2.dismissProgress();

						AppUtils.logUrl(response.toString());

						try {

							if (response.optInt("errno") == 0) {
								JSONObject result = new JSONObject(response
										.optString("result"));

								JSONObject detailJson = new JSONObject(
										result.getString("data"));


								GoodsInfo info = new GoodsInfo();
								info.parseJson(detailJson);

								// Goods with regimentation "2" need a signed-in member; a member
								// id of 0 sends the user to the login screen instead of the detail
								// screen.
								if (info.getRegimentation().equals("2")
										&& app.getMemberInfo().getId() == 0) {

									Intent intent = new Intent(
											activity,
											LoginActivity.class);
									startActivity(intent);

								} else {

									Intent intent = new Intent(
											activity,
											GoodsInfoActivity.class);

									Bundle bundle = new Bundle();
									bundle.putSerializable("goodsInfo", info);

									intent.putExtras(bundle);

									startActivity(intent);
								}

							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject response) {
						super.onFailure(statusCode, headers,
								throwable, response);
						ProgressDialog2.dismissProgress();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						onFailure(statusCode, headers, throwable, (JSONObject) null);
					}
				});

	}

	/**
	 * Binds goods rows. A tap on a row opens the detail screen directly from the list item, with
	 * no detail request.
	 */
	private class GoodsAdapter extends BaseAdapter {
		private List<GoodsInfo> goods;

		private GoodsAdapter(List<GoodsInfo> list) {
			// Keeps the caller's list reference, which is goodsList here, so changes to that list
			// show after notifyDataSetChanged.
			goods = list == null ? new ArrayList<GoodsInfo>() : list;
		}

		private void loadThumb(final String url, final int dimension, final ImageView imageView) {
			// Rounds the requested size up to a multiple of 10: 333 becomes 340, asking for
			// url_340x340.jpg_.webp.
			final int size = (dimension + 9) / 10 * 10;
			String sizeUrl = url + "_" + size + "x" + size + ".jpg_.webp";
			ImageLoader.getInstance().displayImage(sizeUrl, imageView, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {

				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

					// On failure, a cap is computed as half of (screen width minus 10 dp), at most
					// 500, minus 40. Above the cap it retries 10 px smaller; at or below it, it
					// loads the plain url. On a 720 px screen at density 3 the cap is 305, so the
					// sizes tried are 360, 350 and so on down to 300, and then the plain url.
					int padding = (int) (10 * QuanFragment.this.getResources().getDisplayMetrics().density);
					int shortSize = (QuanFragment.this.getResources().getDisplayMetrics().widthPixels - padding) / 2;
					if (shortSize > 500) {
						shortSize = 500;
					}
					shortSize -= 40;

					if (size <= shortSize) {
						ImageLoader.getInstance().displayImage(url, imageView);
					} else {
						loadThumb(url, size - 10, imageView);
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

		public GoodsInfo getGoods(int i) {
			return goods.get(i);
		}

		@Override
		public int getCount() {
			return goods.size();
		}

		@Override
		public Object getItem(int i) {
			return this.getGoods(i);
		}

		@Override
		public long getItemId(int i) {
			// The row position serves as the id.
			return i;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			GoodsViewHolder holder;

			if (convertView == null) {

				convertView = LayoutInflater.from(activity).inflate(
						R.layout.listview_goods_item, null);

				holder = new GoodsViewHolder();

				holder.thumbView = (ImageView) convertView
						.findViewById(R.id.goods_item_thumb_imageview);
				holder.titleView = (TextView) convertView
						.findViewById(R.id.goods_item_title_textview);
				holder.priceView = (TextView) convertView
						.findViewById(R.id.goods_item_price_textview);

				holder.couponNameView = (TextView) convertView
						.findViewById(R.id.goods_item_qname_textview);

				holder.typeView = (TextView) convertView.findViewById(R.id.goods_item_type_textview);

				holder.couponPriceView = (TextView) convertView
						.findViewById(R.id.goods_item_qprice_textview);

				holder.channelView = (ImageView) convertView
						.findViewById(R.id.goods_item_channel_imageview);

				holder.couponLayout = (FrameLayout) convertView.findViewById(R.id.goods_item_quan_layout);

				holder.cashbackView = (TextView) convertView.findViewById(R.id.goods_item_fanli_textview);

			} else {
				holder = (GoodsViewHolder) convertView.getTag();
			}

			// The same holder is stored again for a reused view; a new view gets its holder here.
			convertView.setTag(holder);
			convertView.setClickable(true);

			// A new listener is set on every bind, so a recycled row opens the goods at its
			// current position, passing the list position and category along.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (getGoods(position).getRegimentation().equals("2")
							&& app.getMemberInfo().getId() == 0) {

						Intent intent = new Intent(activity,
								LoginActivity.class);
						startActivity(intent);

					} else {

						Intent intent = new Intent(
								activity, GoodsInfoActivity.class);

						Bundle bundle = new Bundle();
						bundle.putSerializable("goodsInfo", getGoods(position));
						bundle.putInt("position", 2);
						bundle.putInt("location", position);
						bundle.putInt("category", category);

						intent.putExtras(bundle);

						startActivity(intent);

					}
				}
			});

			// The thumbnail target is 120 dp, capped at 500 px; at density 3 that gives 360.
			int dimension = (int) (120 * QuanFragment.this.getResources().getDisplayMetrics().density);
			if (dimension > 500) {
				dimension = 500;
			}

			loadThumb(getGoods(position).getThumb(), dimension, holder.thumbView);

			holder.titleView.setText(getGoods(position).getTitle());
			holder.priceView.setText("￥" + getGoods(position).getPrice());

			// A positive fprice shows the row as a cashback item and hides the coupon frame.
			// Otherwise the row shows the coupon price with the remark that refreshGoods built,
			// and the cashback view is hidden.
			if (getGoods(position).getFprice().length() > 0
					&& Float.valueOf(getGoods(position).getFprice()) > 0.0f) {
				holder.typeView.setText("返利");
				holder.couponPriceView.setText("￥"
						+ getGoods(position).getFprice());
				holder.couponNameView.setText("");
				holder.couponLayout.setVisibility(View.GONE);
				holder.cashbackView.setVisibility(View.VISIBLE);
			} else {
				holder.typeView.setText("券后价");
				holder.couponPriceView.setText("￥"
						+ getGoods(position).getQprice());
				holder.couponNameView.setText(getGoods(position).getRemark());
				holder.couponLayout.setVisibility(View.VISIBLE);
				holder.cashbackView.setVisibility(View.GONE);
			}

			switch (getGoods(position).getChannel()) {
				case 1:
					holder.channelView.setImageResource(R.drawable.tb_icon);
					break;
				case 2:
					holder.channelView
							.setImageResource(R.drawable.tmall_icon);
					break;
				case 3:
					holder.channelView.setImageResource(R.drawable.jd_icon);
					break;
				default:
					// The icon is cleared for unknown channels so a recycled row does not keep the
					// previous item's icon.
					holder.channelView.setImageDrawable(null);
					break;
			}

			return convertView;
		}

		private class GoodsViewHolder {
			public ImageView thumbView;
			public TextView titleView;
			public TextView priceView;
			public TextView couponNameView;
			public TextView typeView;
			public TextView couponPriceView;
			public ImageView channelView;
			public FrameLayout couponLayout;
			public TextView cashbackView;
		}
	}
}
