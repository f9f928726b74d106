/*
 * Base for program guide widgets deserialized from JSON, where Gson maps the type string onto
 * WidgetType. Active state comes from three layers: a runtime override set by configureActive or
 * updateState, the widget's own default_active, and the common data's default, which
 * initCommonData copies in only when the widget has none. getStateAttributes and updateState carry
 * the runtime state through a string map. Subclasses decide validity and read binary data in
 * update.
 */
package com.allenix.allenix.components.programguide.widgets;

import com.allenix.allenix.components.programguide.commondata.BaseCommonData;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public abstract class BaseProgramGuideWidget {

    private static final String KEY_STATE_ACTIVE = "active";
    private static final String KEY_STATE_OPEN = "open";

    public static final String WIDGET_TYPE_SINGLE_IMAGE = "single_image";
    public static final String WIDGET_TYPE_UFC_FIGHT = "ufc_fight";
    public static final String WIDGET_TYPE_UFC_FIGHT_RESULT = "ufc_fight_result";
    public static final String WIDGET_TYPE_BUTTON = "button";
    public static final String WIDGET_TYPE_MULTI_BUTTON = "multi_button";

    /**
     * Gson matches the JSON type string against each constant's SerializedName; a string that
     * matches none deserializes to null.
     */
    public enum WidgetType {
        @SerializedName(WIDGET_TYPE_SINGLE_IMAGE) SingleImage,
        @SerializedName(WIDGET_TYPE_UFC_FIGHT) UFCFight,
        @SerializedName(WIDGET_TYPE_UFC_FIGHT_RESULT) UFCFightResult,

        @SerializedName(WIDGET_TYPE_BUTTON) Button,
        @SerializedName(WIDGET_TYPE_MULTI_BUTTON) MultiButton,
    }

    public enum ButtonWidgetActionType {

        BUTTON_WIDGET_ACTION_NONE,
        BUTTON_WIDGET_ACTION_SHOW_BROADCAST_VIEW,
        BUTTON_WIDGET_ACTION_START_SCRIPT,
        BUTTON_WIDGET_ACTION_START_OR_RESUME_SCRIPT,
        BUTTON_WIDGET_ACTION_PAUSE_SCRIPT,
        BUTTON_WIDGET_ACTION_PAUSE_OR_RESUME_SCRIPT,
        BUTTON_WIDGET_ACTION_STOP_SCRIPT
    }


    @SerializedName("id")
    private String mIdentity;
    @SerializedName("type")
    private WidgetType mType;
    /**
     * Boxed, so an absent key stays null and initCommonData can fill it from common data.
     */
    @SerializedName("default_active")
    private Boolean mDefaultActive;
    @SerializedName("title")
    private String mTitle;

    private String mTypeString;
    /**
     * Runtime override; null means no override, so isActive falls back to the defaults.
     */
    private Boolean mActive = null;
    private boolean mOpen = false;

    public BaseProgramGuideWidget() {
    }

    public String getIdentity() {
        return mIdentity;
    }

    public WidgetType getType() {
        return mType;
    }

    /**
     * The widget's own default_active wins over the common data's value. data is dereferenced only
     * when the widget has no default of its own.
     */
    public void initCommonData(BaseCommonData data) {

        if (mDefaultActive == null) {
            mDefaultActive = data.isDefaultActive();
        }
    }

    public void configureActive(boolean active) {
        mActive = active;
    }

    public boolean isOpen() {
        return mOpen;
    }

    public void setOpen(boolean open) {
        mOpen = open;
    }

    /**
     * Precedence is runtime override, then default_active, then false. Example: with no override
     * and no default the result is false.
     */
    public boolean isActive() {
        return (mActive != null) ? mActive : (mDefaultActive != null) ? mDefaultActive : false;
    }

    /**
     * Both conditions are needed; for image widgets, valid means the image file exists on disk.
     */
    public boolean isVisible() {
        return (isActive() && isValid());
    }

    public abstract boolean isValid();

    /**
     * Base widgets never lock; UFCFightProgramGuideWidget overrides this.
     */
    public boolean isLocked() {
        return false;
    }

    /**
     * Subclasses read their fields from binaryData starting at the bit offset, using the parsers
     * in commonData for the field widths.
     */
    public abstract void update(String binaryData, int offset, BaseCommonData commonData);

    /**
     * A missing active key resets the override to null. A missing open key sets open to false,
     * because parseBoolean(null) is false.
     */
    public void updateState(HashMap<String, String> data) {

        mActive = (data.containsKey(KEY_STATE_ACTIVE)) ? Boolean.parseBoolean(data.get(KEY_STATE_ACTIVE)) : null;
        mOpen = Boolean.parseBoolean(data.get(KEY_STATE_OPEN));
    }

    /**
     * active is written only when an override exists, so feeding the map back to updateState
     * restores null rather than a forced value. open is always written.
     */
    public HashMap<String, String> getStateAttributes() {

        HashMap<String, String> attributes = new HashMap<String, String>();

        if (mActive != null) {
            attributes.put(KEY_STATE_ACTIVE, String.valueOf(mActive));
        }

        attributes.put(KEY_STATE_OPEN, String.valueOf(mOpen));

        return attributes;
    }
}
