/*
 * Stand-in for Nearby Messages' SubscribeOptions.
 */
package com.google.android.gms.nearby.messages;

public class SubscribeOptions {

    public static class Builder {

        /**
         * The strategy and filter are dropped, unlike the real builder.
         */
        public Builder setStrategy(Strategy strategy) {
            return this;
        }

        public Builder setFilter(MessageFilter filter) {
            return this;
        }

        public SubscribeOptions build() {
            return new SubscribeOptions();
        }
    }
}
