/*
 * Turns the result Intent of a multiple-permission request into a map from each permission name to
 * whether it was granted. A result code other than RESULT_OK, a null intent or either extra being
 * absent all give an empty map, so callers cannot tell a cancelled request from an empty one.
 */
package androidx.activity.result.contract;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Map;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * An {@link ActivityResultContract} that takes multiple permissions, in the form of a String array,
 * and returns a result in the form of a Map<String, Boolean>
 */
public final class RequestMultiplePermissions extends ActivityResultContract<String[], Map<String, Boolean>> {
    /**
     * Shared instance of the companion class.
     */
    public static final Companion Companion = new Companion(null);

    @Override
    public Map<String, Boolean> parseResult(int resultCode, Intent intent) {
        if (resultCode != Activity.RESULT_OK) return MapsKt.emptyMap();
        if (intent == null) return MapsKt.emptyMap();
        String[] permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
        int[] grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
        if (grantResults == null || permissions == null) return MapsKt.emptyMap();
        // Each grant code becomes a Boolean: for grantResults [0, -1], PERMISSION_GRANTED is 0, so
        // the list is [true, false].
        ArrayList<Boolean> result = new ArrayList<>(grantResults.length);
        for (int i = 0; i < grantResults.length; i++) {
            result.add(i, grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }
        // zip pairs names and flags by position and stops at the shorter list, so extra names or
        // codes are dropped; with permissions ["A","B"] this yields {A=true, B=false}, and a
        // repeated name keeps its last pair.
        return MapsKt.toMap(CollectionsKt.zip(ArraysKt.asList(permissions), result));
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
