/*
 * Work order list screen: a ListView with a fixed header row for opening a work order by number,
 * backed by WOListAdapter reading from a WOListDownloader. Each time the fragment is made visible,
 * or the menu asks for it, refreshWOList replaces the downloader and reloads. Tapping a row, or
 * entering a number in the header's dialog, puts a new WorkOrder into the shared context and
 * starts an InspectionListDownloader. Both downloads report to finishedComm and commFailed, which
 * share one progress dialog. For inspections, finishedComm routes to a template list, a
 * multi-inspection list or a single inspection screen, depending on the reply and the server
 * settings.
 */
package com.velnelor.winworksinspect.work_order;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.velnelor.winworksinspect.R;
import com.velnelor.winworksshared.custom_shared.BaseFragment;
import com.velnelor.winworksshared.custom_shared.HttpsAsyncComm;
import com.velnelor.winworksshared.custom_shared.HttpsAsyncProgressDialog;
import com.velnelor.winworksshared.custom_shared.IHttpsCommDelegate;
import com.velnelor.winworksshared.custom_shared.Utils;
import com.velnelor.winworksshared.inspections.CurrentInspectionsListFragment;
import com.velnelor.winworksshared.inspections.InspectionFragment;
import com.velnelor.winworksshared.inspections.InspectionListDownloader;
import com.velnelor.winworksshared.inspections.InspectionListFragment;
import com.velnelor.winworksshared.main.ContextHolder;
import com.velnelor.winworksshared.work_order.WorkOrder;

public class WOListFragment extends BaseFragment implements AdapterView.OnItemClickListener, IHttpsCommDelegate {

    private ListView _lvWOList;
    /**
     * Header row inflated in onCreateView; it carries its own click and long-click listeners,
     * which onDestroy removes.
     */
    private View _openWOByNumberRow;
    private WOListAdapter _woListAdapter;
    private WOListDownloader _woListDownloader;
    /**
     * One dialog field is shared by both downloads; it always refers to the dialog for whichever
     * download was started last.
     */
    private HttpsAsyncProgressDialog _progressDialog;
    private InspectionListDownloader _inspectionsDownloader;

