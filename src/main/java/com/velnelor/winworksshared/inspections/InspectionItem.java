/*
 * Holds one inspection checklist entry (number, description, comments, status, attached file and
 * icon) and announces each change as a local broadcast tagged with the zero-based item index and
 * the owning inspection's controller id. Edits follow a snapshot pattern: prepareForChanges copies
 * the scalar fields into a local or a global slot, abandonChanges restores from that slot, and
 * commitChanges drops it, with each step also forwarded to the item file handler. setInspection
 * must run before anything broadcasts, because broadcasts read the controller id from the
 * inspection it stores.
 */
package com.velnelor.winworksshared.inspections;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velnelor.winworksshared.main.ContextHolder;

public class InspectionItem {
    /**
     * Snapshot slot used by the prepare, abandon and commit methods; a null inspectionItem means
     * no pending snapshot.
     */
    private class ShallowCopyInspectionItem {

        public InspectionItem inspectionItem;

        /**
         * The copy gets only the scalar fields from shallowCopyFrom, so its file handlers stay
         * null and are never restored from it.
         */
        public void createShallowCopy(InspectionItem itemToCopy) {
            inspectionItem = new InspectionItem();
            inspectionItem.shallowCopyFrom(itemToCopy);
        }
    }

    public Integer itemNumber;
    public String itemDescription;
    private String wONumber;
    private String comments;
    private InspectionItemStatus status;
    private InspectionFileHandler itemFile;
    private InspectionFileHandler icon;
    /**
     * Local and global edits keep separate snapshots, so abandoning one session does not disturb
     * the other's saved state.
     */
    private final transient ShallowCopyInspectionItem _localShallowCopy = new ShallowCopyInspectionItem();
    private final transient ShallowCopyInspectionItem _globalShallowCopy = new ShallowCopyInspectionItem();
    private transient Inspection _inspection;
    private boolean wasFileAdded;
    private boolean wasFileDeleted;
    private boolean wasFileReplaced;

    /**
     * Acts as a toggle: picking the current status again clears it, e.g. Pass while already Pass
     * gives NotSet, while Warn while Pass gives Warn. A notification is sent in every case.
     */
    public void setStatus(InspectionItemStatus s) {
        if (s == this.status) {
            this.status = InspectionItemStatus.NotSet;
        } else {
            this.status = s;
        }
        broadcastNotification("NotificationInspectionItemStatusChanged");
    }

    public InspectionItemStatus getStatus() {
        return this.status;
    }

    /**
     * equals is called on the current value, so comments must already hold a string; a change
     * notification goes out only when the text differs.
     */
    public void setComments(String c) {
        if (!this.comments.equals(c)) {
            this.comments = c;
            this.broadcastDidChange();
        }
    }

    public String getComments() {
        return this.comments;
    }

    /**
     * Hands the inspection to both file handlers as their file list, and stores it for the
     * controller id used in broadcasts.
     */
    public void setInspection(Inspection inspection) {
        this._inspection = inspection;
        getIcon().setFileList(inspection);
        getItemFile().setFileList(inspection);
    }

    /**
     * The camera choice opens the camera when no file exists and the full view otherwise; any
     * other choice asks for drill-down.
     */
    public void requestDrillDownAction(boolean isCameraChoice) {
        if (isCameraChoice) {
            if (itemFile.getIsEmpty()) {
                broadcastNotification("NotificationInspectionItemRequestedCamera");
            } else {
                broadcastNotification("NotificationInspectionItemRequestedFullFileView");
            }
        } else {
            broadcastNotification("NotificationInspectionItemRequestedDrillDown");
        }
    }

    public void prepareForChanges(boolean isLocalChangesOnly) {
        ShallowCopyInspectionItem sc;
        if (isLocalChangesOnly) {
            sc = _localShallowCopy;
        } else {
            sc = _globalShallowCopy;
        }
        sc.createShallowCopy(this);
        this.itemFile.prepareForChanges(isLocalChangesOnly);
    }

    public void abandonChanges(boolean isLocalChangesOnly) {
        ShallowCopyInspectionItem sc;
        if (isLocalChangesOnly) {
            sc = _localShallowCopy;
        } else {
            sc = _globalShallowCopy;
        }
        // Without a pending snapshot, the fields stay as they are, but the file handler is still
        // told to abandon.
        if (sc.inspectionItem != null) {
            this.shallowCopyFrom(sc.inspectionItem);
            sc.inspectionItem = null;
        }
        this.itemFile.abandonChanges(isLocalChangesOnly);
    }

    public void commitChanges(boolean isLocalChangesOnly) {
        ShallowCopyInspectionItem sc;
        if (isLocalChangesOnly) {
            sc = _localShallowCopy;
        } else {
            sc = _globalShallowCopy;
        }
        // Committing keeps the current values and only discards the snapshot.
        sc.inspectionItem = null;
        this.itemFile.commitChanges(isLocalChangesOnly);
    }

    private void broadcastDidChange() {
        broadcastNotification("NotificationInspectionItemChanged");
    }

    private void broadcastNotification(String notificationName) {
        Intent intentObj = new Intent(notificationName);
        // itemNumber is one-based, so item 3 is sent as index 2, matching the zero-based
        // InspectionItemIndex used by the fragment.
        intentObj.putExtra("InspectionItemIndex", this.itemNumber - 1);
        intentObj.putExtra("FileListControllerId", _inspection.getControllerId());
        LocalBroadcastManager.getInstance(ContextHolder.getVelnelorContext().getContext()).sendBroadcast(intentObj);
    }

    public InspectionFileHandler getIcon() {
        return this.icon;
    }

    public InspectionFileHandler getItemFile() {
        return itemFile;
    }

    /**
     * Both handlers are prepared before the flags are read, so the stored flags reflect the
     * prepared state.
     */
    public void prepForUpload() {
        this.itemFile.prepareForServer();
        this.icon.prepareForServer();
        this.wasFileAdded = this.itemFile.getWasAdded();
        this.wasFileDeleted = this.itemFile.wasDeleted;
        this.wasFileReplaced = this.itemFile.wasReplaced;
    }

    /**
     * Copies only the scalar fields; file handlers, the inspection and the file flags are left
     * untouched. A null source does nothing.
     */
    private void shallowCopyFrom(InspectionItem source) {
        if (source == null) {
            return;
        }
        wONumber = source.wONumber;
        itemNumber = source.itemNumber;
        itemDescription = source.itemDescription;
        comments = source.comments;
        status = source.status;
    }

    /**
     * The item file's location is refreshed after the work-order number is set.
     */
    public void setWONumber(String wONumber) {
        this.wONumber = wONumber;
        itemFile.refreshFileLocation();
    }


}
