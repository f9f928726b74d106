/*
 * Holds the text and image of one notification, read from a JSON object. The package-private
 * constructor reads seven string fields, and the getters only return them.
 */
package com.allenix.allenix.components.data;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseNotification {

    private String mId;
    private String mName;
    private String mAlertTitle;
    private String mAlertBody;
    private String mNotificationTitle;
    private String mNotificationBody;
    private String mImage;

    public String getId()                   { return mId; }
    public String getName()                 { return mName; }
    public String getAlertTitle()           { return mAlertTitle; }
    public String getAlertBody()            { return mAlertBody; }
    public String getNotificationTitle()    { return mNotificationTitle; }
    public String getNotificationBody()     { return mNotificationBody; }
    public String getImage()                { return mImage; }

    /**
     * Every key is required: getString throws JSONException when one is missing, so no partly
     * filled object is made. The name comes from the "display" key.
     */
    BaseNotification(JSONObject jsonObject) throws JSONException {
        mId = jsonObject.getString("id");
        mName = jsonObject.getString("display");
        mAlertTitle = jsonObject.getString("alert_title");
        mAlertBody = jsonObject.getString("alert_body");
        mNotificationTitle = jsonObject.getString("notification_title");
        mNotificationBody = jsonObject.getString("notification_body");
        mImage = jsonObject.getString("image");
    }
}
