/*
 * Decodes a stop message into a scene number and a stop type, both read from fixed offsets.
 */
package com.allenix.allenix.components.messages;

import com.allenix.allenix.helpers.Utils;

public class StopMessage extends BaseMessage {
    public enum StopType {
        StopNow,
        OnCue,
        AllOnCue,
        ClearStage
    };

    private StopType mStopType;

    public StopType getStopType() {
        return mStopType;
    }

    private int mSceneNum;

    public int getSceneNum() {
        return mSceneNum;
    }

    StopMessage(String message, int rssi) {
        super(message, rssi);

        if (!validateMessage(message)) {
            return;
        }

        mSceneNum = Utils.extractInt(message, 10, 2);
        // The stop type is matched by ordinal, so the enum order is the encoding; a value above 3
        // leaves the type null.
        int stopInt = Utils.extractInt(message, 12, 1);
        for (StopType stopType : StopType.values()) {
            if (stopType.ordinal() == stopInt) {
                mStopType = stopType;
                break;
            }
        }
    }
}
