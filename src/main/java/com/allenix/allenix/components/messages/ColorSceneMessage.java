/*
 * Parses a color scene message: a scene number, a flag nibble for random gradient and blink, up to
 * six color ids, and one-wide gradient and blink options. Every field is read at a fixed position
 * after the base header is parsed. When the data fails the length check, all fields keep their
 * defaults and mColorIds stays null.
 */
package com.allenix.allenix.components.messages;

import com.allenix.allenix.helpers.Utils;

import java.util.List;

public class ColorSceneMessage extends BaseMessage {

    private int mSceneNum;
    private boolean mRandomGradient;
    private boolean mRandomBlink;

    /**
     * Ends at the first zero id, so it can hold anywhere from zero to six entries.
     */
    private List<Integer> mColorIds;

    private int mGradientSpeed;
    private int mGradientA;
    private int mGradientB;

    private int mBlinkSpeed;
    private int mBlinkFill;
    private int mBlinkIn;
    private int mBlinkOut;

    public int getSceneNum() {
        return mSceneNum;
    }

    public boolean getRandomGradient() {
        return mRandomGradient;
    }

    public boolean getRandomBlink() {
        return mRandomBlink;
    }

    public int getGradientSpeed() {
        return mGradientSpeed;
    }

    public int getBlinkSpeed() {
        return mBlinkSpeed;
    }

    public List<Integer> getColorIds() {
        return mColorIds;
    }

    public int getGradientA() {
        return mGradientA;
    }

    public int getGradientB() {
        return mGradientB;
    }

    public int getBlinkFill() {
        return mBlinkFill;
    }

    public int getBlinkIn() {
        return mBlinkIn;
    }

    public int getBlinkOut() {
        return mBlinkOut;
    }

    ColorSceneMessage(String messageDataString, int rssi) {
        super(messageDataString, rssi);

        // Validated again here because super returns silently on bad data, and without this check
        // the reads below would run on a string of the wrong length.
        if (!validateMessage(messageDataString)) {
            return;
        }

        // Flags
        mSceneNum = Utils.extractInt(messageDataString, 10, 2);

        // Bit 0 sets random gradient and bit 1 sets random blink; for example, flags 3 sets both
        // and flags 2 sets only random blink.
        int flags = Utils.extractInt(messageDataString, 12, 1);
        mRandomGradient = (flags & 1) == 1;
        mRandomBlink = (flags >> 1 & 1) == 1;

        // Colors
        mColorIds = extractColorIdList(messageDataString, 13, 12);

        // Options
        mGradientSpeed = Utils.extractInt(messageDataString, 25, 1);
        // Each option below is a single raw value at positions 25 through 31, the last position of
        // the 32-wide message.
        mGradientA = Utils.extractInt(messageDataString, 26, 1);
        mGradientB = Utils.extractInt(messageDataString, 27, 1);

        mBlinkSpeed = Utils.extractInt(messageDataString, 28, 1);
        mBlinkFill = Utils.extractInt(messageDataString, 29, 1);
        mBlinkIn = Utils.extractInt(messageDataString, 30, 1);
        mBlinkOut = Utils.extractInt(messageDataString, 31, 1);
    }
}
