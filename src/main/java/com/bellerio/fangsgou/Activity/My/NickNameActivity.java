/*
 * Edits the member's nickname. The confirm button is enabled only while the field holds at least
 * two characters, and pressing it sends the text in a signed PUT to the member edit endpoint. On
 * errno 0 the returned user, with the current auth token added, replaces the member in Preferences
 * and in the application, and the screen finishes, so MyInfoActivity's next refreshView shows the
 * new name. On any other outcome only the progress dialog closes and the screen stays open.
 */
package com.bellerio.fangsgou.Activity.My;

import android.app.Activity;
import android.os.Bundle;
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

public class NickNameActivity extends Activity {
    private Activity activity;
    private FangsgouApplication app;
    private Preferences prefs;
    private EditText nicknameEditText;
    private Button confirmButton;

    /**
     * Called from onCreate after activity is set. The watcher field is already built when the
     * object is constructed, and the two views it reads are assigned here before any text change
     * can fire it.
     */
    private void initViews() {
        prefs = Preferences.getInstance(activity);
        app = FangsgouApplication.getInstance();

        nicknameEditText = (EditText) findViewById(R.id.nickname_nickname_edittext);
        confirmButton = (Button) findViewById(R.id.nickname_confirm_button);
        nicknameEditText.addTextChangedListener(nicknameWatcher);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitNickname();
            }
        });
    }

    /**
     * Sends the field's text as typed, with no trimming; the watcher's enabled state is the only
     * length check.
     */
    private void submitNickname() {
        ProgressDialog2.show(activity).show();
        SignedParams params = new SignedParams();
        params.addParam(nicknameEditText.getText().toString(), "nickname", 10000);
        String url = "https://www.shop.example/v3/member/" + app.getMemberInfo().getUuid() + "/edit";
        AsyncHttpClient client = new AsyncHttpClient();
        // Prefers the in-memory member's token and falls back to Preferences; with neither, no
        // Authorization header is sent.
        if (app.getMemberInfo().getAuth().length() > 0) {
            client.addHeader("Authorization", app.getMemberInfo().getAuth());
        } else if (prefs.getAuth().length() > 0) {
            client.addHeader("Authorization", prefs.getAuth());
        }
        client.put(url, params.getParams(), new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                super.onFailure(statusCode, headers, throwable, response);
                ProgressDialog2.dismissProgress();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Non-JSON error bodies are routed to the JSON overload so the progress dialog
                // closes on both failure paths.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                AppUtils.logUrl(response.toString());
                ProgressDialog2.dismissProgress();
                int errno = response.optInt("errno");
                if (errno == 0) {
                    try {
                        JSONObject result = new JSONObject(response.optString("result"));
                        JSONObject data = new JSONObject(result.getString("data"));
                        // Keeps the current token in the saved user, because the data the server
                        // returns is stored whole and used for later requests.
                        data.put("auth", app.getMemberInfo().getAuth());
                        prefs.setUser(data.toString());
                        UserInfo member = new UserInfo();
                        member.parseJson(data);
                        app.setMemberInfo(member);

                        // Finishes only after the member is stored, so the profile screen's
                        // onResume reads the updated nickname.
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Enables confirm at two or more characters: "A" leaves it disabled, "Ab" enables it. It
     * reacts only to edits, so until the first edit the button keeps the state the layout gives
     * it.
     */
    TextWatcher nicknameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            if (nicknameEditText.getText().length() >= 2) {
                confirmButton.setEnabled(true);
            } else {
                confirmButton.setEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    public void backOnClick(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nick_name);

        activity = this;
        initViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(activity);
        // Uses the same page name as onPageStart in onResume so the analytics agent can pair the
        // two calls.
        MobclickAgent.onPageEnd("");
    }

    @Override
    public void onResume() {
        super.onResume();

        MobclickAgent.onResume(activity);
        MobclickAgent.onPageStart("");
    }
}
