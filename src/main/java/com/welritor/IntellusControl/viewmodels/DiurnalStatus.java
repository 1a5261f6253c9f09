/*
 * Reads the diurnal day/night setpoints for inputs 1 to 7, the day start and end times and the
 * day-events flag from a dataset, and writes them back as a Bundle. The constructor fills the
 * setting fields kept by the base class, but only for inputs that the chamber configuration
 * enables and whose tags exist in the dataset. getWriteBundle later turns whichever fields were
 * filled into write parameters under the same tag names they were read from. A round trip
 * therefore touches only the parameters that were loaded.
 */
package com.welritor.IntellusControl.viewmodels;

import android.os.Bundle;

import com.welritor.IntellusControl.viewmodels.chamber.ChamberConfiguration;

public class DiurnalStatus extends BaseDliDiurnalStatus
{

	public DiurnalStatus(DatasetViewModel model, ChamberConfiguration configuration)
	{
		super(model, configuration);

		// With a null model no field is filled here, so getWriteBundle emits only
		// CM_DIURNAL_DAY_EVENTS, using whatever value the base class left in dayEventsPowered.
		if (model != null)
		{
			ChamberConfiguration.Inputs inputs = configuration.getInputs();

			// The day and night tags are checked separately, so an enabled input can end up with
			// only one of its two settings; a disabled input leaves both null even when its tags
			// exist.
			if (configuration.getInputs().isEnabled(1)) {
				if (model.hasTag("CM_SP_1_Day"))
					dayTemperature = new SettingUnit(model, "CM_SP_1_Day", inputs, 1);
				if (model.hasTag("CM_SP_1_Night"))
					nightTemperature = new SettingUnit(model, "CM_SP_1_Night", inputs, 1);
			}

			if (configuration.getInputs().isEnabled(2)) {
				if (model.hasTag("CM_SP_2_Day"))
					dayHumidity = new SettingUnit(model, "CM_SP_2_Day", inputs, 2);
				if (model.hasTag("CM_SP_2_Night"))
					nightHumiditity = new SettingUnit(model, "CM_SP_2_Night", inputs, 2);
			}

			if (configuration.getInputs().isEnabled(3)) {
				if (model.hasTag("CM_SP_3_Day"))
					dayAuxiliary = new SettingUnit(model, "CM_SP_3_Day", inputs, 3);
				if (model.hasTag("CM_SP_3_Night"))
					nightAuxiliary = new SettingUnit(model, "CM_SP_3_Night", inputs, 3);
			}

			if (configuration.getInputs().isEnabled(4)) {
				if (model.hasTag("CM_SP_4_Day"))
					dayInput4 = new SettingUnit(model, "CM_SP_4_Day", inputs, 4);
				if (model.hasTag("CM_SP_4_Night"))
					nightInput4 = new SettingUnit(model, "CM_SP_4_Night", inputs, 4);
			}

			if (configuration.getInputs().isEnabled(5)) {
				if (model.hasTag("CM_SP_5_Day"))
					dayInput5 = new SettingUnit(model, "CM_SP_5_Day", inputs, 5);
				if (model.hasTag("CM_SP_5_Night"))
					nightInput5 = new SettingUnit(model, "CM_SP_5_Night", inputs, 5);
			}

			if (configuration.getInputs().isEnabled(6)) {
				if (model.hasTag("CM_SP_6_Day"))
					dayInput6 = new SettingUnit(model, "CM_SP_6_Day", inputs, 6);
				if (model.hasTag("CM_SP_6_Night"))
					nightInput6 = new SettingUnit(model, "CM_SP_6_Night", inputs, 6);
			}

			if (configuration.getInputs().isEnabled(7)) {
				if (model.hasTag("CM_SP_7_Day"))
					dayInput7 = new SettingUnit(model, "CM_SP_7_Day", inputs, 7);
				if (model.hasTag("CM_SP_7_Night"))
					nightInput7 = new SettingUnit(model, "CM_SP_7_Night", inputs, 7);
			}

			if (model.hasTag("CM_DIURNAL_DAY_START_TIME"))
				dayStartTime = new TimeUnit(model, "CM_DIURNAL_DAY_START_TIME");

			if (model.hasTag("CM_DIURNAL_DAY_END_TIME"))
				dayStopTime = new TimeUnit(model, "CM_DIURNAL_DAY_END_TIME");

			// Unlike the times, the flag is stored as a parsed value rather than a unit object, so
			// getWriteBundle can write it without a null check.
			if (model.hasTag("CM_DIURNAL_DAY_EVENTS"))
				dayEventsPowered = parseYesNo(model.getParameter("CM_DIURNAL_DAY_EVENTS").getValue());
		}
	}


