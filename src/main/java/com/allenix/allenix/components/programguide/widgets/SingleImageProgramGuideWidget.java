/*
 * A widget drawn as one image from the media directory. It carries link fields from JSON: url,
 * external_url, android_bundle_id and android_play_store_url. It is valid only when its image file
 * exists, and it has no binary state, so update does nothing.
 */
package com.allenix.allenix.components.programguide.widgets;

import android.text.TextUtils;

import com.allenix.allenix.components.data.DataManager;
import com.allenix.allenix.components.programguide.commondata.BaseCommonData;
import com.google.gson.annotations.SerializedName;

import java.io.File;

public class SingleImageProgramGuideWidget extends BaseProgramGuideWidget {

    @SerializedName("image_path")
    String mImagePath;
    @SerializedName("url")
    String mUrl;
    @SerializedName("external_url")
    String mExternalUrl;
    @SerializedName("android_bundle_id")
    String mBundleId;
    @SerializedName("android_play_store_url")
    String mPlayStoreUrl;

    public SingleImageProgramGuideWidget() {
        super();
    }

    public String getImagePath() {
        return mImagePath;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getExternalUrl() {
        return mExternalUrl;
    }

    public String getBundleId() {
        return mBundleId;
    }

    public String getPlayStoreUrl() {
        return mPlayStoreUrl;
    }

    /**
     * Valid only when mImagePath is non-empty and media path + "/" + mImagePath names an existing
     * file. This hits the file system on each call, and isVisible calls it every time.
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
