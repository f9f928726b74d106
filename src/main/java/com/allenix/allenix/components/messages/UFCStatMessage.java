/*
 * Decodes a fight statistic message into a combined stat id and type, two fighter ids, a
 * notification flag and per-fighter numbers. The number layout depends on the stat type. The
 * constructor decodes the type first because it decides whether offsets 20 to 29 hold landed and
 * attempted counts or two plain values. The getters then expose the decoded fields.
 */
package com.allenix.allenix.components.messages;

import com.allenix.allenix.components.data.UFCStat;
import com.allenix.allenix.helpers.Utils;

public class UFCStatMessage extends BaseMessage {
    public int getFighter1Id() {
        return mFighter1Id;
    }

    public int getFighter2Id() {
        return mFighter2Id;
    }

    public int getStatId() {
        return mStatId;
    }

    public int getValue1() {
        return mValue1;
    }

    public int getValue2() {
        return mValue2;
    }

    public int getAttempt1() {
        return mAttempt1;
    }

    public int getAttempt2() {
        return mAttempt2;
    }

    public int getLand1() {
        return mLand1;
    }

    public int getLand2() {
        return mLand2;
    }

    public boolean sendNotification() {
        return mSendNotification;
    }

    private UFCStat.UFCStatType mStatType;

    private int mStatId;
    private int mFighter1Id;
    private int mFighter2Id;
    private int mValue1;
    private int mValue2;
    private int mLand1;
    private int mLand2;
    private int mAttempt1;
    private int mAttempt2;

    private boolean mSendNotification;

    public UFCStatMessage(String message, int rssi) {
        super(message, rssi);

        if (!validateMessage(message)) {
            return;
        }

        // upper bits: stat id, lower 3 bits: stat type
        int statIdAndType = Utils.extractInt(message, 10, 2);
        // Example: 45 (binary 101101) gives stat id 5 and stat type 5.
        mStatId = statIdAndType >> 3;
        int statType = statIdAndType & 7;
        // The type is matched against the ordinals of UFCStat.UFCStatType; without a match it
        // stays null.
        for (UFCStat.UFCStatType ufcStatType : UFCStat.UFCStatType.values()) {
            if (ufcStatType.ordinal() == statType) {
                mStatType = ufcStatType;
                break;
            }
        }

        mFighter1Id = Utils.extractInt(message, 12, 4);
        mFighter2Id = Utils.extractInt(message, 16, 4);

        mSendNotification = Utils.extractInt(message, 31, 1) == 1;

        // Only one set is filled: Full fills the land and attempt counts and leaves both values 0,
        // while every other type fills the two values and leaves the land and attempt counts 0.
        switch (mStatType) {
            case Full:
                mLand1 = Utils.extractInt(message, 20, 2);
                mLand2 = Utils.extractInt(message, 22, 2);
                mAttempt1 = Utils.extractInt(message, 24, 3);
                mAttempt2 = Utils.extractInt(message, 27, 3);
                break;
            default:
                mValue1 = Utils.extractInt(message, 20, 3);
                mValue2 = Utils.extractInt(message, 23, 3);
                break;
        }
    }
}
