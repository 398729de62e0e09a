/*
 * Shows a retry prompt after a file upload for one uploader fails, naming the uploader and the
 * error and, if asked, warning that changes will be discarded. Yes sends the uploader to
 * uploadFiles again; No clears the upload and deletes its unused files. init must be called before
 * showing. After the system re-creates the fragment, the uploader is looked up again from the
 * fragment tag.
 */
package com.velnelor.winworksshared.files;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velnelor.winworksshared.R;
import com.velnelor.winworksshared.main.ContextHolder;

public class FileListUploadDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    private IFileListController _fileListUploader;
    private String _errorText;
    private boolean _shouldNotifyWillDiscard;

    /**
     * Must run before the dialog is created, unless the fragment is restored from saved state.
     */
    public void init(IFileListController fileListUploader, String errorText, boolean shouldNotifyWillDiscard)
    {
        _fileListUploader = fileListUploader;
        _errorText = errorText;
        _shouldNotifyWillDiscard = shouldNotifyWillDiscard;
    }

    /**
     * Only the text and the flag are saved, not the uploader, because onCreateDialog looks the
     * uploader up again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("ErrorText", _errorText);
        outState.putBoolean("ShouldNotifyWillDiscard", _shouldNotifyWillDiscard);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Re-created by the system without init: the tag is the uploader's controller id.
        if (_fileListUploader == null && savedInstanceState != null) {
            init(ContextHolder.getVelnelorContext().getCurrentUploaderById(getTag()),
                    savedInstanceState.getString("ErrorText"), savedInstanceState.getBoolean("ShouldNotifyWillDiscard"));
        }
        // The discard note is the third format argument and stays empty when no warning is wanted.
        String discardText = _shouldNotifyWillDiscard ? getString(R.string.uploading_error_discard_postfix) : "";
        String dialogText = getString(R.string.files_upload_error_retry, _fileListUploader.getNameForStatusUpdate(getActivity()), _errorText, discardText);
        return new AlertDialog.Builder(getActivity()).setTitle(getActivity().getString(R.string.warn_dialog_title)).setMessage(dialogText)
                .setPositiveButton(R.string.yes, this)
                .setNegativeButton(R.string.no, this)
                .setIcon(android.R.drawable.ic_dialog_alert).create();
    }

    @Override
    public void onClick(DialogInterface dialog, int btnId)
    {
        // if retry, retry, else, clear the upload and its unused files
        if (btnId == DialogInterface.BUTTON_POSITIVE) {
            ContextHolder.getVelnelorContext().uploadFiles(_fileListUploader);
        } else {
            ContextHolder.getVelnelorContext().clearUpload(_fileListUploader);
            ContextHolder.getVelnelorContext().clearUnusedFilesForUploader(_fileListUploader);
        }
    }
}
