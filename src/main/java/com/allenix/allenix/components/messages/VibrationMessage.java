/*
 * Decodes a vibration message into one vibrate code read at offset 10.
 */
package com.allenix.allenix.components.messages;

import com.allenix.allenix.helpers.Utils;

public class VibrationMessage extends BaseMessage {

    /**
     * Codes carry explicit wire values rather than ordinals, and value 3 has no code.
     */
    public enum VibrateCode {
        Undefined(0),
        RaisePhone(1),
        LowerPhone(2),
        GetReady(4),
        VibrateOnly(5);

        private int mValue;

        VibrateCode(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Returns null for any unlisted value, such as 3 or 6, so getVibrateCode can return null;
         * it is also null when validation fails.
         */
        public static VibrateCode fromInt(int value) {
            for (VibrateCode vibrateCode : values()) {
                if (vibrateCode.getValue() == value) {
                    return vibrateCode;
                }
            }
            return null;
        }
    };

    private VibrateCode mVibrateCode;

    public VibrateCode getVibrateCode() {
        return mVibrateCode;
    }

    VibrationMessage(String message, int rssi) {
        super(message, rssi);

        if (!validateMessage(message)) {
            return;
        }

        mVibrateCode = VibrateCode.fromInt(Utils.extractInt(message, 10, 1));
    }
}
