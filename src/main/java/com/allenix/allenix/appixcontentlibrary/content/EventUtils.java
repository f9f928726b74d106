/*
 * Manages where each event's downloaded files live and how events are saved. Remote events keep
 * files in a folder named after their id under the app files directory. Locally defined ones
 * resolve to a relative asset path and are never deleted. updateToMultiEvent moves files from the
 * older flat layout into that folder. The delete methods remove files and clear the matching
 * fields. Downloaded events are saved in AppPreferences as one JSON list and read back into a map
 * keyed by id.
 */
package com.allenix.allenix.appixcontentlibrary.content;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.grandcentrix.tray.AppPreferences;

public class EventUtils {

    static final String ACTIVE_EVENT_PREFS_KEY = "EventKey";
    private static final String TAG = EventUtils.class.getSimpleName();
    private static final String DOWNLOADED_EVENTS_PREFS_KEY = "DownloadedEventsKey";

    static final String SUBSCRIBED_FIREBASE_TOPICS = "SubscribedFirebaseTopicsKey";
    /**
     * Relative, with no files-directory prefix, because locally defined events point at bundled
     * asset files.
     */
    private static String LOCAL_EVENT_ASSET_PATH = "local_events/";

    private Context mContext;
    private AppPreferences mPreferences;

    EventUtils(Context context, AppPreferences prefs) {
        mContext = context;
        mPreferences = prefs;
    }

    /**
     * The app's private files directory with a trailing separator, which is the base for every
     * event path.
     */
    String eventsFilePath() {
        return mContext.getFilesDir().getPath() + File.separator;
    }

    /**
     * For id "e1" this gives "<filesDir>/e1/".
     */
    String eventSubFolderFilePath(String eventId) {
        return eventsFilePath() + eventId + "/";
    }

    /**
     * Keeps only the file name of the stored value and places it under the asset path or the event
     * folder. It returns null when the stored value is null or empty.
     */
    private String fullPathForEventFile(Event event, String localFile) {
        String fullPath = null;
        if (!TextUtils.isEmpty(localFile)) {
            String fileName = new File(localFile).getName();
            if (event.isLocallyDefined()) {
                fullPath = LOCAL_EVENT_ASSET_PATH + fileName;
            } else {
                fullPath = eventSubFolderFilePath(event.id) + fileName;
            }
        }
        return fullPath;
    }

    /**
     * Same as above, but resolves remote files directly in the files directory, the flat layout
     * used before per-event folders. It is used only as the source of a migration move.
     */
    private String oldFullPathForEventFile(Event event, String localFile) {
        String fullPath = null;
        if (!TextUtils.isEmpty(localFile)) {
            String fileName = new File(localFile).getName();
            if (event.isLocallyDefined()) {
                fullPath = LOCAL_EVENT_ASSET_PATH + fileName;
            } else {
                fullPath = mContext.getFilesDir().getPath() + File.separator + fileName;
            }
        }
        return fullPath;
    }

    public String fullDownloadedHeaderPath(Event event) {
        return fullPathForEventFile(event, event.downloadedHeaderPath);
    }

    public String fullDownloadedDetailsPath(Event event) {
        return fullPathForEventFile(event, event.downloadedDetailsPath);
    }

    public String fullDownloadedContentPath(Event event) {
        return fullPathForEventFile(event, event.downloadedContentPath);
    }

    private String oldFullDownloadedHeaderPath(Event event) {
        return oldFullPathForEventFile(event, event.downloadedHeaderPath);
    }

    private String oldFullDownloadedDetailsPath(Event event) {
        return oldFullPathForEventFile(event, event.downloadedDetailsPath);
    }

    private String oldFullDownloadedContentPath(Event event) {
        return oldFullPathForEventFile(event, event.downloadedContentPath);
    }

