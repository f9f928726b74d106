/*
 * Replacement for com.nabinbhandari.android.permissions, which no package registry serves:
 * the callbacks of Permissions.check.
 */
package com.nabinbhandari.android.permissions;

import android.content.Context;

import java.util.ArrayList;

public abstract class PermissionHandler {

    public abstract void onGranted();

    /**
     * Called with the permissions that are not granted. Returns true when the refusal was handled.
     */
    public boolean onBlocked(Context context, ArrayList<String> blockedList) {
        return false;
    }
}
