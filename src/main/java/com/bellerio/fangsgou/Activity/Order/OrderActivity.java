/*
 * Hosts four order-list pages in a ViewPager, with a row of four tab labels and a sliding cursor
 * image under them. initViews wires everything once from onCreate. Tab clicks only call
 * setCurrentItem, and PageChangeListener reacts to every page change, whether it comes from a
 * click or a swipe. onPageSelected reads the shared currentPage to find the tab being left,
 * animates the cursor by the gap between the two tabs, swaps the two labels' colors and stores the
 * new index. The cursor's real position is its left margin, which is rewritten when each animation
 * ends.
 */
package com.bellerio.fangsgou.Activity.Order;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellerio.fangsgou.Application.FangsgouApplication;
import com.bellerio.fangsgou.Common.util.Preferences;
import com.bellerio.fangsgou.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class OrderActivity extends FragmentActivity {

    private FangsgouApplication application;
    private Preferences prefs;
    /**
     * Holds this activity. onCreate assigns it before initViews, which passes it as the Context
     * for Preferences and for ContextCompat color lookups, as the page listener does later.
     */
    private Activity activity;

    //subviews of viewpager
    private TextView allTextView;
    private TextView waitTextView;
    private TextView fanliTextView;
    private TextView loseTextView;

    //cursor view
    private ImageView cursorImageView;
    /**
     * Width of one tab in pixels, a quarter of the screen. Every cursor move and margin in
     * onPageSelected is a multiple of it.
     */
    private int cursorOffset = 0;
    /**
     * Index of the highlighted tab. onPageSelected reads it to pick the tab to dim and the
     * distance to travel, then overwrites it. Its start value of 0 must agree with the first-tab
     * highlight and the starting cursor margin.
     */
    private int currentPage = 0;

    //viewPager && fragmentPager && fragments
    private ViewPager viewPager;
    private List<Fragment> fragments;
    private FragmentManager fragmentManager;

    private void initViews() {

        prefs = Preferences.getInstance(activity);
        application = FangsgouApplication.getInstance();

        allTextView = (TextView) findViewById(R.id.order_all_textview);
        waitTextView = (TextView) findViewById(R.id.order_wait_textview);
        fanliTextView = (TextView) findViewById(R.id.order_fanli_textview);
        loseTextView = (TextView) findViewById(R.id.order_lose_textview);
        // Only the first tab starts highlighted, matching currentPage 0 and the cursor margin of
        // 40. After that the page listener does all the coloring.
        allTextView.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
        allTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks only change the page. Color and cursor updates come from onPageSelected,
                // the same path a swipe takes.
                viewPager.setCurrentItem(0);
            }
        });
        waitTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1);
            }
        });
        fanliTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(2);
            }
        });
        loseTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(3);
            }
        });

        cursorImageView = (ImageView) findViewById(R.id.order_cursor_imageview);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)cursorImageView.getLayoutParams();
        // The cursor spans one tab minus 40 pixels on each side. For a 1080-pixel screen: width
        // 1080/4 - 80 = 190, left margin 40, cursorOffset 270. On page 2 the margin becomes 40 +
        // 2*270 = 580, so the cursor stays centered in the third quarter.
        layoutParams.width = displayMetrics.widthPixels / 4 - 80;
        layoutParams.setMargins(40, 0, 0, 0);
        cursorImageView.setLayoutParams(layoutParams);
        cursorOffset = displayMetrics.widthPixels/4;

        // fragments
        fragments = new ArrayList<Fragment>();
        // The list order fixes page indices 0 to 3, which the tab click handlers and the cases in
        // onPageSelected rely on.
        fragments.add(new OrderAllFragment());
        fragments.add(new OrderWaitFragment());
        fragments.add(new OrderFanliFragment());
        fragments.add(new OrderLoseFragment());

        // fragment pager
        fragmentManager = getSupportFragmentManager();
        viewPager = (ViewPager)findViewById(R.id.order_viewpager);
        viewPager.setAdapter(new OrderPagerAdapter(fragmentManager, fragments));
        // With four pages, a limit of 4 keeps every other page alive on both sides of the current
        // one, so no page fragment loses its view as the user moves between tabs.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setCurrentItem(0);
        // Added after setCurrentItem(0), so the initial selection never passes through
        // onPageSelected. The starting state is set by hand above.
        viewPager.addOnPageChangeListener(new PageChangeListener());
    }

    /**
     * Closes the screen. A public method taking one View is the form Android needs for a handler
     * named in a layout's onClick attribute.
     */
    public void backOnClick(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because its findViewById calls read it.
        setContentView(R.layout.activity_order);
        activity = this;

        initViews();
    }

    /**
     * fragment page adapter
     */
    public class OrderPagerAdapter extends  FragmentPagerAdapter {
        /**
         * These are the instances built in initViews. FragmentPagerAdapter calls getItem only when
         * the manager has no fragment for that position yet.
         */
        private List<Fragment> fragments;

        public OrderPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Delegates unchanged. FragmentPagerAdapter detaches rather than removes the fragment,
            // so its instance in fragments stays usable.
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }

    /**
     * page change listener
     */
    public class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        /**
         * The outer switch picks the new tab and its absolute margin, 40 + index * cursorOffset.
         * The inner branch uses currentPage to find the old tab, dims it, highlights the new one
         * and builds a move of (index - currentPage) * cursorOffset from where the cursor is now.
         * For example, going from tab 3 to tab 1 moves by -2 * cursorOffset and ends with margin
         * 40 + cursorOffset.
         */
        @Override
        public void onPageSelected(int index) {
            Animation animation = null;
            int margin = 0;
            switch (index) {
                case 0:
                    margin = 40;
                    if (currentPage == 1) {
                        animation = new TranslateAnimation(0, - cursorOffset, 0, 0);
                        waitTextView.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));
                        allTextView.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
                    } else if (currentPage == 2) {
                        animation = new TranslateAnimation(0, -2 * cursorOffset, 0, 0);
                        fanliTextView.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));
                        allTextView.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
                    } else if (currentPage == 3) {
                        animation = new TranslateAnimation(0, -3 * cursorOffset, 0, 0);
                        loseTextView.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));
                        allTextView.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
                    }
                    break;
                case 1:
                    margin = 40 + cursorOffset;
                    if (currentPage == 0) {
                        animation = new TranslateAnimation(0, cursorOffset, 0, 0);
                        allTextView.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));
                        waitTextView.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
                    } else if (currentPage == 2) {
                        animation = new TranslateAnimation(0, -cursorOffset, 0, 0);
                        fanliTextView.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));
                        waitTextView.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
                    } else if (currentPage == 3) {
                        animation = new TranslateAnimation(0, -2 * cursorOffset, 0, 0);
                        loseTextView.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));
                        waitTextView.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
                    }
                    break;
                case 2:
                    margin = 40 + 2 * cursorOffset;
                    if (currentPage == 0) {
                        animation = new TranslateAnimation(0, 2 * cursorOffset, 0, 0);
                        allTextView.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));
                        fanliTextView.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
                    } else if (currentPage == 1) {
                        animation = new TranslateAnimation(0, cursorOffset, 0, 0);
                        waitTextView.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));
                        fanliTextView.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
                    } else if (currentPage == 3) {
                        animation = new TranslateAnimation(0, -cursorOffset, 0, 0);
                        loseTextView.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));
                        fanliTextView.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
                    }
                    break;
                case 3:
                    margin = 40 + 3 * cursorOffset;
                    if (currentPage == 0) {
                        animation = new TranslateAnimation(0, 3 * cursorOffset, 0, 0);
                        allTextView.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));
                        loseTextView.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
                    } else if (currentPage == 1) {
                        animation = new TranslateAnimation(0, 2 * cursorOffset, 0, 0);
                        waitTextView.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));
                        loseTextView.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
                    } else if (currentPage == 2) {
                        animation = new TranslateAnimation(0, cursorOffset, 0, 0);
                        fanliTextView.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkGray));
                        loseTextView.setTextColor(ContextCompat.getColor(activity, R.color.colorQuanRight));
                    }
                    break;
            }
            // Stored before the animation finishes; the next selection treats this as the tab to
            // leave.
            currentPage = index;
            // Copied to a final local because the anonymous listener below can only capture final
            // variables.
            final int newMargin = margin;
            // With fillAfter off, the translated image snaps back when the animation ends.
            // onAnimationEnd then moves it for real by setting the new margin, so it stays where
            // the animation stopped.
            animation.setFillAfter(false);
            animation.setFillEnabled(true);
            animation.setDuration(300);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Rewrites the left margin and reassigns the params so the view lays out again
                    // at the new tab.
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)cursorImageView.getLayoutParams();
                    layoutParams.setMargins(newMargin, 0, 0, 0);
                    cursorImageView.setLayoutParams(layoutParams);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            cursorImageView.startAnimation(animation);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume so the Umeng analytics SDK can time this activity's session.
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
