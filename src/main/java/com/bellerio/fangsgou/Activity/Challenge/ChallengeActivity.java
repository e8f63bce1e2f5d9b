/*
 * Shows the current challenge's totals and the user's sign-up state, and lets the user sign up,
 * punch in, or open the rule and record screens. onCreate inflates the layout and calls initViews,
 * which binds the views, wires the click handlers and then fires loadChallengeInfo. That GET fills
 * the counters and the flags isSignup, isPunch and isJoin. When the user is signed up, a
 * CountDownTimer counts nextTime seconds down in challengeTextView, and only one timer is kept at
 * a time. Sign-up goes through ChallengePayActivity with request code 1, and a RESULT_OK return
 * triggers a fresh loadChallengeInfo.
 */
package com.bellerio.fangsgou.Activity.Challenge;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellerio.fangsgou.Application.FangsgouApplication;
import com.bellerio.fangsgou.Common.HR.ProgressDialog2;
import com.bellerio.fangsgou.Common.request.SignedParams;
import com.bellerio.fangsgou.Common.util.AppUtils;
import com.bellerio.fangsgou.Common.util.Preferences;
import com.bellerio.fangsgou.R;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class ChallengeActivity extends Activity {
    private Activity activity;
    private Preferences prefs;
    private FangsgouApplication application;
    private TextView amountTextView;
    private TextView numberTextView;
    private LinearLayout challengeButton;
    private TextView challengeTextView;
    private LinearLayout clockButton;
    private TextView successTextView;
    private TextView failTextView;
    private TextView ruleTextView;
    private TextView recordTextView;

    /**
     * Seconds until the next sign-up round opens, taken from next_time on each load; it seeds the
     * countdown.
     */
    private int nextTime;
    /**
     * Set from is_signup on every successful load; while true, the sign-up button does nothing and
     * the countdown text is shown.
     */
    private boolean isSignup;
    private boolean isPunch;
    private boolean isJoin;

    /**
     * Countdown for challengeTextView; replaced on each successful load and cancelled in
     * onDestroy.
     */
    CountDownTimer countDownTimer;

    private void initViews() {
        // prefs must be set before loadChallengeInfo runs below, because its Authorization
        // fallback reads it.
        prefs = Preferences.getInstance(activity);
        application = FangsgouApplication.getInstance();

        amountTextView = (TextView) findViewById(R.id.challenge_amount_textview);
        numberTextView = (TextView) findViewById(R.id.challenge_number_textview);
        challengeButton = (LinearLayout) findViewById(R.id.challenge_button);
        challengeTextView = (TextView) findViewById(R.id.challenge_textview);
        clockButton = (LinearLayout) findViewById(R.id.challenge_clock_button);
        successTextView = (TextView) findViewById(R.id.challenge_success_textview);
        failTextView = (TextView) findViewById(R.id.challenge_fail_textview);
        ruleTextView = (TextView) findViewById(R.id.challenge_rule_textview);
        recordTextView = (TextView) findViewById(R.id.challenge_record_textview);

        // Opens the payment screen only when the last load reported the user as not signed up;
        // request code 1 is the value onActivityResult checks before reloading.
        challengeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSignup == false) {
                    Intent intent = new Intent(activity, ChallengePayActivity.class);
                    startActivityForResult(intent, 1);
                }
            }
        });

        clockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                punch();
            }
        });

        ruleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, ChallengeRuleActivity.class);
                startActivity(intent);
            }
        });

        recordTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, ChallengeRecordActivity.class);
                startActivity(intent);
            }
        });



        // Called last so every view field is already bound before the response handler writes into
        // it.
        loadChallengeInfo();
    }

    /*
     * 打卡
     */
    private void punch() {
        ProgressDialog2.show(activity).show();
        SignedParams params = new SignedParams();
        params.addParam(application.getMemberInfo().getUuid(), "uuid", 10000);

        com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
        // Prefers the auth token held in the application's member info and falls back to the one
        // stored in Preferences; if both are empty, the request goes out with no Authorization
        // header.
        if (application.getMemberInfo().getAuth().length() > 0){
            client.addHeader("Authorization", application.getMemberInfo().getAuth());
        }else if (prefs.getAuth().length() > 0){
            client.addHeader("Authorization", prefs.getAuth());
        }

        client.put("https://www.server.example/v3/challenge/punch", params.getParams(), new com.loopj.android.http.JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                ProgressDialog2.dismissProgress();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A failure with a text body is routed into the JSON overload with a null body, so
                // the dialog is dismissed along a single path.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                ProgressDialog2.dismissProgress();
                AppUtils.logUrl(response.toString());
                // A non-zero errno carries a server message that is shown as a toast; errno 0 is
                // the success branch.
                if (response.optInt("errno") != 0) {
                    String errmsg = response.optString("errmsg");
                    AppUtils.showToast(activity, errmsg);

                } else {
                    AppUtils.showToast(activity, "");

                }
            }
        });
    }

    /*
     * 载入挑战信息
     */
    private void loadChallengeInfo() {
        // Fetches the challenge summary. The dialog is dismissed before any parsing, so a parse
        // error cannot leave it showing.
        ProgressDialog2.show(activity).show();
        SignedParams params = new SignedParams();
        params.addParam(application.getMemberInfo().getUuid(), "uuid", 10000);

        com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
        if (application.getMemberInfo().getAuth().length() > 0){
            client.addHeader("Authorization", application.getMemberInfo().getAuth());
        }else if (prefs.getAuth().length() > 0){
            client.addHeader("Authorization", prefs.getAuth());
        }

        client.get("https://www.server.example/v3/challenge/infos", params.getParams(), new com.loopj.android.http.JsonHttpResponseHandler() {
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
                ProgressDialog2.dismissProgress();
                AppUtils.logUrl(response.toString());
                JSONObject jObj;
                try {
                    if (response.optInt("errno") == 0) {
                        // result and data are both strings that hold JSON, so each is parsed into
                        // its own object; a missing or empty one throws into the catch and leaves
                        // the views as they were.
                        jObj = new JSONObject(response.optString("result"));
                        jObj = new JSONObject(jObj.getString("data"));
                        amountTextView.setText(jObj.optString("amount_total"));
                        numberTextView.setText(jObj.optString("join_users"));
                        successTextView.setText(jObj.optString("success_count"));
                        failTextView.setText(jObj.optString("fail_count"));
                        // optInt yields 0 when next_time is absent, which gives a zero-length
                        // countdown.
                        nextTime = jObj.optInt("next_time");

                        isSignup = jObj.optBoolean("is_signup");
                        isPunch = jObj.optBoolean("is_punch");
                        isJoin = jObj.optBoolean("is_join");

                        // Cancels the previous timer first, so a reload never leaves two timers
                        // writing to challengeTextView.
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                        }

                        if (isSignup == true){
                            //时间

                            challengeTextView.setText(formatTime(nextTime) + "后开始下一期报名");
                            // Runs for nextTime seconds and ticks every 1000 ms; for example,
                            // next_time 90 gives a 90000 ms timer.
                            countDownTimer = new CountDownTimer(nextTime * 1000, 1000) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                    // Integer division drops the partial second, so 89600 ms left
                                    // is formatted as 89 seconds.
                                    challengeTextView.setText(formatTime((int)(millisUntilFinished / 1000)) + "后开始下一期报名");
                                }

                                @Override
                                public void onFinish() {
                                    challengeTextView.setText("");
                                }
                            };
                            countDownTimer.start();

                        }else{
                            // Not signed up: the label is cleared and no timer runs.
                            challengeTextView.setText("");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // 转换时间
    public String formatTime(int value) {
        /**
         * 时间单位转换
         */
        int seconds = 0;// 秒
        int minutes = 0;// 分
        int hours = 0;// 小时
        // Splits a second count into hours, minutes and seconds. For example, 3725 takes the first
        // branch: hours 1, remainder 125, minutes 2, seconds 5.
        int remainder = value % 3600;

        if (value >= 3600) {
            hours = value / 3600;
            if (remainder != 0) {// 判断是是否有余数
                if (remainder >= 60) {
                    minutes = remainder / 60;
                    if (remainder % 60 != 0) {// 判断是否存在不足一分钟的时间
                        seconds = remainder % 60;
                    }
                } else {
                    seconds = remainder;
                }
            }
        } else {
            // Below one hour, hours stays 0; for example, 125 gives minutes 2 and seconds 5, and
            // 59 gives minutes 0 and seconds 59.
            minutes = value / 60;
            if ((value % 60) != 0) {
                seconds = value % 60;
            }
        }

        return hours + "" + minutes + "" + seconds + "";

    }

    /**
     * Has the public single-View signature that an android:onClick layout attribute requires.
     */
    public void backOnClick(View v) {
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK from the request-code-1 pay screen reloads; a cancelled or failed payment
        // leaves the screen unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            loadChallengeInfo();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_challenge);
        activity = this;
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so its ticks no longer update views once the activity is destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the Umeng calls in onResume for session and page timing.
        MobclickAgent.onPause(activity);
        MobclickAgent.onPageEnd("");
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(activity);
        MobclickAgent.onPageStart("");
    }
}
