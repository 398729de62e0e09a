/*
 * A job billed as outside work from a vendor, with its own cost and price. The price alone serves
 * as its total and its displayed price, and a header line pairs the work-order number with the job
 * id.
 */
package com.velnelor.winworksshared.job;

import android.content.Context;

import com.velnelor.winworksshared.R;
import com.velnelor.winworksshared.vendor.Vendor;
import com.velnelor.winworksshared.work_order.WorkOrder;

import java.math.BigDecimal;

public class Sublet extends Job{
    public BigDecimal cost;
    public BigDecimal price;

    private String suppID;
    private Vendor linkedVendor;

    /**
     * Starts with zero cost and price and records the vendor, which may be null.
     */
    public Sublet(Vendor linkedVendor) {
        cost = new BigDecimal(0);
        price = new BigDecimal(0);

        setLinkedVendor(linkedVendor);
    }
    public Sublet(Sublet sublet) {
        super(sublet);
        this.update(sublet);
    }
    public void update(Sublet sublet) {
        super.Update(sublet);
        this.price = sublet.price;
        this.cost = sublet.cost;
        this.setLinkedVendor(sublet.getLinkedVendor());
    }
    @Override
    public BigDecimal getTotal() {
        return this.price;
    }
    public String getPriceText() {
        return WorkOrder.getCurrencyFormattedNumber(price);
    }
    /**
     * The result is woNumber, then " - ", then either the id prefix followed by jobId or, when
     * jobId is null or empty, the new-sublet label.
     */
    public String getHeaderText(Context context, String woNumber){
        String jobIDText;
        if(this.jobId != null && this.jobId.length() > 0){
            jobIDText = context.getString(R.string.sublet_detail_header_id_prefix) + this.jobId;
        }else {
            jobIDText = context.getString(R.string.sublet_detail_header_new_sublet);
        }
        return woNumber + " - " + jobIDText;
    }

    public Vendor getLinkedVendor() {

        return this.linkedVendor;
    }

    /**
     * Keeps suppID in step with the vendor; null clears both.
     */
    public void setLinkedVendor(Vendor vendor) {

        this.linkedVendor = vendor;
        this.suppID = (vendor == null) ? null : vendor.vendorId;
    }
}
