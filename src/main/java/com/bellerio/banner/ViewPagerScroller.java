/*
 * A Scroller that replaces a ViewPager's private mScroller field through reflection, so that page
 * scrolls started by that pager run for a fixed duration in milliseconds. The duration is 800
 * unless attachToPager sets another. Both startScroll overloads use the stored duration and ignore
 * any duration the caller passes.
 */
package com.bellerio.banner;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.widget.Scroller;

import java.lang.reflect.Field;

public class ViewPagerScroller extends Scroller {
    private int duration = 800;

    ViewPagerScroller(Context context) {
        super(context);
    }

    void attachToPager(ViewPager viewPager,int duration) {
        this.duration=duration;
        try {
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            scroller.set(viewPager, this);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, duration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, this.duration);
    }
}
