/*
 * Settings screen that shows the member's avatar, push switch state and cache size, and sends each
 * row tap to another screen, a login prompt, a server call or a local action. Login state is read
 * from the application's member info, where an id of 0 means no one is logged in. Preferences hold
 * a saved copy of the user JSON and a fallback auth token. Taps that need a login start the login
 * screen with a request code, and onActivityResult resumes the original action when it returns OK.
 * The push toggle and logout send signed requests, rewrite the member info, and then redraw
 * through refreshUi and refreshLoginButton.
 */
package com.bellerio.fangsgou.Activity.My;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.alibaba.baichuan.trade.biz.login.AlibcLogin;
import com.alibaba.baichuan.trade.biz.login.AlibcLoginCallback;
import com.baidu.autoupdatesdk.AppUpdateInfo;
import com.baidu.autoupdatesdk.BDAutoUpdateSDK;
import com.baidu.autoupdatesdk.CheckUpdateCallback;
import com.baidu.autoupdatesdk.DownloadedUpdate;
import com.baidu.autoupdatesdk.UpdateDownloadCallback;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.bellerio.fangsgou.Activity.Invite.InviteActivity;
import com.bellerio.fangsgou.Activity.Login.AboutActivity;
import com.bellerio.fangsgou.Activity.Login.AgreementActivity;
import com.bellerio.fangsgou.Activity.Login.FeedbackActivity;
import com.bellerio.fangsgou.Activity.Login.LoginActivity;
import com.bellerio.fangsgou.Application.FangsgouApplication;
import com.bellerio.fangsgou.Common.HR.AlertDialogHelper;
import com.bellerio.fangsgou.Common.HR.AlertDialogListener;
import com.bellerio.fangsgou.Common.HR.ProgressDialog2;
import com.bellerio.fangsgou.Common.request.SignedParams;
import com.bellerio.fangsgou.Common.util.AppUtils;
import com.bellerio.fangsgou.Common.util.Preferences;
import com.bellerio.fangsgou.Model.UserInfo;
import com.bellerio.fangsgou.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.math.BigDecimal;

import org.json.JSONObject;

/**
 * Acts as its own click listener, so every row registered in initViews is dispatched through the
 * single onClick switch by view id.
 */
public class SetActivity extends Activity implements View.OnClickListener {
	/**
	 * Set to this in onCreate before initViews runs, so every helper and callback that needs a
	 * Context uses it.
	 */
	private Activity activity;

	/**
	 * Holds the current member info shared with other screens; it is replaced whole after a push
	 * change or logout.
	 */
	private FangsgouApplication application;
	/**
	 * Persists the user JSON and supplies the auth token when the in-memory member has none.
	 */
	private Preferences prefs;

	private ImageView avatarImageView;
	private LinearLayout infoButton;
	private LinearLayout pushButton;
	private ImageView switchImageView;
	private LinearLayout commentButton;
	private LinearLayout inviteButton;
	private LinearLayout updateButton;
	private TextView versionTextView;
	private LinearLayout cleanButton;
	private TextView cleanTextView;
	private LinearLayout feedbackButton;
	private LinearLayout aboutButton;
	private LinearLayout agreementButton;
	private Button loginButton;

	private void initViews() {
		// Both shared objects are fetched first because refreshUi and refreshLoginButton at the
		// end read them.
		prefs = Preferences.getInstance(activity);
		application = FangsgouApplication.getInstance();

		avatarImageView = (ImageView) findViewById(R.id.set_avatar_imageview);
		infoButton = (LinearLayout) findViewById(R.id.set_info_button);
		pushButton = (LinearLayout) findViewById(R.id.set_push_button);
		switchImageView = (ImageView) findViewById(R.id.set_swith_imageview);
		commentButton = (LinearLayout) findViewById(R.id.set_comment_button);
		inviteButton = (LinearLayout) findViewById(R.id.set_invite_button);
		updateButton = (LinearLayout) findViewById(R.id.set_update_button);
		versionTextView = (TextView) findViewById(R.id.set_version_textview);
		cleanButton = (LinearLayout) findViewById(R.id.set_clean_button);
		cleanTextView = (TextView) findViewById(R.id.set_clean_textview);
		feedbackButton = (LinearLayout) findViewById(R.id.set_feedback_button);
		aboutButton = (LinearLayout) findViewById(R.id.set_about_button);
		agreementButton = (LinearLayout) findViewById(R.id.set_agreement_button);
		loginButton = (Button) findViewById(R.id.set_login_button);

		versionTextView.setText("1.2.0710");

		infoButton.setOnClickListener(this);
		pushButton.setOnClickListener(this);
		commentButton.setOnClickListener(this);
		inviteButton.setOnClickListener(this);
		updateButton.setOnClickListener(this);
		cleanButton.setOnClickListener(this);
		feedbackButton.setOnClickListener(this);
		aboutButton.setOnClickListener(this);
		agreementButton.setOnClickListener(this);
		loginButton.setOnClickListener(this);

		// The first state is drawn here; later changes redraw through the same two methods from
		// callbacks and onActivityResult.
		refreshUi();
		refreshLoginButton();
	}

