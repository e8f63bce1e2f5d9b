/*
 * Shows a member's referral earnings and friend counts in a regular tier and a VIP tier, and lets
 * the member share an invite link to social platforms. onCreate sets the layout and the shared
 * activity field, then initViews binds every view, wires click listeners and finally calls
 * loadReferralStats. loadReferralStats sends one signed GET request and, on success, writes ten
 * values from the response into the bound text views. The share button calls showShareDialog,
 * which opens a bottom sheet with five platform entries. Each entry builds the same webpage share,
 * with the member's invite code appended to the stored share URL. The activity, prefs and
 * application fields are set before any request or dialog reads them.
 */
package com.bellerio.fangsgou.Activity.Invite;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.CoordinatorLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.bellerio.fangsgou.Activity.Show.ShowListFriendActivity;
import com.bellerio.fangsgou.Application.FangsgouApplication;
import com.bellerio.fangsgou.Common.HR.ProgressDialog2;
import com.bellerio.fangsgou.Common.request.SignedParams;
import com.bellerio.fangsgou.Common.util.AppUtils;
import com.bellerio.fangsgou.Common.util.Preferences;
import com.bellerio.fangsgou.R;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;

import org.json.JSONObject;

public class InviteActivity extends Activity {
    /**
     * Set in onCreate before initViews runs, because Preferences.getInstance and every listener
     * and callback here use it as the Context.
     */
    private Activity activity;
    /**
     * Assigned in initViews and read for the member's uuid, auth token and invite code.
     */
    private FangsgouApplication application;
    private Preferences prefs;

    /**
     * These ten regular-tier text views are filled only by loadReferralStats' success callback;
     * until then they keep their layout text.
     */
    private TextView profitTextView;
    private LinearLayout level1Button;
    private TextView level1TextView;
    private LinearLayout level2Button;
    private TextView level2TextView;
    private LinearLayout level1yButton;
    private TextView level1yTextView;
    private LinearLayout level2yButton;
    private TextView level2yTextView;
    private LinearLayout showButton;

    /**
     * The VIP counterparts of the rows above; the image itself opens VipActivity.
     */
    private ImageView vipButton;
    private TextView profitVipTextView;
    private LinearLayout level1VipButton;
    private TextView level1VipTextView;
    private LinearLayout level2VipButton;
    private TextView level2VipTextView;
    private LinearLayout level1yVipButton;
    private TextView level1yVipTextView;
    private LinearLayout level2yVipButton;
    private TextView level2yVipTextView;

    private Button shareButton;

