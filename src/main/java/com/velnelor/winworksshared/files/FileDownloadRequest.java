/*
 * Reads a download response made of three parts: an 8-byte little-endian length, that many bytes
 * of UTF-8 JSON describing the file, then the file's raw bytes. The JSON, when present, is parsed
 * into the handler's own class and merged into the handler, and the rest of the stream is written
 * to the handler's file. The constructor casts the delegate, so it must be a FileHandler.
 */
package com.velnelor.winworksshared.files;

import com.google.gson.Gson;
import com.velnelor.winworksshared.custom_shared.HttpsAsyncComm;
import com.velnelor.winworksshared.custom_shared.IHttpsCommDelegate;
import com.velnelor.winworksshared.gson.VelnelorGsonBuilder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

public class FileDownloadRequest  extends HttpsAsyncComm {

    private final FileHandler _fileHandler;

    public FileDownloadRequest(IHttpsCommDelegate commDelegate) {
        super(commDelegate);
        _fileHandler = (FileHandler) commDelegate;
    }


    private final static int kFileHandlerLengthNumBytes = 8;

    @Override
    protected String handleInputStream(BufferedInputStream inputStream) throws IOException {
        // The length and the JSON header must be consumed first, so that the stream is positioned
        // at the first byte of file content when the copy starts.
        int fileHandlerLen = getFileHandlerLen(inputStream);
        FileHandler updatedHandler = parseFileHandlerFromResponse(inputStream, fileHandlerLen);
        if (updatedHandler != null) {
            _fileHandler.updateWithFileHandler(updatedHandler);
        }
        FileUtils.copyInputStreamToFile(inputStream, _fileHandler.getFile());

        // Returns null because the file body has already been written to disk and there is no
        // response string.
        return null;
    }

    private int getFileHandlerLen(InputStream inputStream) throws IOException {
        byte[] fileHandlerLenBuf = new byte[kFileHandlerLengthNumBytes];
        inputStream.read(fileHandlerLenBuf, 0, kFileHandlerLengthNumBytes);
        ByteBuffer wrapped = ByteBuffer.wrap(fileHandlerLenBuf);
        wrapped.order(ByteOrder.LITTLE_ENDIAN);
        // Bytes 2A 00 00 00 00 00 00 00 give 42. A value that is negative or above
        // Integer.MAX_VALUE is rejected, because it is used as an int byte count.
        long len = wrapped.getLong();
        if (len < 0 || len > Integer.MAX_VALUE) {
            throw new IOException("Invalid file info length: " + len);
        }
        return (int) len;

    }

    private FileHandler parseFileHandlerFromResponse(InputStream inputStream, int len) throws IOException{
        // A zero length means the server sent no file info, and the handler is left as it is.
        if (len == 0) {
            return null;
        }

        ByteArrayOutputStream rawFileHandlerBuf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int remaining = len;
        // Reads in chunks of at most 8192 bytes until len bytes are in; a length of 10000 takes
        // 8192 then 1808. If the stream ends early, the loop stops with only part of the JSON.
        while (remaining > 0) {
            int read = inputStream.read(chunk, 0, Math.min(chunk.length, remaining));
            if (read < 0) {
                break;
            }
            rawFileHandlerBuf.write(chunk, 0, read);
            remaining -= read;
        }
        String rawFileHandler = new String(rawFileHandlerBuf.toByteArray(), StandardCharsets.UTF_8);
        Gson gson = VelnelorGsonBuilder.createServerGson();
        // Parsing into the handler's runtime class keeps any subclass fields in the JSON.
        return gson.fromJson(rawFileHandler, _fileHandler.getClass());

    }
}
