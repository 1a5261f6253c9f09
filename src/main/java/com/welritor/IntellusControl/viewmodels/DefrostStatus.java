/*
 * Builds the defrost schedule from a dataset model: the defrost count, the duration converted from
 * seconds to minutes, the active-temperature threshold and one start time per defrost, read from
 * the DFS_Start_1 through DFS_Start_n tags. The object can then be edited through the 1-based
 * defrost time accessors. It tests whether a given time falls inside any defrost window, and
 * getWriteBundle turns it back into DatasetParameters, converting the duration to seconds again.
 */
package com.welritor.IntellusControl.viewmodels;

import android.os.Bundle;

import com.welritor.IntellusControl.services.DatasetParameter;

public class DefrostStatus extends BaseStatus
{	
	/**
	 * Slot i holds the start time read from tag DFS_Start_(i+1). The array exists only when
	 * DFS_Defrosts was present.
	 */
	private TimeUnit[] defrostTimes;
	private SettingUnit numOfDefrosts;
	private SettingUnit defrostDuration;
	private SettingUnit defrostActiveThreshold;
	
	public DefrostStatus(DatasetViewModel viewModel)
	{
		if (viewModel != null)
		{
			DatasetParameter dsp;
			int defrosts = 0;
			// Read first because its value sizes defrostTimes and bounds the start-time loop
			// below. A non-numeric value, maximum or minimum throws NumberFormatException out of
			// the constructor.
			if (viewModel.hasTag("DFS_Defrosts"))
			{
				dsp = viewModel.getParameter("DFS_Defrosts");
				defrosts = Integer.parseInt(dsp.getValue());
				int maximum = Integer.parseInt(dsp.getMaximum());
				int minimum = Integer.parseInt(dsp.getMinimum());
				
				numOfDefrosts = new SettingUnit(defrosts, minimum, maximum, 0);
				
				defrostTimes = new TimeUnit[defrosts];
			}
			
			if (viewModel.hasTag("DFS_Duration"))
			{
				dsp = viewModel.getParameter("DFS_Duration");
				// Duration is stored in seconds, kept here in minutes
				int duration = Integer.parseInt(dsp.getValue()) / 60;
				int maximum = Integer.parseInt(dsp.getMaximum());
				int minimum = Integer.parseInt(dsp.getMinimum());
						
				// For example, a stored 1830 seconds becomes 30 minutes; integer division drops
				// the remaining 30 seconds.
				this.defrostDuration = new SettingUnit(duration, minimum, maximum, 0);
			}
			
			if (viewModel.hasTag("DFS_Defrost_Active_Temp"))
			{
				dsp = viewModel.getParameter("DFS_Defrost_Active_Temp");
				this.defrostActiveThreshold = new SettingUnit(dsp, 1);
			}
			
			final String tagStart = "DFS_Start_";
			TimeUnit tu;
			String title = "";
			// When DFS_Defrosts is missing, defrosts stays 0 and this loop does not run. A missing
			// start tag leaves its slot null.
			for (int i = 1; i <= defrosts; ++i)
			{
				title = tagStart + i;
				if (viewModel.hasTag(title))
				{
					dsp = viewModel.getParameter(title);
					tu = new TimeUnit();
	    	    	// For example, 23400 seconds gives hour 23400/60/60 = 6 and minutes (23400/60)
	    	    	// % 60 = 390 % 60 = 30, so the time is 6:30; leftover seconds are dropped.
	    	    	int seconds = Integer.parseInt(dsp.getValue());
	    	    	tu.setHour(seconds / 60 / 60);
	    	    	tu.setMinutes((seconds / 60) % 60);
	    	    	defrostTimes[i - 1] = tu;
				}
			}
		}
	}
	
	public SettingUnit getDefrostDuration()
	{
		return this.defrostDuration;
	}
	
	public SettingUnit getNumberOfDefrosts()
	{
		return this.numOfDefrosts;
	}
	
	/**
	 * Indexes are 1-based and are checked against the current defrost count, so index 0, or any
	 * index above the count, returns null.
	 */
	public TimeUnit getDefrostTime(int index)
	{
		if (defrostTimes != null && index > 0 && index <= getNumberOfDefrosts().getCurrentValue())
		{
			return this.defrostTimes[index - 1];
		}
		
		return null;
	}
	
	public void setDefrostTime(int index, TimeUnit tu)
	{
		if (defrostTimes != null && index > 0 && index <= getNumberOfDefrosts().getCurrentValue())
		{
			this.defrostTimes[index - 1] = tu;
		}
	}
	
	public double getDefrostActiveThreshold()
	{
		return defrostActiveThreshold.getCurrentValue();
	}
	
	/**
	 * A window is half-open, from the start to start plus duration. With a start total of 390 and
	 * a duration of 30, totals 390 through 419 count as active and 420 does not.
	 */
	public boolean isDefrostActive(TimeUnit measurementTime)
	{
		for (int i = 0; i < this.numOfDefrosts.getCurrentValue(); ++i)
		{
			TimeUnit startTime = this.defrostTimes[i];
			int mMinutes = measurementTime.getTotalMinutes();
			int sMinutes = startTime.getTotalMinutes();
			double eMinutes = sMinutes + this.defrostDuration.getCurrentValue();
			if (mMinutes >= sMinutes && mMinutes < eMinutes)
			{
				return true;
			}
		}
		
		return false;
	}

	@Override
	public Bundle getWriteBundle()
	{
		Bundle result = new Bundle();
		// The result is addressed to dataset 30, and each value is written as a DatasetParameter
		// under its own tag name.
		result.putInt("idDataset", 30);
		
		DatasetParameter dp;
		
		// Converts minutes back to seconds, so a duration of 30 is written as 1800. Any fractional
		// part is truncated by the int cast.
		int seconds = (int) (defrostDuration.getCurrentValue() * 60.0);
		dp = new DatasetParameter("DFS_Duration", Integer.toString(seconds));
		result.putParcelable("DFS_Duration", dp);
		
		int number = (int) getNumberOfDefrosts().getCurrentValue();
		dp = new DatasetParameter("DFS_Defrosts", Integer.toString(number));
		result.putParcelable("DFS_Defrosts", dp);
		
		// Writes one DFS_Start_n entry for each array slot, using 1-based tag numbers that match
		// the constructor's parsing.
		for (int i = 0; i < defrostTimes.length; ++i)
		{
			TimeUnit tu = defrostTimes[i];
			String tag = String.format("DFS_Start_%1d", i + 1);
			String value = formatTime(tu);
			dp = new DatasetParameter(tag, value);
			result.putParcelable(tag, dp);
		}
		
		return result;
	}
	
	/**
	 * Ties each bound to the other's current value, so the low setting cannot exceed the high
	 * setting and the high cannot go below the low. Nothing changes if either bound is null.
	 */
	protected void setAlarmBounds(SettingUnit low, SettingUnit high)
	{
		if (low != null && high != null)
		{
			low.setMaximum(high.getCurrentValue());
			high.setMinimum(low.getCurrentValue());
		}
	}
}
