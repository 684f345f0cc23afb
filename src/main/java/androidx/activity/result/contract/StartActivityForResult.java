package androidx.activity.result.contract;

import android.content.Intent;

import androidx.activity.result.ActivityResult;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * An {@link ActivityResultContract} that takes an {@link Intent} input
 * and returns an {@link ActivityResult} result.
 */
public final class StartActivityForResult extends ActivityResultContract<Intent, ActivityResult> {
    /**
     * Shared instance of the companion class.
     */
    public static final Companion Companion = new Companion(null);

    /**
     * Even a cancelled result is wrapped, so callers must check the result code themselves.
     */
    @Override
    public ActivityResult parseResult(int resultCode, Intent intent) {
        // The result code and intent are passed through unchanged, with no check on whether the
        // result was OK.
        return new ActivityResult(resultCode, intent);
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * The marker is ignored; this overload only lets the static field reach the private
         * constructor.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
