/*
 * Holds one scripted command read by Gson: when it starts, which action it names and the data for
 * that action. The action arrives as a lowercase string and is turned into a ScriptCommandType
 * each time getCommandType is called, while setCommandType takes the same raw string form.
 */
package com.allenix.allenix.components.scripting;

import com.google.gson.annotations.SerializedName;

public class ScriptCommand {
    /**
     * Actions a command can name; SCRIPT_COMMAND_TYPE_UNDEFINED stands for any string that
     * getCommandType does not know.
     */
    public enum ScriptCommandType {
        SCRIPT_COMMAND_TYPE_UNDEFINED,
        SCRIPT_COMMAND_TYPE_ALLENIX_BEACON_INJECTION,
        SCRIPT_COMMAND_TYPE_PLAY_AUDIO,
        SCRIPT_COMMAND_TYPE_UNLOAD_ACTIVE_SCRIPT,
        SCRIPT_COMMAND_TYPE_SWAP_FROM_DPG_TO_BROADCAST,
        SCRIPT_COMMAND_TYPE_SWAP_FROM_BROADCAST_TO_DPG,
        SCRIPT_COMMAND_TYPE_SET_KEEP_SCREEN_ON,
        SCRIPT_COMMAND_TYPE_CLEAR_KEEP_SCREEN_ON,
        SCRIPT_COMMAND_TYPE_FLASH_ON,
        SCRIPT_COMMAND_TYPE_FLASH_OFF,
        SCRIPT_COMMAND_TYPE_START_CAMERA,
        SCRIPT_COMMAND_TYPE_STOP_CAMERA
    }

    /**
     * Read from start_time; the value is kept as given and is not checked here.
     */
    @SerializedName("start_time")
    private double startTime;

    /**
     * Raw action name as it appears in JSON, e.g. play_audio; only getCommandType gives it
     * meaning.
     */
    @SerializedName("command_type")
    private String commandType;

    /**
     * Payload parsed as ScriptCommandData from the command_data object.
     */
    @SerializedName("command_data")
    private ScriptCommandData commandData;

    private ScriptCommandType scriptCommandType;

    public double getStartTime() {
        return startTime;
    }

    public void setStartTime(double startTime) {
        this.startTime = startTime;
    }

    public ScriptCommandType getCommandType() {
        ScriptCommandType scriptCommandType;

        // Matching is exact and case sensitive, so Play_Audio or a name with a trailing space
        // falls to the default and yields SCRIPT_COMMAND_TYPE_UNDEFINED.
        switch (this.commandType) {
            case "allenix_beacon_injection":
                scriptCommandType = ScriptCommandType.SCRIPT_COMMAND_TYPE_ALLENIX_BEACON_INJECTION;
                break;
            case "play_audio":
                scriptCommandType = ScriptCommandType.SCRIPT_COMMAND_TYPE_PLAY_AUDIO;
                break;
            // The wire name unload_script maps to the UNLOAD_ACTIVE_SCRIPT value, so the two names
            // differ.
            case "unload_script":
                scriptCommandType = ScriptCommandType.SCRIPT_COMMAND_TYPE_UNLOAD_ACTIVE_SCRIPT;
                break;
            case "swap_from_dpg_to_broadcast":
                scriptCommandType = ScriptCommandType.SCRIPT_COMMAND_TYPE_SWAP_FROM_DPG_TO_BROADCAST;
                break;
            case "swap_from_broadcast_to_dpg":
                scriptCommandType = ScriptCommandType.SCRIPT_COMMAND_TYPE_SWAP_FROM_BROADCAST_TO_DPG;
                break;
            case "set_keep_screen_on":
                scriptCommandType = ScriptCommandType.SCRIPT_COMMAND_TYPE_SET_KEEP_SCREEN_ON;
                break;
            case "clear_keep_screen_on":
                scriptCommandType = ScriptCommandType.SCRIPT_COMMAND_TYPE_CLEAR_KEEP_SCREEN_ON;
                break;
            case "flash_on":
                scriptCommandType = ScriptCommandType.SCRIPT_COMMAND_TYPE_FLASH_ON;
                break;
            case "flash_off":
                scriptCommandType = ScriptCommandType.SCRIPT_COMMAND_TYPE_FLASH_OFF;
                break;
            case "start_camera":
                scriptCommandType = ScriptCommandType.SCRIPT_COMMAND_TYPE_START_CAMERA;
                break;
            case "stop_camera":
                scriptCommandType = ScriptCommandType.SCRIPT_COMMAND_TYPE_STOP_CAMERA;
                break;
            default:
                scriptCommandType = ScriptCommandType.SCRIPT_COMMAND_TYPE_UNDEFINED;
        }

        return scriptCommandType;
    }

    /**
     * Takes the raw JSON name, not an enum value; getCommandType maps it on its next call.
     */
    public void setCommandType(String commandType) {
        this.commandType = commandType;
    }

    public ScriptCommandData getCommandData() {
        return commandData;
    }

    public void setCommandData(ScriptCommandData commandData) {
        this.commandData = commandData;
    }
}
