/*
 * Lets the signed-in member view and edit their profile. refreshView fills the avatar, nickname,
 * sex, birthday, alipay and mobile rows from the application's member info on every resume, and
 * row taps either open another edit screen or act here. Sex and avatar are changed here, and both
 * end in a signed PUT to the member edit endpoint. The user data that comes back replaces the copy
 * in Preferences and in the application, and the rows are redrawn. The avatar goes through a chain
 * of activity results: camera (10002) or gallery (10001), then a square crop (10003) into a
 * randomly named JPEG, then an upload-token request, a file upload, and finally saveAvatarUrl with
 * the stored key.
 */
package com.bellerio.fangsgou.Activity.My;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.bellerio.fangsgou.Application.FangsgouApplication;
import com.bellerio.fangsgou.Common.HR.BottomSheetHelper;
import com.bellerio.fangsgou.Common.HR.BottomSheetListener;
import com.bellerio.fangsgou.Common.HR.ProgressDialog2;
import com.bellerio.fangsgou.Common.request.SignedParams;
import com.bellerio.fangsgou.Common.util.AppUtils;
import com.bellerio.fangsgou.Common.util.Preferences;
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

import org.json.JSONObject;

public class MyInfoActivity extends Activity implements View.OnClickListener {
    private Activity activity;
    private FangsgouApplication app;
    private Preferences prefs;
    private ImageView avatarImageView;

    private LinearLayout avatarButton;
    private LinearLayout nicknameButton;
    private LinearLayout sexButton;
    private LinearLayout birthdayButton;
    private LinearLayout alipayButton;
    private LinearLayout mobileButton;
    private LinearLayout oauthButton;
    private TextView nicknameTextView;
    private TextView sexTextView;
    private TextView birthdayTextView;
    private TextView alipayTextView;
    private TextView mobileTextView;
    private TextView oauthTextView;

    /**
     * The file the current avatar step writes to or reads from: first avatar.jpg for the camera,
     * then the crop output that gets displayed and uploaded. It is saved and restored with the
     * instance state because the chain spans several other activities.
     */
    private File avatarFile;
    /**
     * A random ".jpg" name given to the crop output. It is sent as the token request's key
     * parameter and used again as the upload key, so the token and the stored object refer to the
     * same name.
     */
    private String pendingFileName;

    /**
     * Must run after setContentView and after activity is set, because Preferences.getInstance
     * receives activity. All seven rows share this activity as click listener and are told apart
     * in onClick by view id.
     */
    private void initViews() {
        prefs = Preferences.getInstance(activity);
        app = FangsgouApplication.getInstance();


        avatarImageView = (ImageView) findViewById(R.id.my_info_avatar_imageview);
        avatarButton = (LinearLayout) findViewById(R.id.my_info_avatar_button);
        nicknameButton = (LinearLayout) findViewById(R.id.my_info_nickname_button);
        nicknameTextView = (TextView) findViewById(R.id.my_info_nickname_textview);
        sexButton = (LinearLayout) findViewById(R.id.my_info_sex_button);
        sexTextView = (TextView) findViewById(R.id.my_info_sex_textview);


        birthdayButton = (LinearLayout) findViewById(R.id.my_info_birthday_button);
        birthdayTextView = (TextView) findViewById(R.id.my_info_birthday_textview);
        alipayButton = (LinearLayout) findViewById(R.id.my_info_alipay_button);
        alipayTextView = (TextView) findViewById(R.id.my_info_alipay_textview);
        mobileButton = (LinearLayout) findViewById(R.id.my_info_mobile_button);
        mobileTextView = (TextView) findViewById(R.id.my_info_mobile_textview);
        oauthButton = (LinearLayout) findViewById(R.id.my_info_oauth_button);
        oauthTextView = (TextView) findViewById(R.id.my_info_oauth_textview);

        avatarButton.setOnClickListener(this);
        nicknameButton.setOnClickListener(this);
        sexButton.setOnClickListener(this);
        birthdayButton.setOnClickListener(this);
        alipayButton.setOnClickListener(this);
        mobileButton.setOnClickListener(this);
        oauthButton.setOnClickListener(this);
    }

