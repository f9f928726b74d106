/*
 * The action attached to a multi-button widget's button: a raw action_type string plus optional
 * data such as a script id. getActionType turns the string into the shared ButtonWidgetActionType
 * enum on every call.
 */
package com.allenix.allenix.components.programguide.widgets;

import com.google.gson.annotations.SerializedName;

public class ProgramGuideWidgetButtonAction {

    /**
     * Stored raw, so any string is accepted at parse time; getActionType decodes it into the enum.
     */
    @SerializedName("action_type")
    private String actionType;

    /**
     * Holds the script_id payload; null when action_data is absent.
     */
    @SerializedName("action_data")
    private ProgramGuideWidgetButtonActionData actionData;


    public ProgramGuideWidgetButtonAction() {

    }


    /**
     * The match is exact and case-sensitive, unlike ButtonProgramGuideWidget.getAction.
     * Unrecognised or missing strings map to NONE.
     */
    public BaseProgramGuideWidget.ButtonWidgetActionType getActionType() {

        // Example: "stop_script" gives STOP_SCRIPT, while "Stop_Script" matches no branch and
        // gives NONE.
        if (actionType == null) {
            return BaseProgramGuideWidget.ButtonWidgetActionType.BUTTON_WIDGET_ACTION_NONE;
        }
        else if (actionType.equals("show_broadcast_view")) {
            return BaseProgramGuideWidget.ButtonWidgetActionType.BUTTON_WIDGET_ACTION_SHOW_BROADCAST_VIEW;
        }
        else if (actionType.equals("start_script")) {
            return BaseProgramGuideWidget.ButtonWidgetActionType.BUTTON_WIDGET_ACTION_START_SCRIPT;
        }
        else if (actionType.equals("start_or_resume_script")) {
            return BaseProgramGuideWidget.ButtonWidgetActionType.BUTTON_WIDGET_ACTION_START_OR_RESUME_SCRIPT;
        }
        else if (actionType.equals("pause_script")) {
            return BaseProgramGuideWidget.ButtonWidgetActionType.BUTTON_WIDGET_ACTION_PAUSE_SCRIPT;
        }
        else if (actionType.equals("pause_or_resume_script")) {
            return BaseProgramGuideWidget.ButtonWidgetActionType.BUTTON_WIDGET_ACTION_PAUSE_OR_RESUME_SCRIPT;
        }
        else if (actionType.equals("stop_script")) {
            return BaseProgramGuideWidget.ButtonWidgetActionType.BUTTON_WIDGET_ACTION_STOP_SCRIPT;
        }

        return BaseProgramGuideWidget.ButtonWidgetActionType.BUTTON_WIDGET_ACTION_NONE;
    }

    /**
     * Nothing is cached, so the next getActionType call reflects the new string.
     */
    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public ProgramGuideWidgetButtonActionData getActionData() {
        return actionData;
    }

}
