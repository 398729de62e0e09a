package com.velnelor.winworksshared.files;

import android.content.Context;

/**
 * Something that owns a list of files (a vehicle or an inspection) and uploads their changes.
 * Scrollable indexes count only the files that a file screen pages through.
 */
public interface IFileListController {
    void reconfigureFilesAfterRestore();

    boolean hasFileChanges();

    boolean getIsUploading();

    void setIsUploading(boolean isUploading);

    /**
     * Uploads every changed file; returns false and appends the error when one fails.
     */
    boolean uploadFileChanges(StringBuilder errorStringOut);

    String getNameForStatusUpdate(Context context);

    String getControllerId();

    int getScrollableCount();

    void clearFiles();

    void removeFileHandler(FileHandler fileHandler);

    int getIndexOfFileHandler(FileHandler fileHandler);

    int getScrollableIndexOfFileHandler(FileHandler fileHandler);

    String getFileDirectoryPath();

    FileHandler getNextScrollableFileFrom(FileHandler fileHandler, int direction);

    FileHandler getFileAt(int index, boolean isScrollableIndex);
}
