/*
 * Runs a three-page guide built like the invite guide, but with the dots as three separate fields
 * and a full OnPageChangeListener whose scroll callbacks are empty. initViews runs after
 * setContentView, inflates three pages from one layout and shows them through GuidePagerAdapter.
 * backOnClick closes the screen.
 */
package com.bellerio.fangsgou.Activity.Main;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.bellerio.fangsgou.Activity.Splash.GuidePagerAdapter;
import com.bellerio.fangsgou.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 领券攻略Activity
 */
public class QuanGuideActivity extends Activity {

    private ViewPager guideViewPager;
    private List<View> guidePages;
    private GuidePagerAdapter guideAdapter;

    /**
     * Three dot fields for three pages; onPageSelected compares against the fixed positions 0, 1
     * and 2, so changing the page count means changing both.
     */
    private ImageView guideDot1;
    private ImageView guideDot2;
    private ImageView guideDot3;

    private void initViews() {
        guideDot1 = (ImageView) findViewById(R.id.guide_dot1);
        guideDot2 = (ImageView) findViewById(R.id.guide_dot2);
        guideDot3 = (ImageView) findViewById(R.id.guide_dot3);

        LayoutInflater inflater = LayoutInflater.from(this);
        guidePages = new ArrayList<View>();
        // Three separate inflations, since one view cannot be added to the pager twice.
        guidePages.add(inflater.inflate(R.layout.layout_quan_guide_page, null));
        guidePages.add(inflater.inflate(R.layout.layout_quan_guide_page, null));
        guidePages.add(inflater.inflate(R.layout.layout_quan_guide_page, null));

        guideAdapter = new GuidePagerAdapter(guidePages);

        guideViewPager = (ViewPager) findViewById(R.id.guide_viewpager);
        guideViewPager.setAdapter(guideAdapter);
        guideViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // For example, position 1 lights dot 2 and turns dots 1 and 3 white.
                guideDot1.setImageResource(position == 0 ? R.drawable.lightgray_dot : R.drawable.white_dot);
                guideDot2.setImageResource(position == 1 ? R.drawable.lightgray_dot : R.drawable.white_dot);
                guideDot3.setImageResource(position == 2 ? R.drawable.lightgray_dot : R.drawable.white_dot);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    public void backOnClick(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quan_guide);

        // Must follow setContentView, since initViews looks its views up in that layout.
        initViews();
    }
}
