/*
 * Binds a mobile number to the account of the current third-party login. A shared text watcher
 * enables the verify button for an 11-character number, and enables confirm once a 6-character
 * code is also entered. sendVerifyCode requests a code and, on success, starts a 60-second
 * countdown on the verify button. bindThirdParty works out which platform the user is signed in
 * with and PUTs the number, open id, type and code. On success, the returned user record replaces
 * both the stored and the in-memory member info, and the screen closes. If a mobile is already
 * bound, initViews shows it and disables every input.
 */
package com.bellerio.fangsgou.Activity.My;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.alibaba.baichuan.trade.biz.login.AlibcLogin;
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

public class MobileActivity extends Activity {

    private Activity activity;
    private Preferences prefs;
    private FangsgouApplication app;

    private EditText mobileInput;
    private Button verifyButton;
    private EditText verifyInput;
    private Button confirmButton;
    /**
     * Hint shown only when the member already has a bound mobile.
     */
    private TextView bindHint;

    private void initViews() {
        prefs = Preferences.getInstance(activity);
        app = FangsgouApplication.getInstance();

        mobileInput = (EditText) findViewById(R.id.mobile_mobile_edittext);
        verifyInput = (EditText) findViewById(R.id.mobile_verify_edittext);
        verifyButton = (Button) findViewById(R.id.mobile_verify_button);
        confirmButton = (Button) findViewById(R.id.mobile_confirm_button);
        bindHint = (TextView) findViewById(R.id.mobile_bind_textview);

        mobileInput.addTextChangedListener(textWatcher);
        verifyInput.addTextChangedListener(textWatcher);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bindThirdParty();
            }
        });
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendVerifyCode();
            }
        });

        // A mobile number is already bound: show it read-only
        if (app.getMemberInfo().getMobile().length() > 0 && !app.getMemberInfo().getMobile().equals("0")) {
            // A value of "0" counts as unbound, the same as an empty string.
            mobileInput.setText(app.getMemberInfo().getMobile());
            mobileInput.setEnabled(false);

            verifyInput.setEnabled(false);
            verifyButton.setEnabled(false);

            bindHint.setVisibility(View.VISIBLE);
            confirmButton.setEnabled(false);
        }
    }

    /**
     * Attached to both inputs, so a change in either one re-evaluates both buttons.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // During the countdown the button text is a number, not button_verify. That keeps
            // verify disabled while typing, until onFinish restores the label.
            if (mobileInput.getText().length() == 11 && verifyButton.getText().equals(getResources().getString(R.string.button_verify))) {
                verifyButton.setEnabled(true);
            } else {
                verifyButton.setEnabled(false);
            }

            // Both lengths must match exactly. For example, a 6-digit code with a 10-digit number
            // still leaves confirm disabled.
            if (mobileInput.getText().length() == 11 && verifyInput.getText().length() == 6) {
                confirmButton.setEnabled(true);
            } else {
                confirmButton.setEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Counts down 60 seconds in 1-second ticks. It is started only after a code has been sent
     * successfully.
     */
    CountDownTimer countDownTimer = new CountDownTimer(60000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division gives whole seconds; for example, 59000 ms shows "59".
            verifyButton.setText((millisUntilFinished / 1000) + "");
            verifyButton.setEnabled(false);
        }

        @Override
        public void onFinish() {
            verifyButton.setText("验证");
            // After the countdown the button is re-enabled only if the number still has 11
            // characters.
            if (mobileInput.getText().length() == 11) {
                verifyButton.setEnabled(true);
            } else {
                verifyButton.setEnabled(false);
            }
        }
    };

    private void sendVerifyCode() {
        ProgressDialog2.show(activity).show();
        SignedParams params = new SignedParams();
        params.addParam(mobileInput.getText().toString(), "mobile", 0);
        // The request type names a code meant for binding an account.
        params.addParam("bindoauth", "type", 10000);
        AsyncHttpClient client = new AsyncHttpClient();
        if (app.getMemberInfo().getAuth().length() > 0) {
            client.addHeader("Authorization", app.getMemberInfo().getAuth());
        } else if (prefs.getAuth().length() > 0) {
            client.addHeader("Authorization", prefs.getAuth());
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
                int errno = response.optInt("errno");
                // On an error the server's errmsg is shown and the timer is not started, so the
                // user can ask for a code again at once.
                if (errno != 0) {
                    String errmsg = response.optString("errmsg");
                    AppUtils.showToast(activity, errmsg);
                } else {
                    AppUtils.showToast(activity, R.string.toast_verify);
                    // The cursor moves to the code field so the user can type the received code
                    // straight away.
                    AppUtils.focusInput(activity, verifyInput);
                    countDownTimer.start();
                }
            }
        });
    }

    // Type of the current third-party login: 1 = Weibo, 2 = WeChat, 3 = QQ, 4 = Alibaba
    private void bindThirdParty() {
        // "0" means no signed-in platform has been found yet.
        String type = "0";
        String openID = "";
        // Platforms are checked in the order Weibo, WeChat, QQ, Alibaba. Each later check needs
        // type to still be "0", so the first valid session wins.
        if (type.equals("0") && ShareSDK.getPlatform(SinaWeibo.NAME).isAuthValid()) {
            type = "1";
            openID = ShareSDK.getPlatform(SinaWeibo.NAME).getDb().getUserId();
        }
        if (type.equals("0") && ShareSDK.getPlatform(Wechat.NAME).isAuthValid()) {
            type = "2";
            openID = ShareSDK.getPlatform(Wechat.NAME).getDb().getUserId();
        }
        if (type.equals("0") && ShareSDK.getPlatform(QQ.NAME).isAuthValid()) {
            type = "3";
            openID = ShareSDK.getPlatform(QQ.NAME).getDb().getUserId();
        }
        if (type.equals("0") && AlibcLogin.getInstance().isLogin()) {
            type = "4";
            openID = AlibcLogin.getInstance().getSession().openId;
        }
        // With no valid session there is nothing to bind, so the user is asked to log out and log
        // in again.
        if (type.equals("0")) {
            AppUtils.showToast(activity, "获取不到您的登录信息，请注销后重新登录");
        } else {
            ProgressDialog2.show(activity).show();
            SignedParams params = new SignedParams();
            params.addParam(mobileInput.getText().toString(), "mobile", 0);
            params.addParam(openID, "open_id", 0);
            params.addParam(type, "type", 0);
            params.addParam(verifyInput.getText().toString(), "verification", 10000);
            // The member's uuid is placed in the path instead of being sent as a parameter.
            String url = "https://www.shop.example/v3/oauth/" + app.getMemberInfo().getUuid() + "/bind_member";
            AsyncHttpClient client = new AsyncHttpClient();
            if (app.getMemberInfo().getAuth().length() > 0) {
                client.addHeader("Authorization", app.getMemberInfo().getAuth());
            } else if (prefs.getAuth().length() > 0) {
                client.addHeader("Authorization", prefs.getAuth());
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
                    int errno = response.optInt("errno");
                    if (errno != 0) {
                        String errmsg = response.optString("errmsg");
                        AppUtils.showToast(activity, errmsg);

                    } else {
                        try {
                            JSONObject resultJSON = new JSONObject(response.optString("result"));
                            JSONObject dataJSON = new JSONObject(resultJSON.getString("data"));
                            // The returned data is given the current token, so both the saved and
                            // the parsed user keep the value that later requests read through
                            // getAuth.
                            dataJSON.put("auth", app.getMemberInfo().getAuth());
                            prefs.setUser(dataJSON.toString());
                            UserInfo userInfo = new UserInfo();
                            userInfo.parseJson(dataJSON);
                            app.setMemberInfo(userInfo);
                            // The screen closes only after the new user has been stored. A parse
                            // failure leaves it open with no message shown.
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /* 事件处理 */
    public void backOnClick(View view) {
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile);
        activity = this;
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the timer stops ticks from updating the button after the activity is gone.
        countDownTimer.cancel();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(activity);
        // Paired with onResume, so analytics records each visit to this page under the same page
        // name.
        MobclickAgent.onPageEnd("绑定手机界面");
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(activity);
        MobclickAgent.onPageStart("绑定手机界面");
    }
}
