/*
 * Alarm settings screen built as nine pager tabs: one per chamber input 1 to 7, named from the
 * chamber configuration, plus light life and options. All tabs start disabled. When dataset 23
 * arrives and no edits are pending, setupPages turns each tab on or off from the configuration and
 * the alarm flags in that dataset, and then the added tab fragments load it. On commit, a saved
 * change to the alarm sound setting is pushed to the app, any other commit resets the options tab
 * to the stored setting, and dataset 10 is requested.
 */
package com.welritor.IntellusControl.activities;

import android.content.Intent;
import android.os.Bundle;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.adapters.AlarmSettingPagerAdapter;
import com.welritor.IntellusControl.fragments.SaveCancelFragment;
import com.welritor.IntellusControl.fragments.layouts.AlarmAuxiliaryLayoutFragment;
import com.welritor.IntellusControl.fragments.layouts.AlarmHumidityLayoutFragment;
import com.welritor.IntellusControl.fragments.layouts.AlarmInput4LayoutFragment;
import com.welritor.IntellusControl.fragments.layouts.AlarmInput5LayoutFragment;
import com.welritor.IntellusControl.fragments.layouts.AlarmInput6LayoutFragment;
import com.welritor.IntellusControl.fragments.layouts.AlarmInput7LayoutFragment;
import com.welritor.IntellusControl.fragments.layouts.AlarmLightLifetimeLayoutFragment;
import com.welritor.IntellusControl.fragments.layouts.AlarmOptionsLayoutFragment;
import com.welritor.IntellusControl.fragments.layouts.AlarmTemperatureLayoutFragment;
import com.welritor.IntellusControl.viewmodels.AlarmConfigStatus;
import com.welritor.IntellusControl.viewmodels.DatasetViewModel;
import com.welritor.IntellusControl.viewmodels.chamber.ChamberConfiguration;

import java.util.ArrayList;
import java.util.List;

public class AlarmSettingActivity extends SaveCancelActivity {
	private AlarmTemperatureLayoutFragment tempFragment;
	private AlarmHumidityLayoutFragment rhFragment;
	private AlarmAuxiliaryLayoutFragment auxFragment;
	private AlarmLightLifetimeLayoutFragment lightFragment;
	private AlarmOptionsLayoutFragment optionsFragment;
	
	private AlarmInput4LayoutFragment input4Fragment;
	private AlarmInput5LayoutFragment input5Fragment;
	private AlarmInput6LayoutFragment input6Fragment;
	private AlarmInput7LayoutFragment input7Fragment;
	
	/**
	 * Tab visibility flags kept in step with pages and titles: index i is tab i, with 0 to 6 for
	 * inputs 1 to 7, 7 for light life and 8 for options. setupPages changes them in place by
	 * index, so the list must keep all nine entries.
	 */
	private List<Boolean> enabled;
	
