package app.wheel;

import kankan.wheel.widget.WheelView;

/**
 * Listener notified at the start and at the end of a wheel's scrolling.
 */
public interface WheelScrollListener {
    /**
     * Callback method to be invoked when scrolling started.
     * @param wheel the wheel view whose state has changed.
     */
    void onScrollingStarted(WheelView wheel);
    
    /**
     * Callback method to be invoked when scrolling ended.
     * @param wheel the wheel view whose state has changed.
     */
    void onScrollingFinished(WheelView wheel);
}
