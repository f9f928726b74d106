/*
 * Single callback receiving a minimum app version string and an update-available flag.
 */
package com.allenix.allenix.appixcontentlibrary.content;

public interface VersionCheckListener {
    public void onMinVersionCheckResult(String minAppVersion, boolean isUpdateAvailable);
}
