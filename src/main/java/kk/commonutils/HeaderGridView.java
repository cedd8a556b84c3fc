/*
 * Puts full-width header rows above a GridView's items by wrapping the caller's adapter in
 * HeaderAdapter. Each header takes one whole row of columns() cells. The first cell returns the
 * header's FullWidthLayout holder, measured to the grid's inner width, and the other cells return
 * invisible Placeholders of the header's height. Item positions are shifted by headers.size() *
 * columns(), and header cells are reported disabled with no item. Adding a header or changing the
 * column count notifies the wrapper, so the grid lays out again.
 */
package kk.commonutils;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * A GridView with header views above the items, each header spanning the whole row. The adapter
 * given to setAdapter sees its own positions; the header rows come first.
 */
public class HeaderGridView extends GridView {

    /**
     * Holds the FullWidthLayout holders, not the caller's views, in the order they were added;
     * header row i is headers.get(i).
     */
    private final ArrayList<View> headers = new ArrayList<>();
    /**
     * Null until setAdapter gets a non-null adapter; addHeaderView and setNumColumns notify only
     * when it is set.
     */
    private HeaderAdapter headerAdapter;
    // Set by setNumColumns, also while GridView's constructor runs, so it has no initializer.
    private int requestedColumns;

    public HeaderGridView(Context context) {
        super(context);
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Adds a header row; call it before or after setAdapter. */
    public void addHeaderView(View view) {
        FullWidthLayout holder = new FullWidthLayout(getContext());
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // The view keeps its own params when they are FrameLayout ones; otherwise it fills the
        // width and wraps its height.
        holder.addView(view, params instanceof FrameLayout.LayoutParams ? params
                : new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        headers.add(holder);
        if (headerAdapter != null) {
            headerAdapter.notifyDataSetChanged();
        }
    }

    public int getHeaderViewCount() {
        return headers.size();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The headers list is shared, so headers added earlier also apply to each newly wrapped
        // adapter.
        headerAdapter = adapter == null ? null : new HeaderAdapter(adapter);
        super.setAdapter(headerAdapter);
    }

    @Override
    public void setNumColumns(int numColumns) {
        super.setNumColumns(numColumns);
        requestedColumns = numColumns;
        // headerAdapter is still null while GridView's constructor applies the XML value.
        if (headerAdapter != null) {
            headerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * AUTO_FIT is negative and so falls through to the laid-out count. Math.max keeps at least one
     * column, so getView never divides by zero before the first layout.
     */
    private int columns() {
        // getNumColumns gives the count of the last layout (auto_fit is worked out there).
        return requestedColumns > 0 ? requestedColumns : Math.max(1, getNumColumns());
    }

    /** Holds a header and measures it to the grid's full inner width. */
    private class FullWidthLayout extends FrameLayout {
        FullWidthLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Example: in a grid 1080 px wide with 16 px padding on each side, the header is
            // measured at exactly 1048 px. Before the grid is measured the width is 0, and the
            // header keeps the spec it was given.
            int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft()
                    - HeaderGridView.this.getPaddingRight();
            if (width > 0) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /** Fills the rest of a header row, as tall as its header. */
    private static class Placeholder extends View {
        private final View header;

        Placeholder(Context context, View header) {
            super(context);
            this.header = header;
            // INVISIBLE keeps its space in the layout but draws nothing.
            setVisibility(INVISIBLE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Uses the cell width from the grid and the header's latest measured height, so the
            // row is as tall as the header.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), header.getMeasuredHeight());
        }
    }

    private class HeaderAdapter extends BaseAdapter {
        private final ListAdapter adapter;

        HeaderAdapter(ListAdapter adapter) {
            this.adapter = adapter;
            // Forwards the inner adapter's change and invalidation events, so the grid refreshes
            // when the caller's data changes.
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        /**
         * Example: two headers in a three-column grid take cells 0 to 5, and item 0 of the inner
         * adapter sits at position 6.
         */
        private int headerCells() {
            return headers.size() * columns();
        }

        @Override
        public int getCount() {
            return headerCells() + adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return position < headerCells() ? null : adapter.getItem(position - headerCells());
        }

        @Override
        public long getItemId(int position) {
            return position < headerCells() ? -1 : adapter.getItemId(position - headerCells());
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Any header adds disabled cells, so everything is enabled only when there are no
            // headers.
            return headers.isEmpty() && adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return position >= headerCells() && adapter.isEnabled(position - headerCells());
        }

        @Override
        public int getViewTypeCount() {
            // Header cells use IGNORE_ITEM_VIEW_TYPE, so they need no type of their own and are
            // never passed back as convertView.
            return adapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            return position < headerCells() ? IGNORE_ITEM_VIEW_TYPE : adapter.getItemViewType(position - headerCells());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position < headerCells()) {
                // Example with three columns: position 4 lies in header row 1 (4 / 3) at column 1
                // and gets a Placeholder, while position 3 gets the header itself.
                View header = headers.get(position / columns());
                if (position % columns() == 0) {
                    return header;
                }
                // A new Placeholder is made on each call, since cells of an ignored view type are
                // not recycled.
                return new Placeholder(getContext(), header);
            }
            // Only inner item views of a matching type come back as convertView here.
            return adapter.getView(position - headerCells(), convertView, parent);
        }
    }
}
