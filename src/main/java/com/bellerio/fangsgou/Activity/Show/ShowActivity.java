/*
 * Lets the user enter a numeric code and send it to a remote task endpoint. The text watcher
 * enables the confirm button only while the input is a valid code. `onResume` pre-fills the field
 * from the clipboard, and that prefill goes through the same watcher. Confirming calls
 * `submitTask`, which posts the signed parameters with an Authorization header and shows a
 * progress dialog that both failure paths and the success path dismiss. `onCreate` must set the
 * layout and the activity field before `initViews`, because `initViews` looks up views and passes
 * the activity to `Preferences`.
 */
package com.bellerio.fangsgou.Activity.Show;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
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
import com.bellerio.fangsgou.R;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * 使用晒单码Activity
 */
public class ShowActivity extends Activity {

    /**
     * Holds this Activity; it is the Context for preferences, the progress dialog, toasts and the
     * clipboard, and is set in `onCreate` before anything reads it.
     */
    private Activity activity;
    private Preferences session;
    private FangsgouApplication app;

    private EditText snEditText;
    private Button confirmButton;

    /**
     * Requires `setContentView` to have run first, since the `findViewById` lookups would
     * otherwise return null and the listener calls would throw.
     */
    private void initViews() {
        session = Preferences.getInstance(activity);
        app = FangsgouApplication.getInstance();

        snEditText = (EditText) findViewById(R.id.show_sn_edittext);
        confirmButton = (Button) findViewById(R.id.show_confirm_button);

        snEditText.addTextChangedListener(snWatcher);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitTask();
            }
        });
    }

    /**
     * Created as a field initializer, so it already exists when `initViews` registers it; it
     * checks the whole current text rather than only the changed range.
     */
    TextWatcher snWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // The code is accepted only if it has 16 to 20 digits
            if (snEditText.getText().length() > 15 && snEditText.getText().length() < 21 && isAllDigits(snEditText.getText().toString())) {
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
     * Walks from the last character to the first and stops at the first non-digit; an empty string
     * returns true. `Character.isDigit` also accepts non-ASCII Unicode digits.
     */
    public static boolean isAllDigits(String filterString) {
        int length = filterString.length();
        // The pre-decrement means a length of 3 checks indices 2, 1 and 0, then exits when length
        // reaches -1.
        while (--length >= 0) {
            if (!Character.isDigit(filterString.charAt(length))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sends the user's uuid, a fixed id of "5" and the entered code as signed parameters; the
     * dialog opened first is closed in every callback below.
     */
    private void submitTask() {
        ProgressDialog2.show(activity).show();
        SignedParams params = new SignedParams();
        params.addParam(app.getMemberInfo().getUuid(), "uuid", 0);
        params.addParam("5", "id", 0);
        params.addParam(snEditText.getText().toString(), "sn", 10000);
        AsyncHttpClient client = new AsyncHttpClient();
        // The member's in-memory auth token takes priority, the stored session token is the
        // fallback, and no header is sent when both are empty.
        if (app.getMemberInfo().getAuth().length() > 0) {
            client.addHeader("Authorization", app.getMemberInfo().getAuth());
        } else if (session.getAuth().length() > 0) {
            client.addHeader("Authorization", session.getAuth());
        }
        client.post("https://www.shop.example/v4/tasks/execute", params.getParams(), new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                ProgressDialog2.dismissProgress();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Routes string-bodied failures into the JSON overload with a null body, so the
                // dialog is dismissed in one place.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                ProgressDialog2.dismissProgress();
                AppUtils.logUrl(response.toString());
                // Only errno 0 produces a toast; any other errno just closes the dialog and shows
                // nothing.
                if (response.optInt("errno") == 0) {
                    AppUtils.showToast(activity, "");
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
        setContentView(R.layout.activity_show);
        // Must be assigned before `initViews`, which passes it to `Preferences.getInstance`.
        activity = this;
        initViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(activity);
        MobclickAgent.onPageEnd("");
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Prefill the code from the clipboard when it has a plausible length
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            // Only the length is checked here, not the digits; `setText` fires `snWatcher`, which
            // still keeps the button disabled unless the pasted text is all digits. Clip items
            // without text give a null `getText`, and the resulting exception is caught below.
            if (clipboard.hasPrimaryClip() && clipboard.getPrimaryClip().getItemAt(0).getText().length() > 15 && clipboard.getPrimaryClip().getItemAt(0).getText().length() < 21) {
                snEditText.setText(clipboard.getPrimaryClip().getItemAt(0).getText());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Analytics resume runs after the clipboard step, so it still runs even if the prefill
        // throws.
        MobclickAgent.onResume(activity);
        MobclickAgent.onPageStart("");
    }
}
