package app.wheel;

import android.view.View;
import android.widget.LinearLayout;

import java.util.LinkedList;
import java.util.List;

import kankan.wheel.widget.WheelView;

/**
 * Keeps detached item views of one wheel in two pools, views for real items and views for empty
 * positions, so they can be reused.
 */
public class WheelViewRecycler {
    private WheelView wheel;
    private List<View> visibleViews;
    private List<View> cachedViews;
    
    public WheelViewRecycler(WheelView wheel) {
        this.wheel = wheel;
    }

    /**
     * Creates the list lazily on first use, so callers must store the returned list.
     */
    private List<View> addToList(View view, List<View> list) {
        if (list == null) {
            list = new LinkedList<View>();
        }
        list.add(view);
        return list;
    }

    /**
     * Removes and returns the head of the list, or null when the list is null or empty.
     */
    private View pollFirst(List<View> list) {
        if (list != null && list.size() > 0) {
            View view = list.get(0);
            list.remove(0);
            return view;
        }
        return null;
    }
    
    private void recycleView(View view, int index) {
        int count = wheel.getViewAdapter().getItemsCount();
        // Out-of-range positions hold empty items unless the wheel reports true from isCyclic(); those
        // views go to the empty-item pool.
        if ((index < 0 || index >= count) && !wheel.isCyclic()) {
            // push empty items to cache
            cachedViews = addToList(view, cachedViews);
        } else {
            // Wraps a negative index into range, e.g. with count 10 an index of -3 becomes 7; a
            // count of zero would loop forever here.
            while (index < 0) {
                index += count;
            }
            index %= count;
            visibleViews = addToList(view, visibleViews);
        }
    }

    /**
     * Clears all cached views
     */
    public void clearCache() {
        if (visibleViews != null) {
            visibleViews.clear();
        }
        if (cachedViews != null) {
            cachedViews.clear();
        }
    }
    
    /**
     * Retrieves a view from the cache of empty items.
     * @return cached view, or null if there is none
     */
    public View getCachedView() {
        return pollFirst(cachedViews);
    }
    
    /**
     * Retrieves a view from the cache of item views.
     * @return cached item view, or null if there is none
     */
    public View getVisibleView() {
        return pollFirst(visibleViews);
    }
    
    /**
     * Recycles items from specified layout.
     * There are saved only items not included to specified range.
     * All the cached items are removed from original layout.
     * @param layout the layout containing items to be cached
     * @param firstItem the number of first item in layout
     * @param filter the filter
     *
     * @return the number of first item
     */
    public int recycleItems(LinearLayout layout, int firstItem, ItemFilter filter) {
        // Walks the layout's children alongside their item numbers, keeping accepted ones and
        // detaching the rest.
        int index = firstItem;
        for (int i = 0; i < layout.getChildCount();) {
            if (filter.accepts(index)) {
                i++;
                index++;
                continue;
            }
            recycleView(layout.getChildAt(i), index);
            layout.removeViewAt(i);
            // When the first child is removed, the layout now starts one item later, so the
            // returned first item number advances.
            if (i == 0) {
                // first item
                firstItem++;
            }
            // No i++ after a removal because the next child has shifted into slot i.
            index++;
        }
        return firstItem;
    }
}
