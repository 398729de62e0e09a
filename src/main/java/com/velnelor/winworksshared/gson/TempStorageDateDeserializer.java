package com.velnelor.winworksshared.gson;

import android.util.Log;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Parses the invariant storage format first, then falls back to the default
 * locale's date-time format.
 */
public class TempStorageDateDeserializer implements
        JsonDeserializer<Date> {


    @Override
    public Date deserialize(JsonElement json, Type typeOfT,
                            JsonDeserializationContext ctx) throws JsonParseException {
        String dateString = json.getAsString();
        // Empty text yields null.
        if (dateString == null || dateString.length() == 0) {
            return null;
        }
        dateString = dateString.trim();

        // the original format
        SimpleDateFormat sdf;
        // A new formatter on every call, because SimpleDateFormat keeps mutable parse state.
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            return sdf.parse(dateString);
        } catch (ParseException e) {

            // it didn't parse with the original format - try the default format
            try {
                // The fallback uses the default locale's medium style and the default time zone.
                // Text written on a device with another locale may not parse here.
                return DateFormat.getDateTimeInstance().parse(dateString);
            } catch (ParseException fallbackException) {
                Log.e(this.toString(), "Failed to parse Date: " + json.getAsString() + " " + fallbackException.getLocalizedMessage());

                // Neither format matched, so the value is logged and becomes null.
                return null;
            }
        }
    }
}
