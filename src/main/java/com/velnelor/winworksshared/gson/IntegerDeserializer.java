/*
 * Parses JSON values into Integer for Gson, allowing surrounding whitespace and never returning
 * null: empty text and unparseable text both give 0, and unparseable text is also logged.
 */
package com.velnelor.winworksshared.gson;

import android.util.Log;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class IntegerDeserializer implements JsonDeserializer<Integer> {

        @Override
        public Integer deserialize(JsonElement json, Type typeOfT,
                                JsonDeserializationContext ctx) throws JsonParseException {
            String intString = json.getAsString();
            Integer integerValue = 0;

            if (intString == null || intString.length() == 0) {
                return integerValue;
            }
            intString = intString.trim();

            try {
                // Integer.valueOf rejects decimals and numbers beyond int range, so "3.5" or
                // "99999999999" log an error and leave the result at 0.
                integerValue = Integer.valueOf(intString);
            } catch (NumberFormatException e) {
                Log.e(this.toString(), "Failed to parse Integer: [" + json.getAsString() + "] " + e.getLocalizedMessage());
            }

            return integerValue;
        }

}