	@Override
	protected void onCreate(Bundle icicle) {
		title_string_id = R.string.activity_title_alarm;
		
		super.onCreate(icicle);
		
		pages = new ArrayList<>();
		titles = new ArrayList<>();
		
		enabled = new ArrayList<>();
		
		// Titles are added in the same order as the pages below. Adding or moving a tab means
		// editing titles, pages and enabled together.
		ChamberConfiguration config = new ChamberConfiguration(this);
		titles.add(config.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input1Name"));
		titles.add(config.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input2Name"));
		titles.add(config.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input3Name"));
		titles.add(config.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input4Name"));
		titles.add(config.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input5Name"));
		titles.add(config.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input6Name"));
		titles.add(config.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input7Name"));
		titles.add("Light Life");
		titles.add("Options");
		
		tempFragment = new AlarmTemperatureLayoutFragment();
		pages.add(tempFragment);
		// Every tab starts hidden until setupPages runs on a successful dataset 23.
		enabled.add(false);
		
		rhFragment = new AlarmHumidityLayoutFragment();
		pages.add(rhFragment);
		enabled.add(false);
		
		auxFragment = new AlarmAuxiliaryLayoutFragment();
		pages.add(auxFragment);
		enabled.add(false);
		
		input4Fragment = new AlarmInput4LayoutFragment();
		pages.add(input4Fragment);
		enabled.add(false);
		
		input5Fragment = new AlarmInput5LayoutFragment();
		pages.add(input5Fragment);
		enabled.add(false);
		
		input6Fragment = new AlarmInput6LayoutFragment();
		pages.add(input6Fragment);
		enabled.add(false);
		
		input7Fragment = new AlarmInput7LayoutFragment();
		pages.add(input7Fragment);
		enabled.add(false);
		
		lightFragment = new AlarmLightLifetimeLayoutFragment();
		pages.add(lightFragment);
		enabled.add(false);
		
		optionsFragment = new AlarmOptionsLayoutFragment();
		pages.add(optionsFragment);
		enabled.add(false);
		
		// The adapter gets the three parallel lists. setupPages later notifies it after rewriting
		// the flags.
		adapter = new AlarmSettingPagerAdapter(getSupportFragmentManager(), 
												pages, 
												titles, 
												enabled);
		
		setPagerAdapter(adapter);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Requested on every resume. 23 is the only dataset id receiveDataSet acts on here.
		getApp().sendReadRequest(23, 1);
	}
	
	@Override
	public void receiveDataSet(DatasetViewModel dataset) {
		super.receiveDataSet(dataset);
		
		// A reload is ignored while edits are uncommitted, so it cannot overwrite them.
		if (dataset != null && dataset.success() && !hasUncommitedChanges()) {
			if (dataset.getDatasetId() == 23) {
				// Flags are updated before loading, so tab visibility matches this dataset.
				// Fragments not yet added are skipped and get data only from a later dataset 23.
				// The options fragment is never given the dataset here.
				setupPages(dataset);
				if (tempFragment != null && tempFragment.isAdded()) {
					tempFragment.loadDataset(dataset);
				}
				
				if (rhFragment != null && rhFragment.isAdded()) {
					rhFragment.loadDataset(dataset);
				}
				
				if (auxFragment != null && auxFragment.isAdded()) {
					auxFragment.loadDataset(dataset);
				}
				
				if (input4Fragment != null && input4Fragment.isAdded()) {
					input4Fragment.loadDataset(dataset);
				}
				
				if (input5Fragment != null && input5Fragment.isAdded()) {
					input5Fragment.loadDataset(dataset);
				}
				
				if (input6Fragment != null && input6Fragment.isAdded()) {
					input6Fragment.loadDataset(dataset);
				}
				
				if (input7Fragment != null && input7Fragment.isAdded()) {
					input7Fragment.loadDataset(dataset);
				}
				
				if (lightFragment != null && lightFragment.isAdded()) {
					lightFragment.loadDataset(dataset);
				}
			}
		}
	}
	
	private void setupPages(DatasetViewModel dataset) {
		ChamberConfiguration chamberConfig = new ChamberConfiguration(this);
		ChamberConfiguration.Security security = chamberConfig.getSecurity();
		
		// Alarm flags come from this dataset, while input enablement, generation and security come
		// from the chamber configuration.
		AlarmConfigStatus status = new AlarmConfigStatus(dataset, new ChamberConfiguration(this));
		
		/*
		 *  In this block, for any of the pages, if the input is enabled and
		 *  alarms on that page are enabled, show the page. Otherwise, hide the
		 *  page.
		 */
		
		/* 
		 * TEMPERATURE PAGE 
		 */
		
		if (chamberConfig.getInputs().isEnabled(1) && status.isAnyTempAlarmEnabled()) {
			// Example: if input 1 is enabled but no temperature alarm is set in the dataset, tab 0
			// stays hidden.
			enabled.set(0, true);
		} else {
			enabled.set(0, false);
		}
		
		/*
		 * HUMIDITY PAGE
		 */
		
		if (chamberConfig.getInputs().isEnabled(2) && status.isAnyRhAlarmEnabled()) {
			enabled.set(1, true);
		} else {
			enabled.set(1, false);
		}
		
		/* 
		 * AUX PAGE
		 */
		
		if (chamberConfig.getInputs().isEnabled(3)) {
			// Which alarm test applies depends on generation: 1 checks any aux alarm, and 2 checks
			// only the aux soft alarm. These branches can only set true. So with input 3 enabled
			// and no passing test, or any other generation, tab 2 keeps its earlier value: false
			// from onCreate, or true from a previous dataset.
			if (chamberConfig.getGeneration() == 1) {
				if (status.isAnyAuxAlarmEnabled()) {
					enabled.set(2, true);
				}
			} else if (chamberConfig.getGeneration() == 2) {
				if (status.isAuxSoftAlarmEnabled()) {
					enabled.set(2, true);
				}
			}
		} else {
			enabled.set(2, false);
		}
		
		// Inputs 4 to 7 follow the temperature rule, each mapping to tab index input minus one.
		if (chamberConfig.getInputs().isEnabled(4) && status.isAnyInput4AlarmEnabled()) {
			enabled.set(3, true);
		} else {
			enabled.set(3, false);
		}
		
		if (chamberConfig.getInputs().isEnabled(5) && status.isAnyInput5AlarmEnabled()) {
			enabled.set(4, true);
		} else {
			enabled.set(4, false);
		}
		
		if (chamberConfig.getInputs().isEnabled(6) && status.isAnyInput6AlarmEnabled()) {
			enabled.set(5, true);
		} else {
			enabled.set(5, false);
		}
		
		if (chamberConfig.getInputs().isEnabled(7) && status.isAnyInput7AlarmEnabled()) {
			enabled.set(6, true);
		} else {
			enabled.set(6, false);
		}
		
		/* 
		 * LIGHT LIFETIME PAGE
		 * The page is enabled if the lights are enabled and the password maps to a
		 * known security level other than 3.
		 */
		
		if (chamberConfig.getOutputs().hasLightEnabled()) {
			// The level comes from the password the app currently holds. Example: level 2 shows
			// the tab, while level 3, or -1 for a password with no level, hides it.
			int level = security.getSecurityLevelForPassword(getApp().getPassword());
			if (level != -1 && level != 3) {
				// Show it
				enabled.set(7, true);
			} else {
				enabled.set(7, false);
			}
		} else {
			// Don't show it
			enabled.set(7, false);
		}
		
		// Options always enabled
		enabled.set(8, true);
		
		// Both the pager adapter and the tab strip are notified, only after all nine flags are
		// set.
		adapter.notifyDataSetChanged();
		tabs.notifyDataSetChanged();
	}

	@Override
	public void onCommit(SaveCancelFragment.CommitValue mode) {
		super.onCommit(mode);
		// Nothing here runs until the options tab is loaded, because its toggle is what the save
		// compares against.
		if (optionsFragment != null && optionsFragment.isLoaded()) {
			if (mode == SaveCancelFragment.CommitValue.SAVE) {
				// On save, the app setting changes only when the toggle differs from it, and
				// switching sounds off also calls onSilenceAlarm.
				boolean current_es = getApp().getAlarmSoundsEnabled();
				boolean new_es = optionsFragment.getAlarmSoundsEnabled();
				if (current_es != new_es) {
					getApp().setAlarmSoundsEnabled(new_es);
					if (!new_es) {
						this.onSilenceAlarm();
					}
				} 
			} else {
				// Any other commit value puts the toggle back to the stored app setting, with
				// reporting to its listener off for just that change.
				optionsFragment.setReportToListener(false);
				optionsFragment.setAlarmSoundsEnabled(getApp().getAlarmSoundsEnabled());
				optionsFragment.setReportToListener(true);
			}
		}
		
		// Sent after every commit, whether or not the options tab is loaded.
		getApp().sendReadRequest(10, 3);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
