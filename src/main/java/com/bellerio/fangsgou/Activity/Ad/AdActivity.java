/*
 * Screen that shows a pull-to-refresh list of tasks under a header image that opens
 * AdGuideActivity. The list is drawn only from task JSON cached in Preferences. Startup shows the
 * cache, then requests the task list, saves the returned data array into the cache and redraws
 * from it. In parallel, loadShareTemplates fills adItems. Tapping a task sends a member whose id
 * is 0 to LoginActivity; otherwise it opens another screen or shares a matching template through
 * ShareSDK, and once a share completes, executeTask reports it to the server.
 */
package com.bellerio.fangsgou.Activity.Ad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.bellerio.fangsgou.Activity.Invite.InviteActivity;
import com.bellerio.fangsgou.Activity.Login.LoginActivity;
import com.bellerio.fangsgou.Activity.Show.ShowActivity;
import com.bellerio.fangsgou.Application.FangsgouApplication;
import com.bellerio.fangsgou.Common.HR.ProgressDialog2;
import com.bellerio.fangsgou.Common.request.SignedParams;
import com.bellerio.fangsgou.Common.util.AppUtils;
import com.bellerio.fangsgou.Common.util.Preferences;
import com.bellerio.fangsgou.Model.NoticeInfo;
import com.bellerio.fangsgou.Model.TaskDetail;
import com.bellerio.fangsgou.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/*
   任务列表
 */

public class AdActivity extends Activity
{
	/**
	 * Set to this in onCreate before initViews runs, and used as the Context for inflating views,
	 * reading Preferences and building Intents.
	 */
	private Activity activity;
	private FangsgouApplication app;
	private Preferences prefs;
	private PullToRefreshListView listView;
	private TaskAdapter adapter;
	private LinearLayout headerView;
	private ImageView guideButton;
	/**
	 * The same list instance is held by TaskAdapter, so clearing and refilling it followed by
	 * notifyDataSetChanged is enough to update the ListView.
	 */
	private List<TaskDetail> taskItems;
	/**
	 * Empty until the share-template response arrives, so tapping a share task before then finds
	 * no template and shares nothing.
	 */
	private List<NoticeInfo> adItems;
	
