/*
 * Stand-in for Google Play services' code scanner (a camera device that no machine here has).
 * It "scans" the value that the run presents in the system property standin.scan.value, and
 * reports a cancelled scan when none is presented. See README.md, "Stand-ins".
 */
package com.google.mlkit.vision.codescanner;

import android.graphics.Point;
import android.graphics.Rect;

import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;

/**
 * Scans one code per startScan.
 */
public class GmsBarcodeScanner {
    public static final String SCAN_VALUE_PROPERTY = "standin.scan.value";

    private final GmsBarcodeScannerOptions _options;

    GmsBarcodeScanner(GmsBarcodeScannerOptions options) {
        _options = options;
    }

    public Task<Barcode> startScan() {
        // This stub takes the scanned value from a system property and reports the first requested
        // format. Play services instead opens a camera screen and reports the format the camera
        // actually read.
        String value = System.getProperty(SCAN_VALUE_PROPERTY);
        if (value == null || value.isEmpty()) {
            CancellationTokenSource cancellation = new CancellationTokenSource();
            TaskCompletionSource<Barcode> scan = new TaskCompletionSource<>(cancellation.getToken());
            cancellation.cancel();
            return scan.getTask();
        }
        TaskCompletionSource<Barcode> scan = new TaskCompletionSource<>();
        int format = _options.formats.length > 0 ? _options.formats[0] : Barcode.FORMAT_UNKNOWN;
        scan.setResult(new Barcode(new ScannedText(value, format)));
        return scan.getTask();
    }

    /** A plain text code as the camera would have read it. */
    private static final class ScannedText implements BarcodeSource {
        private final String _value;
        private final int _format;

        ScannedText(String value, int format) {
            _value = value;
            _format = format;
        }

        @Override public int getFormat() { return _format; }
        @Override public int getValueType() { return Barcode.TYPE_TEXT; }
        @Override public Rect getBoundingBox() { return null; }
        @Override public Barcode.CalendarEvent getCalendarEvent() { return null; }
        @Override public Barcode.ContactInfo getContactInfo() { return null; }
        @Override public Barcode.DriverLicense getDriverLicense() { return null; }
        @Override public Barcode.Email getEmail() { return null; }
        @Override public Barcode.GeoPoint getGeoPoint() { return null; }
        @Override public Barcode.Phone getPhone() { return null; }
        @Override public Barcode.Sms getSms() { return null; }
        @Override public Barcode.UrlBookmark getUrl() { return null; }
        @Override public Barcode.WiFi getWifi() { return null; }
        @Override public String getDisplayValue() { return _value; }
        @Override public String getRawValue() { return _value; }
        @Override public byte[] getRawBytes() { return _value.getBytes(); }
        @Override public Point[] getCornerPoints() { return null; }
    }
}
