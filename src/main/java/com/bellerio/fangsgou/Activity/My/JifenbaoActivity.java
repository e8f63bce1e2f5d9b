/*
 * Shows the activity_jifenbao layout and nothing else. backOnClick ends the screen, with the
 * public (View) signature a layout's android:onClick requires.
 */
package com.bellerio.fangsgou.Activity.My;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.bellerio.fangsgou.R;

/**
 * 集分宝: opened from the withdraw screen's points row with a plain Intent.
 */
public class JifenbaoActivity extends Activity {

    public void backOnClick(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jifenbao);
    }
}
