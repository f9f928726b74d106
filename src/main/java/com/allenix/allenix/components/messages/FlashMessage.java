/*
 * Parses a flash message by reading a two-wide scene number and then four one-wide values: blink
 * speed, blink fill, random blink and flash code. Each is read at a fixed position after the base
 * header and stored as a raw int, with no mapping applied.
 */
package com.allenix.allenix.components.messages;

import com.allenix.allenix.helpers.Utils;

public class FlashMessage extends BaseMessage {

    private int mSceneNum;
    private int mBlinkSpeed;
    private int mBlinkFill;
    private int mRandomBlink;
    private int mFlashCode;

    public int getSceneNum() {
        return mSceneNum;
    }

    public int getBlinkSpeed() {
        return mBlinkSpeed;
    }

    public int getBlinkFill() {
        return mBlinkFill;
    }

    public int getRandomBlink() {
        return mRandomBlink;
    }

    public int getFlashCode() {
        return mFlashCode;
    }

    FlashMessage(String messageDataString, int rssi) {
        super(messageDataString, rssi);

        // Bad-length data leaves all five fields at 0.
        if (!validateMessage(messageDataString)) {
            return;
        }

        // These fields start at 10, the same place where CUSTOM data holds its sub type id.
        mSceneNum = Utils.extractInt(messageDataString, 10, 2);

        mBlinkSpeed = Utils.extractInt(messageDataString, 12, 1);
        mBlinkFill = Utils.extractInt(messageDataString, 13, 1);
        mRandomBlink = Utils.extractInt(messageDataString, 14, 1);
        mFlashCode = Utils.extractInt(messageDataString, 15, 1);
    }
}
