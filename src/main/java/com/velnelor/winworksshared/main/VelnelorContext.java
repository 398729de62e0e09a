/*
 * Holds the app's session state: the current vehicle, work order, server settings, work-order list
 * options and several counters. The constructor restores them as Gson JSON from the default shared
 * preferences, and saveState writes them back. It also tracks file-list controllers whose uploads
 * are running, starts uploads through FilesUploadIntentService, and handles success or failure
 * with toasts, a retry dialog and local broadcasts. Many methods call into MainActivity, so
 * setMainActivity must run before resetVehicle, resetWorkOrder, finishWithInspection or any upload
 * callback. A device id is resolved once and cached in a static field shared by all instances.
 */
package com.velnelor.winworksshared.main;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.velnelor.winworksshared.R;
import com.velnelor.winworksshared.custom_shared.VelnelorSSLUtilities;
import com.velnelor.winworksshared.files.FileListUploadDialogFragment;
import com.velnelor.winworksshared.files.FilesUploadIntentService;
import com.velnelor.winworksshared.files.IFileListController;
import com.velnelor.winworksshared.gson.VelnelorGsonBuilder;
import com.velnelor.winworksshared.inspections.Inspection;
import com.velnelor.winworksshared.system_settings.ServerSettings;
import com.velnelor.winworksshared.vehicle.Vehicle;
import com.velnelor.winworksshared.vendor.Vendor;
import com.velnelor.winworksshared.work_order.WOListOptions;
import com.velnelor.winworksshared.work_order.WorkOrder;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;

public class VelnelorContext {
	/**
	 * Null until setMainActivity is called; resetVehicle, resetWorkOrder and the upload callbacks
	 * dereference it without checking.
	 */
	protected MainActivity _mainActivity;
	private final Context _applicationContext;

	/**
	 * Keys in the default shared preferences; the object-valued ones hold JSON produced by the
	 * storage Gson, and the int keys hold counters.
	 */
	private static final String PREFERENCE_WORK_ORDER_NAME = "workOrder";
	private static final String PREFERENCE_VEHICLE_NAME = "vehicle";
	private static final String PREFERENCE_SERVER_SETTINGS_NAME = "serverSettings";
	private static final String PREFERENCE_WO_LIST_OPTIONS = "woListOptions";
	private static final String PREFERENCE_CUR_MOBILE_WO_INT = "curMobileWOInt";
	private static final String PREFERENCE_CUR_MOBILE_FILE_INT = "curMobileFileInt";
	private static final String PREFERENCE_INSPECTION_UPLOAD_INT = "inspectionUploadCount";
	/**
	 * One-shot flag read only by the constructor and set to false there after its first run;
	 * saveState never writes it.
	 */
	private static final String PREFERENCE_ALLOW_SS_CERT_FIRST_LOAD = "allowSSCertFirstLoad";
	/**
	 * Set by resetWorkOrder; stays empty until a non-empty work-order number is passed.
	 */
	public String lastUploadedWONumber = "";
	/**
	 * Advanced by resetWorkOrder only when a work-order number is given, and used by initNewWO as
	 * the new order's mobile number.
	 */
	public int curMobileWOInt = 0;
	/**
	 * Pre-incremented by getNextMobileFileInt, so on a fresh install the first number handed out
	 * is 10001.
	 */
	public int curMobileFileInt = 10000;
	public WorkOrder workOrder = null;
	public Vehicle vehicle = null;
	public WOListOptions woListOptions;
	protected int _inspectionUploadCount;

    private ServerSettings _serverSettings = null;
    /**
     * uploadFiles and clearUpload take this lock while changing _currentUploaders.
     */
    private final Object _syncLock = new Object();
	/**
	 * Controllers with an upload started and not yet cleared, in start order; never persisted, so
	 * it is empty after construction.
	 */
	private final ArrayList<IFileListController> _currentUploaders;
    private final String _appId;

