/*
 * Reads and writes InspectionItemStatus as its ordinal number, so the value on the wire is the
 * constant's position in the enum, and reordering the constants changes what each number means.
 */
package com.velnelor.winworksshared.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.velnelor.winworksshared.inspections.InspectionItemStatus;

import java.lang.reflect.Type;

public class InspectionItemStatusAdapter implements JsonSerializer<InspectionItemStatus>, JsonDeserializer<InspectionItemStatus> {

    @Override
    public InspectionItemStatus deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        try {
            // parseInt on the string form accepts both 2 and "2"; a non-numeric value, or an index
            // outside values(), falls to the catch and becomes NotSet.
            int jsonInt = Integer.parseInt(json.getAsString());

            return InspectionItemStatus.values()[jsonInt];
        }
        catch (Exception ex) {
            return InspectionItemStatus.NotSet;
        }
    }

    @Override
    public JsonElement serialize(InspectionItemStatus src, Type typeOfSrc, JsonSerializationContext context) {
        return context.serialize(src.ordinal());
    }
}
