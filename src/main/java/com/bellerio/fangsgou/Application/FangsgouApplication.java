/*
 * Sets up process-wide services at startup and keeps the signed-in member's profile in step with
 * the server. onCreate publishes this object through the static instance, configures the shared
 * ImageLoader and starts the Alibaba trade SDK asynchronously. A lifecycle callback runs
 * fetchMemberInfo on the first activity start of each foreground session, guarded by
 * fetchingMember. getMemberInfo must already return a non-null UserInfo when an activity starts,
 * because fetchMemberInfo dereferences it without a check.
 */
package com.bellerio.fangsgou.Application;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.alibaba.baichuan.android.trade.AlibcTradeSDK;
import com.alibaba.baichuan.android.trade.callback.AlibcTradeInitCallback;
import com.alibaba.baichuan.trade.common.adapter.ut.AlibcUserTracker;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mob.MobApplication;
import com.bellerio.fangsgou.Common.request.SignedParams;
import com.bellerio.fangsgou.Common.util.AppUtils;
import com.bellerio.fangsgou.Common.util.Preferences;
import com.bellerio.fangsgou.Model.UserInfo;
import com.bellerio.fangsgou.R;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.ut.mini.internal.UTTeamWork;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FangsgouApplication extends MobApplication {

	/**
	 * Set in onCreate; getInstance constructs an object itself only if it is called before that.
	 */
	private static FangsgouApplication instance;
	private UserInfo memberInfo;
	/**
	 * Not cleared when a request finishes, only when the app leaves the foreground, so each
	 * foreground session sends at most one fetch.
	 */
	private boolean fetchingMember = false;

	/**
	 * Installed once from onCreate, before any activity can ask ImageLoader for an image; loading,
	 * empty and failed images all show the placeholder drawable.
	 */
	public static void initImageLoader(Context context) {
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.showImageOnLoading(R.drawable.placeholder);
		builder.showImageForEmptyUri(R.drawable.placeholder);
		builder.showImageOnFail(R.drawable.placeholder);
		builder.resetViewBeforeLoading(true);
		builder.cacheInMemory(true);
		builder.cacheOnDisk(true);
		builder.considerExifParams(true);
		builder.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
		// RGB_565 uses 2 bytes per pixel instead of 4, which halves bitmap memory and drops alpha.
		builder.bitmapConfig(Bitmap.Config.RGB_565);
		builder.delayBeforeLoading(0);
		builder.resetViewBeforeLoading(true);
		builder.displayer(new FadeInBitmapDisplayer(0));

		ImageLoaderConfiguration.Builder configureBuilder = new ImageLoaderConfiguration.Builder(context);
		configureBuilder.threadPoolSize(3);
		configureBuilder.threadPriority(3);
		configureBuilder.denyCacheImageMultipleSizesInMemory();
		configureBuilder.diskCacheFileNameGenerator(new Md5FileNameGenerator());
		// 50 * 1024 * 1024 = 52,428,800 bytes.
		configureBuilder.diskCacheSize(50 * 1024 * 1024);
		// LIFO loads the most recently requested image first, which favours views that have just
		// scrolled into sight.
		configureBuilder.tasksProcessingOrder(QueueProcessingType.LIFO);
		configureBuilder.defaultDisplayImageOptions(builder.build());
		configureBuilder.diskCacheFileCount(100);

		ImageLoader.getInstance().init(configureBuilder.build());
	}

	public static FangsgouApplication getInstance() {
		if(instance == null) {
			instance = new FangsgouApplication();
		}
		return instance;
	}

	/**
	 * Runs only for a signed-in member (id > 0). It sends the uuid as a signed parameter, and
	 * sends the stored auth token as Authorization when that token is non-empty. An HTTP failure
	 * or a nonzero errno clears the saved user and resets memberInfo to an empty UserInfo; errno 0
	 * replaces both.
	 */
	private void fetchMemberInfo() {
		if(getInstance().getMemberInfo().getId() > 0) {
			SignedParams params = new SignedParams();
			params.addParam(getInstance().getMemberInfo().getUuid(), "uuid", 10000);
			com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
			if(getInstance().getMemberInfo().getAuth().length() > 0) {
				client.addHeader("Authorization", getInstance().getMemberInfo().getAuth());
			}
			client.get("https://api.shop.example/v3/member/info", params.getParams(), new JsonHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
					super.onFailure(statusCode, headers, throwable, response);
					Preferences.getInstance(instance).setUser("");
					getInstance().setMemberInfo(new UserInfo());
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					super.onSuccess(statusCode, headers, response);

					AppUtils.logUrl(response.toString());
					// optInt gives 0 when errno is absent, so a body without errno takes this
					// branch.
					if (response.optInt("errno") == 0) {
						try {
							// optString yields "" for a missing result, and parsing "" throws, so
							// a malformed body lands in the catch below.
							JSONObject result = new JSONObject(response.optString("result"));
							JSONObject data = new JSONObject(result.getString("data"));
							Preferences.getInstance(instance).setUser(result.getString("data"));
							UserInfo userInfo = new UserInfo();
							userInfo.parseJson(data);
							getInstance().setMemberInfo(userInfo);
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
					else {
						Preferences.getInstance(instance).setUser("");
						getInstance().setMemberInfo(new UserInfo());
					}
				}
			});
		}
	}

	public void setMemberInfo(UserInfo memberInfo) {
		this.memberInfo = memberInfo;
	}
	public UserInfo getMemberInfo() {
		return this.memberInfo;
	}

	/**
	 * True only when a running process named after this package has IMPORTANCE_FOREGROUND; a null
	 * process list gives false.
	 */
	public boolean isAppInForeground() {
		ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();
		List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
		if (procInfos != null) {
			for (final ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
				if (processInfo.processName.equals(packageName) && processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

		//初始化universal image loader
		initImageLoader(getApplicationContext());

		// Sdk初始化异步函数
		AlibcTradeSDK.asyncInit(this, new AlibcTradeInitCallback() {
			@Override
			public void onFailure(int code, String msg) {
				AppUtils.logUrl("" + code + "" + msg);
			}

			// Runs once the SDK is ready and switches on its real-time debug reporting.
			@Override
			public void onSuccess() {
				AppUtils.logUrl("");
				// 打开调试日志
				Map<String, String> debugParams = new HashMap<String, String>();
				debugParams.put("debug_api_url", "http://muvp.alibaba-inc.com/online/UploadRecords.do");
				debugParams.put("debug_key", "baichuan_sdk_utDetection");
				UTTeamWork.getInstance().turnOnRealTimeDebug(debugParams);
				AlibcUserTracker.getInstance().sendInitHit4DAU("19", "");
			}
		});

		// Example: A starts, sets the flag and fetches. A opens B, which starts with the flag
		// already set and sends nothing. Home stops B with no foreground process left, which
		// clears the flag. Returning starts B and fetches again.
		registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

			}

			@Override
			public void onActivityStarted(Activity activity) {

				if(!fetchingMember) {
					fetchingMember = true;
					fetchMemberInfo();
				}
			}

			@Override
			public void onActivityResumed(Activity activity) {

			}

			@Override
			public void onActivityPaused(Activity activity) {

			}

			@Override
			public void onActivityStopped(Activity activity) {
				if(!isAppInForeground()) {
					fetchingMember = false;
				}
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

			}

			@Override
			public void onActivityDestroyed(Activity activity) {

			}
		});
	}
}
