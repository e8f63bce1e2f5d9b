/*
 * Lets the user pick a stake of 1, 2, 5 or 10, creates an order for it and pays through the Alipay
 * SDK. Tapping an option sets amount and repaints all four options so only the chosen one is
 * highlighted. The pay button calls createOrder, which POSTs the amount and passes the returned
 * txid to startAlipay. startAlipay POSTs the txid to fetch an order string and hands it to
 * PayTask.payV2 on a new thread, and the result map comes back to the main thread through handler.
 * On a success status the activity returns RESULT_OK and finishes; otherwise it stays open for
 * another attempt.
 */
package com.bellerio.fangsgou.Activity.Challenge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.bellerio.fangsgou.Activity.Invite.PayResult;
import com.bellerio.fangsgou.Application.FangsgouApplication;
import com.bellerio.fangsgou.Common.HR.ProgressDialog2;
import com.bellerio.fangsgou.Common.request.SignedParams;
import com.bellerio.fangsgou.Common.util.AppUtils;
import com.bellerio.fangsgou.Common.util.Preferences;
import com.bellerio.fangsgou.R;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import java.util.Map;

import org.json.JSONObject;

public class ChallengePayActivity extends Activity {
    private Activity activity;
    private Preferences userInfo;
    private FangsgouApplication application;
    private LinearLayout payOption1Button;
    private TextView payOption1TextView;
    private LinearLayout payOption2Button;
    private TextView payOption2TextView;
    private LinearLayout payOption5Button;
    private TextView payOption5TextView;
    private LinearLayout payOption10Button;
    private TextView payOption10TextView;
    private Button payButton;
    /**
     * The chosen stake; 0 means nothing has been chosen yet, which createOrder refuses. Only the
     * four option handlers change it.
     */
    private int amount = 0;

