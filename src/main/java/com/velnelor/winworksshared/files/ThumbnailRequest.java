/*
 * Downloads a file's thumbnail and writes the response body straight to the handler's thumbnail
 * path, replacing any old one.
 */
package com.velnelor.winworksshared.files;

import com.velnelor.winworksshared.custom_shared.Constants;
import com.velnelor.winworksshared.custom_shared.HttpsAsyncComm;
import com.velnelor.winworksshared.custom_shared.IHttpsCommDelegate;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class ThumbnailRequest extends HttpsAsyncComm {

    private final FileHandler _fileHandler;

    /**
     * The delegate must be a FileHandler, because it is cast and used as the target handler; any
     * other delegate throws ClassCastException here.
     */
    public ThumbnailRequest(IHttpsCommDelegate delegate) {
        super(delegate);
        _fileHandler = (FileHandler) delegate;
        commType = Constants.CommType.ThumbnailDownload;
    }

    @Override
    protected String handleInputStream(BufferedInputStream inputStream) throws IOException {
        return extractThumbnail(inputStream);
    }

    private String extractThumbnail(BufferedInputStream bufferedInputStream) throws IOException {
        File thumb = _fileHandler.getThumbnail();
        if (thumb.exists()) {
            thumb.delete();
        }
        // Returning null reports no error; copy failures surface as IOException instead.
        FileUtils.copyInputStreamToFile(bufferedInputStream, thumb);

        String errorDescription = null;
        return errorDescription;
    }
}
