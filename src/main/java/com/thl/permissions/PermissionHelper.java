/*
 * Entry point for runtime permission requests: it ignores a null or empty permission list and
 * otherwise passes the names and listener to PermissionDialogFragment.show on the given manager.
 */
package com.thl.permissions;

import androidx.fragment.app.FragmentManager;

public class PermissionHelper {
    /**
     *
     * @param permissions 需要申请的权限
     */
    public static void requestPermission(FragmentManager manager, RequestPermissionListener listener, String ...permissions){
        if(permissions == null || permissions.length == 0){
            return;
        }
        PermissionDialogFragment.show(manager, permissions, listener);
    }
}
