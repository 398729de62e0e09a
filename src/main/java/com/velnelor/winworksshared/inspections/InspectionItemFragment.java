/*
 * Shows one inspection item with its description, pass/warn/fail buttons, a comments box and a
 * photo thumbnail. Only indices (the linked flag, the inspection index and the item index) are
 * kept in the arguments, and the live item is looked up through ContextHolder on every use. Status
 * buttons call setStatus on the item, and the receiver registered in onCreate picks up the
 * resulting broadcast and redraws the buttons or the thumbnail. Tapping the thumbnail takes a
 * photo when none exists or opens the full-image viewer, and a long press opens a file context
 * menu. Photo capture first checks the camera permission, then on Android 13 and later the
 * media-image permission, then launches a camera intent that writes into the file handler's
 * creation file through a FileProvider, and finally hands the result code back to the handler.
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
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velnelor.winworksshared.R;
import com.velnelor.winworksshared.custom_shared.AutoEditText;
import com.velnelor.winworksshared.custom_shared.AutoFitTextView;
import com.velnelor.winworksshared.custom_shared.BaseFragment;
import com.velnelor.winworksshared.custom_shared.Utils;
import com.velnelor.winworksshared.main.ContextHolder;

import java.io.File;

public class InspectionItemFragment extends BaseFragment {

    private boolean _isLinkedToWorkOrder = false;
    private int _inspectionIndex = 0;
    private int _itemIndex;

    private Button _passBtn;
    private Button _warnBtn;
    private Button _failBtn;
    private ProgressBar _progressBar;

    private AutoEditText _comments;
    private View _tnFrame;
    private ImageView _thumbnail;
    /**
     * True only while the thumbnail shows a bitmap decoded here, which may be recycled; drawable
     * resources set for the empty or error states are never recycled.
     */
    private boolean _isGeneratedThumbnail;

    private static final int INTENT_REQUEST_IMAGE = 101;

    /**
     * Registered during field initialisation, before the fragment is created, as
     * registerForActivityResult requires. A grant moves on to the storage check; a denial only
     * shows a toast.
     */
    private ActivityResultLauncher<String> cameraPermissionRequestLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    checkStoragePermissionAndStartCamera();
                } else {
                    Toast.makeText(getActivity(), "Camera permission is required to take photos", Toast.LENGTH_LONG).show();
                }
            });

    /**
     * Second permission step; a grant goes straight to the camera intent.
     */
    private ActivityResultLauncher<String> storagePermissionRequestLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    startCameraActivityInternal();
                } else {
                    Toast.makeText(getActivity(), "Storage permission is required to save photos", Toast.LENGTH_LONG).show();
                }
            });

    /**
     * Stores only indices, so the fragment can be recreated from its arguments and find the same
     * item again.
     */
    public static InspectionItemFragment newInstance(boolean isLinkedToWorkOrder, int inspectionIndex, int itemIndex) {
        InspectionItemFragment fragment = new InspectionItemFragment();
        Bundle args = new Bundle();
        args.putBoolean("ExtraIsLinkedToWorkOrder", isLinkedToWorkOrder);
        args.putInt("InspectionIndex", inspectionIndex);
        args.putInt("InspectionItemIndex", itemIndex);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Writes the current values back into the arguments, so a fragment recreated from them reopens
     * the same item.
     */
    @Override
    public void onPause() {
        super.onPause();
        getArguments().putBoolean("ExtraIsLinkedToWorkOrder", _isLinkedToWorkOrder);
        getArguments().putInt("InspectionIndex", _inspectionIndex);
        getArguments().putInt("InspectionItemIndex", _itemIndex);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            _isLinkedToWorkOrder = getArguments().getBoolean("ExtraIsLinkedToWorkOrder");
            _inspectionIndex = getArguments().getInt("InspectionIndex");
            _itemIndex = getArguments().getInt("InspectionItemIndex");
        }

        // The receiver filters only by action and never reads the index extra, so a broadcast from
        // any item makes this fragment refresh from its own item.
        IntentFilter intentFilter = new IntentFilter("NotificationInspectionItemStatusChanged");
        intentFilter.addAction("NotificationFileHandlerChanged");

        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(mMessageReceiver, intentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.inspection_item_fragment, container, false);

        _tnFrame = view.findViewById(R.id.inspection_item_thumbnail_frame);
        _tnFrame.setClickable(true);
        _tnFrame.setLongClickable(true);
        registerForContextMenu(_tnFrame);
        // Clearing focus first hides the keyboard through the comments focus listener. An empty
        // file opens the camera; a loaded file without an error opens the viewer; while the file
        // is loading or has an error, a tap does nothing.
        _tnFrame.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (_comments != null && _comments.hasFocus()) {
                    _comments.clearFocus();
                }

                if (getInspectionItem().getItemFile().getIsEmpty()) {
                    startCameraActivity();
                } else {
                    if (!getInspectionItem().getItemFile().hasError && getInspectionItem().getItemFile().isLoaded) {
                        Intent intent = new Intent(getActivity(), FullImageViewActivity.class);
                        intent.putExtra("ExtraIsLinkedToWorkOrder", _isLinkedToWorkOrder);
                        intent.putExtra("InspectionIndex", _inspectionIndex);
                        intent.putExtra("InspectionItemIndex", _itemIndex);
                        startActivity(intent);
                    }
                }
            }
        });

        final AutoFitTextView itemDescTV = (AutoFitTextView) view.findViewById(R.id.inspection_item_description_text);
        itemDescTV.setText(getInspectionItem().itemDescription);

        initStatusButtons(view, getInspectionItem().getStatus());

        _thumbnail = (ImageView) view.findViewById(R.id.inspection_item_thumbnail_image);
        _progressBar = (ProgressBar) view.findViewById(R.id.inspection_item_thumbnail_spinner);
        // Tints the loading spinner with the title green colour.
        _progressBar.getIndeterminateDrawable().setColorFilter(getActivity().getResources().getColor(R.color.title_green), PorterDuff.Mode.MULTIPLY);
        _comments = (AutoEditText) view.findViewById(R.id.inspection_item_comments_text);
        updateComments();
        // Hides the soft keyboard whenever the comments box loses focus.
        _comments.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    Utils.hideKeyboard(getActivity(), v);
                }
            }
        });

        // getFileBitmap needs the thumbnail's real width and height, which are known only after
        // layout, so the first draw waits for it. The listener then removes itself so it runs
        // once.
        _thumbnail.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updateThumbnail();
                _thumbnail.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });


        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregister since the fragment is being destroyed.
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(mMessageReceiver);
        // Pushes the edited text back to the item; setComments broadcasts only if the text
        // changed.
        getInspectionItem().setComments(_comments.getText().toString());

        // A generated bitmap is recycled before the view reference is dropped.
        if (_thumbnail != null) {
            recycleThumbnailBitmap();
            _thumbnail.setOnTouchListener(null);
            _thumbnail = null;
        }
        _progressBar = null;

        _comments.setOnFocusChangeListener(null);
        _comments = null;

        _passBtn.setOnClickListener(null);
        _warnBtn.setOnClickListener(null);
        _failBtn.setOnClickListener(null);
        _tnFrame.setOnClickListener(null);
        unregisterForContextMenu(_tnFrame);
    }

    /**
     * Looks the item up fresh on each call; _itemIndex is the zero-based position in the
     * inspection's items list.
     */
    private InspectionItem getInspectionItem() {
        return getInspection().items.get(_itemIndex);
    }

    private Inspection getInspection() {
        return ContextHolder.getVelnelorContext().getInspection(_isLinkedToWorkOrder, _inspectionIndex);
    }

    private void initStatusButtons(View view, InspectionItemStatus status) {
        _passBtn = (Button) view.findViewById(R.id.inspection_item_btn_pass);
        _passBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getInspectionItem().setStatus(InspectionItemStatus.Pass);
            }
        });

        _warnBtn = (Button) view.findViewById(R.id.inspection_item_btn_warn);
        _warnBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getInspectionItem().setStatus(InspectionItemStatus.Warn);
            }
        });

        _failBtn = (Button) view.findViewById(R.id.inspection_item_btn_fail);
        _failBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getInspectionItem().setStatus(InspectionItemStatus.Fail);
            }
        });

        updateStatus(status);
    }

    /**
     * Selects only the button that matches; NotSet leaves all three unselected.
     */
    private void updateStatus(InspectionItemStatus status) {
        _passBtn.setSelected(status == InspectionItemStatus.Pass);
        _warnBtn.setSelected(status == InspectionItemStatus.Warn);
        _failBtn.setSelected(status == InspectionItemStatus.Fail);

        if (_comments != null && _comments.hasFocus()) {
            _comments.clearFocus();
        }
    }

    private void updateComments() {
        _comments.setText(getInspectionItem().getComments());
    }

    /**
     * Picks one of four states: an empty file shows a half-transparent camera icon, an error shows
     * the missing-image icon, a loaded file shows the decoded photo, and otherwise the spinner
     * shows while a download starts. The receiver runs this method again on every
     * NotificationFileHandlerChanged broadcast.
     */
    private void updateThumbnail() {
        if (getView() == null) {
            return;
        }

        // Frees the previous generated bitmap before another image replaces it.
        recycleThumbnailBitmap();

        if (getInspectionItem().getItemFile().getIsEmpty()) {
            _progressBar.setVisibility(View.INVISIBLE);
            _thumbnail.setVisibility(View.VISIBLE);
            _thumbnail.setScaleType(ImageView.ScaleType.CENTER);
            _thumbnail.setAlpha(0.5f);
            _thumbnail.setImageResource(R.drawable.camera48);
        } else if (getInspectionItem().getItemFile().hasError) {
            _progressBar.setVisibility(View.INVISIBLE);
            _thumbnail.setVisibility(View.VISIBLE);
            _thumbnail.setScaleType(ImageView.ScaleType.CENTER);
            _thumbnail.setAlpha(1.0f);
            _thumbnail.setImageResource(R.drawable.missing3);
        } else if (getInspectionItem().getItemFile().isLoaded) {
            _progressBar.setVisibility(View.INVISIBLE);
            _thumbnail.setVisibility(View.VISIBLE);
            _thumbnail.setAlpha(1.0f);
            _thumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            setImageToThumbnail();
        } else {
            _thumbnail.setVisibility(View.INVISIBLE);
            _progressBar.setVisibility(View.VISIBLE);
            getInspectionItem().getItemFile().download(getActivity(), false);
        }
    }

    private void setImageToThumbnail() {
        // Decodes the photo at the thumbnail's size, which is why this runs only after layout.
        Bitmap bitmap = getInspectionItem().getItemFile().getFileBitmap(_thumbnail.getWidth(), _thumbnail.getHeight());
        String fullPath = getInspectionItem().getItemFile().getFile().getAbsolutePath();
        int orientation = Utils.getImageOrientation(fullPath);
        // The orientation is read from the image file. If rotation returns a new bitmap, the
        // unrotated one is recycled; if it returns the same object, that object is kept because it
        // is the one displayed.
        if (orientation > 0) {
            Bitmap rotatedBitmap = Utils.rotateBitmap(bitmap, orientation);
            if (bitmap != rotatedBitmap) {
                bitmap.recycle();
                bitmap = null;
            }
            bitmap = rotatedBitmap;
        }
        _thumbnail.setImageBitmap(bitmap);
        _isGeneratedThumbnail = true;
    }

    /**
     * The cast to BitmapDrawable relies on _isGeneratedThumbnail being set only after
     * setImageBitmap. The flag is cleared on every call, even when nothing was recycled.
     */
    private void recycleThumbnailBitmap() {
        if (_isGeneratedThumbnail && _thumbnail != null) {
            BitmapDrawable d = (BitmapDrawable) _thumbnail.getDrawable();
            if (d != null) {
                Bitmap b = d.getBitmap();
                if (b != null && !b.isRecycled()) {
                    b.recycle();
                }
                _thumbnail.setImageBitmap(null);
                _thumbnail.setImageDrawable(null);
            }
        }
        _isGeneratedThumbnail = false;
    }

    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive while no view exists are ignored, because the updates touch
            // the views.
            if (getView() == null) {
                return;
            }

            String action = intent.getAction();

            // Actions are compared without regard to case.
            if (action.equalsIgnoreCase("NotificationFileHandlerChanged")) {
                InspectionItemFragment.this.updateThumbnail();
            } else if (action.equalsIgnoreCase("NotificationInspectionItemStatusChanged")) {
                InspectionItemFragment.this.updateStatus(getInspectionItem().getStatus());
            }
        }
    };

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (_comments != null && _comments.hasFocus()) {
            _comments.clearFocus();
        }

        InspectionFileHandler fileHandler = getInspectionItem().getItemFile();

        menu.setHeaderTitle(getString(R.string.files_context_menu_title));

        // Items depend on the file state: reload if it was on the server, add when empty or else
        // replace and delete, and the two error items only while an error is set.
        if (fileHandler.getWasOnServer()) {
            menu.add(getString(R.string.files_reload_file));
        }

        if (fileHandler.getIsEmpty()) {
            menu.add(getString(R.string.files_add_file));
        } else {
            menu.add(getString(R.string.files_replace_file));
            menu.add(getString(R.string.files_delete_file));
        }
        if (fileHandler.hasError) {
            menu.add(getString(R.string.files_clear_error_for_file));
            menu.add(getString(R.string.files_error_detail_for_file));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only the fragment whose page is visible handles the choice; the others return false so
        // the event is not taken by them.
        if (getUserVisibleHint()) {
            InspectionFileHandler fileItem = getInspectionItem().getItemFile();
            // Items were added without ids, so the choice is matched by comparing its title with
            // the same string resources.
            String title = item.getTitle().toString();

            if (title.equals(getString(R.string.files_reload_file))) {
                fileItem.download(getActivity(), true);
            } else if (title.equals(getString(R.string.files_add_file))) {
                startCameraActivity();
            } else if (title.equals(getString(R.string.files_replace_file))) {
                startCameraActivity();
            } else if (title.equals(getString(R.string.files_delete_file))) {
                // The thumbnail is redrawn right away after the file is marked deleted.
                fileItem.markDeleted();
                updateThumbnail();
            } else if (title.equals(getString(R.string.files_clear_error_for_file))) {
                fileItem.clearError();
            } else if (title.equals(getString(R.string.files_error_detail_for_file))) {
                // Shows the error text and offers clearing the error as the second button.
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.files_error_detail_for_file))
                        .setMessage(fileItem.errorDescription)
                        .setPositiveButton(android.R.string.yes, null)
                        .setNegativeButton(getString(R.string.files_clear_error_for_file), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                getInspectionItem().getItemFile().clearError();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            } else {
                // An unmatched title goes to the default handling.
                return super.onContextItemSelected(item);
            }
            return true;
        }
        return false;
    }

    private void startCameraActivity() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            checkStoragePermissionAndStartCamera();
        } else {
            // Request camera permission
            cameraPermissionRequestLauncher.launch(Manifest.permission.CAMERA);
        }
    }

    private void checkStoragePermissionAndStartCamera() {
        // From Android 13, READ_MEDIA_IMAGES must also be granted; earlier versions go straight to
        // the camera.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Android 13
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_MEDIA_IMAGES)
                    == PackageManager.PERMISSION_GRANTED) {
                startCameraActivityInternal();
            } else {
                storagePermissionRequestLauncher.launch(Manifest.permission.READ_MEDIA_IMAGES);
            }
        } else {
            startCameraActivityInternal();
        }
    }

    private void startCameraActivityInternal() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes to the handler's creation file with a JPG extension. The URI authority
        // is the package name plus ".fileprovider", which must match the provider declared for the
        // app, and the write flag lets the camera app write to that URI.
        File photoFile = getInspectionItem().getItemFile().getCreationFileWithExt("JPG");
        Uri photoUri = FileProvider.getUriForFile(getActivity(),
                getActivity().getPackageName() + ".fileprovider",
                photoFile);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // The request code 101 is matched again in onActivityResult.
        startActivityForResult(takePictureIntent, INTENT_REQUEST_IMAGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == INTENT_REQUEST_IMAGE) {
            // The handler receives every result code, including a cancel; the toast appears only
            // on RESULT_OK.
            getInspectionItem().getItemFile().onReturnFromCreateActivity(resultCode);
            if (resultCode == Activity.RESULT_OK) {
                Toast.makeText(getActivity(), "Photo saved", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
