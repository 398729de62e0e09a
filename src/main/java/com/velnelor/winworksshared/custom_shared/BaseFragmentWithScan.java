/*
 * Adds one-shot barcode scanning to a fragment with the ML Kit code scanner. startVinScanML checks
 * the camera permission, registers the listener, locks the screen orientation and starts the scan.
 * Each outcome goes first to returnGenericString, which sets _vinNumber and unlocks the
 * orientation, then to notifyListeners, which sends an event to each registered listener and drops
 * it. Because of that order, a listener can already read the new value through getVin, and it may
 * pass the event to handleVinError to show an alert.
 */
package com.velnelor.winworksshared.custom_shared;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import java.util.ArrayList;
import java.util.List;

public class BaseFragmentWithScan extends BaseFragment {

    /**
     * Null until the first scan finishes; after that it holds the raw barcode value on success and
     * an empty string after a cancel or failure.
     */
    private String _vinNumber;
    /**
     * If startVinScanML runs twice before a result arrives, both listeners receive that first
     * result.
     */
    private final List<IVinEventListener> listeners = new ArrayList<>();

    public void startVinScanML(IVinEventListener listener) {
        // Without the permission, only the permission request is made: the scan does not start and
        // the listener is not kept.
        if (handleIsCameraPermitted(this)) {
            listeners.add(listener);
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            GmsBarcodeScannerOptions options = new GmsBarcodeScannerOptions.Builder()
                    .setBarcodeFormats(
                            Barcode.FORMAT_CODE_39,
                            Barcode.FORMAT_CODE_128,
                            Barcode.FORMAT_PDF417,
                            Barcode.FORMAT_DATA_MATRIX,
                            Barcode.FORMAT_QR_CODE
                    )
                    .enableAutoZoom()
                    .build();
            GmsBarcodeScanner scanner = GmsBarcodeScanning.getClient(getContext(),options);

            // The codes 0, 1 and 2 passed in these callbacks are what returnGenericString and
            // notifyListeners switch on.
            scanner.startScan()
                    .addOnSuccessListener(barcode -> {
                        // Task completed successfully
                        returnGenericString(0, barcode.getRawValue());
                        notifyListeners(0);
                    })
                    .addOnCanceledListener(() -> {
                        // Task cancelled
                        returnGenericString(1, "Cancelled");
                        notifyListeners(1);
                    })
                    .addOnFailureListener(e -> {
                        // Task failed with an exception
                        returnGenericString(2, "Generic error: please try again");
                        notifyListeners(2);
                    });
        }
    }

    private void notifyListeners(int resultCode) {
        String message;

        // handleVinError compares against these message strings; any code other than 0 or 1 counts
        // as failure.
        switch (resultCode) {
            case 0: // On Success
                message = "success";
                break;
            case 1: // On Cancelled
                message = "cancelled";
                break;
            default: // On Error
                message = "failure";
        }
        VinEventListener event = new VinEventListener(this, message);

        // Iterating over a copy lets listeners be removed inside the loop, and catching per
        // listener keeps one that throws from stopping the rest.
        for (IVinEventListener currentListener : new ArrayList<>(listeners)) {
            try {
                currentListener.onVinEvent(event);
                // A listener hears one scan only, so one that throws is removed too.
                listeners.remove(currentListener);
            } catch (Exception e) {
                e.printStackTrace();
                listeners.remove(currentListener);
            }
        }
    }

    @Override
    public void returnGenericString(int resultCode, String returnString) {
        switch (resultCode) {
            case 0: // On Success
                _vinNumber = returnString;
                break;
            case 1: // On Cancelled
                _vinNumber = "";
                break;
            default: // On Error
                _vinNumber = "";
        }

        // Undoes the orientation lock set in startVinScanML, so success, cancel and failure all
        // unlock.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    public void handleVinError(VinEventListener event) {
        String message = event.getMessage();

        // A "success" event shows nothing and leaves _vinNumber as the scan set it.
        if (message.equals("cancelled")) {
            _vinNumber = "";
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle("Vin Scan Cancelled");
            alert.setMessage("Scan was cancelled");
            alert.setPositiveButton("OK", (DialogInterface dialog, int whichButton) -> dialog.cancel());
            alert.create().show();
        } else if (message.equals("failure")) {
            _vinNumber = "";
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle("Vin Scan Error");
            alert.setMessage("Scan failed. Please try again.");
            alert.setPositiveButton("OK", (DialogInterface dialog, int whichButton) -> dialog.cancel());
            alert.create().show();
        }
    }

    public String getVin() {
        return _vinNumber;
    }

    private static boolean handleIsCameraPermitted(BaseFragment fragment) {
        if (ContextCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED){
            // Request code 0 identifies this camera request when the permission result comes back.
            fragment.requestPermissions(new String[]{Manifest.permission.CAMERA}, 0);
            return false;
        }
        else {
            return true;
        }
    }
}
