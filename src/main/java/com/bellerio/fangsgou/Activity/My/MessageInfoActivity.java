/*
 * Shows the title and content of the MessageInfo that MessageActivity passes in the serializable
 * extra "messageInfo". onCreate reads that extra, fills both text views from it and then calls
 * loadDetail. loadDetail sends a signed GET to the announce detail endpoint with the member's uuid
 * and the message id, using the same Authorization fallback as the list screen.
 */
package com.bellerio.fangsgou.Activity.My;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.bellerio.fangsgou.Application.FangsgouApplication;
import com.bellerio.fangsgou.Common.request.SignedParams;
import com.bellerio.fangsgou.Common.util.Preferences;
import com.bellerio.fangsgou.Model.MessageInfo;
import com.bellerio.fangsgou.R;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class MessageInfoActivity extends Activity {

    private Activity activity;
    private Preferences prefs;
    private FangsgouApplication app;

    private TextView titleView;
    private TextView contentView;
    private MessageInfo message;

    public void loadDetail() {
        SignedParams params = new SignedParams();
        params.addParam(app.getMemberInfo().getUuid(), "uuid", 0);
        // The id comes from the MessageInfo received in the intent, so loadDetail must run only
        // after onCreate has set message.
        params.addParam(message.getId() + "", "id", 10000);
        AsyncHttpClient client = new AsyncHttpClient();
        // The member info token is preferred and the stored preference is the fallback. With both
        // empty, no header is sent.
        if (app.getMemberInfo().getAuth().length() > 0) {
            client.addHeader("Authorization", app.getMemberInfo().getAuth());
        } else if (prefs.getAuth().length() > 0) {
            client.addHeader("Authorization", prefs.getAuth());
        }
        client.get("https://www.shop.example/v3/announce/detail", params.getParams(), new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
            }
        });
    }

    /* 事件处理 */
    public void backOnClick(View view) {
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_info);
        activity = this;

        app = FangsgouApplication.getInstance();
        prefs = Preferences.getInstance(activity);

        // This screen must be started with the "messageInfo" extra, because message is used
        // immediately for the text views and for the request.
        message = (MessageInfo) getIntent().getSerializableExtra("messageInfo");

        titleView = (TextView) findViewById(R.id.message_title_textview);
        contentView = (TextView) findViewById(R.id.message_content_textview);
        titleView.setText(message.getTitle());
        contentView.setText(message.getContent());

        // The title and content are already on screen from the extra before the request goes out.
        loadDetail();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(activity);
        MobclickAgent.onPageEnd("消息详情界面");
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(activity);
        MobclickAgent.onPageStart("消息详情界面");
    }
}
