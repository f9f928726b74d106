/*
 * Keeps a list of events fetched from a server, chooses one as the active event, and downloads
 * that event's header image, details file and zipped content pack into its own storage folder,
 * telling a PackageDownloadedListener about each change. A call to updateEvent fetches the list
 * and splits it into live and expired events. handleEventSelection then either asks for the
 * chooser or runs the chain updateEventHeader, updateEventDetails, updateMedia, downloadPackage,
 * copyAndExtractDownloadedPackage and ExtractZipFile. The mEventUpdating flag is shared along this
 * chain: it is set when a fetch starts, cleared where a path ends, and while it is set further
 * updateEvent calls are dropped. The active event is stored as JSON in AppPreferences, and the
 * download state of each event is kept through EventUtils saved events. The constructor sets the
 * static date format that getRawDate needs, and setActivity supplies the Activity that every
 * dialog needs.
 */
package com.allenix.allenix.appixcontentlibrary.content;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.allenix.allenix.appixcontentlibrary.NetworkHelper;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import net.grandcentrix.tray.AppPreferences;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class EventManager {
    private static final String TAG = "EventManager";

    /**
     * Name of the bundled asset that copyFile reads, and also of the file local events copy into
     * the app files folder. Its base name "media" becomes the extraction folder, so media.zip is
     * unpacked into <event folder>/media/.
     */
    private static final String LOCAL_MEDIA_FILENAME = "media.zip";
    /**
     * Checked relative to the extraction folder, so the archive must itself hold a top-level media
     * folder. For media.zip the check looks for <event folder>/media/media/sponsors and the other
     * entries.
     */
    private static final String[] REQUIRED_FOLDERS = {"media", "media/sponsors", "media/data", "media/events"};
    /**
     * Empty, so the file loop in validateDownloadStructure never fails.
     */
    private static final String[] REQUIRED_FILES = {};

    /**
     * Static and shared by all instances. Each constructor call replaces it, and getRawDate
     * returns nothing useful until one has run.
     */
    private static SimpleDateFormat sIsoDateFormat = null;

    private long mDownloadRequestId = -1;
    /**
     * Time in milliseconds of the last updateEvent call that got past the guards, used for the
     * blackout check. stopEventMonitoring resets it to 0, which lets the next call through.
     */
    private long mEventUpdateDate = 0L;

    /**
     * May be restored lazily from preferences by getActiveEvent, and is set to null whenever that
     * event is deleted or expires.
     */
    private Event mActiveEvent;
    /**
     * Non-expired server events plus local events, rebuilt on each fetch. It stays null until a
     * fetch returns events or fails.
     */
    private List<Event> mEvents;
    private List<Event> mExpiredEvents;

    /**
     * Replaced through storeLocalEvents and appended to mEvents after each fetch.
     */
    private List<Event> mLocalEvents = new ArrayList<>();

    private AppPreferences appPreferences;
    private Context context;
    /**
     * Only ever replaced by a non-null listener, so a call made without one keeps the earlier
     * listener.
     */
    private PackageDownloadedListener packageDownloadedListener;
    private UFCService service;
    private Activity activity;
    private ProgressDialog mProgressDialog;
    /**
     * Guards against stacking progress dialogs. It is set only after a dialog is actually shown.
     */
    private boolean progressViewShown = false;
    /**
     * True when the active event's content differs from what is on disk but was not downloaded. It
     * is cleared after a successful extraction, or when setActiveEvent finds saved content.
     */
    private boolean mMediaPackUpdateAvailable;
    private Handler mEventMonitoringHandler;
    private Runnable mEventMonitoringRunnable;

    /**
     * Copied from the current request. Together with the event's own autoDownloadContent it
     * decides whether updateMedia downloads straight away or asks first.
     */
    private boolean mAutoDownloadMediaPack;
    /**
     * When true, each step of the chain only reports that a newer header, details file or content
     * pack exists, and then ends the update.
     */
    private boolean mCheckOnly;
    /**
     * Set when a fetch starts. It is cleared on an empty response, on a failure, at the end of
     * each chain path, when the chooser answers, and by cancel or stop.
     */
    private boolean mEventUpdating = false;

    private Company allenixUFCCompany;
    /**
     * The latest network call and the latest content write, kept so cancelCurrentDownload can stop
     * whichever one is running.
     */
    private Call<ResponseBody> mActiveCall;
    private AsyncTask<Void, Void, Boolean> mActiveAsyncTask;

    /**
     * Both are in milliseconds: the gap between monitoring checks, and the shortest gap between
     * two unforced updates.
     */
    private long mEventMonitoringRate;
    private long mEventUpdateBlackoutTime;

    private EventUtils mEventUtils;

    /**
     * Receives percentages from IOUtils.writeResponseBodyToDisk while the content pack is written.
     * The caller forwards them to the progress dialog.
     */
    public interface DownloadProgressListener {
        void onProgressUpdated(int percentage);
    }

    /**
     * Builds an HTTP client with a 15 second connect timeout and 60 second read and write
     * timeouts, and uses it in a Retrofit instance with a Gson converter. Retrofit rejects a
     * serverUrl that does not end in "/".
     */
    public EventManager(Context context, String packageName, String companyKey, String serverUrl, int eventMonitorRateMillis, int eventUpdateBlackoutTime) {
        Log.v(TAG, "Initializing...");
        Log.i(TAG, "Package Id: " + packageName);
        Log.i(TAG, "Company Key: " + companyKey);
        Log.i(TAG, "Server Url: " + serverUrl);

        mEventMonitoringRate = eventMonitorRateMillis;
        mEventUpdateBlackoutTime = eventUpdateBlackoutTime;

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(serverUrl)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        // 'Z' is a literal. A string with fractional seconds fails because '.' appears where 'Z'
        // is expected, and so does one with an offset such as +01:00.
        sIsoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sIsoDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        this.context = context;
        appPreferences = new AppPreferences(context);
        service = retrofit.create(UFCService.class);
        allenixUFCCompany = new Company(companyKey);
        mEventUtils = new EventUtils(context, appPreferences);
    }

    /**
     * Without an Activity, or once it is finishing, the progress, download and invalid-pack
     * dialogs are skipped.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the stored Context need not be an Activity.
     */
    public void launchFeedback() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setData(Uri.parse("https://company.example/feedback.html"));
        context.startActivity(i);
    }

    /**
     * If EventUtils holds a saved copy with the same id, its download fields are merged in. A
     * previously chosen event therefore keeps its files, and if the merge brought back a content
     * path the listener is told the content is current. The result is then stored as JSON, or the
     * stored key is removed when the event is null.
     */
    private void setActiveEvent(Event event) {
        Log.i(TAG, "Setting active event: " + (event == null ? "null" : event.eventName));
        mActiveEvent = event;
        if (mActiveEvent != null) {
            Event savedEvent = mEventUtils.savedEvents().get(mActiveEvent.id);
            if (savedEvent != null) {
                boolean updated = mActiveEvent.updateDownloadDataWithEvent(savedEvent);
                if (updated && !TextUtils.isEmpty(mActiveEvent.downloadedContentPath)) {
                    mMediaPackUpdateAvailable = false;
                    sendContentUpdate();
                }
            }
            appPreferences.put(EventUtils.ACTIVE_EVENT_PREFS_KEY, mActiveEvent.convertToJson());
        } else {
            appPreferences.remove(EventUtils.ACTIVE_EVENT_PREFS_KEY);
        }
    }

    /**
     * False when there is no active event.
     */
    public boolean isEventLocal() {
        return mActiveEvent != null ? mActiveEvent.isLocallyDefined() : false;
    }

    public boolean isBleRequired() {
        return mActiveEvent != null ? mActiveEvent.bleRequired : false;
    }

    /**
     * When nothing is cached, restores the event from the JSON under "EventKey", migrates it
     * through updateToMultiEvent (saving again if it changed), and registers it as saved. Every
     * call then checks expiry, so it can delete the active event and return null. Many methods in
     * the chain call it repeatedly.
     */
    public Event getActiveEvent() {
        if (mActiveEvent == null) {
            String clientString = appPreferences.getString("EventKey", "");
            if (!TextUtils.isEmpty(clientString)) {
                mActiveEvent = new Gson().fromJson(clientString, Event.class);
                if (mActiveEvent != null) {
                    Log.d(TAG, "Created active event from preferences: " + mActiveEvent.eventName);

                    if (mEventUtils.updateToMultiEvent(mActiveEvent)) {
                        appPreferences.put("EventKey", mActiveEvent.convertToJson());
                    }
                    mEventUtils.addSavedEvent(mActiveEvent);
                }
            }
        }

        // An expiry date that does not parse counts as expired, as in updateEvent.
        if (mActiveEvent != null && !TextUtils.isEmpty(mActiveEvent.expiryDate)) {
            Date date = getRawDate(mActiveEvent.expiryDate);
            if (date == null || date.before(Calendar.getInstance().getTime())) {
                Log.i(TAG, "Event expired: Deleting event " + mActiveEvent.eventName);
                deleteActiveEvent();
            }
        }
        return mActiveEvent;
    }

    /**
     * Returns the list itself, not a copy, and it is null before the first fetch.
     */
    public List<Event> getCurrentEvents() {
        return mEvents;
    }

    /**
     * Needs mEvents to be set. Because the branches are else-if, an event is added at most once.
     * With list=true and menu=false, every list event is returned whatever its menuEvent flag is.
     */
    public List<Event> getSpecificEvents(boolean list, boolean menu) {
        List<Event> filtered = new ArrayList<>();
        for (Event event : mEvents) {
            if (event.listEvent && list && event.menuEvent && menu) {
                filtered.add(event);
            } else if (event.listEvent && list) {
                filtered.add(event);
            } else if (event.menuEvent && menu) {
                filtered.add(event);
            }
        }

        return filtered;
    }

    public boolean isMediaPackUpdateAvailable() {
        return mMediaPackUpdateAvailable;
    }

    /**
     * Clears the cached active event so the next getActiveEvent reloads it from preferences. The
     * first check runs one interval after this call. The checks use checkOnly=true, so they get
     * past the blackout and never download.
     */
    public void startEventMonitoring(PackageDownloadedListener callback) {
        if (callback != null) {
            packageDownloadedListener = callback;
        }
        mActiveEvent = null;
        if (mEventMonitoringHandler == null) {
            mEventMonitoringHandler = new Handler(Looper.getMainLooper());
        }
        mEventMonitoringRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Checking for updated event");
                updateEvent(null, false, true, false); // check only, without downloading
                // Reposts itself after each check, so checks continue until stopEventMonitoring
                // removes the runnable.
                mEventMonitoringHandler.postDelayed(this, mEventMonitoringRate);
            }
        };
        mEventMonitoringHandler.postDelayed(mEventMonitoringRunnable, mEventMonitoringRate);
    }

    /**
     * Needs startEventMonitoring to have run first, because that is where the handler is created.
     * Resetting the flag and the timestamp lets the very next updateEvent through.
     */
    public void stopEventMonitoring() {
        mEventUpdating = false;
        mEventUpdateDate = 0L;
        mEventMonitoringHandler.removeCallbacks(mEventMonitoringRunnable);
    }

    /**
     * Runs a normal update, not a check-only one.
     */
    public void updateEvent(PackageDownloadedListener packageDownloadedListener, boolean autoDownloadContent, boolean force) {
        updateEvent(packageDownloadedListener, autoDownloadContent, false, force);
    }

    /**
     * Forced, with eventChooser set, so the chooser is shown even when the active event is still
     * listed.
     */
    public void findEvents(PackageDownloadedListener packageDownloadedListener) {
        updateEvent(packageDownloadedListener, false, false, true, true);
    }

    public void updateEvent(PackageDownloadedListener packageDownloadedListener, boolean autoDownloadContent, boolean checkOnly, boolean force) {
        updateEvent(packageDownloadedListener, autoDownloadContent, checkOnly, force, false);
    }

    /**
     * Shared by all public update entry points. It fetches the event list, then hands over to
     * handleEventSelection or to the failure fallback.
     */
    private void updateEvent(PackageDownloadedListener packageDownloadedListener, boolean autoDownloadContent, boolean checkOnly, boolean force, boolean eventChooser) {
        // A call made while a chain is running is dropped, not queued.
        if (mEventUpdating) {
            Log.i(TAG, "Event is already updating, ignoring this request");
            return;
        }

        long timeNow = System.currentTimeMillis();
        Log.d(TAG, "Time now: " + timeNow + " last updated: " + mEventUpdateDate);
        // The blackout applies only when force, autoDownloadContent and checkOnly are all false.
        // Example: with a blackout of 60000, a plain call 30000 ms after the last accepted one
        // returns early.
        if ((!force && !autoDownloadContent && !checkOnly) && timeNow - mEventUpdateDate < mEventUpdateBlackoutTime) {
            Log.i(TAG, "Event has been updated recently, ignoring this request");
            return;
        }

        Log.v(TAG, "updateEvent: autoDownloadMediaPack: " + autoDownloadContent + " checkOnly: " + checkOnly + " force: " + force);

        // Stamped before the request, so a failed fetch also starts a new blackout.
        mEventUpdateDate = timeNow;

        if (packageDownloadedListener != null) {
            this.packageDownloadedListener = packageDownloadedListener;
        }
        mAutoDownloadMediaPack = autoDownloadContent;
        mCheckOnly = checkOnly;

        mEventUpdating = true;
        service.getEvents(allenixUFCCompany).enqueue(new Callback<EventWrapper>() {
            @Override
            public void onResponse(Call<EventWrapper> call, Response<EventWrapper> response) {
                // Retrofit gives a null body for non-2xx responses, so those responses and an
                // empty list end here. In that case the flag is cleared and mEvents and the
                // listener are left untouched.
                EventWrapper succes = response.body();
                List<Event> events = null;
                if (succes != null && succes.events != null && !succes.events.isEmpty()) {
                    events = succes.events;
                    Date deviceDate = Calendar.getInstance().getTime();
                    Log.d(TAG, "Device Time: " + deviceDate);
                    mEvents = new ArrayList<>();
                    mExpiredEvents = new ArrayList<>();
                    for (Event event : events) {
                        // An expiry that is missing or does not parse gives null, and the event is
                        // counted as expired.
                        Date date = getRawDate(event.expiryDate);
                        Log.i(TAG, event.eventName + ": Expiry Date: " + date);
                        if (date != null && date.after(deviceDate)) {
                            mEvents.add(event);
                        } else {
                            mExpiredEvents.add(event);
                        }
                    }
                    // Must run after mExpiredEvents is rebuilt above, because it deletes saved
                    // events found in that list.
                    deleteExpiredEvents();
                    Log.d(TAG, "Found " + mLocalEvents.size() + " available events.");
                    // Local events are appended without an expiry check here, unlike in onFailure.
                    if (mLocalEvents != null && mLocalEvents.size() > 0) {
                        mEvents.addAll(mLocalEvents);
                    }
                    // The menu is refreshed before selection, so a chooser shown next sees the new
                    // list.
                    EventManager.this.packageDownloadedListener.updateEventInMenu();
                    handleEventSelection(eventChooser);
                } else {
                    mEventUpdating = false;
                }
            }

            @Override
            public void onFailure(Call<EventWrapper> call, Throwable t) {
                // Falls back to the non-expired local events. The flag is cleared here, and the
                // selection chain is not run.
                String errorMessage = t.getMessage();
                Log.e(TAG, "Error updating events " + errorMessage);
                mEventUpdating = false;
                mEvents = new ArrayList<>();

                if (mLocalEvents != null && mLocalEvents.size() > 0) {
                    for (Event event : mLocalEvents) {
                        Date date = getRawDate(event.expiryDate);
                        if (date != null && date.after(Calendar.getInstance().getTime())) {
                            mEvents.add(event);
                        }
                    }
                }

                EventManager.this.packageDownloadedListener.updateEventInMenu();
                // Error dialogs appear only for findEvents. The message depends on whether any
                // network is available.
                if (eventChooser) {
                    if (!NetworkHelper.isNetworkAvailable(context)) {
                        showErrorDialog("No Internet", "You are not connected to the internet. Please connect to the internet to check for new events.");
                    } else {
                        showErrorDialog("An Error Occured", t.getLocalizedMessage());
                    }
                }

                t.printStackTrace();

            }
        });
    }

    /**
     * Matches by id and returns the copy from mEvents, which carries the latest server fields, or
     * null when no id matches.
     */
    private Event findEvent(Event activeEvent) {
        for (Event event : mEvents) {
            if (event.id.equals(activeEvent.id)) {
                return event;
            }
        }
        return null;
    }

    /**
     * If the active event is still listed, the chooser is shown for findEvents; otherwise the
     * server data is merged in, stored, and the header chain runs. If it is not listed, a
     * check-only run stops, an empty list just notifies, and a single event without a password
     * becomes active on its own. Any other case opens the chooser, and mEventUpdating stays set
     * until selectEvent is called.
     */
    private void handleEventSelection(boolean eventChooser) {
        final Event matchedEvent = getActiveEvent() != null ? findEvent(getActiveEvent()) : null;
        if (matchedEvent != null) {
            if (eventChooser && !mCheckOnly) {
                showEventChooser();
            } else {
                if (getActiveEvent().updateServerDataWithEvent(matchedEvent)) {
                    appPreferences.put(EventUtils.ACTIVE_EVENT_PREFS_KEY, mActiveEvent.convertToJson());
                    sendEventUpdate();
                }
                updateEventHeader();
            }
        } else {
            if (mCheckOnly) {
                mEventUpdating = false;
            } else {
                // The listener is told, so the app can show that no events exist.
                if (!eventChooser && mEvents.size() == 0) {
                    sendEventUpdate();
                    mEventUpdating = false;
                } else if (!eventChooser && mEvents.size() == 1 && TextUtils.isEmpty(mEvents.get(0).password)) {
                    mActiveEvent = mEvents.get(0);
                    sendEventUpdate();
                    updateEventHeader();
                } else {
                    showEventChooser();
                }
            }
        }
    }

    /**
     * Does nothing unless at least one event has listEvent set.
     */
    private void showEventChooser() {
        if (packageDownloadedListener != null && getSpecificEvents(true, false).size() > 0) {
            packageDownloadedListener.onShowEventChooser();
        }
    }

    /**
     * The listener's answer to the chooser, where null means no choice and clears the flag.
     * Choosing the current event again merges the server fields into it. A different event goes
     * through setActiveEvent, which brings back its saved download state. mCheckOnly is cleared so
     * the chain that follows downloads.
     */
    public void selectEvent(Event event) {
        if (event == null) {
            mEventUpdating = false;
            Log.d(TAG, "No new event selected.");
        } else {
            Log.d(TAG, "Selected event: " + event.eventName);
            mAutoDownloadMediaPack = event.autoDownloadContent;
            mCheckOnly = false;
            if (getActiveEvent() != null && event.id.equals(mActiveEvent.id)) {
                Log.d(TAG, "Current event re-selected by user");
                if (mActiveEvent.updateServerDataWithEvent(event)) {
                    appPreferences.put(EventUtils.ACTIVE_EVENT_PREFS_KEY, mActiveEvent.convertToJson());
                    sendEventUpdate();
                }
            } else {
                setActiveEvent(event);
                sendEventUpdate();
            }

            if (event.isLocallyDefined()) {
                Log.d(TAG, "Selected event is a local event.");
                showProgressView(false);
                // The pack is moved into the event folder, which no header download has made.
                IOUtils.createFolder(getEventFilePath());
                // The asset is copied into the app files folder first.
                // copyAndExtractDownloadedPackage then moves it into the event folder and unpacks
                // it there. A failed copy is only logged, and extraction is still tried.
                String destinationPath = context.getFilesDir().getPath() + "/" + LOCAL_MEDIA_FILENAME;
                copyFile(destinationPath);
                copyAndExtractDownloadedPackage(destinationPath);
                mMediaPackUpdateAvailable = false;
                sendEventUpdate();
            } else {
                // Server events run the header, details and media chain.
                updateEventHeader();
            }
        }
    }

    /**
     * Matching uses Event.equals. All matches are collected before any deletion, so the loop over
     * the saved events finishes before deleteEvent removes entries.
     */
    private void deleteExpiredEvents() {
        Map<String, Event> savedEvents = mEventUtils.savedEvents();
        List<Event> expiredSaved = new ArrayList<>();
        for (Event event : savedEvents.values()) {
            if (mExpiredEvents.contains(event)) {
                expiredSaved.add(event);
            }
        }

        for (Event event : expiredSaved) {
            deleteEvent(event);
        }
    }

    private void deleteActiveEvent() {
        if (mActiveEvent != null) {
            deleteEvent(mActiveEvent);
        }
    }


    /**
     * Restores from preferences without the expiry check or migration that getActiveEvent does.
     * Local events are skipped.
     */
    private void deleteActiveEventDetails() {
        if (mActiveEvent == null) {
            String eventJson = appPreferences.getString(EventUtils.ACTIVE_EVENT_PREFS_KEY, "");
            if (!TextUtils.isEmpty(eventJson)) {
                mActiveEvent = new Gson().fromJson(eventJson, Event.class);
            }
        }
        if (mActiveEvent != null && !mActiveEvent.isLocallyDefined()) {
            deleteEventDetails(mActiveEvent);
        }
    }

    /**
     * Local events are skipped. The listener gets a content update even when nothing was deleted.
     */
    private void deleteActiveContentPackage() {
        if (mActiveEvent == null) {
            String eventJson = appPreferences.getString(EventUtils.ACTIVE_EVENT_PREFS_KEY, "");
            if (!TextUtils.isEmpty(eventJson)) {
                mActiveEvent = new Gson().fromJson(eventJson, Event.class);
            }
        }
        if (mActiveEvent != null && !mActiveEvent.isLocallyDefined()) {
            deleteEventContent(mActiveEvent);
        }
        sendContentUpdate();
    }

    /**
     * Deletes an event from the local cache
     */
    public void deleteEvent(Event eventToDelete) {
        Log.i(TAG, "Deleting event " + eventToDelete.eventName);
        mEventUtils.deleteAll(eventToDelete);
        mEventUtils.removeSavedEvent(eventToDelete);

        // Only the active event clears the stored key and triggers both notifications. After this
        // getActiveEvent finds nothing in preferences under ACTIVE_EVENT_PREFS_KEY.
        if (mActiveEvent != null && mActiveEvent.equals(eventToDelete)) {
            Log.d(TAG, "Deleting active event " + eventToDelete.eventName);
            mActiveEvent = null;
            appPreferences.remove(EventUtils.ACTIVE_EVENT_PREFS_KEY);
            sendEventUpdate();
            sendContentUpdate();
        }

    }

    /**
     * Removes the details file through EventUtils and saves the event again, so it stays known.
     * Only when it is the active event are its details fields cleared, stored and announced.
     */
    private void deleteEventDetails(Event event) {
        mEventUtils.deleteDetails(event);
        mEventUtils.addSavedEvent(event);
        if (mActiveEvent != null && mActiveEvent.equals(event)) {
            mActiveEvent.downloadedDetailsUrl = null;
            mActiveEvent.downloadedDetailsPath = null;
            appPreferences.put(EventUtils.ACTIVE_EVENT_PREFS_KEY, mActiveEvent.convertToJson());
            sendEventUpdate();
        }
    }

    /**
     * Same pattern as deleteEventDetails, but for the content pack and with a content update.
     */
    public void deleteEventContent(Event event) {
        mEventUtils.deleteContent(event);
        mEventUtils.addSavedEvent(event);
        if (mActiveEvent != null && mActiveEvent.equals(event)) {
            mActiveEvent.downloadedContentUrl = null;
            mActiveEvent.downloadedContentPath = null;
            appPreferences.put(EventUtils.ACTIVE_EVENT_PREFS_KEY, mActiveEvent.convertToJson());
            sendContentUpdate();
        }
    }

    private void sendEventUpdate() {
        if (packageDownloadedListener != null) {
            packageDownloadedListener.onEventUpdated();
        }
    }

    private void sendUpdatedEventFound() {
        if (packageDownloadedListener != null) {
            packageDownloadedListener.onMediaPackUpdateFound();
        }
    }

    /**
     * Sends the full content path, or null when there is no active event or no downloaded content,
     * which tells the listener there is nothing to show.
     */
    private void sendContentUpdate() {
        if (packageDownloadedListener != null) {
            String contentPath = null;
            if (mActiveEvent != null && !TextUtils.isEmpty(mEventUtils.fullDownloadedContentPath(mActiveEvent))) {
                contentPath = mEventUtils.fullDownloadedContentPath(mActiveEvent);
            }
            packageDownloadedListener.onContentUpdated(contentPath);
        }
    }

    /**
     * Per-event subfolder when an event is active, otherwise the shared events folder. Because it
     * calls getActiveEvent, it can also trigger deletion of an expired event.
     */
    private String getEventFilePath() {
        Event event = getActiveEvent();
        if (event != null) {
            return mEventUtils.eventSubFolderFilePath(event.id);
        } else {
            return mEventUtils.eventsFilePath();
        }
    }

    /**
     * First step of the chain. It downloads only when headerUrl is set and differs from
     * downloadedHeaderUrl. A check-only run reports and ends the update instead. Every download
     * outcome, failed or not, moves on to updateEventDetails, so a header problem never blocks
     * details or content.
     */
    private void updateEventHeader() {
        Log.d(TAG, "Update event header");
        if (!IOUtils.directoryExists(getEventFilePath())) {
            if (!IOUtils.createFolder(getEventFilePath())) {
                Log.e(TAG, "Failed to create package directory " + getEventFilePath());
            }
        }

        final Event activeEvent = getActiveEvent();
        if (activeEvent != null && !TextUtils.isEmpty(activeEvent.headerUrl) && !activeEvent.headerUrl.equals(activeEvent.downloadedHeaderUrl)) {
            if (mCheckOnly) {
                // updated header image
                sendUpdatedEventFound();
                mEventUpdating = false;
            } else {
                showProgressView(false);
                mActiveCall = service.downloadImageFromUrl(activeEvent.headerUrl);
                mActiveCall.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        final ResponseBody body = response.body();
                        Log.d(TAG, "Response for: " + activeEvent.headerUrl);
                        if (body != null) {
                            // The file name comes from the URL and is placed in the event folder.
                            final String downloadPath = getEventFilePath() + Utils.getFilenameFromUrl(activeEvent.headerUrl);
                            new AsyncTask<Void, Void, Boolean>() {
                                @Override
                                protected Boolean doInBackground(Void... voids) {
                                    // Runs on a background thread. onPostExecute then returns to
                                    // the main thread for the bookkeeping.
                                    return IOUtils.writeResponseBodyToDisk(body, downloadPath);
                                }

                                @Override
                                protected void onPostExecute(Boolean success) {
                                    dismissProgressView();
                                    if (success) {
                                        Log.d(TAG, "Event header downloaded to " + downloadPath);

                                        String apiImageFileName = new File(downloadPath).getName();
                                        String oldFileName = getActiveEvent().downloadedHeaderPath;
                                        // The delete runs before downloadedHeaderPath is
                                        // overwritten, so the full path is built from the old
                                        // record. When the name is unchanged, the new file has
                                        // already replaced the old one and is kept.
                                        if (!TextUtils.isEmpty(oldFileName) && !oldFileName.equals(apiImageFileName)) {
                                            IOUtils.deleteFile(mEventUtils.fullDownloadedHeaderPath(activeEvent));
                                        }

                                        activeEvent.downloadedHeaderUrl = activeEvent.headerUrl;
                                        activeEvent.downloadedHeaderPath = apiImageFileName;
                                        appPreferences.put(EventUtils.ACTIVE_EVENT_PREFS_KEY, activeEvent.convertToJson());
                                        // Stored both as the active event and as a saved event, so
                                        // choosing the event again later restores the header.
                                        mEventUtils.addSavedEvent(activeEvent);
                                        sendEventUpdate();
                                    } else {
                                        Log.e(TAG, "Writing to file failed " + downloadPath);
                                    }
                                    updateEventDetails();
                                }
                            }.execute();
                        } else {
                            Log.e(TAG, "Downloading file: " + activeEvent.headerUrl + " failed");
                            dismissProgressView();
                            updateEventDetails();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Log.e(TAG, "Failed to download file " + activeEvent.headerUrl);
                        t.printStackTrace();
                        dismissProgressView();
                        updateEventDetails();
                    }
                });
            }
        } else {
            updateEventDetails();
        }
    }

    // usually right after updateEventHeader()
    private void updateEventDetails() {
        Log.d(TAG, "Update event details");
        Event activeEvent = getActiveEvent();
        if (activeEvent == null) {
            mEventUpdating = false;
        } else if (!TextUtils.isEmpty(activeEvent.detailsUrl)) {
            if (!activeEvent.detailsUrl.equals(activeEvent.downloadedDetailsUrl)) {
                if (mCheckOnly) {
                    // updated event details
                    sendUpdatedEventFound();
                    mEventUpdating = false;
                } else {
                    showProgressView(false);
                    mActiveCall = service.downloadImageFromUrl(activeEvent.detailsUrl);
                    mActiveCall.enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            final ResponseBody body = response.body();
                            Log.d(TAG, "Response for: " + activeEvent.detailsUrl);
                            if (body != null) {
                                final String downloadPath = getEventFilePath() + Utils.getFilenameFromUrl(activeEvent.detailsUrl);
                                new AsyncTask<Void, Void, Boolean>() {
                                    @Override
                                    protected Boolean doInBackground(Void... voids) {
                                        return IOUtils.writeResponseBodyToDisk(body, downloadPath);
                                    }

                                    @Override
                                    protected void onPostExecute(Boolean success) {
                                        dismissProgressView();
                                        if (success) {
                                            Log.d(TAG, "Event details downloaded to " + downloadPath);

                                            String apiImageFileName = new File(downloadPath).getName();
                                            String oldFileName = activeEvent.downloadedDetailsPath;
                                            // Deletes before the fields are replaced, for the same
                                            // reason as in the header step.
                                            if (!TextUtils.isEmpty(oldFileName) && !oldFileName.contentEquals(apiImageFileName)) {
                                                IOUtils.deleteFile(mEventUtils.fullDownloadedDetailsPath(activeEvent));
                                            }
                                            activeEvent.downloadedDetailsUrl = activeEvent.detailsUrl;
                                            activeEvent.downloadedDetailsPath = apiImageFileName;
                                            appPreferences.put(EventUtils.ACTIVE_EVENT_PREFS_KEY, activeEvent.convertToJson());
                                            mEventUtils.addSavedEvent(activeEvent);
                                            sendEventUpdate();
                                        } else {
                                            Log.e(TAG, "Writing to file failed " + downloadPath);
                                        }
                                        updateMedia();
                                    }
                                }.execute();
                            } else {
                                Log.e(TAG, "Downloading file: " + activeEvent.detailsUrl + " failed");
                                dismissProgressView();
                                // The listener is told on a failed download too, then the chain
                                // carries on to the content step.
                                sendEventUpdate();
                                updateMedia();
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            Log.e(TAG, "Failed to download file " + activeEvent.detailsUrl);
                            t.printStackTrace();
                            dismissProgressView();
                            sendEventUpdate();
                            updateMedia();
                        }
                    });
                }
            } else {
                dismissProgressView();
                updateMedia();
            }
        } else if (!TextUtils.isEmpty(activeEvent.downloadedDetailsUrl)) {
            dismissProgressView();
            Log.d(TAG, "Deleting obsolete event details");
            deleteActiveEventDetails();
            sendEventUpdate();
            updateMedia();
        } else {
            dismissProgressView();
            updateMedia();
        }
    }

    // copies the bundled media pack from the assets to the given path
    private void copyFile(String destinationPath) {
        // Copies in 1024-byte blocks until read returns -1. Both streams are closed by
        // try-with-resources. Errors are only logged.
        AssetManager am = context.getAssets();
        try (InputStream inputStream = am.open(LOCAL_MEDIA_FILENAME);
             OutputStream outputStream = new FileOutputStream(destinationPath)) {
            byte[] buffer = new byte[1024];
            int read = inputStream.read(buffer);
            while (read != -1) {
                outputStream.write(buffer, 0, read);
                read = inputStream.read(buffer);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error copying file " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Last check in the chain. Matching URLs end the update. In a check-only run a new contentUrl
     * sets the available flag and is reported. Otherwise the pack is downloaded when either the
     * request or the event allows auto download, and the user is asked first when neither does. An
     * empty contentUrl with old content left on disk deletes that content.
     */
    private void updateMedia() {
        Event activeEvent = getActiveEvent();
        if (activeEvent == null) {
            mEventUpdating = false;
        } else if (!TextUtils.isEmpty(activeEvent.contentUrl)) {
            if (activeEvent.contentUrl.equals(activeEvent.downloadedContentUrl)) {
                mEventUpdating = false;
            } else if (mCheckOnly) {
                mMediaPackUpdateAvailable = true;
                sendUpdatedEventFound();
                mEventUpdating = false;
            } else {
                if (!mAutoDownloadMediaPack && !activeEvent.autoDownloadContent) {
                    showDownloadDialog();
                } else {
                    downloadPackage();
                }
            }
        } else if (!TextUtils.isEmpty(activeEvent.downloadedContentUrl)) {
            Log.d(TAG, "Deleting obsolete saved content");
            deleteActiveContentPackage();
            mEventUpdating = false;
            sendContentUpdate();
        } else {
            mEventUpdating = false;
        }
    }

    /**
     * With no usable Activity, the pack is only marked available and reported. The dialog cannot
     * be cancelled, so the flag stays set until a button is pressed. If showing fails, the flag is
     * cleared but the pack is not marked available.
     */
    private void showDownloadDialog() {
        if (activity == null || activity.isFinishing()) {
            mEventUpdating = false;
            mMediaPackUpdateAvailable = true;
            sendUpdatedEventFound();
        } else {
            try {
                new AlertDialog.Builder(activity,
                        android.R.style.Theme_Material_Dialog_Alert)
                        .setTitle("Update Live Content")
                        .setMessage("Would you like to download the latest content pack for this event?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                downloadPackage();
                            }
                        })
                        .setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                mEventUpdating = false;
                                mMediaPackUpdateAvailable = true;
                                sendUpdatedEventFound();
                            }
                        })
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            } catch (Throwable throwable) {
                Log.e(TAG, "Failed to show download dialog: " + Log.getStackTraceString(throwable));
                mEventUpdating = false;
            }
        }
    }

    /**
     * Needs an active event, since its contentUrl is read straight away. The pack is written to
     * the top of the app files folder, named after the last part of the URL, and is moved into the
     * event folder only after a complete write.
     */
    private void downloadPackage() {
        final Event activeEvent = getActiveEvent();
        mEventUpdating = true;
        showProgressView(true);
        mActiveCall = service.downloadContent(activeEvent.contentUrl);
        mActiveCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                final ResponseBody body = response.body();
                Log.d(TAG, "Response for: " + activeEvent.contentUrl);
                if (body != null) {
                    final String downloadPath = context.getFilesDir().getPath() + "/" + Utils.getFilenameFromUrl(activeEvent.contentUrl);
                    // Kept in mActiveAsyncTask so the Cancel button of the progress dialog can
                    // stop the write.
                    mActiveAsyncTask = new AsyncTask<Void, Void, Boolean>() {
                        @Override
                        protected Boolean doInBackground(Void... voids) {
                            return IOUtils.writeResponseBodyToDisk(body, downloadPath, new DownloadProgressListener() {
                                @Override
                                public void onProgressUpdated(int percentage) {
                                    // Called on the background thread. updateProgressView posts
                                    // the text change to the main looper.
                                    updateProgressView(percentage);
                                }
                            });
                        }

                        @Override
                        protected void onPostExecute(Boolean success) {
                            if (!isCancelled()) {
                                mEventUpdating = false;
                                if (success) {
                                    Log.d(TAG, "Event content downloaded to " + downloadPath);
                                    // The progress dialog stays open through extraction, with its
                                    // text switched back to SYNCING.
                                    copyAndExtractDownloadedPackage(downloadPath);
                                } else {
                                    Log.e(TAG, "Writing to file failed " + downloadPath);
                                    dismissProgressView();
                                    sendEventUpdate();
                                }
                            }
                        }
                    };
                    mActiveAsyncTask.execute();
                } else {
                    Log.e(TAG, "Downloading file: " + activeEvent.contentUrl + " failed");
                    mEventUpdating = false;
                    dismissProgressView();
                    sendEventUpdate();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A Cancel from the progress dialog arrives here with isCanceled true. It is
                // logged as a warning, and the cleanup is the same in both cases.
                if (call.isCanceled()) {
                    Log.w(TAG, "request was cancelled");
                } else {
                    Log.e(TAG, "Failed to download file " + activeEvent.contentUrl);
                    t.printStackTrace();
                }

                mEventUpdating = false;
                dismissProgressView();
                sendEventUpdate();
            }
        });
    }

    /**
     * Example: a download path ending in pack.zip is moved to <event folder>pack.zip and unpacked
     * into <event folder>pack/. lastIndexOf keeps inner dots, so a.b.zip gives a.b. A name with no
     * dot, or whose only dot comes first, keeps its full name.
     */
    private void copyAndExtractDownloadedPackage(String downloadPath) {
        try {
            String basePath = getEventFilePath();
            String name = new File(downloadPath).getName();
            Log.d(TAG, "Copy and extract from download path: " + downloadPath);
            IOUtils.moveFile(downloadPath, basePath + name);
            String folderName = name;
            if (name.indexOf(".") > 0) {
                folderName = name.substring(0, name.lastIndexOf("."));
            }
            File file = new File(basePath + folderName);
            // mkdir also returns false when the folder already exists from an earlier extraction.
            // Only a warning is logged and extraction goes ahead.
            if (!file.mkdir()) {
                Log.w(TAG, "Could not create folder " + file.getPath());
            }
            // Unpacking runs in the background. Its outcome is handled in
            // ExtractZipFile.onPostExecute, not by this try block.
            new ExtractZipFile(file.getPath() + File.separator, basePath + name).execute();
        } catch (Exception e) {
            // Reached when the move or setup throws. The pack is marked available so the app can
            // offer it again.
            mMediaPackUpdateAvailable = true;
            dismissProgressView();
            e.printStackTrace();
        }

        // The flag is cleared once extraction has been scheduled, while ExtractZipFile may still
        // be running.
        mEventUpdating = false;
    }

    /**
     * Returns false at the first missing folder or file. Each entry is resolved against
     * downloadFolder.
     */
    private boolean validateDownloadStructure(String downloadFolder) {
        for (String folder : REQUIRED_FOLDERS) {
            File f = new File(downloadFolder, folder);
            if (!f.exists() || !f.isDirectory()) {
                Log.e(TAG, "Folder " + folder + " missing");
                return false;
            }
        }

        for (String file : REQUIRED_FILES) {
            File f = new File(downloadFolder, file);
            if (!f.exists()) {
                Log.e(TAG, "File " + file + " missing");
                return false;
            }
        }

        return true;
    }

    /**
     * progressViewShown means a dialog is showing and prevents a second one from stacking. When
     * downloadingPackage is true, mActiveEvent must be non-null. Cancel is offered only for events
     * that do not auto-download.
     */
    private void showProgressView(boolean downloadingPackage) {
        if (!progressViewShown && !(activity == null || activity.isFinishing())) {
            try {
                mProgressDialog = new ProgressDialog(activity, AlertDialog.THEME_HOLO_DARK);
                mProgressDialog.setMessage(downloadingPackage ? "UPDATING CONTENT" : "SYNCING");
                mProgressDialog.setCancelable(false);
                if (downloadingPackage && !mActiveEvent.autoDownloadContent) {
                    mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismissProgressView();
                            cancelCurrentDownload();
                        }
                    });
                }
                mProgressDialog.show();
                // Set only after show() succeeds, so a failed attempt leaves the flag clear and a
                // later call can try again.
                progressViewShown = true;
            } catch (Throwable throwable) {
                Log.e(TAG, "Failed to show progress view: " + Log.getStackTraceString(throwable));
            }
        }
    }

    /**
     * Posted to the main looper, because ExtractZipFile can start it while the message still shows
     * a percentage.
     */
    private void updateEventInfo() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mProgressDialog.setMessage("SYNCING");
                }
            });
        }
    }

    /**
     * Called from the download thread. The text change is posted, because dialog views must be
     * changed on the main thread.
     */
    private void updateProgressView(final int percentage) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mProgressDialog.setMessage("UPDATING CONTENT\n" + percentage + "%");
                }
            });
        }
    }

    /**
     * The flag makes repeated calls along the chain harmless. Only the first call after a show
     * dismisses the dialog.
     */
    private void dismissProgressView() {
        if (progressViewShown && mProgressDialog != null) {
            Log.d(TAG, "dismissProgressView: progressViewShown");
            progressViewShown = false;
            mProgressDialog.dismiss();
        }
    }

    /**
     * Cancels the write task with interruption and the network call, whichever exists and is not
     * already cancelled. The listener then hears of an available update so the download can be
     * offered again. mMediaPackUpdateAvailable is left unchanged.
     */
    private void cancelCurrentDownload() {
        if (mActiveAsyncTask != null && !mActiveAsyncTask.isCancelled()) {
            mActiveAsyncTask.cancel(true);
        }
        if (mActiveCall != null && !mActiveCall.isCanceled()) {
            mActiveCall.cancel();
        }

        mEventUpdating = false;
        sendUpdatedEventFound();
    }

    /**
     * Returns null when the string is null or does not match the format. 'Z' is matched as a
     * literal, and the zone is fixed to UTC by setTimeZone rather than read from the string. The
     * format is created in the constructor, so an EventManager must exist before this static method
     * is used.
     */
    public static Date getRawDate(String dateString) {
        Date date = null;
        if (dateString == null) {
            return null;
        }
        try {
            // parse(String) reads from the start of the text and may ignore anything after the
            // matched pattern.
            date = sIsoDateFormat.parse(dateString);
        } catch (ParseException e) {
            Log.e(TAG, "Could not parse date string " + dateString);
        }
        return date;
    }

    /**
     * Replaces the stored list in place. It takes effect at the next fetch, when the entries are
     * appended to mEvents.
     */
    public void storeLocalEvents(List<Event> localEvents) {
        mLocalEvents.clear();
        mLocalEvents.addAll(localEvents);
    }

    /**
     * The listener is called only when the body is non-null and success is true. A network failure
     * passes an empty string. A null body, or one with success false, produces no callback.
     */
    public void checkMinVersion(final VersionCheckListener versionCheckListener, final boolean startMain) {
        service.getMinAppVersions(allenixUFCCompany).enqueue(new Callback<MinVersionsResponse>() {
            @Override
            public void onResponse(Call<MinVersionsResponse> call, Response<MinVersionsResponse> response) {
                MinVersionsResponse succes = response.body();
                if (succes != null && succes.success) {
                    Log.d(TAG, "get_min_app_versions response : " + succes.minVersion);
                    versionCheckListener.onMinVersionCheckResult(succes.minVersion, startMain);
                }
            }

            @Override
            public void onFailure(Call<MinVersionsResponse> call, Throwable t) {
                String errorMessage = t.getMessage();
                Log.e(TAG, "Error checking min version " + errorMessage);
                versionCheckListener.onMinVersionCheckResult("", startMain);
            }
        });
    }

    /**
     * onPreExecute resets the dialog text on the main thread, doInBackground unpacks the archive,
     * and onPostExecute records the result. The unpack result is not consulted: the folder
     * structure check decides success.
     */
    private class ExtractZipFile extends AsyncTask<Void, Void, Boolean> {
        private String mDestinationFolder;
        private String mDownloadPath;

        private ExtractZipFile(String destinationFolder, String downloadPath) {
            this.mDestinationFolder = destinationFolder;
            this.mDownloadPath = downloadPath;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            updateEventInfo();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return IOUtils.unpackZip(mDestinationFolder, mDownloadPath);
        }

        @Override
        protected void onPostExecute(Boolean completed) {
            super.onPostExecute(completed);
            dismissProgressView();
            Log.d(TAG, "Zip unpacked.");

            // A valid pack replaces the previous folder when the name differs. It is then recorded
            // on the active event, stored, saved, and announced through sendContentUpdate.
            if (validateDownloadStructure(mDestinationFolder)) {
                Log.d(TAG, "Downloaded Path: " + mDestinationFolder);

                Event event = getActiveEvent();
                String downloadedContentCurrent = new File(mDestinationFolder).getName();

                String downloadedContent = event.downloadedContentPath;
                // Runs before downloadedContentPath is replaced, so fullDownloadedContentPath
                // still names the old folder. With the same name, the new extraction is in that
                // folder and is kept.
                if (!TextUtils.isEmpty(downloadedContent) && !downloadedContent.contentEquals(downloadedContentCurrent)) {
                    IOUtils.deleteFolder(new File(mEventUtils.fullDownloadedContentPath(event)));
                }

                event.downloadedContentUrl = event.contentUrl;
                event.downloadedContentPath = downloadedContentCurrent;
                appPreferences.put(EventUtils.ACTIVE_EVENT_PREFS_KEY, event.convertToJson());
                mMediaPackUpdateAvailable = false;
                mEventUtils.addSavedEvent(event);
                sendContentUpdate();
                dismissProgressView();
            } else {
                // An invalid pack is marked available and its folder is deleted. The listener is
                // told so it can offer the download again, and a dialog is shown only when an
                // Activity is usable.
                Log.e(TAG, "Could not validate media package " + mDestinationFolder);
                mMediaPackUpdateAvailable = true;
                if (activity != null && !activity.isFinishing()) {
                    new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert)
                            .setTitle("Bad Download")
                            .setMessage("Content download format is invalid")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }

                IOUtils.deleteFolder(new File(mDestinationFolder));
                sendUpdatedEventFound();
            }

            // The archive is deleted whether or not it was valid.
            IOUtils.deleteFile(mDownloadPath);
        }
    }

    public EventUtils getEventUtils() {
        return mEventUtils;
    }

    /**
     * Returns null when nothing is stored. Otherwise it returns a fresh ArrayList, because the
     * list from Arrays.asList has a fixed size, and callers add to it and remove from it.
     */
    public List<String> getSubscribedTopics() {
        String jsonString = appPreferences.getString(EventUtils.SUBSCRIBED_FIREBASE_TOPICS, null);
        if (!TextUtils.isEmpty(jsonString)) {
            return new ArrayList<>(Arrays.asList(new Gson().fromJson(jsonString, String[].class)));
        }
        return null;
    }

    /**
     * Adding a topic already stored does nothing. Example: stored ["a"] plus "a" writes nothing,
     * while plus "b" writes ["a","b"].
     */
    public void addSubscribedTopic(String topic) {
        List<String> subscribedTopics = getSubscribedTopics();
        if (subscribedTopics == null) {
            subscribedTopics = new ArrayList<>();
        }
        if (!subscribedTopics.contains(topic)) {
            subscribedTopics.add(topic);
            appPreferences.put(EventUtils.SUBSCRIBED_FIREBASE_TOPICS, new Gson().toJson(subscribedTopics));
        }
    }

    /**
     * Removes the first matching entry and writes the list back. It does nothing when no topics
     * are stored or the topic is absent.
     */
    public void removeSubscribedTopic(String topic) {
        List<String> subscribedTopics = getSubscribedTopics();
        if (subscribedTopics != null && subscribedTopics.contains(topic)) {
            subscribedTopics.remove(topic);
            appPreferences.put(EventUtils.SUBSCRIBED_FIREBASE_TOPICS, new Gson().toJson(subscribedTopics));
        }
    }

    /**
     * Any throwable raised while building or showing the dialog is logged instead of being passed
     * on.
     */
    private void showErrorDialog(String title, String message){
        try {
            new AlertDialog.Builder(activity,
                    android.R.style.Theme_Material_Dialog_Alert)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }catch(Throwable throwable){
            Log.e(TAG, "Failed to show error dialog: " + Log.getStackTraceString(throwable));
        }
    }
}
