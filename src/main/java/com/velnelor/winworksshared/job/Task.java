/*
 * A labor job with hours at a rate plus a list of parts. Its total is labor plus the sum of each
 * part's price times quantity. Copying rebuilds the parts list with new Part objects, so changing
 * a field on a copied part leaves the source task's part unchanged.
 */
package com.velnelor.winworksshared.job;

import android.content.Context;

import com.velnelor.winworksshared.R;
import com.velnelor.winworksshared.work_order.WorkOrder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class Task extends Job{
    public BigDecimal laborHours;
    public BigDecimal laborRate;
    public String partGroup;
    public List<Part> parts;

    public Task (BigDecimal laborRate){
        this.laborRate = laborRate;
        this.laborHours = BigDecimal.ZERO;
        this.partGroup = "A";
        this.parts = new ArrayList<>();
    }
    /**
     * parts is still null at this point, so the copyParts call inside update allocates the list.
     */
    public Task(Task task){
        this.update(task);
    }
    public void update(Task task){
        super.Update(task);

        this.laborHours = task.laborHours;
        this.laborRate = task.laborRate;
        this.partGroup = task.partGroup;
        this.copyParts(task.parts);
    }
    @Override
    public BigDecimal getTotal(){
        return getLaborTotal().add(getPartsTotal());
    }
    /**
     * For example, 1.5 hours at 80.00 gives 120.000.
     */
    @Override
    public BigDecimal getLaborTotal(){
        return this.laborHours.multiply(laborRate);
    }
    /**
     * An empty list gives 0, and haz-waste charges are not included.
     */
    @Override
    public BigDecimal getPartsTotal(){
        BigDecimal total = new BigDecimal(0);
        for(int i = 0; i < parts.size(); i++){
            total = total.add(parts.get(i).price.multiply(parts.get(i).qty));
        }
        return total;
    }
    public String getPriceText(){
        return WorkOrder.getCurrencyFormattedNumber(getLaborTotal().add(getPartsTotal()));
    }
    public Integer getNumParts(){
        return this.parts.size();
    }
    /**
     * Uses the same format as the sublet header, with task labels in place of sublet labels.
     */
    public String getHeaderText(Context context, String woNumber){
        String jobIDText;
        if(this.jobId != null && this.jobId.length() > 0){
            jobIDText = context.getString(R.string.task_detail_header_id_prefix) + this.jobId;
        }else {
            jobIDText = context.getString(R.string.task_detail_header_new_task);
        }
        return woNumber + " - " + jobIDText;
    }
    /* Private Utility Functions */
    private void copyParts(List<Part> partsToCopy) {

        // Attempt to minimize reallocation.
        int numberOfParts = (partsToCopy == null) ? 0 : partsToCopy.size();
        // Empties the existing list when there is one; otherwise creates it sized for the incoming
        // parts.
        clearOutParts(numberOfParts);

        if (numberOfParts > 0) {

            for (Part part : partsToCopy) {

                // Each part is copied through Part's copy constructor rather than shared.
                this.parts.add(new Part(part));
            }
        }
    }

    private void clearOutParts(int minCapacity) {

        if (this.parts == null) {

            this.parts = new ArrayList<>(minCapacity);
        }
        else if (this.parts.size() > 0){

            this.parts.clear();
        }
    }
}
