/*
 * Binds a payment account to the signed-in member in two steps. Tapping the verify button requests
 * a code for the member's mobile number; tapping confirm sends the entered account, that mobile
 * and the six-character code in one PUT. Both requests follow one pattern: show the progress
 * dialog, sign the parameters with SignedParams, attach an Authorization header, and dismiss the
 * dialog on every reply. A successful code request starts a 60-second countdown that keeps the
 * verify button disabled. A successful binding replaces the stored and in-memory member with the
 * server's copy and closes the screen.
 */
package com.bellerio.fangsgou.Activity.My;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.bellerio.fangsgou.Application.FangsgouApplication;
import com.bellerio.fangsgou.Common.HR.ProgressDialog2;
import com.bellerio.fangsgou.Common.request.SignedParams;
import com.bellerio.fangsgou.Common.util.AppUtils;
import com.bellerio.fangsgou.Common.util.Preferences;
import com.bellerio.fangsgou.Model.UserInfo;
import com.bellerio.fangsgou.R;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class AlipayActivity extends Activity {
	private Activity activity;
	private FangsgouApplication app;
	private Preferences session;
	
	private EditText accountInput, codeInput;
	private Button verifyButton, confirmButton;

	/**
	 * Both input fields share this watcher, so each keystroke in either one re-checks both. The
	 * code must be exactly six characters, not at least six: an account "a" with code "12345"
	 * stays disabled, and a seventh character disables the button again.
	 */
	TextWatcher inputWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable editable) { }

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (accountInput.getText().length() > 0 && 
					codeInput.getText().length() == 6) {
				confirmButton.setEnabled(true);
			}
			else {
				confirmButton.setEnabled(false);
			}
		}
	};
	
	private void initViews() {
		session = Preferences.getInstance(activity);
		app = FangsgouApplication.getInstance();
		
		accountInput = (EditText) findViewById(R.id.alipay_aliapay_edittext);
		codeInput = (EditText) findViewById(R.id.alipay_verify_edittext);
		verifyButton = (Button) findViewById(R.id.alipay_verify_button);
		confirmButton = (Button) findViewById(R.id.alipay_confirm_button);
		
		accountInput.addTextChangedListener(inputWatcher);
		codeInput.addTextChangedListener(inputWatcher);
		
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitBinding();
			}
		});
		
		verifyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendVerifyCode();
			}
		});
	}
	
	private void sendVerifyCode() {
		if(app.getMemberInfo().getMobile().length() == 0 || app.getMemberInfo().getMobile().equals("0")) {
			// 未绑定会跳转到绑定手机Page
			Intent i = new Intent(activity, MobileActivity.class);
			startActivity(i);
		}
		else {
			// Each callback below dismisses the dialog, on success or failure, so no reply path
			// leaves it showing.
			ProgressDialog2.show(activity).show();
			String url = "https://www.market.example/v3/common/verify";
	    	SignedParams params = new SignedParams();
	    	params.addParam(app.getMemberInfo().getMobile(), "mobile", 0);
	    	params.addParam("alipay", "type", 10000);

	    	AsyncHttpClient client = new AsyncHttpClient();
	    	// The member's in-memory token wins. The token saved in preferences is only a
	    	// fallback, and when both are empty the request goes out with no Authorization header.
	    	if(app.getMemberInfo().getAuth().length() > 0) {
	    		client.addHeader("Authorization", app.getMemberInfo().getAuth());
	    	}
	    	else if(session.getAuth().length() > 0) {
	    		client.addHeader("Authorization", session.getAuth());
	    	}

	    	client.get(url, params.getParams(), new JsonHttpResponseHandler() {
	    		@Override
	    		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
	    			super.onFailure(statusCode, headers, throwable, errorResponse);
	    			ProgressDialog2.dismissProgress();
	    		}

	    		@Override
	    		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
	    			// A body that is not JSON arrives here as a string. Forwarding it with a null
	    			// JSON object routes it through the overload above, so the dialog still
	    			// closes.
	    			onFailure(statusCode, headers, throwable, (JSONObject) null);
	    		}

	    		@Override
	    		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
	    			super.onSuccess(statusCode, headers, response);
	    			AppUtils.logUrl(response.toString());
	    			ProgressDialog2.dismissProgress();

	    			// optInt yields 0 when errno is absent, so a reply without that key takes the
	    			// success branch.
	    			if (response.optInt("errno") != 0) {
	    				String errmsg = response.optString("errmsg");
	    				AppUtils.showToast(activity, errmsg);
	    			}
	    			else {
	    				AppUtils.showToast(activity, R.string.toast_verify);
	    				AppUtils.focusInput(activity, codeInput);
	    				// The countdown starts only after the server accepts the request, so a
	    				// failed request leaves the verify button usable at once.
	    				countdownTimer.start();
	    			}
	    		}
	    	});
		}
    }
	
	private void submitBinding() {
		ProgressDialog2.show(activity).show();
		SignedParams params = new SignedParams();
    	// Sends the typed account and code, with the member's current mobile, as a PUT to the
    	// member-edit endpoint addressed by uuid.
    	params.addParam(accountInput.getText().toString(), "alipay", 0);
    	params.addParam(app.getMemberInfo().getMobile(), "mobile", 0);
    	params.addParam(codeInput.getText().toString(), "verification", 10000);
    	
    	String url =  "https://www.market.example/v3/member/" +  app.getMemberInfo().getUuid() + "/edit";
    	AsyncHttpClient client = new AsyncHttpClient();
    	if(app.getMemberInfo().getAuth().length() > 0) {
    		client.addHeader("Authorization", app.getMemberInfo().getAuth());
    	}
    	else if(session.getAuth().length() > 0) {
    		client.addHeader("Authorization", session.getAuth());
    	}
    	client.put(url, params.getParams(), new JsonHttpResponseHandler() {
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

    			if (response.optInt("errno") == 0) {
    				try {
						// result is read as a string and re-parsed, which accepts either a nested
						// object or a JSON-encoded string; data is handled the same way via
						// getString.
						JSONObject result = new JSONObject(response.optString("result"));
						JSONObject data = new JSONObject(result.getString("data"));
						// Writes the in-memory token into data before saving, replacing any auth
						// it carries. Both the preferences copy and the new UserInfo then keep the
						// token that later requests send.
						data.put("auth", app.getMemberInfo().getAuth());
						session.setUser(data.toString());

						UserInfo member = new UserInfo();
						member.parseJson(data);
						app.setMemberInfo(member);
						// Reached only when parsing and saving all succeed. Any exception is
						// printed and the screen stays open with its inputs intact.
						finish();
					} catch (Exception e) {
						e.printStackTrace();
					}
    			}
    			else {
    				String errmsg = response.optString("errmsg");
    				AppUtils.showToast(activity, errmsg);
    			}
    		}
    	});
	}
	
	/**
	 * Counts down 60 seconds in one-second ticks. The label shows the remaining time truncated to
	 * whole seconds, e.g. 42700 ms shows "42".
	 */
	CountDownTimer countdownTimer = new CountDownTimer(60000, 1000) {
		@Override
		public void onTick(long millisUntilFinished) {
			verifyButton.setText(""+ millisUntilFinished/1000);
			verifyButton.setEnabled(false);
		}
		
		@Override
		public void onFinish() {
			verifyButton.setText("验证");
			verifyButton.setEnabled(true);
		}
	};

	public void backOnClick(View view) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alipay);
		// Must be set before initViews, which passes it to Preferences.getInstance and to the
		// request callbacks.
		activity = this;
		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops ticks from writing to the button after the activity is destroyed.
		countdownTimer.cancel();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(activity);
		// onResume uses the same page label, so each page start is paired with an end.
		MobclickAgent.onPageEnd("绑定支付宝界面");
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(activity);
		MobclickAgent.onPageStart("绑定支付宝界面");
	}
}