    private void initViews() {
        // userInfo supplies the fallback Authorization token for both requests.
        userInfo = Preferences.getInstance(activity);
        application = FangsgouApplication.getInstance();

        payOption1Button = (LinearLayout) findViewById(R.id.challenge_pay1_button);
        payOption1TextView = (TextView) findViewById(R.id.challenge_pay1_textview);
        payOption2Button = (LinearLayout) findViewById(R.id.challenge_pay2_button);
        payOption2TextView = (TextView) findViewById(R.id.challenge_pay2_textview);
        payOption5Button = (LinearLayout) findViewById(R.id.challenge_pay5_button);
        payOption5TextView = (TextView) findViewById(R.id.challenge_pay5_textview);
        payOption10Button = (LinearLayout) findViewById(R.id.challenge_pay10_button);
        payOption10TextView = (TextView) findViewById(R.id.challenge_pay10_textview);
        payButton = (Button) findViewById(R.id.challenge_pay_button);

        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createOrder();
            }
        });

        // Each option handler sets amount and then writes all eight colours, so the highlight
        // never depends on the previous selection. Adding an option means updating every handler.
        payOption1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                amount = 1;
                payOption1Button.setBackgroundColor(getResources().getColor(R.color.colorQuanRight));
                payOption1TextView.setTextColor(getResources().getColor(R.color.colorWhite));
                payOption2Button.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                payOption2TextView.setTextColor(getResources().getColor(R.color.colorDarkGray));
                payOption5Button.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                payOption5TextView.setTextColor(getResources().getColor(R.color.colorDarkGray));
                payOption10Button.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                payOption10TextView.setTextColor(getResources().getColor(R.color.colorDarkGray));
            }
        });

        payOption2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                amount = 2;
                payOption1Button.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                payOption1TextView.setTextColor(getResources().getColor(R.color.colorDarkGray));
                payOption2Button.setBackgroundColor(getResources().getColor(R.color.colorQuanRight));
                payOption2TextView.setTextColor(getResources().getColor(R.color.colorWhite));
                payOption5Button.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                payOption5TextView.setTextColor(getResources().getColor(R.color.colorDarkGray));
                payOption10Button.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                payOption10TextView.setTextColor(getResources().getColor(R.color.colorDarkGray));
            }
        });

        payOption5Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                amount = 5;
                payOption1Button.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                payOption1TextView.setTextColor(getResources().getColor(R.color.colorDarkGray));
                payOption2Button.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                payOption2TextView.setTextColor(getResources().getColor(R.color.colorDarkGray));
                payOption5Button.setBackgroundColor(getResources().getColor(R.color.colorQuanRight));
                payOption5TextView.setTextColor(getResources().getColor(R.color.colorWhite));
                payOption10Button.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                payOption10TextView.setTextColor(getResources().getColor(R.color.colorDarkGray));
            }
        });

        payOption10Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                amount = 10;
                payOption1Button.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                payOption1TextView.setTextColor(getResources().getColor(R.color.colorDarkGray));
                payOption2Button.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                payOption2TextView.setTextColor(getResources().getColor(R.color.colorDarkGray));
                payOption5Button.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                payOption5TextView.setTextColor(getResources().getColor(R.color.colorDarkGray));
                payOption10Button.setBackgroundColor(getResources().getColor(R.color.colorQuanRight));
                payOption10TextView.setTextColor(getResources().getColor(R.color.colorWhite));
            }
        });

    }


    /**
     * Marks messages posted by the payment thread; handleMessage ignores any other what value.
     */
    private static final int SDK_PAY_FLAG = 1;
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // msg.obj is the map that payV2 returned, wrapped in PayResult, which supplies
                    // the status string tested below.
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // RESULT_OK is what makes ChallengeActivity, which started this screen
                        // with request code 1, reload its info after finish returns there.
                        Intent returnIntent = new Intent();
                       setResult(Activity.RESULT_OK, returnIntent);
                       finish();
                    } else {
                        // Any other status keeps the screen open; paying again goes through
                        // createOrder and creates a new order.
                        AppUtils.showToast(activity, "");
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * 向服务器获取拉起支付宝支付所需要的订单信息
     */
    private void startAlipay(String txid) {
        // Second payment step: exchanges the txid from createOrder for an order string. The dialog
        // is shown again because createOrder's handler dismissed its own dialog before calling
        // here.
        ProgressDialog2.show(activity).show();
        SignedParams params = new SignedParams();
        params.addParam(application.getMemberInfo().getUuid(), "uuid", 0);
        params.addParam(txid, "txid", 0);
        params.addParam("1", "pay_type", 10000);

        com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
        // Same token order as createOrder: member info first, then Preferences, and no header when
        // both are empty.
        if (application.getMemberInfo().getAuth()
                .length() > 0) {
            client.addHeader("Authorization",
                    application.getMemberInfo().getAuth());
        } else if (userInfo.getAuth().length() > 0) {
            client.addHeader("Authorization",
                    userInfo.getAuth());
        }

        client.post("https://www.server.example/v3/order/payout", params.getParams(), new com.loopj.android.http.JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                ProgressDialog2.dismissProgress();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Routes a text-body failure into the JSON overload with a null body, so the
                // dialog is dismissed in one place.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                ProgressDialog2.dismissProgress();
                AppUtils.logUrl(response.toString());
                JSONObject jObj;
                try {
                    // A non-zero errno means the server refused the payout request; its errmsg is
                    // shown and no payment starts.
                    if (response.optInt("errno") != 0) {
                        String errmsg2 = response.optString("errmsg");
                        AppUtils.showToast(activity, errmsg2);

                    } else {
                        // result and then data are JSON strings parsed in turn; a missing
                        // order_str throws into the catch, so PayTask is never started.
                        jObj = new JSONObject(response.optString("result"));
                        if (jObj instanceof JSONObject) {
                            jObj = new JSONObject(jObj.getString("data"));
                            if (jObj instanceof JSONObject) {
                                final String orderInfo = jObj.getString("order_str");
                                // payV2 blocks until the Alipay flow finishes, so it runs on its
                                // own thread rather than inside this main-thread callback.
                                Runnable payRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        PayTask alipay = new PayTask(activity);
                                        Map<String, String> result = alipay.payV2(orderInfo, true);
                                        Log.i("", result.toString());
                                        // Posts the result map to handler, because the work after
                                        // payment touches the UI and must run on the main thread.
                                        Message msg = new Message();
                                        msg.what = SDK_PAY_FLAG;
                                        msg.obj = result;
                                        handler.sendMessage(msg);
                                    }
                                };

                                // Starts one new thread for each payment attempt.
                                Thread payThread = new Thread(payRunnable);
                                payThread.start();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void createOrder() {
        // Refuses to create an order until one of the option buttons has set amount to a non-zero
        // value.
        if (amount == 0){
            AppUtils.showToast(activity, "");
        }else {
            ProgressDialog2.show(activity).show();
            SignedParams params = new SignedParams();
            params.addParam(application.getMemberInfo().getUuid(), "uuid", 0);
            // amount is sent as a decimal string, for example "5" for the 5 option, together with
            // the fixed type string "2".
            params.addParam("" + amount, "amount", 0);
            params.addParam("2", "type", 10000);


            com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
            // Prefers the member-info token and falls back to the one in Preferences; if both are
            // empty, the request carries no Authorization header.
            if (application.getMemberInfo().getAuth()
                    .length() > 0) {
                client.addHeader("Authorization",
                        application.getMemberInfo().getAuth());
            } else if (userInfo.getAuth().length() > 0) {
                client.addHeader("Authorization",
                        userInfo.getAuth());
            }

            client.post("https://www.server.example/v3/order/create", params.getParams(), new com.loopj.android.http.JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    ProgressDialog2.dismissProgress();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // A text-body failure is sent to the JSON overload with a null body, so the
                    // dialog is dismissed along one path.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    ProgressDialog2.dismissProgress();
                    AppUtils.logUrl(response.toString());
                    JSONObject jObj;
                    try {
                        // A non-zero errno shows the server's message, and no txid is requested.
                        if (response.optInt("errno") != 0) {
                            String errmsg2 = response.optString("errmsg");
                            AppUtils.showToast(activity, errmsg2);

                        } else {
                            // The txid sits two JSON-string layers deep, under result and then
                            // data; a missing key throws into the catch, and no payout request is
                            // made.
                            jObj = new JSONObject(response.optString("result"));
                            if (jObj instanceof JSONObject) {
                                jObj = new JSONObject(jObj.getString("data"));
                                if (jObj instanceof JSONObject) {

                                    // Chains straight into the payout request; that request shows
                                    // its own dialog, since this one was dismissed above.
                                    startAlipay(jObj.getString("txid"));
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Has the public single-View signature that an android:onClick layout attribute requires.
     */
    public void backOnClick(View v) {
        finish();
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_challenge_pay);
        activity = this;
        initViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Umeng session and page timing under the pay-screen page name, paired with the calls in
        // onResume.
        MobclickAgent.onPause(activity);
        MobclickAgent.onPageEnd("挑战支付界面");
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(activity);
        MobclickAgent.onPageStart("挑战支付界面");
    }
}
