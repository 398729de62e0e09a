/*
 * Shows the connection status, config version, tracked item count and a privacy link, reading
 * every value from the shared context when the view is created. updateStatus rewrites only the
 * status label. It must run after onCreateView, because it uses the label found there.
 */
package com.velnelor.winworksshared.system_settings;

import android.app.Fragment;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnelor.winworksshared.R;
import com.velnelor.winworksshared.custom_shared.TextDisplayRow;
import com.velnelor.winworksshared.main.ContextHolder;

public class CustomSettingsFragment extends Fragment
{
    /**
     * Assigned in onCreateView; null until the view exists.
     */
    private TextView _lblStatus;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.settings_custom_fragment, container, false);

        _lblStatus = v.findViewById(R.id.settings_status);
        _lblStatus.setText(getStatusText());

        ((TextDisplayRow) v.findViewById(R.id.settings_lbl_version)).displayText.setText(ContextHolder.getVelnelorContext().getConfigVersion());
        ((TextDisplayRow)v.findViewById(R.id.settings_lbl_tracked_items)).displayText
                .setText(Integer.toString(ContextHolder.getVelnelorContext().getTrackedItemsCount()));

        ((TextView) v.findViewById(R.id.settings_lbl_privacy)).setMovementMethod(LinkMovementMethod.getInstance());

        return v;
    }

    /**
     * Called through SystemSettingsActivity.updateStatusText once a connection attempt ends, so
     * the label reflects the new connection state.
     */
    public void updateStatus()
    {
        _lblStatus.setText(getStatusText());
    }

    private String getStatusText()
    {
        // The text depends only on isConnected, and both variants end with the device name from
        // getDuid, e.g. "Not connected. Your device name is X."
        if (ContextHolder.getVelnelorContext().isConnected())
        {
            return getConnectedStatusLabelText();
        }

        return getNotConnectedStatusLabelText();
    }

    private String getConnectedStatusLabelText()
    {
        // The shop name is read from the shared server settings at call time, and two spaces
        // follow its period.
        return "Connected to " + ContextHolder.getVelnelorContext().getServerSettings().shopName + ".  " +
                "Your device name is " + ContextHolder.getVelnelorContext().getDuid() + ".";
    }

    private String getNotConnectedStatusLabelText()
    {
        return "Not connected. Your device name is " + ContextHolder.getVelnelorContext().getDuid() + ".";
    }
}
