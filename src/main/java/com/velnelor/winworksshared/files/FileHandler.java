/*
 * Tracks one attachment file on the device and its sync state with the server: a local file, a
 * "-t.jpg" thumbnail beside it, a numeric id, and flags for added, replaced, deleted,
 * description-changed, loading and error. Downloads run as async requests whose results come back
 * through finishedComm or commFailed. Uploads run synchronously through kickoffUpload, which picks
 * a full upload, a delete or a metadata update from those flags. New content is captured into a
 * temporary creation file, then moved into place on a background task that holds the same lock as
 * upload. Subclasses must supply the file list and local filename; the base versions throw.
 */
package com.velnelor.winworksshared.files;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velnelor.winworksshared.custom_shared.Constants;
import com.velnelor.winworksshared.custom_shared.HttpsAsyncComm;
import com.velnelor.winworksshared.custom_shared.IHttpsCommDelegate;
import com.velnelor.winworksshared.custom_shared.Utils;
import com.velnelor.winworksshared.gson.VelnelorGsonBuilder;
import com.velnelor.winworksshared.main.ContextHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

public class FileHandler implements IHttpsCommDelegate {

    /**
     * Stops download and downloadThumbnail from starting a second request while one is in flight;
     * it is cleared in finishedComm, commFailed and saveFromCreationFile.
     */
    transient private boolean _isLoading = false;
    /**
     * Random suffix shared by every creation-file path until FileSaver or CreationFileRemover
     * resets it to null, so the MP4 and JPG candidates for one capture differ only in their last
     * extension.
     */
    private String _fileCreationExt;
    /**
     * Null or 0 means no id yet; getFileId then draws the next device number.
     */
    private Integer fileId = 0;
    protected String ext = "";
    protected String localFilename;
    private String fileDescription = "";
    public boolean isAddFile;
    public boolean wasReplaced = false;
    public boolean wasDescriptionUpdated = false;
    public boolean wasDeleted = false;
    public boolean isLoaded = false;
    public boolean isThumbnailLoaded = false;
    public boolean hasError = false;
    public String errorDescription = "";
    protected boolean isEmpty = false;
    transient private Object _syncObject;

    /**
     * Created lazily inside a method synchronized on this, so every caller gets the same lock
     * object; upload, FileSaver and CreationFileRemover all lock on it.
     */
    private synchronized Object getSyncObject()
    {
        if (_syncObject == null)
        {
            _syncObject = new Object();
        }
        return _syncObject;
    }

    protected IFileListController getFileList()
    {
        throw new UnsupportedOperationException("This method must be implemented in the subclass");
    }

    public void setFileList(IFileListController fileList)
    {
        throw new UnsupportedOperationException("This method must be implemented in the subclass");
    }

    protected String renewLocalFilename()
    {
        throw new UnsupportedOperationException("This method must be implemented in the subclass");
    }

    public int getIndexOf()
    {
        return getFileList().getIndexOfFileHandler(this);
    }

    public int getScrollableIndexOf()
    {
        return getFileList().getScrollableIndexOfFileHandler(this);
    }

    /**
     * The thumbnail path is the file's full path plus "-t.jpg", so it follows any change of the
     * local filename.
     */
    public File getThumbnail()
    {
        return new File(getFile().getPath().concat("-t.jpg"));
    }

    /**
     * renewLocalFilename is expected to set localFilename while it is null or empty; the directory
     * always comes from the file list.
     */
    public File getFile()
    {
        if (localFilename == null || localFilename.length() == 0) {
            renewLocalFilename();
        }
        return new File(getFileList().getFileDirectoryPath(), localFilename);
    }

    /**
     * Switches ext for the moment because both getCreationFile and renewLocalFilename read it. The
     * old ext is restored before returning and the random suffix is unchanged, so only the
     * extension of the result differs.
     */
    public File getCreationFileWithExt(String forcedExt)
    {
        if (!ext.equalsIgnoreCase(forcedExt))
        {
            String oldExt = ext;
            setExt(forcedExt);
            File file = getCreationFile();
            setExt(oldExt);
            return file;
        }
        return getCreationFile();
    }

    /**
     * A handler with none of these set is skipped by upload.
     */
    public boolean getWasChanged()
    {
        return getWasAdded() || wasReplaced || wasDeleted || wasDescriptionUpdated;
    }

    public boolean getIsEmpty()
    {
        return isEmpty;
    }

    public boolean isFileDescriptionEditable()
    {
        return !isAddFile;
    }

    public boolean hasMovieExt()
    {
        return ext.equalsIgnoreCase("MOV") || ext.equalsIgnoreCase("MP4");
    }

    /**
     * Anything not MOV, MP4 or PDF counts as an image, including an empty ext.
     */
    public boolean hasImageExt()
    {
        return !hasMovieExt() && !hasPdfExt();
    }

