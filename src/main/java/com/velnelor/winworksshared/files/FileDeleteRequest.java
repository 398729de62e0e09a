/*
 * Sends a delete request for a file and records the outcome on the FileHandler it is given. A
 * reply that decodes to "true" clears hasError. Any other reply sets hasError and a generic error
 * message from the string resources, which FileFragment shows in place of the preview.
 */
package com.velnelor.winworksshared.files;

import com.google.gson.Gson;
import com.velnelor.winworksshared.R;
import com.velnelor.winworksshared.custom_shared.Constants;
import com.velnelor.winworksshared.custom_shared.HttpsAsyncComm;
import com.velnelor.winworksshared.custom_shared.IHttpsCommDelegate;
import com.velnelor.winworksshared.gson.VelnelorGsonBuilder;
import com.velnelor.winworksshared.main.ContextHolder;

public class FileDeleteRequest extends HttpsAsyncComm {

    private final FileHandler _fileHandler;

    public FileDeleteRequest(IHttpsCommDelegate commDelegate, FileHandler fileHandler) {
        super(commDelegate);
        _fileHandler = fileHandler;
        commType = Constants.CommType.Delete;
    }

    @Override
    protected boolean extractResponse(StringBuilder output) {
        Gson gson = VelnelorGsonBuilder.createServerGson();
        // The reply is first decoded as a JSON string, which strips its quotes. Boolean.valueOf is
        // true only for "true" in any case, so null or any other text counts as a failure.
        _fileHandler.hasError = !Boolean.valueOf(gson.fromJson(responseString, String.class));
        if (_fileHandler.hasError) {
            _fileHandler.errorDescription = ContextHolder.getVelnelorContext().getContext().getString(R.string.file_delete_unspecified_error);
        }
        return !_fileHandler.hasError;
    }
}
