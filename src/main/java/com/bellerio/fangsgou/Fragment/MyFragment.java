/*
 * Shows the signed-in member's profile page: avatar, nickname, alipay text, VIP badge and balance.
 * It sends each row to another screen, but a signed-out user goes to LoginActivity first, and the
 * tapped action is replayed once login returns RESULT_OK. Each time the page becomes visible,
 * loadUserInfo refetches the member record, may push a stored alias through syncAlias, then loads
 * announcements; every branch ends in refreshView, which paints the UI from the member held by the
 * application object. Changing the avatar is a chain of activity results: camera or gallery, then
 * the system crop, then an upload-token request, a file upload through the Qiniu UploadManager,
 * and a member edit that stores the uploaded key. All network calls use SignedParams, add an
 * Authorization header, and treat an errno of 0 as success with the payload under result.
 */
package com.bellerio.fangsgou.Fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.bellerio.fangsgou.Activity.Ad.AdActivity;
import com.bellerio.fangsgou.Activity.Bank.BankActivity;
import com.bellerio.fangsgou.Activity.Invite.InviteActivity;
import com.bellerio.fangsgou.Activity.Login.LoginActivity;
import com.bellerio.fangsgou.Activity.My.MessageActivity;
import com.bellerio.fangsgou.Activity.My.MyInfoActivity;
import com.bellerio.fangsgou.Activity.My.SetActivity;
import com.bellerio.fangsgou.Activity.Profit.ProfitActivity;
import com.bellerio.fangsgou.Activity.Show.ShowListActivity;
import com.bellerio.fangsgou.Application.FangsgouApplication;
import com.bellerio.fangsgou.Common.HR.AlertDialogHelper;
import com.bellerio.fangsgou.Common.HR.AlertDialogListener;
import com.bellerio.fangsgou.Common.HR.BottomSheetHelper;
import com.bellerio.fangsgou.Common.HR.BottomSheetListener;
import com.bellerio.fangsgou.Common.HR.ProgressDialog2;
import com.bellerio.fangsgou.Common.request.SignedParams;
import com.bellerio.fangsgou.Common.util.AppUtils;
import com.bellerio.fangsgou.Common.util.Preferences;
import com.bellerio.fangsgou.Model.MessageInfo;
import com.bellerio.fangsgou.Model.UserInfo;
import com.bellerio.fangsgou.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.qiniu.android.common.ServiceAddress;
import com.qiniu.android.common.Zone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for every row wired in bindViews. onClick switches on the view id, so
 * a new row needs both a setOnClickListener call and a matching case there.
 */
public class MyFragment extends Fragment implements View.OnClickListener {
    /**
     * Host activity, captured in onActivityCreated before bindViews runs. It is the Context for
     * Preferences, intents, dialogs and toasts, so none of those calls work before that point.
     */
    private Activity activity;
    private Preferences preferences;
    private FangsgouApplication app;
    /**
     * Inflated once and reused each time the fragment's view is re-created. onCreateView detaches
     * it from its old parent before returning it again.
     */
    private View rootView;

    // Data
    private List<MessageInfo> messages;

    // UI References
    private LinearLayout myInfoButton;
    /**
     * Tapping it opens the avatar picker, or login with request code 2 when signed out. After a
     * crop it shows the local file at once, before the upload and edit finish.
     */
    private ImageView avatarImage;
    private TextView nicknameText;
    private TextView alipayText;
    /**
     * Shows the yes icon only when the member reports VIP; both the signed-out state and non-VIP
     * members get the no icon.
     */
    private ImageView vipImage;
    private LinearLayout inviteButton;
    private LinearLayout profitButton;
    /**
     * Shows the member's balance string as returned, or a fixed hint while signed out.
     */
    private TextView profitText;
    private LinearLayout showButton;
    private LinearLayout adButton;
    private LinearLayout bankButton;
    private LinearLayout friendButton;
    private LinearLayout messageButton;
    private LinearLayout serviceButton;
    private LinearLayout setButton;

    /**
     * Points first at the camera capture target (avatar.jpg) and then at the crop output, which
     * has a random name. uploadAvatarFile sends whatever file this holds, so the crop must
     * reassign it before the upload starts.
     */
    private File avatarFile;
    /**
     * Set by cropImage. It is both the key the token request asks for and the key given to
     * UploadManager.put, so the two always match for one upload.
     */
    private String avatarFileName;
    /**
     * Number of loaded announcements whose getIsRead() returns 1. loadUserInfo resets it to zero
     * and loadAnnouncements adds to it.
     */
    private int unreadCount = 0;

