/*
 * Signs a user in on this screen, either with a mobile number and SMS verification code or through
 * QQ, WeChat, Weibo (via ShareSDK) or Taobao (via AlibcLogin). An optional 12-character invite
 * code can be typed, taken from the clipboard or read from a scanned QR code. Every path builds a
 * SignedParams set and sends it with AsyncHttpClient. When the JSON reply has errno 0, the
 * returned "data" string is saved to Preferences, parsed into a UserInfo that is set on the
 * application, and the activity finishes with RESULT_OK. A shared TextWatcher and a 60-second
 * CountDownTimer keep the field icons and the enabled state of the buttons in step with the input,
 * and ProgressDialog2 is shown before each request and dismissed in every callback.
 */
package com.bellerio.fangsgou.Activity.Login;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.bellerio.fangsgou.Activity.Main.QrcodeActivity;
import com.bellerio.fangsgou.Application.FangsgouApplication;
import com.bellerio.fangsgou.Common.HR.ProgressDialog2;
import com.bellerio.fangsgou.Common.request.SignedParams;
import com.bellerio.fangsgou.Common.util.AppUtils;
import com.bellerio.fangsgou.Common.util.Preferences;
import com.bellerio.fangsgou.Model.UserInfo;
import com.bellerio.fangsgou.R;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;

