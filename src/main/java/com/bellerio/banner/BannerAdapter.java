/*
 * Builds each banner page in code: a FrameLayout holding a centre-cropped image that fills it,
 * with a title strip along its bottom edge. The subclass fills both through displayImage and
 * displayTitle, given the list item at that position. HRBanner sets onItemClickListener and wraps
 * this adapter in a LoopPagerAdapter. The pager then asks for pages through these PagerAdapter
 * methods and removes them again.
 */
package com.bellerio.banner;

import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public abstract class BannerAdapter<T> extends PagerAdapter {

    /**
     * The list is kept by reference, not copied, and getCount reads its size on every call, so
     * refilling it in place changes the pages once the adapter is notified.
     */
    private List<T> mDatas;

    /**
     * Package-private so that HRBanner can assign it; it is read at click time, so pages built
     * earlier use whatever listener is set when they are tapped.
     */
    HRBanner.OnBannerItemClickListener onItemClickListener;

    public BannerAdapter(List<T> datas) {
        mDatas = datas;
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key object, so matching a view to
        // its key is a plain identity check.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        FrameLayout itemView = new FrameLayout(container.getContext());
        ImageView imageView = new ImageView(container.getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        itemView.addView(imageView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView tvTitle = new TextView(container.getContext());
        tvTitle.setTextColor(Color.WHITE);
        tvTitle.setBackgroundColor(0x66000000);
        tvTitle.setPadding(20, 10, 20, 10);
        itemView.addView(tvTitle, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        // The page takes the item at the very position it is asked for, so the position must lie
        // within the list's size.
        T item = mDatas.get(position);
        displayImage(imageView, item);
        displayTitle(tvTitle, item);
        // A subclass that sets no title leaves the text empty, and the strip is then removed from
        // layout instead of drawing an empty dark band over the image.
        if (tvTitle.getText().length() == 0) {
            tvTitle.setVisibility(View.GONE);
        }
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    // The position captured when the page was built is what the listener receives.
                    onItemClickListener.onItemClick(position);
                }
            }
        });
        // The view must be added to the container and returned as the key, or isViewFromObject and
        // destroyItem would not find it.
        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * Called once for each page built, with the item that page shows.
     */
    public abstract void displayImage(ImageView imageView, T item);

    /**
     * Called right after displayImage for the same item; leaving the text empty hides the strip.
     */
    protected abstract void displayTitle(TextView tvTitle, T item);
}
