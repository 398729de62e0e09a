/*
 * Pairs a date, work order number and type code for a history list entry, formatting the date as
 * MM/dd/yyyy and building a display name from string resources.
 */
package com.velnelor.winworksshared.work_order;

import android.content.Context;
import android.text.format.DateFormat;

import com.velnelor.winworksshared.R;
import com.velnelor.winworksshared.main.ContextHolder;

import java.util.Date;

public class WOEstSummary {
    public Date date;
    public String wONumber;
    public String historyItemType;

    public String getDisplayDate() {
        return DateFormat.format("MM/dd/yyyy", date).toString();
    }

    public String getName() {
        Context context = ContextHolder.getVelnelorContext().getContext();
        // Type "EST", in any case, gets the estimate label; anything else gets the prefix plus the
        // number.
        return historyItemType.equalsIgnoreCase("EST") ? context.getString(R.string.wo_est_est) : context.getString(R.string.wo_est_wo_prefix) + wONumber;
    }


}
