/*
 * Payload for a button action: the script id from JSON, or null when it is absent.
 */
package com.allenix.allenix.components.programguide.widgets;

import com.google.gson.annotations.SerializedName;

public class ProgramGuideWidgetButtonActionData {

    @SerializedName("script_id")
    private String scriptId;


    public ProgramGuideWidgetButtonActionData() {

    }

    public String getScriptId() {
        return scriptId;
    }
}
