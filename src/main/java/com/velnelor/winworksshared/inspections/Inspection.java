/*
 * Holds one inspection: its list of items plus work-order or template details, and reads or writes
 * lists of inspections as JSON through the server Gson. It also acts as the file list controller
 * for the items' files, so it can check, upload and clear those files. Edits use two independent
 * backup slots, local and global. Each slot keeps a shallow copy of the scalar fields, and each
 * change call is passed on to every item. prepareForChanges has to run before abandonChanges, or
 * there is nothing to restore. upload first commits global changes and preps the items, then hands
 * the inspection to InspectionUploader.
 */
package com.velnelor.winworksshared.inspections;

import android.content.Context;
import android.text.format.DateFormat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velnelor.winworksshared.R;
import com.velnelor.winworksshared.custom_shared.IHttpsCommDelegate;
import com.velnelor.winworksshared.custom_shared.Utils;
import com.velnelor.winworksshared.files.FileHandler;
import com.velnelor.winworksshared.files.IFileListController;
import com.velnelor.winworksshared.gson.VelnelorGsonBuilder;
import com.velnelor.winworksshared.main.ContextHolder;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Inspection implements IFileListController {

    /**
     * All inspections share one folder, cached in a static field.
     */
    public String getFileDirectoryPath() {
        return getInspectionFolder();
    }

    public ArrayList<InspectionItem> items;
    public int inspectNum;
    private String wONumber;
    private static String inspectionFolder;
    public boolean isFirstTimeLoad;
    public String stdInspectionNumber;

    public boolean isTemplate;
    public boolean wasAdded;
    public String name;
    public Date date;

    /**
     * Gson leaves transient fields out by default, so the uploading flag is never written to or
     * read from JSON.
     */
    private transient boolean _isUploading;

    public void upload(IHttpsCommDelegate delegate) {
        // Committing the global slot drops its backups and clears isFirstTimeLoad before the data
        // is sent.
        commitChanges(false);
        prepForUpload();
        InspectionUploader uploader = new InspectionUploader(delegate);
        uploader.uploadInspection(this);
    }

    public static List<Inspection> inspectionsFromJson(String json) {
        Gson gson = VelnelorGsonBuilder.createServerGson();

        Type datatype = new TypeToken<List<Inspection>>() {
        }.getType();
        List<Inspection> res = gson.fromJson(json, datatype);

        //reconfigure the FileHandlers
        for (Inspection i : res) {
            // Each parsed item is given this inspection as its owner before the list is returned.
            i.reconfigureFilesAfterRestore();
        }

        return res;
    }

    public static String inspectionsToJson(List<Inspection> inspections){
        Gson gson = VelnelorGsonBuilder.createServerGson();

        return gson.toJson(inspections);
    }

    private static String getInspectionFolder() {
        // Resolved on first use and reused afterwards for the life of the process.
        if (inspectionFolder == null) {
            inspectionFolder = Utils.getFilesFolder("inspection");
        }
        return inspectionFolder;
    }

    public Inspection() {
    }

    public String getWorkOrderNumber() {
        return wONumber;
    }

    public void setWorkOrderNumber(String workOrderNumber) {
        // If the number is unchanged, the item loop is skipped. Otherwise the new number is pushed
        // into every item.
        boolean shouldChange = !Utils.stringsAreEqual(workOrderNumber, wONumber);
        if (!shouldChange) return;

        wONumber = workOrderNumber;

        for (InspectionItem i : items) {
            i.setWONumber(wONumber);
        }
    }

    public void prepForUpload() {
        //tell each item in "items" to prepForUpload
        for (InspectionItem i : items) {
            i.prepForUpload();
        }
    }

    public String displayDate() {
        // A null date gives an empty string. Otherwise the date is shown as month/day/four-digit
        // year with zero padding.
        return date != null ? DateFormat.format("MM/dd/yyyy", date).toString() : "";
    }

    /*****************************/
    /*    Help with changes      */
    /*****************************/

    public void prepareForChanges(boolean local) {
        // The local and global slots are separate, so a local edit session can run inside a global
        // one without overwriting its backup.
        ShallowCopyInspection sc = local ? _localShallowCopy : _globalShallowCopy;
        sc.createShallowCopy(this);

        //cover the sub-files
        for (InspectionItem item : items) {
            item.prepareForChanges(local);
        }
    }

    public void abandonChanges(boolean local) {
        ShallowCopyInspection sc = local ? _localShallowCopy : _globalShallowCopy;
        // Only the six scalar fields are restored. If the slot holds no copy, because nothing was
        // prepared or it was already committed, shallowCopyFrom returns and the fields are left as
        // they are.
        shallowCopyFrom(sc.inspection);
        sc.inspection = null;

        //cover the sub-files
        for (InspectionItem item : items) {
            item.abandonChanges(local);
        }
    }

    public void commitChanges(boolean local) {
        isFirstTimeLoad = false;
        ShallowCopyInspection sc = local ? _localShallowCopy : _globalShallowCopy;
        // Dropping the copy makes a later abandonChanges on this slot a no-op.
        sc.inspection = null;

        //cover the sub-files
        for (InspectionItem item : items) {
            item.commitChanges(local);
        }
    }

    private void shallowCopyFrom(Inspection oldInspection) {
        // The items list, inspectNum and isFirstTimeLoad are not copied, so a backup never covers
        // them.
        if (oldInspection == null) return;

        this.wONumber = oldInspection.wONumber;
        this.name = oldInspection.name;
        this.date = oldInspection.date;
        this.isTemplate = oldInspection.isTemplate;
        this.wasAdded = oldInspection.wasAdded;
        this.stdInspectionNumber = oldInspection.stdInspectionNumber;
    }

    /**
     * These are transient and final, so each instance owns its two slots and they are never
     * serialized.
     */
    private final transient ShallowCopyInspection _localShallowCopy = new ShallowCopyInspection();
    private final transient ShallowCopyInspection _globalShallowCopy = new ShallowCopyInspection();
    private class ShallowCopyInspection {
        public Inspection inspection;

        ShallowCopyInspection() {
        }

        public void createShallowCopy(Inspection from) {
            // The copy is a fresh Inspection whose items list is null, so it is only used as a
            // holder for the fields.
            inspection = new Inspection();
            inspection.shallowCopyFrom(from);
        }
    }


    /*****************************/
    /*    FileListController     */
    /*****************************/

    @Override
    public boolean hasFileChanges() {
        for (InspectionItem item : items) {
            InspectionFileHandler fh = item.getItemFile();
            // Returns on the first item whose file reports a change.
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
    public boolean uploadFileChanges(StringBuilder errorDescription) {
        boolean hasError = false;
        // The flag stays true during the loop, so clearFiles will not delete files while they are
        // being sent.
        _isUploading = true;
        String errorDescr = null;

        for (InspectionItem item : items) {
            InspectionFileHandler fh = item.getItemFile();

            if (fh.getWasChanged()) {
                //fh should upload on its own and keep track of hasError, as well as the error description.
                fh.upload();

                // Every changed file is still attempted after a failure. Only the last failing
                // file's description is kept.
                if (fh.hasError) {
                    hasError = true;
                    errorDescr = fh.errorDescription;
                }
            }
        }
        if (errorDescr != null) {
            errorDescription.append(errorDescr);
        }
        _isUploading = false;
        // Returns true when every changed file uploaded without error, and also when nothing had
        // changed.
        return !hasError;
    }

    @Override
    public String getNameForStatusUpdate(Context context) {
        return context.getString(R.string.inspections_upload_name_wo, wONumber);
    }

    @Override
    public String getControllerId() {
        // Builds the id by string concatenation: work order "W12" with inspectNum 3 gives "W123".
        // A null work order gives "null3".
        return "" + getWorkOrderNumber() + this.inspectNum;
    }

    @Override
    public void clearFiles() {
        // Files are removed only when this inspection is not queued for upload and is not
        // uploading now.
        if (!ContextHolder.getVelnelorContext().isPendingUpload(this) && !getIsUploading()) {
            for (InspectionItem item : items) {
                item.getIcon().delete();
                item.getItemFile().delete();
                // Commits both backup slots, which also deletes any backup copies on disk.
                item.getItemFile().dropBackup();
            }
        }
    }

    @Override
    public void reconfigureFilesAfterRestore() {
        for (InspectionItem item : items) {
            item.setInspection(this);
        }

    }

    @Override
    public void removeFileHandler(FileHandler handler) {
        // Removing, indexing and navigating individual handlers are not supported here and throw.
        throw new UnsupportedOperationException("this method does not apply to this class. Cannot remove a file handler from an inspection");
    }

    @Override
    public int getIndexOfFileHandler(FileHandler fileHandler) {
        throw new UnsupportedOperationException("this method does not apply to this class.");
    }

    @Override
    public int getScrollableIndexOfFileHandler(FileHandler fileHandler) {
        throw new UnsupportedOperationException("this method does not apply to this class.");
    }

    @Override
    public FileHandler getNextScrollableFileFrom(FileHandler fileHandler, int direction) {
        throw new UnsupportedOperationException("this method does not apply to this class.");
    }

    @Override
    public int getScrollableCount() {
        // A null items list counts as zero.
        return items != null? items.size() : 0;
    }

    @Override
    public FileHandler getFileAt(int index, boolean isDeletable) {
        // An index past the end returns null. isDeletable is not used.
        if (items.size() > index) {
            return items.get(index).getItemFile();
        }
        return null;
    }

    public void initWasOnServer() {
        for (InspectionItem item : items) {
            // Each file counts as already on the server exactly when it currently holds a file.
            item.getIcon().initWasOnServer();
            item.getItemFile().initWasOnServer();
        }
    }
}
