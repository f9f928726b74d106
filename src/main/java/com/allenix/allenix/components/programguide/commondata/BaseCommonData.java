/*
 * Holds the shared configuration for one kind of program guide widget, read from JSON by Gson: a
 * list of bit-field parsers and whether widgets of this kind start active.
 */
package com.allenix.allenix.components.programguide.commondata;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BaseCommonData {

    @SerializedName("parsers")
    private List<CommonDataParser> mDynamicParsers;
    @SerializedName("default_active")
    private boolean mDefaultActive;

    private int mTotalBitCount = 0;

    public List<CommonDataParser> getDynamicParsers() {
        return mDynamicParsers;
    }

    public boolean isDefaultActive() {
        return mDefaultActive;
    }

    /**
     * The width sum is computed on the first call and cached, and a null parser list gives 0.
     * Example: widths 3 and 1 give 4. Because 0 also means "not yet computed", widths that total 0
     * are summed again on each call.
     */
    public int getTotalBitCount() {
        if (mTotalBitCount == 0 && mDynamicParsers != null) {
            for (CommonDataParser parser : mDynamicParsers) {
                mTotalBitCount += parser.getBitCount();
            }
        }

        return mTotalBitCount;
    }
}
