/*
 * Common data for UFC fight result widgets: round labels, win-type labels and a default locked
 * flag, each null when its JSON key is absent.
 */
package com.allenix.allenix.components.programguide.commondata;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UFCFightResultCommonData extends BaseCommonData {

    @SerializedName("rounds")
    List<String> mRounds;
    @SerializedName("win_types")
    List<String> mWinTypes;
    @SerializedName("default_locked")
    Boolean mDefaultLocked;

    public UFCFightResultCommonData() {
        super();
    }

    public List<String> getRounds() {
        return mRounds;
    }

    public List<String> getWinTypes() {
        return mWinTypes;
    }

    public Boolean getDefaultLocked() {
        return mDefaultLocked;
    }
}
