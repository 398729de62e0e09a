/*
 * Shows the home tab: a settings button, the app version and a status line built from the shared
 * context's connection state and shop name. The status line is refreshed when the view is built,
 * when the tab is made visible, when the settings screen returns, and when a local broadcast
 * reports that a notification upload finished or failed. The receiver lives from onCreate to
 * onDestroy, longer than any one view, so every refresh first checks that a view exists.
 */
package com.velnelor.winworksinspect.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velnelor.winworksinspect.BuildConfig;
import com.velnelor.winworksinspect.R;
import com.velnelor.winworksshared.custom_shared.BaseFragment;
import com.velnelor.winworksshared.main.ContextHolder;
import com.velnelor.winworksshared.system_settings.SystemSettingsActivity;

public class HomeFragment extends BaseFragment {
	
	private Button _btnSysSettings;
	/**
	 * Request code that onActivityResult matches to recognise the return from the settings screen.
	 */
	private static final int SystemSettingsActivityRequestCode = 1;
	
	public static HomeFragment newInstance() {
		return new HomeFragment();
	}
	
	public HomeFragment() {}
	
	/**
	 * Passes getView(), which is null whenever no layout exists, so a broadcast arriving then
	 * changes nothing.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			updateDynamicUI(getView());
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Listens only on the activity's local broadcast manager, so just in-process broadcasts
		// with these two actions arrive; onDestroy unregisters the same receiver instance.
		IntentFilter intentFilter = new IntentFilter( "NotificationUploaderDidFinishUploading" );
		intentFilter.addAction( "NotificationUploaderDidFail" );
		LocalBroadcastManager.getInstance( this.getActivity() ).registerReceiver(
				mMessageReceiver, intentFilter );
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		LocalBroadcastManager.getInstance( this.getActivity() )
				.unregisterReceiver( mMessageReceiver );
		
		if ( _btnSysSettings != null ) {
			_btnSysSettings.setOnClickListener( null );
			_btnSysSettings = null;
		}

		// Clears the work order number kept in the shared context whenever the home fragment is
		// destroyed.
		ContextHolder.getVelnelorContext().lastUploadedWONumber = "";
	}
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		View rootView = inflater.inflate(R.layout.home_fragment, container, false);
		
		_btnSysSettings = (Button) rootView.findViewById( R.id.btn_home_sys_settings );
		_btnSysSettings.setOnClickListener( new View.OnClickListener() {
			public void onClick( View v ) {
				Intent i = new Intent( getActivity(), SystemSettingsActivity.class );
				startActivityForResult( i, SystemSettingsActivityRequestCode );
			}
		} );

		TextView lbl_version = rootView.findViewById( R.id.lbl_version );

		lbl_version.setText( "v." + BuildConfig.VERSION_NAME );

		updateDynamicUI(rootView); //call as late as possible
		return rootView;
	}
	
	private void updateDynamicUI(View v) {
		// Returning early covers broadcasts, tab selections and settings results that arrive while
		// the fragment has no view.
		if ( v == null) return;
		
		TextView tv = (TextView) v.findViewById( R.id.home_status_text );
		tv.setText( getStandardIntroLabelText() );
	}

	private String getStandardIntroLabelText() {
		// When not connected this gives the default status string; when connected it formats the
		// connected status with the shop name from the current server settings.
		return !ContextHolder.getVelnelorContext().isConnected() ? getString(R.string.home_default_status) :
			getString(R.string.home_connected_status, ContextHolder.getVelnelorContext().getServerSettings().shopName);
	}

	@Override
	public void onMadeVisible() {
		updateDynamicUI(getView()); //call anytime Home tab is selected
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ( requestCode == SystemSettingsActivityRequestCode ) {
			//refresh the home screen after returning from system settings
			updateDynamicUI(getView());
		}
	}
}
