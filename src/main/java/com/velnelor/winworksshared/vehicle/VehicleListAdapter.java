/*
 * List adapter that shows vehicles one per row, with the customer name, the description and the
 * fleet. It reads from its own list rather than the ArrayAdapter's storage, so the count always
 * follows that list. Rows alternate between two backgrounds by position.
 */
package com.velnelor.winworksshared.vehicle;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velnelor.winworksshared.R;

import java.util.List;

public class VehicleListAdapter extends ArrayAdapter {

    private final List<Vehicle>   _vehicleList;
    private final LayoutInflater _inflater;

    public VehicleListAdapter(Context context, int resourceId, List<Vehicle> list) {
        // The superclass gets no items here; rows and the count come from _vehicleList through the
        // overrides.
        super(context, resourceId);
        _vehicleList = list;
        _inflater = LayoutInflater.from(context);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Vehicle vehicle;
        View view;

        // Recycled rows are reused and refilled, so every field is set on each call.
        if (convertView == null) {
            view = _inflater.inflate(R.layout.vehicle_list_row, parent, false);
        } else {
            view = convertView;
        }

        TextView custNameText = view.findViewById(R.id.veh_item_cust_name);
        TextView vehDescText = view.findViewById(R.id.veh_item_veh_desc);
        TextView fleetText = view.findViewById(R.id.veh_item_veh_fleet);

        vehicle = _vehicleList.get(position);
        // Each vehicle must have a customer, because its display name is read without a null
        // check.
        custNameText.setText(vehicle.customer.getDisplayName());
        vehDescText.setText(vehicle.getDescription());
        fleetText.setText(vehicle.fleet);

        // Start each row by alternating background.
        if (position % 2 == 0) {
            // Even positions (0, 2, ...) get off-white and odd positions get white.
            view.setBackgroundResource(R.drawable.row_off_white);
        } else {
            view.setBackgroundResource(R.drawable.row_white);
        }

        return view;
    }
    @Override
    public int getCount() {
        return _vehicleList.size();
    }
    @Override
    public int getViewTypeCount() {
        // All rows share one layout, so a single view type is enough for recycling.
        return 1;
    }
}
