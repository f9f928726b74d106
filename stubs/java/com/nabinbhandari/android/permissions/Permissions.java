/*
 * Replacement for com.nabinbhandari.android.permissions, which no package registry serves. It
 * checks the permissions with ContextCompat and reports granted or the refused ones; it asks
 * nothing itself.
 */
package com.nabinbhandari.android.permissions;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class Permissions {

    public static class Options {
    }

    /**
     * Rationale and options are ignored and nothing is asked; every permission not granted goes to
     * onBlocked, whose result is dropped.
     */
    public static void check(Context context, String[] permissions, String rationale,
                             Options options, PermissionHandler handler) {
        ArrayList<String> blocked = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                blocked.add(permission);
            }
        }
        if (blocked.isEmpty()) {
            handler.onGranted();
        } else {
            handler.onBlocked(context, blocked);
        }
    }
}
