/*
 * Base fragment that reaches the main activity through ContextHolder and offers hooks for back
 * presses, visibility, permission results and string results, which do nothing unless a subclass
 * overrides them.
 */
package com.velnelor.winworksshared.custom_shared;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.velnelor.winworksshared.main.ContextHolder;
import com.velnelor.winworksshared.main.MainActivity;

public class BaseFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected MainActivity getMainActivity() {
        return ContextHolder.getVelnelorContext().getMainActivity();
    }

    /**
     * Subclasses that do not override this report true.
     */
    public boolean onBackPressed() {
        return true;
    }
    public void onMadeVisible() {}
    public void onPermissionGranted(int requestId) {}
    public void returnGenericString(int resultCode, String returnString) {}
}
