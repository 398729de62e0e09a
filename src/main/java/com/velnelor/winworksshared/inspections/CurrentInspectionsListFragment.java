/*
 * Lists the inspections of the current work order or vehicle below a header row that starts a
 * download of inspection templates. Tapping an inspection prepares it for changes and pushes an
 * InspectionFragment with its index. Tapping the header shows a progress dialog while
 * InspectionListDownloader fetches templates. The IHttpsCommDelegate callbacks then either push an
 * InspectionListFragment with the templates or report an empty or failed download. Which list is
 * shown, and whether it may be uploaded directly, both follow from the work-order flag and from
 * what the shared context holds.
 */
package com.velnelor.winworksshared.inspections;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.velnelor.winworksshared.R;
import com.velnelor.winworksshared.custom_shared.BaseFragment;
import com.velnelor.winworksshared.custom_shared.HttpsAsyncComm;
import com.velnelor.winworksshared.custom_shared.HttpsAsyncProgressDialog;
import com.velnelor.winworksshared.custom_shared.IHttpsCommDelegate;
import com.velnelor.winworksshared.main.ContextHolder;

import java.util.ArrayList;
import java.util.List;

public class CurrentInspectionsListFragment extends BaseFragment implements AdapterView.OnItemClickListener, IHttpsCommDelegate {


    /**
     * When true, the work order's inspections are chosen over the vehicle's; the value is read
     * from the arguments in onCreate.
     */
    private boolean _isLinkedToWorkOrder = false;

    public static CurrentInspectionsListFragment newInstance(boolean isLinkedtoWorkOrder) {
        CurrentInspectionsListFragment fragment = new CurrentInspectionsListFragment();
        Bundle args = new Bundle();
        args.putBoolean("ExtraIsLinkedToWorkOrder", isLinkedtoWorkOrder);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Writing the flag back into the arguments keeps it for when the fragment is recreated,
        // since onCreate reads it from there.
        getArguments().putBoolean("ExtraIsLinkedToWorkOrder",_isLinkedToWorkOrder);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            _isLinkedToWorkOrder = getArguments().getBoolean("ExtraIsLinkedToWorkOrder");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.current_inspections_list_fragment, container, false);

        ListView listView = (ListView) v.findViewById(R.id.current_inspections_list_list);

        View header = inflater.inflate(R.layout.current_inspection_list_add_row, listView, false);
        header.setBackgroundResource(R.drawable.row_white);
        // The header is selectable, so clicks on it reach onItemClick as position 0.
        listView.addHeaderView(header, null, true);

        // The adapter gets the list that getInspections returns, so the rows match whatever the
        // shared context holds when the view is created.
        CurrentInspectionsListAdapter adapter = new CurrentInspectionsListAdapter(getActivity(), R.id.current_inspections_list_list, getInspections());
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(this);

        return v;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


        // Positions from the ListView include the header, so position 3 is the inspection at index
        // 2 of getInspections.
        if (position == 0) {

            getTemplates();

        } else {

            // position 0 is the header row
            getInspections().get(position - 1).prepareForChanges(false);
            // The index passed is into the same list that getInspections returns at this moment.
            getMainActivity().pushFragment(InspectionFragment.newInstance(_isLinkedToWorkOrder, position - 1, getIsDirectUploadable()));

        }


    }


    /**
     * Both fields are set by getTemplates and read by the comm callbacks, so those callbacks rely
     * on a download having been started there.
     */
    private InspectionListDownloader _templatesDownloader;
    private HttpsAsyncProgressDialog _templatesSpinner;

    private void getTemplates() {
        // A spinner left from an earlier tap is cancelled before a new downloader replaces the old
        // one.
        if (_templatesSpinner != null) {
            _templatesSpinner.cancel();
        }

        _templatesDownloader = new InspectionListDownloader(this);

        // The dialog is shown before the download begins, so it is on screen when a callback
        // cancels it.
        _templatesSpinner = new HttpsAsyncProgressDialog(getMainActivity(), _templatesDownloader);
        _templatesSpinner.show();

        _templatesDownloader.downloadTemplates();
    }

    // ================================= IHttpsCommDelegate Interface Methods =================================
    @Override
    public void finishedComm(HttpsAsyncComm comm) {
        _templatesSpinner.cancel();

        // An empty template list shows a notice dialog instead of pushing an empty list.
        if (_templatesDownloader.getInspections().size() > 0) {
            getMainActivity().pushFragment(InspectionListFragment.newInstance(_templatesDownloader.getInspections(), _isLinkedToWorkOrder, getIsDirectUploadable()));
        } else {
            new AlertDialog.Builder(getMainActivity())
                    .setTitle(R.string.notice_dialog_title)
                    .setMessage(R.string.inspection_list_download_empty)
                    .setPositiveButton(android.R.string.yes, null)
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
        }


    }

    @Override
    public void commFailed(HttpsAsyncComm comm, String errorDescription) {
        _templatesSpinner.displayErrorAndCancel(getString(R.string.inspection_list_download_error, errorDescription));

    }

    // =============================== PRIVATE =================================

    private List<Inspection> getInspections() {
        // The work order wins only when the flag is set and a work order exists; otherwise the
        // vehicle's list is used, and with neither an empty list not tied to any context object.
        if (_isLinkedToWorkOrder && ContextHolder.getVelnelorContext().workOrder != null) {
            return ContextHolder.getVelnelorContext().workOrder.getInspections();
        } else if (ContextHolder.getVelnelorContext().vehicle != null) {
            return ContextHolder.getVelnelorContext().vehicle.getInspections();
        } else {
            return new ArrayList<Inspection>();
        }
    }

    private boolean getIsDirectUploadable() {
        if (_isLinkedToWorkOrder && ContextHolder.getVelnelorContext().workOrder != null) {
            // A work order numbered "-1" is not directly uploadable, while a number such as "1042"
            // gives true. A vehicle alone counts as uploadable, and having neither as not.
            return !ContextHolder.getVelnelorContext().workOrder.getWONumber().equals("-1");
        } else if (ContextHolder.getVelnelorContext().vehicle != null) {
            return true;
        } else {
            return false;
        }
    }

}
