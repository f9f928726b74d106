/*
 * Stand-in for Nearby Messages' Strategy.
 */
package com.google.android.gms.nearby.messages;

public class Strategy {

    public static final Strategy BLE_ONLY = new Strategy();
}
