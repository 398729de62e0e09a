/*
 * Shows the greetings layout. MainActivity.requestGreetingsFragment pushes a new one onto the
 * current tab once the gesture has armed it.
 */
package com.velnelor.winworksshared.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnelor.winworksshared.R;
import com.velnelor.winworksshared.custom_shared.BaseFragment;

/**
 * The greetings screen that the armed long press opens.
 */
public class GreetingsFragment extends BaseFragment {

    public static GreetingsFragment newInstance() {
        return new GreetingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached here because the fragment manager adds it to the container.
        return inflater.inflate(R.layout.greetings_fragment, container, false);
    }
}
