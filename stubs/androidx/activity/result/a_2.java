// Stand-in for an activity result (androidx.activity.result.ActivityResult).
package androidx.activity.result;

import android.content.Intent;

/**
 * Result code and data intent of a finished activity.
 */
public final class a_2 {
    private final int resultCode;
    private final Intent data;

    public a_2(int resultCode, Intent data) {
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
