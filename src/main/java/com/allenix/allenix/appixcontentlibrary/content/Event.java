/*
 * Gson model of one event: server fields, downloaded-file state and a local-definition flag. JSON
 * names come from the annotations. getAddress joins the venue parts into display lines. The two
 * update methods merge separate field groups from another copy with the same id and report whether
 * anything changed. That lets server refreshes and download bookkeeping be applied independently.
 * Equality and hashing use only the id, so maps and sets treat any two copies of an event as the
 * same entry.
 */
package com.allenix.allenix.appixcontentlibrary.content;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Event {
    @SerializedName("_id")
    public String id;

    @SerializedName("event_name")
    public String eventName;

    @SerializedName("event_timezone")
    public String eventTimezone;

    @SerializedName("event_description")
    public String eventDescription;

    @SerializedName("event_venue")
    public String eventVenue;

    /**
     * Private, so the address lines are reached only through getAddress and the server merge.
     */
    @SerializedName("event_venue_address1")
    private String eventAddress1;

    @SerializedName("event_venue_address2")
    private String eventAddress2;

    @SerializedName("event_venue_city")
    public String eventVenueCity;

    @SerializedName("event_venue_state")
    public String eventVenueState;

    @SerializedName("event_venue_zip")
    public String eventVenueZip;

    @SerializedName("event_venue_country")
    public String eventVenueCountry;

    @SerializedName("event_venue_lat")
    public String eventVenueLatitude;

    @SerializedName("event_venue_long")
    public String eventVenueLongitude;

    /**
     * Start, end and expiry are kept as the raw strings from JSON and are not parsed here.
     */
    @SerializedName("start_date_time")
    public String startDate;

    @SerializedName("end_date_time")
    public String endDate;

    @SerializedName("expiry_date_time")
    public String expiryDate;

    @SerializedName("static_details_image_url")
    public String detailsUrl;

    @SerializedName("header_image_url")
    public String headerUrl;

    @SerializedName("content_package_url")
    public String contentUrl;

    @SerializedName("thumbnail_image_url")
    public String thumbnailUrl;

    /**
     * The downloaded fields below are overwritten only by updateDownloadDataWithEvent, never by
     * the server merge.
     */
    @SerializedName("downloaded_details_image_url")
    public String downloadedDetailsUrl;

    @SerializedName("downloaded_header_image_url")
    public String downloadedHeaderUrl;

    @SerializedName("downloaded_content_package_url")
    public String downloadedContentUrl;

    /**
     * Package-visible so EventUtils can rewrite it. Only the last name segment is used when a full
     * path is built, so a stored full path and a bare file name resolve to the same place.
     */
    @SerializedName("downloaded_header_path")
    String downloadedHeaderPath;

    @SerializedName("downloaded_details_path")
    String downloadedDetailsPath;

    @SerializedName("downloaded_content_path")
    public String downloadedContentPath;

    @SerializedName("poster_image_url")
    public String posterUrl;

    /**
     * Boxed Boolean, so it stays null when the key is absent from the JSON. The merge compares it
     * with Objects.equals, which handles null.
     */
    @SerializedName("poster_only")
    public Boolean posterOnly;

    @SerializedName("broadcast_button_hotspot")
    public Boolean broadcastButtonHotspot;

    @SerializedName("full_program_guide_json")
    public String programGuideJson;

    /**
     * Primitive booleans default to false when their key is missing from the JSON.
     */
    @SerializedName("list_event")
    public boolean listEvent;

    @SerializedName("menu_event")
    public boolean menuEvent;

    @SerializedName("password_hash")
    public String password;

    @SerializedName("ble_required")
    public boolean bleRequired;

    @SerializedName("out_of_venue_enabled")
    public boolean outOfVenueEnabled;

    @SerializedName("hide_date_time")
    public boolean hideDateTime;

    @SerializedName("keep_screen_on")
    public boolean keepScreenOn;

    @SerializedName("firebase_topic")
    public String firebaseTopic;

    @SerializedName("auto_download_content_pack")
    public boolean autoDownloadContent;

    @SerializedName("suppress_back_nav")
    public boolean suppressBack;

    @SerializedName("poster_timer_enabled")
    public boolean posterTimerEnabled;

    /**
     * Primitive int, so it is 0 when the key is absent.
     */
    @SerializedName("poster_timer_duration")
    public int posterTimerDuration;

    /**
     * Has no SerializedName, so Gson reads and writes it under its field name. It therefore
     * survives the convertToJson and saved-events round trip. EventUtils uses it to choose asset
     * paths and to skip deletion.
     */
    private boolean isLocallyDefined = false;

    public boolean isLocallyDefined() {
        return isLocallyDefined;
    }

    public void setLocallyDefined(boolean locallyDefined) {
        isLocallyDefined = locallyDefined;
    }

    /**
     * Builds up to three lines, skipping empty parts. Street lines come first, then city, state
     * and zip joined by ", ", then country. For example, address1 "Hall A", address2 empty, city
     * "Springfield", state "IL", zip null and country "US" give "Hall A\nSpringfield, IL\nUS". If
     * every part is empty, the result is "".
     */
    public String getAddress() {
        List<String> fullAddressList = new ArrayList<>();
        if (!TextUtils.isEmpty(eventAddress1)) {
            fullAddressList.add(eventAddress1);
        }
        if (!TextUtils.isEmpty(eventAddress2)) {
            fullAddressList.add(eventAddress2);
        }

        List<String> cityStateList = new ArrayList<>();
        if (!TextUtils.isEmpty(eventVenueCity)) {
            cityStateList.add(eventVenueCity);
        }
        if (!TextUtils.isEmpty(eventVenueState)) {
            cityStateList.add(eventVenueState);
        }
        if (!TextUtils.isEmpty(eventVenueZip)) {
            cityStateList.add(eventVenueZip);
        }
        // The city/state/zip line is added only when at least one of the three is present, so no
        // blank line appears.
        if (cityStateList.size() > 0) {
            String cityState = TextUtils.join(", ", cityStateList);
            fullAddressList.add(cityState);
        }

        if (!TextUtils.isEmpty(eventVenueCountry)) {
            fullAddressList.add(eventVenueCountry);
        }

        String fullAddress = "";
        if (fullAddressList.size() > 0) {
            fullAddress = TextUtils.join("\n", fullAddressList);
        }
        return fullAddress;
    }

    /**
     * Copies every server-supplied field of the given event that differs from this one. Download
     * fields and the local flag are left alone, so a refreshed server record does not discard file
     * state. It returns true when at least one field changed. When the ids differ, nothing is
     * touched and it returns false.
     */
    protected boolean updateServerDataWithEvent(Event event) {
        boolean anythingUpdated = false;
        // Objects.equals also matches two null ids, so two id-less events would merge.
        if (Objects.equals(this.id, event.id)) {

            if (!Objects.equals(this.eventName, event.eventName)) {
                anythingUpdated = true;
                this.eventName = event.eventName;
            }
            if (!Objects.equals(this.eventDescription, event.eventDescription)) {
                anythingUpdated = true;
                this.eventDescription = event.eventDescription;
            }
            if (!Objects.equals(this.eventTimezone, event.eventTimezone)) {
                anythingUpdated = true;
                this.eventTimezone = event.eventTimezone;
            }
            if (!Objects.equals(this.startDate, event.startDate)) {
                anythingUpdated = true;
                this.startDate = event.startDate;
            }
            if (!Objects.equals(this.endDate, event.endDate)) {
                anythingUpdated = true;
                this.endDate = event.endDate;
            }
            if (!Objects.equals(this.expiryDate, event.expiryDate)) {
                anythingUpdated = true;
                this.expiryDate = event.expiryDate;
            }
            if (!Objects.equals(this.eventVenue, event.eventVenue)) {
                anythingUpdated = true;
                this.eventVenue = event.eventVenue;
            }
            if (!Objects.equals(this.eventAddress1, event.eventAddress1)) {
                anythingUpdated = true;
                this.eventAddress1 = event.eventAddress1;
            }
            if (!Objects.equals(this.eventAddress2, event.eventAddress2)) {
                anythingUpdated = true;
                this.eventAddress2 = event.eventAddress2;
            }
            if (!Objects.equals(this.eventVenueCity, event.eventVenueCity)) {
                anythingUpdated = true;
                this.eventVenueCity = event.eventVenueCity;
            }
            if (!Objects.equals(this.eventVenueState, event.eventVenueState)) {
                anythingUpdated = true;
                this.eventVenueState = event.eventVenueState;
            }
            if (!Objects.equals(this.eventVenueZip, event.eventVenueZip)) {
                anythingUpdated = true;
                this.eventVenueZip = event.eventVenueZip;
            }
            if (!Objects.equals(this.eventVenueCountry, event.eventVenueCountry)) {
                anythingUpdated = true;
                this.eventVenueCountry = event.eventVenueCountry;
            }
            if (!Objects.equals(this.eventVenueLatitude, event.eventVenueLatitude)) {
                anythingUpdated = true;
                this.eventVenueLatitude = event.eventVenueLatitude;
            }
            if (!Objects.equals(this.eventVenueLongitude, event.eventVenueLongitude)) {
                anythingUpdated = true;
                this.eventVenueLongitude = event.eventVenueLongitude;
            }
            if (!Objects.equals(this.headerUrl, event.headerUrl)) {
                anythingUpdated = true;
                this.headerUrl = event.headerUrl;
            }
            if (!Objects.equals(this.detailsUrl, event.detailsUrl)) {
                anythingUpdated = true;
                this.detailsUrl = event.detailsUrl;
            }
            if (!Objects.equals(this.contentUrl, event.contentUrl)) {
                anythingUpdated = true;
                this.contentUrl = event.contentUrl;
            }
            if (!Objects.equals(this.thumbnailUrl, event.thumbnailUrl)) {
                anythingUpdated = true;
                this.thumbnailUrl = event.thumbnailUrl;
            }
            if (!Objects.equals(this.posterUrl, event.posterUrl)) {
                anythingUpdated = true;
                this.posterUrl = event.posterUrl;
            }
            if (!Objects.equals(this.posterOnly, event.posterOnly)) {
                anythingUpdated = true;
                this.posterOnly = event.posterOnly;
            }
            if (!Objects.equals(this.broadcastButtonHotspot, event.broadcastButtonHotspot)) {
                anythingUpdated = true;
                this.broadcastButtonHotspot = event.broadcastButtonHotspot;
            }
            if (!Objects.equals(this.programGuideJson, event.programGuideJson)) {
                anythingUpdated = true;
                this.programGuideJson = event.programGuideJson;
            }
            // Primitive fields are autoboxed here, so Objects.equals compares their values.
            if (!Objects.equals(this.listEvent, event.listEvent)) {
                anythingUpdated = true;
                this.listEvent = event.listEvent;
            }
            if (!Objects.equals(this.menuEvent, event.menuEvent)) {
                anythingUpdated = true;
                this.menuEvent = event.menuEvent;
            }
            if (!Objects.equals(this.password, event.password)) {
                anythingUpdated = true;
                this.password = event.password;
            }
            if (!Objects.equals(this.bleRequired, event.bleRequired)) {
                anythingUpdated = true;
                this.bleRequired = event.bleRequired;
            }
            if (!Objects.equals(this.outOfVenueEnabled, event.outOfVenueEnabled)) {
                anythingUpdated = true;
                this.outOfVenueEnabled = event.outOfVenueEnabled;
            }
            if (!Objects.equals(this.hideDateTime, event.hideDateTime)) {
                anythingUpdated = true;
                this.hideDateTime = event.hideDateTime;
            }
            if (!Objects.equals(this.keepScreenOn, event.keepScreenOn)) {
                anythingUpdated = true;
                this.keepScreenOn = event.keepScreenOn;
            }
            if (!Objects.equals(this.firebaseTopic, event.firebaseTopic)) {
                anythingUpdated = true;
                this.firebaseTopic = event.firebaseTopic;
            }

            if (!Objects.equals(this.autoDownloadContent, event.autoDownloadContent)) {
                anythingUpdated = true;
                this.autoDownloadContent = event.autoDownloadContent;
            }

            if (!Objects.equals(this.suppressBack, event.suppressBack)) {
                anythingUpdated = true;
                this.suppressBack = event.suppressBack;
            }

            if (!Objects.equals(this.posterTimerEnabled, event.posterTimerEnabled)) {
                anythingUpdated = true;
                this.posterTimerEnabled = event.posterTimerEnabled;
            }

            // The int is boxed to Integer, so the comparison is by value. For example, 30 against
            // 30 reports no change.
            if (!Objects.equals(this.posterTimerDuration, event.posterTimerDuration)) {
                anythingUpdated = true;
                this.posterTimerDuration = event.posterTimerDuration;
            }
        }

        return anythingUpdated;
    }

    /**
     * The counterpart of the server merge. It copies only the six downloaded URL and path fields,
     * under the same id check, and returns whether any of them changed.
     */
    public boolean updateDownloadDataWithEvent(Event event) {
        boolean anythingUpdated = false;
        if (Objects.equals(this.id, event.id)) {
            if (!Objects.equals(this.downloadedHeaderUrl, event.downloadedHeaderUrl)) {
                anythingUpdated = true;
                this.downloadedHeaderUrl = event.downloadedHeaderUrl;
            }
            if (!Objects.equals(this.downloadedDetailsUrl, event.downloadedDetailsUrl)) {
                anythingUpdated = true;
                this.downloadedDetailsUrl = event.downloadedDetailsUrl;
            }
            if (!Objects.equals(this.downloadedContentUrl, event.downloadedContentUrl)) {
                anythingUpdated = true;
                this.downloadedContentUrl = event.downloadedContentUrl;
            }
            if (!Objects.equals(this.downloadedHeaderPath, event.downloadedHeaderPath)) {
                anythingUpdated = true;
                this.downloadedHeaderPath = event.downloadedHeaderPath;
            }
            if (!Objects.equals(this.downloadedDetailsPath, event.downloadedDetailsPath)) {
                anythingUpdated = true;
                this.downloadedDetailsPath = event.downloadedDetailsPath;
            }
            if (!Objects.equals(this.downloadedContentPath, event.downloadedContentPath)) {
                anythingUpdated = true;
                this.downloadedContentPath = event.downloadedContentPath;
            }
        }
        return anythingUpdated;
    }

    /**
     * Two events with the same id are equal even when every other field differs. That matches
     * hashCode, so a map or set keeps one entry per id.
     */
    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if ((other instanceof Event)) {
            Event otherEvent = (Event) other;
            return Objects.equals(otherEvent.id, this.id);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    /**
     * Creates a new Gson on each call and serializes every non-transient field, including the
     * private, downloaded and local-flag fields.
     */
    String convertToJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