	/**
	 * Returns null when input 3 is disabled or CM_SP_3_Night is absent.
	 */
	@Override
	public SettingUnit getNightAuxiliary()
	{
		return nightAuxiliary;
	}

	/**
	 * Returns null when input 3 is disabled or CM_SP_3_Day is absent.
	 */
	@Override
	public SettingUnit getDayAuxiliary()
	{
		return dayAuxiliary;
	}

	/**
	 * Each null check here mirrors a hasTag check in the constructor, so a key is written only if
	 * that setting was loaded. For example, with input 2 disabled, neither CM_SP_2_Day nor
	 * CM_SP_2_Night appears in the bundle.
	 */
	@Override
	public Bundle getWriteBundle()
	{
		Bundle bundle = new Bundle();

		if (dayTemperature != null)
			addWriteParameter(bundle, "CM_SP_1_Day", dayTemperature.getCurrentValue());
		if (nightTemperature != null)
			addWriteParameter(bundle, "CM_SP_1_Night", nightTemperature.getCurrentValue());
		if (dayHumidity != null)
			addWriteParameter(bundle, "CM_SP_2_Day", dayHumidity.getCurrentValue());
		if (nightHumiditity != null)
			addWriteParameter(bundle, "CM_SP_2_Night", nightHumiditity.getCurrentValue());
		if (dayStartTime != null)
			addWriteParameter(bundle, "CM_DIURNAL_DAY_START_TIME", formatTime(dayStartTime));
		if (dayStopTime != null)
			addWriteParameter(bundle, "CM_DIURNAL_DAY_END_TIME", formatTime(dayStopTime));

		// This key is always added, with no null check, even when the dataset had no
		// CM_DIURNAL_DAY_EVENTS tag.
		addWriteParameter(bundle, "CM_DIURNAL_DAY_EVENTS", dayEventsPowered);

		if (dayAuxiliary != null)
			addWriteParameter(bundle, "CM_SP_3_Day", dayAuxiliary.getCurrentValue());
		if (nightAuxiliary != null)
			addWriteParameter(bundle, "CM_SP_3_Night", nightAuxiliary.getCurrentValue());

		if (dayInput4 != null)
			addWriteParameter(bundle, "CM_SP_4_Day", dayInput4.getCurrentValue());
		if (nightInput4 != null)
			addWriteParameter(bundle, "CM_SP_4_Night", nightInput4.getCurrentValue());

		if (dayInput5 != null)
			addWriteParameter(bundle, "CM_SP_5_Day", dayInput5.getCurrentValue());
		if (nightInput5 != null)
			addWriteParameter(bundle, "CM_SP_5_Night", nightInput5.getCurrentValue());

		if (dayInput6 != null)
			addWriteParameter(bundle, "CM_SP_6_Day", dayInput6.getCurrentValue());
		if (nightInput6 != null)
			addWriteParameter(bundle, "CM_SP_6_Night", nightInput6.getCurrentValue());

		if (dayInput7 != null)
			addWriteParameter(bundle, "CM_SP_7_Day", dayInput7.getCurrentValue());
		if (nightInput7 != null)
			addWriteParameter(bundle, "CM_SP_7_Night", nightInput7.getCurrentValue());

		return bundle;
	}
}
