/*
 * Verifies that PermissionHelper passes the system's real grant result to the listener. The first
 * test denies CAMERA with a simulated result, then grants it through the shadow and asks again; it
 * expects a failure, then a success, and no fragment left behind. The second test returns empty
 * permission and result arrays and expects that to count as a denial.
 */
package com.thl.permissions;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionDialogFragmentTest {
    private final List<String> heard = new ArrayList<>();

    @Test
    public void listenerHearsTheRealGrantResult() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The shadow records permission requests and lets the test grant permissions.
        ShadowActivity shadow = shadowOf(activity);

        PermissionHelper.requestPermission(activity.getSupportFragmentManager(), listener(), Manifest.permission.CAMERA);
        // Idling runs pending fragment transactions and posted work, so the request has reached
        // the activity before it is read back.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.CAMERA), List.of(request.requestedPermissions));
        // Reusing the recorded request code routes this result back to the pending request.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        // With the permission granted, the second request ends in success, and the earlier denial
        // is reported only once.
        shadow.grantPermissions(Manifest.permission.CAMERA);
        PermissionHelper.requestPermission(activity.getSupportFragmentManager(), listener(), Manifest.permission.CAMERA);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("failed [" + Manifest.permission.CAMERA + "]", "success"), heard);
        // Neither request leaves a fragment attached to the activity.
        assertEquals(0, activity.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void anInterruptedRequestIsReportedAsDenied() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PermissionHelper.requestPermission(activity.getSupportFragmentManager(), listener(), Manifest.permission.CAMERA);
        shadowOf(Looper.getMainLooper()).idle();
        // Empty arrays, as for a cancelled request, must still produce one failure that names the
        // requested permission.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, new String[0], new int[0]);

        assertEquals(List.of("failed [" + Manifest.permission.CAMERA + "]"), heard);
    }

    /**
     * Records each result as text; a failure includes the list's toString, such as "failed
     * [android.permission.CAMERA]".
     */
    private RequestPermissionListener listener() {
        return new RequestPermissionListener() {
            @Override
            public void onSuccess() {
                heard.add("success");
            }

            @Override
            public void onFailed(List<String> permissions) {
                heard.add("failed " + permissions);
            }
        };
    }
}
