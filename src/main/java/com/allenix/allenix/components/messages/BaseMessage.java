/*
 * Decodes fixed-width message strings into typed messages. decodeMessage reads the type field,
 * maps it through MessageType.fromInt and picks the subclass to build. CUSTOM messages are split
 * further by getCustomSubType. Each subclass constructor first runs the base constructor, which
 * stamps the receive time and parses show id, id and type. It then checks the length again and
 * reads its own fields, so any field left unread keeps its Java default. Two messages are equal
 * when their raw data strings match.
 */
package com.allenix.allenix.components.messages;

import android.util.Log;

import com.allenix.allenix.AllenixApp;
import com.allenix.allenix.R;
import com.allenix.allenix.helpers.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class BaseMessage {

    private static final String LOG_TAG = BaseMessage.class.getSimpleName();

    /**
     * Signal strength passed in by the caller with the data; it is stored without being checked.
     */
    private int mRSSI;
    private String mMessageDataString;
    /**
     * Receive time in seconds since the epoch, with milliseconds kept as the fraction.
     */
    private BigDecimal mTime;
    /**
     * Stays CUSTOM when the data fails validateMessage, because the constructor returns before
     * reading the type.
     */
    private MessageType mType = MessageType.CUSTOM;
    private BigDecimal mTimeReference;
    private int mShowId;
    private int mId;

    /**
     * Matched by ordinal against the two-wide custom id, so the order of these constants is part
     * of the message format.
     */
    public enum CustomSubType {
        Message,
        ProgramGuide,
        Script,
        Unknown
    }

    public enum MessageType {
        HEARTBEAT(0),
        LOCATIONHEARTBEAT(1),
        COLORSCENE(2),
        COLORSCENE_ONCUE(3),
        PROGRAMMEDSCENE(4),
        PROGRAMMEDSCENE_ONCUE(5),
        STOP(6),
        FLASH(7),
        VIBRATION(8),
        LISTENTOBEEPS(9),
        SPORTS(10),
        MEDIASCENE(11),
        UFCSTAT(12),
        REDBULLSTAT(13),
        CUSTOM(14);

        private int mValue;

        MessageType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Scans the values in declaration order; a code with no match, such as 15, yields null,
         * and callers must handle that.
         */
        public static MessageType fromInt(int value) {
            for (MessageType type : MessageType.values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }

            return null;
        }
    }

    public BaseMessage() {
        // Date.getTime() is in milliseconds, so dividing by 1000.0 gives seconds with a fraction;
        // for example, 1500 ms becomes 1.5.
        mTime = BigDecimal.valueOf(new Date().getTime() / 1000.0);
    }

    /**
     * Package-private and used by decodeMessage and by the subclasses through super; the raw
     * string and RSSI are stored even when validation then fails.
     */
    BaseMessage(String messageDataString, int rssi) {
        this();

        mMessageDataString = messageDataString;
        mRSSI = rssi;

        // Any string whose length is not 32 keeps showId 0, id 0 and type CUSTOM.
        if (!validateMessage(messageDataString)) {
            return;
        }

        mShowId = Utils.extractInt(messageDataString, 5, 3);
        mId = Utils.extractInt(messageDataString, 8, 1);
        // The offset of the type field comes from an integer resource, so it needs the running
        // AllenixApp instance.
        mType = MessageType.fromInt(Utils.extractInt(messageDataString, AllenixApp.get().getResources().getInteger(R.integer.message_type), 1));
    }

    /**
     * The only check made is that the length is exactly 32 characters; the content is not checked.
     */
    protected static boolean validateMessage(String messageData) {
        return messageData.length() == 32;
    }

    /**
     * Returns null for an unmatched type code; otherwise it returns a new message whose class
     * depends on that code.
     */
    public static BaseMessage decodeMessage(String messageData, int rssi) {

        // The type is read before any length check, which is the same resource-based offset the
        // constructor uses.
        int messageTypeInt = Utils.extractInt(messageData, AllenixApp.get().getResources().getInteger(R.integer.message_type), 1);

        MessageType messageType = MessageType.fromInt(messageTypeInt);

        if (messageType == null) {
            Log.w(LOG_TAG, "Unknown message type received, type: " + messageTypeInt);

            return null;
        }

        BaseMessage message;

        // Paired codes (heartbeat and location heartbeat, each scene with its on-cue variant)
        // share one class, and that class reads the exact type from the data.
        switch (messageType) {
            case HEARTBEAT:
            case LOCATIONHEARTBEAT:
                message = new HeartbeatMessage(messageData, rssi);
                break;
            case COLORSCENE:
            case COLORSCENE_ONCUE:
                message = new ColorSceneMessage(messageData, rssi);
                break;
            case PROGRAMMEDSCENE:
            case PROGRAMMEDSCENE_ONCUE:
                message = new ProgrammedSceneMessage(messageData, rssi);
                break;
            case STOP:
                message = new StopMessage(messageData, rssi);
                break;
            case FLASH:
                message = new FlashMessage(messageData, rssi);
                break;
            case VIBRATION:
                message = new VibrationMessage(messageData, rssi);
                break;
            case MEDIASCENE:
                message = new MediaSceneMessage(messageData, rssi);
                break;
            case UFCSTAT:
                message = new UFCStatMessage(messageData, rssi);
                break;
            case REDBULLSTAT:
                message = new RedBullStatMessage(messageData, rssi);
                break;
            case CUSTOM:
                // The sub type is read from the two-wide field at position 10; for example, 1
                // selects ProgramGuideMessage.
                CustomSubType subType = getCustomSubType(messageData);

                if (subType == CustomSubType.Message) {
                    message = new NotificationMessage(messageData, rssi);
                } else if (subType == CustomSubType.ProgramGuide) {
                    message = new ProgramGuideMessage(messageData, rssi);
                } else if (subType == CustomSubType.Script) {
                    message = new ScriptMessage(messageData, rssi);
                } else {
                    Log.w(LOG_TAG, "Unknown message, type: " + messageType);
                    message = new BaseMessage(messageData, rssi);
                }
                break;
            // Reached only by SPORTS, because every other constant has its own case; it falls back
            // to a plain BaseMessage.
            default:
                Log.w(LOG_TAG, "Unknown message, type: " + messageType);
                message = new BaseMessage(messageData, rssi);
                break;
        }

        return message;
    }

    public int getShowId() {
        return mShowId;
    }

    public MessageType getType() {
        return mType;
    }

    public BigDecimal getTime() {
        return mTime;
    }

    public String getMessageDataString() {
        return mMessageDataString;
    }

    public int getRSSI() {
        return mRSSI;
    }

    public BigDecimal getTimeReference() {
        return mTimeReference;
    }

    public void setTimeReference(BigDecimal timeReference) {
        this.mTimeReference = timeReference;
    }

    /**
     * An id of 0, 1 or 2 maps to Message, ProgramGuide or Script; 3 matches Unknown by ordinal,
     * and any larger id also ends as Unknown.
     */
    public static CustomSubType getCustomSubType(String messageDataString) {
        int customId = Utils.extractInt(messageDataString, 10, 2);

        for (CustomSubType type : CustomSubType.values()) {
            if (customId == type.ordinal()) { return type; }
        }

        return CustomSubType.Unknown;
    }

    /**
     * Reads two-wide color ids from start up to start + length; for example, start 13 and length
     * 12 gives at most six ids, read at 13, 15, …, 23.
     */
    protected static List<Integer> extractColorIdList(String messageData, int start, int length) {
        List<Integer> colorIds = new ArrayList<>();

        for (int i = start; i < start + length; i += 2) {
            int colorId = Utils.extractInt(messageData, i, 2);

            if (colorId == 0) { break; }  // If found color is 0, then there aren't anymore in the list

            colorIds.add(colorId);
        }

        return colorIds;
    }

    /**
     * Equality uses only the raw data string, so the same payload received at another time or RSSI
     * counts as a duplicate.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BaseMessage)) {
            return false;
        }

        return ((BaseMessage) o).getMessageDataString().equals(mMessageDataString);
    }

    /**
     * Hashes the same single field that equals compares, which keeps the two consistent for
     * hash-based collections.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(mMessageDataString);
    }
}
