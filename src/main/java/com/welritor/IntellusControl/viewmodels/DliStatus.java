/*
 * Builds the DLI variant of the day/night status from a dataset, using the CM_DLI_ tag set for
 * inputs 1 to 7 and the DLI start and end times and events flag. It also loads the daily light
 * integral setpoint and the DLI input source. From the source it derives channelNumber, and it
 * collects names for analog inputs 2 to 7 into sensorInfo. As with the diurnal status, fields are
 * filled only for enabled inputs whose tags exist. getWriteBundle writes back just those fields,
 * plus the integral and the events flag.
 */
package com.welritor.IntellusControl.viewmodels;

import android.os.Bundle;

import com.welritor.IntellusControl.viewmodels.chamber.ChamberConfiguration;

public class DliStatus extends BaseDliDiurnalStatus
{

	/**
	 * Stays null when the dataset has no CM_Daily_Light_Integral tag; getWriteBundle then omits
	 * that key.
	 */
	SettingUnit dailyLightIntegral;

	public DliStatus(DatasetViewModel model, ChamberConfiguration configuration)
	{
		super(model, configuration);


		// All reading, including buildSensorInfo, is skipped for a null model, so sensorInfo stays
		// as the base class built it.
		if (model != null) {
			ChamberConfiguration.Inputs inputs = configuration.getInputs();

			if (inputs.isEnabled(1)) {
				if (model.hasTag("CM_DLI_SP_1_Day"))
					dayTemperature = new SettingUnit(model, "CM_DLI_SP_1_Day", inputs, 1);
				if (model.hasTag("CM_DLI_SP_1_Night"))
					nightTemperature = new SettingUnit(model, "CM_DLI_SP_1_Night", inputs, 1);
			}

			if (inputs.isEnabled(2)) {
				if (model.hasTag("CM_DLI_SP_2_Day"))
					dayHumidity = new SettingUnit(model, "CM_DLI_SP_2_Day", inputs, 2);
				if (model.hasTag("CM_DLI_SP_2_Night"))
					nightHumiditity = new SettingUnit(model, "CM_DLI_SP_2_Night", inputs, 2);
			}

			if (inputs.isEnabled(3)) {
				if (model.hasTag("CM_DLI_SP_3_Day"))
					dayAuxiliary = new SettingUnit(model, "CM_DLI_SP_3_Day", inputs, 3);
				if (model.hasTag("CM_DLI_SP_3_Night"))
					nightAuxiliary = new SettingUnit(model, "CM_DLI_SP_3_Night", inputs, 3);
			}

			if (configuration.getInputs().isEnabled(4)) {
				if (model.hasTag("CM_DLI_SP_4_Day"))
					dayInput4 = new SettingUnit(model, "CM_DLI_SP_4_Day", inputs, 4);
				if (model.hasTag("CM_DLI_SP_4_Night"))
					nightInput4 = new SettingUnit(model, "CM_DLI_SP_4_Night", inputs, 4);
			}

			if (configuration.getInputs().isEnabled(5)) {
				if (model.hasTag("CM_DLI_SP_5_Day"))
					dayInput5 = new SettingUnit(model, "CM_DLI_SP_5_Day", inputs, 5);
				if (model.hasTag("CM_DLI_SP_5_Night"))
					nightInput5 = new SettingUnit(model, "CM_DLI_SP_5_Night", inputs, 5);
			}

			if (configuration.getInputs().isEnabled(6)) {
				if (model.hasTag("CM_DLI_SP_6_Day"))
					dayInput6 = new SettingUnit(model, "CM_DLI_SP_6_Day", inputs, 6);
				if (model.hasTag("CM_DLI_SP_6_Night"))
					nightInput6 = new SettingUnit(model, "CM_DLI_SP_6_Night", inputs, 6);
			}

			if (configuration.getInputs().isEnabled(7)) {
				if (model.hasTag("CM_DLI_SP_7_Day"))
					dayInput7 = new SettingUnit(model, "CM_DLI_SP_7_Day", inputs, 7);
				if (model.hasTag("CM_DLI_SP_7_Night"))
					nightInput7 = new SettingUnit(model, "CM_DLI_SP_7_Night", inputs, 7);
			}

			// Unlike the per-input settings, this SettingUnit is built straight from the parameter
			// with the argument 2 and is not tied to an input's enabled state.
			if (model.hasTag("CM_Daily_Light_Integral"))
				dailyLightIntegral = new SettingUnit(model.getParameter("CM_Daily_Light_Integral"), 2);

			if (model.hasTag("CM_DLI_DAY_START_TIME"))
				dayStartTime = new TimeUnit(model, "CM_DLI_DAY_START_TIME");

			if (model.hasTag("CM_DLI_DAY_END_TIME"))
				dayStopTime = new TimeUnit(model, "CM_DLI_DAY_END_TIME");

			if (model.hasTag("CM_DLI_Day_Events"))
				dayEventsPowered = parseYesNo(model.getParameter("CM_DLI_Day_Events").getValue());

			// channelNumber is set only when the tag exists; otherwise it keeps the base class
			// value.
			if (model.hasTag("CM_DLI_Input_Source")) {
				dliChannel = model.getParameter("CM_DLI_Input_Source").getValue();

				// The match ignores case, so "AUX INPUT" also selects channel 0.
				if (dliChannel.compareToIgnoreCase("Aux Input") == 0) {
					channelNumber = 0;
				} else {
					// channel digit follows the three-character prefix
					channelNumber = dliChannel.charAt(3) - 48;
				}
			}

			// Runs last and only on the non-null model path.
			buildSensorInfo(model);
		}
	}

