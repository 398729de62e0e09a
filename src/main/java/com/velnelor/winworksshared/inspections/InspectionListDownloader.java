/*
 * Fetches inspections or templates from the inspection service and keeps the parsed list, which it
 * exposes through the IListDownloader count and index methods. Each download method resets the
 * list, builds a JSON request body and runs the request on the thread-pool executor. The reply
 * reaches handleInputStream, which passes it to extractResponse through the inherited
 * responseString field. The single-inspection flag decides whether the reply is parsed as one
 * object or as a list, and each parsed inspection is prepared before the list is exposed.
 */
package com.velnelor.winworksshared.inspections;

import com.google.gson.Gson;
import com.velnelor.winworksshared.custom_shared.HttpsAsyncComm;
import com.velnelor.winworksshared.custom_shared.IHttpsCommDelegate;
import com.velnelor.winworksshared.custom_shared.IListDownloader;
import com.velnelor.winworksshared.gson.VelnelorGsonBuilder;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class InspectionListDownloader extends HttpsAsyncComm implements IListDownloader {

	private List<Inspection> _inspections;
	/**
	 * Set true only by downloadInspectionByWONumberAndInspectNum; extractResponse reads it to
	 * choose how to parse the reply.
	 */
	private boolean _isSingleInspectionRequest = false;
	
	public InspectionListDownloader(IHttpsCommDelegate httpsCommInterface) {
		super(httpsCommInterface);
	}
	
	public List<Inspection> getInspections() {
		return this._inspections;
	}

	@Override
	public int countOfList() {
		// A download that has not run yet counts as 0.
		return (_inspections == null) ? 0 : _inspections.size(); 
	}

	@Override
	public Inspection objectInListAtIndex(int index) {
		// Returns null when the list is null or the index is at or past its size, e.g. index 2 on
		// a list of 2.
		if(_inspections != null && _inspections.size() > index)
			return _inspections.get(index); 
		else
			return null;
	}
	
	public void downloadInspectionByWONumberAndInspectNum(String woNumber, Integer inspectNum) {
		_isSingleInspectionRequest = true;
		_inspections = new ArrayList<Inspection>();
        
		// If building the JSON fails, the request still goes out, with an empty body.
		String sendData = "";
		try {
			JSONObject json = new JSONObject();
			json.put("woNumber", woNumber);
			json.put("inspectNum", inspectNum);
			sendData = json.toString();
		}catch(JSONException e) {
			android.util.Log.e(this.toString(), "JSON create failed for inspect by wonumber and inspectnum download before send");
		}
		
	    executeOnExecutor(THREAD_POOL_EXECUTOR, "InspectionService.svc/InspectionService/inpectionbywoandinspectnum", sendData);
	}
	
	public void downloadInspectionsByWONumber(String woNumber) {
		_inspections = new ArrayList<Inspection>();		
		
		String sendData = "";
		try {
			JSONObject json = new JSONObject();
			json.put("woNumber", woNumber);
			sendData = json.toString();
		}catch(JSONException e) {
			android.util.Log.e(this.toString(), "JSON create failed for inspectbywonumber download before send");
		}
		
	    executeOnExecutor(THREAD_POOL_EXECUTOR, "InspectionService.svc/InspectionService/inpectionsbywo", sendData);
	}
	
	public void downloadInspectionsByVehicleId(String vehicleId) {
		_inspections = new ArrayList<Inspection>();
		
		String sendData = "";
		try {
			JSONObject json = new JSONObject();
			json.put("vehicleId", vehicleId);
			sendData = json.toString();
		}catch(JSONException e) {
			android.util.Log.e(this.toString(), "JSON create failed for wo download before send");
		}
	
	    executeOnExecutor(THREAD_POOL_EXECUTOR, "InspectionService.svc/InspectionService/inpectionsbyvehicle", sendData);
	}
	
	/**
	 * Templates need no parameters, so the body is empty.
	 */
	public void downloadTemplates() {
		_inspections = new ArrayList<Inspection>();		
		executeOnExecutor(THREAD_POOL_EXECUTOR, "InspectionService.svc/InspectionService/templates", "");
	}

	@Override
	protected String handleInputStream(BufferedInputStream in) throws IOException {
		// Reads the whole stream as UTF-8 into the shared responseString that extractResponse
		// parses.
		responseString = IOUtils.toString(in, StandardCharsets.UTF_8);

	    // An empty reply returns null without an error message, leaving the empty list that the
	    // download method created.
	    if(responseString == null || responseString.length() == 0) {
	    	responseString = null;
	    	return null;
	    }
	    
	    StringBuilder errorMsg = new StringBuilder();
	    
	    if(!extractResponse(errorMsg)) {
	    	responseString = null;
	    	return errorMsg.toString();
	    }
	    
	    // responseString is cleared on every path once it has been used.
	    responseString = null;
	    
	    return null;
	}

	@Override
	protected boolean extractResponse(StringBuilder errorMsg) {
		// A single inspection is added to the list the download method created, while a list reply
		// replaces that list entirely. Either way, every inspection then gets initWasOnServer and
		// reconfigureFilesAfterRestore. This method never returns false, so errorMsg stays empty.
		if(_isSingleInspectionRequest) {
			Gson gson = VelnelorGsonBuilder.createServerGson();
			Inspection newInspection = gson.fromJson(responseString, Inspection.class);
			_inspections.add(newInspection);
		} else {
			_inspections = Inspection.inspectionsFromJson(responseString);
		}

		for(Inspection inspection : _inspections) {
			inspection.initWasOnServer();
			inspection.reconfigureFilesAfterRestore();
		}
		
		return true;
	}
}
