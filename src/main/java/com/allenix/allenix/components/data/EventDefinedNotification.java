/*
 * Notification from the media folder's notifications file; BaseNotification does all the JSON
 * parsing.
 */
package com.allenix.allenix.components.data;

import org.json.JSONException;
import org.json.JSONObject;

public class EventDefinedNotification extends BaseNotification {

	EventDefinedNotification(JSONObject jsonObject) throws JSONException {
		super(jsonObject);
	}

}
