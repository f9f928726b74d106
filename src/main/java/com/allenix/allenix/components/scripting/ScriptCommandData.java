/*
 * Holds the payload of a script command and supplies a Gson deserializer for it. The deserializer
 * parses the plain fields with a default Gson, then reads allenix_beacon_data itself, so that a
 * single string and a string array both end up as a list in allenixBeaconDataList.
 */
package com.allenix.allenix.components.scripting;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ScriptCommandData {
    /**
     * Accepts "allenix_beacon_data" as either a string array or a single string, and normalises both
     * to a list.
     */
    public static class AllenixBeaconDataJsonDeserializer implements JsonDeserializer<ScriptCommandData> {
        @Override
        public ScriptCommandData deserialize(JsonElement jsonElement, Type type,
                                             JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
            // A new Gson has no custom adapters, so this call does not come back into this
            // deserializer; it fills audioPath but leaves the beacon list null, since that field's
            // name does not match the JSON key.
            ScriptCommandData scriptCommandData = new Gson().fromJson(jsonElement, ScriptCommandData.class);
            // getAsJsonObject throws if the element is not a JSON object, so the input must be an
            // object.
            JsonObject jsonObject = jsonElement.getAsJsonObject();

            if (jsonObject.has("allenix_beacon_data")) {
                JsonElement allenixBeaconDataElement = jsonObject.get("allenix_beacon_data");

                // A JSON null, like an absent key, leaves the list null.
                if (allenixBeaconDataElement != null && !allenixBeaconDataElement.isJsonNull()) {
                    // Is it an array?
                    if (allenixBeaconDataElement.isJsonArray()) {
                        List<String> allenixBeaconData = new Gson().fromJson(
                                jsonObject.getAsJsonArray("allenix_beacon_data"),
                                new TypeToken<ArrayList<String>>() {
                                }.getType());

                        scriptCommandData.setAllenixBeaconData(allenixBeaconData);
                    }
                    // Is it a string?
                    else if (allenixBeaconDataElement.isJsonPrimitive() &&
                            allenixBeaconDataElement.getAsJsonPrimitive().isString()) {
                        String allenixBeaconDataString = allenixBeaconDataElement.getAsString();
                        List<String> allenixBeaconData = new ArrayList<>();

                        // A lone string s becomes the one-element list [s].
                        allenixBeaconData.add(allenixBeaconDataString);
                        scriptCommandData.setAllenixBeaconData(allenixBeaconData);
                    }
                }
            }

            // For a number, an object or any other non-string value the list stays null.
            return scriptCommandData;
        }
    }

    /**
     * Has no SerializedName, so it is filled only through the deserializer or
     * setAllenixBeaconData; null means no beacon data was given.
     */
    private List<String> allenixBeaconDataList = null;

    @SerializedName("audio_path")
    private String audioPath;

    /**
     * Stores the given list itself, not a copy.
     */
    public void setAllenixBeaconData(List<String> allenixBeaconDataList) {
        this.allenixBeaconDataList = allenixBeaconDataList;
    }

    public List<String> getAllenixBeaconDataList() {
        return this.allenixBeaconDataList;
    }

    public String getAudioPath() {
        return audioPath;
    }

    public void setAudioPath(String audioPath) {
        this.audioPath = audioPath;
    }
}
