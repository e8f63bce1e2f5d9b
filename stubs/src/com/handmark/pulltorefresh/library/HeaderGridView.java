// Stand-in for a header-capable GridView (the served PullToRefresh library has none): each header takes a whole row.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A GridView with header views above the items. Each header occupies one whole row: the first
 * cell of the row holds the header, stretched to the grid's full width, and the remaining
 * numColumns - 1 cells are empty views of the same height. Adapter positions therefore count
 * numColumns cells per header before the first item.
 */
public class HeaderGridView extends GridView {
    private final List<Header> headers = new ArrayList<Header>();
    private HeaderAdapter headerAdapter;

    public HeaderGridView(Context context) {
        super(context);
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Adds a header row below the headers already added. */
    public void addHeaderView(View view) {
        headers.add(new Header(view));
        if (headerAdapter != null) {
            headerAdapter.notifyChanged();
        }
    }

    /** Removes a header row; returns whether the view was a header. */
    public boolean removeHeaderView(View view) {
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).view == view) {
                headers.get(i).container.removeView(view);
                headers.remove(i);
                if (headerAdapter != null) {
                    headerAdapter.notifyChanged();
                }
                return true;
            }
        }
        return false;
    }

    public int getHeaderViewCount() {
        return headers.size();
    }

    /** Shows the adapter's items below the header rows; getAdapter() returns the wrapping adapter. */
    @Override
    public void setAdapter(ListAdapter adapter) {
        headerAdapter = adapter == null ? null : new HeaderAdapter(adapter);
        super.setAdapter(headerAdapter);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The column count is only known once the grid has been measured.
        if (headerAdapter != null) {
            headerAdapter.setColumns(getNumColumns());
        }
    }

    private int innerWidth() {
        return getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
    }

    /** One header: the view, the full-width frame it sits in, and the empty cells of its row. */
    private final class Header {
        final View view;
        final FullWidthFrame container;
        final List<View> fillers = new ArrayList<View>();

        Header(View view) {
            this.view = view;
            container = new FullWidthFrame(getContext());
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp == null) {
                lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            container.addView(view, lp);
        }

        View filler(int index) {
            while (fillers.size() <= index) {
                fillers.add(new Filler(getContext(), container));
            }
            return fillers.get(index);
        }
    }

    /** Holds a header; measures itself as wide as the grid rather than one column. */
    private final class FullWidthFrame extends FrameLayout {
        FullWidthFrame(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = innerWidth();
            if (width > 0) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /** An empty cell beside a header, as tall as the header so the row keeps its height. */
    private static final class Filler extends View {
        private final View header;

        Filler(Context context, View header) {
            super(context);
            this.header = header;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), header.getMeasuredHeight());
        }
    }

    /** Puts the header rows in front of the wrapped adapter's items. */
    private final class HeaderAdapter implements WrapperListAdapter {
        private final ListAdapter adapter;
        private final DataSetObservable observable = new DataSetObservable();
        private int columns = 1;

        HeaderAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        void setColumns(int numColumns) {
            int c = Math.max(1, numColumns);
            if (c != columns) {
                columns = c;
                if (!headers.isEmpty()) {
                    notifyChanged();
                }
            }
        }

        void notifyChanged() {
            observable.notifyChanged();
        }

        private int headerCells() {
            return headers.size() * columns;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public int getCount() {
            return headerCells() + adapter.getCount();
        }

        @Override
        public boolean isEmpty() {
            return getCount() == 0;
        }

        @Override
        public Object getItem(int position) {
            int cells = headerCells();
            if (position < cells) {
                return position % columns == 0 ? headers.get(position / columns).view : null;
            }
            return adapter.getItem(position - cells);
        }

        @Override
        public long getItemId(int position) {
            int cells = headerCells();
            return position < cells ? -1 : adapter.getItemId(position - cells);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int cells = headerCells();
            if (position < cells) {
                Header header = headers.get(position / columns);
                int column = position % columns;
                return column == 0 ? header.container : header.filler(column - 1);
            }
            return adapter.getView(position - cells, convertView, parent);
        }

        @Override
        public int getItemViewType(int position) {
            int cells = headerCells();
            return position < cells ? ITEM_VIEW_TYPE_HEADER_OR_FOOTER : adapter.getItemViewType(position - cells);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return headers.isEmpty() && adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            int cells = headerCells();
            return position >= cells && adapter.isEnabled(position - cells);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            observable.registerObserver(observer);
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            observable.unregisterObserver(observer);
            adapter.unregisterDataSetObserver(observer);
        }
    }
}
