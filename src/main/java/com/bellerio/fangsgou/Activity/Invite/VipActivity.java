/*
 * Shows the activity_vip layout and nothing more. backOnClick finishes the screen and takes a View
 * so that a layout's android:onClick can name it.
 */
package com.bellerio.fangsgou.Activity.Invite;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.bellerio.fangsgou.R;

/**
 * VIP: opened from the invite screen's VIP button with a plain Intent.
 */
public class VipActivity extends Activity {

    public void backOnClick(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip);
    }
}
