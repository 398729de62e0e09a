/*
 * Builds a HashMap from a JSON array of objects with "Key" and "Value" members, keeping a
 * one-character key and a BigDecimal parsed from the value's string form.
 */
package com.velnelor.winworksshared.gson;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class MapStringBigDecimalDeserializer implements JsonDeserializer<Map<String, BigDecimal>> {

    @Override
    public Map<String, BigDecimal> deserialize(JsonElement json, Type typeOfT,
                                            JsonDeserializationContext ctx) throws JsonParseException {

        Map<String, BigDecimal> map = new HashMap<String, BigDecimal>();
        JsonArray entries = (JsonArray) json;
        for (JsonElement e : entries) {
            JsonObject entry = (JsonObject) e;

            // only the first character of the key is kept
            String key = entry.get("Key").getAsString().substring(0, 1);

            // Keys that share a first letter collide and the later entry wins; for example "Labor"
            // and "Lube" both become "L". An empty key makes substring throw, and a non-numeric
            // value makes BigDecimal throw NumberFormatException.
            map.put(key, new BigDecimal(entry.get("Value").getAsString()));
        }

        return map;
    }
}
