/*
 * Exchanges part of the member's integral balance. The screen shows the current balance, enables
 * the button once a positive number is typed, and on tap sends the amount in a signed POST.
 * Amounts below 100 are refused locally with a toast, and no request is sent. On success it closes
 * both this screen and the one held in RecordActivity.instance.
 */
package com.bellerio.fangsgou.Activity.My;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.bellerio.fangsgou.Application.FangsgouApplication;
import com.bellerio.fangsgou.Common.HR.ProgressDialog2;
import com.bellerio.fangsgou.Common.request.SignedParams;
import com.bellerio.fangsgou.Common.util.AppUtils;
import com.bellerio.fangsgou.Common.util.Preferences;
import com.bellerio.fangsgou.R;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class ExchangeActivity extends Activity {
	private Activity activity;
	private FangsgouApplication app;
	private Preferences session;

	private TextView integralText;
	private EditText integralInput;
	private Button exchangeButton;	

	/**
	 * Re-evaluated on each edit: "0" or "0.0" keeps the button disabled, while "5" enables it even
	 * though submitExchange will then refuse it as below 100.
	 */
	TextWatcher inputWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable editable) { }

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (integralInput.getText().length() > 0 && Float.valueOf(integralInput.getText().toString()) > 0.00f) {
				exchangeButton.setEnabled(true);
			}
			else {
				exchangeButton.setEnabled(false);
			}
		}
	};

	private void initViews() {
		session = Preferences.getInstance(activity);
		app = FangsgouApplication.getInstance();

		integralText = (TextView) findViewById(R.id.exchange_integral_textview);
		integralInput = (EditText) findViewById(R.id.exchange_integral_edittext);
		exchangeButton = (Button) findViewById(R.id.exchange_confirm_button);

		integralText.setText(app.getMemberInfo().getIntegral());
		integralInput.addTextChangedListener(inputWatcher);

		exchangeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitExchange();
			}
		});
	}

	private void submitExchange() {
		int integral = Integer.valueOf(integralInput.getText().toString());
		// The lower bound is inclusive: 100 goes through, while 99 only shows the toast.
		if (integral < 100) {
			AppUtils.showToast(activity, "每次兑换必须大于100积分");
		}
		else {
			ProgressDialog2.show(activity).show();
			String url = "https://www.market.example/v3/integral/exchange";
			SignedParams params = new SignedParams();
			params.addParam(app.getMemberInfo().getUuid(), "uuid", 0);
			// The type is always "2"; the uuid and amount come from the member and the input. In
			// every SignedParams built in these activities, only the last parameter added is
			// passed 10000, and the earlier ones 0.
			params.addParam("2", "type", 0);
			params.addParam(integralInput.getText().toString(), "integral", 10000);

			AsyncHttpClient client = new AsyncHttpClient();
			// The member's in-memory token comes first, with the stored one as fallback; with
			// neither, no Authorization header is sent.
			if(app.getMemberInfo().getAuth().length() > 0) {
				client.addHeader("Authorization", app.getMemberInfo().getAuth());
			}
			else if(session.getAuth().length() > 0) {
				client.addHeader("Authorization", session.getAuth());
			}

			client.post(url, params.getParams(), new JsonHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
					ProgressDialog2.dismissProgress();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					// Non-JSON error bodies are forwarded here with a null object, so the dialog
					// still closes.
					onFailure(statusCode, headers, throwable, (JSONObject) null);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					AppUtils.logUrl(response.toString());
					ProgressDialog2.dismissProgress();

					// optInt returns 0 for a missing errno, so only an explicit non-zero value
					// shows the server's message.
					if (response.optInt("errno") != 0) {
						String errmsg = response.optString("errmsg");
						AppUtils.showToast(activity, errmsg);
					}
					else {
						AppUtils.showToast(activity, "成功发起申请");
						// Ends the screen held in RecordActivity's static instance as well as this
						// one. The member info, and so the displayed balance, is not refreshed
						// here.
						RecordActivity.instance.finish();
						finish();
					}
				}
			});
		}
	}
	
	public void backOnClick(View view) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exchange);
		// Must be set before initViews, which passes it to Preferences.getInstance.
		activity = this;
		initViews();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(activity);
		MobclickAgent.onPageEnd("余额兑换界面");
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(activity);
		MobclickAgent.onPageStart("余额兑换界面");
	}
}
