/*
 * Notification from the bundled assets notifications file; BaseNotification does all the JSON
 * parsing.
 */
package com.allenix.allenix.components.data;

import org.json.JSONException;
import org.json.JSONObject;

public class PredefinedNotification extends BaseNotification {

	PredefinedNotification(JSONObject jsonObject) throws JSONException {
		super(jsonObject);
	}

}
