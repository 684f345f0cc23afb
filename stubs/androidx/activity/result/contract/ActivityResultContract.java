// Stand-in for the activity-result contract base (androidx.activity.result.contract.ActivityResultContract).
package androidx.activity.result.contract;

import android.content.Intent;

/**
 * Contract that turns an activity's result into a value of type O.
 *
 * @param <I> the input type of the contract
 * @param <O> the output type of the contract
 */
public abstract class ActivityResultContract<I, O> {
    /**
     * Converts the result code and data of a finished activity into the output value.
     */
    public abstract O parseResult(int resultCode, Intent intent);
}
