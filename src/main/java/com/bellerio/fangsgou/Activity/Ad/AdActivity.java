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
	private Activity activity;
	private FangsgouApplication app;
	private Preferences userSession;
	private PullToRefreshListView listView;
	private TaskAdapter adapter;
	private LinearLayout headerView;
	private ImageView guideButton;
	private List<TaskDetail> taskItems;
	private List<NoticeInfo> adItems;
	
	private void executeTask(int paramInt)
	{
		SignedParams params = new SignedParams();
		params.addParam(this.app.getMemberInfo().getUuid(), "uuid", 0);
		params.addParam(paramInt+"", "id", 10000);
		
		AsyncHttpClient httpClient = new AsyncHttpClient();
		if (this.app.getMemberInfo().getAuth().length() > 0)
		{
			httpClient.addHeader("Authorization", this.app.getMemberInfo().getAuth());
		}
		else if (this.userSession.getAuth().length() > 0)
		{
			httpClient.addHeader("Authorization", this.userSession.getAuth());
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
				if (jsonObject.optInt("errno") == 0)
				{
					try
					{
						JSONObject result = new JSONObject(jsonObject.optString("result"));
						if (result instanceof JSONObject)
						{
							result.optString("integral");
							AppUtils.showToast(AdActivity.this.activity, "");
						}
					}
					catch (Exception e2)
					{
						e2.printStackTrace();
					}
				}
			}
		});
	}
	
	private void initViews()
	{
		this.userSession = Preferences.getInstance(activity);
		this.app = FangsgouApplication.getInstance();
		
		//找到PullToRefresh刷新控件
		this.listView = ((PullToRefreshListView)findViewById(R.id.task_listview));
		this.taskItems = new ArrayList<TaskDetail>();
		this.headerView = ((LinearLayout)LayoutInflater.from(this.activity).inflate(R.layout.activity_ad_head, null));
		this.guideButton = ((ImageView)this.headerView.findViewById(R.id.ad_guide_button));
		this.guideButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View paramAnonymousView)
			{
				Intent localIntent = new Intent(AdActivity.this.activity, AdGuideActivity.class);
				AdActivity.this.startActivity(localIntent);
			}
		});
		this.listView.getRefreshableView().addHeaderView(this.headerView);
		this.adItems = new ArrayList<NoticeInfo>();
		refreshList();
		loadTasksFromCache();
		loadTasks();
	}
	
	private void loadShareTemplates()
	{
		SignedParams params = new SignedParams();
		params.addParam("0", "type", 10000);
		AsyncHttpClient httpClient = new AsyncHttpClient();
		if (this.app.getMemberInfo().getAuth().length() > 0)
		{
			httpClient.addHeader("Authorization", this.app.getMemberInfo().getAuth());
		}
		else if (this.userSession.getAuth().length() > 0)
		{
			httpClient.addHeader("Authorization", this.userSession.getAuth());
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
						if (result instanceof JSONObject)
						{
							JSONArray data = new JSONArray(result.getString("data"));
							if (data instanceof JSONArray)
							{
								AdActivity.this.adItems.clear();
								for (int i2 = 0; i2 < data.length(); i2++)
								{
									JSONObject item = new JSONObject(data.getString(i2));
									JSONObject description = new JSONObject(item.optString("description"));
									JSONObject share_data = new JSONObject(description.optString("data"));
									if (share_data instanceof JSONObject)
									{
										NoticeInfo noticeInfo = new NoticeInfo();
										noticeInfo.parseJson(share_data);
										AdActivity.this.adItems.add(noticeInfo);
									}
								}
							}
						}
					}
					catch (Exception e2)
					{
						e2.printStackTrace();
					}
				}
			}
		});
	}
	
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
			public void onPullDownToRefresh(PullToRefreshBase<ListView> paramAnonymousPullToRefreshBase)
			{
				AdActivity.this.loadTasks();
			}
			
			public void onPullUpToRefresh(PullToRefreshBase<ListView> paramAnonymousPullToRefreshBase) {}
		});
	}

	public void loadTasksFromCache()
	{
		this.taskItems.clear();
		if (this.userSession.getAdTask().length() > 0)
		{
			try
			{
				JSONArray localJSONArray = new JSONArray(this.userSession.getAdTask());
				if ((localJSONArray instanceof JSONArray))
				{
					for (int i1 = 0; i1 < localJSONArray.length(); i1++)
					{
						JSONObject localJSONObject = new JSONObject(localJSONArray.getString(i1));
						if ((localJSONObject instanceof JSONObject))
						{
							TaskDetail localTaskDetail = new TaskDetail();
							localTaskDetail.parseJson(localJSONObject);
							this.taskItems.add(localTaskDetail);
						}
					}
				}
			}
			catch (Exception localException)
			{
				localException.printStackTrace();
			}
		}
		refreshList();
	}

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
		else if (this.userSession.getAuth().length() > 0)
		{
			httpClient.addHeader("Authorization", this.userSession.getAuth());
		}
		
		httpClient.get("https://www.shop-service.example/v3/tasks/tasks", params.getParams(), new JsonHttpResponseHandler()
		{
			@Override
			public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject jsonObject)
			{
				super.onFailure(i, headers, throwable, jsonObject);
				ProgressDialog2.dismissProgress();
				AdActivity.this.listView.onRefreshComplete();
			}

			@Override
			public void onFailure(int i, Header[] headers, String responseString, Throwable throwable)
			{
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
						if (result instanceof JSONObject)
						{
							JSONArray data = new JSONArray(result.getString("data"));
							if (data instanceof JSONArray)
							{
								AdActivity.this.userSession.setAdTask(result.getString("data"));
							}
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				AdActivity.this.loadTasksFromCache();
			}
		});
	}
	
	public void backOnClick(View paramView)
	{
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ad);
		this.activity = this;
		initViews();
		loadShareTemplates();
	}

	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPageEnd("");
	}
	
	public void onResume()
	{
		super.onResume();
		MobclickAgent.onPageStart("");
	}

	private class TaskAdapter extends BaseAdapter
	{
		private List<TaskDetail> items;
		
		public TaskAdapter(List<TaskDetail> paramList)
		{
			if (paramList == null) {
			  paramList = new ArrayList<TaskDetail>();
			}
			this.items = paramList;
		}
		
		public TaskDetail getTaskItem(int paramInt)
		{
			return (TaskDetail)this.items.get(paramInt);
		}
		
		public int getCount()
		{
			return this.items.size();
		}
		
		public Object getItem(int paramInt)
		{
			return getTaskItem(paramInt);
		}
		
		public long getItemId(int paramInt)
		{
			return paramInt;
		}
		
		public View getView(int paramInt, View paramView, ViewGroup paramViewGroup)
		{
			ViewHolder localViewHolder;
			if (paramView == null)
			{
				paramView = LayoutInflater.from(AdActivity.this.activity).inflate(R.layout.activity_ad_item, null);
				localViewHolder = new ViewHolder();
				localViewHolder.thumb = ((ImageView)paramView.findViewById(R.id.ad_item_thumb_imageview));
				localViewHolder.nameText = ((TextView)paramView.findViewById(R.id.ad_item_name_textview));
				localViewHolder.descText = ((TextView)paramView.findViewById(R.id.ad_item_desc_textview));
				localViewHolder.pointsText = ((TextView)paramView.findViewById(R.id.ad_item_jifen_textview));
			}
			else
			{
				localViewHolder = (ViewHolder)paramView.getTag();
			}
			final int position = paramInt;
			paramView.setTag(localViewHolder);
			paramView.setClickable(true);
			paramView.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View paramAnonymousView)
				{
					if (AdActivity.this.app.getMemberInfo().getId() == 0)
					{
						AdActivity.this.startActivity(new Intent(AdActivity.this.activity, LoginActivity.class));
					}
					else
					{
						if (getTaskItem(position).getId() == 1)
						{
							AdActivity.this.startActivity(new Intent(AdActivity.this.activity, SignActivity.class));
						}
						else if(getTaskItem(position).getId() == 2)//微信分享
						{
							for (NoticeInfo noticeInfo : AdActivity.this.adItems) {
								if (noticeInfo.getId() == 2) {
									int i = 1;
									if (noticeInfo.getType() == 1) {
										i = 2;
									} else if (noticeInfo.getType() == 2) {
										i = 4;
									} else if (noticeInfo.getType() == 3) {
										i = 1;
									}
									Platform.ShareParams shareParams = new Platform.ShareParams();
									shareParams.setShareType(i);
									shareParams.setTitle(noticeInfo.getTitle());
									shareParams.setImageUrl(noticeInfo.getThumb());
									shareParams.setUrl(noticeInfo.getUrl());
									Platform wechatMoments = ShareSDK.getPlatform(WechatMoments.NAME);
									wechatMoments.setPlatformActionListener(new PlatformActionListener() {
										@Override
										public void onCancel(Platform arg0, int arg1) {
											AppUtils.showToast(AdActivity.this.activity, "");
										}

										@Override
										public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
										AdActivity.this.executeTask(2);
										}

										@Override
										public void onError(Platform arg0, int arg1, Throwable arg2) {
										}

									});
									wechatMoments.share(shareParams);
								}
							}
						}
						else if(getTaskItem(position).getId() == 3)//QQ分享
						{
							for (NoticeInfo noticeInfo : AdActivity.this.adItems) {
								if (noticeInfo.getId() == 3) {
									int i = 1;
									if (noticeInfo.getType() == 1) {
										i = 2;
									} else if (noticeInfo.getType() == 2) {
										i = 4;
									} else if (noticeInfo.getType() == 3) {
										i = 1;
									}
									Platform.ShareParams shareParams = new Platform.ShareParams();
									shareParams.setShareType(i);
									shareParams.setTitle(noticeInfo.getTitle());
									shareParams.setTitleUrl(noticeInfo.getUrl());// 标题的超链接
									shareParams.setText(noticeInfo.getContent());
									shareParams.setImageUrl(noticeInfo.getThumb());
									Platform qzone = ShareSDK.getPlatform(QZone.NAME);
									qzone.setPlatformActionListener(new PlatformActionListener() {
										@Override
										public void onCancel(Platform arg0, int arg1) {
											AppUtils.showToast(AdActivity.this.activity, "");
										}

										@Override
										public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
											AdActivity.this.executeTask(3);
										}

										@Override
										public void onError(Platform arg0, int arg1, Throwable arg2) {
											AppUtils.logUrl(arg2.getLocalizedMessage());
										}

									});
									qzone.share(shareParams);
								}
							}
						}
						else if(getTaskItem(position).getId() == 4)//微博分享
						{
							for (NoticeInfo noticeInfo : AdActivity.this.adItems) {
								if (noticeInfo.getId() == 1) {
									int i = 1;
									if (noticeInfo.getType() == 1) {
										i = 2;
									} else if (noticeInfo.getType() == 2) {
										i = 4;
									} else if (noticeInfo.getType() == 3) {
										i = 1;
									}
									Platform.ShareParams shareParams = new Platform.ShareParams();
									shareParams.setShareType(i);
									shareParams.setText(noticeInfo.getTitle() + "" + noticeInfo.getUrl());
									shareParams.setImageUrl(noticeInfo.getThumb());
									Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
									weibo.setPlatformActionListener(new PlatformActionListener() {
										@Override
										public void onCancel(Platform arg0, int arg1) {
											AppUtils.showToast(AdActivity.this.activity, "");
										}

										@Override
										public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
										AdActivity.this.executeTask(4);
										}

										@Override
										public void onError(Platform arg0, int arg1, Throwable arg2) {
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
			ImageLoader.getInstance().displayImage(getTaskItem(position).getThumb(), localViewHolder.thumb);
			localViewHolder.nameText.setText(getTaskItem(position).getName());
			localViewHolder.descText.setText(getTaskItem(position).getDescription());
		    return paramView;
		}
		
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
