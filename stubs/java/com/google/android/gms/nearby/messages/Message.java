/*
 * Stand-in for Nearby Messages' Message: here always a found iBeacon.
 */
package com.google.android.gms.nearby.messages;

public class Message {

    private final IBeaconId mIBeaconId;

    Message(IBeaconId iBeaconId) {
        mIBeaconId = iBeaconId;
    }

    IBeaconId getIBeaconId() {
        return mIBeaconId;
    }
}