    /**
     * Must run after activity is set and rootView is inflated; onActivityCreated guarantees both,
     * because it follows onCreateView. It also creates the message list and ends by painting
     * whatever member the application already holds, before any network refresh has answered.
     */
    private void bindViews() {
        preferences = Preferences.getInstance(activity);
        app = FangsgouApplication.getInstance();
        messages = new ArrayList<>();
        myInfoButton = (LinearLayout) rootView.findViewById(R.id.my_info_button);
        avatarImage = (ImageView) rootView.findViewById(R.id.my_avatar_imageview);
        nicknameText = (TextView) rootView.findViewById(R.id.my_nickname_textview);
        alipayText = (TextView) rootView.findViewById(R.id.my_alipay_textview);
        vipImage = (ImageView) rootView.findViewById(R.id.my_vip_imageview);
        inviteButton = (LinearLayout) rootView.findViewById(R.id.my_invite_button);
        profitButton = (LinearLayout) rootView.findViewById(R.id.my_profit_button);
        profitText = (TextView) rootView.findViewById(R.id.my_profit_textview);
        showButton = (LinearLayout) rootView.findViewById(R.id.my_show_button);
        adButton = (LinearLayout) rootView.findViewById(R.id.my_ad_button);
        bankButton = (LinearLayout) rootView.findViewById(R.id.my_bank_button);
        friendButton = (LinearLayout) rootView.findViewById(R.id.my_friend_button);
        messageButton = (LinearLayout) rootView.findViewById(R.id.my_message_button);
        serviceButton = (LinearLayout) rootView.findViewById(R.id.my_service_button);
        setButton = (LinearLayout) rootView.findViewById(R.id.my_set_button);

        myInfoButton.setOnClickListener(this);
        avatarImage.setOnClickListener(this);
        inviteButton.setOnClickListener(this);
        profitButton.setOnClickListener(this);
        showButton.setOnClickListener(this);
        adButton.setOnClickListener(this);
        bankButton.setOnClickListener(this);
        friendButton.setOnClickListener(this);
        messageButton.setOnClickListener(this);
        serviceButton.setOnClickListener(this);
        setButton.setOnClickListener(this);
        refreshView();
    }

