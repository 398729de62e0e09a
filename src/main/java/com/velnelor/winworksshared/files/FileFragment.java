/*
 * Shows one file from a file list controller as a page. The page holds an image preview, a play
 * icon over videos, a thumbnail for PDFs, a spinner while downloading or error text, plus a
 * description field. The fragment finds its FileHandler lazily from the controller id, index and
 * scrollable flag stored in its arguments. It redraws on every local
 * "NotificationFileHandlerChanged" broadcast. It starts a download when its view is built for a
 * file not loaded yet, opens PDFs and videos in another app through a FileProvider URI, and writes
 * the description back to the handler in onDestroy.
 */
package com.velnelor.winworksshared.files;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velnelor.winworksshared.R;
import com.velnelor.winworksshared.custom_shared.BaseFragment;
import com.velnelor.winworksshared.custom_shared.Constants;
import com.velnelor.winworksshared.custom_shared.Utils;
import com.velnelor.winworksshared.main.ContextHolder;

import java.io.File;

public class FileFragment extends BaseFragment {



    /**
     * These three arguments are what getFileHandler uses to find the file again, including after
     * the fragment is recreated.
     */
    static public FileFragment newInstance(String fileListControllerId, int pos, boolean isScrollableFileIndex) {
        FileFragment f = new FileFragment();

        Bundle args = new Bundle();
        args.putInt("FileIndex", pos);
        args.putString("FileListControllerId", fileListControllerId);
        args.putBoolean("IsScrollableFile", isScrollableFileIndex);

        f.setArguments(args);

        return f;
    }

    private int _fileIndex;

    private boolean _isScrollableFileIndex;

    private String _controllerId;

    private FileHandler _fileHandler;


    /**
     * The intent's contents are not read, so every live fragment redraws on any handler change.
     * Without a view the view fields are unset, so the receiver returns early.
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (getView() == null) {
                return;
            }
            updatePreview();
            updateFileDescription();



        }
    };

    @Override
    public void onPause() {
        super.onPause();

        // Writing the current values back keeps the arguments in step with the fields for a
        // recreated fragment.
        getArguments().putInt("FileIndex", _fileIndex);
        getArguments().putString("FileListControllerId", _controllerId);
        getArguments().putBoolean("IsScrollableFile", _isScrollableFileIndex);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        if (getArguments() != null) {
            _fileIndex = getArguments().getInt("FileIndex");
            _controllerId = getArguments().getString("FileListControllerId", "");
            _isScrollableFileIndex = getArguments().getBoolean("IsScrollableFile");
        }

        // The receiver lives from onCreate to onDestroy, longer than the view, which is why the
        // receiver checks getView.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter("NotificationFileHandlerChanged"));



    }

    private ImageView _imageView;
    private ProgressBar _progressBar;
    private TextView _errorText;
    private EditText _fileDescription;
    private ImageView _videoPlayIcon;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.file_fragment, container, false);



        _imageView = view.findViewById(R.id.file_view_image);

        // A tap opens a video or PDF in another app; for other files a tap does nothing.
        _imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getFileHandler().hasMovieExt()) {
                    launchVideoPlayerIntent();
                } else if (getFileHandler().hasPdfExt()) {
                    launchPdfViewerIntent();
                }

            }
        });

        _progressBar = view.findViewById(R.id.file_view_spinner);
        _progressBar.getIndeterminateDrawable().setColorFilter(getActivity().getResources().getColor(R.color.title_green), PorterDuff.Mode.MULTIPLY );

        _videoPlayIcon = view.findViewById(R.id.file_view_video_play_icon);

        _errorText = view.findViewById(R.id.file_view_error_text);

        _fileDescription = view.findViewById(R.id.file_view_edit_description);

        updateFileDescription();

        // The preview waits for the first layout, because getFileBitmap is sized by the image
        // view's width and height. The listener removes itself, so it runs once; later redraws
        // come from the broadcast receiver.
        _imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updatePreview();
                _imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // Only an unloaded file starts a download here; the spinner covers the wait.
        if (!getFileHandler().isLoaded) {
            getFileHandler().download(getActivity(), true);
        }

        return view;

    }


    @Override
    public void onMadeVisible() {
        // A file in error opens nothing.
        if (getFileHandler().hasError) {
            return;
        }
        // A downloaded PDF opens the external viewer each time the fragment becomes visible.
        if (getFileHandler().hasPdfExt() && getFileHandler().isLoaded) {
            launchPdfViewerIntent();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        // The description is saved before _fileDescription is set to null below, if a view was made.
        if (_fileDescription != null) {
            getFileHandler().updateFileDescription(_fileDescription.getText().toString(), getActivity());
        }


        if (_imageView != null) {
            // The drawable is cast to BitmapDrawable, and its bitmap is recycled to free its pixel
            // memory before the view references are dropped.
            BitmapDrawable drawable = (BitmapDrawable) _imageView.getDrawable();
            if (drawable != null) {
                Bitmap bitmap = drawable.getBitmap();
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }

            _imageView.setImageBitmap(null);
            _imageView.setImageDrawable(null);
            _imageView.setOnTouchListener(null);
            _imageView = null;

        }
        _progressBar = null;
        _errorText = null;
        _fileDescription = null;
        _videoPlayIcon = null;
        // Clearing the cached handler makes any later getFileHandler look it up again from the
        // controller.
        _fileHandler = null;
    }

    /**
     * Looks the handler up from the controller on first use and caches it until onDestroy.
     */
    private FileHandler getFileHandler() {
        if (_fileHandler == null) {
            _fileHandler = ContextHolder.getVelnelorContext().getFileListControllerById(_controllerId).getFileAt(_fileIndex, _isScrollableFileIndex);
        }
        return _fileHandler;
    }



