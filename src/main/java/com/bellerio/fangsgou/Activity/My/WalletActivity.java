/*
 * Lets the member withdraw balance: it shows the balance, requests an SMS verification code and
 * posts a withdrawal request. initViews wires the buttons. The verify button sends a code, or
 * opens MobileActivity if no mobile is set. On success it starts a 60-second countdown that keeps
 * it disabled. amountWatcher is attached to both inputs and enables confirm only with a positive
 * amount, a 6-character code and a bound account. onResume repeats that check. submitWithdraw
 * posts uuid, amount, mobile and code, then closes the screen on errno 0.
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
import android.widget.LinearLayout;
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

public class WalletActivity extends Activity {
    private Activity activity;
    private FangsgouApplication app;
    private Preferences session;

    /**
     * jifenbaoText opens JifenbaoActivity; alipayButton opens AlipayActivity.
     */
    private TextView alipayText, balanceText, jifenbaoText;
    private EditText balanceEdit, verifyEdit;
    private LinearLayout alipayButton;
    private Button confirmButton, verifyButton;

    private void initViews() {
        session = Preferences.getInstance(activity);
        app = FangsgouApplication.getInstance();

        alipayText = (TextView) findViewById(R.id.wallet_alipay_textview);
        alipayButton = (LinearLayout) findViewById(R.id.wallet_alipay_button);
        balanceText = (TextView) findViewById(R.id.wallet_balance_textview);
        balanceEdit = (EditText) findViewById(R.id.wallet_balance_edittext);
        verifyEdit = (EditText) findViewById(R.id.wallet_verify_edittext);
        confirmButton = (Button) findViewById(R.id.wallet_confirm_button);
        verifyButton = (Button) findViewById(R.id.wallet_verify_button);
        jifenbaoText = (TextView) findViewById(R.id.wallet_jifenbao_textview);

        // The balance is read once from member info when the view is created, and is not refreshed
        // on resume.
        balanceText.setText(app.getMemberInfo().getBalance());

        // The same watcher watches both fields. A change to either re-evaluates the confirm
        // button, and the two-decimal trim applies to both.
        balanceEdit.addTextChangedListener(amountWatcher);
        verifyEdit.addTextChangedListener(amountWatcher);
        jifenbaoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, JifenbaoActivity.class);
                startActivity(intent);
            }
        });
        alipayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, AlipayActivity.class);
                startActivity(intent);
            }
        });
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty mobile or the value "0" is treated as unset. The user is sent to bind a
                // number and no code is requested.
                if (app.getMemberInfo().getMobile().length() == 0 || app.getMemberInfo().getMobile().equals("0")) {
                    Intent intent = new Intent(activity, MobileActivity.class);
                    startActivity(intent);
                    return;
                }
                sendVerifyCode();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitWithdraw();
            }
        });
    }

    private void sendVerifyCode() {
        ProgressDialog2.show(activity).show();

        SignedParams params = new SignedParams();
        params.addParam(app.getMemberInfo().getMobile(), "mobile", 0);
        params.addParam("withdrawals", "type", 10000);

        AsyncHttpClient client = new AsyncHttpClient();
        if (app.getMemberInfo().getAuth().length() > 0) {
            client.addHeader("Authorization", app.getMemberInfo().getAuth());
        }
        client.get("https://www.shop.example/v3/common/verify", params.getParams(), new JsonHttpResponseHandler() {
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

                // A non-zero errno shows the server's errmsg. The countdown does not start, so the
                // user can request again at once.
                if (response.optInt("errno") != 0) {
                    String errmsg = response.optString("errmsg");
                    AppUtils.showToast(activity, errmsg);
                    return;
                }

                AppUtils.showToast(activity, R.string.toast_verify);
                AppUtils.focusInput(activity, verifyEdit);
                // Starting the countdown after a successful send is what disables the verify
                // button for the next 60 seconds.
                verifyTimer.start();
            }
        });
    }

    private void submitWithdraw() {
        ProgressDialog2.show(activity).show();

        SignedParams params = new SignedParams();
        params.addParam(app.getMemberInfo().getUuid(), "uuid", 0);
        // The amount is sent as typed. The watcher has already limited it to at most two decimals.
        params.addParam(balanceEdit.getText().toString(), "balance", 0);
        params.addParam(app.getMemberInfo().getMobile(), "mobile", 0);
        params.addParam(verifyEdit.getText().toString(), "verification", 10000);

        AsyncHttpClient client = new AsyncHttpClient();
        if (app.getMemberInfo().getAuth().length() > 0) {
            client.addHeader("Authorization", app.getMemberInfo().getAuth());
        }
        client.post("https://www.shop.example/v3/balance/cash", params.getParams(), new JsonHttpResponseHandler() {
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
                    return;
                }

                AppUtils.showToast(activity, "成功发起申请");
                // The screen closes only on errno 0. On errors the inputs stay so the user can
                // correct them.
                finish();
            }
        });
    }

    TextWatcher amountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        // keeps at most two digits after the decimal point
        @Override
        public void afterTextChanged(Editable s) {
            String amount = s.toString();
            int dotIndex = amount.indexOf(".");
            // Deletes a single character, the third decimal digit. Typing "1.234" gives dotIndex
            // 1, and 5 - 1 - 1 = 3 > 2, so delete(4, 5) leaves "1.23". The edit fires this method
            // again, which then sees two decimals and stops. A string whose first character is the
            // dot is skipped because dotIndex must be > 0.
            if (dotIndex > 0 && amount.length() - dotIndex - 1 > 2) {
                s.delete(dotIndex + 3, dotIndex + 4);
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            boolean amountPositive;
            try {
                // Float.valueOf throws on input such as "." or "-", which is caught and treated as
                // not positive.
                amountPositive = balanceEdit.getText().length() > 0 && Float.valueOf(balanceEdit.getText().toString()) > 0;
            } catch (NumberFormatException e) {
                amountPositive = false;
            }
            // Confirm needs a positive amount, exactly 6 characters of code, and a bound account
            // (non-empty and not "0"); otherwise it is disabled.
            if (amountPositive && verifyEdit.getText().length() == 6 && app.getMemberInfo().getAlipay().length() > 0 && !app.getMemberInfo().getAlipay().equals("0")) {
                confirmButton.setEnabled(true);
            } else {
                confirmButton.setEnabled(false);
            }
        }
    };

    /**
     * Counts down 60 s in 1 s steps. millisUntilFinished / 1000 gives the whole seconds left, for
     * example 59000 shows "59". The button stays disabled until onFinish restores it.
     */
    CountDownTimer verifyTimer = new CountDownTimer(60000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            verifyButton.setText("" + millisUntilFinished / 1000);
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
        setContentView(R.layout.activity_wallet);
        activity = this;
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the countdown so its ticks stop touching this activity's views after destroy.
        verifyTimer.cancel();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(activity);
        MobclickAgent.onPageEnd("余额提现界面");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Same rule as onTextChanged, run again here because member info can differ from when the
        // fields last changed, and a text change alone would not re-check it.
        boolean amountPositive;
        try {
            amountPositive = balanceEdit.getText().length() > 0 && Float.valueOf(balanceEdit.getText().toString()) > 0;
        } catch (NumberFormatException e) {
            amountPositive = false;
        }
        if (amountPositive && verifyEdit.getText().length() == 6 && app.getMemberInfo().getAlipay().length() > 0 && !app.getMemberInfo().getAlipay().equals("0")) {
            confirmButton.setEnabled(true);
        } else {
            confirmButton.setEnabled(false);
        }

        // Once an account is bound, its value is shown and the button that opens AlipayActivity is
        // disabled. It is not re-enabled here.
        if (app.getMemberInfo().getAlipay().length() > 0 && !app.getMemberInfo().getAlipay().equals("0")) {
            alipayText.setText(app.getMemberInfo().getAlipay());
            alipayButton.setEnabled(false);
        }

        MobclickAgent.onResume(activity);
        MobclickAgent.onPageStart("余额提现界面");
    }
}
