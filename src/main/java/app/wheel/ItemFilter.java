package app.wheel;

/**
 * Tells WheelViewRecycler.recycleItems which item indices stay in the wheel's window.
 */
public interface ItemFilter {
    /**
     * @param index the item index
     * @return true when the item stays in the wheel, false when it is recycled
     */
    boolean accepts(int index);
}
