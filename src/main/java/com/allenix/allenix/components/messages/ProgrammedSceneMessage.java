/*
 * Parses a programmed scene message into a scene number, a play type chosen by ordinal and up to
 * six color ids, all read at the same positions used for the color scene fields.
 */
package com.allenix.allenix.components.messages;

import com.allenix.allenix.helpers.Utils;

import java.util.List;

public class ProgrammedSceneMessage extends BaseMessage {
    public enum PlayType {
        Straight,
        RandomGradient,
        RandomBlink,
        RandomGradientAndBlink
    }

    private int mSceneNum;
    private PlayType mPlayType;

    private List<Integer> mColorIds;

    ProgrammedSceneMessage(String messageDataString, int rssi) {
        super(messageDataString, rssi);

        if (!validateMessage(messageDataString)) {
            return;
        }

        mSceneNum = Utils.extractInt(messageDataString, 10, 2);

        // Play mode 0 through 3 maps in declaration order, so 3 gives RandomGradientAndBlink; any
        // value above 3 leaves mPlayType null.
        int playMode = Utils.extractInt(messageDataString, 12, 1);

        for (PlayType type : PlayType.values()) {
            if (type.ordinal() == playMode) {
                mPlayType = type;
                break;
            }
        }

        // Colors
        mColorIds = extractColorIdList(messageDataString, 13, 12);
    }
}
