/*
 * Hosts the settings screen layout and saves the shared context's state each time it pauses. It
 * also lets ConnectPseudoPreference refresh the status text of the CustomSettingsFragment in that
 * layout.
 */
package com.velnelor.winworksshared.system_settings;

import android.app.Activity;
import android.os.Bundle;

import com.velnelor.winworksshared.R;
import com.velnelor.winworksshared.main.ContextHolder;

public class SystemSettingsActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.system_settings_activity);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        ContextHolder.getVelnelorContext().saveState(this);
    }

    public void updateStatusText()
    {
        // Expects the layout to hold a CustomSettingsFragment with id settings_custom whose view
        // has already been created.
        CustomSettingsFragment f = (CustomSettingsFragment) getFragmentManager().findFragmentById(R.id.settings_custom);
        f.updateStatus();
    }
}
