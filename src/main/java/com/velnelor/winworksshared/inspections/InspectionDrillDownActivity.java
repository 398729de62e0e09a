/*
 * Shows the items of one inspection in a swipeable pager, one fragment per item. The intent extras
 * give a linked-to-work-order flag, the inspection index and the starting item index. The
 * inspection itself is looked up in the shared context, and both the pager and each fragment work
 * from these indices rather than from object references. Closing the screen returns the index of
 * the page showing at that moment, and every pause saves the shared state.
 */
package com.velnelor.winworksshared.inspections;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velnelor.winworksshared.R;
import com.velnelor.winworksshared.main.ContextHolder;

public class InspectionDrillDownActivity extends FragmentActivity {

    private ViewPager _viewPager;
    /**
     * These defaults are kept when the intent has no extras.
     */
    private boolean _isLinkedToWorkOrder = false;
    private int _inspectionIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.inspection_item_pager);

        Bundle extras = getIntent().getExtras();
        int currentItemIndex = 0;
        if(extras != null){
            _isLinkedToWorkOrder = extras.getBoolean("ExtraIsLinkedToWorkOrder");
            _inspectionIndex = extras.getInt("InspectionIndex");
            Inspection inspection = ContextHolder.getVelnelorContext().getInspection(_isLinkedToWorkOrder, _inspectionIndex);
            setTitle(inspection.name);
            // Bundle.getInt returns 0 for a missing key, so the pager then opens on the first
            // item.
            currentItemIndex = extras.getInt("InspectionItemIndex");
        }

        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Create the adapter that will return a fragment for each inspection item.
        FragmentStatePagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        _viewPager = (ViewPager) findViewById(R.id.inspection_items_pager);
        _viewPager.setAdapter(sectionsPagerAdapter);

        // Set after the adapter is attached, so the requested page already exists.
        _viewPager.setCurrentItem(currentItemIndex);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_inspection_drill_down, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both the done item and the Home/Up button close the drill down.
        if(item.getItemId() == R.id.menu_inspection_drill_down_done
                || item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A {@link FragmentStatePagerAdapter} that returns a fragment corresponding to
     * each inspection item.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // The fragment receives indices only, and uses them to resolve the inspection and item
            // itself.
            return InspectionItemFragment.newInstance(_isLinkedToWorkOrder, _inspectionIndex, position);
        }

        @Override
        public int getCount() {
            // Looked up on every call, so the page count follows the current items list. A missing
            // inspection or list gives no pages.
            Inspection inspection = ContextHolder.getVelnelorContext().getInspection(_isLinkedToWorkOrder, _inspectionIndex);
            return inspection != null && inspection.items != null ? inspection.items.size() : 0;
        }

    }

    @Override
    public void finish() {
        Intent data = new Intent();
        // The done item and Home/Up both end here, so the caller always learns which item was last
        // shown.
        data.putExtra("InspectionItemIndex", _viewPager.getCurrentItem());
        setResult(RESULT_OK, data);
        super.finish();
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Runs on every pause, including when the activity finishes.
        ContextHolder.getVelnelorContext().saveState(this);

    }
}