	/**
	 * Sends the wanted push value as a PUT to the member's edit endpoint: 2 turns notifications on
	 * and 1 turns them off, as confirmPushToggle and refreshUi use them. A progress dialog covers
	 * the screen until one of the response handlers dismisses it.
	 */
	private void setPushEnabled(final int isPush) {
		ProgressDialog2.show(activity).show();

		SignedParams signedParams = new SignedParams();
		signedParams.addParam("" + isPush, "is_push", 10000);

		String url = "https://www.shopping.example/v3/member/" + application.getMemberInfo().getUuid() + "/edit";
		AsyncHttpClient client = new AsyncHttpClient();
		// The in-memory token wins. The stored token is used only when the in-memory one is empty,
		// and with neither the request goes out without an Authorization header.
		if (application.getMemberInfo().getAuth().length() > 0) {
			client.addHeader("Authorization", application.getMemberInfo().getAuth());
		} else if (prefs.getAuth().length() > 0) {
			client.addHeader("Authorization", prefs.getAuth());
		}
		client.put(url, signedParams.getParams(), new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				AppUtils.logUrl(response.toString());
				ProgressDialog2.dismissProgress();
				// The result field is itself a JSON string whose data field is another JSON
				// string, so each level is parsed in turn. The current auth token is written into
				// data before saving, so both the rebuilt UserInfo and the stored copy keep the
				// token.
				if (response.optInt("errno") == 0) {
					try {
						JSONObject jsonObject = new JSONObject(response.optString("result"));
						JSONObject data = new JSONObject(jsonObject.getString("data"));
						data.put("auth", application.getMemberInfo().getAuth());
						prefs.setUser(data.toString());
						UserInfo userInfo = new UserInfo();
						userInfo.parseJson(data);
						application.setMemberInfo(userInfo);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Runs even when errno is nonzero or parsing fails, so the switch then shows the
				// unchanged member state.
				refreshUi();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				// On failure the member info is untouched, so the switch keeps its previous image.
				ProgressDialog2.dismissProgress();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				// Failures with a non-JSON body are passed to the JSON overload with a null body,
				// so both paths share one cleanup.
				onFailure(statusCode, headers, throwable, (JSONObject) null);
			}
		});
	}

