/*
 * Five void callbacks for listeners; onContentUpdated alone receives a content UUID string.
 */
package com.allenix.allenix.appixcontentlibrary.content;

public interface  PackageDownloadedListener {
    void onEventUpdated();
    void updateEventInMenu();
    void onShowEventChooser();
    void onContentUpdated(String contentUUID);
    void onMediaPackUpdateFound();
}
