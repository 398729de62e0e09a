/*
 * Binds each InspectionItem to a row view, filling in the title, comments, pass/caution/fail
 * buttons, icon and image, and wires click listeners that write status, comments and drill-down
 * requests back to the item. getView reuses or inflates a row and hands it to configureView, which
 * runs every setter with listener hookup. configureFile and updateStatus redraw only part of a row
 * that was already configured, and keep the listeners from that earlier pass. The adapter serves
 * more than one row layout and picks a branch by which view ids the row actually contains.
 * Listeners read the row's position back from the view tag, so a recycled row acts on the item it
 * was last bound to.
 */
package com.velnelor.winworksshared.inspections;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnelor.winworksshared.R;
import com.velnelor.winworksshared.custom_shared.AutoEditText;
import com.velnelor.winworksshared.custom_shared.Utils;
import com.velnelor.winworksshared.main.ContextHolder;

import java.util.List;

@SuppressWarnings("all")
public class InspectionItemListAdapter extends ArrayAdapter<InspectionItem> {

    public InspectionItemListAdapter(Context context, int resource, List<InspectionItem> objects) {
        super(context, resource, objects);
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
    	
    	// A recycled row still carries the tags, listeners, alpha and images of its previous item,
    	// so configureView has to reset each of them.
    	View itemView = convertView;
    	
        if (itemView == null) {
        	itemView = LayoutInflater.from(getContext()).inflate(R.layout.inspection_item_list_row, parent, false);
        }

    	configureView(position, itemView);
    	
    	return itemView;
    }
	
	/**
	 * Redraws only the icon (forIcon true) or the image/thumbnail of one row without rebinding the
	 * rest; a position with no item is ignored.
	 */
	public void configureFile(int position, View itemView, boolean forIcon) {
		InspectionItem item = this.getItem(position);
		if(item == null)
			return;
		
		if(forIcon)
			setIcon(itemView, item.getIcon());
		else
			setImage(itemView, item.getItemFile());
	}
	
	public void updateStatus(int position, View itemView) {		
		InspectionItem item = this.getItem(position);
		if(item == null)
			return;
		
		// Passes doHookups false, so only the selected states of the three buttons change and the
		// click listeners set by configureView stay in place.
		setStatus(itemView, item.getStatus(), position, false);
	}
    
    public void configureView(int position, View itemView) {
    	
    	InspectionItem item = this.getItem(position);
    	
    	if(item == null)
    		return;
    	
		// Initialize description
		TextView t = (TextView)itemView.findViewById(R.id.inspection_item_list_row_title);
        t.setText(item.itemDescription);	
        
        // Set comments
        setComments(itemView, item.getComments(), position);
        
        setImage(itemView, item.getItemFile());
        
        // Set status
        setStatus(itemView, item.getStatus(), position, true);
        
        setIcon(itemView, item.getIcon());
        
        setDrillDownListener(itemView, position);
    }
    
    /**
     * The icon always goes through setImageWithFileHandler in file mode, unlike the image, which
     * has an indicator-only branch.
     */
    private void setIcon(View itemView, InspectionFileHandler icon) {
    	setImageWithFileHandler((ImageView)itemView.findViewById(R.id.inspection_item_list_row_icon), 
    			   				(ProgressBar)itemView.findViewById(R.id.inspection_item_list_row_icon_progress), 
    			   				icon, true);
    }
    
    private void setImage(View itemView, InspectionFileHandler image) {
    	// We need to know if it's the regular XL layout or the diet one for use on phones.
    	// We try to get the proper object for the former first, then we go for the latter.
        ImageView imageIndicator = (ImageView)itemView.findViewById(R.id.inspection_item_list_row_img_indicator);
        
        // When the indicator view exists, the row only shows whether the item has a file, and no
        // download is started for it.
        if(imageIndicator != null) {
        	imageIndicator.setVisibility(image.getIsEmpty() ? View.INVISIBLE : View.VISIBLE);
        } else {
        	ImageView itemImg = (ImageView)itemView.findViewById(R.id.inspection_item_list_row_thumbnail);
        	ProgressBar thumbnailProgress = (ProgressBar)itemView.findViewById(R.id.inspection_item_list_row_thumbnail_progress);
        	
        	// An empty handler gets a half-transparent camera drawable as a placeholder instead of
        	// being hidden.
        	if(image.getIsEmpty()) {
        		thumbnailProgress.setVisibility(View.INVISIBLE);            	
            	itemImg.setScaleType(ImageView.ScaleType.CENTER);
            	itemImg.setImageResource(R.drawable.camera32);
            	itemImg.setAlpha(.5f);
        		itemImg.setVisibility(View.VISIBLE);
        	} else {
            	// Resets alpha to full because a recycled row may still be at 0.5 from an empty
            	// item.
            	itemImg.setAlpha(1.f);
            	setImageWithFileHandler(itemImg, thumbnailProgress, image, false);
        	}
        }
    }
    
