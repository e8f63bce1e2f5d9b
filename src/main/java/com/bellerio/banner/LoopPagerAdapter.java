/*
 * Wraps a PagerAdapter so that a ViewPager can appear to loop. When there are two or more real
 * pages, it reports two extra positions, one before the first page and one after the last. Every
 * pager position is mapped back to a real index before instantiation, destruction and primary-item
 * calls are passed to the wrapped adapter. toDisplayPosition maps the other way, from a real index
 * to its pager position.
 */
package com.bellerio.banner;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public class LoopPagerAdapter extends PagerAdapter {

    private PagerAdapter mAdapter;

    LoopPagerAdapter(PagerAdapter adapter) {
        mAdapter = adapter;
    }

    int getRealCount() {
        return mAdapter.getCount();
    }

    /**
     * Converts a pager position to a real index by shifting back one and wrapping. With 3 real
     * pages, pager positions 0..4 map to 2, 0, 1, 2, 0, so each end position shows the real page
     * from the opposite end.
     */
    int toRealPosition(int position) {
        int realCount = getRealCount();
        // With no real pages the modulo below would divide by zero, so 0 is returned instead.
        if (realCount == 0) {
            return 0;
        }
        int realPosition = (position - 1) % realCount;
        // Java's % keeps the sign of the dividend, so pager position 0 gives -1 % 3 = -1, and
        // adding realCount turns that into 2.
        if (realPosition < 0) {
            realPosition += realCount;
        }

        return realPosition;
    }

    /**
     * The +1 offset applies only when the extra end positions exist, which matches the condition
     * in getCount.
     */
    int toDisplayPosition(int realPosition) {
        if(getRealCount()>1)
        {
            return realPosition+1;
        }
        else
        {
            return realPosition;
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        mAdapter.destroyItem(container,toRealPosition(position),object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        mAdapter.finishUpdate(container);
    }

    @Override
    public int getCount() {
        // One real page is not padded, so it cannot be swiped past; two or more get two extra
        // positions, for example 3 becomes 5.
        return (mAdapter.getCount() <= 1) ? mAdapter.getCount() :
                mAdapter.getCount() + 2;
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page is reported as changed, so on notifyDataSetChanged the ViewPager destroys and
        // re-instantiates all of its pages.
        return POSITION_NONE;//将此设为NONE去刷新
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return mAdapter.instantiateItem(container,toRealPosition(position));
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return mAdapter.isViewFromObject(view,object);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        mAdapter.setPrimaryItem(container, toRealPosition(position), object);
    }

    @Override
    public void startUpdate(ViewGroup container) {
        mAdapter.startUpdate(container);
    }
}
