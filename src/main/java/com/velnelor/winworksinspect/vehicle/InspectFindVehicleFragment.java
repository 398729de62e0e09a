/*
 * Builds the vehicle search screen on top of the shared FindVehicleFragment. Five text fields
 * (VIN, licence plate, customer name, phone and fleet) are each set up with Utils.initEditText and
 * registered through addSearch under a string key. The VIN row's button starts an ML VIN scan, and
 * the result comes back through onVinEvent. When the base class's vehicle list download finishes,
 * finishedComm either pushes a VehicleListFragment holding the found vehicles or shows a notice
 * dialog for an empty result.
 */
package com.velnelor.winworksinspect.vehicle;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.velnelor.winworksinspect.R;
import com.velnelor.winworksshared.custom_shared.HttpsAsyncComm;
import com.velnelor.winworksshared.custom_shared.IHttpsCommDelegate;
import com.velnelor.winworksshared.custom_shared.IVinEventListener;
import com.velnelor.winworksshared.custom_shared.TextInputRow;
import com.velnelor.winworksshared.custom_shared.TextInputRowWithButton;
import com.velnelor.winworksshared.custom_shared.Utils;
import com.velnelor.winworksshared.custom_shared.VinEventListener;
import com.velnelor.winworksshared.vehicle.FindVehicleFragment;

public class InspectFindVehicleFragment extends FindVehicleFragment implements IHttpsCommDelegate, IVinEventListener {
    public static InspectFindVehicleFragment newInstance() {
        return new InspectFindVehicleFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vehicle_find_fragment, container, false);
        // The VIN row is the only one with a button, and its click starts the scan with this
        // fragment as the IVinEventListener that receives the result.
        TextInputRowWithButton vinRow = (TextInputRowWithButton) view.findViewById(R.id.find_vehicle_vin_input);
        vinRow.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startVinScanML(InspectFindVehicleFragment.this);
            }
        });
        // _vinText must be assigned here, before any scan can finish, because onVinEvent writes
        // the scanned VIN into it.
        _vinText = vinRow.editText;
        Utils.initEditText(_vinText, "", 0, 4240, 20);
        // Each field is registered with a key naming its search ("vin", "licPlate", "name",
        // "phone", "fleet"), so the keys must stay in step with what the base class's search
        // expects.
        addSearch(_vinText, "vin");
        TextInputRow licPlateRow = (TextInputRow) view.findViewById(R.id.find_vehicle_lic_plate_input);
        EditText licPlateText = licPlateRow.editText;
        Utils.initEditText(licPlateText, "", 10, 4240, 8);
        addSearch(licPlateText, "licPlate");
        TextInputRow customerNameRow = (TextInputRow) view.findViewById(R.id.find_vehicle_cust_name_input);
        EditText customerNameText = customerNameRow.editText;
        Utils.initEditText(customerNameText, "", 10,
            8337, 26);
        addSearch(customerNameText, "name");
        TextInputRow customerPhoneRow = (TextInputRow) view.findViewById(R.id.find_vehicle_cust_phone_input);
        EditText customerPhoneText = customerPhoneRow.editText;
        Utils.initEditText(customerPhoneText, "", 10, 147, 18);
        addSearch(customerPhoneText, "phone");
        TextInputRow fleetRow = (TextInputRow) view.findViewById(R.id.find_vehicle_fleet_input);
        EditText fleetText = fleetRow.editText;
        Utils.initEditText(fleetText, "", 10, 4240, 16);
        addSearch(fleetText, "fleet");
        return view;
    }

    @Override
    public void finishedComm(HttpsAsyncComm asyncComm) {
        // The base class handles every finished download first; this override only adds the
        // routing for the vehicle list result.
        super.finishedComm(asyncComm);
        // The comparison is by reference, so only the base class's current vehicle list downloader
        // leads to navigation or the empty-result dialog.
        if (asyncComm == _vehicleListDownloader) {
            if (_vehicleListDownloader.getVehicles().size() > 0) {
                // The whole result list is handed to VehicleListFragment, which serialises it into
                // its own arguments rather than holding this downloader.
                getMainActivity().pushFragment(VehicleListFragment.newInstance(_vehicleListDownloader.getVehicles()));
            } else {
                new AlertDialog.Builder(getMainActivity())
                        .setTitle(R.string.notice_dialog_title)
                        .setMessage(R.string.veh_list_empty)
                        .setPositiveButton(android.R.string.yes, null)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        }
    }

    @Override
    public void onVinEvent(VinEventListener vinEvent) {
        String eventMsg = vinEvent.getMessage();
        // The VIN field is overwritten with getVin() whatever the outcome, and only a message
        // other than exactly "success" is passed on to handleVinError.
        _vinText.setText(getVin());
        if (!eventMsg.equals("success")) {
            handleVinError(vinEvent);
        }
    }
}
