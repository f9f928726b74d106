/*
 * Parses the custom Message sub type, reading a notification id, a predefined or event-defined
 * kind and four delivery flags from fixed positions after the base header.
 */
package com.allenix.allenix.components.messages;

import com.allenix.allenix.helpers.Utils;

public class NotificationMessage extends BaseMessage {

    public enum NotificationMessageType {
        Predefined,
        EventDefined,
        Unknown
    }

    private int mNotificationMessageId;
    private NotificationMessageType mNotificationMessageType;
    private boolean mNotification;
    private boolean mAlert;
    private boolean mImage;
    private boolean mEas;

    public int getNotificationMessageId() {
        return mNotificationMessageId;
    }

    public boolean hasAlert() {
        return mAlert;
    }

    public boolean hasNotification() {
        return mNotification;
    }

    public boolean hasImage() {
        return mImage;
    }

    public boolean hasEas() {
        return mEas;
    }

    public NotificationMessageType getNotificationMessageType() {
        return mNotificationMessageType;
    }

    NotificationMessage(String messageDataString, int rssi) {
        super(messageDataString, rssi);

        if (!validateMessage(messageDataString)) {
            return;
        }

        // The id is read at 17, past the flags at 14, so positions 15 and 16 are skipped here.
        mNotificationMessageId = Utils.extractInt(messageDataString, 17, 2);

        // A sub id of 0 maps to Predefined, 1 to EventDefined and 2 to Unknown; any other value
        // leaves the type null, not Unknown.
        int subId = Utils.extractInt(messageDataString, 12, 2);

        for (NotificationMessageType type : NotificationMessageType.values()) {
            if (subId == type.ordinal()) {
                mNotificationMessageType = type;
                break;
            }
        }

        // One value holds four bit flags; for example, 10 (8 + 2) turns on notification and image,
        // while alert and EAS stay off.
        int flags = Utils.extractInt(messageDataString, 14, 1);

        mNotification = (flags & 8) != 0;
        mAlert = (flags & 4) != 0;
        mImage = (flags & 2) != 0;
        mEas = (flags & 1) != 0;

    }
}
