/*
 * One button inside a multi-button widget, read from JSON: an id, image paths for the normal,
 * pressed and active looks, a position and width, and an optional action. It only exposes getters,
 * so it does not change after deserialization.
 */
package com.allenix.allenix.components.programguide.widgets;

import com.google.gson.annotations.SerializedName;

public class ProgramGuideWidgetButton {

    @SerializedName("id")
    private String id;

    @SerializedName("normal_image_path")
    private String normalImagePath;

    @SerializedName("pressed_image_path")
    private String pressedImagePath;

    @SerializedName("active_image_path")
    private String activeImagePath;

    /**
     * Position and width are floats taken from JSON as they are; a number absent from the JSON
     * stays 0.
     */
    @SerializedName("x")
    private float x;

    @SerializedName("y")
    private float y;

    @SerializedName("width")
    private float width;

    /**
     * Nested JSON object that is null when the button has no action, so getActionType can only be
     * called after a null check.
     */
    @SerializedName("action")
    private ProgramGuideWidgetButtonAction programGuideWidgetButtonAction;


    public String getId() {
        return id;
    }

    public String getNormalImagePath() {
        return normalImagePath;
    }

    public String getPressedImagePath() {
        return pressedImagePath;
    }

    public String getActiveImagePath() {
        return activeImagePath;
    }

    public float getWidth() {
        return width;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public ProgramGuideWidgetButtonAction getProgramGuideWidgetButtonAction() {
        return programGuideWidgetButtonAction;
    }

}
