/*
 * Supplies list rows for inspections, each showing the inspection's name and display date. It
 * reuses a recycled row view when the list offers one and inflates a new row otherwise, and rows
 * alternate background shades by position.
 */
package com.velnelor.winworksshared.inspections;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velnelor.winworksshared.R;

import java.util.List;

public class CurrentInspectionsListAdapter extends ArrayAdapter<Inspection> {


    public CurrentInspectionsListAdapter(Context context, int resource, List<Inspection> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater li = LayoutInflater.from(getContext());
            v = li.inflate(R.layout.current_inspection_list_row, parent, false);
        }

        Inspection i = getItem(position);

        ((TextView) v.findViewById(R.id.current_inspection_list_row_title)).setText(i.name);
        ((TextView) v.findViewById(R.id.current_inspection_list_row_date)).setText(i.displayDate());

       setBackground(v, position);

        return v;
    }

    private void setBackground(View view, int position) {
        // Even positions get the off-white drawable and odd ones white, so item 0 is off-white.
        // Positions here count items only, not the list's header row.
        if (position % 2 == 0) {
            view.setBackgroundResource(R.drawable.row_off_white);
        } else {
            view.setBackgroundResource(R.drawable.row_white);
        }
    }

}
