/*
 * Turns a preference row into a button that logs in to the server and downloads its settings;
 * onClick does not call super, so the text editor dialog never opens. If the shared context has no
 * vehicle, onClick connects at once. Otherwise it asks for confirmation first, and a Yes tap comes
 * back through onClick(DialogInterface, int). connect resets the connection, replaces any running
 * SettingsDownloader, shows a progress dialog tied to it and starts the request. The downloader
 * then calls finishedComm or commFailed, which close that dialog and show the result. The hosting
 * Context must be a SystemSettingsActivity, because updateStatus casts it to refresh the status
 * text.
 */
package com.velnelor.winworksshared.system_settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

import com.velnelor.winworksshared.R;
import com.velnelor.winworksshared.custom_shared.HttpsAsyncComm;
import com.velnelor.winworksshared.custom_shared.HttpsAsyncProgressDialog;
import com.velnelor.winworksshared.custom_shared.IHttpsCommDelegate;
import com.velnelor.winworksshared.main.ContextHolder;

import java.util.regex.Pattern;

public class ConnectPseudoPreference extends EditTextPreference implements IHttpsCommDelegate, DialogInterface.OnClickListener
{
    /**
     * The download in flight, or null; onActivityDestroy cancels it and clears the field.
     */
    private SettingsDownloader settingsDownloader;
    /**
     * Created in connect and cancelled by both completion callbacks, so those callbacks rely on
     * connect having run first.
     */
    private HttpsAsyncProgressDialog mDialog;

    public ConnectPseudoPreference(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public ConnectPseudoPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ConnectPseudoPreference(Context context)
    {
        super(context);
    }

    @Override
    public void onActivityDestroy()
    {
        super.onActivityDestroy();

        if (settingsDownloader != null)
        {
            settingsDownloader.cancel(true);
            settingsDownloader = null;
        }
    }

    @Override
    protected void onClick()
    {
        // With no vehicle in the shared context the login starts at once; otherwise a yes/no
        // warning is shown, worded for a work order when one is open.
        if (ContextHolder.getVelnelorContext().vehicle == null)
        {
            connect();
        }
        else
        {
            String message;

            if (ContextHolder.getVelnelorContext().workOrder == null)
            {
                message = getContext().getString(R.string.confirm_vehicle_connection_attempt);
            }
            else
            {
                message = getContext().getString(R.string.confirm_wo_connection_attempt);
            }

            // Passing this as the positive listener sends a Yes tap to onClick(DialogInterface,
            // int); No only dismisses. setIcon is applied to the AlertDialog that show() returns.
            new AlertDialog.Builder(getContext())
                    .setTitle(getContext().getString(R.string.warn_dialog_title))
                    .setMessage(message)
                    .setPositiveButton(R.string.yes,this)
                    .setNegativeButton(R.string.no, null)
                    .show()
                    .setIcon(android.R.drawable.ic_dialog_alert);
        }
    }

    private void connect()
    {
        // The shared context's connection state is reset before each login attempt.
        ContextHolder.getVelnelorContext().resetConnection();

        // Cancel any settings download still running
        if (settingsDownloader != null)
            settingsDownloader.cancel(true);

        // A new downloader is built for every attempt, because an AsyncTask instance can be
        // executed only once.
        settingsDownloader = new SettingsDownloader(this);

        // Show wait spinner
        mDialog = new HttpsAsyncProgressDialog(this.getContext(), settingsDownloader);
        mDialog.show();

        settingsDownloader.connect();
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Only the Yes button of the confirmation dialog starts a connection.
        if (which == DialogInterface.BUTTON_POSITIVE)
        {
            connect();
        }
    }

    @Override
    public void finishedComm(HttpsAsyncComm httpsCommInstance)
    {
        mDialog.cancel();

        // On success the current Wi-Fi SSID is recorded, and the shop name from the downloaded
        // settings is appended to the success message.
        ContextHolder.getVelnelorContext().getServerSettings().saveCurrentSSID(getContext());
        String successMessage = getContext().getString(R.string.settings_success_msg)
                + " " + ContextHolder.getVelnelorContext().getServerSettings().shopName;

        updateStatus(new String[]{getContext().getString(R.string.settings_success_title), successMessage});
    }

    @Override
    public void commFailed(HttpsAsyncComm httpsCommInstance, String response)
    {
        mDialog.cancel();

        // A response of the form "Title|Message" becomes the dialog title and message; for example
        // "Login failed|Bad password" splits into two parts. Text with no bar or with more than
        // one bar is shown whole under "Connection Error". Pattern.quote is needed because "|"
        // alone is a regex alternation that matches the empty string.
        String[] statusLines = response.split(Pattern.quote("|"));
        if (statusLines.length != 2)
        {
            statusLines = new String[]{"Connection Error", response};
        }

        updateStatus(statusLines);
    }

    private void updateStatus(String[] statusLines)
    {
        // statusLines needs at least two entries; both callers pass exactly two.
        new AlertDialog.Builder(getContext())
                .setTitle(statusLines[0])
                .setMessage(statusLines[1])
                .setPositiveButton(android.R.string.yes, null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();

        ((SystemSettingsActivity) getContext()).updateStatusText();
    }
}