    /**
     * Sends the chosen sex code as a signed PUT. On errno 0 the returned user becomes the stored
     * and in-memory member, and the rows are redrawn. On another errno, or on a failure, only the
     * progress dialog closes, so the row keeps its old value.
     */
    private void updateSex(int sex) {
        ProgressDialog2.show(activity).show();
        SignedParams params = new SignedParams();
        params.addParam(sex + "", "sex", 10000);
        String url = "https://www.shop.example/v3/member/" + app.getMemberInfo().getUuid() + "/edit";
        AsyncHttpClient client = new AsyncHttpClient();
        // Prefers the in-memory member's token and falls back to the one in Preferences; with
        // neither, the request goes out with no Authorization header.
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
                // Non-JSON error bodies are routed to the JSON overload so the progress dialog is
                // closed on both failure paths.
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
                        // result arrives as a string holding JSON, so it and its data field are
                        // each parsed again; a missing or malformed field throws and is only
                        // logged.
                        JSONObject result = new JSONObject(response.optString("result"));
                        JSONObject data = new JSONObject(result.getString("data"));
                        // Writes the current auth token into the returned data, replacing any auth
                        // key there, so both the saved user and the new UserInfo keep the token
                        // later requests use.
                        data.put("auth", app.getMemberInfo().getAuth());
                        prefs.setUser(data.toString());
                        UserInfo member = new UserInfo();
                        member.parseJson(data);
                        app.setMemberInfo(member);
                        refreshView();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Starts the system crop activity for a 1:1 image of outputX by outputY pixels
     * (onActivityResult passes 200 and 200), with request code 10003. It first picks a new random
     * name and points avatarFile at it in the public Pictures folder; the crop writes there. For a
     * camera shot, dataUri was built from the old avatarFile before this reassignment, so the
     * source and output files differ.
     */
    private void cropAvatar(Uri dataUri, int outputX,
                            int outputY) {
        File avatarDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!avatarDir.exists()) {
            avatarDir.mkdirs();
        }
        pendingFileName = AppUtils.randomString() + ".jpg";
        avatarFile = new File(avatarDir, pendingFileName);

        Intent intent = new Intent("com.android.camera.action.CROP");

        intent.setDataAndType(dataUri, "image/*");
        intent.putExtra("copy", "true");
        intent.putExtra("aspectX", 1);// 裁剪框比例
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outputX);// 输出图片大小
        intent.putExtra("outputY", outputY);
        // return-data asks for the bitmap in the result as well, but the result handler reads only
        // the output file.
        intent.putExtra("return-data", true);


