package com.velnelor.winworksshared.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps the server's "__type" names ("Name:#AutoShopWebService") to local
 * classes and back.
 */
class ServerInheritanceAdapter<T> implements JsonSerializer<T>,
        JsonDeserializer<T> {

    /**
     * The field set when writing JSON data that determines the concrete class
     * to instantiate while reading.
     */
    private static final String CLASSNAME = "__type";

    /**
     * Server type names have the form "Task:#AutoShopWebService". Only the part before ':' names
     * the local class.
     */
    private static final String ServerTypeNamePostFix = ":#AutoShopWebService";

    public static final String LocalTypeNamePrefix_old = "com.velnelor.winworksmobile.";
    public static final String LocalTypeNamePrefix = "com.velnelor.winworksshared.";

    /**
     * Maps each server type name to its subpackage under LocalTypeNamePrefix, including the
     * trailing dot.
     */
    private static final Map<String, String> TypeFolderMap = new HashMap<String, String>();

    static {
        TypeFolderMap.put("WorkOrder", "work_order.");

        TypeFolderMap.put("Task", "job.");
        TypeFolderMap.put("Sublet", "job.");

        TypeFolderMap.put("Recommendation", "history.");
    }

    @SuppressWarnings("unchecked")
    @Override
    public JsonElement serialize(T src, Type typeOfSrc,
                                 JsonSerializationContext context) {

        JsonElement element = context.serialize(src);

        JsonObject returnObj = new JsonObject();

        // Add the class name member.  Note that we have to start with a
        // new JsonObject and copy the serialized properties one by one,
        // so that the __type property is always first in the resulting JSON string.
        returnObj.addProperty(CLASSNAME, src.getClass().getSimpleName() + ServerTypeNamePostFix);

        // now copy all properties
        for (Map.Entry<String, JsonElement> entry: ((JsonObject) element).entrySet()) {
            // The serialized value must be a JSON object. Copying keeps the serialized member
            // order after "__type".
            returnObj.add(entry.getKey(), entry.getValue());
        }

        return returnObj;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T deserialize(JsonElement json, Type typeOfT,
                         JsonDeserializationContext context) throws JsonParseException {

        // If the "__type" member is missing, this throws NullPointerException.
        JsonElement typeElement = json.getAsJsonObject().get(CLASSNAME);

        String typeName = typeElement.getAsString();

        String[] typeNameSplit = typeName.split(":");

        String simpleTypeName = typeNameSplit[0];

        // For example, "Task:#AutoShopWebService" becomes "com.velnelor.winworksshared.job.Task".
        // A type absent from TypeFolderMap puts "null" into the name and ends in
        // JsonParseException.
        String type = LocalTypeNamePrefix + TypeFolderMap.get(simpleTypeName) + simpleTypeName;

        Class<?> actualClass;
        try {
            actualClass = Class.forName(type);
        } catch (ClassNotFoundException e) {
            // This would be an error in the class:typename mapping
            e.printStackTrace();

            throw new JsonParseException(e.getMessage());
        }

        // This adapter must not be registered for the concrete class itself, or this call would
        // re-enter deserialize.
        return (T) context.deserialize(json, actualClass);
    }
}
