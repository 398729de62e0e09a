/*
 * An HTTPS request that searches the vehicle service and exposes the matching vehicles through
 * IListDownloader. lookupVehicles clears the previous results, turns the criteria into a JSON
 * object body and starts the request on the thread pool. When the response arrives,
 * extractResponse parses it into Vehicle objects with the server Gson and rebuilds each vehicle's
 * file slots and handler links. The delegate passed to the constructor receives the completion or
 * failure callbacks.
 */
package com.velnelor.winworksshared.vehicle;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velnelor.winworksshared.custom_shared.HttpsAsyncComm;
import com.velnelor.winworksshared.custom_shared.IHttpsCommDelegate;
import com.velnelor.winworksshared.custom_shared.IListDownloader;
import com.velnelor.winworksshared.gson.VelnelorGsonBuilder;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VehicleListDownloader extends HttpsAsyncComm  implements IListDownloader {

    /**
     * The list is null before a response arrives and again from the start of each new lookup; the
     * accessors treat null as an empty list.
     */
    private List<Vehicle> vehicles;

    public List<Vehicle> getVehicles() {
        return vehicles;
    }

    public VehicleListDownloader(IHttpsCommDelegate commDelegate) {
        super(commDelegate);
    }

    @Override
    public int countOfList() {
        return (vehicles == null) ? 0 : vehicles.size();
    }

    @Override
    public Vehicle objectInListAtIndex(int index) {
        if (vehicles != null && vehicles.size() > index) {
            return vehicles.get(index);
        }
        return null;
    }

    public void lookupVehicles(Map<String, String> criteria) {
        // Clearing first means a new search never reports the previous search's vehicles.
        vehicles = null;

        // Serialize
        String requestBody = "";
        try {
            JSONObject jsonObject = new JSONObject();
            for (Map.Entry<String, String> entry : criteria.entrySet()) {
                jsonObject.put(entry.getKey(), entry.getValue());
            }
            // An empty criteria map leaves the body as an empty string.
            if (jsonObject.length() > 0) {
                requestBody = jsonObject.toString();
            }
        } catch (JSONException e) {
            // If JSON building fails, the error is only logged and the request is still sent with
            // whatever body was set.
            Log.e(this.toString(), "JSON parse failed for vehicle search before send");
        }

        // Execution uses the shared thread pool, so this lookup is not queued behind other tasks
        // on the serial executor.
        executeOnExecutor(THREAD_POOL_EXECUTOR, "VehicleService.svc/VehicleService/vehicles", requestBody);
    }

    @Override
    protected boolean extractResponse(StringBuilder errorStringOut) {
        // Response here
        Gson gson = VelnelorGsonBuilder.createServerGson();
        Type theType = new TypeToken<List<Vehicle>>(){}.getType();
        // The response text is parsed as a JSON array of vehicles.
        vehicles = gson.fromJson(responseString, theType);
        for (Vehicle vehicle : vehicles) {
            // Each vehicle is rebuilt after parsing, because the handlers' vehicle link is
            // transient and the placeholder slots are not part of the response.
            vehicle.reconfigureFilesAfterRestore();
        }
        return true;
    }
}
