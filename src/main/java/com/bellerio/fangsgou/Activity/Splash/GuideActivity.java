/*
 * Walks the user through three swipeable intro pages before the main screen. A dot row marks the
 * current page, and the entry button is visible only on the last page. Pressing that button
 * records that the guide was seen, passes on the incoming isAd flag to MainActivity and closes
 * this screen. The back key is blocked, so the button is the only way forward.
 */
package com.bellerio.fangsgou.Activity.Splash;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.bellerio.fangsgou.Activity.Main.MainActivity;
import com.bellerio.fangsgou.Common.util.Preferences;
import com.bellerio.fangsgou.R;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends Activity {
    private Activity activity;
    private Preferences preferences;

    /**
     * Read from the incoming "isAd" extra, defaulting to 0. It is not used here and is only passed
     * on unchanged to MainActivity.
     */
    private int adFlag;
    private ViewPager viewPager;
    private GuidePagerAdapter pagerAdapter;
    private List<View> guideViews;

    private ImageView dotOne;
    private ImageView dotTwo;
    private ImageView dotThree;

    private Button incomeButton;

    private void initViews() {
        this.dotOne = (ImageView)findViewById(R.id.guide_dot1);
        this.dotTwo = (ImageView)findViewById(R.id.guide_dot2);
        this.dotThree = (ImageView)findViewById(R.id.guide_dot3);

        this.incomeButton = (Button)findViewById(R.id.guide_income_button);
        this.incomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saved before leaving so that SplashActivity, which checks isGuide, goes straight
                // to MainActivity on later launches.
                preferences.setGuide(true);

                Intent intent = new Intent(activity, MainActivity.class);
                intent.putExtra("isAd", adFlag);
                startActivity(intent);
                // Finishing here means back from MainActivity does not return to the guide.
                finish();
            }
        });

        // The pages are inflated without a parent; GuidePagerAdapter attaches each one to the
        // pager when it is needed.
        LayoutInflater inflater = LayoutInflater.from(this);
        this.guideViews = new ArrayList<View>();
        this.guideViews.add(inflater.inflate(R.layout.layout_guide_one, null));
        this.guideViews.add(inflater.inflate(R.layout.layout_guide_two, null));
        this.guideViews.add(inflater.inflate(R.layout.layout_guide_three, null));

        this.pagerAdapter = new GuidePagerAdapter(this.guideViews);
        this.viewPager = (ViewPager)findViewById(R.id.guide_viewpager);
        this.viewPager.setAdapter(pagerAdapter);
        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Dots and button change only when a page is selected. Position 2, the last of the
                // three pages, is the only one that shows the entry button.
                if (position == 0) {
                    dotOne.setImageResource(R.drawable.lightgray_dot);
                    dotTwo.setImageResource(R.drawable.white_dot);
                    dotThree.setImageResource(R.drawable.white_dot);

                    incomeButton.setVisibility(View.GONE);
                } else if (position == 1) {
                    dotOne.setImageResource(R.drawable.white_dot);
                    dotTwo.setImageResource(R.drawable.lightgray_dot);
                    dotThree.setImageResource(R.drawable.white_dot);

                    incomeButton.setVisibility(View.GONE);
                } else if (position == 2) {
                    dotOne.setImageResource(R.drawable.white_dot);
                    dotTwo.setImageResource(R.drawable.white_dot);
                    dotThree.setImageResource(R.drawable.lightgray_dot);

                    incomeButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        this.activity = this;
        this.preferences = Preferences.getInstance(this.activity);
        this.adFlag = this.getIntent().getIntExtra("isAd", 0);
        this.initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Skipping the superclass call stops back from leaving the guide.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