	private void refreshUi() {
		try {
			// The cache size is recomputed on every redraw; if computing it throws, the previous
			// label stays.
			cleanTextView.setText(getCacheSize(activity));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Logged out: the default female avatar shows, and the switch shows off whatever push
		// value is stored.
		if (application.getMemberInfo().getId() == 0) {
			avatarImageView.setImageResource(R.drawable.avatar_female);
			switchImageView.setImageResource(R.drawable.switch_off);
		} else {
			int defaultAvatar = R.drawable.avatar_female;
			// Sex 1 picks the male placeholder and any other value keeps the female one. The
			// placeholder covers loading, an empty URL and a load failure.
			if (application.getMemberInfo().getSex() == 1) {
				defaultAvatar = R.drawable.avatar_male;
			}

			DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
			builder.showImageOnLoading(defaultAvatar);
			builder.showImageForEmptyUri(defaultAvatar);
			builder.showImageOnFail(defaultAvatar);
			builder.resetViewBeforeLoading(true);
			builder.cacheInMemory(true);
			builder.cacheOnDisk(true);
			builder.considerExifParams(true);
			builder.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
			builder.bitmapConfig(Bitmap.Config.RGB_565);
			builder.delayBeforeLoading(0);
			builder.resetViewBeforeLoading(true);
			builder.displayer(new FadeInBitmapDisplayer(0));

			ImageLoader.getInstance().displayImage(application.getMemberInfo().getAvatar(), avatarImageView, builder.build());

			// Only a push value of 2 shows the switch on; 1 or any other value shows it off.
			if (application.getMemberInfo().getIsPush() == 2) {
				switchImageView.setImageResource(R.drawable.switch_open);
			} else {
				switchImageView.setImageResource(R.drawable.switch_off);
			}
		}
	}

	private void refreshLoginButton() {
		if (application.getMemberInfo().getId() == 0) {
			loginButton.setText(R.string.button_login);
		} else {
			loginButton.setText(R.string.button_logout);
		}
	}

	/**
	 * Posts the member uuid to the logout endpoint, then clears local login state. The success and
	 * failure handlers do the same cleanup, so the user ends up logged out locally whether or not
	 * the server call succeeds.
	 */
	private void logout() {
		ProgressDialog2.show(activity).show();

		SignedParams signedParams = new SignedParams();
		signedParams.addParam(application.getMemberInfo().getUuid(), "uuid", 10000);

		String url = "https://www.shopping.example/v3/member/logout";
		AsyncHttpClient client = new AsyncHttpClient();
		if (application.getMemberInfo().getAuth().length() > 0) {
			client.addHeader("Authorization", application.getMemberInfo().getAuth());
		} else if (prefs.getAuth().length() > 0) {
			client.addHeader("Authorization", prefs.getAuth());
		}
		client.post(url, signedParams.getParams(), new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				AppUtils.logUrl(response.toString());
				ProgressDialog2.dismissProgress();

				// QQ、微信、微博退出登录
				Platform qq = ShareSDK.getPlatform(QQ.NAME);
				if (qq.isAuthValid()) {
					qq.removeAccount(true);
				}
				// 微信朋友退出登录
				Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
				if (wechat.isAuthValid()) {
					wechat.removeAccount(true);
				}
				// 微博退出登录
				Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
				if (weibo.isAuthValid()) {
					weibo.removeAccount(true);
				}

				// The Baichuan session is ended too; its callbacks ignore the outcome.
				AlibcLogin aliLogin = AlibcLogin.getInstance();
				if (aliLogin.isLogin()) {
					aliLogin.logout(new AlibcLoginCallback() {
						@Override
						public void onSuccess(int code) {
						}

						@Override
						public void onFailure(final int code, final String msg) {
						}
					});
				}

				// Clearing the stored user and replacing the member info must come before the two
				// refresh calls, which read that member to pick the avatar, the switch and the
				// button text.
				prefs.setUser("");
				application.setMemberInfo(new UserInfo());

				refreshUi();
				refreshLoginButton();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				ProgressDialog2.dismissProgress();

				// QQ、微信、微博退出登录
				Platform qq = ShareSDK.getPlatform(QQ.NAME);
				if (qq.isAuthValid()) {
					qq.removeAccount(true);
				}
				// 微信朋友退出登录
				Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
				if (wechat.isAuthValid()) {
					wechat.removeAccount(true);
				}
				// 微博退出登录
				Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
				if (weibo.isAuthValid()) {
					weibo.removeAccount(true);
				}
				// 阿里百川退出登录
				AlibcLogin aliLogin = AlibcLogin.getInstance();
				if (aliLogin.isLogin()) {
					aliLogin.logout(new AlibcLoginCallback() {
						@Override
						public void onSuccess(int code) {
						}

						@Override
						public void onFailure(final int code, final String msg) {
						}
					});
				}

				prefs.setUser("");
				application.setMemberInfo(new UserInfo());

				refreshUi();
				refreshLoginButton();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				onFailure(statusCode, headers, throwable, (JSONObject) null);
			}
		});
	}

	/**
	 * Turning push off (current value 2) asks for confirmation first and sends 1 only on confirm;
	 * turning it on sends 2 at once.
	 */
	private void confirmPushToggle() {
		if (application.getMemberInfo().getIsPush() == 2) {
			AlertDialogHelper alertDialogHelper = new AlertDialogHelper();
			alertDialogHelper.setListener(new AlertDialogListener() {
				@Override
				public void onConfirm() {
					setPushEnabled(1);
				}

				@Override
				public void onCancel() {
				}
			});
			alertDialogHelper.showAlert(activity, "确定关闭推送通知吗？", "关闭推送通知您将收不到优惠信息哦", "取消", "确定");
		} else {
			setPushEnabled(2);
		}
	}

	public void backOnClick(View v) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set);

		activity = this;

		initViews();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result counts. The view is redrawn for the newly logged-in member, then the
		// request code resumes the action that needed the login: 1 opens the profile, 2 toggles
		// push, 3 opens invite. Code 4, from the login button, needs nothing beyond the redraw.
		if (resultCode == RESULT_OK) {
			refreshUi();
			refreshLoginButton();
			switch (requestCode) {
				case 1:
					startActivity(new Intent(activity, MyInfoActivity.class));
					break;
				case 2:
					confirmPushToggle();
					break;
				case 3:
					startActivity(new Intent(activity, InviteActivity.class));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.set_info_button:
				// A member id of 0 means logged out; the login screen starts with request code 1
				// so onActivityResult can open the profile afterwards.
				if (application.getMemberInfo().getId() == 0) {
					startActivityForResult(new Intent(activity, LoginActivity.class), 1);
				} else {
					startActivity(new Intent(activity, MyInfoActivity.class));
				}
				break;
			case R.id.set_push_button:
				if (application.getMemberInfo().getId() == 0) {
					startActivityForResult(new Intent(activity, LoginActivity.class), 2);
				} else {
					confirmPushToggle();
				}
				break;
			case R.id.set_invite_button:
				if (application.getMemberInfo().getId() == 0) {
					startActivityForResult(new Intent(activity, LoginActivity.class), 3);
				} else {
					startActivity(new Intent(activity, InviteActivity.class));
				}
				break;
			case R.id.set_clean_button:
				// Both caches are emptied before refreshUi recomputes the size label from disk.
				ImageLoader.getInstance().clearDiskCache();
				ImageLoader.getInstance().clearMemoryCache();
				refreshUi();
				break;
			case R.id.set_update_button:
				BDAutoUpdateSDK.checkUpdate(activity, new CheckUpdateCallback() {
					@Override
					public void onCheckUpdate(final AppUpdateInfo appUpdateInfo, final DownloadedUpdate downloadedUpdate) {
						// A null appUpdateInfo means up to date. Info without downloadedUpdate offers a
						// download. Info with downloadedUpdate offers an install.
						if (appUpdateInfo == null) {
							AppUtils.showToast(activity, "当前版本已经是最新！");
						} else if (appUpdateInfo != null && downloadedUpdate == null) {
							AlertDialogHelper alertDialogHelper = new AlertDialogHelper();
							alertDialogHelper.setListener(new AlertDialogListener() {
								@Override
								public void onConfirm() {
									// Only onDownloadComplete acts, passing the downloaded file
									// path to the installer. Progress, failure and stop are
									// ignored, so a failed download shows nothing.
									BDAutoUpdateSDK.downloadUpdate(activity, appUpdateInfo, new UpdateDownloadCallback() {
										@Override
										public void onStart() {
										}

										@Override
										public void onProgress(int percent, long downloaded, long total) {
										}

										@Override
										public void onDownloadComplete(String path) {
											BDAutoUpdateSDK.installUpdate(activity, path);
										}

										@Override
										public void onFail(Throwable throwable, String msg) {
										}

										@Override
										public void onStop() {
										}
									});
								}

								@Override
								public void onCancel() {
								}
							});
							// The confirm label carries the download size from formatSize; for
							// example, a size of 5242880 bytes gives a 5.0M suffix.
							alertDialogHelper.showAlert(activity, "发现新版本 V" + appUpdateInfo.getVersionName(), appUpdateInfo.getChangeLog(), "取消", "更新 " + formatSize(appUpdateInfo.getSize()));
						} else if (appUpdateInfo != null && downloadedUpdate != null) {
							AlertDialogHelper alertDialogHelper = new AlertDialogHelper();
							alertDialogHelper.setListener(new AlertDialogListener() {
								@Override
								public void onConfirm() {
									BDAutoUpdateSDK.installUpdate(activity, downloadedUpdate.getPath());
								}

								@Override
								public void onCancel() {
								}
							});
							alertDialogHelper.showAlert(activity, "发现新版本 V" + appUpdateInfo.getVersionName(), appUpdateInfo.getChangeLog(), "取消", "安装");
						}
					}
				});
				break;
			case R.id.set_feedback_button:
				startActivity(new Intent(activity, FeedbackActivity.class));
				break;
			case R.id.set_about_button:
				startActivity(new Intent(activity, AboutActivity.class));
				break;
			case R.id.set_agreement_button:
				startActivity(new Intent(activity, AgreementActivity.class));
				break;
			case R.id.set_login_button:
				// Logged out: request code 4, which onActivityResult handles only with the redraw.
				// Logged in: logout runs only after the user confirms the dialog.
				if (application.getMemberInfo().getId() == 0) {
					startActivityForResult(new Intent(activity, LoginActivity.class), 4);
				} else {
					AlertDialogHelper alertDialogHelper = new AlertDialogHelper();
					alertDialogHelper.setListener(new AlertDialogListener() {
						@Override
						public void onConfirm() {
							logout();
						}

						@Override
						public void onCancel() {
						}
					});
					alertDialogHelper.showAlert(activity, "确定退出登录吗？", "退出登录您将无法收到优惠信息哦", "取消", "确定");
				}
				break;
		}
	}

	/**
	 * 递归统计目录下所有文件的大小
	 */
	public static long getDirectorySize(File file) {
		// Sums file lengths depth first, recursing into subdirectories. Any exception is caught
		// and the total so far is returned, such as a null file, or a null listFiles result for
		// something that is not a directory. A missing cache directory therefore counts as 0.
		long size = 0;
		try {
			File[] fileList = file.listFiles();
			for (int i = 0; i < fileList.length; i++) {
				if (fileList[i].isDirectory()) {
					size += getDirectorySize(fileList[i]);
				} else {
					size += fileList[i].length();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return size;
	}

	/**
	 * 格式化单位
	 */
	public static String formatSize(double size) {
		// Each step divides by 1024 and stops at the first unit whose value is under 1, so
		// anything below 1024 bytes gives "0.0K". K and M use one decimal and GB and TB use two,
		// rounded half up. For example, 1280 bytes is 1.25 K, which rounds to "1.3K", and
		// 1610612736 bytes is 1.5 GB, giving "1.50GB".
		double kiloByte = size / 1024;
		if (kiloByte < 1) {
			return "0.0K";
		}

		double megaByte = kiloByte / 1024;
		if (megaByte < 1) {
			// Going through Double.toString keeps the decimal as printed, so 1.25 rounds as
			// written rather than from its binary expansion.
			BigDecimal result1 = new BigDecimal(Double.toString(kiloByte));
			return result1.setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString() + "K";
		}

		double gigaByte = megaByte / 1024;
		if (gigaByte < 1) {
			BigDecimal result2 = new BigDecimal(Double.toString(megaByte));
			return result2.setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString() + "M";
		}

		double teraBytes = gigaByte / 1024;
		if (teraBytes < 1) {
			BigDecimal result3 = new BigDecimal(Double.toString(gigaByte));
			return result3.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "GB";
		}
		BigDecimal result4 = new BigDecimal(teraBytes);
		return result4.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "TB";
	}

	public static String getCacheSize(Context context) {
		// Counts the image loader's disk cache, plus the app's external cache directory only when
		// external storage is mounted.
		long cacheSize = getDirectorySize(ImageLoader.getInstance().getDiskCache().getDirectory());
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			cacheSize += getDirectorySize(context.getExternalCacheDir());
		}
		return formatSize(cacheSize);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Ends the analytics session and the page timing that onResume starts under the same page
		// name.
		MobclickAgent.onPause(activity);
		MobclickAgent.onPageEnd("设置界面");
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(activity);
		MobclickAgent.onPageStart("设置界面");
	}
}
