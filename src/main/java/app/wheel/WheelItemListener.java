package app.wheel;

import kankan.wheel.widget.WheelView;

/**
 * Listener notified when the user taps an item on a wheel.
 */
public interface WheelItemListener {
    /**
     * Callback method to be invoked when an item was selected
     * @param wheel the wheel view whose state has changed
     * @param indexOnTouch item clicked
     */
    void onItemSelected(WheelView wheel, int indexOnTouch);
}
