/*
 * A file handler that belongs to one Vehicle. The constructor's slot number picks its role: 1 is
 * the main image, 2 is the empty add-file slot, and any other value is a plain file. The main
 * image gets special handling. Its description comes from a resource and cannot be edited, its
 * local name is fixed, it is never really deleted, and a finished delete upload restores it
 * instead of removing it.
 */
package com.velnelor.winworksshared.vehicle;

import com.velnelor.winworksshared.R;
import com.velnelor.winworksshared.custom_shared.Constants;
import com.velnelor.winworksshared.files.FileHandler;
import com.velnelor.winworksshared.files.IFileListController;

public class VehicleFileHandler extends FileHandler {

    /**
     * This field is transient, so after deserialization it is empty until setFileList runs again;
     * Vehicle.updateFileVehicleRefs does this.
     */
    private transient Vehicle _vehicle;
    /**
     * Copy of the owner's id taken at binding time, refreshed on every setFileList call.
     */
    private String vehicleId = "";
    public boolean isMainVehicleImage = false;

    public VehicleFileHandler(Vehicle vehicle, String fileExtension, int fileSlot) {
        setFileList(vehicle);
        this.ext = fileExtension;

        // Every new handler starts empty, so it does not appear in the vehicle's scrollable files
        // until content is added.
        isEmpty = true;
        switch (fileSlot) {
            case 1:
                isMainVehicleImage = true;
                break;
            case 2:
                isAddFile = true;
                break;
        }
    }
    @Override
    protected IFileListController getFileList() {
        return _vehicle;
    }
    @Override
    public void setFileList(IFileListController fileList) {
        // The list must be a Vehicle, or this cast throws ClassCastException.
        _vehicle = (Vehicle) fileList;
        vehicleId = _vehicle.getVehicleId();
    }

    @Override
    public boolean isFileDescriptionEditable() {
        return ! isMainVehicleImage && super.isFileDescriptionEditable();
    }

    @Override
    protected String renewLocalFilename() {
        // The name is built from the sanitized vehicle id. The main image becomes
        // "<id>_main.<ext>", and any other file becomes "<id>_<fileId>.<ext>".
        String filename = _vehicle.getSanitizedVehicleId();
        if (isMainVehicleImage) {
            filename = filename + "_main";
        } else {
            filename = filename + "_" + getFileId().toString();
        }
        filename = filename + "." + ext;
        // The result is stored in localFilename as well as returned.
        localFilename = filename;
        return filename;
    }
    @Override
    public boolean canBeRealDeleted() {
        return ! isMainVehicleImage && super.canBeRealDeleted();
    }
    @Override
    public String getFileDescription() {
        if (isMainVehicleImage) {
            return getContext().getResources().getString(R.string.veh_files_main_image);
        } else {
            return super.getFileDescription();
        }
    }
    @Override
    protected void finishedUpload(Constants.CommType type) {
        // When a delete upload finishes for the main image, wasDeleted is reset so its slot
        // remains. A delete on any other file skips the superclass handling; every other upload
        // type goes to super.
        if (type == Constants.CommType.Delete) {
            if (isMainVehicleImage) {
                wasDeleted = false;
            }
        } else {
            super.finishedUpload(type);
        }
    }
}