import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener {
	/**
	 * Holds this activity so the anonymous listeners and HTTP handlers below can pass it as a
	 * Context without qualifying the outer class.
	 */
	private Activity activity;
	private Preferences prefs;
	private FangsgouApplication application;
	
	private ImageView mobileImageView;
	private EditText mobileEditText;
	private Button verifyButton;
	private ImageView verifyImageView;
	private EditText verifyEditText;
	private ImageView inviteImageView;
	private EditText inviteEditText;
	private ImageView inviteButton;
	private Button loginButton;
	private TextView agreementTextView;
	
	private ImageView qqButton;
	private ImageView wxButton;
	private ImageView taobaoButton;
	private ImageView weiboButton;
	
	/**
	 * Passed to startActivityForResult for the QR scan. onActivityResult never compares against
	 * it, so any child result with RESULT_OK is read as a scan.
	 */
	private int qrRequestCode = 0;
			
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		activity = this;
		initViews();
	}

	/**
	 * 初始化布局
	 */
	private void initViews() {
		prefs = Preferences.getInstance(activity);
		application = FangsgouApplication.getInstance();
		
		mobileImageView = (ImageView) findViewById(R.id.login_mobile_imageview);
		mobileEditText = (EditText) findViewById(R.id.login_mobile_edittext);
		verifyButton = (Button) findViewById(R.id.login_verify_button);
		verifyImageView = (ImageView) findViewById(R.id.login_verify_imageview);
		verifyEditText = (EditText) findViewById(R.id.login_verify_edittext);
		inviteImageView = (ImageView) findViewById(R.id.login_invite_imageview);
		inviteEditText = (EditText) findViewById(R.id.login_invite_edittext);
		inviteButton = (ImageView) findViewById(R.id.login_invite_button);
		loginButton = (Button) findViewById(R.id.login_login_button);
		agreementTextView = (TextView) findViewById(R.id.login_agreement_textview);
		
		qqButton = (ImageView) findViewById(R.id.login_qq_button);
		wxButton = (ImageView) findViewById(R.id.login_wx_button);
		taobaoButton = (ImageView) findViewById(R.id.login_tb_button);
		weiboButton = (ImageView) findViewById(R.id.login_wb_button);
		
		// One watcher serves all three fields, because onTextChanged rereads every field instead
		// of only the one that changed.
		mobileEditText.addTextChangedListener(textWatcher);
		verifyEditText.addTextChangedListener(textWatcher);
		inviteEditText.addTextChangedListener(textWatcher);
		
		// All taps are handled by onClick, which dispatches on the view id.
		verifyButton.setOnClickListener(this);
		inviteButton.setOnClickListener(this);
		loginButton.setOnClickListener(this);
		agreementTextView.setOnClickListener(this);
		qqButton.setOnClickListener(this);
		wxButton.setOnClickListener(this);
		taobaoButton.setOnClickListener(this);
		weiboButton.setOnClickListener(this);
	}

	/**
	 * 返回
	 * @param v
	 */
	public void backOnClick (View v) {
		// Finishes without calling setResult, so the caller receives RESULT_CANCELED, unlike the
		// successful login paths.
		finish();
	}
	
	/**
	 * 监听输入框
	 */
	TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence text, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {
        	// Each icon shows the "select" image while its field has any text and the "normal"
        	// image when the field is empty.
        	if (mobileEditText.getText().length() > 0) {
        		mobileImageView.setImageResource(R.drawable.login_mobile_icon_select);
        	} else {
        		mobileImageView.setImageResource(R.drawable.login_mobile_icon_normal);
        	}
        	if (verifyEditText.getText().length() > 0) {
        		verifyImageView.setImageResource(R.drawable.login_verify_icon_select);
        	} else {
        		verifyImageView.setImageResource(R.drawable.login_verify_icon_normal);
        	}
        	if (inviteEditText.getText().length() > 0) {
        		inviteImageView.setImageResource(R.drawable.login_invite_icon_select);
        	} else {
        		inviteImageView.setImageResource(R.drawable.login_invite_icon_normal);
        	}
        	// The verify button is enabled only for a mobile number of exactly 11 characters whose
        	// button label still equals the verify string. While the countdown runs, the label is
        	// a seconds value such as "42", so typing cannot re-enable the button early.
        	if (mobileEditText.getText().length() == 11 && verifyButton.getText().equals(getResources().getString(R.string.button_verify))) {
        		verifyButton.setEnabled(true);
        	} else {
        		verifyButton.setEnabled(false);
        	}
        	// Login needs exactly 11 mobile characters and exactly 6 code characters. The invite
        	// code is optional and does not affect this check.
        	if (mobileEditText.getText().length() == 11 && verifyEditText.getText().length() == 6) {
                loginButton.setEnabled(true);
            } else {
            	loginButton.setEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable text) {
        }
    };
	
	/**
	 * 读取剪贴板
	 */
	@Override
	protected void onResume() {
		super.onResume();
		try {
			ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
			// Fills the invite field only when the first clip item's text is exactly 12 characters
			// long, the same length the QR path accepts. A non-text clip can give null text, and
			// the resulting exception is caught below and only logged.
			if (clip.hasPrimaryClip() && clip.getPrimaryClip().getItemAt(0).getText().length() == 12) {
				inviteEditText.setText(clip.getPrimaryClip().getItemAt(0).getText());
				inviteImageView.setImageResource(R.drawable.login_invite_icon_select);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Page tracking starts here under the same page name that onPause ends, so the two calls
		// always pair up.
		MobclickAgent.onResume(activity);
		MobclickAgent.onPageStart("登录界面");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(activity);
		MobclickAgent.onPageEnd("登录界面");
	}
	
	/**
	 * Runs for 60000 ms and ticks every 1000 ms. At 59000 ms remaining, the label becomes "59".
	 * Because the timer is a single field, each call to start() restarts the same countdown.
	 */
	CountDownTimer countDownTimer = new CountDownTimer(60000, 1000) {
		public void onTick(long millisUntilFinished) {
			verifyButton.setText((millisUntilFinished / 1000) + "");
			verifyButton.setEnabled(false);
		}

		public void onFinish() {
			verifyButton.setText("验证");
			// When the countdown ends, the button is re-enabled only if the mobile field still
			// holds 11 characters. Otherwise the TextWatcher enables it once the number is
			// complete.
			if (mobileEditText.getText().length() == 11) {
				verifyButton.setEnabled(true);
			} else {
				verifyButton.setEnabled(false);
			}
		}
	};
	
	/**
	 * 监听事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_verify_button:
			// 获取验证码
			sendVerifyCode();
			break;
		case R.id.login_invite_button:
			// 扫一扫
			if (AppUtils.hasCamera()) {
				// The scanned text comes back through onActivityResult.
				startActivityForResult(new Intent(activity, QrcodeActivity.class), qrRequestCode);
			} else {
				AppUtils.showToast(activity, "请打开放肆购的摄像头权限！");
			}
			break;
		case R.id.login_login_button:
			// 登录
			login();
			break;
		case R.id.login_agreement_textview:
			startActivity(new Intent(activity, AgreementActivity.class));
			break;
		case R.id.login_qq_button:
			loginWithPlatform(ShareSDK.getPlatform(QQ.NAME));
			break;
		case R.id.login_wx_button:
			loginWithPlatform(ShareSDK.getPlatform(Wechat.NAME));
			break;
		case R.id.login_tb_button:
			loginWithTaobao();
			break;
		case R.id.login_wb_button:
			loginWithPlatform(ShareSDK.getPlatform(SinaWeibo.NAME));
			break;
		default:
			break;
		}
	}
	
	/**
	 * 获取二维码返回结果
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// Reads the "qr_scan_result" extra and accepts it only if it is exactly 12 characters
			// long. Any other length leaves the invite field unchanged and shows a toast.
			String result = data.getExtras().getString("qr_scan_result");
			if (result.length() == 12) {
				inviteEditText.setText(result);
				inviteImageView.setImageResource(R.drawable.login_invite_icon_select);
			} else {
				AppUtils.showToast(activity, "该二维码不是推荐码");
			}
		}
	}

	/**
	 * 验证码
	 */
	private void sendVerifyCode() {
		// The progress dialog opened here is closed in both the failure and the success callbacks,
		// so every outcome of the request dismisses it.
		ProgressDialog2.show(activity).show();
		SignedParams params = new SignedParams();
		params.addParam(mobileEditText.getText().toString(), "mobile", 0);
		params.addParam("register", "type", 10000);
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.get("https://www.shop-server.example/v3/common/verify", params.getParams(), new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				ProgressDialog2.dismissProgress();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				// Non-JSON failures are routed into the JSON overload with a null body, so the
				// dialog dismissal is written in one place.
				onFailure(statusCode, headers, throwable, (JSONObject) null);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				AppUtils.logUrl(response.toString());
				ProgressDialog2.dismissProgress();
				// A nonzero errno shows the server's errmsg. With errno 0, the code input gets
				// focus and the countdown locks the verify button.
				if (response.optInt("errno") != 0) {
					String errmsg = response.optString("errmsg");
					AppUtils.showToast(activity, errmsg);
				} else {
					AppUtils.showToast(activity, R.string.toast_verify);
					AppUtils.focusInput(activity, verifyEditText);
					countDownTimer.start();
				}
				
			}
		});
	}
	
	/**
	 * 登录
	 */
	private void login() {
		// The device id stays an empty string unless READ_PHONE_STATE is already granted. It is
		// sent as "imei".
		String deviceId = "";
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = tm.getDeviceId();
		} 
		
		ProgressDialog2.show(activity).show();
		SignedParams params = new SignedParams();
		// The "alias" value is read from Preferences, and every login path sends it along with the
		// device type.
		params.addParam(prefs.getAlias(), "alias", 0);
		params.addParam(mobileEditText.getText().toString(), "mobile", 0);
		params.addParam("3", "device_type", 0);
		params.addParam(inviteEditText.getText().toString(), "introduce", 0);
		params.addParam(deviceId, "imei", 0);
		params.addParam(verifyEditText.getText().toString(), "verification", 10000);
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://www.shop-server.example/v4/member/login", params.getParams(), new JsonHttpResponseHandler() {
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
				AppUtils.logUrl(response.toString());
				ProgressDialog2.dismissProgress();
				if (response.optInt("errno") != 0) {
					String errmsg = response.optString("errmsg");
					AppUtils.showToast(activity, errmsg);
				} else {
					try {
						// "result" arrives as a string, so it is parsed into a JSONObject, and the
						// same is done for its "data" field. The raw data string is saved to prefs
						// before being parsed into UserInfo. A parse error is only logged, and the
						// activity stays open with the dialog already closed.
						JSONObject result = new JSONObject(response.optString("result"));
						JSONObject data = new JSONObject(result.getString("data"));
						prefs.setUser(result.getString("data"));
						UserInfo userInfo = new UserInfo();
						userInfo.parseJson(data);
						application.setMemberInfo(userInfo);
						Intent intent = new Intent();
						// The intent is empty because the logged-in user reaches the caller
						// through Preferences and the application object, not through extras.
						setResult(RESULT_OK, intent);
						finish();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	/**
	 * 通过第三方登录
	 * @param platform
	 */
	private void loginWithPlatform(Platform platform) {
		// If the platform already holds a valid authorization and a user id, it goes straight to
		// the server login. Otherwise it requests authorization and the user's profile first.
		if (platform.isAuthValid() && platform.getDb().getUserId() != null) {
			// 已经授权过
			loginThirdParty("" + platform.getId(), platform.getDb());
		} else {
			// 进行授权
			ProgressDialog2.show(activity).show();
			platform.setPlatformActionListener(new PlatformActionListener() {
				@Override
				public void onCancel(Platform plat, int action) {
					ProgressDialog2.dismissProgress();
					// Only ACTION_USER_INFOR events are forwarded. The message codes are 1 for
					// cancel, 2 for error and 3 for complete.
					if (action == Platform.ACTION_USER_INFOR) {
						Message msg = new Message();
						msg.what = 1;
						msg.arg2 = action;
						msg.obj = plat;
						// The Handler below is built while the activity is constructed, so its
						// messages are handled on that thread's looper.
						handler.sendMessage(msg);
					}
				}

				@Override
				public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
					ProgressDialog2.dismissProgress();
					if (action == Platform.ACTION_USER_INFOR) {
						ProgressDialog2.dismissProgress();
						Message msg = new Message();
						msg.what = 3;
						msg.arg2 = action;
						msg.obj = plat;
						handler.sendMessage(msg);
					}
				}

				@Override
				public void onError(Platform plat, int action, Throwable t) {
					ProgressDialog2.dismissProgress();
					if (action == Platform.ACTION_USER_INFOR) {
						Message msg = new Message();
						msg.what = 2;
						msg.arg2 = action;
						msg.obj = t;
						handler.sendMessage(msg);
					}
					t.printStackTrace();
				}
			});
			platform.SSOSetting(false);
			// showUser(null) asks the platform for the authorizing user's own profile, which
			// raises the ACTION_USER_INFOR events the listener waits for.
			platform.showUser(null);
		}
	}
	
	/**
	 * Only code 3 (authorization completed) continues to the server login. Codes 1 and 2 are
	 * dropped here, because the listener has already dismissed the dialog.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 3:	
				// 授权完成，用平台资料登录
				Platform platform = (Platform) msg.obj;
				// The platform's numeric id, turned into a string, becomes the "type" parameter.
				loginThirdParty(platform.getId() + "", platform.getDb());
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * 第三方登录
	 * @param type
	 */
	private void loginThirdParty(String type, PlatformDb platformDb) {
		String deviceId = "";
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = tm.getDeviceId();
		} 
		
		ProgressDialog2.show(activity).show();
		String gender = "0"; //性别，0表示未知，1表示男性，2表示女性
		// For example, a stored gender of "f" is sent as "2". Null or any other value keeps "0".
		if (platformDb.getUserGender() != null) {
			if (platformDb.getUserGender().equals("m")) {
				gender = "1"; 
			} else if (platformDb.getUserGender().equals("f")) {
				gender = "2"; 
			}
		}
		String unionId = "";
		try {
			// Reads "unionid" from the exported platform data. A missing key gives an empty string
			// through optString, and a parse error also leaves it empty.
			JSONObject data = new JSONObject(platformDb.exportData());
			unionId = data.optString("unionid");
		} catch (Exception e) {
			e.printStackTrace();
		}
		SignedParams params = new SignedParams();
		params.addParam(prefs.getAlias(), "alias", 0);
		// Profile fields are copied from the platform's stored user data and sent along with the
		// open id.
		params.addParam(platformDb.getUserId(), "open_id", 0);
		params.addParam("3", "device_type", 0);
		params.addParam(platformDb.getUserName(), "nickname", 0);
		params.addParam(platformDb.getUserIcon(), "avatar", 0);
		params.addParam(gender, "sex", 0);
		params.addParam(unionId, "union_id", 0);
		params.addParam(deviceId, "imei", 0);
		params.addParam(type, "type", 10000);
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://www.shop-server.example/v4/oauth/oauth_login", params.getParams(), new JsonHttpResponseHandler() {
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
				AppUtils.logUrl(response.toString());
				ProgressDialog2.dismissProgress();
				if (response.optInt("errno") != 0) {
					String errmsg = response.optString("errmsg");
					AppUtils.showToast(activity, errmsg);
				} else {
					try {
						JSONObject result = new JSONObject(response.optString("result"));
						JSONObject data = new JSONObject(result.getString("data"));
						prefs.setUser(result.getString("data"));
						UserInfo userInfo = new UserInfo();
						userInfo.parseJson(data);
						application.setMemberInfo(userInfo);
						Intent intent = new Intent();
						setResult(RESULT_OK, intent);
						finish();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	private void loginWithTaobao() {
		String deviceId = "";
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = tm.getDeviceId();
		}
		
		ProgressDialog2.show(activity).show();
		// Copies deviceId into a final local so the Alibc callback can capture it.
		final String imei = deviceId;
		AlibcLogin alibcLogin = AlibcLogin.getInstance();
		alibcLogin.showLogin(new AlibcLoginCallback() {

			@Override
			public void onSuccess(int loginResult) {
				// 登录成功，其他
				SignedParams params = new SignedParams();
				params.addParam(prefs.getAlias(), "alias", 0);
				// The open id, nickname and avatar come from the Alibc session. This session is
				// read only inside onSuccess, after the Taobao login has completed.
				params.addParam(AlibcLogin.getInstance().getSession().openId, "open_id", 0);
				params.addParam("3", "device_type", 0);
				params.addParam(AlibcLogin.getInstance().getSession().nick, "nickname", 0);
				params.addParam(AlibcLogin.getInstance().getSession().avatarUrl, "avatar", 0);
				params.addParam(imei, "imei", 0);
				// Sends a fixed type value here, where the ShareSDK paths send the platform id,
				// then posts to the same oauth endpoint as loginThirdParty.
				params.addParam("4", "type", 10000);
				
				AsyncHttpClient client = new AsyncHttpClient();
				client.post("https://www.shop-server.example/v4/oauth/oauth_login", params.getParams(), new JsonHttpResponseHandler() {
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
						AppUtils.logUrl(response.toString());
						ProgressDialog2.dismissProgress();
						if (response.optInt("errno") != 0) {
							String errmsg = response.optString("errmsg");
							AppUtils.showToast(activity, errmsg);
						} else {
							try {
								JSONObject result = new JSONObject(response.optString("result"));
								JSONObject data = new JSONObject(result.getString("data"));
								prefs.setUser(result.getString("data"));
								UserInfo userInfo = new UserInfo();
								userInfo.parseJson(data);
								application.setMemberInfo(userInfo);
								Intent intent = new Intent();
								setResult(RESULT_OK, intent);
								finish();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
			}

			@Override
			public void onFailure(int code, String msg) {
				// 登录失败，其他
				ProgressDialog2.dismissProgress();
			}
	    });
	}
	
	/**
	 * 点击空白处关闭键盘
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The activity receives this touch only when no view consumed it, so a press on empty
		// space hides the keyboard of whichever view has focus.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
				InputMethodManager manager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
				manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		// Passing the event on keeps the default activity handling after the keyboard is hidden.
		return super.onTouchEvent(event);
	}
}
