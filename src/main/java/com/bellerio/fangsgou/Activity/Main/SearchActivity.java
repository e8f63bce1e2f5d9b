/*
 * Searches a product endpoint by keyword and shows either the saved keyword history or a paged
 * goods list, never both at once. The history is kept in preferences as one JSON array string:
 * loadHistory reads it into historyWords, searchOnClick moves the chosen word to the front and
 * writes it back, and the footer row clears it. searchOnClick then empties goodsList and calls
 * loadGoods, whose callback merges each 20-item page into goodsList and sets which pull gestures
 * are allowed; pulling down reloads page 1 and pulling up asks for the next page. initViews must
 * run after setContentView, because every later method uses the views and prefs it sets.
 */
package com.bellerio.fangsgou.Activity.Main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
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

public class SearchActivity extends Activity {
	private Activity activity;
	private Preferences prefs;
	private FangsgouApplication app;
	
	// 浏览历史
	private EditText searchEditText;
	private ListView wordListView;
	private KeywordAdapter wordAdapter;
	private List<String> historyWords;
	private LinearLayout footerView;
	
	// 商品列表
	private LinearLayout warnLayout;
	private PullToRefreshListView goodsListView;
	private GoodsAdapter goodsAdapter;
	private List<GoodsInfo> goodsList;
	
	// 在线客服
	private LinearLayout askButton;
	
