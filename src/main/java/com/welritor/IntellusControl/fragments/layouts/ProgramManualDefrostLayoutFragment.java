/*
 * Shows and edits the manual defrost program: how many defrosts run, how long each lasts, and a
 * start time for each defrost slot. onCreate sends a read request for dataset 28 before setting
 * the layout ids. loadDataset builds the count and duration pickers plus one time picker per slot
 * that has a time, tagging each "defrostTime" plus the slot number. updateViewModel finds those
 * pickers by tag, writes their values into a DefrostStatus and returns its write bundle.
 */
package com.welritor.IntellusControl.fragments.layouts;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.fragments.picker.NumberPickerFragment;
import com.welritor.IntellusControl.fragments.picker.TimePickerFragment;
import com.welritor.IntellusControl.viewmodels.DatasetViewModel;
import com.welritor.IntellusControl.viewmodels.DefrostStatus;
import com.welritor.IntellusControl.viewmodels.SettingUnit;
import com.welritor.IntellusControl.viewmodels.TimeUnit;

public class ProgramManualDefrostLayoutFragment extends
	BaseDataLayoutFragment
{
	private NumberPickerFragment defrostsPicker, durationPicker;
	/**
	 * Must stay equal to the "defrostTime" literal used in loadDataset, or updateViewModel finds
	 * no time pickers and no times are written.
	 */
	private static final String TIME_PICKER_PREFIX = "defrostTime";
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		getApp().sendReadRequest(28, 1);
		
		idView = R.id.fragment_program_manual_defrost_layout;
		idDataset = 28;
		idCommand = 1;
		idLayout = R.layout.fragment_program_manual_defrost;
	}
	
	@Override
	public void loadDataset(DatasetViewModel dvm)
	{
		if (dvm != null)
		{
			FragmentManager fm =
					getChildFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			
			final DefrostStatus defrostStatus = new DefrostStatus(dvm);
			final SettingUnit defrostsNumber = defrostStatus.getNumberOfDefrosts();
			
			// Set Defrosts Picker
			defrostsPicker = setupNumberPickerFragment(
					NumberPickerFragment.makeArgs(defrostsNumber.getCurrentValue(),
							defrostsNumber.getMinimum(),
							defrostsNumber.getMaximum(),
							getString(R.string.label_defrosts), " ",
							defrostsNumber.getPrecision()),
					"defrostsNumber", ft);
			
			// Set Duration Picker
			final SettingUnit defrostDuration = defrostStatus.getDefrostDuration();
			
			durationPicker = setupNumberPickerFragment(
					NumberPickerFragment.makeArgs(defrostDuration.getCurrentValue(),
							defrostDuration.getMinimum(),
							defrostDuration.getMaximum(),
							getString(R.string.label_duration), getString(R.string.label_units_minutes),
							defrostDuration.getPrecision()),
					"defrostDuration", ft);
			
			// The count and duration pickers commit together, then each time slot below gets its
			// own transaction.
			ft.commit();
			
			// Runs up to the maximum slot count rather than the current count, so any slot without
			// a time has its old picker removed. For example, with a maximum of 4 and no time for
			// slot 3, the "defrostTime3" picker is removed.
			for (int i = 1; i <= defrostsNumber.getMaximum(); i++)
			{
				ft = fm.beginTransaction();
				
				final TimeUnit tu = defrostStatus.getDefrostTime(i);
				
				// Set Time Pickers
				if (tu != null)
				{
					setupTimePickerFragment(
							TimePickerFragment.makeArgs("Defrost " + i,
									tu.getHour(), tu.getMinute(),
									getApp().getUse24HourTime()),
							"defrostTime" + i, ft);
				}
				else
				{
					final TimePickerFragment tpf =
							(TimePickerFragment) fm.findFragmentByTag("defrostTime" + i);
					
					if (tpf != null)
					{
						ft.remove(tpf);
					}
				}
				
				ft.commit();
			}
		}
	}
	
	@Override
	public Bundle updateViewModel(DatasetViewModel dvm)
	{
		// A null dataset returns this empty bundle.
		Bundle bundle = new Bundle();
		
		if (dvm != null)
		{
			// update the defrost duration in the local basedata
			final DefrostStatus defrostStatus = new DefrostStatus(dvm);
			final SettingUnit defrostDuration = defrostStatus.getDefrostDuration();
			defrostDuration.setCurrentValue(durationPicker.getCurrentValue());
			
			final SettingUnit defrostsNumber = defrostStatus.getNumberOfDefrosts();
			final FragmentManager fm =
					getChildFragmentManager();
			
			// The loop bound is the defrost count still stored in the dataset, because the
			// picker's new count is applied only after the loop. For example, a stored count of 2
			// with the picker set to 4 writes times for slots 1 and 2 only. Slots with no picker
			// keep their stored time.
			for (int i = 1; i <= defrostsNumber.getCurrentValue(); i++)
			{
				final TimePickerFragment tp =
						(TimePickerFragment) fm.findFragmentByTag(TIME_PICKER_PREFIX + i);
				
				if (tp != null)
				{
					defrostStatus.setDefrostTime(i, tp.getTimeUnit());
				}
			}
			defrostsNumber.setCurrentValue(defrostsPicker.getCurrentValue());
			
			bundle = defrostStatus.getWriteBundle();
		}
		
		return bundle;
	}
}