    /**
     * Starts the system crop action on uri and routes its result to request code 10003. Aspect 1:1
     * with outputX and outputY of 200 asks for a 200x200 square, written as JPEG to avatarFile
     * through EXTRA_OUTPUT.
     */
    private void cropImage(Uri uri, int outputX, int outputY) {
        File storagePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!storagePath.exists())
            storagePath.mkdirs();
        // A fresh random name is chosen for every crop, so each upload gets its own storage key
        // and a later crop never reuses the earlier file.
        avatarFileName = AppUtils.randomString() + ".jpg";
        avatarFile = new File(storagePath, avatarFileName);
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("copy", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        // The result data is not read for 10003: onActivityResult loads the cropped image from
        // avatarFile, not from the returned extras.
        intent.putExtra("return-data", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(avatarFile));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, 10003);
    }

    /**
     * Saves url, the key returned by the upload, as the member's avatar with a PUT to the member
     * edit endpoint. On errno 0 it replaces both the stored and the in-memory member with the
     * returned record, then repaints.
     */
    private void updateAvatar(final String url) {
        ProgressDialog2.show(activity).show();
        SignedParams params = new SignedParams();
        params.addParam(url, "avatar", 10000);

        // The uuid is spliced into the path, so a member with uuid abc edits through
        // /v3/member/abc/edit.
        String editUrl = "https://www.app-server.example/v3/member/" + app.getMemberInfo().getUuid() + "/edit";
        AsyncHttpClient httpClient = new AsyncHttpClient();
        // Prefers the token on the in-memory member and falls back to the one saved in
        // Preferences. When both are empty, the request goes out with no Authorization header.
        // Every request in this class uses the same rule.
        if (app.getMemberInfo().getAuth().length() > 0)
            httpClient.addHeader("Authorization", app.getMemberInfo().getAuth());
        else if (preferences.getAuth().length() > 0)
            httpClient.addHeader("Authorization", preferences.getAuth());
        httpClient.put(editUrl, params.getParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                AppUtils.logUrl(response.toString());
                // The dialog is dismissed before errno is checked, so it closes for rejected edits
                // as well as accepted ones.
                ProgressDialog2.dismissProgress();
                int errno = response.optInt("errno");
                if (errno == 0) {
                    try {
                        JSONObject result = new JSONObject(response.optString("result"));
                        JSONObject data = new JSONObject(result.getString("data"));
                        // The current auth token is written into the returned record before it is
                        // saved. This keeps the same Authorization value on the stored user and on
                        // the new UserInfo.
                        data.put("auth", app.getMemberInfo().getAuth());
                        preferences.setUser(data.toString());
                        UserInfo memberInfo = new UserInfo();
                        memberInfo.parseJson(data);
                        app.setMemberInfo(memberInfo);
                        refreshView();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                ProgressDialog2.dismissProgress();
            }

            // Plain-text failures are forwarded to the JSON overload, so the progress dialog is
            // dismissed for them too.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * Reads only app.getMemberInfo(), so callers must update that member before calling. An id of
     * 0 means signed out, and fixed placeholder texts and images are shown.
     */
    private void refreshView() {
        if (app.getMemberInfo().getId() == 0) {
            avatarImage.setImageResource(R.drawable.avatar_female);
            nicknameText.setText(getResources().getText(R.string.quick_login));
            alipayText.setText(getResources().getText(R.string.bind_alipay));
            profitText.setText(getResources().getText(R.string.float_hint));
            vipImage.setImageResource(R.drawable.my_vip_icon_no);
        } else {
            // Sex 1 picks the male placeholder and any other value the female one. The same
            // drawable serves for the loading, empty-URI and failed-load states.
            int placeholderResource = app.getMemberInfo().getSex() == 1 ? R.drawable.avatar_male : R.drawable.avatar_female;
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.showImageOnLoading(placeholderResource);
            builder.showImageForEmptyUri(placeholderResource);
            builder.showImageOnFail(placeholderResource);
            builder.resetViewBeforeLoading(true);
            builder.cacheInMemory(true);
            builder.cacheOnDisk(true);
            builder.considerExifParams(true);
            builder.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
            builder.bitmapConfig(Bitmap.Config.RGB_565);
            builder.delayBeforeLoading(0);
            builder.resetViewBeforeLoading(true);
            builder.displayer(new FadeInBitmapDisplayer(0));
            if (ImageLoader.getInstance().getLoadingUriForView(avatarImage) == null) {
                ImageLoader.getInstance().displayImage(app.getMemberInfo().getAvatar(), avatarImage, builder.build());
            } else {
                if (ImageLoader.getInstance().getLoadingUriForView(avatarImage).indexOf(app.getMemberInfo().getAvatar()) == -1) {
                    ImageLoader.getInstance().displayImage(app.getMemberInfo().getAvatar(), avatarImage, builder.build());
                }
            }
            nicknameText.setText(app.getMemberInfo().getNickname());
            // An empty value or the literal "0" counts as unbound and shows the bind prompt; any
            // other value is shown as is.
            if (app.getMemberInfo().getAlipay().length() > 0 && !app.getMemberInfo().getAlipay().equals("0")) {
                alipayText.setText("" + app.getMemberInfo().getAlipay());
            } else {
                alipayText.setText(getResources().getText(R.string.bind_alipay));
            }
            if (app.getMemberInfo().isVip()) {
                vipImage.setImageResource(R.drawable.my_vip_icon_yes);
            } else {
                vipImage.setImageResource(R.drawable.my_vip_icon_no);
            }
            profitText.setText(app.getMemberInfo().getBalance());
        }
    }

    /**
     * Builds a bottom sheet with five share targets for the member's invite link. If the stored
     * share URL is empty or "#", it returns without showing anything.
     */
    private void showShareDialog() {
        if (preferences.getShareUrl().length() == 0 || preferences.getShareUrl().equals("#"))
            return;

        View sheetView = LayoutInflater.from(activity).inflate(R.layout.layout_share, null);
        final BottomSheetDialog dialog = new BottomSheetDialog(activity);
        dialog.setContentView(sheetView);
        dialog.setCancelable(true);
        View parent = (View) sheetView.getParent();
        final BottomSheetBehavior behavior = BottomSheetBehavior.from(parent);
        // Measuring with 0, 0 passes UNSPECIFIED for both sides, so the measured height is the
        // layout's natural height. Using it as the peek height makes the sheet open fully instead
        // of half-collapsed.
        sheetView.measure(0, 0);
        behavior.setPeekHeight(sheetView.getMeasuredHeight());
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) parent.getLayoutParams();
        // The gravity change goes on the sheet's container, which BottomSheetDialog wraps around
        // the inflated view inside its CoordinatorLayout.
        params.gravity = Gravity.TOP | Gravity.CENTER;
        parent.setLayoutParams(params);
        dialog.show();
        // The container is looked up through the dialog window after show(), and its background is
        // cleared so only the inflated layout's own background is visible.
        View bottomSheet = dialog.getWindow().findViewById(R.id.design_bottom_sheet);
        bottomSheet.setBackgroundResource(android.R.color.transparent);

        LinearLayout thumbLayout = (LinearLayout) sheetView.findViewById(R.id.share_thumb_layout);
        // The thumbnail row in the shared layout is not used on this page, so it is hidden.
        thumbLayout.setVisibility(View.GONE);

        LinearLayout wxSessionLayout = (LinearLayout) sheetView.findViewById(R.id.share_wx_session_layout);
        wxSessionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

                Platform.ShareParams sp = new Platform.ShareParams();
                sp.setShareType(Platform.SHARE_WEBPAGE);
                sp.setTitle("注册就送200现金，注册后下载APP即可领取！");
                sp.setText("");
                sp.setImageData(bitmap);
                sp.setUrl(preferences.getShareUrl() + "?invite=" + app.getMemberInfo().getInviteCode());

                // Registering the listener on the platform object before share() makes the
                // complete, error and cancel callbacks of this share arrive here.
                Platform weChatSession = ShareSDK.getPlatform(Wechat.NAME);
                weChatSession.setPlatformActionListener(new PlatformActionListener() {
                    @Override
                    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                        AppUtils.showToast(activity, "");
                    }

                    @Override
                    public void onError(Platform platform, int i, Throwable throwable) {

                    }

                    @Override
                    public void onCancel(Platform platform, int i) {
                        AppUtils.showToast(activity, "");
                    }
                });
                weChatSession.share(sp);
            }
        });

        // Same share parameters as above, sent to the WechatMoments platform.
        LinearLayout wxTimeLineLayout = (LinearLayout) sheetView.findViewById(R.id.share_wx_timeline_layout);
        wxTimeLineLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

                Platform.ShareParams sp = new Platform.ShareParams();
                sp.setShareType(Platform.SHARE_WEBPAGE);
                sp.setTitle("注册就送200现金，注册后下载APP即可领取！");
                sp.setText("");
                sp.setImageData(bitmap);
                sp.setUrl(preferences.getShareUrl() + "?invite=" + app.getMemberInfo().getInviteCode());

                Platform weChatTimeline = ShareSDK.getPlatform(WechatMoments.NAME);
                weChatTimeline.setPlatformActionListener(new PlatformActionListener() {
                    @Override
                    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                        AppUtils.showToast(activity, "");
                    }

                    @Override
                    public void onError(Platform platform, int i, Throwable throwable) {

                    }

                    @Override
                    public void onCancel(Platform platform, int i) {
                        AppUtils.showToast(activity, "");
                    }
                });
                weChatTimeline.share(sp);
            }
        });

        // Same share parameters, sent to the QZone platform.
        LinearLayout qZoneLayout = (LinearLayout) sheetView.findViewById(R.id.share_qzone_layout);
        qZoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

                Platform.ShareParams sp = new Platform.ShareParams();
                sp.setShareType(Platform.SHARE_WEBPAGE);
                sp.setTitle("注册就送200现金，注册后下载APP即可领取！");
                sp.setText("");
                sp.setImageData(bitmap);
                sp.setUrl(preferences.getShareUrl() + "?invite=" + app.getMemberInfo().getInviteCode());

                Platform qZone = ShareSDK.getPlatform(QZone.NAME);
                qZone.setPlatformActionListener(new PlatformActionListener() {
                    @Override
                    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                        AppUtils.showToast(activity, "");
                    }

                    @Override
                    public void onError(Platform platform, int i, Throwable throwable) {

                    }

                    @Override
                    public void onCancel(Platform platform, int i) {
                        AppUtils.showToast(activity, "");
                    }
                });
                qZone.share(sp);
            }
        });

        // Same share parameters, sent to the QQ platform.
        LinearLayout qFriendLayout = (LinearLayout) sheetView.findViewById(R.id.share_qfriend_layout);
        qFriendLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

                Platform.ShareParams sp = new Platform.ShareParams();
                sp.setShareType(Platform.SHARE_WEBPAGE);
                sp.setTitle("注册就送200现金，注册后下载APP即可领取！");
                sp.setText("");
                sp.setImageData(bitmap);
                sp.setUrl(preferences.getShareUrl() + "?invite=" + app.getMemberInfo().getInviteCode());

                Platform qq = ShareSDK.getPlatform(QQ.NAME);
                qq.setPlatformActionListener(new PlatformActionListener() {
                    @Override
                    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                        AppUtils.showToast(activity, "");
                    }

                    @Override
                    public void onError(Platform platform, int i, Throwable throwable) {

                    }

                    @Override
                    public void onCancel(Platform platform, int i) {
                        AppUtils.showToast(activity, "");
                    }
                });
                qq.share(sp);
            }
        });

        // Same share parameters, sent to the SinaWeibo platform.
        LinearLayout weiboLayout = (LinearLayout) sheetView.findViewById(R.id.share_weibo_layout);
        weiboLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

                Platform.ShareParams sp = new Platform.ShareParams();
                sp.setShareType(Platform.SHARE_WEBPAGE);
                sp.setTitle("注册就送200现金，注册后下载APP即可领取！");
                sp.setText("");
                sp.setImageData(bitmap);
                sp.setUrl(preferences.getShareUrl() + "?invite=" + app.getMemberInfo().getInviteCode());

                Platform sina = ShareSDK.getPlatform(SinaWeibo.NAME);
                sina.setPlatformActionListener(new PlatformActionListener() {
                    @Override
                    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                        AppUtils.showToast(activity, "");
                    }

                    @Override
                    public void onError(Platform platform, int i, Throwable throwable) {

                    }

                    @Override
                    public void onCancel(Platform platform, int i) {
                        AppUtils.showToast(activity, "");
                    }
                });
                sina.share(sp);
            }
        });

        // Closes the sheet without sharing. Because setCancelable(true) was set, back and outside
        // taps also close it.
        TextView cancelButton = (TextView) sheetView.findViewById(R.id.share_cancel_textview);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Offers two image sources through BottomSheetHelper. The first captures with the camera into
     * the public Pictures directory under request 10002. The second picks from the gallery under
     * request 10001. onActivityResult passes both results to cropImage.
     */
    private void showAvatarPicker() {
        BottomSheetHelper bottomSheetHelper = new BottomSheetHelper();
        bottomSheetHelper.setListener(new BottomSheetListener() {
            @Override
            public void onFirstClick() {
                // The camera is launched only when external storage is mounted, because the
                // capture is written to a file there; otherwise a toast is shown.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    File storagePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    if (!storagePath.exists())
                        storagePath.mkdirs();
                    // The fixed name means every capture overwrites the previous one. That is
                    // harmless because the crop always writes to a new randomly named file.
                    avatarFile = new File(storagePath, "avatar.jpg");
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(avatarFile));
                    startActivityForResult(intent, 10002);
                } else
                    AppUtils.showToast(activity, "");
            }

            @Override
            public void onSecondClick() {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, 10001);
            }

            @Override
            public void onCancelClick() {
            }
        });
        bottomSheetHelper.showBottomSheet(activity, "", "", "");
    }

    /**
     * Next-to-last step of the avatar chain. It asks the server for an upload token bound to
     * avatarFileName, uploads avatarFile under that key, and passes the stored key to
     * updateAvatar. The progress dialog shown here is dismissed on a non-zero errno, on upload
     * completion and on HTTP failure.
     */
    private void uploadAvatarFile() {
        ProgressDialog2.show(activity).show();
        SignedParams params = new SignedParams();
        params.addParam(avatarFileName, "key", 0);
        params.addParam("avatar", "type", 10000);

        AsyncHttpClient httpClient = new AsyncHttpClient();
        if (app.getMemberInfo().getAuth().length() > 0)
            httpClient.addHeader("Authorization", app.getMemberInfo().getAuth());
        else if (preferences.getAuth().length() > 0)
            httpClient.addHeader("Authorization", preferences.getAuth());
        httpClient.get("https://www.app-server.example/v3/common/token", params.getParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                AppUtils.logUrl(response.toString());
                int errno = response.optInt("errno");
                // A non-zero errno ends the chain here and shows the server's errmsg; nothing is
                // uploaded.
                if (errno != 0) {
                    ProgressDialog2.dismissProgress();
                    String errmsg = response.optString("errmsg");
                    AppUtils.showToast(activity, errmsg);
                } else {
                    try {
                        JSONObject result = new JSONObject(response.optString("result"));
                        String uploadToken = result.getString("uptoken");
                        String[] hosts = {"", ""};
                        ServiceAddress up = new ServiceAddress("https://upload.example", hosts);
                        ServiceAddress bak = new ServiceAddress("https://upload.example", hosts);
                        // The zone used for the upload is built from these ServiceAddress entries,
                        // with the same address as both primary and backup.
                        Zone zone = new Zone(up, bak);
                        Configuration config = new Configuration.Builder().zone(zone).build();
                        UploadManager uploadManager = new UploadManager(config);
                        // The final null leaves the upload options at the library defaults. The
                        // handler receives the key the file was stored under.
                        uploadManager.put(avatarFile, avatarFileName, uploadToken, new UpCompletionHandler() {
                            @Override
                            public void complete(String key, ResponseInfo info, JSONObject response) {
                                // Only a successful upload moves on to updateAvatar, which opens
                                // its own progress dialog. That is why this one is dismissed
                                // first.
                                if (info.isOK()) {
                                    ProgressDialog2.dismissProgress();
                                    updateAvatar(key);
                                } else {
                                    ProgressDialog2.dismissProgress();
                                    AppUtils.showToast(activity, info.error);
                                }
                            }
                        }, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                ProgressDialog2.dismissProgress();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * Refresh entry point, run whenever the page becomes visible. It clears the messages and
     * unread count first, because loadAnnouncements only appends. A member id of zero or less just
     * gets a repaint; otherwise the member record is refetched by uuid.
     */
    private void loadUserInfo() {
        unreadCount = 0;
        messages.clear();
        if (app.getMemberInfo().getId() > 0) {
            SignedParams params = new SignedParams();
            params.addParam(app.getMemberInfo().getUuid(), "uuid", 10000);
            AsyncHttpClient httpClient = new AsyncHttpClient();
            if (app.getMemberInfo().getAuth().length() > 0)
                httpClient.addHeader("Authorization", app.getMemberInfo().getAuth());
            else if (preferences.getAuth().length() > 0)
                httpClient.addHeader("Authorization", preferences.getAuth());
            httpClient.get("https://www.app-server.example/v3/member/info", params.getParams(), new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    AppUtils.logUrl(response.toString());
                    int errno = response.optInt("errno");
                    if (errno == 0) {
                        try {
                            JSONObject result = new JSONObject(response.optString("result"));
                            JSONObject data = new JSONObject(result.getString("data"));
                            // Saves the returned record before parsing it, so the stored user is
                            // replaced even if UserInfo parsing later throws.
                            preferences.setUser(result.getString("data"));
                            UserInfo userInfo = new UserInfo();
                            userInfo.parseJson(data);
                            app.setMemberInfo(userInfo);
                            // If a non-empty alias is stored locally and differs from the member's
                            // alias, syncAlias takes over. It then loads announcements and
                            // repaints itself, so this handler returns early to avoid doing both
                            // twice.
                            if (!preferences.getAlias().equals(app.getMemberInfo().getAlias()) && preferences.getAlias().length() > 0) {
                                syncAlias();
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Any non-zero errno signs the user out locally: the stored user is
                        // cleared and a blank UserInfo is set, so refreshView shows the signed-out
                        // state.
                        preferences.setUser("");
                        app.setMemberInfo(new UserInfo());
                    }
                    // Announcements are loaded only while a member is signed in; after a sign-out
                    // above, only the repaint happens.
                    if (app.getMemberInfo().getId() > 0)
                        loadAnnouncements();
                    refreshView();
                }

                // A JSON failure also clears the stored and in-memory member, so a failed refresh
                // leaves the page signed out.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    preferences.setUser("");
                    app.setMemberInfo(new UserInfo());
                    refreshView();
                }
            });
        } else
            refreshView();
    }

    /**
     * Pushes the locally stored alias to the member edit endpoint. Whatever the outcome, it
     * continues the loadUserInfo chain with loadAnnouncements and refreshView.
     */
    private void syncAlias() {
        SignedParams params = new SignedParams();
        params.addParam(preferences.getAlias(), "alias", 10000);
        String editUrl = "" + app.getMemberInfo().getUuid() + "/edit";

        AsyncHttpClient httpClient = new AsyncHttpClient();
        if (app.getMemberInfo().getAuth().length() > 0)
            httpClient.addHeader("Authorization", app.getMemberInfo().getAuth());
        else if (preferences.getAuth().length() > 0)
            httpClient.addHeader("Authorization", preferences.getAuth());
        httpClient.put(editUrl, params.getParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                AppUtils.logUrl(response.toString());
                int errno = response.optInt("errno");
                if (errno == 0) {
                    try {
                        JSONObject result = new JSONObject(response.optString("result"));
                        JSONObject data = new JSONObject(result.getString("data"));
                        // As in updateAvatar, the current auth token is carried into the saved
                        // record so the next request sends the same Authorization value.
                        data.put("auth", app.getMemberInfo().getAuth());
                        preferences.setUser(data.toString());
                        UserInfo memberInfo = new UserInfo();
                        memberInfo.parseJson(data);
                        app.setMemberInfo(memberInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Runs for every errno, so announcements and the repaint still happen when the
                // alias edit is rejected.
                loadAnnouncements();
                refreshView();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                loadAnnouncements();
                refreshView();
            }
        });
    }

    /**
     * Fetches the member's announcements in one request (page 1, page_size 999), appends them to
     * messages and adds to unreadCount. Callers must clear both first, as loadUserInfo does;
     * otherwise a second call would double the list and the count.
     */
    private void loadAnnouncements() {
        SignedParams params = new SignedParams();
        params.addParam(app.getMemberInfo().getUuid(), "uuid", 0);
        params.addParam("1", "page", 0);
        params.addParam("999", "page_size", 10000);

        AsyncHttpClient httpClient = new AsyncHttpClient();
        if (app.getMemberInfo().getAuth().length() > 0)
            httpClient.addHeader("Authorization", app.getMemberInfo().getAuth());
        else if (preferences.getAuth().length() > 0)
            httpClient.addHeader("Authorization", preferences.getAuth());
        httpClient.get("https://www.app-server.example/v3/announce/lists", params.getParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                AppUtils.logUrl(response.toString());
                int errno = response.optInt("errno");
                if (errno == 0) {
                    try {
                        JSONObject result = new JSONObject(response.optString("result"));
                        JSONArray dataArray = new JSONArray(result.getString("data"));
                        for (int i = 0; i < dataArray.length(); i++) {
                            // Each array element is read back as a string and parsed into its own
                            // JSONObject before MessageInfo parses it.
                            JSONObject data = new JSONObject(dataArray.getString(i));
                            MessageInfo message = new MessageInfo();
                            message.parseJson(data);
                            messages.add(message);
                            if (message.getIsRead() == 1)
                                unreadCount += 1;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Repaints for every successful HTTP response, including a non-zero errno that
                // added nothing.
                refreshView();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                refreshView();
            }
        });
    }

    // Event Handlers
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }
        // Must come before bindViews, which passes activity to Preferences and to every later
        // intent and dialog.
        activity = getActivity();
        bindViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled; a cancelled camera, gallery, crop or login leaves
        // everything unchanged.
        if (resultCode == Activity.RESULT_OK) {
            // Gallery pick: the returned content URI goes straight to the crop.
            if (requestCode == 10001) {
                cropImage(data.getData(), 200, 200);
            } else if (requestCode == 10002) {
                // Camera capture: the URI is read from avatarFile (avatar.jpg) here, before
                // cropImage reassigns avatarFile to the crop output file.
                cropImage(Uri.fromFile(avatarFile), 200, 200);
            } else if (requestCode == 10003) {
                // Crop done: shows the local file at once, then starts the token request and the
                // upload.
                avatarImage.setImageURI(Uri.fromFile(avatarFile));
                uploadAvatarFile();
            } else {
                // Any other code is a login returning from onClick. Codes 1 to 9 match the rows
                // there, so after repainting with the now signed-in member, the action first
                // tapped is carried out. Codes outside 1 to 9 only repaint.
                refreshView();
                switch (requestCode) {
                    case 1:
                        startActivity(new Intent(activity, MyInfoActivity.class));
                        break;
                    case 2:
                        showAvatarPicker();
                        break;
                    case 3:
                        showShareDialog();
                        break;
                    case 4:
                        startActivity(new Intent(activity, ProfitActivity.class));
                        break;
                    case 5:
                        startActivity(new Intent(activity, ShowListActivity.class));
                        break;
                    case 6:
                        startActivity(new Intent(activity, AdActivity.class));
                        break;
                    case 7:
                        startActivity(new Intent(activity, BankActivity.class));
                        break;
                    case 8:
                        startActivity(new Intent(activity, InviteActivity.class));
                        break;
                    case 9:
                        startActivity(new Intent(activity, MessageActivity.class));
                        break;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Every row except service and settings needs a member id. With an id of 0, they start
        // LoginActivity with a row-specific request code that onActivityResult replays after a
        // successful login.
        switch (v.getId()) {
            case R.id.my_info_button:
                if (app.getMemberInfo().getId() == 0) {
                    Intent intent = new Intent(activity, LoginActivity.class);
                    startActivityForResult(intent, 1);
                } else {
                    startActivity(new Intent(activity, MyInfoActivity.class));
                }
                break;
            case R.id.my_avatar_imageview:
                if (app.getMemberInfo().getId() == 0) {
                    Intent intent = new Intent(activity, LoginActivity.class);
                    startActivityForResult(intent, 2);
                } else {
                    showAvatarPicker();
                }
                break;
            case R.id.my_invite_button:
                if (app.getMemberInfo().getId() == 0) {
                    Intent intent = new Intent(activity, LoginActivity.class);
                    startActivityForResult(intent, 3);
                } else {
                    showShareDialog();
                }
                break;
            case R.id.my_profit_button:
                if (app.getMemberInfo().getId() == 0) {
                    Intent intent = new Intent(activity, LoginActivity.class);
                    startActivityForResult(intent, 4);
                } else {
                    startActivity(new Intent(activity, ProfitActivity.class));
                }
                break;
            case R.id.my_show_button:
                if (app.getMemberInfo().getId() == 0) {
                    Intent intent = new Intent(activity, LoginActivity.class);
                    startActivityForResult(intent, 5);
                } else {
                    startActivity(new Intent(activity, ShowListActivity.class));
                }
                break;
            case R.id.my_ad_button:
                if (app.getMemberInfo().getId() == 0) {
                    Intent intent = new Intent(activity, LoginActivity.class);
                    startActivityForResult(intent, 6);
                } else {
                    startActivity(new Intent(activity, AdActivity.class));
                }
                break;
            case R.id.my_bank_button:
                if (app.getMemberInfo().getId() == 0) {
                    Intent intent = new Intent(activity, LoginActivity.class);
                    startActivityForResult(intent, 7);
                } else {
                    startActivity(new Intent(activity, BankActivity.class));
                }
                break;
            case R.id.my_friend_button:
                if (app.getMemberInfo().getId() == 0) {
                    Intent intent = new Intent(activity, LoginActivity.class);
                    startActivityForResult(intent, 8);
                } else {
                    startActivity(new Intent(activity, InviteActivity.class));
                }
                break;
            case R.id.my_message_button:
                if (app.getMemberInfo().getId() == 0) {
                    Intent intent = new Intent(activity, LoginActivity.class);
                    startActivityForResult(intent, 9);
                } else {
                    startActivity(new Intent(activity, MessageActivity.class));
                }
                break;
            case R.id.my_service_button:
                // Asks for confirmation, then opens a custom-scheme URI. If no installed app
                // handles it, startActivity throws ActivityNotFoundException, which is caught and
                // followed by a toast.
                AlertDialogHelper alertDialogHelper = new AlertDialogHelper();
                alertDialogHelper.setListener(new AlertDialogListener() {
                    @Override
                    public void onConfirm() {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=100000001&version=1&src_type=web")));
                        } catch (Exception e) {
                            e.printStackTrace();
                            AppUtils.showToast(activity, "");
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                });
                alertDialogHelper.showAlert(activity, "", "是否打开QQ联系客服", "", "");
                break;
            case R.id.my_set_button:
                // Settings opens without checking for a signed-in member.
                startActivity(new Intent(activity, SetActivity.class));
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates only on the first call and reuses the view afterwards. It must be removed from
        // its previous parent first, because Android throws when a view that already has a parent
        // is added to the new container.
        if (rootView == null)
            rootView = inflater.inflate(R.layout.fragment_my, container, false);
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null)
            parent.removeView(rootView);
        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Fragments switched with show/hide get no onResume when shown again, so the member
        // refresh runs here when the page becomes visible.
        if (!hidden)
            loadUserInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the analytics page timing that onResume starts, keeping MobclickAgent start and end
        // calls in pairs.
        MobclickAgent.onPageEnd("");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips the refresh while hidden; onHiddenChanged runs it when the page is shown.
        if (!isHidden())
            loadUserInfo();
        MobclickAgent.onPageStart("");
    }
}
