/*
 * Stand-in for Google Play services' code scanner options. Only the members that the app calls.
 * See README.md, "Stand-ins".
 */
package com.google.mlkit.vision.codescanner;

/**
 * The barcode formats the scanner accepts.
 */
public class GmsBarcodeScannerOptions {
    final int[] formats;

    private GmsBarcodeScannerOptions(int[] formats) {
        this.formats = formats;
    }

    public static class Builder {
        private int[] _formats = new int[0];

        public Builder setBarcodeFormats(int format, int... moreFormats) {
            _formats = new int[moreFormats.length + 1];
            _formats[0] = format;
            System.arraycopy(moreFormats, 0, _formats, 1, moreFormats.length);
            return this;
        }

        /** Zooming is the camera's business; the stand-in has no camera. */
        public Builder enableAutoZoom() {
            return this;
        }

        public GmsBarcodeScannerOptions build() {
            return new GmsBarcodeScannerOptions(_formats);
        }
    }
}
