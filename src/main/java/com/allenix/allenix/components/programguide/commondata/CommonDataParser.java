/*
 * Describes one fixed-width field in a data string: its key and bit width. It reads the field at a
 * bit offset through Utils, using mBitCount as the width.
 */
package com.allenix.allenix.components.programguide.commondata;

import com.allenix.allenix.helpers.Utils;
import com.google.gson.annotations.SerializedName;

public class CommonDataParser {

    @SerializedName("bit_count")
    private int mBitCount;
    @SerializedName("key")
    private String mKey;

    public CommonDataParser() {}

    public int getBitCount() {
        return mBitCount;
    }

    public int getIntFromBinaryDataString(String data, int offset) {

        return Utils.getIntFromBinaryDataString(data, offset, mBitCount);
    }

    /**
     * Any nonzero value counts as true, so a 2-bit field holding 2 reads as true.
     */
    public boolean getBoolFromBinaryDataString(String data, int offset) {
        int value = getIntFromBinaryDataString(data, offset);
        return (value != 0);
    }

}
