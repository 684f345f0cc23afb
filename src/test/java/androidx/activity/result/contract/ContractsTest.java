/*
 * Checks, under Robolectric, how two activity-result contracts turn a result code and an Intent
 * into the caller's result. permissionResult builds the Intent that a permission request hands
 * back, with the name array and the grant array each optional, so the tests can feed
 * RequestMultiplePermissions.parseResult complete, partial and missing data. The last test checks
 * that StartActivityForResult passes its inputs back as they are.
 */
package androidx.activity.result.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResult;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The activity-result contracts turn a result code and an Intent into the caller's result.
 */
@RunWith(RobolectricTestRunner.class)
public class ContractsTest {
    /**
     * These are the extra keys that parseResult reads the names and grant flags from; if they
     * differ from the contract's keys, both permission tests see an Intent without data.
     */
    private static final String PERMISSIONS = "androidx.activity.result.contract.extra.PERMISSIONS";
    private static final String GRANTS = "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS";

    /**
     * names and grants each add one array, so a test can leave one out to build an incomplete
     * result.
     */
    private static Intent permissionResult(boolean names, boolean grants) {
        Intent intent = new Intent();
        if (names) {
            intent.putExtra(PERMISSIONS, new String[] {"android.permission.CAMERA", "android.permission.RECORD_AUDIO"});
        }
        if (grants) {
            // Grants follow the order of the names: CAMERA is denied and RECORD_AUDIO granted, so
            // the expected map pairs them by position as false and true.
            intent.putExtra(GRANTS, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        }
        return intent;
    }

    @Test
    public void grantedResultPairsNamesWithFlags() {
        Map<String, Boolean> result = new RequestMultiplePermissions().parseResult(Activity.RESULT_OK, permissionResult(true, true));

        assertEquals(Map.of("android.permission.CAMERA", false, "android.permission.RECORD_AUDIO", true), result);
    }

    @Test
    public void cancelledOrIncompleteResultGivesEmptyMap() {
        RequestMultiplePermissions contract = new RequestMultiplePermissions();

        // A cancelled result gives an empty map even with complete data; so does a null Intent, or
        // an Intent that lacks either of the two arrays.
        assertTrue(contract.parseResult(Activity.RESULT_CANCELED, permissionResult(true, true)).isEmpty());
        assertTrue(contract.parseResult(Activity.RESULT_OK, null).isEmpty());
        assertTrue(contract.parseResult(Activity.RESULT_OK, permissionResult(false, true)).isEmpty());
        assertTrue(contract.parseResult(Activity.RESULT_OK, permissionResult(true, false)).isEmpty());
    }

    @Test
    public void activityResultIsHandedBackUnchanged() {
        Intent data = new Intent("done");

        ActivityResult result = new StartActivityForResult().parseResult(Activity.RESULT_CANCELED, data);

        assertEquals(Activity.RESULT_CANCELED, result.getResultCode());
        // assertSame requires the very Intent object that was passed in, not an equal copy.
        assertSame(data, result.getData());
    }
}
