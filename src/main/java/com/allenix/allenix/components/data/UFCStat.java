package com.allenix.allenix.components.data;

import org.json.JSONException;
import org.json.JSONObject;

public class UFCStat {

	/**
	 * Unknown is the fallback for any type string other than the three exact ones.
	 */
	public enum UFCStatType {Unknown, Full, Int, RelativeTime}

	private String mIdentity;
	private String mDescription;
	private String mImage;
	private String mName;
	private UFCStatType mType;

    ////////////////////
    // instance methods
    ////////////////////

	public String getIdentity() {
		return mIdentity;
	}

	public String getDescription() {
		return mDescription;
	}

    public String getImage() {
        return mImage;
    }

	public String getName() {
		return mName;
	}

	public UFCStatType getType() {
		return mType;
	}

    /**
     * "id", "description", "name" and "type" are required, and getString throws JSONException if
     * any is missing; "image" is optional. Type matching is case-sensitive, so "Int" maps to
     * Unknown.
     */
    UFCStat(JSONObject jsonObject) throws JSONException {
        mIdentity = jsonObject.getString("id");
        mDescription = jsonObject.getString("description");
        mImage = jsonObject.optString("image", null);
        mName = jsonObject.getString("name");
        String type = jsonObject.getString("type");
        switch (type) {
            case "int":
                mType = UFCStatType.Int;
                break;
            case "full":
                mType = UFCStatType.Full;
                break;
            case "relativeTime":
                mType = UFCStatType.RelativeTime;
                break;
            default:
                mType = UFCStatType.Unknown;
        }
    }
}
