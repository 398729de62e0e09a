/*
 * Shows a list of vehicles and, when one is tapped, downloads that vehicle's inspections and
 * routes to the matching inspections screen. The vehicle list is kept as JSON in the fragment's
 * arguments bundle. newInstance writes it, onCreate reads it back into _vehicles, and onPause
 * writes the current list again under the same key. A tap stores the vehicle in the shared context
 * and opens a progress dialog tied to an InspectionListDownloader. finishedComm or commFailed then
 * close that dialog and either push an inspections screen, show a notice or show an error.
 */
package com.velnelor.winworksinspect.vehicle;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velnelor.winworksinspect.R;
import com.velnelor.winworksshared.custom_shared.BaseFragment;
import com.velnelor.winworksshared.custom_shared.HttpsAsyncComm;
import com.velnelor.winworksshared.custom_shared.HttpsAsyncProgressDialog;
import com.velnelor.winworksshared.custom_shared.IHttpsCommDelegate;
import com.velnelor.winworksshared.gson.VelnelorGsonBuilder;
import com.velnelor.winworksshared.inspections.CurrentInspectionsListFragment;
import com.velnelor.winworksshared.inspections.InspectionListDownloader;
import com.velnelor.winworksshared.inspections.InspectionListFragment;
import com.velnelor.winworksshared.main.ContextHolder;
import com.velnelor.winworksshared.vehicle.Vehicle;
import com.velnelor.winworksshared.vehicle.VehicleListAdapter;

import java.lang.reflect.Type;
import java.util.List;

public class VehicleListFragment extends BaseFragment implements AdapterView.OnItemClickListener, IHttpsCommDelegate {

    /**
     * Filled only in onCreate from the arguments JSON, and stays null if no arguments were set;
     * the adapter and onItemClick both index into it by list position.
     */
    private List<Vehicle> _vehicles;

    /**
     * The spinner and downloader are created as a pair on each tap, and onDestroy cancels both so
     * no callback arrives after the fragment is gone.
     */
    private HttpsAsyncProgressDialog _inspectionsSpinner;
    private InspectionListDownloader _inspectionsDownloader;

    private static final String kVehiclesList = "vehiclesList";

    public static VehicleListFragment newInstance(List<Vehicle> vehicleList) {
        VehicleListFragment fragment = new VehicleListFragment();
        Bundle args = new Bundle();
        // prepVehiclesForStorage reads no instance state, so it can run on the new fragment before
        // its arguments exist.
        String vehicleListString = fragment.prepVehiclesForStorage(vehicleList);
        args.putString(kVehiclesList, vehicleListString);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onPause() {
        super.onPause();
        String vehicleListString = prepVehiclesForStorage(_vehicles);
        // Writing the list back into the arguments on every pause means a recreated fragment
        // restores from the latest list in onCreate.
        getArguments().putString(kVehiclesList, vehicleListString);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            String vehicleListString = getArguments().getString(kVehiclesList);
            // The stored JSON is parsed back with the same storage Gson and List<Vehicle> type
            // that prepVehiclesForStorage used to write it.
            _vehicles = restoreVehiclesFromStorage(vehicleListString);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (_inspectionsSpinner != null) {
            _inspectionsSpinner.cancel();
            _inspectionsSpinner = null;
        }
        if (_inspectionsDownloader != null) {
            _inspectionsDownloader.cancel(true);
            _inspectionsDownloader = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vehicle_list_fragment, container, false);
        ListView listView = (ListView) view.findViewById(R.id.vehicle_list_list);
        VehicleListAdapter adapter = new VehicleListAdapter(getActivity(), R.id.vehicle_list_list, _vehicles);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped vehicle becomes the context's current vehicle, with no work order, before the
        // download starts; finishedComm later stores the downloaded inspections on this vehicle.
        ContextHolder.getVelnelorContext().resetVehicleAndWO(_vehicles.get(position), null);

        if (_inspectionsSpinner != null) {
            // A spinner left from an earlier tap is closed before a new spinner replaces it.
            _inspectionsSpinner.cancel();
        }

        _inspectionsDownloader = new InspectionListDownloader(this);
        _inspectionsSpinner = new HttpsAsyncProgressDialog(getMainActivity(), _inspectionsDownloader);
        _inspectionsSpinner.show();

        // The vehicle is looked up again by the same position to get the id that the inspections
        // request is made for.
        _inspectionsDownloader.downloadInspectionsByVehicleId(_vehicles.get(position).getVehicleId());
    }

    private String prepVehiclesForStorage(List<Vehicle> vehicleList) {
        Gson gson = VelnelorGsonBuilder.createStorageGson();

        // The anonymous TypeToken subclass keeps the generic element type, so Gson writes each
        // entry as a Vehicle rather than as an untyped object.
        final Type collectionType = new TypeToken<List<Vehicle>>() {
        }.getType();

        return gson.toJson(vehicleList, collectionType);
    }

    private List<Vehicle> restoreVehiclesFromStorage(String vehicleListString) {
        Gson gson = VelnelorGsonBuilder.createStorageGson();

        final Type collectionType = new TypeToken<List<Vehicle>>() {
        }.getType();

        List<Vehicle> vehicles = gson.fromJson(vehicleListString, collectionType);

        // Every vehicle restored from JSON passes through reconfigureFilesAfterRestore before the
        // list is handed to the adapter.
        for (Vehicle vehicle: vehicles) {
            vehicle.reconfigureFilesAfterRestore();
        }

        return vehicles;
    }

    @Override
    public void finishedComm(HttpsAsyncComm asyncComm) {
        // The spinner is closed first, whether the list turns out empty or not.
        _inspectionsSpinner.cancel();

        if (_inspectionsDownloader.getInspections().size() == 0) {
            new AlertDialog.Builder(getMainActivity())
                    .setTitle(R.string.notice_dialog_title)
                    .setMessage(R.string.inspection_list_download_empty)
                    .setPositiveButton(android.R.string.yes, null)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
        else {
            // Only the first inspection's isTemplate flag is checked, and it decides how the whole
            // list is shown; the template list gets false as its first flag, where WOListFragment
            // passes true.
            if (_inspectionsDownloader.getInspections().get(0).isTemplate) {
                // Templates were returned. Show them as a list of template inspections.
                getMainActivity().pushFragment(InspectionListFragment.newInstance(_inspectionsDownloader.getInspections(),
                        false, true));
            }
            else {
                // The inspections replace those on the context vehicle that onItemClick set, so
                // CurrentInspectionsListFragment reads them from there.
                ContextHolder.getVelnelorContext().vehicle.overwriteInspections(_inspectionsDownloader.getInspections());
                getMainActivity().pushFragment(CurrentInspectionsListFragment.newInstance(false));
            }
        }
    }

    @Override
    public void commFailed(HttpsAsyncComm asyncComm, String errorMessage) {
        // The server's message is wrapped in the inspection_list_download_error string before the
        // spinner shows it and closes.
        _inspectionsSpinner.displayErrorAndCancel(getString(R.string.inspection_list_download_error, errorMessage));
    }
}
