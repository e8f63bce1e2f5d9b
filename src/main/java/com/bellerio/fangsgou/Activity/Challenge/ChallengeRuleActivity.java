/*
 * Shows the activity_challenge_rule layout and does nothing else. backOnClick closes the screen,
 * and its public (View) signature is the one a layout's android:onClick can call.
 */
package com.bellerio.fangsgou.Activity.Challenge;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.bellerio.fangsgou.R;

/**
 * 挑战规则: opened from the challenge screen's rules row with a plain Intent.
 */
public class ChallengeRuleActivity extends Activity {

    public void backOnClick(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_challenge_rule);
    }
}
