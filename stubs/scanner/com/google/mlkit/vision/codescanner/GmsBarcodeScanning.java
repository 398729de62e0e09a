/*
 * Stand-in for Google Play services' code scanner (a camera device that no machine here has).
 * Only the members that the app calls. See README.md, "Stand-ins".
 */
package com.google.mlkit.vision.codescanner;

import android.content.Context;

/**
 * Hands out the stand-in scanner.
 */
public final class GmsBarcodeScanning {
    private GmsBarcodeScanning() {}

    public static GmsBarcodeScanner getClient(Context context, GmsBarcodeScannerOptions options) {
        return new GmsBarcodeScanner(options);
    }
}
