/*
 * List adapter for the work order list that holds no rows of its own. The row count and each row's
 * data come from whichever WOListDownloader was last set, so swapping downloaders and calling
 * notifyDataSetChanged changes what the list shows. Each row shows a summary's name, date,
 * customer, vehicle and status on alternating backgrounds.
 */
package com.velnelor.winworksinspect.work_order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velnelor.winworksinspect.R;

public class WOListAdapter extends ArrayAdapter {
    private LayoutInflater _inflater;
    /**
     * Null until setWOListDownloader is called, and set back to null by WOListFragment.onDestroy;
     * getCount reports zero rows while it is null.
     */
    private WOListDownloader _woListDownloader;

    public WOListAdapter(Context context, int resource) {
        super(context, resource);
        _inflater = LayoutInflater.from(context);
    }

    public void setWOListDownloader(WOListDownloader woListDownloader) {
        _woListDownloader = woListDownloader;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Recycled rows are reused as they are; only a missing row is inflated, without a
            // parent.
            convertView = _inflater.inflate(R.layout.wo_list_row, null);
        }

        // The position is the adapter's own index; header rows added to the ListView are not
        // counted here.
        WorkOrderSummary workOrderSummary = _woListDownloader.objectInListAtIndex(position);

        TextView name = (TextView) convertView.findViewById(R.id.wo_list_wo_name);
        TextView date = (TextView) convertView.findViewById(R.id.wo_list_wo_date);
        TextView custName = (TextView) convertView.findViewById(R.id.wo_list_cust_name);
        TextView vehInfo = (TextView) convertView.findViewById(R.id.wo_list_veh_desc);
        TextView status = (TextView) convertView.findViewById(R.id.wo_list_status);

        name.setText(workOrderSummary.getName(getContext()));
        date.setText(workOrderSummary.getDisplayDate());
        custName.setText(workOrderSummary.customerName);
        vehInfo.setText(workOrderSummary.vehicleDescription);
        status.setText(workOrderSummary.statusLine);

        // The background is set on every bind, because a recycled row carries its old one:
        // positions 0, 2, 4 get off-white and 1, 3, 5 get white.
        if (position % 2 == 0) {
            convertView.setBackgroundResource(R.drawable.row_off_white);
        }
        else {
            convertView.setBackgroundResource(R.drawable.row_white);
        }

        return convertView;
    }

    @Override
    public int getCount() {
        return _woListDownloader != null ? _woListDownloader.countOfList() : 0;
    }
}
