/*
 * A history entry for a recommendation. Its name comes from a string resource through the shared
 * context and its detail is the full recommendation text; each of its three dates shows its own
 * placeholder when null.
 */
package com.velnelor.winworksshared.history;

import android.text.format.DateFormat;

import com.velnelor.winworksshared.R;
import com.velnelor.winworksshared.main.ContextHolder;

import java.util.Date;

public class Recommendation extends HistoryItem {

    public String fullRecommendationText;
    public Date lastReminderDate;
    public Date lastPerformedDate;

    public Recommendation() {
    }

    @Override
    public String getName() {
        return ContextHolder.getVelnelorContext().getContext().getString(R.string.hist_recom_name);
    }

    @Override
    public String getDetail() {
        return this.fullRecommendationText;
    }
    @Override
    public String getDisplayDate() {
        // A missing date shows as "General" instead of being passed to the base formatter.
        return date == null ? "General" : super.getDisplayDate();
    }

    public String getLastReminderDisplayDate() {
        return lastReminderDate == null ? "NA"
                : DateFormat.format("MM/dd/yyyy", this.lastReminderDate)
                .toString();
    }

    public String getLastPerformedDisplayDate() {
        // Unlike the reminder date, which shows "NA", a missing performed date shows as an empty
        // string.
        return lastPerformedDate== null ? ""
                : DateFormat.format("MM/dd/yyyy", this.lastPerformedDate)
                .toString();
    }

}
