/*
 * Holds one sponsor built from a positional JSON array. The array gives name, image file name,
 * colour array, an optional media type and an optional URL. DataManager creates one for each entry
 * in an event's sponsor object.
 */
package com.allenix.allenix.components.data;

import com.allenix.allenix.helpers.Utils;

import org.json.JSONArray;
import org.json.JSONException;

public class Sponsor {

    private static final String MEDIA_TYPE_VIDEO = "VIDEO";
    private static final String MEDIA_TYPE_AUDIO = "AUDIO";
    private static final String IMAGE_FILEPATH = "/media/sponsors/";

    public enum MediaType {IMAGE, VIDEO, AUDIO}

    private String mName;
    private String mImage;
    private String mColor;
    private MediaType mMediaType;
    private String mUrl;

    ////////////////////
    // instance methods
    ////////////////////

    public String getName() {
        return mName;
    }

    public String getImage() {
        return mImage;
    }

    public String getColor() {
        return mColor;
    }

    public MediaType getMediaType() {
        return mMediaType;
    }

    public String getUrl() {
        return mUrl;
    }

    Sponsor(JSONArray jsonArray) throws JSONException {
        mName = jsonArray.getString(0);
        // A file name such as "logo.png" becomes "/media/sponsors/logo.png", relative to the media
        // base path.
        mImage = IMAGE_FILEPATH + jsonArray.getString(1);
        mColor = Utils.hexColorString(jsonArray.getJSONArray(2));
        // unless specified in the optional index 3 we default to a static image
        mMediaType = MediaType.IMAGE;
        if (jsonArray.length() > 3) {
            String type = jsonArray.getString(3);
            // Matching ignores case, and any other text at index 3 leaves the type as IMAGE.
            if (type.equalsIgnoreCase(MEDIA_TYPE_VIDEO)) {
                mMediaType = MediaType.VIDEO;
            } else if (type.equalsIgnoreCase(MEDIA_TYPE_AUDIO)) {
                mMediaType = MediaType.AUDIO;
            }
        }
        // optString gives an empty string when index 4 is absent.
        mUrl = jsonArray.optString(4);
    }
}
