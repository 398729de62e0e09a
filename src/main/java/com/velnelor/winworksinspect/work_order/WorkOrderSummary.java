/*
 * Holds one work order row of the open work order list that WOListDownloader parses, with helpers
 * that build its display name and date text.
 */
package com.velnelor.winworksinspect.work_order;

import android.content.Context;
import android.text.format.DateFormat;

import com.velnelor.winworksinspect.R;

import java.util.Date;

public class WorkOrderSummary {
    public String historyItemType;
    public String wONumber;  // Leading slash indicates estimate
    public Date date;
    public String customerName;
    public String vehicleDescription;
    public String statusLine;

    public String getName(Context context) {
        // A number starting with "/" shows only the estimate label; any other number gets the work
        // order prefix string followed by the number, such as the prefix plus "000004521".
        return wONumber.startsWith("/") ? context.getString(R.string.wo_est_est) :
                context.getString(R.string.wo_est_wo_prefix) + wONumber;
    }

    public String getDisplayDate() {
        // A missing date shows as an empty string; otherwise the date is formatted as
        // month/day/year.
        if (date != null) {
            return DateFormat.format("MM/dd/yyyy", date).toString();
        }

        return "";
    }
}
