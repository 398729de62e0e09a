/*
 * Sends one inspection to the inspection service to be saved, or asks the service to remove one,
 * and applies the server's reply. uploadInspection reports a null inspection, or a work-order
 * number of "-1" or "0000000", through the delegate's commFailed without sending anything.
 * Otherwise it keeps the inspection in _inspection and posts it wrapped under an "inspection" key.
 * removeInspection clears _inspection, and that field then decides how extractResponse reads the
 * reply and whether onPostExecute starts file uploads.
 */
package com.velnelor.winworksshared.inspections;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velnelor.winworksshared.R;
import com.velnelor.winworksshared.custom_shared.HttpsAsyncComm;
import com.velnelor.winworksshared.custom_shared.IHttpsCommDelegate;
import com.velnelor.winworksshared.gson.VelnelorGsonBuilder;
import com.velnelor.winworksshared.main.ContextHolder;

import org.json.JSONException;
import org.json.JSONObject;

public class InspectionUploader extends HttpsAsyncComm {
 
	public Inspection _inspection; // Retained for post-upload status setup
	
	public InspectionUploader(IHttpsCommDelegate httpsCommInterface) {
		super(httpsCommInterface);
	}

	public void uploadInspection(Inspection inspection) {
		if(inspection == null) {
			httpsCommDelegate.get().commFailed(this, ContextHolder.getVelnelorContext().getContext().getString(R.string.inspection_null_upload_attempt));
		} else if(inspection.getWorkOrderNumber().equalsIgnoreCase("-1")) {
			httpsCommDelegate.get().commFailed(this, ContextHolder.getVelnelorContext().getContext().getString(R.string.inspection_unattached_to_wo_upload_attempt));
		} else if(inspection.getWorkOrderNumber().equalsIgnoreCase("0000000")) {
			httpsCommDelegate.get().commFailed(this, ContextHolder.getVelnelorContext().getContext().getString(R.string.inspection_unattached_to_wo_upload_attempt));
		} else {
			_inspection = inspection;
			
			String json = "";
			try {
				Gson gson = VelnelorGsonBuilder.createServerGson();
				// Serialised with the server Gson and wrapped as {"inspection": ...}; if that
				// fails, the body sent is empty.
				JsonElement jsonInspection = gson.toJsonTree(_inspection, Inspection.class);
				
				JsonObject innerObject = new JsonObject();
				innerObject.add("inspection", jsonInspection);
			
				json = gson.toJson(innerObject);
			} catch(Exception e) {
				android.util.Log.e(this.toString(), "JSON create failed for inspection upload before send");
			}
			
			executeOnExecutor(THREAD_POOL_EXECUTOR, "InspectionService.svc/InspectionService/inspectionsaveV3", json);
		}
	}

	public void removeInspection(Inspection inspection) {
		_inspection = null; // Removals don't care for client side inspections

		String sendData = "";
		try {
			JSONObject json = new JSONObject();
			json.put("woNumber", inspection.getWorkOrderNumber());
			json.put("inspectNum", inspection.inspectNum);
			sendData = json.toString();
		}catch(JSONException e) {
			android.util.Log.e(this.toString(), "JSON create failed for inspection removal before send");
		}
		
		executeOnExecutor(THREAD_POOL_EXECUTOR, "InspectionService.svc/InspectionService/inspectionremoveV2", sendData);
	}
	
	@Override
	protected boolean extractResponse(StringBuilder errorMsg) {
		Gson gson = VelnelorGsonBuilder.createServerGson();
		// The reply body is a JSON string.
		String returnData = gson.fromJson(responseString, String.class);
		
		if(_inspection != null) {
			// WoNumber, separator, InspectNum
			String[] idSplit = returnData.split("\u2555");
			if(idSplit.length == 2) {
				// On success, the upload counter is incremented and the local inspection becomes a
				// non-template, no-longer-added record that carries the server's ids.
				ContextHolder.getVelnelorContext().incInspectionUploadCount();
				
				_inspection.wasAdded = false;
				_inspection.isTemplate = false;
				_inspection.setWorkOrderNumber(idSplit[0]);
				_inspection.inspectNum = Integer.parseInt(idSplit[1]);
				
				return true;
			} else {
				return false;
			}
		} else {
			// For a removal, only "True", in any letter case, counts as success.
			return returnData.equalsIgnoreCase("True");
		}
   	}

	@Override
	protected void onPostExecute(String errorMsg) {
		// If we're dealing with an upload rather than a removal
		if(errorMsg == null && _inspection != null) {
			if(_inspection.hasFileChanges())
				ContextHolder.getVelnelorContext().uploadFiles(_inspection);
			else
				_inspection.setIsUploading(false);
		}
		
		super.onPostExecute(errorMsg);
	}
}
