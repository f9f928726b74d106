/*
 * A widget made of a background image plus a list of positioned buttons, each with its own images
 * and action. Validity depends only on the background image file, and update ignores binary data.
 */
package com.allenix.allenix.components.programguide.widgets;

import android.text.TextUtils;

import com.allenix.allenix.components.data.DataManager;
import com.allenix.allenix.components.programguide.commondata.BaseCommonData;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.List;

public class MultiButtonProgramGuideWidget extends BaseProgramGuideWidget {


    /**
     * Background image path, relative to the media directory used in isValid.
     */
    @SerializedName("image_path")
    String mImagePath;
    /**
     * Null when the JSON has no buttons key.
     */
    @SerializedName("buttons")
    List<ProgramGuideWidgetButton> mProgramGuideWidgetButtons;

    public MultiButtonProgramGuideWidget() {
        super();
    }

    public String getImagePath() {
        return mImagePath;
    }

    public List<ProgramGuideWidgetButton>  getProgramGuideWidgetButtons() { return mProgramGuideWidgetButtons; }

    /**
     * Valid only when mImagePath is non-empty and media path + "/" + mImagePath names an existing
     * file; this hits the file system on each call.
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