    public static WOListFragment newInstance() {
        return new WOListFragment();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (_lvWOList != null) {
            _lvWOList.setOnItemClickListener(null);
            _lvWOList.setAdapter(null);
            _lvWOList = null;
        }

        // The adapter is created in onCreate, so it is present here; detaching its downloader
        // first means the adapter no longer reads a list that is about to be cleared.
        _woListAdapter.setWOListDownloader(null);
        _woListAdapter = null;

        if (_openWOByNumberRow != null) {
            _openWOByNumberRow.setOnClickListener(null);
            _openWOByNumberRow.setOnLongClickListener(null);
            _openWOByNumberRow = null;
        }

        if (_progressDialog != null) {
            _progressDialog.cancel();
            _progressDialog = null;
        }

        if (_woListDownloader != null) {
            // The published list is emptied before the task is cancelled, so anything still bound
            // to it shows no rows.
            _woListDownloader.clear();
            _woListDownloader.cancel(true);
            _woListDownloader = null;
        }

        if (_inspectionsDownloader != null) {
            _inspectionsDownloader.cancel(true);
            _inspectionsDownloader = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the framework would not call onCreateOptionsMenu or
        // onPrepareOptionsMenu for this fragment.
        setHasOptionsMenu(true);

        // The adapter is made once per fragment rather than per view, so it survives view
        // recreation and keeps its downloader.
        _woListAdapter = new WOListAdapter(getActivity(), R.id.wo_list_list);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wo_list_fragment, container, false);

        _lvWOList = (ListView) view.findViewById(R.id.wo_list_list);

        // Add a header to our work order list that will enable the user to download an open work order
        // by entering the work order number.
        _openWOByNumberRow = inflater.inflate(R.layout.wo_list_open_by_number_row, null);
        // The header is added before setAdapter, which older Android versions require; it occupies
        // position 0, so work order rows start at position 1.
        _lvWOList.addHeaderView(_openWOByNumberRow, null, true);

        _lvWOList.setAdapter(_woListAdapter);
        _lvWOList.setOnItemClickListener(this);

        _openWOByNumberRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The empty number is ignored because isUserInput is true; the number comes from
                // the dialog instead.
                downloadWorkOrder(true, "");
            }
        });

        // If the user long taps the open work order row, then request the Greetings fragment.
        _openWOByNumberRow.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The result of requestGreetingsFragment is returned as the consumed flag, so a
                // false result lets the long press fall through.
                return getMainActivity().requestGreetingsFragment();
            }
        });
        
        return view;
    }

    @Override
    public void onMadeVisible() {
        // The list is fetched again on every visit, which also cancels any list download still
        // running.
        refreshWOList();
    }

    @Override
    public void finishedComm(HttpsAsyncComm asyncComm) {
        // The dialog is closed for either download before the reference checks below.
        _progressDialog.cancel();

        // Both comparisons are by reference with the current fields, so a callback from a
        // downloader that has since been replaced takes neither branch.
        if (asyncComm == _woListDownloader) {
            // The downloader has already published its list in finishUp, so the adapter only needs
            // to be told to redraw.
            _woListAdapter.notifyDataSetChanged();
        } else if (asyncComm == _inspectionsDownloader) {
            if (_inspectionsDownloader.getInspections().size() == 0) {
                new AlertDialog.Builder(getMainActivity())
                        .setTitle(R.string.notice_dialog_title)
                        .setMessage(R.string.inspection_list_download_empty)
                        .setPositiveButton(android.R.string.yes, null)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            } else {
                // Only the first inspection's isTemplate flag decides how the whole list is
                // treated.
                if (_inspectionsDownloader.getInspections().get(0).isTemplate) {
                    // Templates were returned. Show them as a list of template inspections.
                    getMainActivity().pushFragment(InspectionListFragment.newInstance(_inspectionsDownloader.getInspections(),
                        true, true));
                } else {
                    // Real inspection were returned so we are either in single or multi-inspection mode. When single inspection,
                    // jump directly to inspection fragment. Otherwise use the list fragment.
                    if (ContextHolder.getVelnelorContext().getServerSettings().multiWOInsp) {
                        // In multi-inspection mode all downloaded inspections replace those on the
                        // context work order that downloadWorkOrder set up.
                        ContextHolder.getVelnelorContext().workOrder.overwriteInspections(_inspectionsDownloader.getInspections());
                        getMainActivity().pushFragment(CurrentInspectionsListFragment.newInstance(true));
                    }
                    else {
                        // Single-inspection mode: open the first inspection directly.
                        ContextHolder.getVelnelorContext().workOrder.setInspection(_inspectionsDownloader.getInspections().get(0), 0);
                        // Index 0 here matches the slot that setInspection just filled.
                        getMainActivity().pushFragment(InspectionFragment.newInstance(true, 0, true));
                    }
                }
            }
        }
    }

    @Override
    public void commFailed(HttpsAsyncComm asyncComm, String errorMessage) {
        _progressDialog.displayErrorAndCancel(errorMessage);
        // After a failed list refresh the adapter still points at the new, empty downloader, so
        // this redraw shows an empty list.
        _woListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The first row of our list of work orders is not a work order. It is the open work order by number row.
        // Consequently, we need to subtract one from the position retrieved in this call in order to index
        // into our work order list.
        downloadWorkOrder(false, _woListDownloader.objectInListAtIndex(position - 1).wONumber);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_wolist, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.wolist_include_estimates:
                // The checkable item is toggled by hand, and the new state goes into the shared
                // woListOptions so the next getWOList request includes it.
                item.setChecked(!item.isChecked());
                ContextHolder.getVelnelorContext().woListOptions.includeEstimates = item.isChecked();
                refreshWOList();
                return true;
            case R.id.wolist_refresh:
                refreshWOList();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The check mark is reset from the shared options every time the menu is prepared, so it
        // matches includeEstimates even after the fragment is recreated.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            if (menuItem.getItemId() == R.id.wolist_include_estimates) {
                menuItem.setChecked(ContextHolder.getVelnelorContext().woListOptions.includeEstimates);
            }
        }
    }

    private void downloadWorkOrder(boolean isUserInput, String woNumber) {
        // Routes to the number dialog when isUserInput is true; otherwise woNumber is downloaded
        // directly.
        if (isUserInput) {
            downloadWorkOrderByUserInputWONumber();
        } else {
            downloadWorkOrder(woNumber);
        }
    }

    private void downloadWorkOrderByUserInputWONumber() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        alert.setTitle(R.string.open_wo_title);

        final EditText input = new EditText(getActivity());
        // A number-class input type brings up the numeric keyboard for entry.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        alert.setView(input);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String woNumberUser = input.getText().toString();
                // An empty entry or one longer than 9 characters only shows a toast and downloads
                // nothing; the keyboard is hidden in all three cases.
                if (woNumberUser.length() == 0) {
                    Toast.makeText(getActivity(), "Please enter a work order number", Toast.LENGTH_SHORT).show();
                } else if (woNumberUser.length() > 9) {
                    Toast.makeText(getActivity(), "Work order number must be 9 digits or less",
                            Toast.LENGTH_SHORT).show();
                } else {
                    // Left-pad the entered number with zeros to 9 digits
                    final String woNumber = new StringBuilder("000000000".substring(woNumberUser
                            .length()) + woNumberUser).toString();
                    downloadWorkOrder(woNumber);
                }
                Utils.hideKeyboard(getActivity(), input);
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Utils.hideKeyboard(getActivity(), input);
            }
        });

        // The keyboard is asked for before the dialog appears, and both buttons hide it again.
        Utils.showKeyboard(getActivity(), true);
        alert.show();
    }

    private void downloadWorkOrder(String woNumber) {
        // A fresh WorkOrder is built from the number and curMobileWOInt, and resetVehicleAndWO
        // sets it as current with no vehicle, before the inspections that finishedComm stores on
        // it arrive.
        WorkOrder workOrder =  new WorkOrder(woNumber, ContextHolder.getVelnelorContext().curMobileWOInt);
        ContextHolder.getVelnelorContext().resetVehicleAndWO(null, workOrder);

        if (_inspectionsDownloader != null) {
            // An earlier inspections download still running is cancelled before this one replaces
            // it.
            _inspectionsDownloader.cancel(true);
        }

        _inspectionsDownloader = new InspectionListDownloader(this);
        _progressDialog = new HttpsAsyncProgressDialog(getActivity(), _inspectionsDownloader);
        _progressDialog.show();

        _inspectionsDownloader.downloadInspectionsByWONumber(woNumber);
    }

    private void refreshWOList() {
        // The old task is cancelled and its list emptied before the new downloader takes its
        // place.
        if (_woListDownloader != null) {
            _woListDownloader.cancel(true);
            _woListDownloader.clear();
        }

        _woListDownloader = new WOListDownloader(this);
        // The adapter switches to the new, empty downloader before the request goes out, and the
        // list is told. It therefore shows no rows until finishedComm calls notifyDataSetChanged.
        _woListAdapter.setWOListDownloader(_woListDownloader);
        _woListAdapter.notifyDataSetChanged();
        _progressDialog = new HttpsAsyncProgressDialog(getActivity(), _woListDownloader);
        _progressDialog.show();

        // The request is sent last, after the adapter and dialog are tied to this downloader.
        _woListDownloader.getWOList();
    }
}
