package com.velnelor.winworksshared.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.velnelor.winworksshared.history.HistoryItem;
import com.velnelor.winworksshared.inspections.InspectionItemStatus;
import com.velnelor.winworksshared.job.Job;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

/**
 * Builds the two Gson set-ups: one for the server's wire format and one for the app's own storage.
 */
public final class VelnelorGsonBuilder {
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private VelnelorGsonBuilder() {}

    /**
     * Server format: "yyyy-MM-dd HH:mm:ss" dates, key/value arrays for maps, statuses as ordinals
     * and "Name:#AutoShopWebService" type names on jobs and history items.
     */
    public static Gson createServerGson() {
        return new GsonBuilder()
                .setDateFormat(DATE_FORMAT)
                .registerTypeAdapter(Date.class, new DateDeserializer())
                .registerTypeAdapter(Integer.class, new IntegerDeserializer())
                .registerTypeAdapter(int.class, new IntegerDeserializer())
                .registerTypeAdapter(new TypeToken<Map<String, String>>() {}.getType(), new MapStringStringDeserializer())
                .registerTypeAdapter(new TypeToken<Map<String, BigDecimal>>() {}.getType(), new MapStringBigDecimalDeserializer())
                .registerTypeAdapter(InspectionItemStatus.class, new InspectionItemStatusAdapter())
                .registerTypeAdapter(Job.class, new ServerInheritanceAdapter<Job>())
                .registerTypeAdapter(HistoryItem.class, new ServerInheritanceAdapter<HistoryItem>())
                .create();
    }

    /**
     * Storage format: the same dates (older locale-formatted ones still read), maps as plain
     * objects and class names in "__type" on jobs and history items.
     */
    public static Gson createStorageGson() {
        return new GsonBuilder()
                .setDateFormat(DATE_FORMAT)
                .registerTypeAdapter(Date.class, new TempStorageDateDeserializer())
                .registerTypeAdapter(InspectionItemStatus.class, new InspectionItemStatusAdapter())
                .registerTypeAdapter(Job.class, new LocalInheritanceAdapter<Job>())
                .registerTypeAdapter(HistoryItem.class, new LocalInheritanceAdapter<HistoryItem>())
                .create();
    }
}
