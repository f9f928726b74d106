/*
 * Builds an event from a positional JSON array of identity, name, image file names and color.
 * Image names get a fixed path prefix, and the color array is turned into a hex color string by
 * Utils.
 */
package com.allenix.allenix.components.data;

import com.allenix.allenix.helpers.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/** This class models an Event as designed in Allenix.
 *
 */

public class AllenixEvent {

    private static final String IMAGE_FILEPATH = "/media/events/";

    private String mIdentity;
    private String mName;
    private List<String> mImages = new ArrayList<>();

    public String getIdentity() { return mIdentity; }
    public String getName() { return mName; }
    public List<String> getImages() { return mImages; }

    private String mColor;

    public String getColor() { return mColor; }

    /**
     * Builds an Event from a JSONArray
     * @param eventData A JSONArray
     */
    public AllenixEvent(JSONArray eventData) throws JSONException {

        // Indexes 0 to 3 must all be present with the right types, or a JSONException stops
        // construction.
        mIdentity = eventData.getString(0);
        mName = eventData.getString(1);

        JSONArray images = eventData.getJSONArray(2);
        for (int i = 0; i < images.length(); i++) {
            // For example, an entry "a.png" is stored as "/media/events/a.png"; an empty array
            // leaves the list empty.
            String imageString = IMAGE_FILEPATH + images.getString(i);
            mImages.add(imageString);
        }

        JSONArray colorJson = eventData.getJSONArray(3);
        mColor = Utils.hexColorString(colorJson);

    }
}
