/*
 * Converts a JSON string in the pattern yyyy-MM-dd HH:mm:ss into a Date for Gson, trimming
 * surrounding whitespace first. An empty string, or text that fails to parse, gives null; a parse
 * failure is also logged, so a bad value never raises an exception.
 */
package com.velnelor.winworksshared.gson;

import android.util.Log;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateDeserializer implements
        JsonDeserializer<Date> {


    @Override
    public Date deserialize(JsonElement json, Type typeOfT,
                            JsonDeserializationContext ctx) throws JsonParseException {
        String dateString = json.getAsString();
        if (dateString == null || dateString.length() == 0) {
            return null;
        }
        dateString = dateString.trim();

        SimpleDateFormat sdf;
        // The format is built on each call with the default locale and time zone, so the parsed
        // instant follows the device's time zone setting.
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            return sdf.parse(dateString);
        } catch (ParseException e) {
            Log.e(this.toString(), "Failed to parse Date: " + json.getAsString() + " " + e.getLocalizedMessage());

            return null;
        }
    }

}
