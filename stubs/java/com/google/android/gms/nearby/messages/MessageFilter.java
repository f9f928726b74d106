/*
 * Stand-in for Nearby Messages' MessageFilter: the iBeacon ids a subscription asks for.
 */
package com.google.android.gms.nearby.messages;

import java.util.UUID;

public class MessageFilter {

    public static class Builder {

        /**
         * Ignores its ids, unlike Nearby's builder, which filters by them.
         */
        public Builder includeIBeaconIds(UUID proximityUuid, Short major, Short minor) {
            return this;
        }

        public MessageFilter build() {
            return new MessageFilter();
        }
    }
}
