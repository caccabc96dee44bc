/*
 * Stand-in for the wearable support library's GridViewPager (not served): shows one page of its
 * GridPagerAdapter at a time and keeps the pages next to it (same row, next columns; next rows, column 0)
 * laid out beside it, as the real pager does. A horizontal fling moves to the next or previous column, a
 * vertical one to the next or previous row (column 0).
 */
package android.support.wearable.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class GridViewPager extends ViewGroup {
    private static final class Item {
        final int row, column;
        final Object object;

        Item(int row, int column, Object object) {
            this.row = row;
            this.column = column;
            this.object = object;
        }
    }

    private GridPagerAdapter adapter;
    private final List<Item> items = new ArrayList<>();
    private int row, column;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            clearPages();
            row = Math.min(row, Math.max(0, adapter.getRowCount() - 1));
            column = adapter.getRowCount() == 0 ? 0 : Math.min(column, Math.max(0, adapter.getColumnCount(row) - 1));
            populate();
        }
    };
    private final GestureDetector gestures;

    public GridViewPager(Context context) {
        this(context, null);
    }

    public GridViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            // A fling switches to the neighbouring page at once, and the pages never follow the
            // finger before it. The library's GridViewPager drags the pages along with the finger
            // and scrolls them into place.
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                if (Math.abs(vx) > Math.abs(vy)) setCurrentItem(row, column + (vx < 0 ? 1 : -1));
                else setCurrentItem(row + (vy < 0 ? 1 : -1), 0);
                return true;
            }
        });
    }

    public void setAdapter(GridPagerAdapter newAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
            clearPages();
        }
        adapter = newAdapter;
        row = 0;
        column = 0;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
            populate();
        }
    }

    public GridPagerAdapter getAdapter() {
        return adapter;
    }

    public Point getCurrentItem() {
        return new Point(column, row);
    }

    public void setCurrentItem(int newRow, int newColumn) {
        if (adapter == null || newRow < 0 || newRow >= adapter.getRowCount()
                || newColumn < 0 || newColumn >= adapter.getColumnCount(newRow)) return;
        row = newRow;
        column = newColumn;
        populate();
    }

    /**
     * The stub keeps only the direct neighbours of the current page. The library's GridViewPager
     * lets setOffscreenPageCount keep more pages around it.
     */
    private boolean near(int r, int c) {
        return (r == row && Math.abs(c - column) <= 1) || (c == 0 && Math.abs(r - row) == 1);
    }

    private void clearPages() {
        adapter.startUpdate(this);
        for (Item item : items) adapter.destroyItem(this, item.row, item.column, item.object);
        items.clear();
        adapter.finishUpdate(this);
    }

    /** Destroys the pages that are no longer near the current one and makes those that now are. */
    private void populate() {
        adapter.startUpdate(this);
        for (int i = items.size() - 1; i >= 0; i--) {
            Item item = items.get(i);
            if (!near(item.row, item.column)) {
                adapter.destroyItem(this, item.row, item.column, item.object);
                items.remove(i);
            }
        }
        for (int r = Math.max(0, row - 1); r <= Math.min(adapter.getRowCount() - 1, row + 1); r++) {
            for (int c = 0; c < adapter.getColumnCount(r); c++) {
                if (!near(r, c)) continue;
                boolean made = false;
                for (Item item : items) made |= item.row == r && item.column == c;
                if (!made) items.add(new Item(r, c, adapter.instantiateItem(this, r, c)));
            }
        }
        adapter.finishUpdate(this);
        requestLayout();
        invalidate();
    }

    private Item itemOf(View child) {
        for (Item item : items) if (adapter.isViewFromObject(child, item.object)) return item;
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int h = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(w, h);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l, h = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Item item = itemOf(child);
            int x = item == null ? 0 : (item.column - column) * w;
            int y = item == null ? 0 : (item.row - row) * h;
            child.layout(x, y, x + w, y + h);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        gestures.onTouchEvent(ev);
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return gestures.onTouchEvent(ev);
    }
}