    private void updateFileDescription() {
        Utils.initEditText(_fileDescription, getFileHandler().getFileDescription(), 12,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE |
                        InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE, Constants.MaxFileDescLength);

        // An editable description is multi-line, with no enter action and black text; otherwise
        // the field is disabled and greyed.
        if (getFileHandler().isFileDescriptionEditable()) {
            _fileDescription.setSingleLine(false);
            _fileDescription.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
            _fileDescription.setEnabled(true);
            _fileDescription.setTextColor(Color.BLACK);
        } else {
            _fileDescription.setEnabled(false);
            _fileDescription.setTextColor(Color.rgb(100,100,100));
        }
    }

    private void updatePreview() {

        if (getView() == null) {
            return;
        }

        // All four views are hidden first, then one state is shown: error beats loading, and the
        // image is shown only for a loaded file.
        _progressBar.setVisibility(View.INVISIBLE);
        _videoPlayIcon.setVisibility(View.INVISIBLE);
        _errorText.setVisibility(View.INVISIBLE);
        _imageView.setVisibility(View.INVISIBLE);

        if (getFileHandler().hasError) {
            _errorText.setText(getFileHandler().errorDescription);
            _errorText.setVisibility(View.VISIBLE);
            return;
        }

        if (!getFileHandler().isLoaded) {
            _progressBar.setVisibility(View.VISIBLE);
            return;
        }



        configureImageView();

    }

    private void configureImageView() {


        _imageView.setVisibility(View.VISIBLE);
        // A PDF shows its thumbnail and returns before the play-icon step.
        if (getFileHandler().hasPdfExt()) {
            _imageView.setImageBitmap(Utils.getImageBitmap(0, 0, getFileHandler().getThumbnail()));
            return;
        }


        Bitmap imageBitmap = getFileHandler().getFileBitmap(_imageView.getWidth(), _imageView.getHeight());

        int imageOrientation = Utils.getImageOrientation(getFileHandler().getFile().getAbsolutePath());

        // A positive orientation rotates the bitmap. The source is recycled only when rotateBitmap
        // returned a different bitmap, so the bitmap being shown is never recycled.
        if (imageOrientation > 0) {

            Bitmap rotatedBitmap = Utils.rotateBitmap(imageBitmap, imageOrientation);

            if (imageBitmap != rotatedBitmap) {
                imageBitmap.recycle();
            }

            _imageView.setImageBitmap(rotatedBitmap);
        } else {
            _imageView.setImageBitmap(imageBitmap);
        }

        if (getFileHandler().hasMovieExt()) {
            _videoPlayIcon.setImageResource(R.drawable.video_play_icon);
            _videoPlayIcon.setVisibility(View.VISIBLE);
        }
    }


    private void launchPdfViewerIntent() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File file = getFileHandler().getFile();
        // The authority must match the FileProvider declared for this package.
        Uri uri = FileProvider.getUriForFile(getActivity(),
                getActivity().getPackageName() + ".fileprovider", file);
        intent.setDataAndType(uri, "application/pdf");
        // setFlags replaces all flags with NO_HISTORY, so the viewer activity is not kept in the
        // history stack; read permission is then added on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivity(intent);

    }

    private void launchVideoPlayerIntent() {
        // A content URI from the same FileProvider as the PDF viewer gets.
        Uri uri = FileProvider.getUriForFile(getActivity(),
                getActivity().getPackageName() + ".fileprovider", getFileHandler().getFile());
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
        intent.setDataAndType(uri, "video/*");
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        // Lets the player app read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }


}
