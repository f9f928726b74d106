/*
 * Plain data holder that Gson fills from the JSON keys named in @SerializedName; a missing key
 * leaves the Java default, null for the strings and the list and false for loop, and getCommands
 * hands out the parsed list itself.
 */
package com.allenix.allenix.components.scripting;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One script of media/data/scripts.json, read by Gson. The commands are kept in file order;
 * ScriptManager sorts its own copy by start time.
 */
public class Script {

    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    @SerializedName("loop")
    private boolean loop;

    @SerializedName("commands")
    private List<ScriptCommand> commands;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isLoop() {
        return loop;
    }

    public List<ScriptCommand> getCommands() {
        return commands;
    }
}
