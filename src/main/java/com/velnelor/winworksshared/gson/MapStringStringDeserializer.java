/*
 * Converts a JSON array of objects with "Key" and "Value" members into a HashMap of strings; input
 * that is not an array, or that holds non-object entries, fails with ClassCastException.
 */
package com.velnelor.winworksshared.gson;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class MapStringStringDeserializer implements JsonDeserializer<Map<String, String>> {

    @Override
    public Map<String, String> deserialize(JsonElement json, Type typeOfT,
                                            JsonDeserializationContext ctx) throws JsonParseException {

        Map<String, String> map = new HashMap<String, String>();
        JsonArray entries = (JsonArray) json;
        for (JsonElement e : entries) {
            JsonObject entry = (JsonObject) e;

            String key = entry.get("Key").getAsString();

            // A repeated key keeps the value from its last occurrence in the array, since put
            // overwrites the earlier one.
            map.put(key, entry.get("Value").getAsString());
        }

        return map;
    }
}
