/*
 * Runs the inspection app's main screen: three action-bar tabs (home, vehicle, work order), each
 * with its own fragment navigation stack, shown through a view pager. Tabs are added only once
 * camera access and photo access are both granted. finishLoad asks for one missing group at a
 * time, camera first, and the permission callback calls finishLoad again until both are held. Each
 * denial raises a dialog offering Retry, or Open Settings once a permission is marked permanently
 * denied, and onResume rechecks when the user comes back. A long press on the vehicle tab arms a
 * short-lived greeting flag.
 */
package com.velnelor.winworksinspect.main;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.velnelor.winworksinspect.R;
import com.velnelor.winworksinspect.vehicle.InspectFindVehicleFragment;
import com.velnelor.winworksinspect.work_order.WOListFragment;
import com.velnelor.winworksshared.custom_shared.BaseFragment;
import com.velnelor.winworksshared.custom_shared.CustomViewPager;
import com.velnelor.winworksshared.inspections.InspectionFragment;
import com.velnelor.winworksshared.main.ContextHolder;
import com.velnelor.winworksshared.main.MainActivity;
import com.velnelor.winworksshared.vehicle.Vehicle;
import com.velnelor.winworksshared.work_order.WorkOrder;

import java.util.ArrayList;
import java.util.Stack;

public class InspectMainActivity extends MainActivity {

	/**
	 * These tab positions index navigationStacks, the action bar tabs and the cases in
	 * initTabStack, so they must match the order used in initTabsInActionBar.
	 */
	private final int homeTab = 0;
	private final int vehicleTab = 1;
	private final int workOrderTab = 2;

	/**
	 * Each flag is set when a denial comes back with no rationale to show; either one switches the
	 * denial dialog from Retry to Open Settings.
	 */
	private boolean _cameraPermissionPermanentlyDenied = false;
	private boolean _storagePermissionPermanentlyDenied = false;
	/**
	 * Keeps the tabs from being added twice, since both finishLoad and onResume can reach the
	 * point of adding them.
	 */
	private boolean _tabsInitialized = false;
	private int _cameraPermissionDenialCount = 0;
	private int _storagePermissionDenialCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//must do these here for new fragments
		_tabsAreUpToDate = new boolean[]{true, true, true, true, true};
		currentTab = homeTab;

