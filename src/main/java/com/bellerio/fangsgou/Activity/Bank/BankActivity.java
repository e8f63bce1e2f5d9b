/*
 * Shows the member's profit for today, total profit and total payment, all fetched from a bank
 * profit endpoint, and passes those values on to the detail screen. onCreate sets the layout and
 * the `activity` reference, then initViews binds the views, wires the two click handlers and calls
 * loadProfit. loadProfit sends a signed GET carrying the member uuid and an Authorization header,
 * and on `errno` 0 fills the three text views from `result.data`. The three String fields stay
 * null until a request succeeds, so opening the detail screen earlier passes null extras. onResume
 * and onPause report page start and end to MobclickAgent.
 */
package com.bellerio.fangsgou.Activity.Bank;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.bellerio.fangsgou.Activity.Invite.VipActivity;
import com.bellerio.fangsgou.Application.FangsgouApplication;
import com.bellerio.fangsgou.Common.HR.ProgressDialog2;
import com.bellerio.fangsgou.Common.request.SignedParams;
import com.bellerio.fangsgou.Common.util.AppUtils;
import com.bellerio.fangsgou.Common.util.Preferences;
import com.bellerio.fangsgou.R;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class BankActivity extends Activity {
    /**
     * 声明变量
     */
    private Activity activity;
    /**
     * Second source for the auth token, used only when the application's member info has an empty
     * one.
     */
    private Preferences session;
    private FangsgouApplication app;

    /**
     * Written only by loadProfit's success handler and read by the detail click listener, which
     * copies them into Intent extras.
     */
    private String profitToday, profitTotal, paymentTotal;

    /**
     * 声明组件
     */
    private TextView incomeTextView, balanceTextView, paymentTextView, detailTextView;
    private Button confirmButton;

    /**
     * 初始化组件
     */
    private void initViews() {
        // `activity` must already be assigned, which is why onCreate sets it before calling
        // initViews; the Intents built below use it as well.
        session = Preferences.getInstance(activity);
        app = FangsgouApplication.getInstance();

        detailTextView = (TextView) findViewById(R.id.bank_detail_textview);
        incomeTextView = (TextView) findViewById(R.id.bank_income_textview);
        balanceTextView = (TextView) findViewById(R.id.bank_balance_textview);
        paymentTextView = (TextView) findViewById(R.id.bank_payment_textview);
        confirmButton = (Button) findViewById(R.id.bank_confirm_button);

        // Only VIP members get this label; everyone else keeps the text from the layout, but the
        // button opens VipActivity either way.
        if (app.getMemberInfo().isVip()) confirmButton.setText("推荐VIP好友");
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(activity, VipActivity.class));
            }
        });
        detailTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, BankDetailActivity.class);
                intent.putExtra("income", profitToday);
                intent.putExtra("balance", profitTotal);
                intent.putExtra("payment", paymentTotal);
                startActivity(intent);
            }
        });

        loadProfit();
    }

    private void loadProfit() {
        // Both the success path and the failure path call dismissProgress, so the dialog closes on
        // every response.
        ProgressDialog2.show(activity).show();
        SignedParams signedParams = new SignedParams();
        signedParams.addParam(app.getMemberInfo().getUuid(), "uuid", 10000);

        AsyncHttpClient client = new AsyncHttpClient();
        // The member-info token wins, the session token is the fallback, and when both are empty
        // the request goes out with no Authorization header.
        if (app.getMemberInfo().getAuth().length() > 0) {
            client.addHeader("Authorization", app.getMemberInfo().getAuth());
        } else if (session.getAuth().length() > 0) {
            client.addHeader("Authorization", session.getAuth());
        }
        client.get("https://www.shop.example/v3/bank/profit",
                signedParams.getParams(),
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        ProgressDialog2.dismissProgress();
                        AppUtils.logUrl(response.toString());

                        // A nonzero `errno` leaves the three views and fields unchanged, and the
                        // dialog has already been dismissed above.
                        if (response.optInt("errno") == 0) {
                            try {
                                // `result` and `data` are rebuilt from their string form, which
                                // works whether the server sends nested objects or JSON-encoded
                                // strings; a missing key gives "" and `new JSONObject("")` throws
                                // into the catch below.
                                JSONObject result = new JSONObject(response.optString("result"));
                                JSONObject data = new JSONObject(result.getString("data"));
                                profitToday = data.optString("profit_today");
                                profitTotal = data.optString("profit_total");
                                paymentTotal = data.optString("payment_total");

                                incomeTextView.setText(profitToday);
                                balanceTextView.setText(profitTotal);
                                paymentTextView.setText(paymentTotal);
                            } catch (Exception e) {
                                // A parse failure is only logged, so the views keep whatever text
                                // they had before.
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, e, errorResponse);
                        ProgressDialog2.dismissProgress();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // Routes a non-JSON failure body into the JSON overload so that failure
                        // handling lives in one place.
                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                    }
                }
        );
    }

    public void backOnClick(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank);
        activity = this;
        initViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        // MobclickAgent pause and page end are paired with the resume and page start in onResume.
        MobclickAgent.onPause(activity);
        MobclickAgent.onPageEnd("晒单界面");
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(activity);
        MobclickAgent.onPageStart("晒单界面");
    }
}
