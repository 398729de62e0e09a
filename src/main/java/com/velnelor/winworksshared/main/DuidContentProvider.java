package com.velnelor.winworksshared.main;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Hands out this installation's device id (DUID), kept in a file in the app's private files, so
 * that the apps of the family can share one id. A query answers one row with the id in its first
 * column, or no row when this installation has none yet.
 */
public class DuidContentProvider extends ContentProvider {
    private static final String INSTALLATION = "INSTALLATION";
    private static final String[] AUTHORITIES = { "com.velnelor.winworksinspect.duidprovider" };

    public static String[] getAuthorities() {
        return AUTHORITIES;
    }

    /**
     * Returns null when no installation file exists yet.
     */
    public static String readInstallationFile(Context context) throws IOException {
        File installation = new File(context.getFilesDir(), INSTALLATION);
        if (!installation.exists()) {
            return null;
        }
        try (RandomAccessFile f = new RandomAccessFile(installation, "r")) {
            byte[] bytes = new byte[(int) f.length()];
            f.readFully(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    /**
     * Writes a new random id, unless the installation file already exists.
     */
    public static void writeInstallationFile(Context context) throws IOException {
        File installation = new File(context.getFilesDir(), INSTALLATION);
        if (!installation.exists()) {
            writeDuidToInstallationFile(context, UUID.randomUUID().toString());
        }
    }

    public static void writeDuidToInstallationFile(Context context, String duid) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), INSTALLATION))) {
            out.write(duid.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"duid"});
        try {
            String duid = readInstallationFile(getContext());
            if (duid != null) {
                cursor.addRow(new Object[]{duid});
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("The device id is read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The device id is read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The device id is read-only");
    }
}
