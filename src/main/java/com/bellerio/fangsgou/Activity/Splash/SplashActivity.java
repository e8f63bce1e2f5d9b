/*
 * Launch screen that restores the saved user into the application and then waits four seconds
 * before opening the next screen. When the timer fires it opens MainActivity if the guide has been
 * seen, or GuideActivity if not. A launch image loads in the background and is shown only if it
 * arrives before the timer fires. Tapping it, when a usable launch URL is stored, cancels the
 * timer and opens the same next screen with isAd set to 1. The back key is blocked.
 */
package com.bellerio.fangsgou.Activity.Splash;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bellerio.fangsgou.Activity.Main.MainActivity;
import com.bellerio.fangsgou.Application.FangsgouApplication;
import com.bellerio.fangsgou.Common.util.Preferences;
import com.bellerio.fangsgou.Model.UserInfo;
import com.bellerio.fangsgou.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class SplashActivity extends Activity {
    private Activity activity;
    private Preferences preferences;
    private FangsgouApplication app;

    private ImageView splashImage;

    /**
     * Set when the timer fires; an image that finishes loading after that is not shown and cannot
     * be tapped.
     */
    private boolean finished = false;

    /**
     * Runs 4000 ms with ticks every 1000 ms; the ticks do nothing, and only onFinish acts.
     */
    CountDownTimer timer = new CountDownTimer(4000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            finished = true;
            if (preferences.isGuide()) {
                Intent intent = new Intent(activity, MainActivity.class);
                startActivity(intent);
                finish();
            } else {
                Intent intent = new Intent(activity, GuideActivity.class);
                startActivity(intent);
                finish();
            }
        }
    };

    private void loadUser() {
        // With no saved user, an empty UserInfo is installed so later getMemberInfo calls find an
        // object. If parsing the saved user fails, no member info is set here.
        if (this.preferences.getUser().length() == 0) {
            this.app.setMemberInfo(new UserInfo());
        } else {
            try {
                JSONObject obj = new JSONObject(this.preferences.getUser());
                UserInfo userInfo = new UserInfo();
                userInfo.parseJson(obj);

                this.app.setMemberInfo(userInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        activity = this;

        MobclickAgent.c(true);
        MobclickAgent.setScenarioType(activity, MobclickAgent.EScenarioType.E_UM_NORMAL);
        MobclickAgent.a(true);

        preferences = Preferences.getInstance(activity);
        app = FangsgouApplication.getInstance();
        loadUser();

        splashImage = (ImageView)findViewById(R.id.splash_imageview);
        // Kept hidden until the image loads, so a failed or empty launch image shows nothing.
        splashImage.setVisibility(View.GONE);
        ImageLoader.getInstance().displayImage(preferences.getLaunchImage(), splashImage,
                new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                        if (finished) {
                            return;
                        }

                        splashImage.setImageBitmap(bitmap);
                        splashImage.setVisibility(View.VISIBLE);
                        splashImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Taps do nothing unless the stored launch URL is non-empty and
                                // not "#"; in that case the timer keeps running.
                                if (preferences.getLaunchUrl().length() != 0 && !preferences.getLaunchUrl().equals("#")) {
                                    // Cancelled first so onFinish cannot open a second copy of the
                                    // next screen.
                                    timer.cancel();

                                    if (preferences.isGuide()) {
                                        Intent intent = new Intent(activity, MainActivity.class);
                                        // Only this path sets isAd to 1; the timer path sends no
                                        // extra, which GuideActivity reads as 0.
                                        intent.putExtra("isAd", 1);
                                        startActivity(intent);
                                        finish();
                                    } else {
                                        Intent intent = new Intent(activity, GuideActivity.class);
                                        intent.putExtra("isAd", 1);
                                        startActivity(intent);
                                        finish();
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });

        // Started after the image request is issued; the load runs asynchronously and races the
        // timer, with finished deciding which one wins.
        timer.start();

        try {
            // setStatusBarColor exists only from API 21 on, so older devices skip this step.
            if (Build.VERSION.SDK_INT >= 21) {
                Window window = activity.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(activity.getResources().getColor(R.color.colorWhite));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A splash that is gone (recreated, or closed) does not open the next screen.
        timer.cancel();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Skipping the superclass call keeps back from closing the splash while the timer is
        // pending.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
