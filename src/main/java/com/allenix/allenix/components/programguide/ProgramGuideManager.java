/*
 * Builds program guide widgets from the active event's JSON description, then updates them from
 * bit-packed binary strings carried by ProgramGuideMessages. The constructor registers for event
 * and content broadcasts and runs a first build that restores saved widget state. Chunked messages
 * are buffered by chunk number until every chunk of one update id has arrived, then joined and
 * decoded by updateWidgets with the id and active parsers and per-type common data. Widget states
 * are kept in event-scoped preferences and dropped when the guide version changes. Each rebuild
 * and each binary update sends ACTION_PROGRAM_GUIDE_UPDATE.
 */
package com.allenix.allenix.components.programguide;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.allenix.allenix.AllenixApp;
import com.allenix.allenix.appixcontentlibrary.content.Event;
import com.allenix.allenix.components.AllenixManager;
import com.allenix.allenix.components.messages.BaseMessage;
import com.allenix.allenix.components.messages.ProgramGuideMessage;
import com.allenix.allenix.components.programguide.commondata.BaseCommonData;
import com.allenix.allenix.components.programguide.commondata.ButtonCommonData;
import com.allenix.allenix.components.programguide.commondata.CommonDataParser;
import com.allenix.allenix.components.programguide.commondata.MultiButtonCommonData;
import com.allenix.allenix.components.programguide.commondata.SingleImageCommonData;
import com.allenix.allenix.components.programguide.commondata.UFCFightCommonData;
import com.allenix.allenix.components.programguide.commondata.UFCFightResultCommonData;
import com.allenix.allenix.components.programguide.widgets.BaseProgramGuideWidget;
import com.allenix.allenix.components.programguide.widgets.ButtonProgramGuideWidget;
import com.allenix.allenix.components.programguide.widgets.MultiButtonProgramGuideWidget;
import com.allenix.allenix.components.programguide.widgets.SingleImageProgramGuideWidget;
import com.allenix.allenix.components.programguide.widgets.UFCFightProgramGuideWidget;
import com.allenix.allenix.components.programguide.widgets.UFCFightResultProgramGuideWidget;
import com.allenix.allenix.helpers.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgramGuideManager {
    public static final String ACTION_PROGRAM_GUIDE_UPDATE = "action_program_guide_update";

    private static final String LOG_TAG = ProgramGuideManager.class.getSimpleName();

    private static final String KEY_PROGRAM_GUIDE_TYPE = "type";
    private static final String KEY_PROGRAM_GUIDE_VERSION = "version";
    private static final String KEY_PROGRAM_GUIDE_COMMON_PARSERS = "common_parsers";
    private static final String KEY_PROGRAM_GUIDE_COMMON_WIDGET_DATA = "common_widget_data";
    private static final String KEY_PROGRAM_GUIDE_WIDGETS = "widgets";

    private static final ProgramGuideManager ourInstance = new ProgramGuideManager();

    /**
     * Built from entry 0 of common_parsers and reads each widget's id from the bit string. Null
     * until the first successful build, and updateWidgets decodes nothing while it is null.
     */
    private CommonDataParser mIdParser;
    /**
     * Built from entry 1 of common_parsers and reads the boolean active flag that follows each
     * non-zero id.
     */
    private CommonDataParser mActiveParser;

    /**
     * -1 means no guide has been parsed yet, so the first build always sees a version change and
     * creates widgets.
     */
    private int mVersion = -1;
    /**
     * The event whose guide the widgets were built from.
     */
    private String mEventId;

    /**
     * Update id of the chunks now being collected; reset to -1 by a single-packet message.
     */
    private int mUpdateId = -1;
    /**
     * Update id that was last decoded. Later chunks carrying this id are ignored, so repeated
     * chunks of a finished update are not applied twice.
     */
    private int mLastCompleteUpdateId = -1;
    private int mChunkCount;
    /**
     * Keyed by chunk number; checkForCompleteMessage reads keys 1 to mChunkCount, so chunk numbers
     * are expected to start at 1.
     */
    private SparseArray<String> mUpdateChunks = new SparseArray<>();

    private List<BaseProgramGuideWidget> mWidgets = new ArrayList<>();
    /**
     * Keyed by getIdentity(). updateWidgets looks widgets up by String.valueOf(id), so a widget
     * receives binary updates only when its identity equals its decimal id.
     */
    private HashMap<String, BaseProgramGuideWidget> mWidgetsMap = new HashMap<>();
    /**
     * Only ever added to, never cleared, so on rebuild a type missing from the new
     * common_widget_data keeps its previous entry.
     */
    private HashMap<BaseProgramGuideWidget.WidgetType, BaseCommonData> mCommonData = new HashMap<>();

    public static ProgramGuideManager getInstance() {
        return ourInstance;
    }

    private ProgramGuideManager() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(AllenixManager.ACTION_EVENT_UPDATED);
        filter.addAction(AllenixManager.ACTION_CONTENT_UPDATED);
        LocalBroadcastManager.getInstance(AllenixApp.get()).registerReceiver(mBroadcastReceiver, filter);

        updateProgramGuide(true);
    }

    /**
     * Builds a new list on each call, keeping the order of the guide JSON; changes to the returned
     * list do not affect the managed widgets.
     */
    public List<BaseProgramGuideWidget> getVisibleWidgets() {
        List<BaseProgramGuideWidget> ret = new ArrayList<>();
        for (BaseProgramGuideWidget widget: mWidgets) {
            if (widget.isVisible()) {
                ret.add(widget);
            }
        }
        return ret;
    }

    /**
     * Single packets are decoded at once. Chunked updates are buffered. Example: update 5 with 3
     * chunks. Its first chunk differs from mUpdateId, so the buffer is reset; each chunk is
     * stored, and the third completes and decodes it, setting mLastCompleteUpdateId to 5. A chunk
     * with a new id or a different count restarts the buffer. A single packet sets both ids to -1,
     * so a later chunked update reusing id 5 is accepted again.
     */
    public void processMessage(BaseMessage message) {
        if (message instanceof ProgramGuideMessage) {
            ProgramGuideMessage pgm = (ProgramGuideMessage) message;
            Log.d(LOG_TAG, "Process program guide message...");

            if (!pgm.isChunked()) {
                // This is a single-packet update
                mUpdateId = -1;
                mLastCompleteUpdateId = -1;
                updateProgramGuideWithData(pgm.getBinaryDataString());
            }
            else {
                if (pgm.getUpdateId() != mLastCompleteUpdateId) {
                    if (pgm.getUpdateId() != mUpdateId || pgm.getChunkCount() != mChunkCount) {
                        mUpdateId = pgm.getUpdateId();
                        mChunkCount = pgm.getChunkCount();
                        mUpdateChunks.clear();
                    }
                    mUpdateChunks.put(pgm.getChunkNumber(), pgm.getBinaryDataString());
                    checkForCompleteMessage();
                }
            }
        }
    }

    /**
     * Looks the widget up by identity so the change lands on the managed instance even if the
     * caller holds another object; unknown identities are ignored. Only this widget's entry in
     * preferences is rewritten.
     */
    public void setWidgetOpen(BaseProgramGuideWidget widget, boolean open) {
        BaseProgramGuideWidget actualWidget = mWidgetsMap.get(widget.getIdentity());
        if (actualWidget != null) {
            actualWidget.setOpen(open);
            saveWidgetState(actualWidget);
        }
    }

    /**
     * Both actions rebuild without restoring saved state, so widgets rebuilt here start from their
     * JSON values. When nothing needs rebuilding, the in-memory widget state is left as it is.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                Log.d(LOG_TAG, "Broadcast receive " + action);
                switch (action) {
                    case AllenixManager.ACTION_EVENT_UPDATED:
                        updateProgramGuide(false);
                        break;
                    case AllenixManager.ACTION_CONTENT_UPDATED:
                        updateProgramGuide(false);
                        break;
                }
            }
        }
    };

    private void checkForCompleteMessage() {
        // Counts distinct chunk numbers. Assembly also needs every number from 1 to the count
        // present and non-empty; otherwise nothing is decoded and the buffer waits for more
        // chunks.
        if (mUpdateChunks.size() == mChunkCount) {
            String data = "";
            boolean canAssembleMessage = true;
            for (int i=1; i<=mUpdateChunks.size(); i++) {
                String chunkData = mUpdateChunks.get(i);
                if (TextUtils.isEmpty(chunkData)) {
                    canAssembleMessage = false;
                    break;
                }
                else {
                    data += chunkData;
                }
            }
            if (canAssembleMessage) {
                updateProgramGuideWithData(data);
            }
        }
    }

    private void updateProgramGuideWithData(String binaryString) {
        // The id is recorded before decoding; for single packets it is -1, because processMessage
        // has just reset mUpdateId.
        mLastCompleteUpdateId = mUpdateId;
        updateWidgets(binaryString);

        // Send out broadcast so that whoever is listening knows to update the UI
        Intent intent = new Intent(ACTION_PROGRAM_GUIDE_UPDATE);
        LocalBroadcastManager.getInstance(AllenixApp.get()).sendBroadcast(intent);
    }

    /**
     * Preference keys pass through Utils.getEventSpecificStringForString, giving each event its
     * own stored version and widget states.
     */
    private String versionKey() {
        return Utils.getEventSpecificStringForString("Version");
    }

    private String widgetStatesKey() {
        return Utils.getEventSpecificStringForString("WidgetStates");
    }

    /**
     * Returns silently without an active event or JSON. Widgets are rebuilt only when the JSON
     * version or the event differs from the one in memory.
     */
    private void updateProgramGuide(boolean restoreWidgetState) {
        Log.d(LOG_TAG, "Update program guide");

        Event event = AllenixManager.getInstance().getEventManager().getActiveEvent();
        if (event == null) {
            return;
        }

        String programGuideJSON = event.programGuideJson;

        if (TextUtils.isEmpty(programGuideJSON)) {
            return;
        }

        try {
            JSONObject programGuideObj = new JSONObject(programGuideJSON);

            // Kept so the rebuild check below can compare the in-memory version before it is
            // overwritten.
            int previousVersion = mVersion;

            mVersion = programGuideObj.getInt(KEY_PROGRAM_GUIDE_VERSION);

            Log.d(LOG_TAG, "Program guide version: " + mVersion + ", previous version: " + previousVersion);

            // A missing saved version (-1) or one different from the JSON version drops the stored
            // widget states, so states from another version are never applied to these widgets.
            int savedVersion = AllenixApp.get().getPrefs().getInt(versionKey(), -1);
            if (savedVersion == -1 || savedVersion != mVersion) {
                // Ensure that states are cleared and overwritten when the version changes...
                AllenixApp.get().getPrefs().remove(widgetStatesKey());
            }

            // Rebuilds when the version or the event differs. Example: both events at version 3,
            // active event switches from "a" to "b": the version matches but the ids differ, so
            // widgets are recreated.
            if (previousVersion != mVersion || !TextUtils.equals(mEventId, event.id)) {
                mEventId = event.id;
                mWidgets.clear();
                mWidgetsMap.clear();
                createCommonParsers(programGuideObj.getJSONArray(KEY_PROGRAM_GUIDE_COMMON_PARSERS));
                createCommonData(programGuideObj.getJSONObject(KEY_PROGRAM_GUIDE_COMMON_WIDGET_DATA));
                createWidgets(programGuideObj.getJSONArray(KEY_PROGRAM_GUIDE_WIDGETS));

                // Saved only after a full rebuild, so the next call with the same version keeps
                // the stored states.
                AllenixApp.get().getPrefs().put(versionKey(), mVersion);
            }
            // Applied even when no rebuild happened; only the constructor passes true.
            if (restoreWidgetState) {
                updateWidgetsFromSavedState();
            }

            Intent intent = new Intent(ACTION_PROGRAM_GUIDE_UPDATE);
            LocalBroadcastManager.getInstance(AllenixApp.get()).sendBroadcast(intent);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Could not parse program guide JSON.");
            e.printStackTrace();
        }
    }

    /**
     * Each entry is itself a JSON string that Gson turns into a CommonDataParser; fewer than two
     * entries throws JSONException.
     */
    private void createCommonParsers(JSONArray commonParsersArray) throws JSONException {
        mIdParser = new Gson().fromJson(commonParsersArray.getString(0), CommonDataParser.class);
        mActiveParser = new Gson().fromJson(commonParsersArray.getString(1), CommonDataParser.class);
    }

    /**
     * Only the five known type keys are read; other keys are ignored, and a type absent here keeps
     * any entry from an earlier build.
     */
    private void createCommonData(JSONObject commonDataObj) throws JSONException {
        if (commonDataObj.has(BaseProgramGuideWidget.WIDGET_TYPE_SINGLE_IMAGE)) {
            SingleImageCommonData commonData = new Gson().fromJson(commonDataObj.getString(BaseProgramGuideWidget.WIDGET_TYPE_SINGLE_IMAGE), SingleImageCommonData.class);
            mCommonData.put(BaseProgramGuideWidget.WidgetType.SingleImage, commonData);
        }
        if (commonDataObj.has(BaseProgramGuideWidget.WIDGET_TYPE_UFC_FIGHT)) {
            UFCFightCommonData commonData = new Gson().fromJson(commonDataObj.getString(BaseProgramGuideWidget.WIDGET_TYPE_UFC_FIGHT), UFCFightCommonData.class);
            mCommonData.put(BaseProgramGuideWidget.WidgetType.UFCFight, commonData);
        }
        if (commonDataObj.has(BaseProgramGuideWidget.WIDGET_TYPE_UFC_FIGHT_RESULT)) {
            UFCFightResultCommonData commonData = new Gson().fromJson(commonDataObj.getString(BaseProgramGuideWidget.WIDGET_TYPE_UFC_FIGHT_RESULT), UFCFightResultCommonData.class);
            mCommonData.put(BaseProgramGuideWidget.WidgetType.UFCFightResult, commonData);
        }
        if (commonDataObj.has(BaseProgramGuideWidget.WIDGET_TYPE_BUTTON)) {
            ButtonCommonData commonData = new Gson().fromJson(commonDataObj.getString(BaseProgramGuideWidget.WIDGET_TYPE_BUTTON), ButtonCommonData.class);
            mCommonData.put(BaseProgramGuideWidget.WidgetType.Button, commonData);
        }
        if (commonDataObj.has(BaseProgramGuideWidget.WIDGET_TYPE_MULTI_BUTTON)) {
            MultiButtonCommonData commonData = new Gson().fromJson(commonDataObj.getString(BaseProgramGuideWidget.WIDGET_TYPE_MULTI_BUTTON), MultiButtonCommonData.class);
            mCommonData.put(BaseProgramGuideWidget.WidgetType.MultiButton, commonData);
        }
    }

    /**
     * Widgets of unknown type are skipped. A repeated identity replaces the map entry, but both
     * objects stay in the list.
     */
    private void createWidgets(JSONArray widgetsJSON) throws JSONException {
        Log.e("-->","createWidgets: "+widgetsJSON);
        for (int i=0; i<widgetsJSON.length(); i++) {
            JSONObject widgetObj = widgetsJSON.getJSONObject(i);
            BaseProgramGuideWidget widget = null;
            String type = widgetObj.getString(KEY_PROGRAM_GUIDE_TYPE);

            if (type.equals(BaseProgramGuideWidget.WIDGET_TYPE_SINGLE_IMAGE)) {
                widget = new Gson().fromJson(widgetObj.toString(), SingleImageProgramGuideWidget.class);
            }
            else if (type.equals(BaseProgramGuideWidget.WIDGET_TYPE_UFC_FIGHT)) {
                widget = new Gson().fromJson(widgetObj.toString(), UFCFightProgramGuideWidget.class);
            }
            else if (type.equals(BaseProgramGuideWidget.WIDGET_TYPE_UFC_FIGHT_RESULT)) {
                widget = new Gson().fromJson(widgetObj.toString(), UFCFightResultProgramGuideWidget.class);
            }
            else if (type.equals(BaseProgramGuideWidget.WIDGET_TYPE_BUTTON)) {
                widget = new Gson().fromJson(widgetObj.toString(), ButtonProgramGuideWidget.class);
            }
            else if (type.equals(BaseProgramGuideWidget.WIDGET_TYPE_MULTI_BUTTON)) {
                widget = new Gson().fromJson(widgetObj.toString(), MultiButtonProgramGuideWidget.class);
            }

            if (widget != null) {
                // May pass null when common_widget_data had no entry for this type.
                widget.initCommonData(mCommonData.get(widget.getType()));
                mWidgets.add(widget);
                mWidgetsMap.put(widget.getIdentity(), widget);
            }
        }
    }

    /**
     * Stored format is a JSON object mapping widget identity to a map of string attributes;
     * widgets with no entry are left unchanged.
     */
    private void updateWidgetsFromSavedState() {
        Type statesType = new TypeToken<HashMap<String,HashMap<String,String>>>(){}.getType();
        String stateJSON = AllenixApp.get().getPrefs().getString(widgetStatesKey(), null);
        if (!TextUtils.isEmpty(stateJSON)) {
            Log.d(LOG_TAG, "Loading widget state: " + stateJSON);
            HashMap<String,HashMap<String,String>> stateMap = new Gson().fromJson(stateJSON, statesType);
            for (BaseProgramGuideWidget widget : mWidgets) {
                HashMap<String,String> stateAttributes = stateMap.get(widget.getIdentity());
                if (stateAttributes != null) {
                    widget.updateState(stateAttributes);
                }
            }
        }
    }

    /**
     * Replaces the whole stored map with the current widgets, so states of widgets no longer in
     * the guide are dropped.
     */
    private void saveWidgetsState() {
        HashMap<String,HashMap<String,String>> states = new HashMap<>();
        Type statesType = new TypeToken<HashMap<String,HashMap<String,String>>>(){}.getType();

        for (BaseProgramGuideWidget widget : mWidgets) {
            HashMap<String,String> stateAttributes = widget.getStateAttributes();
            states.put(widget.getIdentity(), stateAttributes);
        }

        AllenixApp.get().getPrefs().put(widgetStatesKey(), new Gson().toJson(states, statesType));
    }

    /**
     * Read-modify-write of one entry, so stored states of other widgets survive.
     */
    private void saveWidgetState(BaseProgramGuideWidget widget) {
        if (!TextUtils.isEmpty(widgetStatesKey())) {
            Type statesType = new TypeToken<HashMap<String,HashMap<String,String>>>(){}.getType();
            HashMap<String,HashMap<String,String>> states = new HashMap<>();
            String stateJSON = AllenixApp.get().getPrefs().getString(widgetStatesKey(), null);
            if (!TextUtils.isEmpty(stateJSON)) {
                states = new Gson().fromJson(stateJSON, statesType);
            }
            HashMap<String, String> stateAttributes = widget.getStateAttributes();
            states.put(widget.getIdentity(), stateAttributes);
            AllenixApp.get().getPrefs().put(widgetStatesKey(), new Gson().toJson(states, statesType));
        }
    }

    /**
     * The string is a series of records: id bits, then, for a non-zero id, active-flag bits and
     * the type's common-data bits. Example: 8-bit id, 1-bit flag, 20-bit common data: the first
     * record covers bits 0-28 and the next id starts at bit 29. A zero id, the end of the string,
     * or an unknown widget or type stops decoding.
     */
    private void updateWidgets(String binaryString) {
        // Append a 00000000 so that if the last bits modify the final widget, there is already enough data in the packet
        binaryString += "00000000";
        boolean foundMasterZero = false;
        int currentBitIndex = 0;
        while (mIdParser != null && !foundMasterZero && currentBitIndex < binaryString.length()) {

            // Get the Program Guide Widget's id
            int id = mIdParser.getIntFromBinaryDataString(binaryString, currentBitIndex);

            // Increase the pointer out of that one
            currentBitIndex += mIdParser.getBitCount();

            // If there's actually an id for this widget...
            if (id != 0) {
                // mActiveParser is set together with mIdParser in createCommonParsers, so it is
                // present whenever this loop runs.
                boolean isWidgetActive = mActiveParser.getBoolFromBinaryDataString(binaryString, currentBitIndex);
                currentBitIndex += mActiveParser.getBitCount();

                // Now get the common data for the appropriate type
                BaseProgramGuideWidget widget = mWidgetsMap.get(String.valueOf(id));
                if (widget != null) {
                    BaseCommonData commonData = mCommonData.get(widget.getType());
                    if (commonData != null) {
                        widget.configureActive(isWidgetActive);
                        // The widget reads its fields from currentBitIndex; the index then moves
                        // by the type's total bit count, whatever the widget actually read.
                        widget.update(binaryString, currentBitIndex, commonData);
                        currentBitIndex += commonData.getTotalBitCount();
                    }
                    else {
                        Log.e(LOG_TAG, "Unknown or undefined common data... stopping program guide update.");
                        // Without the type's common data the record width is unknown, so the rest
                        // of the string cannot be aligned and decoding stops.
                        foundMasterZero = true;
                    }
                }
                else {
                    Log.e(LOG_TAG, "Undefined widget... stopping program guide update.");
                    // An unknown id gives no type and therefore no record width, so decoding stops
                    // here as well.
                    foundMasterZero = true;
                }
            }
            else {
                foundMasterZero = true;
            }
        }
        // Runs after every decode, including one stopped early, so widgets updated before the stop
        // are persisted.
        saveWidgetsState();
    }
}