		final ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);

		// Each stack is added before initTabStack runs, because initTabStack pushes into
		// navigationStacks.get(index).
		navigationStacks = new ArrayList<>(3);
		for (int i = 0; i < 3; ++i) {
			navigationStacks.add(new Stack<>());
			initTabStack(i);
		}

		// Create the adapter that will return a fragment for each of the three
		// primary sections of the app.
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		mViewPager = (CustomViewPager) findViewById(R.id.main_pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);

		// Starts the permission chain; the tabs appear right here only if both permissions are
		// already held.
		finishLoad();
	}

	@Override
	protected void onResume(){
		super.onResume();

		// Here the permissions are only checked, not requested, so coming back from system
		// settings with both granted adds the tabs at once.
		if (!_tabsInitialized) {
			boolean hasCameraPerms = ContextCompat.checkSelfPermission( this, Manifest.permission.CAMERA )
					== PackageManager.PERMISSION_GRANTED;
			boolean hasPhotoPerms = false;

			if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU ) {
				//on Android 13 and later only the image media permission is checked here
				if ( ContextCompat.checkSelfPermission( this, Manifest.permission.READ_MEDIA_IMAGES )
						== PackageManager.PERMISSION_GRANTED )
					hasPhotoPerms = true;
			} else {
				if ( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
						== PackageManager.PERMISSION_GRANTED )
					hasPhotoPerms = true;
			}

			if (hasCameraPerms && hasPhotoPerms) {
				initTabsInActionBar(getActionBar());
				_tabsInitialized = true;
			} else if (hasCameraPerms && _cameraPermissionPermanentlyDenied) {
				// Camera was granted in settings, so the photo permission, still missing, is
				// asked for next.
				_cameraPermissionPermanentlyDenied = false;
				finishLoad();
			}
		}
	}


	private void finishLoad() {

		// handleHasNecessaryPermissions runs first and may start a request; it returns true only
		// when camera and photo access are both held.
		if (handleHasNecessaryPermissions() && !_tabsInitialized) {
			initTabsInActionBar(getActionBar());
			_tabsInitialized = true;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult( requestCode, permissions, grantResults );

		boolean permissionsGranted = true;
		// An empty grantResults array skips the grant check and falls through to the denial
		// handling below.
		if ( grantResults.length > 0 ) {
			for ( int result : grantResults ) {
				if ( result != PackageManager.PERMISSION_GRANTED ) {
					permissionsGranted = false;
					break;
				}
			}

			// With every result granted, finishLoad either requests the next missing group or adds
			// the tabs.
			if ( permissionsGranted ) {
				finishLoad();
				return;
			}
		}

		// Handle denial
		if ( requestCode == 0 ) { // CAMERA permission request
			// Request code 0 is the camera request. A false rationale check right after a denial
			// is treated as permanent denial.
			_cameraPermissionDenialCount++;
			// Once set, the permanent flag is cleared only when camera is granted in settings, so
			// dialogs until then offer Open Settings instead of Retry.
			if ( !ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.CAMERA ) ) {
				// User checked "Don't ask again" OR permission denied too many times
				if(_cameraPermissionDenialCount > 0) { // Ensure they also denied at least once
					_cameraPermissionPermanentlyDenied = true;
				}
			}
		} else if ( requestCode == 2 ) { // Storage permission request
			// Request code 2 is the storage or media request, with the same rule. Only the first
			// permission requested is checked, which on Android 13 and later is the image
			// permission.
			_storagePermissionDenialCount++;
			// For Storage, also check permissions length
			if ( permissions.length > 0 &&
					!ActivityCompat.shouldShowRequestPermissionRationale( this, permissions[0] ) ) {
				// User checked "Don't ask again" OR permission denied too many times
				if(_storagePermissionDenialCount > 0) { // Ensure they also denied at least once
					_storagePermissionPermanentlyDenied = true;
				}
			}
		}

		// Shown after every denial, whichever request it came from, so the user must retry, open
		// settings or exit.
		showPermissionDenialDialog();
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// When the given tab is selected...
		if (!_internalNavigation) { //only do navigation when we've pressed the tab ourselves
			// requestTab gets the tab position, which matches homeTab, vehicleTab or workOrderTab.
			requestTab(tab.getPosition());
		}
	}

	@Override
	protected void initTabStack(int index) {

		// Builds the bottom of one tab's stack, where the last fragment pushed ends up on top.
		BaseFragment homeFrag = null;
		switch (index) {
			case homeTab:
				homeFrag = HomeFragment.newInstance();
				break;
			case vehicleTab:
				Vehicle vehicle = ContextHolder.getVelnelorContext().vehicle;
				// With an inspection in progress, the vehicle search is pushed first and the
				// inspection fragment goes on top of it. The work order case below does the same
				// with the work order list, passing true as the first argument.
				if (vehicle != null && vehicle.getCurrentInspection() != null) {
					navigationStacks.get(index).push( InspectFindVehicleFragment.newInstance() );
					homeFrag = InspectionFragment.newInstance( false, vehicle.getCurrentInspectionIndex(), true );
				} else {
					homeFrag = InspectFindVehicleFragment.newInstance();
				}
				break;
			case workOrderTab:
				WorkOrder workOrder = ContextHolder.getVelnelorContext().workOrder;
				if (workOrder != null && workOrder.getCurrentInspection() != null) {
					navigationStacks.get(index).push( WOListFragment.newInstance() );
					homeFrag = InspectionFragment.newInstance( true, workOrder.getCurrentInspectionIndex(), true );
				} else {
					homeFrag = WOListFragment.newInstance();
				}
				break;
		}
		navigationStacks.get(index).push(homeFrag);
	}

	/**
	 * Tabs are added in home, vehicle, work order order so their positions match the tab
	 * constants; only the vehicle tab gets the greeting listeners.
	 */
	private void initTabsInActionBar(ActionBar actionBar) {
		ActionBar.Tab homeTab = actionBar.newTab().setTabListener(this);
		homeTab.setCustomView(R.layout.tab_home);
		actionBar.addTab(homeTab);

		ActionBar.Tab vehicleTab = actionBar.newTab().setTabListener(this);
		vehicleTab.setCustomView(R.layout.tab_vehicle);
		initializeGreetings(vehicleTab);
		actionBar.addTab(vehicleTab);

		ActionBar.Tab woTab = actionBar.newTab().setTabListener(this);
		woTab.setCustomView(R.layout.tab_wo);
		actionBar.addTab(woTab);
	}

	private boolean handleHasNecessaryPermissions() {
		// Check for Camera permission
		if ( ContextCompat.checkSelfPermission( this, Manifest.permission.CAMERA )
				== PackageManager.PERMISSION_DENIED ) {
			// Request code 0 marks the camera in onRequestPermissionsResult, and storage or media
			// use 2. Only one group is requested per call, so a fresh install asks for the camera,
			// then for photos, then adds the tabs.
			ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.CAMERA }, 0 );
			//disallow initializing tabs until camera permitted
			return false;
		}

		// Check for Storage/Media permissions based on Android version
		if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
			// On Android 13 and later only the image permission is checked, but images and video
			// are requested together.
			if ( ContextCompat.checkSelfPermission( this, Manifest.permission.READ_MEDIA_IMAGES )
					== PackageManager.PERMISSION_DENIED ) {
				ActivityCompat.requestPermissions( this,
						new String[]{
								Manifest.permission.READ_MEDIA_IMAGES,
								Manifest.permission.READ_MEDIA_VIDEO
						}, 2 );
				//disallow initializing tabs until media access permitted
				return false;
			}
		} else {
			if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE )
					== PackageManager.PERMISSION_DENIED ) {
				ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2 );
				//disallow initializing tabs until storage permitted
				return false;
			}
		}

		// Both groups are already held and no request was made.
		return true;
	}

	private void showPermissionDenialDialog() {
		boolean anyPermissionPermanentlyDenied = _cameraPermissionPermanentlyDenied || _storagePermissionPermanentlyDenied;
		String message;
		if ( anyPermissionPermanentlyDenied ) {
			message = "Required permissions have been permanently denied. " +
					"This app cannot function without camera and photo access for vehicle inspections.\n\n" +
					"Please tap 'Open Settings' to manually enable permissions in your device settings.";
		} else {
			message = "This app requires camera and photo permissions to capture and attach inspection photos. " +
					"Without these permissions, the app cannot function properly.\n\n" +
					"Please grant the required permissions to continue.";
		}

		// A dialog that is not cancelable also ignores the back key, so it closes only through one
		// of its two buttons.
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle( "Permissions Required" )
				.setMessage( message )
				.setCancelable(false); // Prevent dismissing by tapping outside

		// A permanent denial cannot be undone through a request dialog, so the positive button
		// leads to system settings instead of retrying.
		if ( anyPermissionPermanentlyDenied ) {
			builder.setPositiveButton( "Open Settings", new DialogInterface.OnClickListener() {
				public void onClick( DialogInterface dialog, int id ) {
					Intent intent = new Intent(
							android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS );
					// A package URI carrying this app's package name opens this app's own details
					// page; onResume rechecks the permissions on return.
					Uri uri = Uri.fromParts( "package", getPackageName(), null );
					intent.setData( uri );
					startActivity( intent );
				}
			}).setNegativeButton( "Exit App", new DialogInterface.OnClickListener() {
				public void onClick( DialogInterface dialog, int id ) {
					finish(); // Close the app
				}
			});
		} else {
			builder.setPositiveButton( "Retry", new DialogInterface.OnClickListener() {
				public void onClick( DialogInterface dialog, int id ) {
					// Re-request camera permission if it was the reason
					if ( ContextCompat.checkSelfPermission( InspectMainActivity.this, Manifest.permission.CAMERA )
							== PackageManager.PERMISSION_DENIED ) {
						// Any re-request here reports back through onRequestPermissionsResult with
						// the same codes 0 or 2, so the outcome is handled as before.
						ActivityCompat.requestPermissions( InspectMainActivity.this,
								new String[]{ Manifest.permission.CAMERA }, 0 );
					}

					// Otherwise re-request storage/media permissions if they were the reason
					else if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
						if ( ContextCompat.checkSelfPermission( InspectMainActivity.this, Manifest.permission.READ_MEDIA_IMAGES )
								== PackageManager.PERMISSION_DENIED ) {
							ActivityCompat.requestPermissions( InspectMainActivity.this,
									new String[]{
											Manifest.permission.READ_MEDIA_IMAGES,
											Manifest.permission.READ_MEDIA_VIDEO
									}, 2 );
						}
					} else {
						if ( ContextCompat.checkSelfPermission( InspectMainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE )
								== PackageManager.PERMISSION_DENIED ) {
							ActivityCompat.requestPermissions( InspectMainActivity.this,
									new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2 );
						}
					}
				}
			}).setNegativeButton( "Exit App", new DialogInterface.OnClickListener() {
				public void onClick( DialogInterface dialog, int id ) {
					finish(); // Close the app
				}
			});
		}

		builder.show();
	}

	@Override
	protected void initializeGreetings(ActionBar.Tab tab) {
		View v = tab.getCustomView();
		v.setOnLongClickListener( new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// The flag is armed only while the vehicle tab is already selected, and the
				// delayed runnable clears it 5000 ms later.
				if ( getActionBar().getSelectedNavigationIndex() == vehicleTab ) { //vehicle tab
					_greetingsPrepped = true;
					//short vibration to signal the easter egg is armed
					Vibrator vibe = null;
					// If vibrating throws SecurityException, the error is ignored, so the toast
					// and the timer still run.
					try {

						vibe = (Vibrator) getSystemService( VIBRATOR_SERVICE );
						if ( vibe != null && vibe.hasVibrator() )
							vibe.vibrate( 50 );
					} catch ( SecurityException s ) {}

					Toast.makeText( InspectMainActivity.this, "Easter egg armed!", Toast.LENGTH_SHORT ).show();
					new Handler().postDelayed( new Runnable() {
						public void run() {
							_greetingsPrepped = false;
						}
					}, 5000 );
				}
				// Returning false leaves the long press unconsumed.
				return false;
			}
		} );

		v.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap on this custom view selects the vehicle tab by its fixed index.
				getActionBar().selectTab( getActionBar().getTabAt( vehicleTab ) );
			}
		} );
	}

	@Override
	public int getHomeTab() { return homeTab; }

	@Override
	public int getVehicleTab() {
		return vehicleTab;
	}

	@Override
	public int getWorkOrderTab() { return workOrderTab; }

}
