/*
 * Serializable permission callback where onSuccess must be implemented and onFailed, given a list
 * of permission names, does nothing unless overridden.
 */
package com.thl.permissions;

import java.io.Serializable;
import java.util.List;

public abstract class RequestPermissionListener implements Serializable{
    public abstract void onSuccess();
    public void onFailed(List<String> shouldShowRequest){}
}
