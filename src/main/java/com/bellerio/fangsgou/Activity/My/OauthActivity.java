/*
 * Screen where a signed-in member links and unlinks Weibo, WeChat, QQ and Taobao accounts on the
 * app server. On create it fetches the linked accounts. For each linked platform it hides that
 * platform's bind button and shows the account nickname, so a visible bind button means the
 * platform is not linked. A bind tap authorizes through ShareSDK, or the Alibaba trade login for
 * Taobao, then sends the profile with PUT to the bind endpoint. A row tap whose button is hidden
 * confirms and sends DELETE to unbind. Every successful bind or unbind refetches the list, and
 * only that refetch changes button visibility or nickname text.
 */
package com.bellerio.fangsgou.Activity.My;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.alibaba.baichuan.trade.biz.login.AlibcLogin;
import com.alibaba.baichuan.trade.biz.login.AlibcLoginCallback;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.bellerio.fangsgou.Application.FangsgouApplication;
import com.bellerio.fangsgou.Common.HR.AlertDialogHelper;
import com.bellerio.fangsgou.Common.HR.AlertDialogListener;
import com.bellerio.fangsgou.Common.HR.ProgressDialog2;
import com.bellerio.fangsgou.Common.request.SignedParams;
import com.bellerio.fangsgou.Common.util.AppUtils;
import com.bellerio.fangsgou.Common.util.Preferences;
import com.bellerio.fangsgou.Model.SimpleUser;
import com.bellerio.fangsgou.R;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OauthActivity extends Activity implements OnClickListener {
	/**
	 * Set to this in onCreate before initViews runs. Used as the Context for dialogs, toasts,
	 * preferences and analytics.
	 */
	private Activity activity;
	private FangsgouApplication app;
	/**
	 * Fallback source of the Authorization header when the member info carries an empty auth
	 * string.
	 */
	private Preferences session;

	private LinearLayout weixinButtonLayout;
	private TextView weixinText;
	private Button weixinBindButton;

	private LinearLayout qqButtonLayout;
	private TextView qqText;
	private Button qqBindButton;

	private LinearLayout weiboButtonLayout;
	private TextView weiboText;
	private Button weiboBindButton;

	private LinearLayout taobaoButtonLayout;
	private TextView taobaoText;
	private Button taobaoBindButton;

	/**
	 * Rebuilt by each successful loadAccounts response. Parsed server types 1–4 map to Weibo,
	 * WeChat, QQ and Taobao.
	 */
	private List<SimpleUser> accounts;

	/**
	 * Created with the no-argument Handler constructor during activity construction, so it runs on
	 * the main looper. ShareSDK listener results are posted here before touching views. Only what
	 * == 3 (user info fetched) is acted on. Codes 1 (cancel) and 2 (error) reach the default
	 * branch and do nothing.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 3: {
				// 成功
				Platform plat = (Platform) msg.obj;

				// The platform's own numeric id, turned into a string, is sent as the bind type.
				bindAccount("" + plat.getId(), plat.getDb());
			}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Needs setContentView and the activity field set first, because it looks up views and passes
	 * activity on. Both the row layout and the bind button of each platform go to the same
	 * onClick, which tells them apart by id.
	 */
	private void initViews() {
		session = Preferences.getInstance(activity);
		app = FangsgouApplication.getInstance();

		accounts = new ArrayList<>();

		weixinButtonLayout = (LinearLayout) findViewById(R.id.oauth_weixin_button);
		weixinText = (TextView) findViewById(R.id.oauth_weixin_textview);
		weixinBindButton = (Button) findViewById(R.id.oauth_weixin_bind_button);

		qqButtonLayout = (LinearLayout) findViewById(R.id.oauth_qq_button);
		qqText = (TextView) findViewById(R.id.oauth_qq_textview);
		qqBindButton = (Button) findViewById(R.id.oauth_qq_bind_button);

		weiboButtonLayout = (LinearLayout) findViewById(R.id.oauth_weibo_button);
		weiboText = (TextView) findViewById(R.id.oauth_weibo_textview);
		weiboBindButton = (Button) findViewById(R.id.oauth_weibo_bind_button);

		taobaoButtonLayout = (LinearLayout) findViewById(R.id.oauth_taobao_button);
		taobaoText = (TextView) findViewById(R.id.oauth_taobao_textview);
		taobaoBindButton = (Button) findViewById(R.id.oauth_taobao_bind_button);

		weixinButtonLayout.setOnClickListener(this);
		weixinBindButton.setOnClickListener(this);
		qqButtonLayout.setOnClickListener(this);
		qqBindButton.setOnClickListener(this);
		weiboButtonLayout.setOnClickListener(this);
		weiboBindButton.setOnClickListener(this);
		taobaoButtonLayout.setOnClickListener(this);
		taobaoBindButton.setOnClickListener(this);

		// Fetches the server state so the buttons and nicknames reflect existing links on first
		// display.
		loadAccounts();
	}

	/**
	 * If ShareSDK already holds a valid token and a cached user id, the stored profile is bound at
	 * once. Otherwise the platform is authorized and queried for user info. The result then
	 * reaches bindAccount through the handler.
	 */
	private void bindPlatform(Platform plat) {
		if (plat.isAuthValid() && plat.getDb().getUserId() != null) {
			// 已经授权了,拿到用户信息
			bindAccount("" + plat.getId(), plat.getDb());

		} else {
			// Every listener callback below dismisses this dialog, whichever way authorization
			// ends.
			ProgressDialog2.show(activity).show();
			// 没有授权,开始授权
			plat.setPlatformActionListener(new PlatformActionListener() {

				@Override
				public void onCancel(Platform platform, int action) {
					ProgressDialog2.dismissProgress();
					// Only outcomes of the showUser request are forwarded. Those are the only
					// action this method starts.
					if (action == Platform.ACTION_USER_INFOR) {
						Message msg = new Message();
						msg.what = 1;
						msg.arg2 = action;
						msg.obj = platform;
						handler.sendMessage(msg);
					}
				}

				@Override
				public void onComplete(Platform platform, int action,
						HashMap<String, Object> res) {
					ProgressDialog2.dismissProgress();
					if (action == Platform.ACTION_USER_INFOR) {
						ProgressDialog2.dismissProgress();
						Message msg = new Message();
						// 3 is the code the handler turns into a bindAccount call with the
						// platform's stored data.
						msg.what = 3;
						msg.arg2 = action;
						msg.obj = platform;
						handler.sendMessage(msg);
					}
				}

				@Override
				public void onError(Platform platform, int action, Throwable throwable) {
					ProgressDialog2.dismissProgress();
					if (action == Platform.ACTION_USER_INFOR) {
						Message msg = new Message();
						msg.what = 2;
						msg.arg2 = action;
						msg.obj = throwable;
						handler.sendMessage(msg);
					}
					throwable.printStackTrace();
				}
			});
			plat.SSOSetting(false);
			// Requests the current user's info, authorizing first when no valid token exists. The
			// outcome arrives at the listener above with ACTION_USER_INFOR.
			plat.showUser(null);
		}
	}

	/**
	 * Type codes come from onClick: "1" Weibo, "2" WeChat, "3" QQ, "4" Taobao. The code is
	 * appended to the unbind URL path and sent as an HTTP DELETE.
	 */
	private void unbindAccount(final String type) {
		ProgressDialog2.show(activity).show();

		String url = "https://www.app-server.example/v3/oauth/unbindOauth/" + type;
		AsyncHttpClient client = new AsyncHttpClient();
		// Member info auth takes precedence over the stored session auth. If both are empty, no
		// Authorization header is sent. Neither value may be null, since length() is called on it.
		if (app.getMemberInfo().getAuth().length() > 0) {
			client.addHeader("Authorization", app.getMemberInfo().getAuth());
		} else if (session.getAuth().length() > 0) {
			client.addHeader("Authorization", session.getAuth());
		}
		client.delete(url, null, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
									Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);

				ProgressDialog2.dismissProgress();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
									String responseString, Throwable throwable) {
				// A non-JSON failure body is routed into the JSON overload with null, so the
				// dialog is dismissed in one place.
				onFailure(statusCode, headers, throwable, (JSONObject) null);
			}

			@Override
			public void onSuccess(int statusCode,
										Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				// 输出日志
				AppUtils.logUrl(response.toString());

				ProgressDialog2.dismissProgress();

				// errno other than 0 is a server-side refusal. Its errmsg is shown, and the list
				// and local logins are left as they were.
				if (response.optInt("errno") != 0) {
					String errmsg = response.optString("errmsg");
					AppUtils.showToast(activity, errmsg);

				} else {
					// Besides refetching, the local SDK login for the same platform is cleared.
					// Otherwise bindPlatform's first branch would rebind the cached account
					// without asking the user.
					loadAccounts();

					if (type.equals("1")) {
						Platform plat = ShareSDK.getPlatform(SinaWeibo.NAME);
						if (plat.isAuthValid()) {
							plat.removeAccount(true);
						}
					} else if (type.equals("2")) {
						Platform plat = ShareSDK.getPlatform(Wechat.NAME);
						if (plat.isAuthValid()) {
							plat.removeAccount(true);
						}
					} else if (type.equals("3")) {
						Platform plat = ShareSDK.getPlatform(QQ.NAME);
						if (plat.isAuthValid()) {
							plat.removeAccount(true);
						}
					} else if (type.equals("4")) {
						AlibcLogin alibcLogin = AlibcLogin.getInstance();
						if (alibcLogin.isLogin()) {
							// Both logout callbacks are empty, so the logout result is not
							// observed.
							alibcLogin.logout(new AlibcLoginCallback() {
								@Override
								public void onFailure(int code, String msg) {
								}

								@Override
								public void onSuccess(int code) {
								}
							});
						}
					}
				}
			}
		});
	}

	/**
	 * type is the ShareSDK platform id string. platformDb supplies the open id, nickname and
	 * avatar stored by the SDK after authorization.
	 */
	private void bindAccount(final String type, PlatformDb platformDb) {
		ProgressDialog2.show(activity).show();

		String unionid = "";
		// The union id is read from the SDK's exported JSON. optString gives an empty string when
		// the key is absent. On a parse error the request still goes out with an empty union_id.
		try {
			JSONObject jsonObject = new JSONObject(platformDb.exportData());
			unionid = jsonObject.optString("unionid");
		} catch (Exception e) {
			e.printStackTrace();
		}

		SignedParams params = new SignedParams();
		params.addParam(platformDb.getUserId(), "open_id", 0);
		params.addParam(platformDb.getUserName(), "nickname", 0);
		params.addParam(platformDb.getUserIcon(), "avatar", 0);
		params.addParam(unionid, "union_id", 0);
		params.addParam(type, "type", 10000);

		// The member uuid in the path selects whose links are changed. The request is sent with
		// PUT.
		String url = "https://www.app-server.example/v3/oauth/"
				+ app.getMemberInfo().getUuid() + "/bind_oauth";
		AsyncHttpClient client = new AsyncHttpClient();
		if (app.getMemberInfo().getAuth().length() > 0) {
			client.addHeader("Authorization", app.getMemberInfo().getAuth());
		} else if (session.getAuth().length() > 0) {
			client.addHeader("Authorization", session.getAuth());
		}
		client.put(url, params.getParams(), new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
									Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);

				ProgressDialog2.dismissProgress();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
									String responseString, Throwable throwable) {
				onFailure(statusCode, headers, throwable, (JSONObject) null);
			}

			@Override
			public void onSuccess(int statusCode,
										Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				// 输出日志
				AppUtils.logUrl(response.toString());

				ProgressDialog2.dismissProgress();

				if (response.optInt("errno") != 0) {
					String errmsg = response.optString("errmsg");
					AppUtils.showToast(activity, errmsg);

				} else {
					// On success the screen is refreshed from the server rather than updated
					// locally.
					loadAccounts();
				}
			}
		});
	}

	/**
	 * Sends a GET to the accounts endpoint with the member uuid as a parameter. On success it
	 * replaces accounts, makes all four bind buttons visible, then hides the button and sets the
	 * nickname of each linked type. On HTTP failure only the dialog is dismissed, and the previous
	 * UI stays as it was.
	 */
	private void loadAccounts() {
		ProgressDialog2.show(activity).show();

		SignedParams params = new SignedParams();
		params.addParam(app.getMemberInfo().getUuid(), "uuid", 10000);

		String url = "https://www.app-server.example/v3/oauth/accounts";
		AsyncHttpClient client = new AsyncHttpClient();
		if (app.getMemberInfo().getAuth().length() > 0) {
			client.addHeader("Authorization", app.getMemberInfo().getAuth());
		} else if (session.getAuth().length() > 0) {
			client.addHeader("Authorization", session.getAuth());
		}
		client.get(url, params.getParams(), new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
									Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);

				ProgressDialog2.dismissProgress();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
									String responseString, Throwable throwable) {
				onFailure(statusCode, headers, throwable, (JSONObject) null);
			}

			@Override
			public void onSuccess(int statusCode,
										Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				// 输出日志
				AppUtils.logUrl(response.toString());

				ProgressDialog2.dismissProgress();

				// Cleared before errno is checked. A nonzero errno therefore leaves the list empty
				// and all four buttons visible.
				accounts.clear();
				if (response.optInt("errno") == 0) {
					try {
						// result is read as text and re-parsed, and its data array holds one JSON
						// object per linked account. If parsing fails partway, accounts added
						// before the exception stay. Example: data [{"type":2,"nickname":"A"}]
						// gives one SimpleUser, which hides the WeChat button and shows "A".
						JSONObject jsonObject = new JSONObject(
								response.optString("result"));
						JSONArray array = new JSONArray(
								jsonObject.getString("data"));
						for (int i = 0; i < array.length(); i++) {
							JSONObject json = new JSONObject(
									array.getString(i));
							SimpleUser account = new SimpleUser();
							account.parseJson(json);
							accounts.add(account);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Resetting every button first lets a platform that is no longer linked show its
				// bind button again.
				weixinBindButton.setVisibility(View.VISIBLE);
				qqBindButton.setVisibility(View.VISIBLE);
				weiboBindButton.setVisibility(View.VISIBLE);
				taobaoBindButton.setVisibility(View.VISIBLE);

				for (SimpleUser account : accounts) {
					if (account.getType() == 1) {
						// 微博
						weiboBindButton.setVisibility(View.GONE);
						weiboText.setText(account.getNickname());

					}
					if (account.getType() == 2) {
						// 微信
						weixinBindButton.setVisibility(View.GONE);
						weixinText.setText(account.getNickname());

					}
					if (account.getType() == 3) {
						// qq
						qqBindButton.setVisibility(View.GONE);
						qqText.setText(account.getNickname());

					}
					if (account.getType() == 4) {
						// 淘宝
						taobaoBindButton.setVisibility(View.GONE);
						taobaoText.setText(account.getNickname());

					}
				}
			}
		});
	}

	/**
	 * Opens the Alibaba trade login. On success the session's open id, nick and avatar are sent
	 * with the fixed Taobao type "4" and no union id. The dialog shown here stays up during the
	 * PUT and is dismissed by its response, or at once if login fails.
	 */
	private void bindTaobao() {
		ProgressDialog2.show(activity).show();
		AlibcLogin.getInstance().showLogin(new AlibcLoginCallback() {
			@Override
			public void onFailure(int code, String msg) {

				ProgressDialog2.dismissProgress();
			}

			@Override
			public void onSuccess(int loginResult) {
				//登录成功
				SignedParams params = new SignedParams();
				params.addParam(AlibcLogin.getInstance().getSession().openId, "open_id", 0);
				params.addParam(AlibcLogin.getInstance().getSession().nick, "nickname", 0);
				params.addParam(AlibcLogin.getInstance().getSession().avatarUrl, "avatar", 0);
				params.addParam("4", "type", 10000);

				String url = "https://www.app-server.example/v3/oauth/"
						+ app.getMemberInfo().getUuid() + "/bind_oauth";
				AsyncHttpClient client = new AsyncHttpClient();
				if (app.getMemberInfo().getAuth().length() > 0) {
					client.addHeader("Authorization", app.getMemberInfo().getAuth());
				} else if (session.getAuth().length() > 0) {
					client.addHeader("Authorization", session.getAuth());
				}
				client.put(url, params.getParams(), new JsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
											Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);

						ProgressDialog2.dismissProgress();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
											String responseString, Throwable throwable) {
						onFailure(statusCode, headers, throwable, (JSONObject) null);
					}

					@Override
					public void onSuccess(int statusCode,
												Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						// 输出日志
						AppUtils.logUrl(response.toString());

						ProgressDialog2.dismissProgress();

						if (response.optInt("errno") != 0) {
							String errmsg = response.optString("errmsg");
							AppUtils.showToast(activity, errmsg);

						} else {
							loadAccounts();
						}
					}
				});
			}
		});
	}

	/**
	 * Closes the screen. The View parameter is not used.
	 */
	public void backOnClick(View v) {
		finish();
	}

	/**
	 * A row tap offers unbinding only when that platform's bind button is hidden, meaning it is
	 * linked. Tapping the row of an unlinked platform does nothing. Bind buttons start
	 * authorization directly.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.oauth_weixin_button: {
				if (weixinBindButton.getVisibility() != View.VISIBLE) {
					// 解除绑定提示
					AlertDialogHelper alert = new AlertDialogHelper();
					alert.setListener(new AlertDialogListener() {
						@Override
						public void onCancel() {

						}

						@Override
						public void onConfirm() {
							// "2" is WeChat's code in unbindAccount and in the server account
							// types.
							unbindAccount("2");
						}
					});
					alert.showAlert(activity, "确定要解除绑定吗？",
							"解除绑定您将收不到优惠信息哦", "取消", "确定");
				}

			}
			break;
			case R.id.oauth_weixin_bind_button: {
				// 绑定微信
				bindPlatform(ShareSDK.getPlatform(Wechat.NAME));
			}
			break;
			case R.id.oauth_qq_button: {
				if (qqBindButton.getVisibility() != View.VISIBLE) {
					// 解除绑定提示
					AlertDialogHelper alert = new AlertDialogHelper();
					alert.setListener(new AlertDialogListener() {
						@Override
						public void onCancel() {

						}

						@Override
						public void onConfirm() {
							// "3" is QQ's code.
							unbindAccount("3");
						}
					});
					alert.showAlert(activity, "确定要解除绑定吗？",
							"解除绑定您将收不到优惠信息哦", "取消", "确定");
				}

			}
			break;
			case R.id.oauth_qq_bind_button: {
				// 绑定QQ
				bindPlatform(ShareSDK.getPlatform(QQ.NAME));
			}
			break;
			case R.id.oauth_weibo_button: {
				if (weiboBindButton.getVisibility() != View.VISIBLE) {
					// 解除绑定提示
					AlertDialogHelper alert = new AlertDialogHelper();
					alert.setListener(new AlertDialogListener() {
						@Override
						public void onCancel() {

						}

						@Override
						public void onConfirm() {
							// "1" is Weibo's code.
							unbindAccount("1");
						}
					});
					alert.showAlert(activity, "确定要解除绑定吗？",
							"解除绑定您将收不到优惠信息哦", "取消", "确定");
				}

			}
			break;
			case R.id.oauth_weibo_bind_button: {
				// 绑定新浪微博
				bindPlatform(ShareSDK.getPlatform(SinaWeibo.NAME));
			}
			break;
			case R.id.oauth_taobao_button: {
				if (taobaoBindButton.getVisibility() != View.VISIBLE) {
					// 解除绑定提示
					AlertDialogHelper alert = new AlertDialogHelper();
					alert.setListener(new AlertDialogListener() {
						@Override
						public void onCancel() {

						}

						@Override
						public void onConfirm() {
							// "4" is Taobao's code, which also triggers the Alibaba logout.
							unbindAccount("4");
						}
					});
					alert.showAlert(activity, "确定要解除绑定吗？",
							"解除绑定您将收不到优惠信息哦", "取消", "确定");
				}

			}
			break;
			case R.id.oauth_taobao_bind_button: {
				// 绑定淘宝
				bindTaobao();
			}
			break;
			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set and activity assigned before initViews, which calls findViewById
		// and uses activity.
		setContentView(R.layout.activity_oauth);

		activity = this;

		initViews();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Umeng session and page tracking, paired with the start calls in onResume under the same
		// page name.
		MobclickAgent.onPause(activity);
		MobclickAgent.onPageEnd("绑定第三方帐号界面");
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(activity);
		MobclickAgent.onPageStart("绑定第三方帐号界面");
	}
}
