/*
 * Uploads a file together with a metadata string, then stores the file id the server returns on
 * the FileHandler. prepUploadBytes must run before writeStream: it encodes the metadata as UTF-8,
 * keeps its byte count as decimal text, and returns the total body size. writeStream may first
 * write the base body, then writes the count text, the metadata and the file bytes in that order.
 * getContentType switches to multipart once the handler was added or replaced.
 */
package com.velnelor.winworksshared.files;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.velnelor.winworksshared.R;
import com.velnelor.winworksshared.custom_shared.Constants;
import com.velnelor.winworksshared.custom_shared.HttpsAsyncComm;
import com.velnelor.winworksshared.custom_shared.IHttpsCommDelegate;
import com.velnelor.winworksshared.gson.VelnelorGsonBuilder;
import com.velnelor.winworksshared.main.ContextHolder;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class FileFullUploadRequest extends HttpsAsyncComm {
    private final FileHandler _fileHandler;

    public FileFullUploadRequest(IHttpsCommDelegate commDelegate, FileHandler fileHandler) {
        super(commDelegate);
        _fileHandler = fileHandler;
        commType = Constants.CommType.Upload;
    }

    /**
     * Holds the metadata byte count as decimal text; 250 bytes of metadata give the 3 bytes "250".
     */
    private byte[] metaLengthBytes;
    @Override
    protected int prepUploadBytes(Object data) {
        outBytes = ((String) data).getBytes(StandardCharsets.UTF_8);
        metaLengthBytes = String.valueOf(outBytes.length).getBytes(StandardCharsets.UTF_8);
        // The body size is the file length plus the metadata plus the count text; a 10000-byte
        // file with 250 bytes of metadata gives 10000 + 250 + 3 = 10253.
        return (int) _fileHandler.getFile().length() + outBytes.length + metaLengthBytes.length;
    }

    @Override
    protected boolean extractResponse(StringBuilder output) {

        try {
            Gson gson = VelnelorGsonBuilder.createServerGson();
            // The server returns the new id as a JSON string. A non-numeric or non-JSON reply sets
            // hasError, with the reply included in the message.
            int fileInfoId = Integer.parseInt(gson.fromJson(responseString, String.class));
            _fileHandler.setFileId(fileInfoId);
            return true;
        } catch (NumberFormatException | JsonSyntaxException ex) {
            ex.printStackTrace();
            _fileHandler.hasError = true;
            // The raw reply is placed in the error message.
            _fileHandler.errorDescription = ContextHolder.getVelnelorContext().getContext().getString(R.string.file_upload_invalid_return_id, responseString);
                    return false;
        }
    }

    @Override
    protected void writeStream(BufferedOutputStream outputStream, Object data) throws IOException {
        // The base body is written only for a handler that was neither added nor replaced, the
        // same test that getContentType uses.
        if (!_fileHandler.getWasAdded() && !_fileHandler.wasReplaced) {
            super.writeStream(outputStream, data);
        }

        outputStream.write(metaLengthBytes);
        outputStream.write(outBytes);
        // Both arrays are dropped once written, so prepUploadBytes must run again before another
        // write.
        outBytes = null;
        metaLengthBytes = null;
        // The file is streamed to the output rather than loaded into memory. The input is closed
        // in finally, where a close failure is only logged.
        InputStream in=null;
        try {
            in = FileUtils.openInputStream(_fileHandler.getFile());
            IOUtils.copy(in, outputStream);
        } catch (IOException ex) {
            ex.printStackTrace();
            // The comm then fails with this error instead of sending a cut-off file.
            throw ex;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected String getContentType() {
        if (!_fileHandler.getWasAdded() && !_fileHandler.wasReplaced) {
            return super.getContentType();
        }

        return "multipart/form-data; charset=utf-8";
    }
}
