/*
 * Downloads the list of open work orders. getWOList wraps the shared context's WOListOptions in an
 * "options" JSON object and starts the request on the thread pool executor. extractResponse parses
 * the reply into a staging list, and finishUp publishes that list as the readable one only when no
 * error string is given, then lets the base class finish. countOfList and objectInListAtIndex read
 * only the published list, and WOListAdapter uses them.
 */
package com.velnelor.winworksinspect.work_order;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.velnelor.winworksshared.custom_shared.HttpsAsyncComm;
import com.velnelor.winworksshared.custom_shared.IHttpsCommDelegate;
import com.velnelor.winworksshared.custom_shared.IListDownloader;
import com.velnelor.winworksshared.gson.VelnelorGsonBuilder;
import com.velnelor.winworksshared.main.ContextHolder;
import com.velnelor.winworksshared.work_order.WOListOptions;

import java.lang.reflect.Type;
import java.util.List;

public class WOListDownloader extends HttpsAsyncComm implements IListDownloader {
    /**
     * The published list read by the adapter; it stays null until the first successful download
     * and is replaced only in finishUp.
     */
    private List<WorkOrderSummary> workOrderSummaryList;
    /**
     * Staging list filled by extractResponse; it becomes visible only when finishUp copies it
     * across.
     */
    private List<WorkOrderSummary> downloadedList;

    public WOListDownloader(IHttpsCommDelegate commDelegate) {
        super(commDelegate);
    }
    public void clear() {
        if (workOrderSummaryList != null) {
            // Empties the published list in place, so the adapter sees zero rows at once, but the
            // list object itself is kept.
            workOrderSummaryList.clear();
        }
    }

    @Override
    public int countOfList() {
        return workOrderSummaryList == null ? 0 : workOrderSummaryList.size();
    }

    @Override
    public WorkOrderSummary objectInListAtIndex(int index) {
        // An index at or past the end, or no list yet, gives null instead of an exception.
        if (workOrderSummaryList != null && workOrderSummaryList.size() > index) {
            return workOrderSummaryList.get(index);
        }
        return null;
    }

    public void getWOList() {
        Gson gson = VelnelorGsonBuilder.createServerGson();
        // If building the request throws, json stays empty and the request is still sent with that
        // empty body.
        String json = "";

        try {
            JsonElement dataElement = gson.toJsonTree(ContextHolder.getVelnelorContext().woListOptions, WOListOptions.class);
            JsonObject requestObject = new JsonObject();
            requestObject.add("options", dataElement);
            json = gson.toJson(requestObject);
        } catch (Exception e) {
            Log.e(this.toString(), "JSON create failed for wo list download before send");
        }

        String url = "WorkOrderService.svc/WorkOrderService/openwolist";
        // The url and body are passed as the task's parameters; the thread pool executor lets this
        // download run beside other tasks rather than waiting in turn.
        executeOnExecutor(THREAD_POOL_EXECUTOR, url, json);
    }

    @Override
    protected boolean extractResponse(StringBuilder response) {
        final Gson gson = VelnelorGsonBuilder.createServerGson();
        final Type collectionType = new TypeToken<List<WorkOrderSummary>>() {
        }.getType();

        // Parses the base class's responseString field, not the response argument. The list the
        // adapter reads changes only on the UI thread, in finishUp.
        downloadedList = gson.fromJson(responseString, collectionType);

        // Returns true whenever parsing does not throw, including for a reply that parses to null.
        return true;
    }

    @Override
    protected void finishUp(String errString) {
        // A null errString means success; on failure the list shown before this download is left
        // unchanged.
        if (errString == null) {
            workOrderSummaryList = downloadedList;
        }
        super.finishUp(errString);
    }
}
