/*
 * A single-button widget drawn from one image in the media directory, with an action string from
 * JSON that is decoded on each call. It is valid only when the image file exists, and it has no
 * binary state, so update does nothing.
 */
package com.allenix.allenix.components.programguide.widgets;

import android.text.TextUtils;

import com.allenix.allenix.components.data.DataManager;
import com.allenix.allenix.components.programguide.commondata.BaseCommonData;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.Locale;

public class ButtonProgramGuideWidget extends BaseProgramGuideWidget {

    public enum Action {
        BUTTON_WIDGET_ACTION_NONE,
        BUTTON_WIDGET_ACTION_SHOW_BROADCAST_VIEW
    }

    @SerializedName("image_path")
    String mImagePath;
    @SerializedName("action")
    String mActionRaw;

    public ButtonProgramGuideWidget() {
        super();
    }

    public String getImagePath() {
        return mImagePath;
    }

    /**
     * The match ignores case, so "show_broadcast_view" and "Show_Broadcast_View" both map to
     * SHOW_BROADCAST_VIEW. Empty, null and any other value map to NONE. Locale.ROOT keeps the
     * upper-casing the same on every device locale.
     */
    public Action getAction() {

        if (TextUtils.isEmpty(mActionRaw)) {
            return Action.BUTTON_WIDGET_ACTION_NONE;
        }

        String rawUpper = mActionRaw.toUpperCase(Locale.ROOT);

        if (TextUtils.equals(rawUpper, "SHOW_BROADCAST_VIEW")) {
            return Action.BUTTON_WIDGET_ACTION_SHOW_BROADCAST_VIEW;
        }

        return Action.BUTTON_WIDGET_ACTION_NONE;
    }


    /**
     * Checks the file system on every call. The path is the media path joined to mImagePath with a
     * slash, and an empty mImagePath is invalid.
     */
    @Override
    public boolean isValid() {

        boolean valid = false;

        if (!TextUtils.isEmpty(mImagePath)) {

            String fullPath = DataManager.getInstance().getMediaFilePath() + "/" + mImagePath;
            File file = new File(fullPath);
            valid = file.exists();
        }

        return valid;
    }

    @Override
    public void update(String binaryData, int offset, BaseCommonData commonData) {

    }
}
