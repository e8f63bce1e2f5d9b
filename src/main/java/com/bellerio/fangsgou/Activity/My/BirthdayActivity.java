/*
 * Lets the member pick a birth date and saves it to their profile. The picker starts on the stored
 * date. Each change rewrites the birthday field and refreshes the label from AppUtils.zodiacOf.
 * The confirm button sends that field in a single signed PUT, and a successful reply replaces the
 * member in preferences and in the application with the server's copy, then closes the screen.
 */
package com.bellerio.fangsgou.Activity.My;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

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

public class BirthdayActivity extends Activity {
    private Activity activity;
    private FangsgouApplication app;
    private Preferences session;

    private TextView birthdayText;
    private Button confirmButton;
    private DatePicker datePicker;

    /**
     * Holds the date that will be sent, in the stored "yyyy-MM-dd" form. It starts as the member's
     * current birth, so confirming without moving the picker resends that value unchanged,
     * including an empty one.
     */
    private String birthday;

    private void initViews() {
        session = Preferences.getInstance(activity);
        app = FangsgouApplication.getInstance();

        birthdayText = (TextView) findViewById(R.id.birthday_birthday_textview);
        confirmButton = (Button) findViewById(R.id.birthday_confirm_button);
        datePicker = (DatePicker) findViewById(R.id.birthday_date_picker);

        birthday = app.getMemberInfo().getBirth();
        // Shows the label for the stored date; after this, the label changes only through the
        // picker's listener below.
        birthdayText.setText(AppUtils.zodiacOf(app.getMemberInfo().getBirth()));

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitBirthday();
            }
        });

        // The stored birth must be "yyyy-MM-dd" with two-digit month and day. For example,
        // "1990-07-15" gives 1990, 6 and 15. A shorter or non-numeric string throws here, during
        // onCreate. An empty one (never set) leaves the picker on its own date, today.
        int year = birthday.length() > 0 ? Integer.valueOf(app.getMemberInfo().getBirth().substring(0, 4)) : datePicker.getYear();
        int monthOfYear = birthday.length() > 0 ? Integer.valueOf(app.getMemberInfo().getBirth().substring(5, 7)) - 1 : datePicker.getMonth();
        int dayOfMonth = birthday.length() > 0 ? Integer.valueOf(app.getMemberInfo().getBirth().substring(8, 10)) : datePicker.getDayOfMonth();

        // init both sets the starting date and registers the listener, so every later change in
        // the picker flows through onDateChanged.
        datePicker.init(year, monthOfYear, dayOfMonth, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Converts the month back to 1-based, with month and day padded to two digits, so
                // 5 July 1990 becomes the stored "1990-07-05" form that the lines above read.
                birthday = year + "-" + (monthOfYear < 9 ? "0" : "") + (monthOfYear+1) + "-" + (dayOfMonth < 10 ? "0" : "") + dayOfMonth;
                birthdayText.setText(AppUtils.zodiacOf(birthday));
            }
        });
    }

    private void submitBirthday() {
        // Each callback below dismisses the dialog, whatever the reply.
        ProgressDialog2.show(activity).show();
        SignedParams params = new SignedParams();
        // Only the birth field is sent; on success, the member record in the server's reply
        // replaces the local one.
        params.addParam(birthday, "birth", 10000);

        String url =  "https://www.market.example/v3/member/" +  app.getMemberInfo().getUuid() + "/edit";
        AsyncHttpClient client = new AsyncHttpClient();
        // The in-memory token comes first, the stored token is the fallback, and no header is sent
        // when both are empty.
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
                // Non-JSON bodies arrive here as a string and are forwarded with a null object, so
                // the overload above still closes the dialog.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                AppUtils.logUrl(response.toString());
                ProgressDialog2.dismissProgress();

                // optInt gives 0 when errno is missing, so such a reply counts as success. A
                // non-zero errno only closes the dialog, and the screen stays open.
                if (response.optInt("errno") == 0) {
                    try {
                        // Re-parsing the string forms accepts result and data either as nested
                        // objects or as JSON-encoded strings.
                        JSONObject result = new JSONObject(response.optString("result"));
                        JSONObject data = new JSONObject(result.getString("data"));
                        // Copies the current token into data before saving, so the stored user and
                        // the new UserInfo both keep it.
                        data.put("auth", app.getMemberInfo().getAuth());
                        session.setUser(data.toString());

                        UserInfo member = new UserInfo();
                        member.parseJson(data);
                        app.setMemberInfo(member);
                        finish();
                    } catch (Exception e) {
                        // A parse or save failure is only printed, leaving the screen open with
                        // the picked date.
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public void backOnClick(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brithday);
        // Must be set before initViews, which hands it to Preferences.getInstance.
        activity = this;
        initViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(activity);
        // Pairs with the onPageStart label in onResume.
        MobclickAgent.onPageEnd("生日界面");
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(activity);
        MobclickAgent.onPageStart("生日界面");
    }
}
