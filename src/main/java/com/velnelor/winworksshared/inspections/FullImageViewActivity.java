/*
 * Shows one inspection item's photo full screen, finding the item through the inspection and item
 * indices passed in the intent. While the file is not loaded it starts a download and shows a
 * spinner. The local broadcast "NotificationFileHandlerChanged" and the first layout pass both
 * call updateDisplay, which shows the error text, the spinner, or the image scaled to the view and
 * rotated when Utils reports an orientation above zero. The receiver is registered in onCreate and
 * unregistered in onDestroy, where the shown bitmap is also recycled.
 */
package com.velnelor.winworksshared.inspections;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velnelor.winworksshared.R;
import com.velnelor.winworksshared.custom_shared.Utils;
import com.velnelor.winworksshared.main.ContextHolder;

public class FullImageViewActivity extends Activity {

	private ImageView _imageView; // the views from the display
	private TextView _errorText;
	private ProgressBar _progressBar;

	private boolean _isLinkedToWorkOrder = false;
	private int _inspectionIndex = 0;
	/**
	 * Stays 0 when the intent has no extras, like _inspectionIndex.
	 */
	private int _itemIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.full_image_view_activity);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			_isLinkedToWorkOrder = extras.getBoolean("ExtraIsLinkedToWorkOrder");
			_inspectionIndex = extras.getInt("InspectionIndex");
			_itemIndex = extras.getInt("InspectionItemIndex");
		}

		// This must follow reading the extras, since getInspectionItem resolves the item from
		// those indices.
		setTitle(getInspectionItem().itemDescription);

		_imageView = (ImageView) findViewById(R.id.full_image_view_image);
		_progressBar = (ProgressBar) findViewById(R.id.full_image_view_spinner);
		_errorText = (TextView) findViewById(R.id.full_image_view_error_text);

		_progressBar.getIndeterminateDrawable().setColorFilter(
				getResources().getColor(R.color.title_green),
				PorterDuff.Mode.MULTIPLY);

		// The image is drawn only after the first layout because updateDisplay scales the bitmap
		// to the view's width and height, which are 0 before layout.
		_imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {

						updateDisplay();

						// make sure we remove the listener to avoid repeat
						// calls as the view size will stay the same
						_imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
		});

		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("NotificationFileHandlerChanged"));

		// The receiver is registered first, so a broadcast sent while this download runs reaches
		// updateDisplay.
		if (!getInspectionItem().getItemFile().isLoaded) {
			getInspectionItem().getItemFile().download(this, true);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

		{
			ImageView imageView = (ImageView) findViewById(R.id.full_image_view_image);

			if (imageView != null) {
				// Recycling frees the pixel memory of the bitmap set in updateDisplay, and the
				// view is then cleared so it no longer refers to the recycled bitmap.
				BitmapDrawable bd = (BitmapDrawable) imageView.getDrawable();
				if (bd != null) {
					Bitmap bm = bd.getBitmap();
					if (bm != null && !bm.isRecycled()) {
						bm.recycle();
					}
				}
				imageView.setImageBitmap(null);
				imageView.setImageDrawable(null);
			}
		}
	}

	private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			updateDisplay();
		}
	};

	private void updateDisplay() {

		// turn off all views and only turn back on the correct one
		_progressBar.setVisibility(View.INVISIBLE);
		// Only one of the three views ends up visible: the error takes priority over loading, and
		// loading over showing the image.
		_errorText.setVisibility(View.INVISIBLE);
		_imageView.setVisibility(View.INVISIBLE);

		if (getInspectionItem().getItemFile().hasError) {
			_errorText.setText(getInspectionItem().getItemFile().errorDescription);
			_errorText.setVisibility(View.VISIBLE);

		} else if (!getInspectionItem().getItemFile().isLoaded) {
			_progressBar.setVisibility(View.VISIBLE);

		} else {
			_imageView.setVisibility(View.VISIBLE);

			Bitmap original = getInspectionItem().getItemFile().getFileBitmap(
					_imageView.getWidth(), _imageView.getHeight()); // get the original scaled to the screen...
			
			int orientation = Utils.getImageOrientation(getInspectionItem()
					.getItemFile().getFile().getAbsolutePath());

			if (orientation > 0) {
				Bitmap rotated = Utils.rotateBitmap(original, orientation);
				
				// Utils.rotateBitmap may return the same bitmap, and recycling it in that case
				// would leave nothing valid to show.
				if (original != rotated) { // if it isn't the same then it is different and we can destroy the original
					original.recycle();
				}
				
				original = rotated;
			}

			_imageView.setImageBitmap(original);
		}

	}

	// ================================= PRIVATE METHODS =================================

	private InspectionItem getInspectionItem() {
		// Each lookup goes through the shared context, so the item is whichever one sits at these
		// indices at the time of the call.
		return getInspection().items.get(_itemIndex);
	}

	private Inspection getInspection() {
		return ContextHolder.getVelnelorContext().getInspection(_isLinkedToWorkOrder,_inspectionIndex);
	}
}
