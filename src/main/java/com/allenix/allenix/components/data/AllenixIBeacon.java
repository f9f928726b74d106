/*
 * Holds one iBeacon's proximity UUID, major and minor values and the notification text linked to
 * it. It can check whether a Nearby Messages IBeaconId names the same beacon by comparing all
 * three identifiers.
 */
package com.allenix.allenix.components.data;

import com.google.android.gms.nearby.messages.IBeaconId;

import java.util.UUID;

/** This class represents an iBeacon by way of an Allenix transmitter device.
 */

public class AllenixIBeacon {

    private UUID    mProximityUUID;
    /**
     * Major and minor are kept as short, the type IBeaconId returns, so both sides compare in the
     * same signed form.
     */
    private short   mMajor;
    private short   mMinor;

    // The title and message of the notification to show automatically, when the station is used for notification.
    private String mNotificationTitle;
    private String mNotificationMessage;

    public UUID getProximityUUID()        { return mProximityUUID; }
    public short getMajor()               { return mMajor; }
    public short getMinor()               { return mMinor; }
    public String getNotificationTitle()  { return mNotificationTitle; }
    public String getNotificationMessage(){ return mNotificationMessage; }

    public AllenixIBeacon(UUID proximityUUID, int major, int minor, String notificationTitle, String notificationMessage) {
        mProximityUUID          = proximityUUID;
        // The cast keeps the low 16 bits, so 65535 is stored as -1, which is how a short from
        // IBeaconId shows that value.
        mMajor                  = (short) major;
        mMinor                  = (short) minor;
        mNotificationTitle      = notificationTitle;
        mNotificationMessage    = notificationMessage;
    }

    public boolean isEqualToIBeaconId(IBeaconId iBeaconId) {

        // A null id never matches and returns false.
        if (iBeaconId != null) {

            return isEqualToIBeacon(iBeaconId.getProximityUuid(),
                    iBeaconId.getMajor(),
                    iBeaconId.getMinor());
        }

        return false;
    }

    public boolean isEqualToIBeacon(UUID proximityUUID, short major, short minor) {

        // Equality needs all three fields to match; proximityUUID must not be null because equals
        // is called on it.
        return (proximityUUID.equals(this.mProximityUUID) &&
                major == this.mMajor &&
                minor == this.mMinor);
    }
}
