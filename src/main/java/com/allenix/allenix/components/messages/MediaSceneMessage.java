/*
 * Parses a media scene message that tells whether an event or sponsor image is shown or hidden,
 * which ad or sponsor it is, and whether the user may close it. Every field is read after the base
 * header, and the flags are stored as booleans.
 */
package com.allenix.allenix.components.messages;

import com.allenix.allenix.helpers.Utils;

public class MediaSceneMessage extends BaseMessage {

    public static enum ImageType {
        EVENT,
        SPONSOR
    }

    private ImageType mImageType;
    private boolean mShowHide;
    private int mEventAdId;
    private int mSponsorId;
    private boolean mCloseable;

    public ImageType getImageType() {
        return mImageType;
    }

    public int getSponsorId() {
        return mSponsorId;
    }

    public boolean getShowHide() {
        return mShowHide;
    }

    public boolean isCloseable() {
        return mCloseable;
    }

    MediaSceneMessage(String messageData, int rssi) {
        super(messageData, rssi);

        if (!validateMessage(messageData)) {
            return;
        }

        // Only a raw 1 means EVENT; any other value, including 0, gives SPONSOR.
        mImageType = Utils.extractInt(messageData, 10, 1) == 1 ? ImageType.EVENT : ImageType.SPONSOR;
        mShowHide = Utils.extractInt(messageData, 11, 1) == 1;
        mEventAdId = Utils.extractInt(messageData, 12, 2);
        mSponsorId = Utils.extractInt(messageData, 14, 2);
        // Like mShowHide, only a raw 1 counts as true.
        mCloseable = Utils.extractInt(messageData, 16, 1) == 1;
    }
}
