/*
 * Represents an estimate or work order, holding jobs and a newest-first list of linked
 * inspections. Status 0 means estimate and any other status means work order, and
 * setStatusAndHistoryType mirrors this into the inherited history type. Labor, parts, sublet and
 * overall totals are summed over the jobs and returned as two-decimal strings. The work order
 * number "-1" marks one not yet saved, and setWorkOrderNumber pushes a number change down to every
 * linked inspection. _currentInspectionIndex selects one inspection and is shifted when a new one
 * is prepended, so it keeps naming the same object.
 */
package com.velnelor.winworksshared.work_order;

import android.content.Context;

import com.velnelor.winworksshared.R;
import com.velnelor.winworksshared.history.HistoryItem;
import com.velnelor.winworksshared.inspections.Inspection;
import com.velnelor.winworksshared.job.Job;
import com.velnelor.winworksshared.job.Sublet;
import com.velnelor.winworksshared.main.ContextHolder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class WorkOrder extends HistoryItem {

    public int mobileInt;
    public String repairInstructions;

    public List<Job> jobs;

    public BigDecimal total;

    public boolean wasProcessedByServer; //does server know work order exists (after upload)

    public int status;
    public String lockedBy;
    public int lockedStatus;

    private String wONumber;

    /**
     * Stays null until the first inspection is set or getInspections is called, so each method
     * here checks for null first.
     */
    private ArrayList<Inspection> linkedInspections; //newest first

    /**
     * -1 means no current inspection; getInspectionAtIndex then returns null.
     */
    private int _currentInspectionIndex = -1;



    public WorkOrder() {

    }

    /**
     * Status 1 makes this a work order ("WO") with no jobs and a zero total.
     */
    public WorkOrder(String wONumber, int mobileInt) {
        this.setWorkOrderNumber(wONumber);
        this.mobileInt = mobileInt;
        this.wasProcessedByServer = false;
        setStatusAndHistoryType(1);
        jobs = new ArrayList<>();
        total = BigDecimal.ZERO;
    }

    public static String getCurrencyFormattedNumber(BigDecimal big) {
        // Rounds half up to two places, for example 12.345 gives "12.35" and 2.5 gives "2.50".
        return big.setScale(2, RoundingMode.HALF_UP).toString();
    }

    public void setStatusAndHistoryType(int status) { //status 0 is an estimate, anything else a work order
        this.status = status;
        historyItemType = (this.status == 0) ? "EST" : "WO";
    }

    @Override
    public String getName(){
        Context context = ContextHolder.getVelnelorContext().getContext();
        // An unsaved number of "-1" shows a "new estimate" or "new work order" label instead of
        // the number.
        if(wONumber.equalsIgnoreCase("-1")) {
            return context.getString(status == 0 ? R.string.wo_est_new_est : R.string.wo_est_new_wo);
        } else {
            return (status == 0) ? context.getString(R.string.wo_est_est) : context.getString(R.string.wo_est_wo_prefix) + wONumber;
        }
    }

    @Override
    public String getDetail(){
        // The first job's name serves as the summary line, with the repair instructions as the
        // fallback when there are no jobs.
        if (jobs != null && jobs.size() > 0) {
            return jobs.get(0).name;
        } else {
            return repairInstructions;
        }
    }

    public String getLaborTotal(){
        BigDecimal laborTotal = BigDecimal.ZERO;
        if(jobs != null){
            for(Job job : jobs){
                laborTotal = laborTotal.add(job.getLaborTotal());
            }
        }
        return getCurrencyFormattedNumber(laborTotal);
    }

    public String getPartsTotal(){
        BigDecimal partsTotal = BigDecimal.ZERO;
        if(jobs != null){
            for(Job job : jobs){
                partsTotal = partsTotal.add(job.getPartsTotal());
            }
        }
        return getCurrencyFormattedNumber(partsTotal);
    }

    public String getSubletTotal(){
        BigDecimal subletTotal = BigDecimal.ZERO;
        if(jobs != null){
            for(Job job : jobs){
                // Only Sublet jobs count here, and their price field is used rather than a labor
                // or parts total.
                if(job instanceof Sublet)
                    subletTotal = subletTotal.add(((Sublet)job).price);
            }
        }
        return getCurrencyFormattedNumber(subletTotal);
    }

    public String getSubtotal(){
        BigDecimal subtotal = BigDecimal.ZERO;
        if(jobs != null){
            for(Job job : jobs){
                subtotal = subtotal.add(job.getTotal());
            }
        }
        return getCurrencyFormattedNumber(subtotal);
    }

    /**
     * Returns one more than the highest numeric job id, for example ids "1", "4", "2" give "5",
     * and an empty list gives "1". Each jobId must parse as an integer, and jobs must be non-null.
     */
    public String getNewJobId(){
        Integer maxJobId = 0;
        for(Job job : jobs){
            Integer curJobId = Integer.parseInt(job.jobId);
            if(curJobId > maxJobId)
                maxJobId = curJobId;
        }
        return Integer.valueOf(maxJobId + 1).toString();
    }

    public String getWONumber() {
        return wONumber;
    }

    public void setWorkOrderNumber(String workOrderNumber) {
        // Each linked inspection is renumbered before the field itself changes.
        if (linkedInspections != null) {
            for (Inspection i : linkedInspections) {
                i.setWorkOrderNumber(workOrderNumber);
            }
        }
        this.wONumber = workOrderNumber;
    }

    public void prepInspectionsForUpload() {
        if (linkedInspections != null) {
            for (Inspection i : linkedInspections) {
                i.prepForUpload();
            }
        }
    }

    public void reconfigureAfterRestore() {
        reconfigureInspectionsAfterRestore();
    }

    private void reconfigureInspectionsAfterRestore() {
        if (linkedInspections != null) {
            for (Inspection i : linkedInspections) {
                i.reconfigureFilesAfterRestore();
            }
        }
    }


    public Inspection getInspectionAtIndex(int index) {
        // Negative indexes, such as the unset current index, and indexes past the end give null
        // rather than throwing.
        if (index >= 0 && linkedInspections != null && index < linkedInspections.size()) {
            return linkedInspections.get(index);
        } else {
            return null;
        }
    }

    public boolean hasInspectionWithId(String controllerId) {
        if (linkedInspections == null) {
            return false;
        }
        for (Inspection i : linkedInspections) {
            if (i.getControllerId().equals(controllerId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns where the inspection now sits: the same index when it replaces an existing entry,
     * otherwise 0 because new ones are prepended.
     */
    public int setInspection(Inspection inspection, int index) {
        if (linkedInspections == null) { //first inspection under this workorder
            linkedInspections = new ArrayList<>(1);
        }


        if (index >= 0 && index < linkedInspections.size()) {
            Inspection existingAtSameIndex = linkedInspections.get(index);
            // The replaced inspection's files are cleared, and the newcomer takes the old entry's
            // work order number rather than this work order's.
            existingAtSameIndex.clearFiles();
            inspection.setWorkOrderNumber(existingAtSameIndex.getWorkOrderNumber());
            linkedInspections.set(index, inspection);
            return index;
        } else {
            linkedInspections.add(0, inspection);
            // Prepending moves every entry right by one, so a current index of 0 becomes 1 and
            // still points at the same inspection, while -1 stays unset.
            if (_currentInspectionIndex >= 0) {
                _currentInspectionIndex++;
            }
            inspection.setWorkOrderNumber(wONumber);
            // Unsaved work orders number inspections by list size, so the third one added gets
            // inspectNum 3.
            if (wONumber.equalsIgnoreCase("-1")) { //new WO that wasn't saved yet
                //set inspection num manually
                inspection.inspectNum = linkedInspections.size();
            }

            return 0;
        }
    }

    public void removeInspection(int index) {
        // Indexes at or beyond the size are ignored, and the removed inspection's files are
        // cleared first.
        if (linkedInspections != null && index < linkedInspections.size()) {
            Inspection i = linkedInspections.get(index);
            i.clearFiles();
            linkedInspections.remove(index);
        }
    }

    public List<Inspection> getInspections() {
        // Creates the list lazily so callers always receive a live list they can change directly.
        if (linkedInspections == null) linkedInspections = new ArrayList<>();
        return linkedInspections;
    }

    public Inspection getCurrentInspection() {
        return this.getInspectionAtIndex(_currentInspectionIndex);
    }

    public int getCurrentInspectionIndex() {
        return _currentInspectionIndex;
    }

    public void setCurrentInspectionIndex(int index) {
        _currentInspectionIndex = index;
    }

    /**
     * The list object is kept and only emptied, after each inspection's files are cleared.
     */
    public void dropInspections() {
        if (linkedInspections != null) {
            for (Inspection i : linkedInspections) {
                i.clearFiles();
            }
            linkedInspections.clear();
        }
    }

    public void overwriteInspections(List<Inspection> inspections) {
        dropInspections();
        // Copies into a new ArrayList, so later changes to the caller's list do not reach this
        // one.
        linkedInspections = new ArrayList<>(inspections);
    }

}
