/*
 * Decodes a script control message into a script id, kept as text with its leading zeros removed,
 * and a command chosen from the single value after it.
 */
package com.allenix.allenix.components.messages;

import com.allenix.allenix.helpers.Utils;

public class ScriptMessage extends BaseMessage {

    public ScriptMessage(String message, int rssi) {
        super(message, rssi);

        if (!validateMessage(message)) {
            return;
        }

        // strip leading zeros from the script id
        String scriptId = message.substring(12, 20);
        int firstNonzeroIndex = 0;
        for (; firstNonzeroIndex < scriptId.length() && scriptId.charAt(firstNonzeroIndex) == '0'; ++firstNonzeroIndex);
        mScriptId = scriptId.substring(firstNonzeroIndex);

        // The command is the enum ordinal, so the declaration order is the encoding; values
        // outside 0 to 5 give Undefined.
        mCommand = ScriptMessageCommandType.fromInt(Utils.extractInt(message, 20, 1));
    }

    private String mScriptId;
    private ScriptMessageCommandType mCommand;

    public enum ScriptMessageCommandType {
        Undefined,
        Start,
        StartOrResume,
        Pause,
        PauseOrResume,
        Stop;

        public static ScriptMessageCommandType fromInt(int value) {
            for (ScriptMessageCommandType v : values()) {
                if (v.ordinal() == value) {
                    return v;
                }
            }
            return Undefined;
        }
    }

    public String scriptId() {
        return mScriptId;
    }

    public ScriptMessageCommandType command() {
        return mCommand;
    }
}