	/**
	 * A missing key makes getString return null, and Gson returns null for a null string, so each
	 * restored object is either null or fully rebuilt through reconfigureAfterRestore.
	 */
	public VelnelorContext(Context context, String appId) {
        _applicationContext = context;
        _appId = appId;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		Gson storageGson = VelnelorGsonBuilder.createStorageGson();
		workOrder = storageGson.fromJson(settings.getString(PREFERENCE_WORK_ORDER_NAME, null), WorkOrder.class);
		if (workOrder != null) {
			workOrder.reconfigureAfterRestore();
		}
		vehicle = storageGson.fromJson(settings.getString(PREFERENCE_VEHICLE_NAME, null), Vehicle.class);
		if (vehicle != null) {
			vehicle.reconfigureAfterRestore();
		}
		_serverSettings = storageGson.fromJson(settings.getString(PREFERENCE_SERVER_SETTINGS_NAME, null), ServerSettings.class);
		if (_serverSettings == null){
			// A fresh default object keeps later calls such as serverSupportsFiles from
			// dereferencing null.
			_serverSettings = new ServerSettings();
		}
        String serverUrl = settings.getString(getContext().getResources().getString(R.string.pref_server_key), "");
        // Session cookies are set only once a server URL has been saved; this can trigger the full
        // getDuid lookup during construction.
        if (serverUrl.length() > 0) {
            VelnelorSSLUtilities.setCookies(_serverSettings.sessionToken, getDuid(), appId, context);
        }

		woListOptions = storageGson.fromJson(settings.getString(PREFERENCE_WO_LIST_OPTIONS, null), WOListOptions.class);
		if (woListOptions == null){
			woListOptions = new WOListOptions();
		}
		// These defaults match the field initializers, so a first launch gives the same counters
		// as a new instance.
		curMobileWOInt = settings.getInt(PREFERENCE_CUR_MOBILE_WO_INT, 0);
		curMobileFileInt = settings.getInt(PREFERENCE_CUR_MOBILE_FILE_INT, 10000);
		
		_currentUploaders = new ArrayList<>();
		
		_inspectionUploadCount = settings.getInt(PREFERENCE_INSPECTION_UPLOAD_INT, 0);

		// On the first construction, the self-signed-certificate preference is set to whether a
		// server URL already exists; for example, a saved URL gives true and an empty one gives
		// false, and the flag is then cleared so this never repeats.
		Boolean allowSSCert = settings.getBoolean(PREFERENCE_ALLOW_SS_CERT_FIRST_LOAD, true);
		if (allowSSCert) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(getContext().getResources().getString(
					R.string.pref_selfsigned_certs_key), serverUrl.length() > 0);
			editor.putBoolean(PREFERENCE_ALLOW_SS_CERT_FIRST_LOAD, false);
			editor.apply();
		}
	}

    /**
     * Must be called before any method that resets tabs, pops views, shows toasts or shows the
     * retry dialog.
     */
    public void setMainActivity(MainActivity mainActivity) {
        _mainActivity = mainActivity;
    }

    public Context getContext() {
        return _applicationContext;
    }

	public MainActivity getMainActivity() {
		return _mainActivity;
	}
	
	public ServerSettings getServerSettings() {
		return _serverSettings;
	}

	/**
	 * Only changes the in-memory value; for example, 10000 becomes 10001 and 10001 is returned,
	 * but it is kept only after saveState.
	 */
	public int getNextMobileFileInt() {
		curMobileFileInt += 1;
		return curMobileFileInt;
	}

	public boolean serverSupportsFiles() {
		// Both version checks on the server settings must pass for files to be supported.
		return _serverSettings.isAtLeastVersion("1.51") && _serverSettings.isAtLeastDatabaseVersion("7.20");
	}

	public boolean isCarfaxEnabled() {
		String carfaxUrl = getServerSettings().carfaxUrl;
		// A null or empty Carfax URL means the feature is off.
		return (carfaxUrl != null && carfaxUrl.length() > 0);
	}
	
	public boolean areInspectionsAuthorized() {
		return _serverSettings.areInspectionsAuthorized;
	}
	
	public Vendor defaultVendor() {
		return _serverSettings.defaultVendor;
	}
	
	public boolean isConnected() {
		// Connected is defined as having a non-empty shop name in the server settings.
		return _serverSettings != null && ((_serverSettings.shopName != null) && (_serverSettings.shopName.length() > 0));
	}

	/**
	 * Drops the server settings and clears the vehicle and work order in memory; nothing is stored
	 * until saveState.
	 */
	public void resetConnection() {
		_serverSettings = new ServerSettings();
		clearVehicleAndWO();
	}

	public void clearVehicleAndWO() {
		resetVehicleAndWO(null, null);
	}

	/**
	 * Passing an empty work-order number means curMobileWOInt is not advanced.
	 */
	public void resetVehicleAndWO(Vehicle vehicle, WorkOrder workOrder) {
		resetVehicle(vehicle);
		resetWorkOrder(workOrder, "");
	}

	/**
	 * The old vehicle keeps its files while it is still in the upload list, because the upload
	 * needs them, but its inspections' files are cleared either way.
	 */
	protected void resetVehicle(Vehicle vehicle) {
		if (this.vehicle != null) {
			if (_currentUploaders == null || !_currentUploaders.contains(this.vehicle)) {
                this.vehicle.clearFiles();
            }
			if (this.vehicle.getInspections() != null) {
                for (Inspection inspection : this.vehicle.getInspections()) {
                    inspection.clearFiles();
                }
            }
		}
		this.vehicle = vehicle;
		_mainActivity.resetTab(_mainActivity.getVehicleTab());
	}
	/**
	 * Clears the files of each inspection on the old work order. A non-empty lastWONum advances
	 * the counter: resetWorkOrder(null, "WO12") with curMobileWOInt 4 leaves it at 5 and
	 * lastUploadedWONumber at "WO12". A null lastWONum would throw.
	 */
	public void resetWorkOrder(WorkOrder workOrder, String lastWONum) {
		if (this.workOrder != null) {
            for (Inspection inspection : this.workOrder.getInspections()) {
                inspection.clearFiles();
            }
		}
		lastUploadedWONumber = lastWONum;
		if(!lastWONum.equalsIgnoreCase(""))
			curMobileWOInt += 1;
		this.workOrder = workOrder;
		_mainActivity.resetTab(_mainActivity.getWorkOrderTab());
	}

	/**
	 * Membership uses the list's equals check, the same check uploadFiles and clearUpload use.
	 */
	public boolean isPendingUpload(Inspection inspection){
		return (_currentUploaders != null && _currentUploaders.contains(inspection));
	}
	
	///=========================================================================
	/// CONFIGURATION - Return the appropriate configuration version for Velnelor.
	///=========================================================================
	public String getConfigVersion() {
		// Default version.
		return "0.0";
	}
	
	/**
	 * Lookup order: the static cache, then the local installation file, then the first column of
	 * the first row from each DuidContentProvider authority in turn, and finally a newly written
	 * installation file. A failure in that last step is rethrown as a RuntimeException.
	 */
	public String getDuid() {
		if (sID == null) {
            sID = getDuidFromLocalFile();
        }

		if (sID == null) {
            for (String auth : DuidContentProvider.getAuthorities()) {
                ContentResolver cr = _applicationContext.getContentResolver();
                Uri uri = Uri.parse("content://" + auth);
                Cursor cursor = cr.query(uri, null, null, null, null);
                // A null or empty cursor moves on to the next authority; a non-empty one is closed
                // before returning.
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        sID = cursor.getString(0);
                        cursor.close();
                        // Stored locally so the next launch finds the id in the file step and
                        // skips the provider queries.
                        writeDuidToLocalFile(sID);
                        return sID;
                    }
                    cursor.close();
                }
            }

            try {
                DuidContentProvider.writeInstallationFile(getContext());
                sID = DuidContentProvider.readInstallationFile(getContext());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
		}
		return sID;
	}

	/**
	 * Write errors are only printed, so the id then lives only in the static cache for this
	 * process.
	 */
	private void writeDuidToLocalFile(String sid) {
		try {
			DuidContentProvider.writeDuidToInstallationFile(getContext(), sid);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null on an IOException, which sends getDuid on to the provider queries.
	 */
	private String getDuidFromLocalFile() {
        try {
            return DuidContentProvider.readInstallationFile(getContext());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
	}
	/**
	 * Static, so the id is shared by every instance and resolved at most once per process unless
	 * every step returns null.
	 */
	private static String sID = null;

	public void initNewWO() {
		// A new order gets id "-1" and the current mobile counter, which resetWorkOrder advances
		// after an upload.
		workOrder = new WorkOrder("-1",  curMobileWOInt);
	}

	/**
	 * Looks up the rate for the current customer's price type, which needs a vehicle with a
	 * customer; the result is null if the map has no such key, and zero only when there is no rate
	 * map.
	 */
	public BigDecimal defaultLaborRate() {
		if (_serverSettings.laborRates != null) {
			return _serverSettings.laborRates.get(getPriceType());
		}
		return new BigDecimal(0);
	}

	public String getPriceType() {
		// Requires vehicle and its customer to be non-null.
		return vehicle.customer.priceType;
	}

	public String getPriceTypeDisplayString() {
		return vehicle.customer.getPriceTypeDisplayString(getContext());
	}
	
	public void finishWithInspection(boolean isForWorkOrder){
		if(isForWorkOrder) {
			// The finished inspection is no longer current, so a restart does not reopen it.
			workOrder.setCurrentInspectionIndex(-1);
			getMainActivity().popIntermediateViewsToRootForTab(getMainActivity().getWorkOrderTab(), false);
		} else
			getMainActivity().popIntermediateViewsToRootForTab(getMainActivity().getVehicleTab(), false);
	}
	/**
	 * Writes all persisted state in one editor; apply stores it in the background. A null vehicle
	 * or work order becomes JSON "null", which the constructor reads back as null. Active uploads
	 * are not saved.
	 */
	public void saveState(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = pref.edit();
		Gson gson = VelnelorGsonBuilder.createStorageGson();
		ed.putString(PREFERENCE_VEHICLE_NAME, gson.toJson(vehicle));
		ed.putString(PREFERENCE_WORK_ORDER_NAME, gson.toJson(workOrder));
		ed.putString(PREFERENCE_SERVER_SETTINGS_NAME, gson.toJson(_serverSettings));
		ed.putInt(PREFERENCE_CUR_MOBILE_WO_INT, curMobileWOInt);
		ed.putInt(PREFERENCE_CUR_MOBILE_FILE_INT, curMobileFileInt);
		ed.putInt(PREFERENCE_INSPECTION_UPLOAD_INT, _inspectionUploadCount);
		ed.putString(PREFERENCE_WO_LIST_OPTIONS, gson.toJson(woListOptions));
		ed.apply();
	}

	/**
	 * The controller is removed from the active list first, so clearUnusedFilesForUploader can
	 * drop files of a controller that is no longer current; then a toast is shown and the id is
	 * broadcast to the UI.
	 */
	public void didUploadFileChanges(final IFileListController controller) {
		clearUpload(controller);
        clearUnusedFilesForUploader(controller);
		showToastOnMainThread(getContext().getString(R.string.files_upload_succeeded, controller.getNameForStatusUpdate(getContext()) ), Toast.LENGTH_LONG);

		Intent updateUI = new Intent("NotificationUploaderDidFinishUploading");
        updateUI.putExtra("FileListControllerId", controller.getControllerId());
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(updateUI);	
	}

	public void didFailToUploadFileChanges(final IFileListController controller, String message){
		// The retry dialog is told the upload is new when the controller no longer matches the
		// current vehicle or inspection. The controller stays in _currentUploaders on this path.
		checkForUploadRetry(controller, message, isUploaderCurrent(controller) == false);

        Intent updateUI = new Intent("NotificationUploaderDidFail");
        updateUI.putExtra("FileListControllerId", controller.getControllerId());
        updateUI.putExtra("ErrorMessage", message);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(updateUI);
	}

	/**
	 * Checks the current vehicle before the upload list, so it matches even when the vehicle is
	 * not uploading; returns null when nothing matches.
	 */
	public IFileListController getCurrentUploaderById(String uploaderId) {
		if (vehicle != null && vehicle.getControllerId().equals(uploaderId))
			return vehicle;

		for (IFileListController uploader : _currentUploaders) {
			if (uploader.getControllerId() != null && uploader.getControllerId().equals(uploaderId)) {
				return uploader;
			}
		}
		return null;
	}
	
	/**
	 * Removing every existing copy before appending keeps each controller in the list at most once
	 * and moves it to the end; the uploading flag is set before the service starts with only the
	 * controller id.
	 */
	public void uploadFiles(IFileListController controller){
		synchronized (_syncLock) {
			while (_currentUploaders.contains(controller)) {
				_currentUploaders.remove(controller);
			}
			controller.setIsUploading(true);
			_currentUploaders.add(controller);
            FilesUploadIntentService.startFilesUpload(getContext(), controller.getControllerId());
		}	
	}
	
	public void clearUpload(IFileListController uploader) {
		synchronized (_syncLock) {
			if (_currentUploaders != null) {
                _currentUploaders.remove(uploader);
            }
		}
	}
	
	private void checkForUploadRetry(final IFileListController controller, String errMessage, boolean isNewUpload){
		FileListUploadDialogFragment fileListUploadDialogFragment = new FileListUploadDialogFragment();
		fileListUploadDialogFragment.init(controller, errMessage, isNewUpload);
		// The controller id is the fragment tag; this needs the main activity to be set.
		fileListUploadDialogFragment.show(getMainActivity().getFragmentManager(), controller.getControllerId());
	}

    /**
     * An inspection is checked against the work order when one exists, otherwise against the
     * vehicle; any other controller type counts as not current.
     */
    private boolean isUploaderCurrent(IFileListController controller) {
        if (controller instanceof Vehicle) {
            return vehicle != null && controller.getControllerId().equals(vehicle.getVehicleId());
        }

        if (controller instanceof Inspection) {
            if (workOrder != null) {
                return workOrder.hasInspectionWithId(controller.getControllerId());
            } else if (vehicle != null) {
                return vehicle.hasInspectionWithId(controller.getControllerId());
            }
        }

        return false;
    }

	/**
	 * For uploaders named A, B and C this builds "A and B and C" for the string resource; with no
	 * uploaders it returns an empty string.
	 */
	public String getExtraUploadsText(){
		String outText = "";
		if (_currentUploaders != null && _currentUploaders.size() > 0){
			String allNames = _currentUploaders.get(0).getNameForStatusUpdate(getContext());
			if (_currentUploaders.size() > 1) {
                for (int i = 1; i < _currentUploaders.size(); i++) {
                    allNames += " and " + _currentUploaders.get(i).getNameForStatusUpdate(getContext());
                }
            }
			outText = getContext().getString(R.string.home_still_uploading_files, allNames);
		}
		return outText;
	}

	/**
	 * Files are kept only for the current vehicle (same vehicle id) or the current inspection
	 * (case-insensitive id match). An inspection is checked against the work order if present,
	 * else the vehicle, and cleared when neither exists; other controller types are left as they
	 * are.
	 */
	public void clearUnusedFilesForUploader(IFileListController controller) {
		if (controller instanceof Vehicle) {
			if (vehicle == null || !((Vehicle) controller).getVehicleId().equals(vehicle.getVehicleId())) {
                controller.clearFiles();
            }
		}
		else if (controller instanceof Inspection) {
			if (workOrder != null) {
                Inspection curInspection = workOrder.getCurrentInspection();
                if (curInspection == null || !curInspection.getControllerId().equalsIgnoreCase(controller.getControllerId())) {
                    controller.clearFiles();
                }
            }
			else if (vehicle != null) {
                Inspection curInspection = vehicle.getCurrentInspection();
                if (curInspection == null || !curInspection.getControllerId().equalsIgnoreCase(controller.getControllerId())) {
                    controller.clearFiles();
                }
            }
            else {
                controller.clearFiles();
            }
		}
	}

	private void showToastOnMainThread(final String message, final int duration) {
		// Posting to the activity's UI thread lets any caller thread show the toast.
		getMainActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getContext(), message, duration).show();
			}
		});
	}

	/**
	 * The chosen owner, work order or vehicle, must be non-null.
	 */
	public void removeInspection(boolean isWorkOrder, int index) {
		if(isWorkOrder)
			workOrder.removeInspection(index);
		else
			vehicle.removeInspection(index);
	}

	/**
	 * Returns null when the chosen owner is absent.
	 */
	public Inspection getInspection(boolean isWorkOrder, int i) {
		if(isWorkOrder) {
			if (workOrder != null) {
                return workOrder.getInspectionAtIndex(i);
            }
		}
		else {
			if (vehicle != null) {
                return vehicle.getInspectionAtIndex(i);
            }
		}
		return null;
	}

	/**
	 * Unlike getCurrentUploaderById, this searches only the vehicle and the work order's
	 * inspections. The vehicle id must match exactly, while inspection ids match
	 * case-insensitively.
	 */
	public IFileListController getFileListControllerById(String controllerId){
		if (vehicle != null && vehicle.getControllerId().equals(controllerId)) {
            return vehicle;
        }

		if (workOrder != null) {
            for (Inspection insp : workOrder.getInspections()) {
                if (insp.getControllerId().equalsIgnoreCase(controllerId)) {
                    return insp;
                }
            }
        }
		return null;
	}

	/**
	 * Returns whatever the owner's setInspection returns; the owner must be non-null.
	 */
	public int setInspection(Inspection inspection, boolean isWorkOrder, int pos) {
		if(isWorkOrder)
			return workOrder.setInspection(inspection, pos);
		else
			return vehicle.setInspection(inspection, pos);
	}

	/**
	 * Held in memory until saveState persists it.
	 */
	public void incInspectionUploadCount() {
		_inspectionUploadCount++;
	}

    public String getAppId() {
        return _appId;
    }

    /**
     * Public and non-final, so subclasses can return their own count.
     */
    public int getTrackedItemsCount() {
        // By default, nothing is tracked.
        return 0;
    }
}