        intent.putExtra("output", Uri.fromFile(avatarFile));
        intent.putExtra("outputFormat", "JPEG");
        startActivityForResult(intent, 10003);
    }

    /**
     * Saves the uploaded object's key as the member's avatar, using the same signed PUT and
     * response handling as updateSex. It is called only from the upload completion in
     * uploadAvatar. The avatar URL the server returns then reaches the image view through
     * refreshView.
     */
    private void saveAvatarUrl(String key) {
        ProgressDialog2.show(activity).show();
        SignedParams params = new SignedParams();
        params.addParam(key, "avatar", 10000);
        String url = "https://www.shop.example/v3/member/" + app.getMemberInfo().getUuid() + "/edit";
        AsyncHttpClient client = new AsyncHttpClient();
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
                        data.put("auth", app.getMemberInfo().getAuth());
                        prefs.setUser(data.toString());
                        UserInfo member = new UserInfo();
                        member.parseJson(data);
                        app.setMemberInfo(member);
                        refreshView();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Redraws every row from app.getMemberInfo(). It runs on each onResume, so changes saved by
     * the edit screens that onClick opens show when they return; it also runs after each
     * successful edit made here.
     */
    private void refreshView() { //刷新视图
        int placeAvatar = R.drawable.avatar_female;
        int sex = app.getMemberInfo().getSex();
        String sexStr = "";
        // Sex 1 selects the male placeholder; any other value, including 0 and 2, keeps the female
        // one.
        if (sex == 1) {
            placeAvatar = R.drawable.avatar_male;
            sexStr = "";
        }

        // 加载图片
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        // The placeholder stands in while loading, for an empty avatar URL and on failure, so the
        // avatar never shows as blank.
        builder.showImageOnLoading(placeAvatar);
        builder.showImageForEmptyUri(placeAvatar);
        builder.showImageOnFail(placeAvatar);
        builder.resetViewBeforeLoading(true);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.considerExifParams(true);
        builder.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        builder.delayBeforeLoading(0);
        builder.resetViewBeforeLoading(true);
        builder.displayer(new FadeInBitmapDisplayer(0));

        // A load starts when the view has no URI recorded. Otherwise it starts only when the
        // recorded key does not contain the current avatar URL. The image loader's key is the URL
        // with a size suffix, such as "U_200x200" for URL "U", which is why a containment test is
        // used: it keeps repeated resumes from restarting the same image.
        if (ImageLoader.getInstance().getLoadingUriForView(avatarImageView) == null) {
            ImageLoader.getInstance().displayImage(app.getMemberInfo().getAvatar(), avatarImageView, builder.build());
        } else {
            String loadingUrl = ImageLoader.getInstance().getLoadingUriForView(avatarImageView);
            if (loadingUrl.indexOf(app.getMemberInfo().getAvatar()) == -1) {
                ImageLoader.getInstance().displayImage(app.getMemberInfo().getAvatar(), avatarImageView, builder.build());
            }
        }


        nicknameTextView.setText(app.getMemberInfo().getNickname());

        sexTextView.setText(sexStr);

        // For example, birth "1990-05-01" shows as that date, a space, then whatever
        // AppUtils.zodiacOf returns for it.
        birthdayTextView.setText(app.getMemberInfo().getBirth() + " " + AppUtils.zodiacOf(app.getMemberInfo().getBirth()));

        // An empty alipay value, or the string "0", counts as unbound: the row shows the bind
        // prompt in colorQuanRight instead of the account in gray.
        if (app.getMemberInfo().getAlipay().length() > 0 && !app.getMemberInfo().getAlipay().equals("0")) {
            alipayTextView.setText(app.getMemberInfo().getAlipay());
            alipayTextView.setTextColor(ContextCompat.getColor(activity, R.color.colorGray));
        } else {
            alipayTextView.setText(getResources().getText(R.string.my_info_alipay_bind));
            alipayTextView.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
        }

        // The mobile row follows the same rule, and the oauth row is offered only once a mobile
        // number is bound.
        if (app.getMemberInfo().getMobile().length() > 0 && !app.getMemberInfo().getMobile().equals("0")) {
            mobileTextView.setText(app.getMemberInfo().getMobile());
            mobileTextView.setTextColor(ContextCompat.getColor(activity, R.color.colorGray));

            oauthButton.setVisibility(View.VISIBLE);
        } else {
            mobileTextView.setText(getResources().getText(R.string.my_info_mobile_bind));
            mobileTextView.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
            oauthButton.setVisibility(View.GONE);
        }
    }

    /**
     * Offers a camera option and a gallery option in a bottom sheet. Each starts an activity whose
     * result onActivityResult routes by request code; cancelling does nothing.
     */
    private void showAvatarPicker() {
        BottomSheetHelper bottomSheetHelper = new BottomSheetHelper();
        bottomSheetHelper.setListener(new BottomSheetListener() {
            @Override
            public void onFirstClick() {
                // The camera writes straight to external storage, so it is started only when
                // storage is mounted; otherwise a toast is shown.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    File avatarDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    if (!avatarDir.exists()) {
                        avatarDir.mkdirs();
                    }

                    // A fixed name, so each shot overwrites the last one; the crop step then
                    // writes to a separate randomly named file.
                    avatarFile = new File(avatarDir, "avatar.jpg");
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(avatarFile));
                    startActivityForResult(cameraIntent, 10002);
                } else {
                    AppUtils.showToast(activity, "");
                }
            }

            @Override
            public void onSecondClick() {
                Intent pickIntent = new Intent(Intent.ACTION_PICK);
                pickIntent.setType("image/*");
                startActivityForResult(pickIntent, 10001);
            }

            @Override
            public void onCancelClick() {

            }
        });
        bottomSheetHelper.showBottomSheet(this.activity, "", "", "");
    }

    /**
     * Uploads the cropped avatarFile in two steps. First a signed GET asks for an upload token for
     * pendingFileName; then UploadManager.put sends the file under that same key. The progress
     * dialog stays up across both steps and is closed in the failure handlers, on a non-zero errno
     * (with the server's errmsg as a toast), or in the upload completion. A successful upload
     * passes its key to saveAvatarUrl.
     */
    private void uploadAvatar() {
        ProgressDialog2.show(activity).show();
        SignedParams params = new SignedParams();
        params.addParam(pendingFileName, "key", 0);
        params.addParam("avatar", "type", 10000);
        AsyncHttpClient client = new AsyncHttpClient();
        if (app.getMemberInfo().getAuth().length() > 0) {
            client.addHeader("Authorization", app.getMemberInfo().getAuth());
        } else if (prefs.getAuth().length() > 0) {
            client.addHeader("Authorization", prefs.getAuth());
        }
        client.get("https://www.shop.example/v3/common/token", params.getParams(), new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                super.onFailure(statusCode, headers, throwable, response);
                ProgressDialog2.dismissProgress();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                AppUtils.logUrl(response.toString());
                int errno = response.optInt("errno");
                if (errno == 0) {
                    try {
                        JSONObject result = new JSONObject(response.optString("result"));
                        String token = result.getString("uptoken");

                        // Builds a new UploadManager for each call, whose Configuration sets the
                        // zone to the upload address below instead of the SDK's default.
                        String[] upHosts = {"", ""};
                        ServiceAddress upAddress1 = new ServiceAddress("https://upload.example", upHosts);
                        ServiceAddress upAddress2 = new ServiceAddress("https://upload.example", upHosts);
                        Zone zone = new Zone(upAddress1, upAddress2);
                        Configuration config = new Configuration.Builder()
                                .zone(zone)
                                .build();

                        UploadManager uploadManager = new UploadManager(config);
                        uploadManager.put(avatarFile, pendingFileName, token,
                                new UpCompletionHandler() {
                                    @Override
                                    public void complete(String key,
                                                         ResponseInfo info,
                                                         JSONObject response) {
                                        // Success is judged by info.isOK(). On failure the SDK's
                                        // error text is toasted and the view keeps the local crop
                                        // that onActivityResult showed.
                                        if (info.isOK()) {
                                            ProgressDialog2.dismissProgress();
                                            saveAvatarUrl(key);
                                        } else {
                                            ProgressDialog2.dismissProgress();
                                            AppUtils.showToast(activity, info.error);
                                        }
                                    }
                                }, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    ProgressDialog2.dismissProgress();
                    String errmsg = response.optString("errmsg");
                    AppUtils.showToast(activity, errmsg);
                }
            }
        });
    }

    public void backOnClick(View v) {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 10001) {
                // A gallery result carries the picked image's Uri in the returned intent.
                cropAvatar(data.getData(), 200, 200);
            } else if (requestCode == 10002) {
                // With EXTRA_OUTPUT set the camera returns no Uri, so the file it was told to
                // write is cropped instead.
                cropAvatar(Uri.fromFile(avatarFile), 200, 200);
            } else if (requestCode == 10003) {
                // Shows the local crop at once; the server's avatar URL replaces it only after
                // saveAvatarUrl succeeds.
                avatarImageView.setImageURI(Uri.fromFile(avatarFile));
                uploadAvatar();
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.my_info_avatar_button:
                showAvatarPicker();
                break;
            case R.id.my_info_nickname_button:
                startActivity(new Intent(activity, NickNameActivity.class));
                break;
            case R.id.my_info_sex_button:
                BottomSheetHelper bottomSheetHelper = new BottomSheetHelper();
                bottomSheetHelper.setListener(new BottomSheetListener() {
                    @Override
                    public void onFirstClick() {
                        // The first sheet option sends 2 and the second sends 1; refreshView maps
                        // 1 to the male placeholder.
                        updateSex(2);
                    }

                    @Override
                    public void onSecondClick() {
                        updateSex(1);
                    }

                    @Override
                    public void onCancelClick() {

                    }
                });
                bottomSheetHelper.showBottomSheet(this.activity, "", "", "");
                break;
            case R.id.my_info_birthday_button:
                startActivity(new Intent(activity, BirthdayActivity.class));
                break;
            case R.id.my_info_alipay_button:
                startActivity(new Intent(activity, AlipayActivity.class));
                break;
            case R.id.my_info_mobile_button:
                startActivity(new Intent(activity, MobileActivity.class));
                break;
            case R.id.my_info_oauth_button:
                startActivity(new Intent(activity, OauthActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_info);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }
        // activity must be set before initViews, which passes it to Preferences.getInstance.
        activity = this;
        initViews();
        // The files the camera and crop screens write, kept when this screen is recreated meanwhile.
        if (savedInstanceState != null) {
            avatarFile = (File) savedInstanceState.getSerializable("avatarFile");
            pendingFileName = savedInstanceState.getString("pendingFileName");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("avatarFile", avatarFile);
        outState.putString("pendingFileName", pendingFileName);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(activity);
        // This page name must match the one passed to onPageStart in onResume so the analytics
        // agent pairs the page's start and end.
        MobclickAgent.onPageEnd("\u4e2a\u4eba\u8be6\u60c5\u754c\u9762");
    }

    @Override
    public void onResume() {
        super.onResume();

        // refreshView runs on every resume, including the first one after onCreate, so the rows
        // are first filled here rather than in initViews.
        refreshView();

        MobclickAgent.onResume(activity);
        MobclickAgent.onPageStart("\u4e2a\u4eba\u8be6\u60c5\u754c\u9762");
    }
}
