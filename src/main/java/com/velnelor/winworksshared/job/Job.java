/*
 * Base type for a work-order job. It holds the fields common to every job and copies them from
 * another job through Update, which the copy constructor calls. Subclasses supply getTotal and
 * getPriceText, while the labor and parts totals default to zero.
 */
package com.velnelor.winworksshared.job;

import com.velnelor.winworksshared.work_order.WOEstSummary;

import java.math.BigDecimal;

public class Job {
    public String name;
    public String jobId;
    public WOEstSummary srcWorkOrderSummary;
    public int serviceNo;
    public String detailedDesc;
    public String laborTaxable;
    public Job(){}
    public Job(Job j) {
        this.Update(j);
    }
    public void Update(Job j) {

        this.name = j.name;
        this.jobId = j.jobId;
        // Only the reference is copied, so both jobs share the same summary object.
        this.srcWorkOrderSummary = j.srcWorkOrderSummary;
        this.serviceNo = j.serviceNo;
        this.detailedDesc = j.detailedDesc;
        this.laborTaxable = j.laborTaxable;
    }
    public BigDecimal getTotal() {
        throw new UnsupportedOperationException("this method must be implemented in the subclass");
    }
    public BigDecimal getLaborTotal() {return new BigDecimal(0);}
    public BigDecimal getPartsTotal() {return new BigDecimal(0);}
    public String getPriceText() {
        throw new UnsupportedOperationException("this method must be implemented in the subclass");
    }

}
