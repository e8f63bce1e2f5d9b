/*
 * Shows the member's earnings summary. The balance comes straight from cached member info, and the
 * other figures are filled in after one request to the profit endpoint. onCreate sets the layout
 * and the activity reference before initViews. initViews binds every view, attaches the navigation
 * click handlers and finally starts loadProfit. The VIP friend buttons pass title, level and vip
 * extras to the friend list screen, and the other buttons open their screens with no extras.
 * Analytics session and page tracking run in onResume and onPause.
 */
package com.bellerio.fangsgou.Activity.Profit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.bellerio.fangsgou.Activity.Bank.BankActivity;
import com.bellerio.fangsgou.Activity.Challenge.ChallengeRecordActivity;
import com.bellerio.fangsgou.Activity.Invite.FriendActivity;
import com.bellerio.fangsgou.Activity.Show.ShowListActivity;
import com.bellerio.fangsgou.Activity.Show.ShowListFriendActivity;
import com.bellerio.fangsgou.Application.FangsgouApplication;
import com.bellerio.fangsgou.Common.HR.ProgressDialog2;
import com.bellerio.fangsgou.Common.request.SignedParams;
import com.bellerio.fangsgou.Common.util.AppUtils;
import com.bellerio.fangsgou.Common.util.Preferences;
import com.bellerio.fangsgou.R;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class ProfitActivity extends Activity {

    /**
     * This activity itself, used as the Context for preferences, intents and the progress dialog.
     */
    private Activity activity;
    private Preferences prefs;
    private FangsgouApplication app;
    private TextView detailText;
    private TextView balanceText;
    private TextView withdrawText;
    private TextView profitVipText;
    /**
     * Each LinearLayout button is paired with a TextView that shows the figure the server returns
     * for it.
     */
    private LinearLayout level1VipButton;
    private TextView level1VipText;
    private LinearLayout level2VipButton;
    private TextView level2VipText;
    private LinearLayout level1YesterdayVipButton;
    private TextView level1YesterdayVipText;
    private LinearLayout level2YesterdayVipButton;
    private TextView level2YesterdayVipText;
    private LinearLayout showFriendButton;
    private TextView showFriendText;
    private LinearLayout challengeButton;
    private TextView challengeText;
    private LinearLayout showButton;
    private TextView showText;
    private LinearLayout bankButton;
    private TextView bankText;

    /**
     * Must run after setContentView, because every findViewById here looks up views in
     * activity_profit.
     */
    private void initViews () {
        prefs = Preferences.getInstance(activity);
        app = FangsgouApplication.getInstance();
        detailText = (TextView) findViewById(R.id.profit_detail_textview);
        balanceText = (TextView) findViewById(R.id.profit_balance_textview);
        withdrawText = (TextView) findViewById(R.id.profit_withdraw_textview);

        profitVipText = (TextView) findViewById(R.id.profit_profitVip_textview);

        level1VipButton = (LinearLayout) findViewById(R.id.profit_1levelVip_button);
        level1VipText = (TextView) findViewById(R.id.profit_1levelVip_textview);
        level2VipButton = (LinearLayout) findViewById(R.id.profit_2levelVip_button);
        level2VipText = (TextView) findViewById(R.id.profit_2levelVip_textview);

        level1YesterdayVipButton = (LinearLayout) findViewById(R.id.profit_1levelyVip_button);
        level1YesterdayVipText = (TextView) findViewById(R.id.profit_1levelyVip_textview);
        level2YesterdayVipButton = (LinearLayout) findViewById(R.id.profit_2levelyVip_button);
        level2YesterdayVipText = (TextView) findViewById(R.id.profit_2levelyVip_textview);

        // Filled at once from cached member info. loadProfit does not update this value.
        balanceText.setText(app.getMemberInfo().getBalance());

        // The detail link opens the withdrawal record list.
        detailText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, WithdrawRecordActivity.class);
                startActivity(intent);
            }
        });

        // Opens the withdrawal screen.
        withdrawText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, WithdrawActivity.class);
                startActivity(intent);
            }
        });

        // The friend screen gets its title plus level and vip flags as strings, here level "1"
        // with vip "1".
        level1VipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, FriendActivity.class);
                intent.putExtra("title", "1级VIP好友");
                intent.putExtra("level", "1");
                intent.putExtra("vip", "1");
                startActivity(intent);
            }
        });

        // Same screen with level "2", for second-level VIP friends.
        level2VipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, FriendActivity.class);
                intent.putExtra("title", "2级VIP好友");
                intent.putExtra("level", "2");
                intent.putExtra("vip", "1");
                startActivity(intent);
            }
        });

        level1YesterdayVipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, FriendActivity.class);
                intent.putExtra("title", "1级VIP好友");
                intent.putExtra("level", "1");
                intent.putExtra("vip", "1");
                startActivity(intent);
            }
        });

        level2YesterdayVipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, FriendActivity.class);
                intent.putExtra("title", "2级VIP好友");
                intent.putExtra("level", "2");
                intent.putExtra("vip", "1");
                startActivity(intent);
            }
        });

        // These four button and text pairs are bound before loadProfit runs, so the response can
        // fill their texts.
        showFriendButton = (LinearLayout) findViewById(R.id.profit_showfriend_button);
        showFriendText = (TextView) findViewById(R.id.profit_showfriend_textview);
        challengeButton = (LinearLayout) findViewById(R.id.profit_challenge_button);
        challengeText = (TextView) findViewById(R.id.profit_challenge_textview);
        showButton = (LinearLayout) findViewById(R.id.profit_show_button);
        showText = (TextView) findViewById(R.id.profit_show_textview);
        bankButton = (LinearLayout) findViewById(R.id.profit_bank_button);
        bankText = (TextView) findViewById(R.id.profit_bank_textview);

        showFriendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, ShowListFriendActivity.class);
                startActivity(intent);
            }
        });

        challengeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, ChallengeRecordActivity.class);
                startActivity(intent);
            }
        });

        showButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, ShowListActivity.class);
                startActivity(intent);
            }
        });

        bankButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, BankActivity.class);
                startActivity(intent);
            }
        });

        // Called last so every text view is bound before the response can arrive.
        loadProfit();
    }

    /**
     * Shows the progress dialog, requests the profit summary with the member's uuid, and fills the
     * text views on success. On failure it only dismisses the dialog and leaves the texts as they
     * were.
     */
    private void loadProfit() {

        ProgressDialog2.show(activity).show();
        SignedParams params = new SignedParams();
        // uuid is the only parameter sent.
        params.addParam(app.getMemberInfo().getUuid(), "uuid", 10000);
        AsyncHttpClient client = new AsyncHttpClient();
        // Sends the member-info token if there is one, else the stored preferences token, else no
        // Authorization header.
        if (app.getMemberInfo().getAuth().length() > 0) {
            client.addHeader("Authorization", app.getMemberInfo().getAuth());
        } else if (prefs.getAuth().length() > 0) {
            client.addHeader("Authorization", prefs.getAuth());
        }

        client.get("https://www.rebate-shop.example/v3/member/profit", params.getParams(), new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject error) {
                super.onFailure(statusCode, headers, throwable, error);
                // Dismissing here covers both failure kinds, since the text-body variant below
                // delegates to this method.
                ProgressDialog2.dismissProgress();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                ProgressDialog2.dismissProgress();

                AppUtils.logUrl(response.toString());

                // A non-zero errno leaves all figures untouched, though the dialog is already
                // dismissed.
                if (response.optInt("errno") == 0) {
                    try {
                        JSONObject result = new JSONObject(response.optString("result"));
                        // data and vip_profit are read with getString, so if either is missing a
                        // JSONException skips every text update after it. The optString reads
                        // below give "" for a missing field, which blanks only that view.
                        JSONObject data = new JSONObject(result.getString("data"));

                        JSONObject vipProfit = new JSONObject(data.getString("vip_profit"));
                        // The first five figures come from the nested vip_profit object.
                        profitVipText.setText(vipProfit.optString("vip_profit"));
                        level1VipText.setText(vipProfit.optString("vip1_total"));
                        level2VipText.setText(vipProfit.optString("vip2_total"));
                        level1YesterdayVipText.setText(vipProfit.optString("vip1_yesterday"));
                        level2YesterdayVipText.setText(vipProfit.optString("vip2_yesterday"));

                        // These four counts are read straight from data and fill the lower
                        // buttons' texts.
                        showFriendText.setText(data.optString("friends_order"));
                        challengeText.setText(data.optString("challenge"));
                        showText.setText(data.optString("my_order"));
                        bankText.setText(data.optString("shopping_bank"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Closes this screen and returns to the one below it.
     */
    public void backOnClick(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set and activity assigned before initViews, which looks up views and
        // uses activity as its Context.
        setContentView(R.layout.activity_profit);
        activity = this;

        initViews();
    }

    /**
     * Ends the session timing and page span that onResume starts, under the same page name so the
     * spans pair up.
     */
    @Override
    public void onPause() {
        super.onPause();
        //统计时长
        MobclickAgent.onPause(activity);
        //统计页面
        MobclickAgent.onPageEnd("我的收益界面");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts session timing, which onPause closes.
        MobclickAgent.onResume(activity);
        //统计页面
        MobclickAgent.onPageStart("我的收益界面");
    }
}
