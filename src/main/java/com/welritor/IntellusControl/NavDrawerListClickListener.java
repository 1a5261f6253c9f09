/*
 * Turns taps in the navigation drawer's expandable list into page launches. The tapped row's text
 * is looked up in a fixed name-to-activity map. A match starts that activity with the page name
 * and group position as extras, while no match shows a short toast. Group taps are handled here in
 * full, keeping one group open at a time through this handler. expandedGroup is set by
 * onGroupExpand and cleared on collapse, and it tracks which group is open.
 */
package com.welritor.IntellusControl;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welritor.IntellusControl.activities.AlarmSettingActivity;
import com.welritor.IntellusControl.activities.CalibrationSettingsActivity;
import com.welritor.IntellusControl.activities.DatalogTransferActivity;
import com.welritor.IntellusControl.activities.DiagnosticActivity;
import com.welritor.IntellusControl.activities.EmailSetup;
import com.welritor.IntellusControl.activities.GraphActivity;
import com.welritor.IntellusControl.activities.LightLifetimeActivity;
import com.welritor.IntellusControl.activities.MainActivity;
import com.welritor.IntellusControl.activities.NetworkActivity;
import com.welritor.IntellusControl.activities.OptionsActivity;
import com.welritor.IntellusControl.activities.ProgramCustomActivity;
import com.welritor.IntellusControl.activities.ProgramDiurnalActivity;
import com.welritor.IntellusControl.activities.ProgramDliActivity;
import com.welritor.IntellusControl.activities.ProgramManualActivity;
import com.welritor.IntellusControl.activities.ProgramSequenceActivity;
import com.welritor.IntellusControl.activities.ProgramTwoStepActivity;
import com.welritor.IntellusControl.activities.ProgramTypeActivity;
import com.welritor.IntellusControl.activities.RunActivity;
import com.welritor.IntellusControl.activities.SecurityActivity;
import com.welritor.IntellusControl.activities.SetupTimeActivity;
import com.welritor.IntellusControl.adapters.ExpandableListAdapter;

import java.util.HashMap;

public class NavDrawerListClickListener implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener, ExpandableListView.OnGroupExpandListener {
    
    /**
     * Position of the open group, or -1 when none is open. Only onGroupExpand sets it to a group,
     * so this listener must also be registered for group-expand events, or the toggle in
     * onGroupClick never sees a match.
     */
    private int expandedGroup = -1;
    
    /**
     * The following are all the names that appear in the Expandable List on the left hand side.
     */
    public static final String NAME_STATUS = "Status";
    public static final String NAME_MANUAL = "Inputs";
    public static final String NAME_DIURNAL = "Diurnal";
    public static final String NAME_MULTI_STEP = "Multi-step";
    public static final String NAME_TWO_STEP = "Two-Step";
    
    public static final String NAME_RUN_MODE = "Run Mode";
    public static final String NAME_DLI = "DLI";
    public static final String NAME_LIGHT_LIFETIME = "Light Lifetime";
    public static final String NAME_SEQUENCE = "Sequence";
    public static final String NAME_ALARMS = "Alarms";
    public static final String NAME_GRAPH = "Graph";
    public static final String NAME_DIAGNOSTICS = "Diagnostics";
    public static final String NAME_CALIBRATION = "Calibration";
    public static final String NAME_SECURITY = "Security";
    public static final String NAME_TIME = "Time";
    public static final String NAME_PROG_TYPE = "Prog Type";
    public static final String NAME_NETWORK = "IP/Cloud";
    public static final String NAME_DATA_LOG = "Data Log";
    public static final String NAME_OPTIONS = "Options";
    public static final String NAME_EMAIL = "E-mail";
    