	public SettingUnit getDailyLightIntegral()
	{
		return dailyLightIntegral;
	}

	@Override
	public SettingUnit getDayAuxiliary() {
		return dayAuxiliary;
	}

	@Override
	public SettingUnit getNightAuxiliary() {
		return nightAuxiliary;
	}

	/**
	 * Each key is written only if its field was loaded by the constructor. The events flag is
	 * always added, with no null check.
	 */
	@Override
	public Bundle getWriteBundle()
	{
		Bundle bundle = new Bundle();

		if (dayTemperature != null)
			addWriteParameter(bundle, "CM_DLI_SP_1_Day", dayTemperature.getCurrentValue());
		if (nightTemperature != null)
			addWriteParameter(bundle, "CM_DLI_SP_1_Night", nightTemperature.getCurrentValue());
		if (dayHumidity != null)
			addWriteParameter(bundle, "CM_DLI_SP_2_Day", dayHumidity.getCurrentValue());
		if (nightHumiditity != null)
			addWriteParameter(bundle, "CM_DLI_SP_2_Night", nightHumiditity.getCurrentValue());

		if (dayInput4 != null)
			addWriteParameter(bundle, "CM_DLI_SP_4_Day", dayInput4.getCurrentValue());
		if (nightInput4 != null)
			addWriteParameter(bundle, "CM_DLI_SP_4_Night", nightInput4.getCurrentValue());

		if (dayInput5 != null)
			addWriteParameter(bundle, "CM_DLI_SP_5_Day", dayInput5.getCurrentValue());
		if (nightInput5 != null)
			addWriteParameter(bundle, "CM_DLI_SP_5_Night", nightInput5.getCurrentValue());

		if (dayInput6 != null)
			addWriteParameter(bundle, "CM_DLI_SP_6_Day", dayInput6.getCurrentValue());
		if (nightInput6 != null)
			addWriteParameter(bundle, "CM_DLI_SP_6_Night", nightInput6.getCurrentValue());

		if (dayInput7 != null)
			addWriteParameter(bundle, "CM_DLI_SP_7_Day", dayInput7.getCurrentValue());
		if (nightInput7 != null)
			addWriteParameter(bundle, "CM_DLI_SP_7_Night", nightInput7.getCurrentValue());

		if (dayAuxiliary != null)
			addWriteParameter(bundle, "CM_DLI_SP_3_Day", dayAuxiliary.getCurrentValue());
		if (nightAuxiliary != null)
			addWriteParameter(bundle, "CM_DLI_SP_3_Night", nightAuxiliary.getCurrentValue());

		// The integral is written whenever it was loaded, even if every input is disabled.
		if (dailyLightIntegral != null)
			addWriteParameter(bundle, "CM_Daily_Light_Integral", dailyLightIntegral.getCurrentValue());

		if (dayStartTime != null)
			addWriteParameter(bundle, "CM_DLI_DAY_START_TIME", formatTime(dayStartTime));

		if (dayStopTime != null)
			addWriteParameter(bundle, "CM_DLI_DAY_END_TIME", formatTime(dayStopTime));

		addWriteParameter(bundle, "CM_DLI_Day_Events", dayEventsPowered);

		return bundle;
	}

	/**
	 * Adds the dataset's name for each of inputs 2 to 7 that has an AI_Name_ tag, keyed by input
	 * number in ascending order. Input 1 gets no entry, and a missing tag leaves a gap for that
	 * number. It is called only from the constructor, so the entries are added once per instance.
	 */
	private void buildSensorInfo(DatasetViewModel model) {
		if (model.hasTag("AI_Name_2"))
			sensorInfo.append(2, model.getParameter("AI_Name_2").getValue());

		if (model.hasTag("AI_Name_3"))
			sensorInfo.append(3, model.getParameter("AI_Name_3").getValue());

		if (model.hasTag("AI_Name_4"))
			sensorInfo.append(4, model.getParameter("AI_Name_4").getValue());

		if (model.hasTag("AI_Name_5"))
			sensorInfo.append(5, model.getParameter("AI_Name_5").getValue());

		if (model.hasTag("AI_Name_6"))
			sensorInfo.append(6, model.getParameter("AI_Name_6").getValue());

		if (model.hasTag("AI_Name_7"))
			sensorInfo.append(7, model.getParameter("AI_Name_7").getValue());
	}
}
