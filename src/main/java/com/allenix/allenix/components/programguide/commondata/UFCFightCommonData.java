/*
 * Common data for UFC fight widgets. It adds the overlay image list, which the widget's update
 * indexes with the first parser's value, and default locked and overlay values that widgets adopt
 * in initCommonData when their own are unset.
 */
package com.allenix.allenix.components.programguide.commondata;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UFCFightCommonData extends BaseCommonData {

    @SerializedName("overlays")
    private List<String> mOverlays;
    @SerializedName("default_locked")
    private Boolean mDefaultLocked;
    @SerializedName("default_overlay")
    private String mDefaultOverlay;

    public UFCFightCommonData() {
        super();
    }

    public List<String> getOverlays() {
        return mOverlays;
    }

    /**
     * Boxed, so a missing JSON key stays null and the widget can fall back to false.
     */
    public Boolean getDefaultLocked() {
        return mDefaultLocked;
    }

    public String getDefaultOverlay() {
        return mDefaultOverlay;
    }
}
