/*
 * Manages the image file or icon of one inspection item; isIcon tells the two apart. Local file
 * names are built from the controller id, inspectNum and the 1-based item number. wasOnServer
 * decides whether a file counts as added or deleted. Each of two backup slots, local and global,
 * keeps a shallow copy of the state plus on-disk copies of the file and thumbnail. abandonChanges
 * moves those copies back into place and commitChanges deletes them. Changes are sent as a local
 * broadcast that carries the controller id and the 0-based item index. The owning Inspection is
 * set through setFileList and is not serialized.
 */
package com.velnelor.winworksshared.inspections;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velnelor.winworksshared.custom_shared.Constants;
import com.velnelor.winworksshared.files.FileHandler;
import com.velnelor.winworksshared.files.IFileListController;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class InspectionFileHandler extends FileHandler {

    //the itemNumber is the index + 1 of the item within the items array.
    private Integer itemNumber;
    private boolean isIcon;
    //db inspectNum
    private Integer inspectNum;
    /**
     * Set by initWasOnServer and after a successful upload. It drives getWasAdded and the
     * wasDeleted value that delete produces.
     */
    private boolean wasOnServer;
    private String wONumber;
    private boolean isOnTemplate;
    private boolean isVelnelorSysFile;

    /*****************************/
    /* Override below this point */
    /*****************************/

    //establishes the wasOnServer property; the Inspection calls this for both the icon and the item file.
    public void initWasOnServer() {
        wasOnServer = !isEmpty;
    }

    public void delete() {
        isEmpty = true;
        wasReplaced = false;
        // wasDeleted ends up true only when the file had not been on the server.
        wasDeleted = !wasOnServer;
        hasError = false;
        errorDescription = "";

        // Removes the local file and its thumbnail. Missing files are simply left alone.
        getFile().delete();
        getThumbnail().delete();
    }

    @Override
    public boolean canBeRealDeleted() {
        return false;
    }

    @Override
    public Integer getFileId() {
        // The file id is the item number, which starts at 1.
        return itemNumber;
    }

    @Override
    protected String renewLocalFilename() {
        String prefix = isIcon ? kIconPrefix : kFilePrefix;

        //set the filename
        localFilename = prefix + getFileList().getControllerId() + "_" + _inspection.inspectNum + "_" + getFileId().toString();
        localFilename += "." + ext;
        return localFilename;
    }

    public void refreshFileLocation() {
        //moves the file to the location matching the current filename.
        //if the user moved stuff around, we won't find it...but there isn't much we can do about that.
        if (!isEmpty) {
            File file = getFile();
            if (file.exists()) {
                String oldLocalFilename = localFilename;
                //set the local filename, then figure out where we should put it
                renewLocalFilename();
                File newFile = getFile();
                //if the file already exists, we can't copy over it, and the old name is kept
                try {
                    // Commons IO moveFile throws if the target already exists. In that case the
                    // old name is restored so the field still points at the file.
                    FileUtils.moveFile(file, newFile);
                } catch (IOException e) {
                    e.printStackTrace();
                    localFilename = oldLocalFilename;
                }
            }
        }


    }

    @Override
    protected void prepareForServer() {
        //set the wONumber or template name accordingly
        if (_inspection.isTemplate) {
            // Templates send stdInspectionNumber in the work-order field and leave inspectNum as
            // it was.
            wONumber = _inspection.stdInspectionNumber;
            isOnTemplate = true;
        } else {
            wONumber = _inspection.getWorkOrderNumber();
            isOnTemplate = false;
            inspectNum = _inspection.inspectNum;
        }
    }

    @Override
    protected boolean shouldCreateThumbnail() {
        // Only item files get thumbnails; icons never do.
        return !isIcon;
    }

    @Override
    public boolean getWasAdded() {
        //returns true if the file handler is loaded, but the file was not already on the server.
        return !isEmpty && !wasOnServer;
    }

    //Should be called after a successful upload
    protected void finishedUpload(Constants.CommType commType) {
        super.finishedUpload(commType);
        // Once uploaded, the file no longer counts as added.
        wasOnServer = true;
    }

    /*****************************/
    /* Change functionality      */
    /*****************************/

    private transient ShallowCopyInspectionFileHandler _localShallowBackup;
    private transient ShallowCopyInspectionFileHandler _globalShallowBackup;

    private static final String kLocalBackupPostfix = "_lbak.jpg";
    private static final String kGlobalBackupPostfix = "_gbak.jpg";
    private static final String kFilePrefix = "f_";
    private static final String kIconPrefix = "i_";

    public void prepareForChanges(boolean local) {
        String postfix = local ? kLocalBackupPostfix : kGlobalBackupPostfix;
        ShallowCopyInspectionFileHandler sc = local ? _localShallowBackup : _globalShallowBackup;
        // An existing slot first drops its old backup files and is then refilled. Otherwise the
        // slot is created on first use.
        if (sc != null) {
            sc.drop();
            sc.createShallowCopy(this, postfix);
        } else {
            if (local) {
                sc = _localShallowBackup = new ShallowCopyInspectionFileHandler();
            } else {
                sc = _globalShallowBackup = new ShallowCopyInspectionFileHandler();
            }
            sc.createShallowCopy(this, postfix);
        }
    }

    public void abandonChanges(boolean local) {
        ShallowCopyInspectionFileHandler sc = local ? _localShallowBackup : _globalShallowBackup;
        if (sc != null) {
            // State is restored first, then the backup files are moved back over the current ones.
            shallowCopyFrom(sc.inspectionFileHandler);
            sc.abandonChanges();
        }
    }

    public void commitChanges(boolean local) {
        ShallowCopyInspectionFileHandler sc = local ? _localShallowBackup : _globalShallowBackup;
        if (sc != null) {
            sc.drop();
        }
    }

    public void dropBackup() {
        // Commits both slots, deleting any local and global backup copies.
        commitChanges(true);
        commitChanges(false);
    }

    @Override
    public boolean getWasChanged() {
        // A newly added or replaced file counts as changed; a deletion alone does not.
        return getWasAdded() || wasReplaced;
    }

    public boolean getWasOnServer() {
        return wasOnServer;
    }

    @Override
    public void markDeleted() {
        super.markDeleted();
        broadCastDidChange(getContext());
    }

    @Override
    protected void broadCastDidChange(Context context) {
        Intent intent = new Intent("NotificationFileHandlerChanged");
        intent.putExtra("FileListControllerId", _inspection.getControllerId());
        // itemNumber is 1-based while receivers get a 0-based index, so item 1 is sent as 0.
        intent.putExtra("InspectionItemIndex", itemNumber.intValue() - 1);
        intent.putExtra("IsIcon", isIcon);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void shallowCopyFrom(InspectionFileHandler from) {
        if (from == null) return;

        this.isEmpty = from.getIsEmpty();
        this.wasDeleted = from.wasDeleted;
        this.wasReplaced = from.wasReplaced;
        this.hasError = from.hasError;
        this.errorDescription = from.errorDescription;
        this.itemNumber = from.itemNumber;
        // The file id and inspectNum are reset to 0 instead of copied. isIcon, wONumber and
        // isOnTemplate are not copied.
        this.setFileId(0);
        this.isLoaded = from.isLoaded;
        this.isThumbnailLoaded = from.isThumbnailLoaded;
        this.wasOnServer = from.wasOnServer;
        this.inspectNum = 0;
    }

    /**
     * This is an inner class, so getFile and getThumbnail inside it refer to the owning handler,
     * not to the copy, which has no file list.
     */
    private class ShallowCopyInspectionFileHandler {
        public InspectionFileHandler inspectionFileHandler;
        private String backupFullFilename, thumbnailBackupFullFilename;

        public void createShallowCopy(InspectionFileHandler handler, String backupPostfix) {
            inspectionFileHandler = new InspectionFileHandler();
            inspectionFileHandler.shallowCopyFrom(handler);
            if (inspectionFileHandler.getIsEmpty()) {
                // An empty file has nothing to back up, so both paths are null.
                backupFullFilename = thumbnailBackupFullFilename = null;
            } else {
                if (inspectionFileHandler.isLoaded) {
                    // Only the loaded file and thumbnail are copied. A failed copy leaves a null
                    // path, which the restore then skips.
                    backupFullFilename = makeBackup(getFile(), backupPostfix);
                }
                if (inspectionFileHandler.isThumbnailLoaded) {
                    thumbnailBackupFullFilename = makeBackup(getThumbnail(), backupPostfix);
                }
            }
        }

        public void abandonChanges() {
            if (this.inspectionFileHandler == null) return;

            if (!inspectionFileHandler.getIsEmpty()) {
                if (inspectionFileHandler.isLoaded) {
                    restoreFileFromBackup(getFile(), backupFullFilename);
                    backupFullFilename = null;
                }
                if (inspectionFileHandler.isThumbnailLoaded) {
                    restoreFileFromBackup(getThumbnail(), thumbnailBackupFullFilename);
                    thumbnailBackupFullFilename = null;
                }
            }
            // Clearing the copy makes a repeated abandon or drop a no-op.
            this.inspectionFileHandler = null;
        }

        public void drop() {
            if (this.inspectionFileHandler == null) return;

            if (!inspectionFileHandler.getIsEmpty()) {
                //remove the backup file
                if (inspectionFileHandler.isLoaded) {
                    removeBackupFile(backupFullFilename);
                    backupFullFilename = null;
                }
                if (inspectionFileHandler.isThumbnailLoaded) {
                    removeBackupFile(thumbnailBackupFullFilename);
                    thumbnailBackupFullFilename = null;
                }
            }
            this.inspectionFileHandler = null;
        }

        private String makeBackup(File file, String backupPostfix) {
            // The backup path is the file path plus the postfix, for example
            // "f_W123_3_2.jpg_lbak.jpg".
            File backupFile = new File(file + backupPostfix);
            try {
                //backupFile should not exist..
                if (backupFile.exists()) {
                    backupFile.delete();
                }
                FileUtils.copyFile(file, backupFile);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            return backupFile.getAbsolutePath();
        }

        private void restoreFileFromBackup(File file, String backupFilename) {
            if (backupFilename == null) return;

            File backupFile = new File(backupFilename);

            try {
                //move the backup file over the current one
                if (file.exists()) {
                    // The current file is removed first because moveFile refuses to overwrite an
                    // existing target.
                    file.delete();
                }
                FileUtils.moveFile(backupFile, file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        private void removeBackupFile(String backupFullFilename) {
            if (backupFullFilename != null) {
                File file = new File(backupFullFilename);
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }


    private transient Inspection _inspection;

    //For internal use (file info stored in inspection)
    @Override
    public void setFileList(IFileListController file_list_controller) {
        // The cast throws if the controller is not an Inspection.
        _inspection = (Inspection) file_list_controller;
    }

    @Override
    protected IFileListController getFileList() {
        return _inspection;
    }
}
