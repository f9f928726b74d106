/*
 * Decodes one fight result from a packed bit string into display text for the round, time and
 * method, plus a locked flag, and saves or restores those values through a string map. update
 * reads four fields in a fixed order from the common data's dynamic parsers, moving a bit offset
 * forward by each parser's width, and looks up round and method text in the common data's lists.
 * initCommonData supplies the default lock only when none came from JSON, and isLocked prefers a
 * decoded or restored lock over that default.
 */
package com.allenix.allenix.components.programguide.widgets;

import android.text.TextUtils;

import com.allenix.allenix.components.programguide.commondata.BaseCommonData;
import com.allenix.allenix.components.programguide.commondata.CommonDataParser;
import com.allenix.allenix.components.programguide.commondata.UFCFightResultCommonData;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Locale;

public class UFCFightResultProgramGuideWidget extends BaseProgramGuideWidget {
    // State keys.
    private static final String KEY_STATE_ROUND = "round";
    private static final String KEY_STATE_TIME = "time";
    private static final String KEY_STATE_WIN_TYPE = "win_type";
    private static final String KEY_STATE_LOCKED = "locked";

    /**
     * Format patterns; TIME_FORMAT pads seconds to two digits, so 65 seconds shows as TIME: 1:05.
     */
    private static final String ROUND_FORMAT = "ROUND: %s";
    private static final String TIME_FORMAT = "TIME: %d:%02d";
    private static final String METHOD_FORMAT = "%s";
    /**
     * Empty strings mean the value is unknown and nothing is shown for it.
     */
    private static final String ROUND_UNKNOWN = "";
    private static final String TIME_UNKNOWN = "";
    private static final String METHOD_UNKNOWN = "";
    /**
     * Indexes into the common data's dynamic parser list; update needs at least PARSER_COUNT
     * parsers and reads them in this order, so the bit layout follows these indexes.
     */
    private static final int PARSER_COUNT = 4;
    private static final int ROUND_PARSER_INDEX = 0;
    private static final int TIME_PARSER_INDEX = 1;
    private static final int WIN_TYPE_PARSER_INDEX = 2;
    private static final int LOCKED_PARSER_INDEX = 3;
    private String mRound = ROUND_UNKNOWN;
    private String mTime = TIME_UNKNOWN;
    private String mWinType = METHOD_UNKNOWN;

    /**
     * Lock default read from JSON; if it is absent, initCommonData copies it from the common data.
     */
    @SerializedName(value = "default_locked")
    private Boolean mDefaultLocked;
    /**
     * Lock decoded by update or restored from state; null means not yet known, so isLocked falls
     * back to the default.
     */
    private Boolean mLocked;

    public String getRound() {
        return mRound;
    }

    public String getTime() {
        return mTime;
    }

    public String getWinType() {
        return mWinType;
    }

    @Override
    public void initCommonData(BaseCommonData baseCommonData) {
        super.initCommonData(baseCommonData);

        if (baseCommonData instanceof UFCFightResultCommonData) {
            UFCFightResultCommonData ufcFightResultCommonData = (UFCFightResultCommonData) baseCommonData;

            // A value already set from the widget's own default_locked wins over the common data's
            // value.
            if (mDefaultLocked == null)
                mDefaultLocked = ufcFightResultCommonData.getDefaultLocked();
        } //instanceof UFCFightResultCommonData
    }

    /**
     * Gets whether the widget should be locked or not.
     *
     * @return {@code true} if the widget is locked, {@code false} otherwise.
     */
    @Override
    public boolean isLocked() {
        if (mLocked != null)
            return mLocked;

        if (mDefaultLocked != null)
            return mDefaultLocked;

        // With neither value set, the widget is shown unlocked.
        return false;
    }

