/*
 * Shows a list of Inspection objects as rows that hold only the inspection's name. It inflates
 * inspection_list_row when no recycled view is given and alternates two background drawables by
 * position.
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

@SuppressWarnings("all")
public class InspectionListAdapter extends ArrayAdapter<Inspection> {

    public InspectionListAdapter(Context context, int resource, List<Inspection> objects) {
        super(context, resource, objects);
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
    	
    	View itemView = convertView;
    	
        if (itemView == null) {
        	itemView = LayoutInflater.from(getContext()).inflate(R.layout.inspection_list_row, parent, false);
        }

		// Fill the title
		TextView t = (TextView)itemView.findViewById(R.id.inspection_list_row_title);
        // Reads the public name field directly from the item at this position.
        t.setText(this.getItem(position).name); 
        
        // Set up even/odd row color
        if (position % 2 == 0)
            itemView.setBackgroundResource(R.drawable.row_off_white);
        else
        	itemView.setBackgroundResource(R.drawable.row_white);
    	
    	return itemView;
    }
}
