// Stand-in for an activity result (androidx.activity.result.ActivityResult).
package androidx.activity.result;

import android.content.Intent;

/**
 * Result code and data intent of a finished activity.
 */
public final class ActivityResult {
    private final int resultCode;
    private final Intent data;

    /**
     * Unlike the androidx class, this stub is not Parcelable.
     */
    public ActivityResult(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.data = data;
    }

    public int getResultCode() {
        return resultCode;
    }

    public Intent getData() {
        return data;
    }
}