    /**
     * Checks four states in order: empty hides both views, error shows the missing drawable,
     * loaded decodes a bitmap, and anything else starts a download and shows the spinner. An empty
     * handler is never checked for error or loaded state. forIcon picks isLoaded, getFile and
     * download; otherwise it uses isThumbnailLoaded, getThumbnail and downloadThumbnail.
     */
    private void setImageWithFileHandler(ImageView imageView, ProgressBar progressBar, InspectionFileHandler fileHandler, boolean forIcon) {
		if(fileHandler.getIsEmpty()) {
			imageView.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
		} else if(fileHandler.hasError) {
			imageView.setScaleType(ImageView.ScaleType.CENTER);
			imageView.setImageResource(R.drawable.missing2);
			imageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
		} else if((forIcon && fileHandler.isLoaded) || (!forIcon && fileHandler.isThumbnailLoaded)) {
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			if(forIcon)
				imageView.setImageBitmap(Utils.getImageBitmap(imageView.getWidth(), imageView.getHeight(), fileHandler.getFile()));
			else
				imageView.setImageBitmap(Utils.getImageBitmap(imageView.getWidth(), imageView.getHeight(), fileHandler.getThumbnail()));
			imageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
		} else {
			// Tints the spinner with title_green using MULTIPLY on each bind that reaches this
			// branch.
			progressBar.getIndeterminateDrawable().setColorFilter(this.getContext().getResources().getColor(R.color.title_green), PorterDuff.Mode.MULTIPLY);
			// Each bind that finds the file neither empty, failed nor loaded calls download or
			// downloadThumbnail again.
			if(forIcon)
				fileHandler.download(this.getContext(), false);
			else
				fileHandler.downloadThumbnail();

			imageView.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.VISIBLE);
		}
    }
    
    private void setComments(View itemView, String comments, int position) {
    	// We need to know if it's the regular XL layout or the diet one for use on phones.
    	// We try to get the proper object for the former first, then we go for the latter.
        TextView commentsIndicator = (TextView)itemView.findViewById(R.id.inspection_item_list_row_comments_indicator);
        
        // Without the indicator view, the row shows the comment text itself, and tapping it opens
        // the editing dialog.
        if(commentsIndicator == null) {
	        TextView commentsEdit = (TextView)itemView.findViewById(R.id.inspection_item_list_row_comments);
	        commentsEdit.setText(comments);
	        hookupCommentsAlertDialog(commentsEdit, position);
        } else {
        	// Null or empty comments make the indicator INVISIBLE, so it keeps its space in the
        	// layout.
        	commentsIndicator.setVisibility((comments == null || comments.length() == 0) ? View.INVISIBLE : View.VISIBLE);
        }
    }
    
    /**
     * Marks as selected only the button that matches status; any other value, including null,
     * leaves all three unselected.
     */
    private void setStatus(View itemView, InspectionItemStatus status, int position, boolean doHookups) {
        Button statusPass = (Button)itemView.findViewById(R.id.inspection_item_list_row_btn_pass); 
        statusPass.setSelected(status == InspectionItemStatus.Pass);
        
        Button statusWarn = (Button)itemView.findViewById(R.id.inspection_item_list_row_btn_caution); 
        statusWarn.setSelected(status == InspectionItemStatus.Warn);
        
        Button statusFail = (Button)itemView.findViewById(R.id.inspection_item_list_row_btn_fail); 
        statusFail.setSelected(status == InspectionItemStatus.Fail);
        
        if(doHookups) {
	        // The tag holds the position; a click parses it back, e.g. tag 3 becomes "3", then 3,
	        // then getItem(3). The click only updates the item, so the buttons' selected states
	        // change on the next updateStatus or configureView.
	        statusPass.setTag(position);
	    	statusPass.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					InspectionItem item = InspectionItemListAdapter.this.getItem(Integer.parseInt(v.getTag().toString()));
					item.setStatus(InspectionItemStatus.Pass);
				}
	        });
	        statusWarn.setTag(position);
	        statusWarn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					InspectionItem item = InspectionItemListAdapter.this.getItem(Integer.parseInt(v.getTag().toString()));
					item.setStatus(InspectionItemStatus.Warn);
				}
	        });
	        statusFail.setTag(position);
	        statusFail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					InspectionItem item = InspectionItemListAdapter.this.getItem(Integer.parseInt(v.getTag().toString()));
					item.setStatus(InspectionItemStatus.Fail);
				}
	        });
        }
    }

	/**
	 * Uses the upper-half view as the tap target when the row has one, and the thumbnail
	 * otherwise; isLargeLayout records which one was used and is passed to requestDrillDownAction.
	 */
	private void setDrillDownListener(View v, int position) {
        View upperHalf = v.findViewById(R.id.inspection_item_list_row_upper_half);
        // If the upper half isn't available, it must be a large layout, so we need to set up icon which will be separate
        boolean isLargeLayout;
        if(upperHalf == null) {
        	isLargeLayout = true;
        	upperHalf = v.findViewById(R.id.inspection_item_list_row_thumbnail);
        } else {
        	isLargeLayout = false;
        }
        upperHalf.setTag(position);
        upperHalf.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InspectionItem item = InspectionItemListAdapter.this.getItem(Integer.parseInt(v.getTag().toString()));
				item.requestDrillDownAction(isLargeLayout);
			}
        });
	}

	/**
	 * Stores the position in the tag so the dialog is built for the item currently bound to this
	 * recycled view.
	 */
	private void hookupCommentsAlertDialog(TextView commentsEdit, int position) {
        commentsEdit.setTag(position);
        commentsEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createAlertDialog(Integer.parseInt(v.getTag().toString())).show();
			}
        });
    }

    /**
     * Builds the dialog but does not show it, using the main activity from ContextHolder rather
     * than the adapter's context. The item is looked up once, here, and captured by every
     * listener.
     */
    private AlertDialog createAlertDialog(final int position) {
    	final InspectionItem item = InspectionItemListAdapter.this.getItem(position);
    
    	AlertDialog.Builder b = new AlertDialog.Builder(ContextHolder.getVelnelorContext().getMainActivity());
    	
    	// Captured before any editing so Cancel can put the text back.
    	final String originalText = item.getComments();
    	
    	b.setTitle(R.string.inspection_item_comments_title);
    	
    	final AutoEditText input = new AutoEditText(ContextHolder.getVelnelorContext().getMainActivity());
    	// Input flags allow multi-line, sentence-capitalised long text.
    	Utils.initEditText(input, item.getComments(), 12, 
    					   InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE
    					   | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE, 
    					   0, false);
    	// IME_FLAG_NO_ENTER_ACTION keeps Enter inserting a new line instead of triggering an
    	// editor action.
    	input.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
    	
    	b.setView(input);
    	// OK has no listener of its own and just dismisses; saving happens in the dismiss
    	// listener.
    	b.setPositiveButton(android.R.string.ok, null);
    	// AlertDialog runs a button's listener before dismissing, so Cancel restores the original
    	// text first and the save in onDismiss writes back the unchanged comments.
    	b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
    		@Override
    	    public void onClick(DialogInterface dialog, int which) {
    	    	// Completely undo the user's change
    	    	input.setText(originalText);
    	    }
    	});

    	final AlertDialog dialog = b.create();
    	
    	// Every dismissal, whether by OK, Cancel, back or an outside tap, saves the field's
    	// current text, then detaches the focus, dismiss and button listeners. The row's displayed
    	// text is not touched here and changes only when it is next configured.
    	dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
    		@Override
    	    public void onDismiss(DialogInterface dialogInterface) {
    	    	item.setComments(input.getText().toString());

    	    	// Remove all listeners
    	    	input.setOnFocusChangeListener(null);
    			dialog.setOnDismissListener(null);
    			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(null);
    			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(null);
    	    }
    	});

    	// On focus, moves the cursor to the end of the existing comments and sets the dialog
    	// window to keep the soft keyboard visible.
    	input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
    	    @Override
    	    public void onFocusChange(View v, boolean hasFocus) {
    	        if (hasFocus) {
        	    	input.setSelection(input.getText().length());
    	            dialog.getWindow().
    	                    setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    	        }
    	    }
    	});
    	
    	return dialog;
    }
}