    /**
     * Keys are the exact row texts. A row whose text is missing here, or differs in case or
     * spacing, falls through to the not-implemented toast. The map is filled by an instance
     * initializer of an anonymous subclass, so every entry exists once the class loads.
     */
    private static HashMap<String, Class> mainNavMap = new HashMap<String, Class>() {
		// The anonymous subclass inherits Serializable from HashMap, hence its own version id.
		private static final long serialVersionUID = 1317581845728856003L;

		{
	        put(NAME_STATUS, MainActivity.class);
	        put(NAME_MANUAL, ProgramManualActivity.class);
	        put(NAME_DIURNAL, ProgramDiurnalActivity.class);
	        put(NAME_MULTI_STEP, ProgramCustomActivity.class);
	        put(NAME_TWO_STEP, ProgramTwoStepActivity.class);
	        put(NAME_RUN_MODE, RunActivity.class);
	        put(NAME_DLI, ProgramDliActivity.class);
	        put(NAME_ALARMS, AlarmSettingActivity.class);
	        put(NAME_LIGHT_LIFETIME, LightLifetimeActivity.class);
	        put(NAME_SEQUENCE, ProgramSequenceActivity.class);
	        put(NAME_CALIBRATION, CalibrationSettingsActivity.class);
	        put(NAME_TIME, SetupTimeActivity.class);
	        put(NAME_GRAPH, GraphActivity.class);
	        put(NAME_SECURITY, SecurityActivity.class);
	        put(NAME_DIAGNOSTICS, DiagnosticActivity.class);
	        put(NAME_DATA_LOG, DatalogTransferActivity.class);
	        put(NAME_PROG_TYPE, ProgramTypeActivity.class);
	        put(NAME_NETWORK, NetworkActivity.class);
	        put(NAME_OPTIONS, OptionsActivity.class);
	        put(NAME_EMAIL, EmailSetup.class);
		}
	};
	
	/**
	 * Returns an explicit intent for the activity mapped to name, or null when name is unmapped or
	 * null, since no entry here has a null key.
	 */
	public static Intent getIntentForNavString(Context context, String name) {
		Class cls = mainNavMap.get(name);
		if (cls != null) {
			Intent intent = new Intent(context, cls);
			return intent;
		}
    	return null;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,	int groupPosition, int childPosition, long id) {
		// The child view is expected to be a TextView whose text is the page name. The child
		// position itself is never used; only the text picks the page.
		TextView tv = (TextView)v;
		String txt = (String)tv.getText();
		return launchActivity(parent.getContext(), txt, groupPosition);
	}
	
	/**
	 * Returns true once the activity is started, and false when the name has no mapping, in which
	 * case only a toast appears.
	 */
	public boolean launchActivity(Context context, String name, int groupPosition) {
        Intent intent = getIntentForNavString(context, name);
    	if (intent != null) {
    		intent.putExtra("com.welritor.Intellus.BaseActivity.REQUESTED_PAGE", name);
        	intent.putExtra("com.welritor.Intellus.BaseActivity.EXPANDED_GROUP", groupPosition);
    		context.startActivity(intent);
    		return true;
    	} else {
    		Toast.makeText(context, context.getResources().getString(R.string.page_not_implemented), Toast.LENGTH_SHORT).show();
    		return false;
    	}
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,	int groupPosition, long id) {
		// Only this adapter's group and child counts are used below.
		ExpandableListAdapter listAdapter = (ExpandableListAdapter)parent.getExpandableListAdapter();
    	parent.smoothScrollToPosition(groupPosition);
		// Tapping the open group again closes it. Example: with group 2 open, tapping group 2
		// collapses it and sets -1. Tapping group 4 instead collapses every other group, expands 4
		// with animation, and expandedGroup becomes 4 only through onGroupExpand.
		if (groupPosition == expandedGroup) {
    		parent.collapseGroup(groupPosition);
    		expandedGroup = -1;
    	} else {
			for (int groups=0;groups<listAdapter.getGroupCount();groups++) {
				if (groups != groupPosition) {
					parent.collapseGroup(groups);
    		    } else {
    		    	parent.expandGroup(groups, true);
    		    }
			}
		}        	
    	
    	//This snippet will allow headers with no children to launch the corresponding activity
    	//when the header itself is clicked on.
    	int numChildren = listAdapter.getChildrenCount(groupPosition);
    	// The group header view is passed as if it were a child, so a childless header must also
    	// be a TextView whose text is a mapped page name.
    	if (numChildren == 0) {
    		onChildClick(parent, v, groupPosition, 0, id);
    	}
        // Returning true consumes the tap, so the list's default expand and collapse does not run
        // on top of the handling above.
        return true;
	}
	
	@Override
	public void onGroupExpand(int groupPosition) {
		expandedGroup = groupPosition;
	}
	
	/**
	 * Returns -1 when no group is open.
	 */
	public int getExpandedGroup() {
		return expandedGroup;
	}

}
