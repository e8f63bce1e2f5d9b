/*
 * Shows a four-page swipeable guide with a row of dot indicators and a close button. `initViews`
 * inflates the page layouts in order and hands them to `GuidePagerAdapter`. On each page selection
 * it highlights the matching dot and shows the close button only on the last page. The dots, the
 * page list and the selection branches all rely on there being exactly four pages.
 */
package com.bellerio.fangsgou.Activity.Show;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.bellerio.fangsgou.Activity.Splash.GuidePagerAdapter;
import com.bellerio.fangsgou.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 使用晒单码攻略Activity
 */
public class ShowGuideActivity extends Activity {

    private Activity activity;

    private ViewPager guideViewPager;
    private List<View> guidePages;
    private GuidePagerAdapter guideAdapter;

    /**
     * One dot per guide page, in the same order as the pages added to `guidePages`.
     */
    private ImageView guideDot1;
    private ImageView guideDot2;
    private ImageView guideDot3;
    private ImageView guideDot4;

    /**
     * Finishes the activity; `onPageSelected` makes it visible only on the fourth page.
     */
    private Button incomeButton;

    private void initViews() {

        guideDot1 = (ImageView) findViewById(R.id.guide_dot1);
        guideDot2 = (ImageView) findViewById(R.id.guide_dot2);
        guideDot3 = (ImageView) findViewById(R.id.guide_dot3);
        guideDot4 = (ImageView) findViewById(R.id.guide_dot4);
        incomeButton = (Button) findViewById(R.id.guide_income_button);
        incomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Pages are inflated with a null parent, so the `layout_` attributes on each page's root
        // view are not applied from a parent.
        LayoutInflater inflater = LayoutInflater.from(this);
        // The order of the `add` calls fixes the page positions 0 to 3 that `onPageSelected` maps
        // to dots.
        guidePages = new ArrayList<View>();
        guidePages.add(inflater.inflate(R.layout.layout_show_guide_one, null));
        guidePages.add(inflater.inflate(R.layout.layout_show_guide_two, null));
        guidePages.add(inflater.inflate(R.layout.layout_show_guide_three, null));
        guidePages.add(inflater.inflate(R.layout.layout_show_guide_four, null));

        guideAdapter = new GuidePagerAdapter(guidePages);

        guideViewPager = (ViewPager) findViewById(R.id.guide_viewpager);
        guideViewPager.setAdapter(guideAdapter);
        guideViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // Each branch marks the selected dot light gray and the other three white. A position
            // above 3 matches no branch and leaves the indicators unchanged, so adding a page
            // needs a new dot and a new branch.
            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    guideDot1.setImageResource(R.drawable.lightgray_dot);
                    guideDot2.setImageResource(R.drawable.white_dot);
                    guideDot3.setImageResource(R.drawable.white_dot);
                    guideDot4.setImageResource(R.drawable.white_dot);
                    incomeButton.setVisibility(View.GONE);
                } else if (position == 1) {
                    guideDot1.setImageResource(R.drawable.white_dot);
                    guideDot2.setImageResource(R.drawable.lightgray_dot);
                    guideDot3.setImageResource(R.drawable.white_dot);
                    guideDot4.setImageResource(R.drawable.white_dot);
                    incomeButton.setVisibility(View.GONE);
                } else if (position == 2) {
                    guideDot1.setImageResource(R.drawable.white_dot);
                    guideDot2.setImageResource(R.drawable.white_dot);
                    guideDot3.setImageResource(R.drawable.lightgray_dot);
                    guideDot4.setImageResource(R.drawable.white_dot);
                    incomeButton.setVisibility(View.GONE);
                } else if (position == 3) {
                    guideDot1.setImageResource(R.drawable.white_dot);
                    guideDot2.setImageResource(R.drawable.white_dot);
                    guideDot3.setImageResource(R.drawable.white_dot);
                    guideDot4.setImageResource(R.drawable.lightgray_dot);
                    // The last page is the only place the close button becomes visible; selecting
                    // any earlier page hides it again.
                    incomeButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    /**
     * Closes the guide, with the same effect as the last-page button.
     */
    public void backOnClick(View view) {
        finish();
    }

    /**
     * The content view must be set before `initViews` looks up the dots, buttons and pager.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_guide);
        activity = this;

        initViews();
    }
}
