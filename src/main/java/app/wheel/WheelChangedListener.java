package app.wheel;

import kankan.wheel.widget.WheelView;

/**
 * Listener notified with the previous and new current item index whenever a wheel's current item
 * changes.
 */
public interface WheelChangedListener {
    /**
     * Callback method to be invoked when current item changed
     * @param wheel the wheel view whose state has changed
     * @param oldValue the old value of current item
     * @param newValue the new value of current item
     */
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
