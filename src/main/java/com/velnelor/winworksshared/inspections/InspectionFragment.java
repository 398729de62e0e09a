/*
 * Shows one inspection's items in a list and drives editing, uploading, reloading, removing and
 * photo capture for it. The fragment keeps no reference to the inspection; every access goes
 * through getInspection, which looks it up by index on the shared context's work order or vehicle.
 * Rows talk to the fragment through local broadcasts that carry a controller id and an item index,
 * and the receiver turns them into row refreshes, camera captures or child activities. Each
 * network request is an HttpsAsyncComm with its own progress dialog, and finishedComm and
 * commFailed tell the requests apart by identity and type. Photo capture runs camera permission,
 * then storage permission, then the capture launcher, with _cameraIndex carrying the item index
 * through that chain.
 */
package com.velnelor.winworksshared.inspections;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velnelor.winworksshared.R;
import com.velnelor.winworksshared.custom_shared.AutoFitTextView;
import com.velnelor.winworksshared.custom_shared.BaseFragment;
import com.velnelor.winworksshared.custom_shared.HttpsAsyncComm;
import com.velnelor.winworksshared.custom_shared.HttpsAsyncProgressDialog;
import com.velnelor.winworksshared.custom_shared.IHttpsCommDelegate;
import com.velnelor.winworksshared.custom_shared.UploaderProgressDialog;
import com.velnelor.winworksshared.files.FileHandler;
import com.velnelor.winworksshared.main.ContextHolder;

import java.io.File;

/**
 * Implements IHttpsCommDelegate so the uploader, remover and downloader it creates report back to
 * finishedComm or commFailed.
 */
public class InspectionFragment extends BaseFragment implements IHttpsCommDelegate {

    //region Private static constant
    private static final int DrillDownActivityRequestCode = 2;
    /**
     * Matched in onActivityResult, which forwards the result to the current item's file handler in
     * the same way the capture launcher callback does.
     */
    private static final int CameraActivityRequestCode = 3;
    /**
     * Used when opening FullImageViewActivity; onActivityResult has no branch for this code, so
     * that activity's result is ignored.
     */
    private static final int FullFileViewActivityRequestCode = 4;
    /**
     * Argument key for the direct-upload flag, written by newInstance and onPause and read by
     * onCreate.
     */
    private static final String kAllowDirectInspectionUpload = "AllowDirectInspectionUpload";
    //endregion

    //region Private fields
    private int _cameraIndex = 0;
    /**
     * Shown during an upload; it is cancelled when an InspectionUploader other than the remover
     * reports back, and in onDestroy.
     */
    private UploaderProgressDialog _progressDialog;
    /**
     * When false, menu item 0 is retitled Done, and remove() deletes the inspection locally
     * instead of asking the server.
     */
    private boolean _allowDirectInspectionUpload = false;
    /**
     * Chooses whether getInspection reads from the work order or the vehicle; it is also passed to
     * the context when removing and finishing.
     */
    private boolean _isLinkedToWorkOrder = false;
    /**
     * A position in the owner's inspection list, not an id, so it must stay valid for as long as
     * the fragment uses it.
     */
    private int _inspectionIndex = 0;
    /**
     * Set by requestReload; any earlier dialog is cancelled before it is replaced.
     */
    private HttpsAsyncProgressDialog _inspectionReloadProgressDialog;
    /**
     * Set by removeFromServer and cancelled when the remover reports success or failure.
     */
    private HttpsAsyncProgressDialog _inspectionRemovalProgressDialog;
    /**
     * Kept so the callbacks can pick out the removal request by identity, because removal and
     * upload are both InspectionUploader instances.
     */
    private InspectionUploader _inspectionRemover;
    /**
     * Cleared in onDestroy; the receiver and the callbacks read it.
     */
    private ListView _listView;
    //endregion

