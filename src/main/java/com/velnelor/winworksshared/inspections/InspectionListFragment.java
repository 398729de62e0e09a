/*
 * Shows a list of inspections and opens the one tapped in an InspectionFragment. newInstance
 * stores the list as JSON, together with two flags, in the arguments bundle. onCreate parses them
 * back, and onCreateView binds the list to an InspectionListAdapter. A tap registers the chosen
 * inspection with the shared context and pushes the detail fragment with the index the context
 * returns.
 */
package com.velnelor.winworksshared.inspections;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.velnelor.winworksshared.R;
import com.velnelor.winworksshared.custom_shared.BaseFragment;
import com.velnelor.winworksshared.main.ContextHolder;

import java.util.List;

public class InspectionListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	private static final String ARG_INSPECTION_LIST_AS_JSON = "inspectionList";
	private static final String kAllowDirectInspectionUpload = "allowDirectInspectionUpload";
	
	private List<Inspection> _inspections;
	private boolean _isLinkedToWorkOrder = false;
	private boolean _allowDirectInspectionUpload = false;
	private ListView _listView;

	public static InspectionListFragment newInstance(List<Inspection> inspections, boolean isLinkedToWorkOrder, boolean allowDirectInspectionUpload) {
		InspectionListFragment fragment = new InspectionListFragment();
		Bundle args = new Bundle();
		
		args.putString(ARG_INSPECTION_LIST_AS_JSON, Inspection.inspectionsToJson(inspections));
		// This key is a string literal rather than a constant, so onPause and onCreate must spell
		// it the same way.
		args.putBoolean("ExtraIsLinkedToWorkOrder", isLinkedToWorkOrder);
		args.putBoolean(kAllowDirectInspectionUpload, allowDirectInspectionUpload);
		
		fragment.setArguments(args);
		
		return fragment;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Detaches the click listener so the list view no longer calls back into a destroyed
		// fragment.
		if(_listView != null)
			_listView.setOnItemClickListener(null);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Writes the flags back into the arguments, which survive recreation, so onCreate reads
		// them again.
		getArguments().putBoolean("ExtraIsLinkedToWorkOrder", _isLinkedToWorkOrder);
		getArguments().putBoolean(kAllowDirectInspectionUpload, _allowDirectInspectionUpload);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			_inspections = Inspection.inspectionsFromJson(getArguments().getString(ARG_INSPECTION_LIST_AS_JSON));
			_isLinkedToWorkOrder = getArguments().getBoolean("ExtraIsLinkedToWorkOrder");
			// Defaults to false when the bundle lacks the key.
			_allowDirectInspectionUpload = getArguments().getBoolean(kAllowDirectInspectionUpload, false);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View templatesView = inflater.inflate(R.layout.inspection_template_list_fragment, container, false);

		_listView = (ListView)templatesView.findViewById(R.id.inspection_list_list);
		
		// The resource passed is a view id, but getView always inflates inspection_list_row
		// itself.
		InspectionListAdapter adapter = new InspectionListAdapter(getActivity(), R.id.inspection_list_list, _inspections);
		_listView.setAdapter(adapter);
		
		_listView.setOnItemClickListener(this);
		
		return templatesView;		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Marks the tapped inspection as a first-time load and as added before handing it to
		// setInspection. The returned index is what the new fragment receives.
		_inspections.get(position).isFirstTimeLoad = true;
		_inspections.get(position).wasAdded = true;
		int inspectionIndex = ContextHolder.getVelnelorContext().setInspection(_inspections.get(position), _isLinkedToWorkOrder, -1);
		getMainActivity().pushFragment(InspectionFragment.newInstance(_isLinkedToWorkOrder, inspectionIndex, _allowDirectInspectionUpload));
	}
}