    protected boolean shouldCreateThumbnail() {return true;}

    public boolean hasPdfExt()
    {
        return ext.equalsIgnoreCase("PDF");
    }

    public boolean getWasAdded()
    {
        // ids from 10000 upward are assigned on the device
        return !isEmpty && getFileId() >= 10000;
    }

    /**
     * Returns without a request if one is already running. The handler is serialized with the
     * server Gson and wrapped as {"fileHandler": ...}; ThumbnailRequest writes the reply to
     * getThumbnail and reports back through finishedComm or commFailed.
     */
    public void downloadThumbnail()
    {
        if (_isLoading) {return;}
        prepareForServer();
        _isLoading = true;
        hasError = false;
        errorDescription = "";

        Gson gson = VelnelorGsonBuilder.createServerGson();
        JsonElement jsonElement = gson.toJsonTree(this, FileHandler.class);
        JsonObject jsonObject = new JsonObject();
        jsonObject.add("fileHandler", jsonElement);
        String jsonStr = gson.toJson(jsonObject);
        String url = "FileStreamingService.svc/FileStreamingService/filedownloadthumbnail";
        new ThumbnailRequest(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, jsonStr);
    }

    /**
     * The loaded, empty and error flags are reset before sending, so listeners reached by the
     * optional broadcast see the loading state. FileDownloadRequest handles the reply, which ends
     * in finishedComm or commFailed with the Download type.
     */
    public void download(Context context, boolean shouldBroadcast)
    {
        if (_isLoading) {return;}
        prepareForServer();
        _isLoading = true;
        isThumbnailLoaded = false;
        isLoaded = false;
        hasError = false;
        isEmpty = false;
        errorDescription = "";

        if (shouldBroadcast) {
            broadCastDidChange(context);
        }

        Gson gson = VelnelorGsonBuilder.createServerGson();
        JsonElement jsonElement = gson.toJsonTree(this, FileHandler.class);
        JsonObject jsonObject = new JsonObject();
        jsonObject.add("fileHandler", jsonElement);
        String jsonStr = gson.toJson(jsonObject);
        String url = "FileStreamingService.svc/FileStreamingService/filedownload";
        new FileDownloadRequest(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, jsonStr);
    }

    /**
     * Takes the description and id from another handler; null leaves this one unchanged.
     */
    public void updateWithFileHandler(FileHandler fileHandler)
    {
        if (fileHandler != null) {
            setFileDescription(fileHandler.getFileDescription());
            setFileId(fileHandler.getFileId());
        }
    }

    /**
     * Removes the local file, its thumbnail and any pending creation file, and resets the load and
     * error flags; the id and change flags are left as they are.
     */
    public void clear() {
        getFile().delete();
        getThumbnail().delete();
        if (getCreationFile().exists()) {
            getCreationFile().delete();
        }
        hasError = false;
        isLoaded = false;
        isThumbnailLoaded = false;
        errorDescription = "";
    }

    public boolean canBeRealDeleted()
    {
        return !isAddFile;
    }

    /**
     * There are three outcomes. A device-added handler (id 10000 or more) that is not an add slot
     * is removed from the list. An add slot keeps its place but gets id 0, so getFileId draws a
     * fresh number next time. Any other handler is flagged wasDeleted, so upload sends a delete.
     * Each one ends empty.
     */
    public void markDeleted() {
        clear(); // clear the files being used - we may just be replacing
        if (getWasAdded()) {
            if (canBeRealDeleted()) {
                getFileList().removeFileHandler(this);
            }
            else {
                fileId = 0; // it will be replaced, so get it ready to be downloaded again
                wasReplaced = false;  // do not consider it replaced
            }
        }
        else {
            wasDeleted = true;
        }
        isEmpty = true;
    }

