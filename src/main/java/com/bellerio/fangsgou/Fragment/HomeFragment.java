/*
 * Shows the home screen and sends a device-info request when it starts. onCreateView inflates the
 * layout once and reuses it. onActivityCreated caches the activity, then initViews wires every
 * button to onClick and calls requestSystemInfo. That request packs id, IMEI and screen size into
 * one encrypted "secret" parameter, and a successful reply is stored in Preferences as startup,
 * link, auth and contact settings. Buttons for member features open LoginActivity for a result
 * first, and onActivityResult opens the chosen screen when login returns RESULT_OK.
 */
package com.bellerio.fangsgou.Fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.bellerio.fangsgou.Activity.Ad.AdActivity;
import com.bellerio.fangsgou.Activity.Ad.SignActivity;
import com.bellerio.fangsgou.Activity.Bank.BankActivity;
import com.bellerio.fangsgou.Activity.Challenge.ChallengeActivity;
import com.bellerio.fangsgou.Activity.Invite.InviteActivity;
import com.bellerio.fangsgou.Activity.Login.LoginActivity;
import com.bellerio.fangsgou.Activity.Main.FindActivity;
import com.bellerio.fangsgou.Activity.Main.JdActivity;
import com.bellerio.fangsgou.Activity.Main.QrcodeActivity;
import com.bellerio.fangsgou.Activity.Main.QuanActivity;
import com.bellerio.fangsgou.Activity.Main.WebActivity;
import com.bellerio.fangsgou.Application.FangsgouApplication;
import com.bellerio.fangsgou.Common.request.SignedParams;
import com.bellerio.fangsgou.Common.util.AppUtils;
import com.bellerio.fangsgou.Common.util.Preferences;
import com.bellerio.fangsgou.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class HomeFragment extends Fragment implements View.OnClickListener {
  /**
   * Set in onActivityCreated; every handler below relies on it being non-null.
   */
  private Activity activity;
  /**
   * Source of member info: getId() of 0 means nobody is logged in, and getAuth() supplies the
   * first-choice Authorization header.
   */
  private FangsgouApplication app;
  private Preferences prefs;
  /**
   * Kept across onCreateView calls so the layout is inflated only once.
   */
  private View rootView;
  private ImageView signButton;
  private ImageView codeButton;
  private CardView taobaoButton;
  private CardView jdButton;
  private CardView quanButton;
  private ImageView inviteButton;
  private ImageView challengeButton;
  private ImageView bankButton;
  private ImageView adButton;
  private ImageView gameButton;

  private void initViews() {
    // Must run after activity is set, since the preferences and the request below both use it.
    prefs = Preferences.getInstance(activity);
    app = FangsgouApplication.getInstance();
    signButton = (ImageView) rootView.findViewById(R.id.home_title_sign_imageview);
    codeButton = (ImageView) rootView.findViewById(R.id.home_title_code_imageview);
    taobaoButton = (CardView) rootView.findViewById(R.id.home_taobao_button);
    jdButton = (CardView) rootView.findViewById(R.id.home_jd_button);
    quanButton = (CardView) rootView.findViewById(R.id.home_quan_button);
    inviteButton = (ImageView) rootView.findViewById(R.id.home_invite_button);
    challengeButton = (ImageView) rootView.findViewById(R.id.home_challenge_button);
    bankButton = (ImageView) rootView.findViewById(R.id.home_bank_button);
    adButton = (ImageView) rootView.findViewById(R.id.home_ad_button);
    gameButton = (ImageView) rootView.findViewById(R.id.home_game_button);
    signButton.setOnClickListener(this);
    codeButton.setOnClickListener(this);
    taobaoButton.setOnClickListener(this);
    jdButton.setOnClickListener(this);
    quanButton.setOnClickListener(this);
    inviteButton.setOnClickListener(this);
    challengeButton.setOnClickListener(this);
    bankButton.setOnClickListener(this);
    adButton.setOnClickListener(this);
    gameButton.setOnClickListener(this);
    // Runs every time the host activity is created, so each recreation sends the system request
    // again.
    requestSystemInfo();
  }

  public void requestSystemInfo() {
    String imei = "";
    // When the permission is missing, the dialog is requested and this request still goes out with
    // an empty imei; onRequestPermissionsResult sends a second request with the real value once
    // permission is granted.
    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
    } else {
      // getDeviceId can return null on devices without telephony; addParam then leaves the imei
      // entry out.
      imei = ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
    }
    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
    SignedParams signedParams = new SignedParams();
    // Flag 0 only appends; empty values, such as imei when permission was missing, are left out of
    // the query.
    signedParams.addParam("1", "id", 0);
    signedParams.addParam(imei, "imei", 0);
    // Must be the last addParam, because flag 10000 encrypts everything appended so far. With an
    // empty imei the encrypted text is, for example, "id=1&screen=1080x1920".
    signedParams.addParam(displayMetrics.widthPixels + "x" + displayMetrics.heightPixels, "screen", 10000);
    AsyncHttpClient client = new AsyncHttpClient();
    // The logged-in member's token comes first, and the token stored from an earlier system
    // response is the fallback; with neither, no header is sent.
    if (app.getMemberInfo().getAuth().length() > 0) {
      client.addHeader("Authorization", app.getMemberInfo().getAuth());
    } else {
      if (prefs.getAuth().length() > 0) {
        client.addHeader("Authorization", prefs.getAuth());
      }
    }
    // getParams() is non-null here because the last addParam used flag 10000 with a non-empty
    // screen value.
    client.get("https://www.shopping.example/v3/system/system", signedParams.getParams(), new JsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        // Failures are only passed to the base handler, so stored settings stay as they were.
        super.onFailure(statusCode, headers, throwable, errorResponse);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        super.onSuccess(statusCode, headers, response);
        // Runs before the errno check, so any successful HTTP reply clears the stored ad banner,
        // even one whose errno reports an error.
        prefs.setAdBanner("");
        if (response.optInt("errno") == 0) {
          try {
            // optString returns a nested object as its JSON text, so re-parsing works whether
            // "result" is an object or a JSON-encoded string. A missing "result" gives "", which
            // throws into the catch below.
            JSONObject result = new JSONObject(response.optString("result"));
            JSONObject data = new JSONObject(result.getString("data"));
            // optString yields "" for an absent key, so a missing field overwrites the stored
            // value with empty text.
            prefs.setSearch(data.optString("name"));
            prefs.setLaunchImage(data.optString("startup"));
            prefs.setLaunchUrl(data.optString("startup_url"));
            prefs.setAgreementUrl(data.optString("agreement"));
            prefs.setAboutUrl(data.optString("about_us"));
            prefs.setFeedbackUrl(data.optString("feedback"));
            // Replaces the stored token used as the fallback Authorization header on later
            // requests.
            prefs.setAuth(data.optString("auth"));
            prefs.setShareUrl(data.optString("share_url"));
            prefs.setQq(data.optString("qq"));
            // Starts loading the new launch image URL with no listener, so the outcome is not
            // handled here.
            ImageLoader.getInstance().loadImage(prefs.getLaunchImage(), null);
          } catch (Exception e) {
            // Parsing fails before any setter runs, so only the banner cleared above has changed.
            e.printStackTrace();
          }
        }
      }
    });
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Cached before initViews, which needs it for Preferences, the permission check and the system
    // service lookup.
    activity = getActivity();
    initViews();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Request code 0 is the QR scanner; codes 1 to 4 are the logins started by the sign, invite,
    // challenge and bank buttons. A cancelled login opens nothing.
    switch (requestCode) {
      case 0:
        if (resultCode == Activity.RESULT_OK) {
          Intent intent = new Intent(activity, WebActivity.class);
          // The scanner returns its decoded text in the "qr_scan_result" extra, and that text is
          // opened as a web page URL.
          intent.putExtra("url", data.getExtras().getString("qr_scan_result"));
          startActivity(intent);
        }
        break;
      case 1:
        if (resultCode == Activity.RESULT_OK) {
          startActivity(new Intent(activity, SignActivity.class));
        }
        break;
      case 2:
        if (resultCode == Activity.RESULT_OK) {
          startActivity(new Intent(activity, InviteActivity.class));
        }
        break;
      case 3:
        if (resultCode == Activity.RESULT_OK) {
          startActivity(new Intent(activity, ChallengeActivity.class));
        }
        break;
      case 4:
        if (resultCode == Activity.RESULT_OK) {
          startActivity(new Intent(activity, BankActivity.class));
        }
        break;
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.home_title_sign_imageview:
        // A member id of 0 means nobody is logged in, so login runs first with request code 1, and
        // onActivityResult opens the sign screen on success.
        if (app.getMemberInfo().getId() == 0) {
          startActivityForResult(new Intent(activity, LoginActivity.class), 1);
        } else {
          startActivity(new Intent(activity, SignActivity.class));
        }
        break;
      case R.id.home_title_code_imageview:
        // hasCamera is checked before the permission, so when permission is granted but the camera
        // cannot be opened, only the toast appears.
        if (AppUtils.hasCamera()) {
          startActivityForResult(new Intent(activity, QrcodeActivity.class), 0);
        } else {
          if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Permission request code 2 is separate from the activity request codes;
            // onRequestPermissionsResult retries the scanner under it.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 2);
          }
          // Shown in every branch where the camera could not be opened, whether or not a
          // permission dialog was requested.
          AppUtils.showToast(activity, "请打开放肆购的摄像头权限！");
        }
        break;
      case R.id.home_taobao_button:
        startActivity(new Intent(activity, QuanActivity.class));
        break;
      case R.id.home_jd_button:
        startActivity(new Intent(activity, JdActivity.class));
        break;
      case R.id.home_quan_button:
        startActivity(new Intent(activity, FindActivity.class));
        break;
      case R.id.home_invite_button:
        if (app.getMemberInfo().getId() == 0) {
          startActivityForResult(new Intent(activity, LoginActivity.class), 2);
        } else {
          startActivity(new Intent(activity, InviteActivity.class));
        }
        break;
      case R.id.home_challenge_button:
        if (app.getMemberInfo().getId() == 0) {
          startActivityForResult(new Intent(activity, LoginActivity.class), 3);
        } else {
          startActivity(new Intent(activity, ChallengeActivity.class));
        }
        break;
      case R.id.home_bank_button:
        if (app.getMemberInfo().getId() == 0) {
          startActivityForResult(new Intent(activity, LoginActivity.class), 4);
        } else {
          startActivity(new Intent(activity, BankActivity.class));
        }
        break;
      case R.id.home_ad_button:
        startActivity(new Intent(activity, AdActivity.class));
        break;
      case R.id.home_game_button:
        // Opens a fixed game page in WebActivity with a title extra.
        Intent intent = new Intent(activity, WebActivity.class);
        intent.putExtra("url", "http://gamecenter.egret-labs.org/22675");
        intent.putExtra("title","游戏");
        startActivity(intent);
        break;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Reuses the layout from an earlier view creation instead of inflating it again.
    if (rootView == null) {
      rootView = inflater.inflate(R.layout.fragment_home, container, false);
    }
    ViewGroup viewGroup = (ViewGroup) rootView.getParent();
    // A reused rootView may still be attached to the old container; returning it without detaching
    // would make the framework throw when it adds the view again.
    if (viewGroup != null) {
      viewGroup.removeView(rootView);
    }
    return rootView;
  }

  @Override
  public void onPause() {
    super.onPause();
    // The page name must match the one passed to onPageStart in onResume so the visit is paired.
    MobclickAgent.onPageEnd("首页界面");
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Code 1 is the phone-state request from requestSystemInfo, and code 2 is the camera request
    // from onClick.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Checked again before getDeviceId, which needs this permission.
          if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            // Repeats requestSystemInfo with the real imei; this copy sends only the member's
            // token as Authorization, without the stored fallback.
            String imei = ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            SignedParams signedParams = new SignedParams();
            signedParams.addParam("1", "id", 0);
            signedParams.addParam(imei, "imei", 0);
            signedParams.addParam(displayMetrics.widthPixels + "x" + displayMetrics.heightPixels, "screen", 10000);
            AsyncHttpClient client = new AsyncHttpClient();
            if (app.getMemberInfo().getAuth().length() > 0) {
              client.addHeader("Authorization", app.getMemberInfo().getAuth());
            }
            client.get("https://www.shopping.example/v3/system/system", signedParams.getParams(), new JsonHttpResponseHandler() {
              @Override
              public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
              }

              @Override
              public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // Cleared before the errno check, as in requestSystemInfo.
                prefs.setAdBanner("");
                if (response.optInt("errno") == 0) {
                  try {
                    JSONObject result = new JSONObject(response.optString("result"));
                    JSONObject data = new JSONObject(result.getString("data"));
                    prefs.setSearch(data.optString("name"));
                    prefs.setLaunchImage(data.optString("startup"));
                    prefs.setLaunchUrl(data.optString("startup_url"));
                    prefs.setAgreementUrl(data.optString("agreement"));
                    prefs.setAboutUrl(data.optString("about_us"));
                    prefs.setFeedbackUrl(data.optString("feedback"));
                    prefs.setAuth(data.optString("auth"));
                    prefs.setShareUrl(data.optString("share_url"));
                    prefs.setQq(data.optString("qq"));
                    ImageLoader.getInstance().loadImage(prefs.getLaunchImage(), null);
                  } catch (Exception e) {
                    e.printStackTrace();
                  }
                }
              }
            });
          }
        }
        break;
      case 2:
        // Only hasCamera is consulted, so after a denied permission the camera probe fails and
        // nothing opens.
        if (AppUtils.hasCamera()) {
          startActivityForResult(new Intent(activity, QrcodeActivity.class), 0);
        }
        break;
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Paired with onPageEnd in onPause under the same page name.
    MobclickAgent.onPageStart("首页界面");
  }
}