    @Override
    public void update(String binaryData, int pos, BaseCommonData baseCommonData) {
        if (baseCommonData instanceof UFCFightResultCommonData) {
            UFCFightResultCommonData commonData = (UFCFightResultCommonData) baseCommonData;

            // With too few parsers the method returns without touching any field, so the values
            // from the last update or state stay.
            if (commonData.getDynamicParsers().size() < PARSER_COUNT) {
                return;
            }

            // Bit position in binaryData; each field starts where the previous one ended, e.g.
            // with widths 3, 10 and 4 starting at pos 8, time is read at 11, win type at 21 and
            // the lock at 25.
            int offset = pos;

            // Parse round and fetch corresponding text.
            CommonDataParser roundParser = baseCommonData.getDynamicParsers().get(ROUND_PARSER_INDEX);
            int roundIndex = roundParser.getIntFromBinaryDataString(binaryData, offset);
            offset += roundParser.getBitCount();

            // Reset first so that a missing or empty round entry clears the text from an earlier
            // update.
            mRound = ROUND_UNKNOWN;

            if (roundIndex < commonData.getRounds().size()) {
                String round = commonData.getRounds().get(roundIndex);

                if (!TextUtils.isEmpty(round))
                    mRound = String.format(ROUND_FORMAT, round);
            } //roundIndex < commonData.getRounds().size()

            // Parse time.
            CommonDataParser timeParser = baseCommonData.getDynamicParsers().get(TIME_PARSER_INDEX);
            int fightTime = timeParser.getIntFromBinaryDataString(binaryData, offset);
            offset += timeParser.getBitCount();

            // Zero means no time; otherwise the total seconds are split, e.g. 125 becomes TIME:
            // 2:05.
            if (fightTime <= 0)
                mTime = TIME_UNKNOWN;
            else
                mTime = String.format(Locale.getDefault(), TIME_FORMAT, fightTime / 60, fightTime % 60);

            // Parse win type,
            CommonDataParser winTypeParser = baseCommonData.getDynamicParsers().get(WIN_TYPE_PARSER_INDEX);
            int winType = winTypeParser.getIntFromBinaryDataString(binaryData, offset);
            offset += winTypeParser.getBitCount();

            mWinType = METHOD_UNKNOWN;

            // An index past the end of the list leaves the method empty; a found entry is used as
            // is, since METHOD_FORMAT adds nothing around it.
            if (winType < commonData.getWinTypes().size())
                mWinType = String.format(METHOD_FORMAT, commonData.getWinTypes().get(winType));

            // Parse locked.
            CommonDataParser lockedParser = baseCommonData.getDynamicParsers().get(LOCKED_PARSER_INDEX);
            // Sets mLocked, so from now on it overrides the default in isLocked.
            mLocked = lockedParser.getBoolFromBinaryDataString(binaryData, offset);
        } //instanceof UFCFightResultCommonData
    }

    @Override
    public void updateState(HashMap<String, String> stateAttributes) {
        super.updateState(stateAttributes);

        // A key missing from the map sets its field to null, because HashMap.get returns null for
        // it.
        mRound = stateAttributes.get(KEY_STATE_ROUND);
        mTime = stateAttributes.get(KEY_STATE_TIME);
        mWinType = stateAttributes.get(KEY_STATE_WIN_TYPE);

        // The lock is replaced only when its key is present, so a saved state without it keeps the
        // current lock; any value other than true, ignoring case, parses as false.
        if (stateAttributes.containsKey(KEY_STATE_LOCKED))
            mLocked = Boolean.parseBoolean(stateAttributes.get(KEY_STATE_LOCKED));
    }

    @Override
    public HashMap<String, String> getStateAttributes() {
        HashMap<String, String> stateAttributes = super.getStateAttributes();

        stateAttributes.put(KEY_STATE_ROUND, mRound);
        stateAttributes.put(KEY_STATE_TIME, mTime);
        stateAttributes.put(KEY_STATE_WIN_TYPE, mWinType);

        // The key is removed rather than written when no lock is known, so restoring this map
        // leaves mLocked untouched instead of forcing false.
        if (mLocked != null)
            stateAttributes.put(KEY_STATE_LOCKED, String.valueOf(mLocked));
        else
            stateAttributes.remove(KEY_STATE_LOCKED);

        return stateAttributes;
    }

    @Override
    public boolean isValid() {
        // No field is required, so the widget always counts as valid.
        return true;
    }
}
