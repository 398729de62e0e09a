/*
 * Shows the preferences from R.xml.preferences and keeps each row's summary in step with its
 * stored value. onCreate registers for SharedPreferences changes and fills the summary of every
 * key already stored. Later changes arrive through onSharedPreferenceChanged, and onDestroy
 * unregisters the listener. onActivityCreated sets the fragment view's height to the summed
 * measured height of all rows.
 */
package com.velnelor.winworksshared.system_settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;

import com.velnelor.winworksshared.R;

import java.util.Set;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
{
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Context ctx = getActivity().getApplicationContext();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        sp.registerOnSharedPreferenceChangeListener(this);

        addPreferencesFromResource(R.xml.preferences);

        // Only keys that already hold a stored value get a summary here; a preference never saved
        // keeps its XML summary until it changes.
        Set<String> keys = sp.getAll().keySet();

        for (String key : keys)
        {
            UpdatePreferenceSummary(key);
        }
    }

    // This code gives the ListView the proper height to display on the preference fragment
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Runs only when the view exists and the list has an adapter; otherwise the height is left
        // as laid out.
        if (getView() != null)
        {
            ListView lv = getView().findViewById(android.R.id.list);
            Adapter adapter = lv.getAdapter();
            if (adapter != null)
            {
                // Each row is measured with an unspecified size (0, 0), and the heights are summed
                // with one divider per row; for example three 48px rows with 1px dividers give
                // 147px.
                int height = 0;
                for (int i = 0; i < adapter.getCount(); i++)
                {
                    View item = adapter.getView(i, null, lv);
                    item.measure(0, 0);
                    height += item.getMeasuredHeight();
                }
                ViewGroup.LayoutParams params = getView().getLayoutParams();
                params.height = height + (lv.getDividerHeight() * adapter.getCount());
                getView().setLayoutParams(params);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Matches the registration in onCreate, so no change callbacks reach this fragment after
        // it is destroyed.
        PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    // Listen for changes in the shared preferences
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key)
    {
        UpdatePreferenceSummary(key);
    }

    private void UpdatePreferenceSummary(String key)
    {
        // findPreference returns null for keys not shown on this screen, and neither instanceof
        // branch matches null, so those keys are ignored.
        Preference pref = findPreference(key);

        if (pref instanceof EditTextPreference)
        {
            EditTextPreference editTextPref = (EditTextPreference) pref;
            // For a HiddenEditTextPreference, getText returns the decrypted value; it is never
            // shown, and the summary becomes a fixed mask instead.
            String text = editTextPref.getText();

            if (text != null && text.length() > 0)
            {
                if (pref instanceof HiddenEditTextPreference)
                    pref.setSummary("*****");
                else
                    pref.setSummary(text);
            }
            else
            {
                pref.setSummary("");
            }
        }
        else if (pref instanceof ListPreference)
        {
            ListPreference listPref = (ListPreference) pref;
            // The summary shows the entry label for the stored value, not the raw value.
            pref.setSummary(listPref.getEntry());
        }
    }
}
