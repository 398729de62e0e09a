package com.velnelor.winworksshared.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Adds a "__type" member holding the canonical class name, so a field declared as a base type
 * round-trips as its concrete subclass.
 */
class LocalInheritanceAdapter<T> implements JsonSerializer<T>,
        JsonDeserializer<T> {

    /**
     * The field set when writing JSON data that determines the concrete class
     * to instantiate while reading.
     */
    private static final String CLASSNAME = "__type";

    @Override
    public JsonElement serialize(T src, Type typeOfSrc,
                                 JsonSerializationContext context) {

        // The serialized value must be a JSON object, or the cast below throws ClassCastException.
        JsonElement result = context.serialize(src);

        // Add the class name member to the top-level object.
        ((JsonObject) result).addProperty(CLASSNAME, src.getClass()
                .getCanonicalName());

        return result;
    }

    @Override
    public T deserialize(JsonElement json, Type typeOfT,
                         JsonDeserializationContext context) throws JsonParseException {

        JsonElement typeElement = json.getAsJsonObject().get(CLASSNAME);

        // If the "__type" member is missing, typeElement is null and this line throws
        // NullPointerException.
        String type = typeElement.getAsString();
        // Names stored under the winworksmobile package are moved to winworksshared, e.g.
        // "com.velnelor.winworksmobile.job.Task" becomes "com.velnelor.winworksshared.job.Task".
        if (type.contains("com.velnelor.winworksmobile.")) {
            type = type.replace("com.velnelor.winworksmobile.", "com.velnelor.winworksshared.");
        }

        Class<?> actualClass = null;
        try {
            actualClass = Class.forName(type);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();

            // An unknown class name is reported as a JsonParseException.
            throw new JsonParseException(e.getMessage());
        }

        // This adapter must not be registered for the concrete class itself, or this call would
        // re-enter deserialize.
        return (T) context.deserialize(json, actualClass);
    }
}
