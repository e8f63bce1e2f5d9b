/*
 * Runs a four-page guide. initViews, called after setContentView, finds four dot images, inflates
 * one page per dot from the same layout and shows the pages through GuidePagerAdapter. Each page
 * selection recolours the dots and shows the income button only on the last page. That button and
 * backOnClick both just finish the screen.
 */
package com.bellerio.fangsgou.Activity.Invite;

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
 * 邀请攻略Activity
 */
public class InviteGuideActivity extends Activity {

    private ViewPager guideViewPager;
    private List<View> guidePages;

    private ImageView[] guideDots;

    private Button incomeButton;

    private void initViews() {

        // The length of this array sets both the page count below and the index of the last page,
        // so adding a dot id here adds a page as well.
        guideDots = new ImageView[]{(ImageView) findViewById(R.id.guide_dot1), (ImageView) findViewById(R.id.guide_dot2),
                (ImageView) findViewById(R.id.guide_dot3), (ImageView) findViewById(R.id.guide_dot4)};
        incomeButton = (Button) findViewById(R.id.guide_income_button);
        incomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        LayoutInflater inflater = LayoutInflater.from(this);
        guidePages = new ArrayList<View>();
        for (int i = 0; i < guideDots.length; i++) {
            // Each page is inflated separately because a view can have only one parent. With a
            // null parent, the layout root's own layout params are dropped.
            guidePages.add(inflater.inflate(R.layout.layout_invite_guide_page, null));
        }

        guideViewPager = (ViewPager) findViewById(R.id.guide_viewpager);
        guideViewPager.setAdapter(new GuidePagerAdapter(guidePages));
        guideViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                for (int i = 0; i < guideDots.length; i++) {
                    // The selected dot gets the light-gray image and all others the white one; for
                    // example, position 2 lights the third dot.
                    guideDots[i].setImageResource(i == position ? R.drawable.lightgray_dot : R.drawable.white_dot);
                }
                // length - 1 is 3, so only the fourth page shows the button; until the first
                // selection event, its visibility is whatever the layout sets.
                incomeButton.setVisibility(position == guideDots.length - 1 ? View.VISIBLE : View.GONE);
            }
        });
    }

    public void backOnClick(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_guide);

        initViews();
    }
}
