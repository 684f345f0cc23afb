package b;

import android.content.Intent;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * An {@link b.a_2} that takes an {@link Intent} input
 * and returns an {@link androidx.activity.result.a_2} result.
 */
public final class c_2 extends b.a_2<Intent, androidx.activity.result.a_2> {
    /**
     * Shared static instance of the nested helper class.
     */
    public static final a_2 a = new a_2(null);

    @Override
    public androidx.activity.result.a_2 a(int resultCode, Intent intent) {
        // The result code and intent are passed through unchanged, with no check on whether the
        // result was OK.
        return new androidx.activity.result.a_2(resultCode, intent);
    }

    public static final class a_2 {
        private a_2() {
        }

        public a_2(DefaultConstructorMarker marker) {
            this();
        }
    }
}
