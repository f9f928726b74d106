/*
 * Loads and holds the app's shared content in one eagerly built instance. This content includes
 * notifications, colours, events, sponsors, stats, fighter and rider names and headshots, scripts,
 * local events and a fixed list of iBeacons. The constructor copies bundled assets once per app
 * version and then builds the beacon list. loadMediaData empties the content maps and refills them
 * from JSON files under a base path; an empty path makes the files be read from the app's assets.
 * parseLocalEvents separately rebuilds the unexpired local events bundled in assets. The getters
 * return the live collections, so callers holding them see each reload in place.
 */
package com.allenix.allenix.components.data;

import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.allenix.allenix.AllenixApp;
import com.allenix.allenix.BuildConfig;
import com.allenix.allenix.appixcontentlibrary.content.Event;
import com.allenix.allenix.appixcontentlibrary.content.EventManager;
import com.allenix.allenix.components.scripting.Script;
import com.allenix.allenix.components.scripting.ScriptCommandData;
import com.allenix.allenix.helpers.Utils;
import com.google.android.gms.nearby.messages.IBeaconId;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataManager {

    /**
     * Preference key that stores the version name joined with the version code at the last
     * successful asset copy.
     */
    private static final String PREF_VERSION_KEY = "pref_version_key";
    /**
     * Relative paths that loadMediaData appends to its base path, or opens as assets when that
     * path is empty.
     */
    private static final String SCRIPT_JSON_FILEPATH = "/media/data/scripts.json";
    private static final String UFC_STATS_JSON_FILEPATH = "/media/data/stats-def.json";
    private static final String RIDERS_JSON_FILEPATH = "/media/riders/riders.json";
    private static final String NOTIFICATIONS_JSON_FILEPATH = "/media/data/notifications.json";
    private static final String COLOURS_JSON_FILEPATH = "/media/colors.json";
    private static final String EVENTS_JSON_FILEPATH = "/media/events/events.json";
    private static final String DATA_JSON_FILEPATH = "/media/data/data.json";
    private static final String SPONSORS_JSON_FILEPATH = "/media/sponsors/sponsors.json";
    private static final String LOCAL_EVENTS_FILEPATH = "/local_events";
    /**
     * Read from the app's assets, because parseLocalEvents passes an empty base path.
     */
    private static final String LOCAL_EVENT_CHOOSE_JSON_FILEPATH = "/local_events/local_events.json";
    /**
     * Every beacon built in initializeIBeacons uses this UUID.
     */
    private static String IBEACON_ALLENIX_DEFAULT_UUID = "EF80F185-54E5-44DF-9B8F-F7201A6B3AB5";
    private static String IBEACON_ALLENIX_ADMIN_UUID = "7A354877-BDE1-4A4D-96CD-AE67EADCA5BE";
    /**
     * Majors group the beacons: 1 is safety, 2 is non-safety and 3 is welcome. Minors are numbered
     * within each major, so the same minor means different things under different majors. For
     * example, minor 1 is severe weather under major 1 but parking/traffic under major 2.
     */
    public static short IBEACON_SAFETY_MAJOR = 1;
    public static short IBEACON_NON_SAFETY_MAJOR = 2;
    public static short IBEACON_WELCOME_MAJOR = 3;
    public static short IBEACON_SEVERE_WEATHER_MINOR = 1;
    public static short IBEACON_HEALTH_ADVISORY_MINOR = 2;
    public static short IBEACON_WILDFIRE_MINOR = 3;
    public static short IBEACON_HEAT_ADVISORY_MINOR = 4;
    public static short IBEACON_VENUE_SAFETY_MINOR = 5;
    public static short IBEACON_POWER_OUTAGE_MINOR = 6;
    public static short IBEACON_MISSING_PERSON_MINOR = 7;
    public static short IBEACON_LOST_CHILD_MINOR = 8;
    public static short IBEACON_EARTHQUAKE_MINOR = 9;
    public static short IBEACON_SAFETY_TEST_MINOR = 10;
    /**
     * Non-safety minors restart at 1, so they overlap the safety minors and are only unique
     * together with their major.
     */
    public static short IBEACON_PARKING_TRAFFIC_MINOR = 1;
    public static short IBEACON_SPECIAL_EFFECTS_MINOR = 2;
    public static short IBEACON_EVENT_INFO_MINOR = 3;
    public static short IBEACON_WELCOME_MINOR = 1;

    /**
     * Built eagerly when the class is first touched, and the constructor reads preferences through
     * AllenixApp.get(), so the app object must be usable before any DataManager access.
     */
    private static DataManager sInstance = new DataManager();

    /**
     * Resolved base path: the downloaded path when one was given, otherwise
     * Utils.getLocalAssetsPath(). It is an empty string until loadMediaData runs.
     */
    private String mMediaFilePath = "";
    /**
     * The raw path last passed to loadMediaData, which is empty when content came from assets.
     */
    private String mDownloadedMediaFilePath = "";
    /**
     * Keyed by the notification id parsed as an int. The predefined set always comes from the
     * assets root, whatever the media path is.
     */
    private SparseArray<BaseNotification> mPredefinedNotifications = new SparseArray<>();
    private SparseArray<BaseNotification> mEventDefinedNotifications = new SparseArray<>();
    /**
     * Colour id mapped to the hex string that Utils.hexColorString builds from the colour's JSON
     * array.
     */
    private SparseArray<String> mColors = new SparseArray<>();
    private SparseArray<AllenixEvent> mEvents = new SparseArray<>();
    /**
     * The outer key is the event number taken from an "event_N" key, and the inner key is the
     * sponsor's numeric identity.
     */
    private SparseArray<SparseArray<Sponsor>> mSponsors = new SparseArray<>();
    private SparseArray<UFCStat> mStats = new SparseArray<>();
    /**
     * FighterID mapped to name. A fighter who appears in several fights keeps the name from the
     * last fight parsed.
     */
    private SparseArray<String> mUfcFighterNames = new SparseArray<>();
    /**
     * FighterID mapped to the HeadShotTile of the fight. It is set only when that tile is
     * non-empty.
     */
    private SparseArray<String> mUfcFighterHeadshots = new SparseArray<>();
    private SparseArray<String> mRBRiderNames = new SparseArray<>();
    private SparseArray<String> mRBRiderHeadshots = new SparseArray<>();
    /**
     * Built in the constructor and not touched by loadMediaData.
     */
    private List<AllenixIBeacon> mIBeacons = new ArrayList<>();
    /**
     * The same list instance is cleared, refilled and returned by parseLocalEvents.
     */
    private List<Event> mLocalEvents = new ArrayList<>();
    /**
     * Scripts in file order, which getScriptById searches.
     */
    private List<Script> mScript = new ArrayList<>();

    static final String LOG_TAG = DataManager.class.getSimpleName();

    // Constructor
    private DataManager() {

        // first copy assets to init data storage
        AppPreferences prefs = AllenixApp.get().getPrefs();
        // The version name is concatenated with the version code, so name "1.2" with code 5 gives
        // "1.25". On first run the stored default is "", which never matches, so the assets are
        // always copied at least once.
        String currentAppVersion = BuildConfig.VERSION_NAME + BuildConfig.VERSION_CODE;
        String prefsVersion = prefs.getString(PREF_VERSION_KEY, "");
        if (!prefsVersion.equals(currentAppVersion)) {

            try {
                Utils.copyAssetPath("assets");
                Utils.copyAssetPath("local_events");
                // Stored only after both copies finish. If either copy throws, the key stays stale
                // and the copy is retried at the next startup.
                prefs.put(PREF_VERSION_KEY, currentAppVersion);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Runs whether or not the asset copy succeeded.
        initializeIBeacons();
    }

    ////////////////////////////
    // instance methods
    ////////////////////////////

    public static DataManager getInstance() {
        // The instance already exists, so this never returns null and does no lazy creation.
        return sInstance;
    }

    /**
     * Each getter below returns the field itself, not a snapshot. loadMediaData clears and refills
     * these same objects.
     */
    public SparseArray<BaseNotification> getPredefinedNotifications() {
        return mPredefinedNotifications;
    }

    public SparseArray<BaseNotification> getEventDefinedNotifications() {
        return mEventDefinedNotifications;
    }

    public SparseArray<String> getColors() {
        return mColors;
    }

    public SparseArray<AllenixEvent> getEvents() {
        return mEvents;
    }

    public SparseArray<SparseArray<Sponsor>> getSponsors() {
        return mSponsors;
    }

    public SparseArray<UFCStat> getUFCStats() {
        return mStats;
    }

    public SparseArray<String> getUfcFighterNames() {
        return mUfcFighterNames;
    }

    public SparseArray<String> getUfcFighterHeadshots() {
        return mUfcFighterHeadshots;
    }

    public SparseArray<String> getRBRiderNames() {
        return mRBRiderNames;
    }

    public SparseArray<String> getRBRiderHeadshots() {
        return mRBRiderHeadshots;
    }

    public String getMediaFilePath() {
        return mMediaFilePath;
    }

    public String getDownloadedMediaFilePath() {
        return mDownloadedMediaFilePath;
    }

    public List<AllenixIBeacon> getIBeacons() {
        return mIBeacons;
    }

    public List<Event> getLocalEvents() {
        return mLocalEvents;
    }

    /**
     * Linear scan in list order that returns the first beacon whose own comparison accepts the id,
     * or null if none does.
     */
    public AllenixIBeacon getIBeaconForId(IBeaconId iBeaconId) {
        for (AllenixIBeacon beacon : mIBeacons) {
            if (beacon.isEqualToIBeaconId(iBeaconId)) {
                return beacon;
            }
        }

        return null;
    }

    /**
     * Same scan as getIBeaconForId, but matches an explicit UUID, major and minor.
     */
    public AllenixIBeacon getIBeaconForConfiguration(UUID uuid, short major, short minor) {
        for (AllenixIBeacon beacon : mIBeacons) {
            if (beacon.isEqualToIBeacon(uuid, major, minor)) {
                return beacon;
            }
        }

        return null;
    }

    public UUID getIBeaconUUID() {
        // Parses the constant on every call, so each caller gets a fresh UUID object.
        return UUID.fromString(IBEACON_ALLENIX_DEFAULT_UUID);
    }

    private void initializeIBeacons() {
        // Cleared first so that a second call does not duplicate entries.
        mIBeacons.clear();
        UUID uuid = getIBeaconUUID();
        // Adds 14 beacons: ten safety alerts under major 1, three non-safety notices under major 2
        // and one welcome beacon under major 3. Each beacon carries a notification title and body.
        mIBeacons.add(new AllenixIBeacon(uuid, IBEACON_SAFETY_MAJOR, IBEACON_SEVERE_WEATHER_MINOR, "SEVERE WEATHER!!", "Open app for more info!!"));
        mIBeacons.add(new AllenixIBeacon(uuid, IBEACON_SAFETY_MAJOR, IBEACON_HEALTH_ADVISORY_MINOR, "HEALTH ADVISORY!!", "Open app for more info!!"));
        mIBeacons.add(new AllenixIBeacon(uuid, IBEACON_SAFETY_MAJOR, IBEACON_WILDFIRE_MINOR, "WILD FIRE!!", "Open app for more info!!"));
        mIBeacons.add(new AllenixIBeacon(uuid, IBEACON_SAFETY_MAJOR, IBEACON_HEAT_ADVISORY_MINOR, "HEAT ADVISORY!!", "Open app for more info!!"));
        mIBeacons.add(new AllenixIBeacon(uuid, IBEACON_SAFETY_MAJOR, IBEACON_VENUE_SAFETY_MINOR, "VENUE SAFETY!!", "Open app for more info!!"));
        mIBeacons.add(new AllenixIBeacon(uuid, IBEACON_SAFETY_MAJOR, IBEACON_POWER_OUTAGE_MINOR, "POWER OUTAGE!!", "Open app for more info!!"));
        mIBeacons.add(new AllenixIBeacon(uuid, IBEACON_SAFETY_MAJOR, IBEACON_MISSING_PERSON_MINOR, "MISSING PERSON!!", "Open app for more info!!"));
        mIBeacons.add(new AllenixIBeacon(uuid, IBEACON_SAFETY_MAJOR, IBEACON_LOST_CHILD_MINOR, "LOST CHILD!!", "Open app for more info!!"));
        mIBeacons.add(new AllenixIBeacon(uuid, IBEACON_SAFETY_MAJOR, IBEACON_EARTHQUAKE_MINOR, "EARTHQUAKE!!", "Open app for more info!!"));
        mIBeacons.add(new AllenixIBeacon(uuid, IBEACON_SAFETY_MAJOR, IBEACON_SAFETY_TEST_MINOR, "SAFETY TEST!!", "Open app for more info!!"));
        mIBeacons.add(new AllenixIBeacon(uuid, IBEACON_NON_SAFETY_MAJOR, IBEACON_PARKING_TRAFFIC_MINOR, "PARKING/TRAFFIC!!", "Open app for more info!!"));
        mIBeacons.add(new AllenixIBeacon(uuid, IBEACON_NON_SAFETY_MAJOR, IBEACON_SPECIAL_EFFECTS_MINOR, "SPECIAL EFFECTS!!", "Open app for more info!!"));
        mIBeacons.add(new AllenixIBeacon(uuid, IBEACON_NON_SAFETY_MAJOR, IBEACON_EVENT_INFO_MINOR, "EVENT INFORMATION!!", "Open app for more info!!"));
        mIBeacons.add(new AllenixIBeacon(uuid, IBEACON_WELCOME_MAJOR, IBEACON_WELCOME_MINOR, "Beaconex Event Near!!", "Open your Beaconex app to receive important informational and safety related messages"));
    }

    /**
     * Each section is loaded from the raw filepath argument, not from mMediaFilePath. A missing or
     * unreadable file makes its loader return null, and that section is skipped.
     */
    public void loadMediaData(String filepath) {
        // Method to load in event media data from either local assets or downloaded folder.  Filepath can be to
        // either local assets folder or external storage

        Log.d(LOG_TAG, "Loading media from -------------------------------" + filepath);

        mDownloadedMediaFilePath = filepath;
        // TextUtils.isEmpty treats both null and "" as empty, and in that case the resolved path
        // falls back to the assets path.
        if (!TextUtils.isEmpty(mDownloadedMediaFilePath)) {
            mMediaFilePath = filepath;
        } else {
            mMediaFilePath = Utils.getLocalAssetsPath();
        }

        // Clears the content maps before parsing so that no entries survive from a previous media
        // set. Beacons and local events are left as they are.
        mPredefinedNotifications.clear();
        mEventDefinedNotifications.clear();
        mColors.clear();
        mEvents.clear();
        mSponsors.clear();
        mStats.clear();
        mUfcFighterNames.clear();
        mUfcFighterHeadshots.clear();
        mRBRiderNames.clear();
        mRBRiderHeadshots.clear();
        mScript.clear();

        // One try covers every section. A JSONException in any section stops all later sections,
        // which then stay empty. The Integer.parseInt calls throw NumberFormatException, which
        // this handler does not catch, so it reaches the caller.
        try {
            // Load predefined notifications
            JSONArray json = loadJSONArray("", "/notifications.json");
            // Loaded with an empty base path, so it comes from the assets root rather than the
            // media folder.
            if (json != null) {
                for (int index = 0; index < json.length(); index++) {
                    JSONObject jsonObject = json.getJSONObject(index);
                    PredefinedNotification notification = new PredefinedNotification(jsonObject);
                    mPredefinedNotifications.put(Integer.parseInt(notification.getId()), notification);
                }
            }

            // Load colours
            JSONObject jsonObject = loadJSONObject(filepath, COLOURS_JSON_FILEPATH);
            if (jsonObject != null) {
                // "color" maps numeric string keys to colour arrays. getInt coerces a key such as
                // "3" to 3, so that colour is stored under id 3.
                JSONObject jsonColours = jsonObject.getJSONObject("color");
                JSONArray colourNames = jsonColours.names();
                for (int index = 0; index < colourNames.length(); index++) {
                    int colourId = colourNames.getInt(index);
                    JSONArray colourArray = jsonColours.getJSONArray(colourNames.getString(index));
                    mColors.put(colourId, Utils.hexColorString(colourArray));
                }
            }

            jsonObject = loadJSONObject(filepath, DATA_JSON_FILEPATH);
            if (jsonObject != null) {
                // Every fighter in a fight gets that fight's HeadShotTile. Names are always
                // stored, while headshots are stored only when the tile is non-empty.
                JSONArray fightsArray = jsonObject.getJSONArray("Fights");
                for (int index = 0; index < fightsArray.length(); index++) {
                    jsonObject = fightsArray.getJSONObject(index);
                    String headshotTile = jsonObject.getString("HeadShotTile");
                    JSONArray fighters = jsonObject.getJSONArray("Fighters");
                    for (int fighterIndex = 0; fighterIndex < fighters.length(); fighterIndex++) {
                        JSONObject fighterObject = fighters.getJSONObject(fighterIndex);
                        int fighterID = fighterObject.getInt("FighterID");
                        String fighterName = fighterObject.getString("Name");
                        mUfcFighterNames.put(fighterID, fighterName);
                        // An empty tile leaves any headshot stored for this fighter by an earlier
                        // fight in place.
                        if (!TextUtils.isEmpty(headshotTile)) {
                            mUfcFighterHeadshots.put(fighterID, headshotTile);
                        }
                    }
                }
            }

            jsonObject = loadJSONObject(filepath, EVENTS_JSON_FILEPATH);
            if (jsonObject != null) {
                JSONArray events = jsonObject.getJSONArray("events");
                for (int index = 0; index < events.length(); index++) {
                    // Each event is a JSON array rather than an object, and AllenixEvent reads it
                    // positionally.
                    JSONArray eventArray = events.getJSONArray(index);
                    AllenixEvent event = new AllenixEvent(eventArray);
                    // Keyed by the event identity parsed as an int, so a later event with the same
                    // identity replaces an earlier one.
                    mEvents.put(Integer.parseInt(event.getIdentity()), event);
                }
            }

            jsonObject = loadJSONObject(filepath, SPONSORS_JSON_FILEPATH);
            if (jsonObject != null) {
                // "sponsors" maps keys like "event_12" to objects. Each object maps numeric
                // sponsor ids to positional descriptor arrays.
                jsonObject = jsonObject.getJSONObject("sponsors");
                JSONArray eventKeys = jsonObject.names();
                for (int index = 0; index < eventKeys.length(); index++) {
                    String sponsorKey = eventKeys.getString(index);
                    JSONObject sponsorObject = jsonObject.getJSONObject(sponsorKey);
                    JSONArray identities = sponsorObject.names();
                    SparseArray<Sponsor> sponsorArray = new SparseArray<>();
                    // names() is null for an empty object. An empty SparseArray is still stored
                    // for that event.
                    if (identities != null) {
                        for (int sponsorIndex = 0; sponsorIndex < identities.length(); sponsorIndex++) {
                            JSONArray sponsorDescriptor = sponsorObject.getJSONArray(identities.getString(sponsorIndex));
                            Sponsor sponsor = new Sponsor(sponsorDescriptor);
                            sponsorArray.put(identities.getInt(sponsorIndex), sponsor);
                        }
                    }
                    // For example, "event_12" becomes "12" and then the int key 12.
                    mSponsors.put(Integer.parseInt(sponsorKey.replace("event_", "")), sponsorArray);
                }
            }

            jsonObject = loadJSONObject(filepath, UFC_STATS_JSON_FILEPATH);
            if (jsonObject != null) {
                // Each stat object is keyed by its "id" parsed as an int. UFCStat throws
                // JSONException if a required field is missing.
                JSONArray stats = jsonObject.getJSONArray("stats");
                for (int index = 0; index < stats.length(); index++) {
                    JSONObject statObject = stats.getJSONObject(index);
                    UFCStat stat = new UFCStat(statObject);
                    mStats.put(Integer.parseInt(stat.getIdentity()), stat);
                }
            }

            jsonObject = loadJSONObject(filepath, RIDERS_JSON_FILEPATH);
            if (jsonObject != null) {
                JSONObject riders = jsonObject.getJSONObject("riders");
                // An empty riders object has no names, so the loop is skipped.
                if (riders.names() != null) {
                    for (int index = 0; index < riders.names().length(); index++) {
                        String riderId = riders.names().getString(index);
                        JSONObject riderObject = riders.getJSONObject(riderId);
                        String riderName = riderObject.getString("name");
                        String riderHeadshot = riderObject.getString("name_image");
                        // Both "name" and "name_image" are required, and a missing one ends the
                        // whole load through JSONException.
                        mRBRiderNames.put(Integer.parseInt(riderId), riderName);
                        mRBRiderHeadshots.put(Integer.parseInt(riderId), riderHeadshot);
                    }
                }
            }

            // Unlike the predefined notifications, these come from the media folder given by
            // filepath.
            JSONArray jsonArray = loadJSONArray(filepath, NOTIFICATIONS_JSON_FILEPATH);
            if (jsonArray != null) {
                for (int index = 0; index < jsonArray.length(); index++) {
                    JSONObject notificationObject = jsonArray.getJSONObject(index);
                    EventDefinedNotification notification = new EventDefinedNotification(notificationObject);
                    mEventDefinedNotifications.put(Integer.parseInt(notification.getId()), notification);
                }
            }

            // Load scripts
            jsonArray = loadJSONArray(filepath, SCRIPT_JSON_FILEPATH);
            if (jsonArray != null) {
                for (int index = 0; index < jsonArray.length(); index++) {
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    // The custom deserializer decodes ScriptCommandData inside each script, which
                    // plain Gson reflection would otherwise handle.
                    gsonBuilder.registerTypeAdapter(ScriptCommandData.class, new ScriptCommandData.AllenixBeaconDataJsonDeserializer());
                    Gson gson = gsonBuilder.create();
                    // Each element is turned back into text because Gson parses from a string, not
                    // from an org.json object.
                    String scriptJson = jsonArray.getJSONObject(index).toString();

                    Script script = gson.fromJson(scriptJson, Script.class);

                    Log.e(LOG_TAG, "script: " + script.getName());
                    mScript.add(script);
                }
                Log.e(LOG_TAG, "loadMediaData: " + mScript.size());
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "Could not parse media JSON " + e.toString());
        }
    }

    /**
     * Rebuilds the local events list from the asset file and keeps only events whose expiry is
     * still in the future. It returns the same list object that getLocalEvents exposes.
     */
    public List<Event> parseLocalEvents() {
        // Load local events
        mLocalEvents.clear();
        try {
            JSONArray localEventsJSON = loadJSONArray("", LOCAL_EVENT_CHOOSE_JSON_FILEPATH);
            if (localEventsJSON != null) {
                for (int index = 0; index < localEventsJSON.length(); index++) {
                    JSONObject jsonObject = localEventsJSON.getJSONObject(index);
                    // A plain Gson with no custom adapters is enough for Event.
                    Event event = new Gson().fromJson(jsonObject.toString(), Event.class);
                    // check if event expired
                    Date rawDate = EventManager.getRawDate(event.expiryDate);
                    // An expiry that getRawDate cannot turn into a date gives null, and the event
                    // is dropped.
                    if (rawDate != null) {
                        // after() is strict, so an event whose expiry equals the current instant
                        // counts as expired.
                        if (rawDate.after(Calendar.getInstance().getTime())) {
                            // event does not have expired yet
                            event.setLocallyDefined(true);
                            event.headerUrl = "file:///android_asset/local_events/" + event.headerUrl;
                            event.thumbnailUrl = "file:///android_asset/local_events/" + event.thumbnailUrl;
                            event.posterUrl = "file:///android_asset/local_events/" + event.posterUrl;
                            event.detailsUrl = "file:///android_asset/local_events/" + event.detailsUrl;
                            event.downloadedDetailsUrl = "file:///android_asset/local_events/" + event.downloadedDetailsUrl;
                            event.downloadedHeaderUrl = "file:///android_asset/local_events/" + event.downloadedHeaderUrl;
                            mLocalEvents.add(event);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "Could not parse local event JSON " + e.toString());
        }
        return mLocalEvents;
    }

    /////////////////
    // private methods
    /////////////////

    private byte[] loadFileContents(String filepath, String relativePath) throws IOException {
        InputStream is = null;
        // There are three sources. An empty base path opens an asset, with one leading slash
        // stripped, so "/notifications.json" opens "notifications.json". A base path containing
        // "local_events/" opens an asset at base plus relative path. Any other base path opens a
        // file on the file system.
        if (TextUtils.isEmpty(filepath)) {
            is = AllenixApp.get().getAssets().open(relativePath.charAt(0) == '/' ? relativePath.substring(1) : relativePath);
        } else if (filepath.contains("local_events/")) {
            // local events located within assets folder
            is = AllenixApp.get().getAssets().open(filepath + relativePath);
        } else {
            is = new FileInputStream(filepath + relativePath);
        }

        byte[] buffer = new byte[is.available()];
        is.read(buffer);
        is.close();
        return buffer;
    }

    /**
     * Works like loadFileContents without the local_events asset branch. It returns text decoded
     * with the platform default charset instead of bytes.
     */
    private String loadLocalJson(String filepath, String relativePath) throws IOException {
        InputStream is;
        if (TextUtils.isEmpty(filepath)) {
            is = AllenixApp.get().getAssets().open(relativePath.charAt(0) == '/' ? relativePath.substring(1) : relativePath);
        } else {
            is = new FileInputStream(filepath + relativePath);
        }
        int size = is.available();
        byte[] buffer = new byte[size];
        is.read(buffer, 0, size);
        String json = new String(buffer);
        is.close();
        return json;
    }

    /**
     * Returns null on any failure (a missing file, an IO error or invalid JSON) and logs a
     * warning. Callers treat null as "skip this section".
     */
    private JSONObject loadJSONObject(String filepath, String relativePath) {
        JSONObject jsonObject = null;

        try {
            // Load data from file or assets
            byte[] buffer = loadFileContents(filepath, relativePath);

            // Parse JSON
            if (buffer != null) {
                // Always decodes as UTF-8, whatever the file's actual encoding is.
                String fileContent = new String(buffer, "UTF-8");
                jsonObject = new JSONObject(fileContent);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.w(LOG_TAG, "Could not parse JSON object from" + relativePath + " from path " + filepath);
        }

        return jsonObject;
    }

    /**
     * Same contract as loadJSONObject, but for a top-level array, and failures are logged at error
     * level.
     */
    private JSONArray loadJSONArray(String filepath, String relativePath) {
        JSONArray jsonArray = null;

        try {
            // Load data from file or assets
            byte[] buffer = loadFileContents(filepath, relativePath);

            // Parse JSON
            if (buffer != null) {
                String fileContent = new String(buffer, "UTF-8");
                jsonArray = new JSONArray(fileContent);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "Could not parse JSON array from" + relativePath + " from path " + filepath);
        }
        return jsonArray;
    }

    /**
     * Method to get Script by Script ID
     */
    public Script getScriptById(String id){
        // Linear search that returns the first script with an equal id. It returns null if none
        // matches or before any media has been loaded.
        for (Script script: mScript) {
            // Is this script
            if (script.getId().equals(id)){
                return script;
            }
        }
        return null;
    }


}
