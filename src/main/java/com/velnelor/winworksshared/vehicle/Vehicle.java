/*
 * A vehicle record that is filled from server JSON or built locally, carrying descriptive fields,
 * photo file handlers and linked inspections. The files list keeps a fixed shape: index 0 is the
 * main-image slot and the last entry is an empty "add file" slot. reconfigureFilesAfterRestore
 * rebuilds that shape and binds each handler back to this vehicle. It runs after deserialization,
 * in setFiles and through reconfigureAfterRestore. Uploading goes through uploadFileChanges, which
 * broadcasts a start notice, uploads the changed handlers and drops the deleted ones. The
 * inspections form a list with a tracked current index, and that index moves when inspections are
 * inserted at the front.
 */
package com.velnelor.winworksshared.vehicle;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velnelor.winworksshared.R;
import com.velnelor.winworksshared.custom_shared.Utils;
import com.velnelor.winworksshared.customer.Customer;
import com.velnelor.winworksshared.files.FileHandler;
import com.velnelor.winworksshared.files.IFileListController;
import com.velnelor.winworksshared.inspections.Inspection;
import com.velnelor.winworksshared.main.ContextHolder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Vehicle implements IFileListController {

    /**
     * A value of -1 means no current inspection, so getCurrentInspection returns null.
     */
    private        int                             _currentInspectionIndex = -1;
    /**
     * Cached result of getSanitizedVehicleId. It is transient, so it is rebuilt after restore, and
     * setVehicleId resets it.
     */
    private transient String                          _sanitizedVehicleId        = null;
    public         ArrayList<VehicleFileHandler>   files;
    private ArrayList<Inspection>       linkedInspections;
    private        String vehicleId;
    public Date lastInDate;
    public Customer customer;
    public Integer  odometer;
    public String   prodDate;
    public String fleet;
    public String   vin;
    public String   year;
    public String   make;
    public String   model;
    public String   cyl;
    public String   engDisp;
    public String   licPlate;
    public String   state;
    private static String vehicleFolder;

    private transient boolean _isUploading;

    /**
     * The two arrays pair by index, and each illegal character is replaced by the character at the
     * same position. They must stay the same length because the loop indexes both with one
     * counter.
     */
    private static final char[] illegalFilenameChars =  { '/', '\\', ':', '*', '?', '<', '>', '|', '"' };
    private static final char[] replacementFilenameChars = { 'î', 'ì', 'ô', 'ö', 'ò', 'û', 'ù', 'ÿ', '£' };

    public Vehicle() {
        files = new ArrayList<>(2);
    }
    public Vehicle(String vin, String licPlate, String state, Customer customer) {
        // The id "0000000" marks a vehicle not yet saved on the server, and isNew tests for it.
        this.vehicleId = "0000000";
        this.vin = vin;
        this.licPlate = licPlate;
        this.state = state;
        this.customer = customer;
        this.model = "";
        this.make = "";
        this.year = "";
        this.odometer = 0;
        files = new ArrayList<>(1);
    }

    // Overrides
    @Override
    public boolean equals(Object o) {
        // Equality depends only on vehicleId, so two records with the same id are equal even if
        // every other field differs.
        if (! (o instanceof Vehicle)) {
            return false;
        }
        Vehicle other = (Vehicle) o;
        return other.vehicleId.equals(this.vehicleId);
    }
    @Override
    public int hashCode() {
        // This matches equals by hashing the id alone; a null id hashes to 119.
        return 17 * 7 + ((vehicleId != null) ? vehicleId.hashCode() : 0);
    }

    // Methods
    public boolean isNew() {
        return getVehicleId().equalsIgnoreCase("0000000");
    }
    public void setYMM(String year, String make, String model) {
        // Year keeps its last two digits, so "2015" becomes "15". Make is cut to 12 characters and
        // model to 16.
        this.year = year.substring(2);
        this.make  = (make.length() > 12) ? make.substring(0, 12) :make;
        this.model = (model.length() > 16) ? model.substring(0, 16) :model;
    }
    public String getDescription() {
        String desc = year + " " + make + " " + model;
        // The two spaces make the minimum length 2. For example, year "15" with empty make and
        // model gives "15  ", which has length 4 and becomes "New vehicle".
        if (desc.length() <= 4) {
            desc = "New vehicle";
        }
        return desc;
    }
    public String getLastInDateText() {
        if (lastInDate != null) {
            return DateFormat.format("MM/dd/yyyy", lastInDate).toString();
        }
        return "";
    }
    public boolean isFullyConfigured() {
        // Only new vehicles are checked; vehicles that came from the server always count as
        // configured. A new one needs a year, a make, a licence plate and a fully configured
        // customer, but no model.
        if (isNew()) {
            boolean yesItIs = true;
            yesItIs = yesItIs && (year.length() > 0) && (make.length() > 0) && (licPlate.length() > 0);
            yesItIs = yesItIs && (customer != null) && customer.isFullyConfigured();
            return yesItIs;
        }
        return true;
    }
    public void addNewAddFileIfNeeded() {
        // The add slot (slot 2) is appended only when the list is empty or its last entry is not
        // already one, so repeated calls add at most one.
        if ((this.files.size() == 0) || (! this.files.get(this.files.size() - 1).isAddFile)) {
            this.files.add(new VehicleFileHandler(this, "JPG", 2));
        }
    }
    public void reconfigureAfterRestore() {
        reconfigureFilesAfterRestore();
        reconfigureInspectionsAfterRestore();
    }

    // IFileListController
    @Override
    public void reconfigureFilesAfterRestore() {
        // A missing list is replaced before any step iterates it.
        if (files == null) {
            files = new ArrayList<>();
        }
        // Handlers are rebound first, so that the placeholders created next join a list whose
        // handlers all point at this vehicle.
        updateFileVehicleRefs();
        restoreNeededEmptyFiles();
    }
    public List<FileHandler> getVisibleFiles() {
        List<FileHandler> vFiles = new ArrayList<>();
        for (VehicleFileHandler f : files) {
            // Deleted handlers are hidden, except the main image, whose slot always stays visible.
            if (! f.wasDeleted || f.isMainVehicleImage) {
                vFiles.add(f);
            }
        }
        return vFiles;
    }

    /**
     * The id is computed lazily, once per id value. For example, "AB/12" becomes "ABî12", so that
     * it can be used in a file name.
     */
    public String getSanitizedVehicleId() {
        if (_sanitizedVehicleId == null) {
            _sanitizedVehicleId = vehicleId;
            for (int i = 0; i < illegalFilenameChars.length; ++i) {
                _sanitizedVehicleId = _sanitizedVehicleId.replace(illegalFilenameChars[i], replacementFilenameChars[i]);
            }
        }
        return _sanitizedVehicleId;
    }

    // Private Methods
    private void updateFileVehicleRefs() {
        for (FileHandler fh : files) {
            fh.setFileList(this);
        }
    }
    private void restoreNeededEmptyFiles() {
        // If the first entry is not the main image, an empty main-image slot (slot 1) is inserted
        // at index 0. After that, the add slot is ensured at the end.
        if (files.size() == 0 || ! files.get(0).isMainVehicleImage) {
            VehicleFileHandler fh = new VehicleFileHandler(this, "JPG", 1);
            files.add(0,fh);
        }
        addNewAddFileIfNeeded();
    }


    public void setFiles(ArrayList<VehicleFileHandler> newFiles) {
        // The handlers are copied into a new list, so later changes to the caller's list do not
        // affect this vehicle; the handlers themselves are shared.
        files = new ArrayList<>(newFiles.size());
        for (VehicleFileHandler f : newFiles) {
            files.add(f);
        }
        reconfigureFilesAfterRestore();
    }

    /**
     * Scrollable files are the non-empty, non-deleted ones. Empty placeholders are never included.
     * Paging, counts and scrollable indexes all use this list.
     */
    private ArrayList<FileHandler> getScrollableFiles() {
        ArrayList<FileHandler> images = new ArrayList<>(files.size());
        for (FileHandler fh : files) {
            if ((! fh.getIsEmpty()) && (! fh.wasDeleted)) {
                images.add(fh);
            }
        }
        return images;
    }

    /**
     * The folder path is static, so all vehicles share it, and it is looked up only once.
     */
    private static String getVehicleFolder() {
        if (vehicleFolder == null) {
            vehicleFolder = Utils.getFilesFolder("vehicle");
        }
        return vehicleFolder;
    }
    private void reconfigureInspectionsAfterRestore() {
        if (linkedInspections != null) {
            for (Inspection i : linkedInspections) {
                i.reconfigureFilesAfterRestore();
            }
        }
    }

    /**************************************************************
    * Related inspections
     **************************************************************/
    public Inspection getInspectionAtIndex(int index) {
        // Out-of-range indexes, including the -1 "no current" marker, return null instead of
        // throwing.
        if (index >= 0 && linkedInspections != null && index < linkedInspections.size()) {
            return linkedInspections.get(index);
        }
        return null;
    }

    public boolean hasInspectionWithId(String id) {
        if (linkedInspections == null) {
            return false;
        }
        for (Inspection insp : linkedInspections) {
            if (insp.getControllerId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    /*
    If an inspection exists at the index, replace it with the new one, keeping its work order number.
    Otherwise insert the new inspection at the front.
     */
    public int setInspection(Inspection inspection, int atIndex) {
        if (linkedInspections == null) {
            linkedInspections = new ArrayList<>(1);
        }
        // Replace branch: the old inspection's files are cleared, and the new one takes over its
        // work order number. The same index is returned.
        if (atIndex >= 0 && atIndex < linkedInspections.size()) {
            Inspection oldInspection = linkedInspections.get(atIndex);
            oldInspection.clearFiles();
            inspection.setWorkOrderNumber(oldInspection.getWorkOrderNumber());
            linkedInspections.set(atIndex, inspection);
            return atIndex;
        } else {
            // Insert branch: the new inspection goes to index 0 and gets this vehicle's id as its
            // work order number, and 0 is returned.
            linkedInspections.add(0, inspection);
            // Existing entries shift up by one, and the current index moves with them.
            if (_currentInspectionIndex >= 0) {
                _currentInspectionIndex++;
            }
            inspection.setWorkOrderNumber(getVehicleId());
        }
        return 0;
    }
    public void removeInspection(int index) {
        // The removed inspection's files are cleared first. _currentInspectionIndex is left
        // unchanged.
        if (linkedInspections != null && index < linkedInspections.size()) {
            linkedInspections.get(index).clearFiles();
            linkedInspections.remove(index);
        }
    }
    public List<Inspection> getInspections() {
        // The live list is returned, created lazily, so a caller that adds to it changes this
        // vehicle's inspections.
        if (linkedInspections == null) {
            linkedInspections = new ArrayList<>();
        }
        return linkedInspections;
    }
    public Inspection getCurrentInspection() {
        return getInspectionAtIndex(_currentInspectionIndex);
    }
    public int getCurrentInspectionIndex() { return _currentInspectionIndex; }
    public void setCurrentInspectionIndex(int index) { _currentInspectionIndex = index; }

    public void dropInspections() {
        if (linkedInspections != null) {
            // Every inspection's files are cleared before the list is emptied; the list object
            // itself is kept.
            for (Inspection inspection : linkedInspections) {
                inspection.clearFiles();
            }
            linkedInspections.clear();
        }
    }
    public void overwriteInspections(List<Inspection> newInspections) {
        dropInspections();
        // A copy of the caller's list is stored, so later changes to that list do not reach this
        // vehicle.
        linkedInspections = new ArrayList<>(newInspections);
    }

    /**************************************************************
     * IFileListController
     **************************************************************/
    public String getVehicleId() { return vehicleId; }
    public void setVehicleId(String vehicleId) {
        // The cached sanitized id is reset before the change. The handlers are then rebound, so
        // each one stores the new id.
        _sanitizedVehicleId = null;
        this.vehicleId = vehicleId;
        updateFileVehicleRefs();
    }
    @Override
    public boolean hasFileChanges() {
        for (FileHandler fh : files) {
            if (fh.getWasChanged()) {
                return true;
            }
        }
        return false;
    }
    @Override
    public boolean getIsUploading() {
        return _isUploading;
    }
    @Override
    public void setIsUploading(boolean isUploading) {
        _isUploading = isUploading;
    }
    @Override
    public boolean uploadFileChanges(StringBuilder errorStringOut) {
        // Setting the flag makes clearFiles do nothing while this method iterates files. Each
        // changed handler is uploaded in turn, and a failure does not stop the rest.
        boolean allGood = true;
        _isUploading = true;
        String errorString = null;

        Intent startIntent = new Intent("NotificationUploaderStarting");
        startIntent.putExtra("FileListControllerId", vehicleId);
        // The start notice is broadcast locally with this vehicle's id, so listeners can tell
        // which controller is uploading.
        LocalBroadcastManager.getInstance(ContextHolder.getVelnelorContext().getContext()).sendBroadcast(startIntent);

        // Actual changes to files here
        ArrayList<FileHandler> toDelete = new ArrayList<>();
        for (FileHandler fh : files) {
            if (fh.getWasChanged()) {
                fh.upload();
                if (fh.hasError) {
                    allGood = false;
                    errorString = fh.errorDescription;
                } else {
                    // Only handlers whose upload succeeded are removed, and only if they were
                    // deleted and their class allows real deletion; main images never qualify.
                    if (fh.wasDeleted && fh.canBeRealDeleted()) {
                        toDelete.add(fh);
                    }
                }
            }
        }
        // Removal happens after the loop, because removing during the for-each would throw
        // ConcurrentModificationException.
        files.removeAll(toDelete);

        // When several handlers fail, only the last failure's description is appended.
        if (errorString != null) {
            errorStringOut.append(errorString);
        }
        _isUploading = false;
        return allGood;
    }
    @Override
    public String getNameForStatusUpdate(Context context) {
        return context.getString(R.string.veh_id_prefix) + this.getVehicleId();
    }
    @Override
    public String getControllerId() {
        return getVehicleId();
    }

    @Override
    public int getScrollableCount() {
        return getScrollableFiles().size();
    }
    @Override
    public void clearFiles() {
        // While an upload is in progress, clearing is skipped entirely, so the list being uploaded
        // is not emptied.
        if (getIsUploading()) {
            return;
        }

        for (FileHandler fh : files) {
            fh.clear();
        }
        files.clear();
    }
    @Override
    public void removeFileHandler(FileHandler targetFileHandler) {
        if (files != null) {
            files.remove(targetFileHandler);
        }
    }
    @Override
    public int getIndexOfFileHandler(FileHandler targetFileHandler) {
        // A handler that is not found gives 0, the same result as the first slot.
        for (int x = 0; x < files.size(); x++) {
            if (targetFileHandler.equals(files.get(x))) {
                return x;
            }
        }
        return 0;
    }
    @Override
    public int getScrollableIndexOfFileHandler(FileHandler targetFileHandler) {
        List<FileHandler> scrollableFh = getScrollableFiles();
        for (int x = 0; x < scrollableFh.size(); x++) {
            if (targetFileHandler.equals(scrollableFh.get(x))) {
                return x;
            }
        }
        return 0;
    }
    @Override
    public String getFileDirectoryPath() {
        return getVehicleFolder();
    }

    @Override
    public FileHandler getNextScrollableFileFrom(FileHandler from, int direction) {
        // Moving wraps around. With three scrollable files, moving +1 from the third gives the
        // first, and moving -1 from the first gives the third. A file that is not scrollable is
        // returned unchanged.
        FileHandler toReturn = from;
        ArrayList<FileHandler> tmp = getScrollableFiles();
        if (tmp.size() > 0 && tmp.contains(from)) {
            int idx = tmp.indexOf(from);
            idx += direction;
            if (idx > (tmp.size() - 1)) {
                toReturn = tmp.get(0);
            } else if (idx < 0) {
                toReturn = tmp.get(tmp.size() - 1);
            } else {
                toReturn = tmp.get(idx);
            }
        }
        return toReturn;
    }
    @Override
    public FileHandler getFileAt(int index, boolean isScrollableIndex) {
        if (files != null) {
            // The flag decides whether index counts into the scrollable subset or into the full
            // list. An index past the end returns null.
            if (isScrollableIndex) {
                ArrayList<FileHandler> scrollableFiles = getScrollableFiles();
                if (scrollableFiles.size() > index) {
                    return scrollableFiles.get(index);
                }
            } else if (files.size() > index) {
                return files.get(index);
            }
        }
        return null;
    }
}
