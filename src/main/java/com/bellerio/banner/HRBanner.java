/*
 * Shows an image banner that turns itself: a ViewPager fills this FrameLayout and is fed through a
 * LoopPagerAdapter wrapped around the given BannerAdapter. While the view is attached, a Runnable
 * moves the pager one page on every INTERVAL and then posts itself again. A scroll-state listener
 * moves the pager without animation whenever it comes to rest on a position that is not the
 * canonical one for its real page. setBannerAdapter must come before notifyDataChanged and before
 * the pager first settles, because both of those use the adapters it stores.
 */
package com.bellerio.banner;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class HRBanner extends FrameLayout {

    /**
     * Milliseconds between turns, and also the delay before the first turn after attaching.
     */
    private static final int INTERVAL = 4000;

    private ViewPager mViewPager;
    private BannerAdapter mAdapter;
    private LoopPagerAdapter mLoopAdapter;
    private OnBannerItemClickListener mOnBannerItemClickListener;

    public interface OnBannerItemClickListener {
        void onItemClick(int realPosition);
    }

    /**
     * Posts itself again on every run, even when nothing turns, so it keeps running while attached
     * until onDetachedFromWindow removes it. With zero or one real page it only reschedules.
     */
    private final Runnable mAutoTurn = new Runnable() {
        @Override
        public void run() {
            if (mLoopAdapter != null && mLoopAdapter.getRealCount() > 1) {
                // An animated step to the next display position; when that lands on an end copy,
                // the idle listener below brings the pager back to the matching real page.
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
            }
            postDelayed(this, INTERVAL);
        }
    };

    public HRBanner(Context context) {
        this(context, null);
    }

    public HRBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        mViewPager = new ViewPager(context);
        addView(mViewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        new ViewPagerScroller(context).attachToPager(mViewPager, 800);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // On the copies at both ends, jump to the real page they show.
                if (state == ViewPager.SCROLL_STATE_IDLE && mLoopAdapter.getRealCount() > 1) {
                    int position = mViewPager.getCurrentItem();
                    // Mapping to the real position and back gives that page's canonical display
                    // position, which differs from the current one only on a copy.
                    int display = mLoopAdapter.toDisplayPosition(mLoopAdapter.toRealPosition(position));
                    if (display != position) {
                        // false makes the jump without animation, so the switch from copy to real
                        // page is not seen.
                        mViewPager.setCurrentItem(display, false);
                    }
                }
            }
        });
    }

    public void setBannerAdapter(BannerAdapter adapter) {
        mAdapter = adapter;
        // The listener is handed over here too, so a listener set before the adapter still
        // receives clicks.
        mAdapter.onItemClickListener = mOnBannerItemClickListener;
        mLoopAdapter = new LoopPagerAdapter(adapter);
        mViewPager.setAdapter(mLoopAdapter);
        // The pager starts on the display position of real item 0, not on display position 0.
        mViewPager.setCurrentItem(mLoopAdapter.toDisplayPosition(0), false);
    }

    public void setOnBannerItemClickListener(OnBannerItemClickListener listener) {
        mOnBannerItemClickListener = listener;
        if (mAdapter != null) {
            // Keeps the current adapter in step when the listener is set after the adapter.
            mAdapter.onItemClickListener = listener;
        }
    }

    /** The adapter's list was refilled in place. */
    public void notifyDataChanged() {
        mAdapter.notifyDataSetChanged();
        // The inner adapter is notified first, then the wrapper the pager actually uses; the pager
        // is then put back on real item 0, because its old position may lie past the new count.
        mLoopAdapter.notifyDataSetChanged();
        mViewPager.setCurrentItem(mLoopAdapter.toDisplayPosition(0), false);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The first turn comes INTERVAL after attaching. Because the Runnable is removed on
        // detach, attaching again never starts a second chain.
        postDelayed(mAutoTurn, INTERVAL);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mAutoTurn);
        super.onDetachedFromWindow();
    }
}
