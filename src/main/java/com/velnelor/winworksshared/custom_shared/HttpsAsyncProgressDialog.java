/*
 * Shows an indeterminate busy dialog bound to a cancelable operation, such as an HttpsAsyncComm.
 * Cancelling the dialog, by back key or through displayErrorAndCancel, calls cancel(true) on that
 * operation. Errors appear in a separate alert, and then the busy dialog is cancelled.
 */
package com.velnelor.winworksshared.custom_shared;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.widget.ProgressBar;

import com.velnelor.winworksshared.R;

/**
 * Wires the async task into the busy progress dialog, so that cancelling the dialog cancels the task
 */
public class HttpsAsyncProgressDialog extends ProgressDialog {

    public HttpsAsyncProgressDialog(Context context, final ICancelable canceler) {
        super(context);
        setMessage("Please wait...");
        // Only the back key or a cancel() from code fires the listener below; a touch outside the
        // dialog is ignored.
        setCancelable(true);
        setCanceledOnTouchOutside(false);
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (canceler != null) {
                    canceler.cancel(true);
                }
                // The listener detaches itself, so later cancels of this dialog no longer reach
                // the canceler.
                setOnCancelListener(null);
            }
        });
    }

    @Override
    public void onStart() {
        // The progress view exists only once the dialog content is built, which is why the tint is
        // applied here.
        super.onStart();
        ((ProgressBar)findViewById(android.R.id.progress)).getIndeterminateDrawable().setColorFilter(getContext().getResources().getColor(R.color.title_green), android.graphics.PorterDuff.Mode.MULTIPLY);
    }

    /**
     * displays a generic error with the defined base, then cancel the displayed progress dialog
     * @param errorText detailing error information
     */
    public void displayGenericErrorAndCancel(String errorText){
        displayErrorAndCancel(getContext().getString(R.string.generic_download_error_intro) + errorText);
    }

    public void displayErrorAndCancel(String errorText) {
        String title;
        String message;
        if(errorText.contains("|")){
            // The first '|' splits title from message: "a|b|c" gives title "a" and message "b|c".
            int split = errorText.indexOf('|');
            title = errorText.substring(0, split);
            message = errorText.substring(split + 1);
        }
        else{
            title = getContext().getString(R.string.error_dialog_title);
            message = errorText;
        }
        new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();

        // This also fires the cancel listener, which cancels the bound task.
        cancel();
    }
}
