// Stand-in for the wheel library's text adapter base (kankan.wheel.widget.adapters.AbstractWheelTextAdapter).
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Adapter for a WheelView whose items are texts shown in views inflated from one layout.
 */
public abstract class AbstractWheelTextAdapter {
    private final LayoutInflater inflater;
    private final int itemLayoutId;
    private int textViewId;

    /**
     * @param context the context to inflate item views with
     * @param itemLayoutId the layout resource of one item view
     * @param textViewId the id of the TextView in the item layout, or 0 when the item view itself
     *        is the TextView
     */
    protected AbstractWheelTextAdapter(Context context, int itemLayoutId, int textViewId) {
        this.inflater = LayoutInflater.from(context);
        this.itemLayoutId = itemLayoutId;
        this.textViewId = textViewId;
    }

    /**
     * Sets the id of the TextView in the item layout that shows an item's text.
     */
    public void setItemTextResource(int id) {
        textViewId = id;
    }

    /**
     * @return the number of items
     */
    public abstract int getItemsCount();

    /**
     * @return the text of the item at index, which is in 0..getItemsCount()-1
     */
    protected abstract CharSequence getItemText(int index);

    /**
     * Returns the view for the item at index: convertView when it is not null, otherwise a view
     * inflated from the item layout, with its text set to getItemText(index), or to empty text when index is
     * outside 0..getItemsCount()-1 (an empty position of the wheel).
     */
    public View getItem(int index, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(itemLayoutId, parent, false);
        }
        TextView text;
        if (textViewId == 0 && view instanceof TextView) {
            text = (TextView) view;
        } else {
            text = (TextView) view.findViewById(textViewId);
        }
        if (text == null) {
            throw new IllegalStateException("No TextView with id " + textViewId + " in the item");
        }
        // The library's adapter returns null for an index outside the items and leaves empty
        // positions to getEmptyItem; this stub returns a view with empty text instead.
        text.setText(index >= 0 && index < getItemsCount() ? getItemText(index) : "");
        return view;
    }
}
