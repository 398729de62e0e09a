/*
 * Sends a file's changed metadata and reads the reply as a JSON string that holds the file's new
 * id, which is stored on the handler.
 */
package com.velnelor.winworksshared.files;

import com.velnelor.winworksshared.R;
import com.velnelor.winworksshared.custom_shared.Constants;
import com.velnelor.winworksshared.custom_shared.HttpsAsyncComm;
import com.velnelor.winworksshared.custom_shared.IHttpsCommDelegate;
import com.velnelor.winworksshared.gson.VelnelorGsonBuilder;
import com.velnelor.winworksshared.main.ContextHolder;

public class FileMetaUploadRequest extends HttpsAsyncComm {

    private final FileHandler _fileHandler;

    public FileMetaUploadRequest(IHttpsCommDelegate delegate, FileHandler fileHandler) {
        super(delegate);
        _fileHandler = fileHandler;
        commType = Constants.CommType.MetaUpload;
    }

    /**
     * A reply of "123" sets id 123 and returns true. A reply that is not a whole number is
     * recorded on the handler as an error quoting the reply, and false is returned.
     */
    @Override
    protected boolean extractResponse(StringBuilder errDescOut)
    {
        try {
            _fileHandler.setFileId(Integer.parseInt(VelnelorGsonBuilder.createServerGson().fromJson(responseString, String.class)));
            return true;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            _fileHandler.hasError = true;
            _fileHandler.errorDescription = ContextHolder.getVelnelorContext().getContext().getString(R.string.file_upload_invalid_return_id, responseString);
        }
        return false;
    }
}