	/**
	 * Binds every view and listener, then shows the history. The goods list starts hidden and only
	 * appears once searchOnClick runs.
	 */
	private void initViews() {
		prefs = Preferences.getInstance(activity);
		app = FangsgouApplication.getInstance();
		
		// 搜索
		searchEditText = (EditText) findViewById(R.id.search_edittext);
		// The same stored hint string is the fallback keyword when searchOnClick finds the box
		// empty.
		searchEditText.setHint(prefs.getSearch());
		searchEditText.addTextChangedListener(this.textWatcher);
		searchEditText.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Returning false leaves the editor's default handling of the action in place.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchOnClick(v);
				}
				return false;
			}
		});

		// 在线客服
		askButton = (LinearLayout) findViewById(R.id.search_ask_button);
		askButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialogHelper alertDialog = new AlertDialogHelper();
				alertDialog.setListener(new AlertDialogListener() {
					@Override
					public void onConfirm() {
						// If no installed app handles this link, startActivity throws, and the
						// catch shows a toast instead of crashing.
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=123456789&version=1&src_type=web"));
							startActivity(intent);
						} catch (Exception exception) {
							exception.printStackTrace();
							AppUtils.showToast(activity, "请安装最新版本QQ");
						}
					}
					
					@Override
					public void onCancel() { }
				});
				alertDialog.showAlert(activity, "温馨提示", "是否打开QQ联系客服", "否", "是");
			}
		});
		
		// 历史记录
		// 脚部
		LayoutInflater inflater = LayoutInflater.from(activity);
        footerView = (LinearLayout) inflater.inflate(R.layout.activity_search_foot, null);
		// Clicking the footer wipes the stored history, and loadHistory then rebuilds an empty
		// list, which also removes this footer.
		footerView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				prefs.setSearchWord("");
				
				loadHistory();
			}
		});
		wordListView = (ListView) findViewById(R.id.search_word_listview);
		historyWords = new ArrayList<String>();
		// The footer is added before the adapter is set, because older ListView versions only
		// accept footers added first. loadHistory later removes it and adds it back only when
		// there are words.
		wordListView.addFooterView(footerView);
    	refreshWords();
		
		// 搜索内容
		warnLayout = (LinearLayout) findViewById(R.id.search_warn_layout);
		goodsListView = (PullToRefreshListView) findViewById(R.id.search_goods_listview);
		goodsListView.setVisibility(View.GONE);
		goodsList = new ArrayList<GoodsInfo>();
    	refreshGoods();
    	
    	loadHistory();
	}
	
	// 搜索记录
    private void refreshWords() {
    	// The first call wraps the shared historyWords list. Later calls only notify, so that list
    	// must be changed in place and never replaced.
    	if (wordAdapter == null) {
    		wordAdapter = new KeywordAdapter(historyWords);
    		wordListView.setAdapter(wordAdapter);
    	} else {
    		wordAdapter.notifyDataSetChanged();
    	}
    }
	
    // 商品列表
	private void refreshGoods() {
		// Same pattern as refreshWords: the adapter reads goodsList directly, so the list is
		// mutated in place.
		if (goodsAdapter == null) {
			goodsAdapter = new GoodsAdapter(goodsList);
    		goodsListView.setAdapter(goodsAdapter);
		} else {
    		goodsAdapter.notifyDataSetChanged();
		}

    	// Each call installs a fresh listener. Pull-down sends type 2, which reloads page 1;
    	// pull-up sends type 3, which fetches the next page.
    	goodsListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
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
     * Rebuilds historyWords from the stored string and switches the screen back to the history
     * list. An empty string gives an empty list, and so does a string that is not a JSON array,
     * since the parse throws before anything is added.
     */
    public void loadHistory() {
    	historyWords.clear();
    	if (prefs.getSearchWord().length() > 0) {
    		try {
   				JSONArray words = new JSONArray(prefs.getSearchWord());
   				for (int i=0; i<words.length(); i++) {
   					historyWords.add(words.optString(i));
    			}
    		} catch (Exception exception) {
    			exception.printStackTrace();
    		}
    	}

    	// 搜索框
		if (wordListView.getFooterViewsCount() > 0) {
			wordListView.removeFooterView(footerView);
		}
		if (historyWords.size() > 0) {
			wordListView.addFooterView(footerView);
		}
		refreshWords();
		wordListView.setVisibility(View.VISIBLE);
		
		// 商品列表
		warnLayout.setVisibility(View.GONE);
		goodsListView.setVisibility(View.GONE);
    }
    
	// 加载商品列表
    public void loadGoods(int loadType) {
		// 载入起始页
		int page = 1;
		if (loadType == 3) {
			page = (goodsList.size() / 20) + 1;
		}
		
    	SignedParams params = new SignedParams();
		params.addParam("3", "position", 0);
 		params.addParam("0", "type", 0);
		params.addParam("0", "category", 0);
		params.addParam(searchEditText.getText().toString(), "keywords", 0);
		params.addParam(page+"", "page", 0);
		params.addParam("20", "page_size", 10000);
		AsyncHttpClient client = new AsyncHttpClient();
		// The in-memory member token wins; the token saved in preferences is the fallback, and
		// with neither the request goes without an Authorization header.
		if (app.getMemberInfo().getAuth().length() > 0) {
			client.addHeader("Authorization", app.getMemberInfo().getAuth());
		} else if (prefs.getAuth().length() > 0) {
			client.addHeader("Authorization", prefs.getAuth());
		}
		// Captured for the callback, so the last-page check compares against the page this request
		// asked for, and a page of an earlier keyword is not added to a later search's list.
		final int requestPage = page;
		final String requestWords = searchEditText.getText().toString();
		client.get("https://www.shop-host.example/v3/product/products", params.getParams(), new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				// A failed request keeps the current list. The warning shows only when nothing is
				// loaded.
				ProgressDialog2.dismissProgress();
				
				goodsListView.onRefreshComplete();
				if (goodsList.size() == 0) {
					warnLayout.setVisibility(View.VISIBLE);
				} else {
					warnLayout.setVisibility(View.GONE);
				}
				
				refreshGoods();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				// A non-JSON failure body goes through the JSON failure path with a null body, so
				// both cases reset the UI the same way.
				onFailure(statusCode, headers, throwable, (JSONObject) null);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				// The spinner and pull gesture end before the keyword check, so a dropped response
				// never leaves them running.
				ProgressDialog2.dismissProgress();
				goodsListView.onRefreshComplete();
				if (!requestWords.equals(searchEditText.getText().toString())) {
					return;
				}
				
				AppUtils.logUrl(response.toString());
				// Only errno 0 is read; any other value leaves the list as it was and just updates
				// the warning.
				if (response.optInt("errno") == 0) {
					try {
	   	    			JSONObject result = new JSONObject(response.optString("result"));
	   	    			JSONArray data = new JSONArray(result.getString("data"));
	   	    			// Items are collected in a separate list first, so a parse error partway
	   	    			// through the page leaves goodsList unchanged.
	   	    			List<GoodsInfo> pageGoods = new ArrayList<GoodsInfo>();
	   	    			for (int i=0; i<data.length(); i++) {
	   	    				JSONObject item = new JSONObject(data.getString(i));
	   	    				GoodsInfo goods = new GoodsInfo();
		   	    			goods.parseJson(item);
		   	    			// Without a rebate price, the remark is the coupon saving
		   	    			// in exact decimals. For example, 59.9 - 40.5 gives
		   	    			// "领券减19.4元". A non-numeric price leaves the item
		   	    			// without a remark.
		   	    			if (goods.getFprice().length() == 0 || Float.valueOf(goods.getFprice()) == 0) {
		   	    				try {
		   	    					goods.setRemark("领券减" + new BigDecimal(goods.getPrice()).subtract(new BigDecimal(goods.getQprice())).stripTrailingZeros().toPlainString() + "元");
		   	    				} catch (NumberFormatException e) {
		   	    					e.printStackTrace();
		   	    				}
		   	    			}
	   	    				pageGoods.add(goods);
	   	    			}
	   	    					
	   	    			// Types 1 and 2 replace the list; type 3 appends the new page.
	   	    			if (loadType == 1 || loadType == 2) {
				    		goodsList.clear();
				    	}
	   	    			goodsList.addAll(pageGoods);
	   	    		    	
	   				    // BOTH is set before meta is parsed, so if that parse throws after the
	   				    // merge, pull-up stays enabled.
	   				    goodsListView.setMode(Mode.BOTH);
	   	    			JSONObject meta = new JSONObject(result.optString("meta"));
	   	    			int totalPages = meta.optInt("total_pages");
	   	    			// On the last page only pull-down is allowed. Example: requestPage 3 with
	   	    			// total_pages 3 turns pull-up off. A missing total_pages reads as 0, which
	   	    			// also counts as the last page.
	   	    			if (requestPage >= totalPages) {
	   				        goodsListView.setMode(Mode.PULL_FROM_START);
	   	    			} else {
	   				        goodsListView.setMode(Mode.BOTH);
	   	    			}
	   	    		} catch (Exception exception) {
	   	    			exception.printStackTrace();
	   	    		}
				}

				if (goodsList.size() == 0) {
					warnLayout.setVisibility(View.VISIBLE);
				} else {
					warnLayout.setVisibility(View.GONE);
				}

				refreshGoods();
			}
		});
    }
    
	/**
	 * Backed by goodsList itself, so changes to that list show after notifyDataSetChanged.
	 */
	private class GoodsAdapter extends BaseAdapter {
		private List<GoodsInfo> goods;

		private GoodsAdapter(List<GoodsInfo> data) {
			this.goods = data == null ? new ArrayList<GoodsInfo>() : data;
		}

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
			public ImageView thumbView;
			public TextView titleView;
			public TextView priceView;
			public TextView couponNameView;
			public TextView typeView;
			public TextView couponPriceView;
			public ImageView channelView;
			public FrameLayout couponLayout;
			public TextView rebateView;
		}

		/**
		 * Requests a server-resized copy by adding a size suffix, with length rounded up to a
		 * multiple of 10 (357 becomes 360). On failure it retries 10 px smaller while the size is
		 * above the column limit minus 40, then falls back to the plain url. Example: with a limit
		 * of 500, a 480 size tries 480, then 470, then 460, then the plain url.
		 */
		private void loadImage(final String url, final int length, final ImageView imageView) {
			int size = ((length + 9) / 10) * 10;
			String uri = url + "_" + size + "x" + size + ".jpg_.webp";
	    	ImageLoader.getInstance().displayImage(uri, imageView, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					int paddingLen = (int)(10 * getResources().getDisplayMetrics().density);
					// The limit is half the screen width less the padding, capped at 500. Example:
					// a 1080 px screen at density 3 gives (1080 - 30) / 2 = 525, which is capped
					// to 500.
					int lengthLimit = (getResources().getDisplayMetrics().widthPixels - paddingLen) / 2;
					if (lengthLimit > 500) {
						lengthLimit = 500;
					}
					if (size > lengthLimit - 40) {
						loadImage(url, size-10, imageView);
					} else {
						ImageLoader.getInstance().displayImage(url, imageView);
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
		
		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			GoodsViewHolder holder = null;
			// A new row inflates the layout and looks up each child view once. A recycled row
			// takes its holder from the tag, which the next line sets on both paths.
			if (view == null) {
				view = LayoutInflater.from(activity).inflate(R.layout.listview_goods_item, null);
				holder = new GoodsViewHolder();
				holder.thumbView = (ImageView) view.findViewById(R.id.goods_item_thumb_imageview);
				holder.titleView = (TextView) view.findViewById(R.id.goods_item_title_textview);
				holder.priceView = (TextView) view.findViewById(R.id.goods_item_price_textview);
				holder.couponNameView = (TextView) view.findViewById(R.id.goods_item_qname_textview);
				holder.typeView = (TextView) view.findViewById(R.id.goods_item_type_textview);
				holder.couponPriceView = (TextView) view.findViewById(R.id.goods_item_qprice_textview);
				holder.channelView = (ImageView) view.findViewById(R.id.goods_item_channel_imageview);
				holder.couponLayout = (FrameLayout) view.findViewById(R.id.goods_item_quan_layout);
				holder.rebateView = (TextView) view.findViewById(R.id.goods_item_fanli_textview);
			} else {
				holder = (GoodsViewHolder) view.getTag();
			}
			view.setTag(holder);

			view.setClickable(true);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Items whose regimentation is "2" need a signed-in member. A member id of 0
					// counts as signed out, so those users go to login instead of the detail
					// screen.
					if (getGoods(position).getRegimentation().equals("2") && app.getMemberInfo().getId() == 0) {
						Intent intent = new Intent(activity, LoginActivity.class);
						startActivity(intent);
					} else {
						Intent intent = new Intent(activity, GoodsInfoActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("goodsInfo", getGoods(position));
						intent.putExtras(bundle);
						startActivity(intent);
					}
				}
			});
			
			// 商品主图
			int length = (int) (120 * getResources().getDisplayMetrics().density);
			if (length > 500) {
				length = 500;
			}
			loadImage(getGoods(position).getThumb(), length, holder.thumbView);
			
			// 主要信息
			holder.titleView.setText(getGoods(position).getTitle());
			holder.priceView.setText("￥" + getGoods(position).getPrice());
			
			// 券/返利信息
			if (getGoods(position).getFprice().length() > 0 && Float.valueOf(getGoods(position).getFprice()) > 0) {
				holder.typeView.setText("返利");
				holder.couponPriceView.setText("￥" + getGoods(position).getFprice());
				holder.couponNameView.setText("");
				holder.couponLayout.setVisibility(View.GONE);
				holder.rebateView.setVisibility(View.VISIBLE);
			} else {
				holder.typeView.setText("券后价");
				holder.couponPriceView.setText("￥" + getGoods(position).getQprice());
				holder.couponNameView.setText(getGoods(position).getRemark());
				holder.couponLayout.setVisibility(View.VISIBLE);
				holder.rebateView.setVisibility(View.GONE);
			}
						
			// 标签
			switch (getGoods(position).getChannel()) {
				case 1:
					holder.channelView.setImageResource(R.drawable.tb_icon);
					break;
				
				case 2:
					holder.channelView.setImageResource(R.drawable.tmall_icon);
					break;
				
				case 3:
					holder.channelView.setImageResource(R.drawable.jd_icon);
					break;
				// Clearing the icon stops a recycled row from keeping the previous item's channel
				// icon.
				default:
					holder.channelView.setImageDrawable(null);
					break;
			}
			
			return view;
		}
	}
	
	// 搜索历史
	private class KeywordAdapter extends BaseAdapter {
		private List<String> words;

		private KeywordAdapter(List<String> data) {
			this.words = data == null ? new ArrayList<String>() : data;
		}

		public String getWord(int position) {
			return words.get(position);
		}

		@Override
		public int getCount() {
			return words.size();
		}

		@Override
		public Object getItem(int position) {
			return getWord(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private class KeywordViewHolder {
			public TextView titleView;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			KeywordViewHolder holder = null;
			if (view == null) {
				view = LayoutInflater.from(activity).inflate(R.layout.listview_search_item, null);
				holder = new KeywordViewHolder();
				holder.titleView = (TextView) view.findViewById(R.id.search_item_title_textview);
			} else {
				holder = (KeywordViewHolder) view.getTag();
			}
			view.setTag(holder);

			view.setClickable(true);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The text is set first because searchOnClick reads the keyword from the box.
					// Since the text is not empty, the text watcher does not reload the history.
					searchEditText.setText(getWord(position));
					searchOnClick(v);
				}
			});
			
			holder.titleView.setText(getWord(position));
			
			return view;
		}
	}
	
    public void backOnClick(View v) {
    	finish();
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_search);
		
		this.activity = this;
		
		this.initViews();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(activity);
		MobclickAgent.onPageEnd("搜索界面");
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(activity);
		MobclickAgent.onPageStart("搜索界面");
	}
    
    TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) { }

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (searchEditText.getText().length() == 0) {
				loadHistory();
			}
		}
    };
	
	public void searchOnClick(View v) {
		// A blank box falls back to the hint, with its fixed leading label removed.
		if (searchEditText.getText().toString().trim().length() == 0) {
			searchEditText.setText(prefs.getSearch().replace("大家都在搜：", ""));
		}
		
		// When the text holds 【 and 】, the text between them replaces the box contents. The greedy
		// group runs from the first 【 to the last 】.
		Pattern pattern = Pattern.compile("【(.*)】");
		Matcher matcher = pattern.matcher(searchEditText.getText());
		while (matcher.find()) {
			searchEditText.setText(matcher.group(1));
		}
		
		searchEditText.setSelection(searchEditText.getText().length());
		
    	// 清理搜索结果
    	goodsList.clear();
    	refreshGoods();
    	
    	// 更新历史
		if (historyWords.contains(searchEditText.getText().toString())) {
			historyWords.remove(searchEditText.getText().toString());
		}
		historyWords.add(0, searchEditText.getText().toString());
		JSONArray jsonArray = new JSONArray();
		for (String word : historyWords) {
			jsonArray.put(word);
		}
		prefs.setSearchWord(jsonArray.toString());
    	AppUtils.hideKeyboard(activity);

    	// The request runs asynchronously, so the visibility switch below happens before its
    	// callback decides whether the warning shows.
    	loadGoods(1);
     
		// 搜索框
		wordListView.setVisibility(View.GONE);				
		warnLayout.setVisibility(View.GONE);
		goodsListView.setVisibility(View.VISIBLE);
    }
}
