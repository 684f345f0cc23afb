// Stand-in for the kankan wheel library's WheelView, as a plain vertical list of items.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.LinearLayout;

import app.wheel.WheelViewRecycler;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

/**
 * Shows the visible items of its adapter centred around the current item, which has a
 * highlighted background. Dragging moves the current item by whole items (dragging down goes to
 * lower indices), and tapping a row selects that row's item.
 */
public class WheelView extends LinearLayout {
    private static final int CURRENT_COLOR = 0x4000A0FF;

    private final WheelViewRecycler recycler = new WheelViewRecycler(this);
    private final int touchSlop;
    private AbstractWheelTextAdapter viewAdapter;
    private int visibleItems = 5;
    private boolean drawShadows = true;
    private int currentItem;
    // Item index of the first child; the children hold consecutive indices from it.
    private int firstItem;
    private float downY;
    private int downItem;
    private boolean dragging;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Sets the adapter, drops the views of the previous one and rebuilds the items.
     */
    public void setViewAdapter(AbstractWheelTextAdapter adapter) {
        viewAdapter = adapter;
        removeAllViews();
        recycler.clearCache();
        if (adapter == null || currentItem >= adapter.getItemsCount()) {
            currentItem = 0;
        }
        rebuild();
    }

    public AbstractWheelTextAdapter getViewAdapter() {
        return viewAdapter;
    }

    /**
     * Sets how many items are shown: the current one and count / 2 on each side of it.
     */
    public void setVisibleItems(int count) {
        visibleItems = count;
        rebuild();
    }

    public void setDrawShadows(boolean drawShadows) {
        // Only stored in this stub; the library's WheelView draws top and bottom shadows when this
        // is set.
        this.drawShadows = drawShadows;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Makes index the current item; ignored when there is no adapter or index is outside
     * 0..count-1.
     */
    public void setCurrentItem(int index) {
        if (viewAdapter == null || index < 0 || index >= viewAdapter.getItemsCount()) {
            return;
        }
        currentItem = index;
        rebuild();
    }

    /**
     * @return whether the wheel is cyclic; it never is, so positions outside the items stay empty
     */
    public boolean isCyclic() {
        // Always false in this stub; the library's WheelView has setCyclic, and a cyclic wheel
        // wraps indices instead of leaving empty positions.
        return false;
    }

    /**
     * Recycles the children that left the window around the current item, adds views for the
     * missing positions and highlights the current item.
     */
    private void rebuild() {
        if (viewAdapter == null) {
            removeAllViews();
            return;
        }
        final int first = currentItem - visibleItems / 2;
        final int last = currentItem + visibleItems / 2;
        if (getChildCount() > 0) {
            firstItem = recycler.recycleItems(this, firstItem,
                    index -> index >= first && index <= last);
        }
        if (getChildCount() == 0) {
            firstItem = first;
        }
        for (int index = firstItem - 1; index >= first; index--) {
            addView(itemView(index), 0);
            firstItem = index;
        }
        for (int index = firstItem + getChildCount(); index <= last; index++) {
            addView(itemView(index));
        }
        for (int i = 0; i < getChildCount(); i++) {
            int color = firstItem + i == currentItem ? CURRENT_COLOR : Color.TRANSPARENT;
            getChildAt(i).setBackgroundColor(color);
        }
    }

    private View itemView(int index) {
        boolean real = index >= 0 && index < viewAdapter.getItemsCount();
        View convertView = real ? recycler.getVisibleView() : recycler.getCachedView();
        return viewAdapter.getItem(index, convertView, this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || viewAdapter == null || getChildCount() == 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                downItem = currentItem;
                dragging = false;
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                float dy = event.getY() - downY;
                if (Math.abs(dy) >= touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    int itemHeight = getChildAt(0).getMeasuredHeight();
                    if (itemHeight > 0) {
                        // Jumps by whole items in this stub; the library scrolls smoothly and then
                        // settles on the nearest item.
                        int target = downItem - (int) (dy / itemHeight);
                        setCurrentItem(Math.max(0, Math.min(target, viewAdapter.getItemsCount() - 1)));
                    }
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    selectRowAt(event.getY());
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * Makes the item of the row at y the current item; empty rows are ignored.
     */
    private void selectRowAt(float y) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (y >= child.getTop() && y < child.getBottom()) {
                setCurrentItem(firstItem + i);
                return;
            }
        }
    }
}
