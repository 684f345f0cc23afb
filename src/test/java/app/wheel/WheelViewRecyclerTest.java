/*
 * Drives WheelViewRecycler.recycleItems on a plain LinearLayout whose children are tagged with
 * item numbers, using a WheelView whose adapter has ten items. recycleItems removes the children
 * that the filter rejects and returns the new first item number. The test then drains
 * getCachedView and getVisibleView, which hand back the detached views one at a time in the order
 * they were detached and then null. Indices 0 to 9 end up in the visible pool; negative indices
 * and those past 9 end up in the cached pool.
 */
package app.wheel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * recycleItems detaches the children the filter rejects, keeps the layout's first item number
 * right and sorts the detached views into the item and empty-position pools.
 */
@RunWith(RobolectricTestRunner.class)
public class WheelViewRecyclerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private WheelView wheel;
    private WheelViewRecycler recycler;

    @Before
    public void setUp() {
        wheel = new WheelView(context);
        // The ten items decide which detached indices count as items; anything below 0 or above 9
        // is an empty position.
        wheel.setViewAdapter(new AbstractWheelTextAdapter(context, android.R.layout.simple_list_item_1, android.R.id.text1) {
            @Override
            public int getItemsCount() {
                return 10;
            }

            @Override
            protected CharSequence getItemText(int index) {
                return String.valueOf(index);
            }
        });
        recycler = new WheelViewRecycler(wheel);
    }

    /** A layout whose children are tagged with item numbers first..last. */
    private LinearLayout layout(int first, int last) {
        LinearLayout layout = new LinearLayout(context);
        for (int item = first; item <= last; item++) {
            View child = new View(context);
            child.setTag(item);
            layout.addView(child);
        }
        return layout;
    }

    private static List<Object> tags(LinearLayout layout) {
        List<Object> tags = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            tags.add(layout.getChildAt(i).getTag());
        }
        return tags;
    }

    @Test
    public void removesRejectedItemsAndAdvancesFirstItem() {
        LinearLayout layout = layout(-2, 4);

        // The filter keeps 0, 1 and 3. Removing -2 and -1 from the front moves the first item from
        // -2 to 0, while removing 2 and 4 from inside leaves it there.
        int first = recycler.recycleItems(layout, -2, index -> index == 0 || index == 1 || index == 3);

        assertEquals(0, first);
        assertEquals(List.of(0, 1, 3), tags(layout));
        // -2 and -1 are empty positions; 2 and 4 are items of the adapter.
        assertEquals(-2, recycler.getCachedView().getTag());
        assertEquals(-1, recycler.getCachedView().getTag());
        assertNull(recycler.getCachedView());
        assertEquals(2, recycler.getVisibleView().getTag());
        assertEquals(4, recycler.getVisibleView().getTag());
        assertNull(recycler.getVisibleView());
    }

    @Test
    public void keptFirstChildKeepsFirstItemAndPositionsPastTheEndAreEmpty() {
        LinearLayout layout = layout(8, 11);

        // Child 8 is kept, so the first item stays 8; 9 is an item, while 10 and 11 lie past the
        // ten-item count and are empty positions.
        int first = recycler.recycleItems(layout, 8, index -> index == 8);

        assertEquals(8, first);
        assertEquals(List.of(8), tags(layout));
        assertEquals(9, recycler.getVisibleView().getTag());
        assertNull(recycler.getVisibleView());
        assertEquals(10, recycler.getCachedView().getTag());
        assertEquals(11, recycler.getCachedView().getTag());
    }

    @Test
    public void clearCacheEmptiesBothPools() {
        // A filter that rejects every index detaches -1 into the cached pool and 0 and 1 into the
        // visible pool, so clearCache must empty both.
        recycler.recycleItems(layout(-1, 1), -1, index -> false);
        recycler.clearCache();

        assertNull(recycler.getVisibleView());
        assertNull(recycler.getCachedView());
    }
}