	/**
	 * Reports a finished share task to the server, with the member's uuid and the task id as
	 * signed parameters. It is called from the ShareSDK onComplete callbacks.
	 */
	private void executeTask(int taskId)
	{
		SignedParams params = new SignedParams();
		params.addParam(this.app.getMemberInfo().getUuid(), "uuid", 0);
		params.addParam(taskId+"", "id", 10000);
		
		AsyncHttpClient httpClient = new AsyncHttpClient();
		// The in-memory member token wins, the token saved in Preferences is the fallback, and
		// with both empty the request goes out without an Authorization header. loadShareTemplates
		// and loadTasks use the same rule.
		if (this.app.getMemberInfo().getAuth().length() > 0)
		{
			httpClient.addHeader("Authorization", this.app.getMemberInfo().getAuth());
		}
		else if (this.prefs.getAuth().length() > 0)
		{
			httpClient.addHeader("Authorization", this.prefs.getAuth());
		}
		httpClient.get("https://www.shop-service.example/v4/tasks/execute", params.getParams(), new JsonHttpResponseHandler()
		{
			@Override
			public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject jsonObject)
			{
				super.onFailure(i, headers, throwable, jsonObject);
			}

			@Override
			public void onSuccess(int i, Header[] headers, JSONObject jsonObject)
			{
				super.onSuccess(i, headers, jsonObject);
				AppUtils.logUrl(jsonObject.toString());
				// Only errno 0 counts as success; any other value, or a missing errno (optInt
				// gives 0 only when it parses), is ignored without any feedback.
				if (jsonObject.optInt("errno") == 0)
				{
					try
					{
						// optString turns the result value into text, so this parse works whether
						// the server sends result as a nested object or as a JSON-encoded string.
						JSONObject result = new JSONObject(jsonObject.optString("result"));
						result.optString("integral");
						AppUtils.showToast(AdActivity.this.activity, "");
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	/**
	 * prefs and app must be set first because the requests started at the end read auth tokens
	 * from them.
	 */
	private void initViews()
	{
		this.prefs = Preferences.getInstance(activity);
		this.app = FangsgouApplication.getInstance();
		
		//找到PullToRefresh刷新控件
		this.listView = ((PullToRefreshListView)findViewById(R.id.task_listview));
		this.taskItems = new ArrayList<TaskDetail>();
		this.headerView = ((LinearLayout)LayoutInflater.from(this.activity).inflate(R.layout.activity_ad_head, null));
		this.guideButton = ((ImageView)this.headerView.findViewById(R.id.ad_guide_button));
		this.guideButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				AdActivity.this.startActivity(new Intent(AdActivity.this.activity, AdGuideActivity.class));
			}
		});
		// The header is added before refreshList sets the adapter, which older ListView versions
		// require.
		this.listView.getRefreshableView().addHeaderView(this.headerView);
		this.adItems = new ArrayList<NoticeInfo>();
		// The adapter is bound to the still-empty list first, so the cached tasks and then the
		// server tasks can be shown through notifyDataSetChanged.
		refreshList();
		loadTasksFromCache();
		loadTasks();
	}
	
	/**
	 * Fetches share templates with type 0 and rebuilds adItems from them. Each data item holds a
	 * description whose data field is parsed into a NoticeInfo.
	 */
	private void loadShareTemplates()
	{
		SignedParams params = new SignedParams();
		params.addParam("0", "type", 10000);
		AsyncHttpClient httpClient = new AsyncHttpClient();
		if (this.app.getMemberInfo().getAuth().length() > 0)
		{
			httpClient.addHeader("Authorization", this.app.getMemberInfo().getAuth());
		}
		else if (this.prefs.getAuth().length() > 0)
		{
			httpClient.addHeader("Authorization", this.prefs.getAuth());
		}
		httpClient.get("https://www.shop-service.example/v3/share/template", params.getParams(), new JsonHttpResponseHandler()
		{
			@Override
			public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject jsonObject)
			{
				super.onFailure(i, headers, throwable, jsonObject);
			}

			@Override
			public void onSuccess(int i, Header[] headers, JSONObject jsonObject)
			{
				super.onSuccess(i, headers, jsonObject);
				AppUtils.logUrl(jsonObject.toString());
				if (jsonObject.optInt("errno") == 0)
				{
					try
					{
						JSONObject result = new JSONObject(jsonObject.optString("result"));
						JSONArray data = new JSONArray(result.getString("data"));
						// Clearing happens only after result and data parse, so a malformed
						// response keeps the old templates. A bad item partway through leaves only
						// the items parsed before it.
						AdActivity.this.adItems.clear();
						for (int j = 0; j < data.length(); j++)
						{
							JSONObject item = new JSONObject(data.getString(j));
							JSONObject description = new JSONObject(item.optString("description"));
							JSONObject shareData = new JSONObject(description.optString("data"));
							NoticeInfo noticeInfo = new NoticeInfo();
							noticeInfo.parseJson(shareData);
							AdActivity.this.adItems.add(noticeInfo);
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	/**
	 * The first call creates the adapter; later calls only notify it. The refresh listener is set
	 * again on every call, and each time it replaces the previous one.
	 */
	private void refreshList()
	{
		if (this.adapter == null)
		{
			this.adapter = new TaskAdapter(this.taskItems);
			this.listView.setAdapter(this.adapter);
		}
		else
		{
			this.adapter.notifyDataSetChanged();
		}
		this.listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
		{
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
			{
				// Pull-down reloads from the server, and the response handler ends the refresh
				// indicator. Pull-up does nothing.
				AdActivity.this.loadTasks();
			}
			
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {}
		});
	}

	/**
	 * Rebuilds taskItems from the JSON array string in Preferences. An empty cache gives an empty
	 * list. If parsing fails partway, the tasks read before the failure stay, and the list is
	 * redrawn in every case.
	 */
	public void loadTasksFromCache()
	{
		this.taskItems.clear();
		if (this.prefs.getAdTask().length() > 0)
		{
			try
			{
				JSONArray tasks = new JSONArray(this.prefs.getAdTask());
				for (int i = 0; i < tasks.length(); i++)
				{
					JSONObject item = new JSONObject(tasks.getString(i));
					TaskDetail task = new TaskDetail();
					task.parseJson(item);
					this.taskItems.add(task);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		refreshList();
	}

	/**
	 * Requests page 1 with a page size of 999, so one request is expected to return the whole task
	 * list.
	 */
	public void loadTasks()
	{
		SignedParams params = new SignedParams();
		params.addParam("1", "page", 0);
		params.addParam("999", "page_size", 10000);
		AsyncHttpClient httpClient = new AsyncHttpClient();
		if (this.app.getMemberInfo().getAuth().length() > 0)
		{
			httpClient.addHeader("Authorization", this.app.getMemberInfo().getAuth());
		}
		else if (this.prefs.getAuth().length() > 0)
		{
			httpClient.addHeader("Authorization", this.prefs.getAuth());
		}
		
		httpClient.get("https://www.shop-service.example/v3/tasks/tasks", params.getParams(), new JsonHttpResponseHandler()
		{
			@Override
			public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject jsonObject)
			{
				super.onFailure(i, headers, throwable, jsonObject);
				// Both failure paths stop the progress dialog and the pull-to-refresh spinner, so
				// a failed reload does not leave them showing.
				ProgressDialog2.dismissProgress();
				AdActivity.this.listView.onRefreshComplete();
			}

			@Override
			public void onFailure(int i, Header[] headers, String responseString, Throwable throwable)
			{
				// Failures whose body is not JSON are sent to the JSON overload, so they get the
				// same cleanup.
				onFailure(i, headers, throwable, (JSONObject) null);
			}

			@Override
			public void onSuccess(int i, Header[] headers, JSONObject jsonObject)
			{
				super.onSuccess(i, headers, jsonObject);
				ProgressDialog2.dismissProgress();
				AdActivity.this.listView.onRefreshComplete();
				AppUtils.logUrl(jsonObject.toString());
				
				if (jsonObject.optInt("errno") == 0)
				{
					try
					{
						JSONObject result = new JSONObject(jsonObject.optString("result"));
						// The data string is parsed as an array before it is saved, so a value
						// that is not a valid array throws and the previous cache stays.
						JSONArray data = new JSONArray(result.getString("data"));
						AdActivity.this.prefs.setAdTask(result.getString("data"));
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				// The list is redrawn from the cache whatever errno was, so on an error response
				// the previously cached tasks are shown again.
				AdActivity.this.loadTasksFromCache();
			}
		});
	}
	
	public void backOnClick(View view)
	{
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ad);
		// Must come before initViews, which uses activity for Preferences and for inflating the
		// header.
		this.activity = this;
		initViews();
		loadShareTemplates();
	}

	public void onPause()
	{
		super.onPause();
		// Closes the page-tracking session that onResume opens; the two calls must stay paired.
		MobclickAgent.onPageEnd("");
	}
	
	public void onResume()
	{
		super.onResume();
		MobclickAgent.onPageStart("");
	}

	/**
	 * List adapter over the shared taskItems list. Each row shows a task's thumbnail, name and
	 * description, and handles the tap for that task.
	 */
	private class TaskAdapter extends BaseAdapter
	{
		private List<TaskDetail> items;
		
		public TaskAdapter(List<TaskDetail> items)
		{
			// A null list is replaced by an empty one here; AdActivity always passes its own list.
			if (items == null) {
			  items = new ArrayList<TaskDetail>();
			}
			this.items = items;
		}
		
		public TaskDetail getTaskItem(int position)
		{
			return this.items.get(position);
		}
		
		public int getCount()
		{
			return this.items.size();
		}
		
		public Object getItem(int position)
		{
			return getTaskItem(position);
		}
		
		public long getItemId(int position)
		{
			return position;
		}
		
		/**
		 * Reuses recycled rows through the ViewHolder stored in the row's tag. A new click
		 * listener is attached on every bind, so each listener uses the position it was bound for.
		 */
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			if (convertView == null)
			{
				convertView = LayoutInflater.from(AdActivity.this.activity).inflate(R.layout.activity_ad_item, null);
				holder = new ViewHolder();
				holder.thumb = ((ImageView)convertView.findViewById(R.id.ad_item_thumb_imageview));
				holder.nameText = ((TextView)convertView.findViewById(R.id.ad_item_name_textview));
				holder.descText = ((TextView)convertView.findViewById(R.id.ad_item_desc_textview));
				holder.pointsText = ((TextView)convertView.findViewById(R.id.ad_item_jifen_textview));
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}
			convertView.setTag(holder);
			convertView.setClickable(true);
			convertView.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					// A member id of 0 sends the user to log in; no task action runs.
					if (AdActivity.this.app.getMemberInfo().getId() == 0)
					{
						AdActivity.this.startActivity(new Intent(AdActivity.this.activity, LoginActivity.class));
					}
					else
					{
						// Task ids pick the action: 1 opens SignActivity, 2 to 4 share a template,
						// 5 opens ShowActivity and 6 opens InviteActivity. Any other id does
						// nothing.
						if (getTaskItem(position).getId() == 1)
						{
							AdActivity.this.startActivity(new Intent(AdActivity.this.activity, SignActivity.class));
						}
						else if(getTaskItem(position).getId() == 2)//微信分享
						{
							// Task 2 shares to WeChat Moments each template whose id is 2; if
							// several match, several shares start.
							for (NoticeInfo noticeInfo : AdActivity.this.adItems) {
								if (noticeInfo.getId() == 2) {
									int shareType = 1;
									// Template type 1 maps to an image share and type 2 to a
									// webpage share. Any other type, 3 included, keeps the default
									// share type value 1.
									if (noticeInfo.getType() == 1) {
										shareType = Platform.SHARE_IMAGE;
									} else if (noticeInfo.getType() == 2) {
										shareType = Platform.SHARE_WEBPAGE;
									} else if (noticeInfo.getType() == 3) {
										shareType = 1;
									}
									Platform.ShareParams shareParams = new Platform.ShareParams();
									shareParams.setShareType(shareType);
									shareParams.setTitle(noticeInfo.getTitle());
									shareParams.setImageUrl(noticeInfo.getThumb());
									shareParams.setUrl(noticeInfo.getUrl());
									Platform wechatMoments = ShareSDK.getPlatform(WechatMoments.NAME);
									wechatMoments.setPlatformActionListener(new PlatformActionListener() {
										@Override
										public void onCancel(Platform platform, int action) {
											AppUtils.showToast(AdActivity.this.activity, "");
										}

										@Override
										public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
										// Only a completed share reports the task. A cancel shows
										// a toast, and an error is ignored.
										AdActivity.this.executeTask(2);
										}

										@Override
										public void onError(Platform platform, int action, Throwable t) {
										}

									});
									wechatMoments.share(shareParams);
								}
							}
						}
						else if(getTaskItem(position).getId() == 3)//QQ分享
						{
							// Task 3 shares to QZone each template with id 3. Here the URL goes on
							// the title link and the template content is sent as the text.
							for (NoticeInfo noticeInfo : AdActivity.this.adItems) {
								if (noticeInfo.getId() == 3) {
									int shareType = 1;
									if (noticeInfo.getType() == 1) {
										shareType = Platform.SHARE_IMAGE;
									} else if (noticeInfo.getType() == 2) {
										shareType = Platform.SHARE_WEBPAGE;
									} else if (noticeInfo.getType() == 3) {
										shareType = 1;
									}
									Platform.ShareParams shareParams = new Platform.ShareParams();
									shareParams.setShareType(shareType);
									shareParams.setTitle(noticeInfo.getTitle());
									shareParams.setTitleUrl(noticeInfo.getUrl());// 标题的超链接
									shareParams.setText(noticeInfo.getContent());
									shareParams.setImageUrl(noticeInfo.getThumb());
									Platform qzone = ShareSDK.getPlatform(QZone.NAME);
									qzone.setPlatformActionListener(new PlatformActionListener() {
										@Override
										public void onCancel(Platform platform, int action) {
											AppUtils.showToast(AdActivity.this.activity, "");
										}

										@Override
										public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
											// A completed share reports task 3. An error only logs
											// its message.
											AdActivity.this.executeTask(3);
										}

										@Override
										public void onError(Platform platform, int action, Throwable t) {
											AppUtils.logUrl(t.getLocalizedMessage());
										}

									});
									qzone.share(shareParams);
								}
							}
						}
						else if(getTaskItem(position).getId() == 4)//微博分享
						{
							// Task 4 shares to Sina Weibo the template with id 1, not 4. The title
							// and URL are joined into the post text.
							for (NoticeInfo noticeInfo : AdActivity.this.adItems) {
								if (noticeInfo.getId() == 1) {
									int shareType = 1;
									if (noticeInfo.getType() == 1) {
										shareType = Platform.SHARE_IMAGE;
									} else if (noticeInfo.getType() == 2) {
										shareType = Platform.SHARE_WEBPAGE;
									} else if (noticeInfo.getType() == 3) {
										shareType = 1;
									}
									Platform.ShareParams shareParams = new Platform.ShareParams();
									shareParams.setShareType(shareType);
									shareParams.setText(noticeInfo.getTitle() + "" + noticeInfo.getUrl());
									shareParams.setImageUrl(noticeInfo.getThumb());
									Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
									weibo.setPlatformActionListener(new PlatformActionListener() {
										@Override
										public void onCancel(Platform platform, int action) {
											AppUtils.showToast(AdActivity.this.activity, "");
										}

										@Override
										public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
										// A completed share reports task 4. A cancel shows a
										// toast, and an error is ignored.
										AdActivity.this.executeTask(4);
										}

										@Override
										public void onError(Platform platform, int action, Throwable t) {
										}

									});
									weibo.share(shareParams);
								}
							}
						}
						else if(getTaskItem(position).getId() == 5)//推荐秀秀单
						{
							AdActivity.this.startActivity(new Intent(AdActivity.this.activity, ShowActivity.class));
						}
						else if(getTaskItem(position).getId() == 6)//邀请好友
						{
							AdActivity.this.startActivity(new Intent(AdActivity.this.activity, InviteActivity.class));
						}
					}
				}
	        });
			// The thumbnail is loaded asynchronously by the shared ImageLoader instance into the
			// recycled ImageView.
			ImageLoader.getInstance().displayImage(getTaskItem(position).getThumb(), holder.thumb);
			holder.nameText.setText(getTaskItem(position).getName());
			holder.descText.setText(getTaskItem(position).getDescription());
		    return convertView;
		}
		
		/**
		 * Holds the row's child views so that findViewById runs only when a row is first inflated.
		 */
		private class ViewHolder
		{
			private TextView descText;
			private TextView nameText;
			private TextView pointsText;
			private ImageView thumb;
			
			private ViewHolder() {}
		}
	}
}