    /**
     * Runs only when the event's folder does not exist yet. It creates the folder, then moves each
     * recorded file from the flat location into it and stores its bare name. It returns true if
     * the migration ran. Nothing changes when the folder is already there.
     */
    boolean updateToMultiEvent(Event event) {
        boolean anythingUpdated = false;
        String existingEventDirectory = eventSubFolderFilePath(event.id);
        if (!IOUtils.directoryExists(existingEventDirectory)) {
            anythingUpdated = true;
            Log.d(TAG, "Updating event " + event.eventName + " to multi event");
            IOUtils.createFolder(existingEventDirectory);
            if (!TextUtils.isEmpty(event.downloadedHeaderPath)) {
                // The old path is computed from the field before the field is reassigned, so the
                // move reads the current location.
                IOUtils.moveFile(oldFullDownloadedHeaderPath(event), fullDownloadedHeaderPath(event));
                event.downloadedHeaderPath = new File(fullDownloadedHeaderPath(event)).getName();
            }
            if (!TextUtils.isEmpty(event.downloadedDetailsPath)) {
                IOUtils.moveFile(oldFullDownloadedDetailsPath(event), fullDownloadedDetailsPath(event));
                event.downloadedDetailsPath = new File(fullDownloadedDetailsPath(event)).getName();
            }
            if (!TextUtils.isEmpty(event.downloadedContentPath)) {
                IOUtils.moveFile(oldFullDownloadedContentPath(event), fullDownloadedContentPath(event));
                event.downloadedContentPath = new File(fullDownloadedContentPath(event)).getName();
            }
        }
        return anythingUpdated;
    }

    /**
     * Clears the three file groups first and then removes the whole event folder, which also
     * removes anything left in it.
     */
    void deleteAll(Event event) {
        if (!event.isLocallyDefined()) {
            Log.d(TAG, "Deleting files for event " + event.eventName);
            deleteHeader(event);
            deleteDetails(event);
            deleteContent(event);
            IOUtils.deleteFolder(new File(eventSubFolderFilePath(event.id)));
        }
    }

    /**
     * The URL and path fields are cleared even when no file was recorded, so the event no longer
     * counts as downloaded.
     */
    void deleteHeader(Event event) {
        if (!event.isLocallyDefined()) {
            if (!TextUtils.isEmpty(event.downloadedHeaderPath)) {
                IOUtils.deleteFile(fullDownloadedHeaderPath(event));
            }
            event.downloadedHeaderUrl = null;
            event.downloadedHeaderPath = null;
        }
    }

    void deleteDetails(Event event) {
        if (!event.isLocallyDefined()) {
            if (!TextUtils.isEmpty(event.downloadedDetailsPath)) {
                IOUtils.deleteFile(fullDownloadedDetailsPath(event));
            }
            event.downloadedDetailsUrl = null;
            event.downloadedDetailsPath = null;
        }
    }

    void deleteContent(Event event) {
        if (!event.isLocallyDefined()) {
            if (!TextUtils.isEmpty(event.downloadedContentPath)) {
                // The content path is removed with deleteFolder, which treats it as a directory
                // rather than a single file.
                IOUtils.deleteFolder(new File(fullDownloadedContentPath(event)));
            }
            event.downloadedContentUrl = null;
            event.downloadedContentPath = null;
        }
    }

    /**
     * Returns an empty map when nothing is stored. If the stored list holds two events with the
     * same id, the later one wins.
     */
    public Map<String, Event> savedEvents() {
        Map<String, Event> eventsById = new HashMap<>();
        String json = mPreferences.getString(DOWNLOADED_EVENTS_PREFS_KEY, "");
        if (!TextUtils.isEmpty(json)) {
            Type typeVal = new TypeToken<List<Event>>() {
            }.getType();
            List<Event> savedEvents = new Gson().fromJson(json, typeVal);
            for (Event e : savedEvents) {
                eventsById.put(e.id, e);
            }
        }
        return eventsById;
    }

    private void updateDownloadedEvents(Map<String, Event> events) {
        // Built from HashMap values, so the saved list order does not follow the order in which
        // events were added.
        ArrayList<Event> savedEvents = new ArrayList<>(events.values());
        Type listType = new TypeToken<List<Event>>() {
        }.getType();
        String json = new Gson().toJson(savedEvents, listType);
        mPreferences.put(DOWNLOADED_EVENTS_PREFS_KEY, json);
    }

    /**
     * Read-modify-write of the whole stored list. An event with the same id is replaced, not
     * duplicated.
     */
    void addSavedEvent(Event newEvent) {
        Map<String, Event> existingEvents = savedEvents();
        existingEvents.put(newEvent.id, newEvent);
        updateDownloadedEvents(existingEvents);
    }

    /**
     * The list is rewritten even when the id was not present.
     */
    void removeSavedEvent(Event eventToDelete) {
        Map<String, Event> existingEvents = savedEvents();
        existingEvents.remove(eventToDelete.id);
        updateDownloadedEvents(existingEvents);
    }
}