    // 初始化控件
    private void initViews() {

        // Must run before loadReferralStats and showShareDialog, which both read prefs; it depends
        // on activity having been assigned in onCreate.
        prefs = Preferences.getInstance(activity);
        application = FangsgouApplication.getInstance();

        // findViewById only finds these views because onCreate calls setContentView before
        // initViews.
        profitTextView = (TextView) findViewById(R.id.invite_profit_textview);
        level1Button = (LinearLayout) findViewById(R.id.invite_1level_button);
        level1TextView = (TextView) findViewById(R.id.invite_1level_textview);
        level2Button = (LinearLayout) findViewById(R.id.invite_2level_button);
        level2TextView = (TextView) findViewById(R.id.invite_2level_textview);
        level1yButton = (LinearLayout) findViewById(R.id.invite_1levely_button);
        level1yTextView = (TextView) findViewById(R.id.invite_1levely_textview);
        level2yButton = (LinearLayout) findViewById(R.id.invite_2levely_button);
        level2yTextView = (TextView) findViewById(R.id.invite_2levely_textview);

        showButton = (LinearLayout) findViewById(R.id.invite_show_button);
        showButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(activity, ShowListFriendActivity.class));
            }
        });

        vipButton = (ImageView) findViewById(R.id.invite_vip_button);
        vipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(activity, VipActivity.class));
            }
        });

        profitVipTextView = (TextView) findViewById(R.id.invite_profitVip_textview);
        level1VipButton = (LinearLayout) findViewById(R.id.invite_1levelVip_button);
        level1VipTextView = (TextView) findViewById(R.id.invite_1levelVip_textview);
        level2VipButton = (LinearLayout) findViewById(R.id.invite_2levelVip_button);
        level2VipTextView = (TextView) findViewById(R.id.invite_2levelVip_textview);
        level1yVipButton = (LinearLayout) findViewById(R.id.invite_1levelyVip_button);
        level1yVipTextView = (TextView) findViewById(R.id.invite_1levelyVip_textview);
        level2yVipButton = (LinearLayout) findViewById(R.id.invite_2levelyVip_button);
        level2yVipTextView = (TextView) findViewById(R.id.invite_2levelyVip_textview);

        shareButton = (Button) findViewById(R.id.invite_share_button);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareDialog();
            }
        });

        // Each friend-list row starts FriendActivity with three string extras: an empty title, a
        // level of "1" or "2", and vip "0" for regular rows or "1" for VIP rows.
        level1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, FriendActivity.class);
                intent.putExtra("title", "");
                intent.putExtra("level", "1");
                intent.putExtra("vip", "0");
                startActivity(intent);
            }
        });

        level2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, FriendActivity.class);
                intent.putExtra("title", "");
                intent.putExtra("level", "2");
                intent.putExtra("vip", "0");
                startActivity(intent);
            }
        });

        // The yesterday rows pass exactly the same extras as the total rows for the same level, so
        // FriendActivity receives level "1" and vip "0" here just as it does from level1Button.
        level1yButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, FriendActivity.class);
                intent.putExtra("title", "");
                intent.putExtra("level", "1");
                intent.putExtra("vip", "0");
                startActivity(intent);
            }
        });

        level2yButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, FriendActivity.class);
                intent.putExtra("title", "");
                intent.putExtra("level", "2");
                intent.putExtra("vip", "0");
                startActivity(intent);
            }
        });

        // The VIP rows mirror the four regular rows and differ only in passing vip "1".
        level1VipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, FriendActivity.class);
                intent.putExtra("title", "");
                intent.putExtra("level", "1");
                intent.putExtra("vip", "1");
                startActivity(intent);
            }
        });

        level2VipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, FriendActivity.class);
                intent.putExtra("title", "");
                intent.putExtra("level", "2");
                intent.putExtra("vip", "1");
                startActivity(intent);
            }
        });

        level1yVipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, FriendActivity.class);
                intent.putExtra("title", "");
                intent.putExtra("level", "1");
                intent.putExtra("vip", "1");
                startActivity(intent);
            }
        });

        level2yVipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, FriendActivity.class);
                intent.putExtra("title", "");
                intent.putExtra("level", "2");
                intent.putExtra("vip", "1");
                startActivity(intent);
            }
        });

        // Called last, once every text view the success callback writes to has been bound.
        loadReferralStats();
    }

    /**
     * Fetches the referral counts once per activity creation. A progress dialog covers the request
     * and is dismissed in both the success and the failure callbacks. The only parameter added is
     * the member's uuid, and the Authorization header comes from the member info or, failing that,
     * from the stored preferences.
     */
    private void loadReferralStats(){
        // Closed by ProgressDialog2.dismissProgress in whichever callback runs.
        ProgressDialog2.show(activity).show();

        SignedParams params = new SignedParams();
        params.addParam(application.getMemberInfo().getUuid(),"uuid",10000);
        AsyncHttpClient client = new AsyncHttpClient();
        // Header choice: a non-empty token in the member info wins; otherwise a non-empty stored
        // token is used; if both are empty the request goes out with no Authorization header.
        if (application.getMemberInfo().getAuth().length() > 0){
            client.addHeader("Authorization",application.getMemberInfo().getAuth());
        }else{
            if (prefs.getAuth().length() > 0){
                client.addHeader("Authorization",prefs.getAuth());
            }
        }

        // The request is asynchronous, so this method returns at once and the views are filled
        // later in onSuccess.
        client.get("https://www.app.example/v3/member/referralsCount", params.getParams(), new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                // The JSON failure overload is the single place where failures dismiss the
                // progress dialog.
                super.onFailure(statusCode, headers, throwable, response);
                ProgressDialog2.dismissProgress();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A failure whose body is not JSON is routed to the JSON overload with a null
                // body, so the dialog is dismissed the same way.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                ProgressDialog2.dismissProgress();

                // The raw response is logged before errno is checked, so rejected responses are
                // logged as well.
                AppUtils.logUrl(response.toString());
                // optInt returns 0 when errno is absent, so a response without that field is
                // treated as a success and parsed.
                int error = response.optInt("errno");
                if (error == 0){
                    try{
                        // result is read as a string and re-parsed. Because optString returns a
                        // nested object's JSON text, this works whether the server sends result as
                        // an embedded object or as an encoded string. A missing result gives an
                        // empty string, which throws here and is caught below.
                        JSONObject resultObj = new JSONObject(response.optString("result"));
                        // getString throws when data is absent, which also ends in the catch block
                        // with no view changed.
                        JSONObject dataObj = new JSONObject(resultObj.getString("data"));

                        // optString yields an empty string for any missing key, so an absent count
                        // blanks only its own view.
                        profitTextView.setText(dataObj.optString("profit"));
                        level1TextView.setText(dataObj.optString("lv1_total"));
                        level2TextView.setText(dataObj.optString("lv2_total"));
                        level1yTextView.setText(dataObj.optString("lv1_yesterday"));
                        level2yTextView.setText(dataObj.optString("lv2_yesterday"));

                        profitVipTextView.setText(dataObj.optString("vip_profit"));
                        level1VipTextView.setText(dataObj.optString("vip1_total"));
                        level2VipTextView.setText(dataObj.optString("vip2_total"));
                        level1yVipTextView.setText(dataObj.optString("vip1_yesterday"));
                        level2yVipTextView.setText(dataObj.optString("vip2_yesterday"));
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Opens the share sheet only when a share URL is stored. An empty URL or a bare "#" returns
     * without showing anything, so the share button does nothing in that case.
     */
    private void showShareDialog() {
        if (prefs.getShareUrl().length() == 0 || prefs.getShareUrl().equals("#")) {
            return;
        }

        // Inflated with no root; the dialog supplies the parent in setContentView.
        View view = LayoutInflater.from(activity).inflate(R.layout.layout_share, null);

        final BottomSheetDialog dialog = new BottomSheetDialog(activity);
        dialog.setContentView(view);
        dialog.setCancelable(true);

        // BottomSheetDialog wraps the content in its own sheet container, which exists only after
        // setContentView; this is the view whose behavior and layout params are changed.
        View parent = (View) view.getParent();
        BottomSheetBehavior behavior =
                BottomSheetBehavior.from(parent);
        // Measuring with no constraints gives the content's full natural height, and using it as
        // the peek height makes the sheet open fully expanded rather than partly collapsed.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        behavior.setPeekHeight(view.getMeasuredHeight());

        // The cast holds because the dialog places the sheet container inside a CoordinatorLayout;
        // the new gravity keeps the sheet horizontally centred.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) parent.getLayoutParams();
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        parent.setLayoutParams(params); //修改gravity
        dialog.show();

        // The dialog's own design_bottom_sheet view is looked up after show, and it is made
        // transparent so the background drawn by layout_share shows through.
        View bottomSheet = dialog.getWindow().findViewById(R.id.design_bottom_sheet);
        bottomSheet.setBackgroundResource(android.R.color.transparent);

        // The thumbnail area of the shared layout is not used for invite sharing.
        LinearLayout thumbLayout = (LinearLayout) view.findViewById(R.id.share_thumb_layout);
        thumbLayout.setVisibility(View.GONE);

        // The five platform entries build identical parameters: webpage type, a fixed Chinese
        // title, empty body text, the launcher icon as image data, and the share URL with the
        // member's invite code appended. For example, with a stored URL of <shareUrl> and invite
        // code AB12, the link becomes <shareUrl>?invite=AB12.
        LinearLayout wxLayout = (LinearLayout) view.findViewById(R.id.share_wx_session_layout);
        wxLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon is decoded again on every tap instead of being cached.
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                        R.mipmap.ic_launcher);
                Platform.ShareParams sp = new Platform.ShareParams();

                sp.setShareType(Platform.SHARE_WEBPAGE);
                sp.setTitle("注册就送200现金，注册后下载APP即可领取！");
                sp.setText("");
                sp.setImageData(bitmap);
                sp.setUrl(prefs.getShareUrl() + "?invite=" + application.getMemberInfo().getInviteCode());

                // Only the platform differs between entries; this one sends to a WeChat chat
                // session.
                Platform platform = ShareSDK.getPlatform(Wechat.NAME);
                // Completion and cancellation each show a toast, while errors are ignored. The
                // sheet stays open after any of the three outcomes.
                platform.setPlatformActionListener(new PlatformActionListener() {
                    public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
                        AppUtils.showToast(activity, "");
                    }

                    public void onError(Platform plat, int action, Throwable t) {

                    }

                    public void onCancel(Platform plat, int action) {
                        AppUtils.showToast(activity, "");
                    }
                });
                // 执行图文分享
                platform.share(sp);
            }
        });


        LinearLayout wxTimelineLayout = (LinearLayout) view.findViewById(R.id.share_wx_timeline_layout);
        wxTimelineLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                        R.mipmap.ic_launcher);
                Platform.ShareParams sp = new Platform.ShareParams();

                sp.setShareType(Platform.SHARE_WEBPAGE);
                sp.setTitle("注册就送200现金，注册后下载APP即可领取！");
                sp.setText("");
                sp.setImageData(bitmap);
                sp.setUrl(prefs.getShareUrl() + "?invite=" + application.getMemberInfo().getInviteCode());

                // Same parameters as the chat entry, sent to WeChat Moments.
                Platform platform = ShareSDK.getPlatform(WechatMoments.NAME);
                platform.setPlatformActionListener(new PlatformActionListener() {
                    public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
                        AppUtils.showToast(activity, "");
                    }

                    public void onError(Platform plat, int action, Throwable t) {
                    }

                    public void onCancel(Platform plat, int action) {
                        AppUtils.showToast(activity, "");
                    }
                });
                // 执行图文分享
                platform.share(sp);
            }
        });


        LinearLayout qzoneLayout = (LinearLayout) view.findViewById(R.id.share_qzone_layout);
        qzoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                        R.mipmap.ic_launcher);
                Platform.ShareParams sp = new Platform.ShareParams();

                sp.setShareType(Platform.SHARE_WEBPAGE);
                sp.setTitle("注册就送200现金，注册后下载APP即可领取！");
                sp.setText("");
                sp.setImageData(bitmap);
                sp.setUrl(prefs.getShareUrl() + "?invite=" + application.getMemberInfo().getInviteCode());

                // Same parameters, sent to QZone.
                Platform platform = ShareSDK.getPlatform(QZone.NAME);
                platform.setPlatformActionListener(new PlatformActionListener() {
                    public void onComplete(Platform plat, int action, HashMap<String, Object> res) {

                        AppUtils.showToast(activity, "");
                    }

                    public void onError(Platform plat, int action, Throwable t) {
                    }

                    public void onCancel(Platform plat, int action) {
                        AppUtils.showToast(activity, "");
                    }
                });
                // 执行图文分享
                platform.share(sp);
            }
        });

        LinearLayout qLayout = (LinearLayout) view.findViewById(R.id.share_qfriend_layout);
        qLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                        R.mipmap.ic_launcher);
                Platform.ShareParams sp = new Platform.ShareParams();

                sp.setShareType(Platform.SHARE_WEBPAGE);
                sp.setTitle("注册就送200现金，注册后下载APP即可领取！");
                sp.setText("");
                sp.setImageData(bitmap);
                sp.setUrl(prefs.getShareUrl() + "?invite=" + application.getMemberInfo().getInviteCode());

                // Same parameters, sent to a QQ chat.
                Platform platform = ShareSDK.getPlatform(QQ.NAME);
                platform.setPlatformActionListener(new PlatformActionListener() {
                    public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
                        AppUtils.showToast(activity, "");
                    }

                    public void onError(Platform plat, int action, Throwable t) {
                    }

                    public void onCancel(Platform plat, int action) {
                        AppUtils.showToast(activity, "");
                    }
                });
                // 执行图文分享
                platform.share(sp);
            }
        });

        LinearLayout weiboLayout = (LinearLayout) view.findViewById(R.id.share_weibo_layout);
        weiboLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                        R.mipmap.ic_launcher);
                Platform.ShareParams sp = new Platform.ShareParams();

                sp.setShareType(Platform.SHARE_WEBPAGE);
                sp.setTitle("注册就送200现金，注册后下载APP即可领取！");
                sp.setText("");
                sp.setImageData(bitmap);
                sp.setUrl(prefs.getShareUrl() + "?invite=" + application.getMemberInfo().getInviteCode());

                // Same parameters, sent to Sina Weibo.
                Platform platform = ShareSDK.getPlatform(SinaWeibo.NAME);
                platform.setPlatformActionListener(new PlatformActionListener() {
                    public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
                        AppUtils.showToast(activity, "");
                    }

                    public void onError(Platform plat, int action, Throwable t) {
                    }

                    public void onCancel(Platform plat, int action) {
                        AppUtils.showToast(activity, "");
                    }
                });
                // 执行图文分享
                platform.share(sp);
            }
        });

        // Cancel dismisses the sheet; because setCancelable(true) was called above, back presses
        // and outside taps dismiss it too.
        TextView cancelButton = (TextView) view.findViewById(R.id.share_cancel_textview);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    // Activity被创建时
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the layout must be set before initViews calls findViewById, and activity
        // must be assigned before initViews uses it as the Context.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);
        activity = this;

        initViews();
    }

    /**
     * Public with a single View parameter, the signature an android:onClick attribute in a layout
     * needs; nothing in this class calls it.
     */
    public void backOnClick(View v) {
        finish();
    }

    // 在Activity停止之前调用，手动统计页面
    @Override
    public void onPause() {
        // Ends Umeng's session timing and the manual page record, which pairs with the page start
        // recorded in onResume.
        super.onPause();
        MobclickAgent.onPause(activity);
        MobclickAgent.onPageEnd("");
    }

    // 在Activity恢复时候调用，手动统计页面
    @Override
    public void onResume() {
        // Resumes session timing and starts the manual page record, so each time the activity is
        // shown counts as one page visit.
        super.onResume();
        MobclickAgent.onResume(activity);
        MobclickAgent.onPageStart("");
    }


}
