/*
 * Calibration screen whose pager has one tab for each chamber input enabled when the screen is
 * created, titled by the configured input name. Each resume requests datasets 39 and 40. A
 * successful reply, while no edits are pending, goes to the tabs it covers: 39 to inputs 1 to 3
 * and 40 to inputs 4 to 7. Any other id is ignored.
 */
package com.welritor.IntellusControl.activities;

import android.os.Bundle;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.adapters.SaveCancelPagerAdapter;
import com.welritor.IntellusControl.fragments.layouts.BaseDataLayoutFragment;
import com.welritor.IntellusControl.fragments.layouts.CalibrationAuxiliaryLayoutFragment;
import com.welritor.IntellusControl.fragments.layouts.CalibrationHumidityLayoutFragment;
import com.welritor.IntellusControl.fragments.layouts.CalibrationInput4LayoutFragment;
import com.welritor.IntellusControl.fragments.layouts.CalibrationInput5LayoutFragment;
import com.welritor.IntellusControl.fragments.layouts.CalibrationInput6LayoutFragment;
import com.welritor.IntellusControl.fragments.layouts.CalibrationInput7LayoutFragment;
import com.welritor.IntellusControl.fragments.layouts.CalibrationTemperatureLayoutFragment;
import com.welritor.IntellusControl.viewmodels.DatasetViewModel;
import com.welritor.IntellusControl.viewmodels.chamber.ChamberConfiguration;

import java.util.ArrayList;

public class CalibrationSettingsActivity extends SaveCancelActivity {
	/**
	 * A field stays null when its input was disabled at creation, which is why every use below
	 * checks for null.
	 */
	private CalibrationTemperatureLayoutFragment tempLayout;
	private CalibrationHumidityLayoutFragment rhLayout;
	private CalibrationAuxiliaryLayoutFragment auxLayout;
	private BaseDataLayoutFragment input4Layout;
	private CalibrationInput5LayoutFragment input5Layout;
	private CalibrationInput6LayoutFragment input6Layout;
	private CalibrationInput7LayoutFragment input7Layout;
	
	@Override
	protected void onCreate(Bundle icicle) {
		title_string_id = R.string.activity_title_calibration_settings;
		
		super.onCreate(icicle);
		
		ChamberConfiguration config = new ChamberConfiguration(this);
		ChamberConfiguration.Inputs inputs = config.getInputs();
		
		titles = new ArrayList<>();
		pages = new ArrayList<>();
		
		// Tabs and titles are added together in input order. Example: with inputs 1, 2 and 4
		// enabled, the pages are temperature, humidity and input 4, the titles are the names of
		// inputs 1, 2 and 4, and the other four fields stay null.
		if (inputs.isEnabled(1)) {
			tempLayout = new CalibrationTemperatureLayoutFragment();
			pages.add(tempLayout);
			titles.add(config.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input1Name"));
		}

		if (inputs.isEnabled(2)) {
			rhLayout = new CalibrationHumidityLayoutFragment();
			pages.add(rhLayout);
			titles.add(config.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input2Name"));
		}

		if (inputs.isEnabled(3)) {
			auxLayout = new CalibrationAuxiliaryLayoutFragment();
			pages.add(auxLayout);
			titles.add(config.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input3Name"));
		}

		if (inputs.isEnabled(4)) {
			input4Layout = new CalibrationInput4LayoutFragment();
			pages.add(input4Layout);
			titles.add(config.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input4Name"));
		}

		if (inputs.isEnabled(5)) {
			input5Layout = new CalibrationInput5LayoutFragment();
			pages.add(input5Layout);
			titles.add(config.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input5Name"));
		}

		if (inputs.isEnabled(6)) {
			input6Layout = new CalibrationInput6LayoutFragment();
			pages.add(input6Layout);
			titles.add(config.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input6Name"));
		}

		if (inputs.isEnabled(7)) {
			input7Layout = new CalibrationInput7LayoutFragment();
			pages.add(input7Layout);
			titles.add(config.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input7Name"));
		}
		
		// The set of tabs is fixed here, so a change to which inputs are enabled shows up only
		// when the screen is created again.
		adapter = new SaveCancelPagerAdapter(getSupportFragmentManager(), pages, titles);
		
		setPagerAdapter(adapter);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Both requests go out on every resume, and the replies are told apart by dataset id
		// below.
		getApp().sendReadRequest(39, 1);
		getApp().sendReadRequest(40, 1);		
	}
	
	@Override
	public void receiveDataSet(DatasetViewModel dataset) {
		super.receiveDataSet(dataset);
		
		// A reload is ignored while edits are uncommitted, so it cannot overwrite them.
		if (dataset != null && dataset.success() && !hasUncommitedChanges()) {
			int id = dataset.getDatasetId();
			switch (id) {
			case 39:
				// Layouts that have been detached are skipped.
				if (tempLayout != null && !tempLayout.isDetached()) {
					tempLayout.loadDataset(dataset);
				}
				
				if (rhLayout != null && !rhLayout.isDetached()) {
					rhLayout.loadDataset(dataset);
				}
				
				if (auxLayout != null && !auxLayout.isDetached()) {
					auxLayout.loadDataset(dataset);
				}
				break;
			// Dataset 40 goes only to the input 4 to 7 layouts.
			case 40:
				if (input4Layout != null && !input4Layout.isDetached()) {
					input4Layout.loadDataset(dataset);
				}
				
				if (input5Layout != null && !input5Layout.isDetached()) {
					input5Layout.loadDataset(dataset);
				}
				
				if (input6Layout != null && !input6Layout.isDetached()) {
					input6Layout.loadDataset(dataset);
				}
				
				if (input7Layout != null && !input7Layout.isDetached()) {
					input7Layout.loadDataset(dataset);
				}
				break;
			default:
				break;
			}
		}
	}
}
