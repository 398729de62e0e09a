/*
 * Base screen for looking up vehicles by a typed value, with the layout left to subclasses (this
 * class's onCreateView throws). A subclass passes each input to addSearch with a key name.
 * Submitting that field runs doLookup, which sends a one-entry criteria map through a new
 * VehicleListDownloader and shows a progress dialog tied to it. The downloader reports back
 * through finishedComm or commFailed, and each of these only closes the dialog. Starting a new
 * lookup cancels the one still running, so only one request and one dialog are live at a time.
 */
package com.velnelor.winworksshared.vehicle;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.velnelor.winworksshared.custom_shared.BaseFragmentWithScan;
import com.velnelor.winworksshared.custom_shared.HttpsAsyncComm;
import com.velnelor.winworksshared.custom_shared.HttpsAsyncProgressDialog;
import com.velnelor.winworksshared.custom_shared.IHttpsCommDelegate;
import com.velnelor.winworksshared.custom_shared.Utils;

import java.util.HashMap;
import java.util.Map;

public class FindVehicleFragment extends BaseFragmentWithScan  implements IHttpsCommDelegate {

    /**
     * Holds the latest lookup so that a new lookup or onDestroy can cancel it and subclasses can
     * reach its results. It is null before the first lookup and after destroy.
     */
    protected VehicleListDownloader _vehicleListDownloader;
    private HttpsAsyncProgressDialog _progressDialog;
    protected EditText _vinText;

    public static FindVehicleFragment newInstance() {
        return new FindVehicleFragment();
    }

    public FindVehicleFragment() { }

    @Override
    public void onDestroy () {
        super.onDestroy();
        // The pending request is cancelled with interruption and dropped, so no lookup outlives
        // the fragment.
        if (_vehicleListDownloader != null) {
            _vehicleListDownloader.cancel(true);
            _vehicleListDownloader = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Calling this base version always throws, so every concrete subclass must build its own
        // view.
        throw new UnsupportedOperationException("Must be overridden in FindVehicleFragment subclass.");
    }

    // Handle result from asynchronous https call for vehicle lookup
    @Override
    public void finishedComm(HttpsAsyncComm comm) {
        // Closing the dialog is the only step here; the parsed vehicles stay on
        // _vehicleListDownloader. The dialog exists because doLookup creates it before the request
        // starts.
        _progressDialog.cancel();
    }
    @Override
    public void commFailed(HttpsAsyncComm comm, String message) {
        // On failure the server's message is shown through the dialog, which then closes.
        _progressDialog.displayGenericErrorAndCancel(message);
    }

    /**
     * keyName becomes the JSON property name in the request body, and the field's text is its
     * value. Any editor action triggers the search, not only the search key.
     */
    protected void addSearch(EditText textInput, final String keyName) {
        final EditText finalText = textInput;
        finalText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        finalText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard is hidden before the request starts. Returning true consumes the
                // action, so the IME does not also handle it.
                Utils.hideKeyboard(getActivity(), getView());
                doLookup(keyName, v.getText().toString());
                return true;
            }
        });
        finalText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Leaving the field clears it, so a value typed earlier is not shown again after
                // focus returns.
                if ( ! hasFocus) {
                    finalText.setText("");
                }
            }
        });
    }

    private void doLookup(String key, String value) {
        // Null or empty text ends here, with no request and no dialog.
        if (value == null || value.length() == 0) {
            return;
        }
        Map<String, String> pairs = new HashMap<>(1);
        pairs.put(key, value);
        // The running lookup and its dialog are cancelled before both fields are replaced;
        // otherwise the old dialog would be left open with no reference to it.
        if (_vehicleListDownloader != null) {
            _vehicleListDownloader.cancel(true);
            _progressDialog.cancel();
        }
        _vehicleListDownloader = new VehicleListDownloader(this);
        _progressDialog = new HttpsAsyncProgressDialog(getActivity(), _vehicleListDownloader);
        _progressDialog.show();
        // The request starts only after the dialog is showing.
        _vehicleListDownloader.lookupVehicles(pairs);
    }
}
