/*
 * Specialises the shared context for the inspection app. It reports the version name as the config
 * version and the inspection upload count as the tracked items. After the base class resets the
 * vehicle or the work order, it renames the matching main-activity tab to the new selection's
 * description or name, or back to the default title when nothing is selected.
 */
package com.velnelor.winworksinspect.main;

import android.content.Context;

import com.velnelor.winworksinspect.BuildConfig;
import com.velnelor.winworksinspect.R;
import com.velnelor.winworksshared.main.VelnelorContext;
import com.velnelor.winworksshared.vehicle.Vehicle;
import com.velnelor.winworksshared.work_order.WorkOrder;

public class InspectContext extends VelnelorContext {

    public InspectContext( Context baseContext, String appId ) {
        super(baseContext, appId);
    }

	@Override
	public String getConfigVersion() {
		return BuildConfig.VERSION_NAME;
	}

	@Override
	public int getTrackedItemsCount() {
		return _inspectionUploadCount;
	}

	@Override
	public void finishWithInspection(boolean wasDiscarded) {
		super.finishWithInspection(wasDiscarded);
		// Every finished inspection, kept or discarded, goes on to a vehicle reset with no
		// override, so the vehicle tab title is refreshed as well.
		resetVehicle(null);
	}

	@Override
	public void resetVehicle(Vehicle selectedOverride) {

		super.resetVehicle(selectedOverride);

		// Tabs exist only after the permissions are granted, so the count check skips renaming
		// until then; with the vehicle tab at index 1, at least two tabs are needed.
		if ( _mainActivity != null && _mainActivity.getActionBar() != null
				&& _mainActivity.getActionBar().getTabCount() > _mainActivity.getVehicleTab()) {
			if ( vehicle == null ) {
				_mainActivity.renameTabAt( _mainActivity.getVehicleTab(), _mainActivity.getString(R.string.title_vehicle) );
			} else {
				_mainActivity.renameTabAt( _mainActivity.getVehicleTab(), vehicle.getDescription() );
			}
		}

	}

	@Override
	public void resetWorkOrder(WorkOrder selectedOverride, String customName)
	{
		super.resetWorkOrder(selectedOverride, customName);

		if ( _mainActivity != null && _mainActivity.getActionBar() != null
				&& _mainActivity.getActionBar().getTabCount() > _mainActivity.getWorkOrderTab()) {
			if ( workOrder == null ) {
				_mainActivity.renameTabAt( _mainActivity.getWorkOrderTab(), _mainActivity.getString(R.string.title_tab_work_order) );
			} else {
				_mainActivity.renameTabAt( _mainActivity.getWorkOrderTab(), workOrder.getName() );
			}
		}

	}

}
