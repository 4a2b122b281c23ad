package com.thl.permissions;

import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Headless fragment that asks for the permissions not yet granted and answers the listener from
 * the grant result, then removes itself.
 */
public class PermissionDialogFragment extends Fragment {
    private static final String TAG = "PermissionDialogFragment";
    /**
     * Lets onRequestPermissionsResult ignore results of other requests.
     */
    private static final int REQUEST_CODE = 101;
    private String[] permissions;
    // Kept in a field, not the arguments: an anonymous listener may hold objects that cannot be
    // serialised when the state is saved.
    private RequestPermissionListener listener;

    /**
     * Added without UI. commitAllowingStateLoss lets this run after the state is saved, though the
     * request may then be lost.
     */
    public static void show(FragmentManager manager, String[] permissions, RequestPermissionListener listener) {
        PermissionDialogFragment fragment = new PermissionDialogFragment();
        fragment.permissions = permissions;
        fragment.listener = listener;
        manager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored after the process was killed: the request and its listener are gone.
        if (listener == null) {
            remove();
            return;
        }
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(requireContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // Everything is already granted, so the listener is answered at once and no system dialog
        // shows.
        if (missing.isEmpty()) {
            listener.onSuccess();
            remove();
        } else {
            // The fragment's own requestPermissions, so the result comes back to this fragment.
            requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        List<String> denied = new ArrayList<>();
        if (permissions.length == 0) {
            // Interrupted request: report the requested permissions that are still not granted.
            for (String permission : this.permissions) {
                if (ContextCompat.checkSelfPermission(requireContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                    denied.add(permission);
                }
            }
        }
        // Only denied names go to onFailed, so its list is never empty.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        if (denied.isEmpty()) {
            listener.onSuccess();
        } else {
            listener.onFailed(denied);
        }
        // Removed after every answer, so one instance serves exactly one request.
        remove();
    }

    private void remove() {
        requireFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }
}
