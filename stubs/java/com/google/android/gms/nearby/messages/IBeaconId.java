/*
 * Stand-in for Nearby Messages' IBeaconId: an iBeacon's proximity UUID, major and minor.
 */
package com.google.android.gms.nearby.messages;

import java.util.UUID;

/**
 * Unlike Nearby's IBeaconId, this has no equals or hashCode, so equal ids compare by reference
 * only.
 */
public class IBeaconId {

    private final UUID mProximityUuid;
    private final short mMajor;
    private final short mMinor;

    public IBeaconId(UUID proximityUuid, short major, short minor) {
        mProximityUuid = proximityUuid;
        mMajor = major;
        mMinor = minor;
    }

    public static IBeaconId from(Message message) {
        return message.getIBeaconId();
    }

    public UUID getProximityUuid() {
        return mProximityUuid;
    }

    public short getMajor() {
        return mMajor;
    }

    public short getMinor() {
        return mMinor;
    }

    @Override
    public String toString() {
        return "IBeaconId{proximityUuid=" + mProximityUuid + ", major=" + mMajor + ", minor=" + mMinor + "}";
    }
}
