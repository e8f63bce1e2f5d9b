/*
 * Lets a member request a withdrawal of their account balance. It shows the balance and the bound
 * Alipay account, collects a name, an amount and a six-character verification code, and posts them
 * for review. One shared TextWatcher keeps the submit button enabled only while every field is
 * valid and an Alipay account is bound, and onResume repeats that check against the application's
 * member info. Requesting a code needs a bound mobile number, and it starts a 60-second countdown
 * that locks the code button. A successful submission closes the screen.
 */
package com.bellerio.fangsgou.Activity.Profit;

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
import com.bellerio.fangsgou.Activity.My.AlipayActivity;
import com.bellerio.fangsgou.Activity.My.JifenbaoActivity;
import com.bellerio.fangsgou.Activity.My.MobileActivity;
import com.bellerio.fangsgou.Application.FangsgouApplication;
import com.bellerio.fangsgou.Common.HR.ProgressDialog2;
import com.bellerio.fangsgou.Common.request.SignedParams;
import com.bellerio.fangsgou.Common.util.AppUtils;
import com.bellerio.fangsgou.Common.util.Preferences;
import com.bellerio.fangsgou.R;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class WithdrawActivity extends Activity {
    private Activity context;
    private Preferences session;
    private FangsgouApplication app;
    private TextView alipayTextView;
    private LinearLayout alipayButton;//支付宝账户
    private TextView balanceTextView;//账户余额
    private TextView jifenbaoTextView;//集分宝
    private EditText nameEditText;//姓名
    private EditText balanceEditText;//提现金额
    private EditText verifyEditText;//验证码
    private Button confirmButton;//提交审核
    private Button verifyButton;//获取验证码
    //提交审核监听器
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        // The name, amount and code fields all share this watcher, so it runs for whichever of the
        // three changed. It reads all three fields each time rather than relying on s.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Enabled only when all of these hold: a non-empty name; an amount that is not empty,
            // not a lone "." and greater than zero; a code of exactly 6 characters; and an Alipay
            // value that is non-empty and not "0", which counts as unbound. The checks
            // short-circuit in order, so Float.valueOf is reached only after the empty and "."
            // cases are excluded.
            if (nameEditText.getText().length() > 0 &&
                    balanceEditText.getText().length() > 0 &&
                    !balanceEditText.getText().toString().equals(".") &&
                    Float.valueOf(balanceEditText.getText().toString()) > 0f &&
                    verifyEditText.getText().length() == 6 &&
                    app.getMemberInfo().getAlipay().length() > 0 &&
                    !app.getMemberInfo().getAlipay().equals("0")) {
                confirmButton.setEnabled(true);
            } else {
                confirmButton.setEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Limits the text to two digits after the first dot. For "12.345", dotPos is 2 and 6 -
            // 2 - 1 = 3 > 2, so the character at index 5 is deleted, leaving "12.34". Editing s
            // calls this method again, so a longer tail is trimmed one character per pass. A dot
            // at index 0 is skipped by the dotPos > 0 check.
            String temp = s.toString();
            int dotPos = temp.indexOf(".");
            if (dotPos > 0) {
                if (temp.length() - dotPos - 1 > 2) {
                    s.delete(dotPos + 3, dotPos + 4);
                }
            }
        }
    };
    //验证码定时器
    CountDownTimer countDownTimer = new CountDownTimer(60000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            // The timer runs 60 seconds and ticks each second. The label shows whole seconds left,
            // so 59500 ms displays "59". Disabling the button on every tick keeps it locked until
            // onFinish re-enables it.
            verifyButton.setText("" + millisUntilFinished / 1000);
            verifyButton.setEnabled(false);
        }

        @Override
        public void onFinish() {
            verifyButton.setText("验证");
            verifyButton.setEnabled(true);
        }
    };

    /**
     * 初始化界面
     */
    private void initViews() {
        session = Preferences.getInstance(context);
        app = FangsgouApplication.getInstance();
        alipayTextView = (TextView) findViewById(R.id.wallet_alipay_textview);
        alipayButton = (LinearLayout) findViewById(R.id.wallet_alipay_button);
        balanceTextView = (TextView) findViewById(R.id.wallet_balance_textview);
        nameEditText = (EditText) findViewById(R.id.wallet_name_edittext);
        balanceEditText = (EditText) findViewById(R.id.wallet_balance_edittext);
        verifyEditText = (EditText) findViewById(R.id.wallet_verify_edittext);
        confirmButton = (Button) findViewById(R.id.wallet_confirm_button);
        verifyButton = (Button) findViewById(R.id.wallet_verify_button);
        jifenbaoTextView = (TextView) findViewById(R.id.wallet_jifenbao_textview);
        // The balance is set once here; unlike the Alipay account, onResume does not refresh it.
        balanceTextView.setText(app.getMemberInfo().getBalance());
        nameEditText.addTextChangedListener(textWatcher);
        balanceEditText.addTextChangedListener(textWatcher);
        verifyEditText.addTextChangedListener(textWatcher);
        jifenbaoTextView.setOnClickListener(new View.OnClickListener() {//集分宝
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, JifenbaoActivity.class);
                startActivity(intent);
            }
        });
        alipayButton.setOnClickListener(new View.OnClickListener() {//支付宝账户
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AlipayActivity.class);
                startActivity(intent);
            }
        });
        // A mobile that is empty or "0" counts as unbound, so the tap opens the binding screen
        // instead of requesting a code.
        verifyButton.setOnClickListener(new View.OnClickListener() {//获取验证码
            @Override
            public void onClick(View v) {
                //跳转手机绑定界面
                if (app.getMemberInfo().getMobile().length() == 0 ||
                        app.getMemberInfo().getMobile().equals("0")) {
                    Intent intent = new Intent(context, MobileActivity.class);
                    startActivity(intent);
                } else {
                    //请求验证码
                    requestVerifyCode();
                }
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {//提交审核
            @Override
            public void onClick(View v) {
                submitWithdraw();
            }
        });
    }

    /**
     * 获取手机验证码
     */
    private void requestVerifyCode() {
        ProgressDialog2.show(context).show();
        SignedParams params = new SignedParams();
        params.addParam(app.getMemberInfo().getMobile(), "mobile", 0);
        params.addParam("withdrawals", "type", 10000);
        AsyncHttpClient client = new AsyncHttpClient();
        // The member info's auth token is preferred and the stored session token is the fallback.
        // If neither is set, no Authorization header is sent.
        if (app.getMemberInfo().getAuth().length() > 0) {
            client.addHeader("Authorization", app.getMemberInfo().getAuth());
        } else if (session.getAuth().length() > 0) {
            client.addHeader("Authorization", session.getAuth());
        }
        client.get("https://www.shop.example/v3/common/verify", params.getParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                AppUtils.logUrl(response.toString());
                ProgressDialog2.dismissProgress();
                // errno 0 means the code was sent: the user is told, focus moves to the code field
                // and the countdown starts. Any other errno shows the server's errmsg and leaves
                // the code button usable.
                if (response.optInt("errno") == 0) {
                    AppUtils.showToast(context, R.string.toast_verify);
                    AppUtils.focusInput(context, verifyEditText);
                    countDownTimer.start();
                } else {
                    String errmsg = response.optString("errmsg");
                    AppUtils.showToast(context, errmsg);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                super.onFailure(statusCode, headers, throwable, response);
                ProgressDialog2.dismissProgress();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Delegates with a null JSON body so the string failure path also dismisses the
                // dialog opened before the request.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * 提交审核提现
     */
    private void submitWithdraw() {
        ProgressDialog2.show(context).show();
        SignedParams params = new SignedParams();
        // The mobile sent is the bound number from member info, the same one the code was
        // requested for. The amount goes as typed, with at most two decimals because of the
        // watcher.
        params.addParam(app.getMemberInfo().getUuid(), "uuid", 0);
        params.addParam(nameEditText.getText().toString(), "name", 0);
        params.addParam(balanceEditText.getText().toString(), "balance", 0);
        params.addParam(app.getMemberInfo().getMobile(), "mobile", 0);
        params.addParam(verifyEditText.getText().toString(), "verification", 10000);
        AsyncHttpClient client = new AsyncHttpClient();
        if (app.getMemberInfo().getAuth().length() > 0) {
            client.addHeader("Authorization", app.getMemberInfo().getAuth());
        } else if (session.getAuth().length() > 0) {
            client.addHeader("Authorization", session.getAuth());
        }
        client.post("https://www.shop.example/v3/balance/cash", params.getParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                AppUtils.logUrl(response.toString());
                ProgressDialog2.dismissProgress();
                // On errno 0 the screen finishes. Otherwise it stays open with the fields intact,
                // so the user can correct them and resubmit.
                if (response.optInt("errno") == 0) {
                    AppUtils.showToast(context, "成功发起申请");
                    finish();
                } else {
                    String errmsg = response.optString("errmsg");
                    AppUtils.showToast(context, errmsg);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                super.onFailure(statusCode, headers, throwable, response);
                ProgressDialog2.dismissProgress();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw);
        context = this;

        initViews();

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so its callbacks no longer change this screen's button once it is
        // destroyed.
        countDownTimer.cancel();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(context);
        MobclickAgent.onPageEnd("余额提现界面");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeats the watcher's check because returning to this screen changes no text. Without
        // it, an Alipay account bound while the screen was paused would not enable the button.
        if (nameEditText.getText().length() > 0 &&
                balanceEditText.getText().length() > 0 &&
                !balanceEditText.getText().toString().equals(".") &&
                Float.valueOf(balanceEditText.getText().toString()) > 0f &&
                verifyEditText.getText().length() == 6 &&
                app.getMemberInfo().getAlipay().length() > 0 &&
                !app.getMemberInfo().getAlipay().equals("0")) {
            confirmButton.setEnabled(true);
        } else {
            confirmButton.setEnabled(false);
        }
        // Once an account is bound, its value is shown and the row is disabled, so the row no
        // longer opens AlipayActivity from here.
        if (app.getMemberInfo().getAlipay().length() > 0 &&
                !app.getMemberInfo().getAlipay().equals("0")) {
            alipayTextView.setText(app.getMemberInfo().getAlipay());
            alipayButton.setEnabled(false);
        }
        // Page analytics are paired: onPageStart here and onPageEnd in onPause, under the same
        // page name.
        MobclickAgent.onResume(context);
        MobclickAgent.onPageStart("余额提现界面");
    }

    /**
     * 后退事件
     *
     * @param v View
     */
    public void backOnClick(View v) {
        finish();
    }


}