    /**
     * Listeners find the handler by FileIndex, its current position in the file list.
     */
    protected void broadCastDidChange(Context context)
    {
        Intent intent = new Intent("NotificationFileHandlerChanged");
        intent.putExtra("FileIndex", getFileList().getIndexOfFileHandler(this));
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Only a real change sets wasDescriptionUpdated and broadcasts, so entering the same text
     * again does not trigger a metadata upload.
     */
    public void updateFileDescription(String newFileDescription, Context context)
    {
        if (!getFileDescription().equals(newFileDescription)) {
            setFileDescription(newFileDescription);
            wasDescriptionUpdated = true;
            broadCastDidChange(context);
        }
    }

    /**
     * A missing or zero id is replaced with the next device number and kept, so even the read
     * inside getWasAdded can assign an id.
     */
    public Integer getFileId() {
        if (fileId == null || fileId == 0) {
            fileId = ContextHolder.getVelnelorContext().getNextMobileFileInt();
        }
        return fileId;
    }

    public void setFileId(Integer fileId) {
        this.fileId = fileId;
    }

    protected Context getContext()
    {
        return ContextHolder.getVelnelorContext().getContext();
    }

    /**
     * Movies get a full-screen video frame; every other type, PDF included, goes through
     * Utils.getImageBitmap with the given bounds.
     */
    public Bitmap getFileBitmap(int maxHeight, int maxWidth)
    {
        if (hasMovieExt())
        {
            return ThumbnailUtils.createVideoThumbnail(getFile().getAbsolutePath(), MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
        }
        return Utils.getImageBitmap(maxHeight, maxWidth, getFile());
    }

    /**
     * Runs before every server call so subclasses can adjust fields before serialization; empty
     * here.
     */
    protected void prepareForServer() {
        ;
    }

    /**
     * On success the add slot becomes a normal file. wasReplaced is worked out before isEmpty is
     * reset: a handler with server id 42 gets true, one with device id 10003 gets false, and one
     * still empty counts as not added and so gets true. _isLoading blocks downloads until
     * FileSaver finishes. On cancel only the creation files are deleted.
     */
    public void onReturnFromCreateActivity(int resultCode) {
        if (resultCode == Activity.RESULT_OK) {
            if (isAddFile) {
                isAddFile = false;
            }
            wasReplaced = !getWasAdded();
            _isLoading = true;
            isEmpty = false;
            isThumbnailLoaded = false;
            isLoaded = false;

            new FileSaver().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }  else {
            new CreationFileRemover().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * The capture that exists decides the ext: MP4 if that creation file exists, otherwise JPG.
     * setExt renews the local filename, so getFile then points at the new name, and any file
     * already there is deleted before the move.
     */
    public void saveFromCreationFile() {

        if (getCreationFileWithExt("MP4").exists()) {
            setExt("MP4");
        }
        else {
            setExt("JPG");
        }

        try {
            if (getFile().exists()) {
                getFile().delete();
            }
            FileUtils.moveFile(getCreationFile(), getFile());
        } catch (IOException e) {
            e.printStackTrace();
            // Recorded like a failed download: loaded, with the error shown.
            hasError = true;
            errorDescription = e.getLocalizedMessage();
        }
        // These flags are set even after a failed move, so the handler shows as loaded and not
        // loading either way.
        updateThumbnail();
        isLoaded = true;
        _isLoading = false;
        isEmpty = false;
    }

    /**
     * The old thumbnail is deleted first, so a type that yields no bitmap ends with no thumbnail
     * file, yet isThumbnailLoaded is still set.
     */
    private void updateThumbnail() {
        if (getThumbnail().exists()) {
            getThumbnail().delete();
        }
        Bitmap bitmap = null;
        if (shouldCreateThumbnail()) {
            if (hasImageExt()) {
                // The bitmap is bounded to 256 by 256, then rotated when Utils reports a positive
                // orientation; the unrotated bitmap is recycled once replaced.
                bitmap = Utils.getImageBitmap(256, 256, getFile());
                int orientation = Utils.getImageOrientation(getFile().getAbsolutePath());
                if (orientation > 0) {
                    Bitmap orientedBitmap = Utils.rotateBitmap(bitmap, orientation);
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                    bitmap = orientedBitmap;
                }

            } else {
                // Movies and PDFs both reach this branch; ThumbnailUtils returns null when it
                // cannot read a frame, and nothing is saved then.
                bitmap = ThumbnailUtils.createVideoThumbnail(getFile().getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
            }
            if (bitmap != null) {
                saveBitmapToPath(bitmap, getThumbnail().getAbsolutePath());
                bitmap.recycle();
            }
        }
        isThumbnailLoaded = true;
    }

    /**
     * Writes a JPEG at quality 100; failures are only printed, so the caller gets no signal.
     */
    private void saveBitmapToPath(Bitmap bitmap, String path)
    {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void clearError()
    {
        hasError = false;
        errorDescription = "";
        broadCastDidChange(getContext());
    }

    /**
     * Runs on the caller's thread and blocks until the server replies. The lock is shared with
     * FileSaver and CreationFileRemover, so an upload waits until a capture has been moved into
     * place or discarded.
     */
    public void upload()
    {
        if (!getWasChanged())
        {
            return;
        }
        synchronized (getSyncObject()) {
            kickoffUpload();
        }
    }

    /**
     * Chooses the request from the change flags in order: added or replaced sends the whole file
     * even if the description also changed; otherwise deleted sends a delete; otherwise a metadata
     * update is sent. A null result from executeSync means success.
     */
    private void kickoffUpload()
    {
        prepareForServer();
        hasError = false;
        errorDescription = "";
        broadCastDidChange(getContext());

        Gson gson = VelnelorGsonBuilder.createServerGson();
        JsonElement jsonElement = gson.toJsonTree(this, FileHandler.class);
        JsonObject jsonObject = new JsonObject();
        jsonObject.add("fileHandler", jsonElement);
        String jsonStr = gson.toJson(jsonObject);

        HttpsAsyncComm async; String url;
        if (getWasAdded() || wasReplaced)
        {
            async = new FileFullUploadRequest(this, this);
            url = "FileStreamingService.svc/FileStreamingService/fileupload";
        }
        else if (wasDeleted)
        {
            async = new FileDeleteRequest(this, this);
            url = "FileService.svc/FileService/deletefile";
        }
        else {
            async = new FileMetaUploadRequest(this, this);
            url = "FileService.svc/FileService/updatefilemetadata";
        }

        String errDescOut = async.executeSync(url, jsonStr);
        if (errDescOut == null)
        {
            finishedUpload(async.commType);
        }
        else
        {
            uploadFailed(async.commType, errDescOut);
        }
    }

    /**
     * Download falls through into ThumbnailDownload, so a finished download also builds the
     * thumbnail from the new file; both cases then clear _isLoading and broadcast.
     */
    @Override
    public void finishedComm(HttpsAsyncComm async) {
        switch (async.commType) {
            case Download:
                updateThumbnail();
                isLoaded = true;
            case ThumbnailDownload:
                isThumbnailLoaded = true;
                _isLoading = false;
                broadCastDidChange(getContext());
                break;
            default:
                break;
        }
    }

    /**
     * A failed download deletes any partial file and thumbnail, then falls through to record the
     * error; isLoaded and isThumbnailLoaded are set so listeners stop waiting and show the error.
     */
    @Override
    public void commFailed(HttpsAsyncComm async, String errorDescOut) {
        switch (async.commType) {
            case Download:
                this.getFile().delete();
                this.getThumbnail().delete();
                isLoaded = true;

            case ThumbnailDownload:
                hasError = true;
                errorDescription = errorDescOut;
                isThumbnailLoaded = true;
                _isLoading = false;
                broadCastDidChange(getContext());
                break;
            default:
                break;
        }
    }

    public String getFileDescription() {
        return fileDescription;
    }

    public void setFileDescription(String fileDescription) {
        this.fileDescription = fileDescription;
    }

    /**
     * Only Upload and MetaUpload reset the change flags; any other type, Delete included, leaves
     * them set.
     */
    protected void finishedUpload(Constants.CommType fileUploadCommType) {
        switch (fileUploadCommType) {
            case Upload:
            case MetaUpload:
                hasError = false;
                errorDescription = "";
                wasReplaced = false;
                wasDescriptionUpdated = false;
                break;
            default:
                break;
        }
    }

    private void uploadFailed(Constants.CommType fileUploadCommType, String errorDescOut) {
        switch (fileUploadCommType) {
            case Upload:
            case MetaUpload:
            case Delete:
                hasError = true;
                errorDescription = errorDescOut;
                break;
            default:
                break;
        }
    }

    /**
     * Every ext change renews the local filename, so getFile and getThumbnail follow the new
     * extension.
     */
    private void setExt(String extension)
    {
        ext = extension;
        renewLocalFilename();  // rebase LocalFile on our new ext
    }

    /**
     * The suffix is the first 8 characters of a random UUID, cached until reset. With getFile at
     * /dir/f, suffix .1a2b3c4d and ext MP4, the path is /dir/f.1a2b3c4d.MP4.
     */
    private File getCreationFile() {
        if (_fileCreationExt == null) {
            _fileCreationExt = "." + UUID.randomUUID().toString().substring(0, 8);
        }
        return new File(getFile().getAbsolutePath() + _fileCreationExt + "." + ext);
   }

    /**
     * Moves the capture into place off the main thread, then clears the suffix so the next capture
     * gets a new name; onPostExecute broadcasts on the main thread once done.
     */
    private class FileSaver extends AsyncTask<Void, Void, Void> {

        protected Void doInBackground(Void... params) {
                synchronized (getSyncObject()) {
                    saveFromCreationFile();
                    _fileCreationExt = null;
                    return null;
                }
         }

        protected void onPostExecute(Void ignored) {
            broadCastDidChange(getContext());
        }
    }

    /**
     * Deletes whichever MP4 or JPG creation file a cancelled capture left, then clears the suffix.
     */
    private class CreationFileRemover extends AsyncTask<Void, Void, Void> {

        protected Void doInBackground(Void... params) {
            synchronized (getSyncObject()) {
                if (getCreationFileWithExt("MP4").exists()) {
                    getCreationFileWithExt("MP4").delete();
                }
                if (getCreationFileWithExt("JPG").exists()) {
                    getCreationFileWithExt("JPG").delete();
                }
                _fileCreationExt = null;
                return null;
            }
        }

        protected void onPostExecute(Void ignored) {
        }
    }
}
