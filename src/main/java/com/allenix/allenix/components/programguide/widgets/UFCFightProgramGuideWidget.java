/*
 * A fight widget with a background image, a slideshow list, an overlay image and a locked flag.
 * The overlay and the locked flag each have three layers. The first is a live value, decoded from
 * binary data in update or restored by updateState. The second is the widget's own default, and
 * the third is the common data's default, copied in by initCommonData. The getters fall through
 * these layers in order. getStateAttributes and updateState carry only the live values.
 */
package com.allenix.allenix.components.programguide.widgets;

import android.text.TextUtils;

import com.allenix.allenix.components.data.DataManager;
import com.allenix.allenix.components.programguide.commondata.BaseCommonData;
import com.allenix.allenix.components.programguide.commondata.CommonDataParser;
import com.allenix.allenix.components.programguide.commondata.UFCFightCommonData;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class UFCFightProgramGuideWidget extends BaseProgramGuideWidget {

    /**
     * update needs at least this many parsers: the overlay index first, then the locked flag.
     */
    private static final int PARSER_COUNT = 2;

    private static final String KEY_STATE_OVERLAY_IMAGE_PATH = "overlay_image_path";
    private static final String KEY_STATE_LOCKED = "locked";

    private static final int OVERLAY_PARSER_INDEX = 0;
    private static final int LOCKED_PARSER_INDEX = 1;

    @SerializedName("image_path")
    private String mBackgroundImagePath;
    @SerializedName("slideshow")
    private List<String> mSlideShow;

    @SerializedName("default_locked")
    private Boolean mDefaultLocked;
    @SerializedName("default_overlay")
    private String mDefaultOverlay;

    /**
     * Live values; null means nothing has been decoded or restored, so the getters fall back to
     * the defaults.
     */
    private String mOverlayImagePath;
    private Boolean mLocked;

    public UFCFightProgramGuideWidget() {
        super();
    }

    public String getBackgroundImagePath() {
        return mBackgroundImagePath;
    }

    /**
     * Empty strings count as unset. The result is the live path, else the default overlay, else
     * the empty string, and it is never null.
     */
    public String getOverlayImagePath() {

        return !TextUtils.isEmpty(mOverlayImagePath) ? mOverlayImagePath : 
                !TextUtils.isEmpty(mDefaultOverlay) ? mDefaultOverlay : "";
    }

    /**
     * Checks the live flag first, then default_locked from the widget or the common data, then
     * false.
     */
    @Override
    public boolean isLocked() {
        return (mLocked != null) ? mLocked : (mDefaultLocked != null) ? mDefaultLocked : false;
    }

    public List<String> getSlideShow() {
        return mSlideShow;
    }

    /**
     * Values from the widget's JSON win: common data fills mDefaultLocked only when it is null and
     * mDefaultOverlay only when it is empty. Other common data types only supply the base active
     * default.
     */
    @Override
    public void initCommonData(BaseCommonData commonData) {

        super.initCommonData(commonData);

        if (commonData instanceof UFCFightCommonData) {

            UFCFightCommonData ufcFightCommonData = (UFCFightCommonData) commonData;
            if (mDefaultLocked == null) {
                mDefaultLocked = ufcFightCommonData.getDefaultLocked();
            }

            if (TextUtils.isEmpty(mDefaultOverlay)) {
                mDefaultOverlay = ufcFightCommonData.getDefaultOverlay();
            }
        }
    }

    /**
     * Validity comes from the background image alone.
     */
    @Override
    public boolean isValid() {

        boolean valid = false;

        if (!TextUtils.isEmpty(mBackgroundImagePath)) {

            String fullPath = DataManager.getInstance().getMediaFilePath() + "/" + mBackgroundImagePath;
            File file = new File(fullPath);
            valid = file.exists();
        }

        return valid;
    }

    /**
     * Reads two adjacent fields: the overlay index at offset, then the locked value right after
     * it. Example: with a 3-bit overlay parser at offset 10, bits 10 to 12 choose the overlay and
     * the locked field starts at bit 13. Nothing changes if commonData is another type or has
     * fewer than two parsers.
     */
    @Override
    public void update(String binaryData, int offset, BaseCommonData commonData) {

        if (commonData instanceof UFCFightCommonData && commonData.getDynamicParsers().size() >= PARSER_COUNT) {

            UFCFightCommonData ufcFightCommonData = (UFCFightCommonData) commonData;
            CommonDataParser commonDataParser = commonData.getDynamicParsers().get(OVERLAY_PARSER_INDEX);

            int imageIndex = commonDataParser.getIntFromBinaryDataString(binaryData, offset);
            // Cleared first, so an index past the end of the overlay list leaves no live overlay
            // and getOverlayImagePath falls back to the default.
            mOverlayImagePath = null;
            if (imageIndex < ufcFightCommonData.getOverlays().size()) {

                mOverlayImagePath = ufcFightCommonData.getOverlays().get(imageIndex);
            }

            // Advances by the overlay field's width, so the locked parser reads the bits that
            // follow it.
            offset += commonDataParser.getBitCount();
            commonDataParser = commonData.getDynamicParsers().get(LOCKED_PARSER_INDEX);
            // Any nonzero value locks the widget.
            mLocked = commonDataParser.getBoolFromBinaryDataString(binaryData, offset);
        }
    }

    /**
     * Base fields are restored first. Overlay and locked are replaced only when their keys are
     * present, so a missing key keeps the current live value, unlike the base active key, which
     * resets to null.
     */
    @Override
    public void updateState(HashMap<String, String> data) {

        super.updateState(data);

        if (data.containsKey(KEY_STATE_OVERLAY_IMAGE_PATH)) {
            mOverlayImagePath = data.get(KEY_STATE_OVERLAY_IMAGE_PATH);
        }

        if (data.containsKey(KEY_STATE_LOCKED)) {

            mLocked = Boolean.parseBoolean(data.get(KEY_STATE_LOCKED));
        }
    }

    /**
     * Only live values that are set go into the map, and defaults are never stored. A widget
     * restored from this map therefore still takes its defaults from its JSON and its common data.
     */
    @Override
    public HashMap<String, String> getStateAttributes() {

        HashMap<String, String> attributes = super.getStateAttributes();

        if (!TextUtils.isEmpty(mOverlayImagePath)) {
            attributes.put(KEY_STATE_OVERLAY_IMAGE_PATH, mOverlayImagePath);
        }
        else {
            attributes.remove(KEY_STATE_OVERLAY_IMAGE_PATH);
        }

        if (mLocked != null) {
            attributes.put(KEY_STATE_LOCKED, String.valueOf(mLocked));
        }
        else {
            attributes.remove(KEY_STATE_LOCKED);
        }

        return attributes;
    }
}