    // Launcher for requesting CAMERA permission
    private ActivityResultLauncher<String> cameraPermissionRequestLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            isGranted -> {
                // A grant goes straight on to the storage check, so the user does not have to
                // start the capture again.
                if (isGranted) {
                    checkStoragePermissionAndStartCamera();
                } else {
                    // Permission denied
                    Toast.makeText(getActivity(), "Go to settings and enable camera permission to use this feature", Toast.LENGTH_LONG).show();
                }
            });
    // Launcher for requesting storage permissions
    private ActivityResultLauncher<String> storagePermissionRequestLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            isGranted -> {
                // Storage was the last permission needed, so a grant opens the camera at once.
                if (isGranted) {
                    startDefaultCamera();
                } else {
                    // On denial no capture file is created; _cameraIndex keeps the index of the
                    // item that asked.
                    Toast.makeText(getActivity(), "Storage permission is required to save photos", Toast.LENGTH_LONG).show();
                }
            });
    // Launcher for taking pictures
    private ActivityResultLauncher<Intent> takePictureLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // On RESULT_OK the camera app has written into the file whose URI was passed in
                // EXTRA_OUTPUT.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    // _cameraIndex was saved before the permission chain started, because the
                    // launchers carry no item index.
                    getInspection().items.get(_cameraIndex).getItemFile().onReturnFromCreateActivity(Activity.RESULT_OK);
                    // The item's file handler has already been told about the capture before this
                    // toast appears.
                    Toast.makeText(getActivity(), "Photo saved", Toast.LENGTH_SHORT).show();
                } else {
                    // A cancel is passed on too, so the unused capture file is removed.
                    getInspection().items.get(_cameraIndex).getItemFile().onReturnFromCreateActivity(result.getResultCode());
                }
            });
    //region MessageReceiver
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

        // Handles all six actions in the filter, each only for a row of this inspection that is
        // currently on screen.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Identifies which inspection's rows sent the broadcast, since other fragments may be
            // listening for the same actions.
            String controllerId = intent.getStringExtra("FileListControllerId");
            // The comparison is called on the inspection's own id, so a missing extra only makes
            // the match fail; when getInspection returns null the broadcast is ignored.
            if (getInspection() != null && getInspection().getControllerId().equalsIgnoreCase(controllerId)) {
                // When the extra is missing this falls back to item 0.
                int index = intent.getIntExtra("InspectionItemIndex", 0);
                // Indices outside the adapter's range are dropped before any row or item is
                // touched.
                if (index >= 0 && index < _listView.getCount()) {
                    // getChildAt counts only visible children, so the absolute index is shifted by
                    // the first visible position: index 12 with first visible 10 gives child 2.
                    // Rows off screen give null.
                    View view = _listView.getChildAt(index - _listView.getFirstVisiblePosition());
                    // Every action, including camera and drill-down requests, is ignored when the
                    // row is not visible.
                    if (view != null) {
                        // Actions are compared case-insensitively; the filter lets through only
                        // the six listed in onCreate.
                        if (intent.getAction().equalsIgnoreCase("NotificationInspectionItemStatusChanged")) {
                            ((InspectionItemListAdapter) _listView.getAdapter()).updateStatus(index, view);
                        } else if (intent.getAction().equalsIgnoreCase("NotificationFileHandlerChanged")) {
                            // Passed to the adapter to choose how the row shows its file; it
                            // defaults to false.
                            boolean isIcon = intent.getBooleanExtra("IsIcon", false);
                            ((InspectionItemListAdapter) _listView.getAdapter()).configureFile(index, view, isIcon);
                        } else if (intent.getAction().equalsIgnoreCase("NotificationInspectionItemChanged")) {
                            ((InspectionItemListAdapter) _listView.getAdapter()).configureView(index, view);
                        } else if (intent.getAction().equalsIgnoreCase("NotificationInspectionItemRequestedCamera")) {
                            // Camera requests go through the permission chain rather than straight
                            // to an activity.
                            startCameraActivity(index);
                        } else {
                            // The remaining actions start a child activity; any other action
                            // leaves the intent null and nothing starts.
                            Intent newActivity = null;
                            int requestCode = 0;
                            // Drill-down results come back to onActivityResult, which scrolls the
                            // list to the returned item.
                            if (intent.getAction().equalsIgnoreCase("NotificationInspectionItemRequestedDrillDown")) {
                                newActivity = new Intent(getActivity(), InspectionDrillDownActivity.class);
                                requestCode = InspectionFragment.DrillDownActivityRequestCode;
                            } else if (intent.getAction().equalsIgnoreCase("NotificationInspectionItemRequestedFullFileView")) {
                                // Full file view reuses the same extras as drill-down.
                                newActivity = new Intent(getActivity(), FullImageViewActivity.class);
                                requestCode = InspectionFragment.FullFileViewActivityRequestCode;
                            }
                            // Guards against an action that matched neither branch.
                            if (newActivity != null) {
                                // The child gets the same keys as the fragment's arguments, so it
                                // can look up the same inspection and item through the shared
                                // context.
                                newActivity.putExtra("ExtraIsLinkedToWorkOrder", _isLinkedToWorkOrder);
                                newActivity.putExtra("InspectionIndex", _inspectionIndex);
                                newActivity.putExtra("InspectionItemIndex", index);
                                // Started from the fragment, not from the anonymous receiver, so
                                // the result is delivered to this fragment's onActivityResult.
                                InspectionFragment.this.startActivityForResult(newActivity, requestCode);
                            }
                        }
                    }
                }
            }
        }

    };
    //endregion

    //region Public members
    public static InspectionFragment newInstance(boolean isLinkedToWorkOrder, int inspectionIndex, boolean allowDirectUpload) {
        // Callers must use this factory, because onCreate reads its settings only from the
        // arguments bundle.
        InspectionFragment fragment = new InspectionFragment();
        Bundle args = new Bundle();
        // The keys written here are the ones onCreate reads back and onPause writes again.
        args.putBoolean("ExtraIsLinkedToWorkOrder", isLinkedToWorkOrder);
        args.putInt("InspectionIndex", inspectionIndex);
        // The direct-upload flag travels under its own constant key.
        args.putBoolean(InspectionFragment.kAllowDirectInspectionUpload, allowDirectUpload);
        fragment.setArguments(args);
        // The vehicle or the work order records the open inspection, so its tab reopens on it.
        if (!isLinkedToWorkOrder && ContextHolder.getVelnelorContext().vehicle != null) {
            // When the owner for the chosen mode is null, neither branch runs and nothing is
            // recorded.
            ContextHolder.getVelnelorContext().vehicle.setCurrentInspectionIndex(inspectionIndex);
        } else if (isLinkedToWorkOrder && ContextHolder.getVelnelorContext().workOrder != null) {
            // Work-order inspections record their index on the work order instead of on the
            // vehicle.
            ContextHolder.getVelnelorContext().workOrder.setCurrentInspectionIndex(inspectionIndex);
        }
        // The arguments are attached before the fragment is returned, so onCreate can rely on
        // them.
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // FileIndex exists only after onPause has stored it; on first creation getInt returns
            // 0.
            _cameraIndex = getArguments().getInt("FileIndex");
            _inspectionIndex = getArguments().getInt("InspectionIndex");
            _isLinkedToWorkOrder = getArguments().getBoolean("ExtraIsLinkedToWorkOrder");
            // The default of false means that when the key is absent the Upload item becomes Done.
            _allowDirectInspectionUpload = getArguments().getBoolean(InspectionFragment.kAllowDirectInspectionUpload, false);
        }
        // Without this the fragment's menu callbacks are not called.
        setHasOptionsMenu(true);
        // The filter holds exactly the actions onReceive dispatches on.
        IntentFilter filter = new IntentFilter("NotificationInspectionItemStatusChanged");
        filter.addAction("NotificationFileHandlerChanged");
        filter.addAction("NotificationInspectionItemChanged");
        filter.addAction("NotificationInspectionItemRequestedDrillDown");
        filter.addAction("NotificationInspectionItemRequestedFullFileView");
        // The camera action adds the permission chain to the actions handled here.
        filter.addAction("NotificationInspectionItemRequestedCamera");
        // Register to receive messages.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.inspection_fragment, container, false);
        // The title is set once here; a reload does not update it.
        AutoFitTextView titleLabel = (AutoFitTextView) view.findViewById(R.id.inspection_text_name);
        // getInspection must not be null here, because name is read directly.
        titleLabel.setText(getInspection().name);
        // The receiver and the callbacks use this list to find rows and the adapter.
        _listView = (ListView) view.findViewById(R.id.inspection_list_inspection_items);
        // Builds the adapter on the items list of the inspection currently held by the context.
        initAdapter();
        // Long presses open the per-item menu built in onCreateContextMenu.
        _listView.setLongClickable(true);
        InspectionFragment.this.registerForContextMenu(_listView);
        return view;
    }

    /**
     * A reload swaps in a new inspection object, so the adapter is rebuilt on its items rather
     * than refreshed.
     */
    private void initAdapter() {
        InspectionItemListAdapter adapter = new InspectionItemListAdapter(this.getActivity(), R.id.inspection_list_inspection_items, getInspection().items);
        _listView.setAdapter(adapter);
    }

    /**
     * Writes the working state back into the arguments, so onCreate can restore it when the
     * fragment is created again.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Saves which item a pending capture belongs to.
        getArguments().putInt("FileIndex", _cameraIndex);
        getArguments().putInt("InspectionIndex", _inspectionIndex);
        getArguments().putBoolean("ExtraIsLinkedToWorkOrder", _isLinkedToWorkOrder);
        getArguments().putBoolean(InspectionFragment.kAllowDirectInspectionUpload, _allowDirectInspectionUpload);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After this no row broadcast can reach the fragment once _listView is cleared.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        // Each progress dialog is cancelled and cleared so it does not outlive the fragment.
        if (_progressDialog != null) {
            _progressDialog.cancel();
            _progressDialog = null;
        }
        if (_inspectionReloadProgressDialog != null) {
            _inspectionReloadProgressDialog.cancel();
            _inspectionReloadProgressDialog = null;
        }
        if (_inspectionRemovalProgressDialog != null) {
            _inspectionRemovalProgressDialog.cancel();
            _inspectionRemovalProgressDialog = null;
        }

        // The null check covers a fragment whose view was never created.
        if (_listView != null) {
            unregisterForContextMenu(_listView);
            _listView = null;
        }
    }

    /**
     * The work order is used only when the fragment is linked to it and it exists; otherwise the
     * vehicle is used, and null comes back when neither exists.
     */
    private Inspection getInspection() {
        if (_isLinkedToWorkOrder && ContextHolder.getVelnelorContext().workOrder != null) {
            return ContextHolder.getVelnelorContext().workOrder.getInspectionAtIndex(_inspectionIndex);
        } else if (ContextHolder.getVelnelorContext().vehicle != null) {
            return ContextHolder.getVelnelorContext().vehicle.getInspectionAtIndex(_inspectionIndex);
        }
        return null;
    }
    //endregion

    @Override
    public boolean onBackPressed() {
        // Asks what to do with unsaved changes: Yes uploads, Discard calls cancelInspection, and
        // Cancel closes the dialog with no effect.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Unsaved Changes");
        builder.setMessage("Would you like to save your changes?");
        builder.setPositiveButton("Yes", (dialog, id) -> {
            // Uploads whatever the direct-upload setting is.
            this.requestUpload();
        });
        builder.setNegativeButton("Discard Changes", (dialog, id) -> {
            // For a first-time load this removes the inspection; otherwise it throws away the
            // edits.
            cancelInspection();
        });
        builder.setNeutralButton("Cancel", (dialog, id) -> {
            // Do nothing
        });
        builder.show();
        // The dialog is only shown here; the chosen action runs later in its button handler.
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_inspection, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Item 3 is hidden for inspections marked as added.
        menu.getItem(3).setVisible(!getInspection().wasAdded);
        if (!_allowDirectInspectionUpload) {
            // Because onOptionsItemSelected dispatches by title, renaming item 0 changes which
            // branch handles it.
            MenuItem doneItem = menu.getItem(0);
            // With direct upload off, saving commits locally instead of uploading.
            doneItem.setTitle(R.string.menu_item_done);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items are matched by title text, not by id.
        if (item.getTitle().equals(getString(R.string.menu_item_reload))) {
            requestReload();
        } else if (item.getTitle().equals(getString(R.string.menu_item_upload))) {
            requestUpload();
        } else if (item.getTitle().equals(getString(R.string.menu_item_done))) {
            // Commits the edits locally, with no network call, and then finishes.
            getInspection().commitChanges(false);
            notifyFinish();
        } else if (item.getTitle().equals(getString(R.string.menu_item_remove))) {
            // Removal always asks for confirmation first.
            removeWithCheck();
        } else if (item.getTitle().equals(getString(R.string.menu_item_cancel))) {
            cancelInspection();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Fetches the inspection again from the server by work-order number and inspection number;
     * finishedComm replaces the local copy.
     */
    private void requestReload() {
        // Cancels a reload dialog that is still open before making a new one.
        if (_inspectionReloadProgressDialog != null) {
            _inspectionReloadProgressDialog.cancel();
        }
        InspectionListDownloader downloader = new InspectionListDownloader(this);
        _inspectionReloadProgressDialog = new HttpsAsyncProgressDialog(getActivity(), downloader);
        _inspectionReloadProgressDialog.show();
        // Both keys are read from the inspection as it is before the reload.
        downloader.downloadInspectionByWONumberAndInspectNum(getInspection().getWorkOrderNumber(), getInspection().inspectNum);
    }

    /**
     * Shows the upload dialog and starts the upload; the result comes back through the
     * IHttpsCommDelegate callbacks.
     */
    private void requestUpload() {
        _progressDialog = new UploaderProgressDialog(getActivity());
        _progressDialog.show();
        // Once an upload has been tried, a later cancel abandons changes instead of removing the
        // inspection.
        getInspection().isFirstTimeLoad = false;
        getInspection().upload(this);
    }

    private void removeWithCheck() {
        new AlertDialog.Builder(getActivity())
                .setTitle(getActivity().getString(R.string.error_dialog_title))
                .setMessage(getString(R.string.inspection_remove_confirmation))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    // Runs only after the user confirms with Yes; No closes the dialog and does
                    // nothing.
                    public void onClick(DialogInterface dialog, int which) {
                        // Really remove
                        remove();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Chooses between dropping the inspection and discarding edits, based on isFirstTimeLoad.
     */
    private void cancelInspection() {
        if (getInspection().isFirstTimeLoad) {
            remove();   // If you add and then cancel you end up removing an inspection.
        } else {
            // The local edits are discarded, then the screen finishes.
            getInspection().abandonChanges(false);
            notifyFinish();
        }
    }

    private void remove() {
        // Deletes locally when the inspection is a first-time load or direct upload is off;
        // otherwise the server is asked first and the local removal waits for its success.
        if (getInspection().isFirstTimeLoad || !_allowDirectInspectionUpload) {
            this.removeLocally(true);
        } else {
            removeFromServer();
        }
    }

    /**
     * shouldNotify is false after a server removal, because the success dialog calls notifyFinish
     * when it is dismissed.
     */
    private void removeLocally(boolean shouldNotify) {
        // Removes by owner type and index from the context's list.
        ContextHolder.getVelnelorContext().removeInspection(_isLinkedToWorkOrder, _inspectionIndex);
        if (shouldNotify) notifyFinish();
    }

    /**
     * Starts the server removal; finishedComm or commFailed finishes the job.
     */
    private void removeFromServer() {
        if (_inspectionRemovalProgressDialog != null) {
            _inspectionRemovalProgressDialog.cancel();
        }
        _inspectionRemover = new InspectionUploader(this);
        // Uses getMainActivity as the dialog's context.
        _inspectionRemovalProgressDialog = new HttpsAsyncProgressDialog(getMainActivity(), _inspectionRemover);
        _inspectionRemovalProgressDialog.show();
        _inspectionRemover.removeInspection(getInspection());
    }

    // region Implementation of IHttpsCommDelegate
    @Override
    public void finishedComm(HttpsAsyncComm comm) {
        // The remover is tested first, since it is also an InspectionUploader and would otherwise
        // be taken for an upload.
        if (comm.equals(_inspectionRemover)) {
            _inspectionRemovalProgressDialog.cancel();
            // The server has already removed it, so only the local copy is deleted here.
            removeLocally(false);
            finishWithMessage(getString(R.string.inspection_removal_success));
        } else if (comm instanceof InspectionUploader) {
            // Any other InspectionUploader is taken to be the upload started by requestUpload.
            _progressDialog.cancel();
            finishWithMessage(getString(R.string.inspection_upload_success));
        } else {
            // Any other request is taken to be the reload downloader, and the cast relies on that.
            InspectionListDownloader downloader = (InspectionListDownloader) comm;
            // An empty result, or a template in first place, means the inspection no longer exists
            // on the server; it is removed locally and the fragment finishes.
            if (downloader.countOfList() == 0 || downloader.objectInListAtIndex(0).isTemplate) {
                displayMessage(getString(R.string.inspection_reload_missing));
                removeLocally(true);
            } else {
                if (_isLinkedToWorkOrder) {
                    // The downloaded inspection replaces the local one at the same index, so
                    // getInspection returns the new object from now on.
                    ContextHolder.getVelnelorContext().workOrder.setInspection(downloader.objectInListAtIndex(0), _inspectionIndex);
                } else {
                    ContextHolder.getVelnelorContext().vehicle.setInspection(downloader.objectInListAtIndex(0), _inspectionIndex);
                }
                // The new object is prepared for editing before the list is rebuilt on its items.
                getInspection().prepareForChanges(false);
                initAdapter();
                _inspectionReloadProgressDialog.cancel();
            }
        }
    }

    @Override
    public void commFailed(HttpsAsyncComm comm, String errorMessage) {
        // Checks the requests in the same order as finishedComm; on failure local data is left as
        // it was.
        if (comm.equals(_inspectionRemover)) {
            _inspectionRemovalProgressDialog.cancel();
            // The server's error text is put into the message.
            displayMessage(getString(R.string.inspection_removal_error, errorMessage));
        } else if (comm instanceof InspectionUploader) {
            _progressDialog.cancel();
            displayMessage(getString(R.string.upload_error, errorMessage));
        } else {
            // Anything else is the reload, so only its dialog is cancelled.
            _inspectionReloadProgressDialog.cancel();
            displayMessage(getString(R.string.inspection_reload_error, errorMessage));
        }
    }
    //endregion

    private void displayMessage(String message) {
        // Shows a plain dialog with one button and no follow-up action.
        new AlertDialog.Builder(getActivity())
                .setTitle(getActivity().getString(R.string.error_dialog_title))
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }
    /**
     * The fragment finishes only when the user taps the dialog's button.
     */
    private void finishWithMessage(String message) {
        new AlertDialog.Builder(getActivity())
                .setTitle(getActivity().getString(R.string.success_dialog_title))
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        notifyFinish();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * The context closes the inspection screen for the given owner type.
     */
    private void notifyFinish() {
        ContextHolder.getVelnelorContext().finishWithInspection(_isLinkedToWorkOrder);
    }

    //region Camera activity
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the drill-down and camera codes are handled.
        if (requestCode == InspectionFragment.DrillDownActivityRequestCode) {
            // Scrolls to the item index the drill-down returned; without extras the list stays
            // where it is.
            if (data != null && data.getExtras() != null)
                _listView.setSelection(data.getIntExtra("InspectionItemIndex", 0));
        } else if (requestCode == InspectionFragment.CameraActivityRequestCode) {
            // As in the launcher callback, any result code is passed on here, including a cancel.
            getInspection().items.get(_cameraIndex).getItemFile().onReturnFromCreateActivity(resultCode);
        }
    }

    /**
     * The index is stored first, because the permission and capture launchers carry no item index.
     */
    private void startCameraActivity(int index) {
        _cameraIndex = index;
        handleCameraPermission();
    }

    // Method to handle CAMERA permission
    public void handleCameraPermission() {
        // With camera permission already granted, the storage step runs at once.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // Permission is already granted, now check storage permissions
            checkStoragePermissionAndStartCamera();
        } else {
            // Request the CAMERA permission
            cameraPermissionRequestLauncher.launch(Manifest.permission.CAMERA);
        }
    }

    // Check storage permissions and start the camera
    private void checkStoragePermissionAndStartCamera() {
        // On API 33 and later READ_MEDIA_IMAGES is also required; earlier versions open the camera
        // with no storage request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED) {
                // Both permissions are held, so the capture starts.
                startDefaultCamera();
            } else {
                // The launcher callback opens the camera if this is granted.
                storagePermissionRequestLauncher.launch(Manifest.permission.READ_MEDIA_IMAGES);
            }
        } else {
            // Older versions
            startDefaultCamera();
        }
    }

    // Method to start the camera (when both CAMERA and storage permissions are granted)
    private void startDefaultCamera() {
        // The capture app writes the full-size photo to EXTRA_OUTPUT.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The item's file handler supplies the target path, with a JPG extension.
        File photoFile = getInspection().items.get(_cameraIndex).getItemFile().getCreationFileWithExt("JPG");
        // Any earlier file at that path is deleted so the capture starts with no file; its result
        // is not checked.
        photoFile.delete();
        // The authority is the package name plus ".fileprovider" and must match a FileProvider
        // declared in the app's manifest.
        Uri photoUri = FileProvider.getUriForFile(getActivity(), getContext().getPackageName() + ".fileprovider", photoFile);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        // When no app handles image capture, the user sees a toast and no file is created.
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            takePictureLauncher.launch(takePictureIntent);
        } else {
            Toast.makeText(getActivity(), "No camera app found.", Toast.LENGTH_SHORT).show();
        }
    }
    //endregion

    // region Context menu
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // Records the long-pressed row and lists the actions its file allows.
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // onContextItemSelected and a Replace capture both act on this stored index.
        _cameraIndex = contextMenuInfo.position;
        FileHandler fileHandler = getInspection().items.get(_cameraIndex).getItemFile();
        // An empty file gets no menu items at all.
        if (fileHandler.getIsEmpty()) {
            return;
        }
        menu.setHeaderTitle(getString(R.string.files_context_menu_title));
        // Reload is offered only for files not added on the device.
        if (!fileHandler.getWasAdded()) {
            menu.add(getString(R.string.files_reload_file));
        }
        menu.add(getString(R.string.files_replace_file));
        menu.add(getString(R.string.files_delete_file));
        // The error actions appear only while the file is marked as failed.
        if (fileHandler.hasError) {
            menu.add(getString(R.string.files_clear_error_for_file));
            menu.add(getString(R.string.files_error_detail_for_file));
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Works on the item whose index onCreateContextMenu stored.
        InspectionFileHandler fileHandler = getInspection().items.get(_cameraIndex).getItemFile();
        String title = item.getTitle().toString();
        if (title.equals(getString(R.string.files_reload_file))) {
            // Downloads the file again from the server.
            fileHandler.download(getActivity(), true);
        } else if (title.equals(getString(R.string.files_replace_file))) {
            // Replacing a file reuses the full camera permission chain for the same item.
            startCameraActivity(_cameraIndex);
        } else if (title.equals(getString(R.string.files_delete_file))) {
            // Marks the file as deleted.
            fileHandler.markDeleted();
        } else if (title.equals(getString(R.string.files_clear_error_for_file))) {
            fileHandler.clearError();
        } else if (title.equals(getString(R.string.files_error_detail_for_file))) {
            // Shows the stored error text and offers to clear the error from the same dialog.
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.files_error_detail_for_file))
                    .setMessage(fileHandler.errorDescription)
                    .setPositiveButton(android.R.string.yes, null)
                    .setNegativeButton(getString(R.string.files_clear_error_for_file), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            fileHandler.clearError();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        } else {
            // Titles not built in onCreateContextMenu go to the superclass.
            return super.onContextItemSelected(item);
        }
        return true;
    }
    // endregion
}
