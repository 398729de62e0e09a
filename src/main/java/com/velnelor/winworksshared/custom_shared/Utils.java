package com.velnelor.winworksshared.custom_shared;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.os.Environment;
import android.text.InputFilter;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.velnelor.winworksshared.main.ContextHolder;

import java.io.File;
import java.io.IOException;

public class Utils {

	private static int _maxVariableElementHeight = 0;
	
	//Take an edit text and set each property
	public static void initEditText(EditText editText, String initText, int minEms, int inputType, int maxLength, boolean singleLine) {
		editText.setText(initText);
		if (minEms > 0) {
			editText.setMinEms(minEms);
		}
		editText.setInputType(inputType);
		editText.setSingleLine(singleLine);
		if (maxLength > 0) {
			editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
		}
	}
	
	//Take an edit text and set each property
	//Use single line by default
	public static void initEditText(EditText editText, String initText, int minEms, int inputType, int maxLength) {
		initEditText(editText, initText, minEms, inputType, maxLength, true); //SINGLE LINE IS TRUE
	}
	
	//If the value is null or an empty string return the default value
	//otherwise return the value
	public static String withDefault(String value, String defaultValue) {
		return (value == null || value.length() == 0)? defaultValue: value;
	}
	
	//Hide the keyboard if it is being displayed
	public static void hideKeyboard(Context context, View textView)
	{
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isAcceptingText()) {
			imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
		}
	}
	
	public static void showKeyboard(Context context) {
		showKeyboard(context, false);
	}
	
	//Bring up the keyboard that was hidden
	public static void showKeyboard(Context context, boolean force)
	{
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (force)
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		else
			imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
	}

	//Figure out what the maximum height we want to allow variable UI elements to be
	public static int getMaxVariableElementHeight(Context cntx) {
		//If we haven't determined the max variable Element height
		//Calculate the max variable element size here
		if (_maxVariableElementHeight == 0) {
			//We need to calculate the size of the screen and the height of the drop down list elements
			//Get the WindowManager and use it to get the display object
			WindowManager wm = (WindowManager) cntx.getSystemService(Context.WINDOW_SERVICE);
			Display d = wm.getDefaultDisplay();
			Point point = new Point();
			d.getSize(point);
			
			//Limit the max variable size to a quarter of the screen height
			_maxVariableElementHeight = (int) (point.y * Constants.MaxUIElementSizePercentage);
		}
		
		return _maxVariableElementHeight;
	}
	
	//This is used whenever a listview with adjustable height (i.e. drop down list) is being
	//loaded. 
	public static void updateListViewHeight(final ListView listView, final Context cntx, final View previousView) {
		//Get the height of the list view and if we need to fix it
		int listViewHeight = getListViewHeight(listView);
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		
		//If the height didn't change then we don't need to do anything
		if (params.height == listViewHeight) {
			return;
		}
		
		//We only want to affect the height of a variable sized list view
		//We are going to set the height of it to the listViewHeight unless we have a prev view and listViewHeight is > the calculated max
		//value
		int maxVariableElementHeight = getMaxVariableElementHeight(cntx);
		if ( (listViewHeight >= maxVariableElementHeight) &&
			 (previousView != null) ) {
			int prevHeight = previousView.getMeasuredHeight();
			int leftOverHeight = maxVariableElementHeight - prevHeight;
			
			int deltaHeight = leftOverHeight;
			if (leftOverHeight > 0) {
				deltaHeight = Math.min(leftOverHeight, (listViewHeight - maxVariableElementHeight));
			}
			
			params.height = maxVariableElementHeight + deltaHeight; 
		} else {
			params.height = listViewHeight; //Use the full height
		}
		listView.setLayoutParams(params);
	}
	
	//This is to fix an issue when a listview is within a scrollable text view.
	//The listview does not know how to scroll properly. To have the text view scrollable it must wrap
	//another view.
	public static void makeWrappedViewScrollable(View btnWrappedView) {
		btnWrappedView.setOnTouchListener(new View.OnTouchListener() {
	        // Setting on Touch Listener for handling the touch inside ScrollView
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	            // Disallow the touch request for parent scroll on touch of child view
	            switch (event.getAction()) {
		            case MotionEvent.ACTION_DOWN:
		                v.getParent().requestDisallowInterceptTouchEvent(true);
		                break;
		            case MotionEvent.ACTION_UP:
		                // Allow ScrollView to intercept touch events.
		                v.getParent().requestDisallowInterceptTouchEvent(false);
		                break;
		        }
	            v.onTouchEvent(event);
	            return true;
	        }
	    });
	}
	
	private static int getListViewHeight(ListView lv) {
	      ListAdapter listAdapter = lv.getAdapter();
	      int totalHeight = 0;  
	      
	      if (listAdapter.getCount() == 0) {
	    	  return totalHeight;
	      }
	      
	      int itemsToShow = listAdapter.getCount();
	      for (int i = 0; i < itemsToShow; i++) {
	            View listItem = listAdapter.getView(i, null, lv);
	            listItem.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	            listItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));  
	            totalHeight += listItem.getMeasuredHeight();
	      }

        return totalHeight;
	}
	
	//Get the path to the image files for this app
	public static String getFilesFolder(String directoryName) {
		File externalImageDir = null;
		boolean externalExists = true;
		
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			externalImageDir = ContextHolder.getVelnelorContext().getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			if (externalImageDir == null) {
				externalExists = false; //Looks like we do not have external storage
			}
		} else {
			externalExists = false;
		}
		
		//If we can't use the external storage, use the internal files area
		File imageFileFolder =  (externalExists)? externalImageDir : ContextHolder.getVelnelorContext().getContext().getFilesDir();
		
		File file = new File(imageFileFolder, directoryName);
		if (!file.exists())
        {
            file.mkdirs();
        }
		return file.getAbsolutePath();
	}
	
	//Get the image the specified image from the device, scale this image to the required size
	//specified by the caller.
	public static Bitmap getImageBitmap(int requiredWidth, int requiredHeight, File imageFile) {	
		String imageFullFileName = imageFile.getAbsolutePath();
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		
		BitmapFactory.decodeFile(imageFullFileName, options );  
		
		options.inSampleSize = calculateInSampleSize(options, requiredWidth, requiredHeight);
		options.inJustDecodeBounds = false;
		
		return BitmapFactory.decodeFile(imageFullFileName, options);
	}
	
	//This function calculates a value used to reduce the size of an image.
	//This is used to ensure we don't have memory problems.
	//Only reduce the size as much as it needed.
	private static int calculateInSampleSize(BitmapFactory.Options options, int requiredWidth, int requiredHeight)
	{
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;
	    if((requiredWidth == 0) || (requiredHeight == 0))
	    {
	    	return inSampleSize;
	    }
	    
	    if (height > requiredHeight || width > requiredWidth) {
	        final int halfHeight = height / 2;
	        final int halfWidth = width / 2;

	        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
	        // height and width larger than the requested height and width.
	        while ((halfHeight / inSampleSize) > requiredHeight
	                && (halfWidth / inSampleSize) > requiredWidth) {
	            inSampleSize *= 2;
	        }
	    }
	    return inSampleSize;
	}
	
	//Read the EXIF data of the file and return its rotation in degrees.
	public static int getImageOrientation(String fileName) {
		int orientation = ExifInterface.ORIENTATION_NORMAL;
		File file = new File(fileName);
		try {
			ExifInterface exif = new ExifInterface(file.getAbsolutePath());
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		int newOrientation = 0;
		switch (orientation)
		{
		case ExifInterface.ORIENTATION_ROTATE_90:
			newOrientation = 90;
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			newOrientation = 180;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			newOrientation = 270;
			break;
		default:
			break;
		}
		return newOrientation;
	}
	
	//Rotate a bit map by a specified number of degrees
	public static Bitmap rotateBitmap(Bitmap inputBitmap, int angleInDegrees) {
		if (inputBitmap == null) {
			return null;
		}
		Matrix matrix = new Matrix();
	    matrix.postRotate(angleInDegrees);
        return Bitmap.createBitmap(inputBitmap , 0, 0, inputBitmap .getWidth(), inputBitmap .getHeight(), matrix, false);
	}
	
	//Check to see if a string is null or zero length.
	//If the string is null or has zero length true is returned,
	//otherwise false is returned.
	public static boolean stringIsNullOrEmpty(String str) {		
		return (str == null || 
				str.length() == 0);
	}
	
	//Return true if the strings are both null or empty or if they are the equal
	public static boolean stringsAreEqual(String str1, String str2) {
		if (stringIsNullOrEmpty(str1)) {
			return stringIsNullOrEmpty(str2);
		}
		
		return str1.equals(str2);
	}
}
