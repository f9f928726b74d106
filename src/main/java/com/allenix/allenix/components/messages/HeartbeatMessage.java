/*
 * Parses heartbeat and location-heartbeat messages into beat, cue, standby, venue-screen and tone
 * settings. Several fields are stored with an offset or a scale applied, so the getters return
 * adjusted values rather than the raw field values. Only part of these fields have getters.
 */
package com.allenix.allenix.components.messages;

import com.allenix.allenix.helpers.Utils;

public class HeartbeatMessage extends BaseMessage {
    private int mHeartbeatsSinceBPMReset;
    private int mHeartbeatTimeout;
    private int mBeatMode;
    private int mBPM;
    private int mTimeSignature;
    private int mTimeSinceLastCue;
    private int mStandbyMode;
    private int mUnitSizeId;
    private int mVenueScreenX;
    private int mVenueScreenY;
    private int mScreenSizeMultiplier;
    private float mRecordTime;
    private int mNodeCount;
    private int mToneConfigA;
    private int mToneConfigB;

    public int getBeatMode() {
        return mBeatMode;
    }

    public int getBPM() {
        return mBPM;
    }

    public int getTimeSignature() {
        return mTimeSignature;
    }

    public int getTimeSinceLastCue() {
        return mTimeSinceLastCue;
    }

    public int getStandbyMode() {
        return mStandbyMode;
    }

    public int getHeartbeatTimeout() {
        return mHeartbeatTimeout;
    }


    HeartbeatMessage(String messageDataString, int rssi) {
        super(messageDataString, rssi);

        if (!validateMessage(messageDataString)) {
            return;
        }

        mHeartbeatsSinceBPMReset = Utils.extractInt(messageDataString, 10, 2);
        // Adds 6 to the raw value, so a raw 0 gives a timeout of 6 and a raw 9 gives 15.
        mHeartbeatTimeout = Utils.extractInt(messageDataString, 12, 1) + 6;

        mBeatMode = Utils.extractInt(messageDataString, 13, 1);
        mTimeSignature = Utils.extractInt(messageDataString, 14, 1);
        mBPM = Utils.extractInt(messageDataString, 15, 2);
        // A four-wide field, the widest in this message, starting at 17 and ending at 20.
        mTimeSinceLastCue = Utils.extractInt(messageDataString, 17, 4);

        mStandbyMode = Utils.extractInt(messageDataString, 21, 1);
        // A raw 5 becomes 2.5; the f suffix forces float division, so the half is not lost.
        mRecordTime = Utils.extractInt(messageDataString, 22, 1) / 2f;                // Convert from half second increments

        // Both screen dimensions are stored one higher than sent, so a raw 0 means 1 and the value
        // can never be 0.
        mVenueScreenX = Utils.extractInt(messageDataString, 23, 2) + 1;
        mVenueScreenY = Utils.extractInt(messageDataString, 25, 2) + 1;
        mScreenSizeMultiplier = Utils.extractInt(messageDataString, 27, 1);
        // The node count and both tone configs use the same +1 offset; for example, a raw 3
        // becomes 4.
        mNodeCount = Utils.extractInt(messageDataString, 28, 1) + 1;
        mToneConfigA = Utils.extractInt(messageDataString, 29, 1) + 1;
        mToneConfigB = Utils.extractInt(messageDataString, 30, 1) + 1;
        mUnitSizeId = Utils.extractInt(messageDataString, 31, 1);
    }

}
