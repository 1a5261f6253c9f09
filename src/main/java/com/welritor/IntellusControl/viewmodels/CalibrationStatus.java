/*
 * Holds the calibration offsets of a chamber's analog inputs, read once from a DatasetViewModel
 * and turned back into Android Bundles for writing. The constructor looks up each tagged parameter
 * and wraps it in a SettingUnit, with the precision taken from the ChamberConfiguration input of
 * the same number. Tags that are missing leave their field null. UI code then changes values
 * through the double setters, which only move a SettingUnit's current value, and asks for a Bundle
 * either for one offset index or for one input number. For input 1, the multipleOffsets flag
 * chooses between three offset/point pairs per period and one single offset.
 */
package com.welritor.IntellusControl.viewmodels;

import android.os.Bundle;

import com.welritor.IntellusControl.viewmodels.chamber.ChamberConfiguration;

/**
 * Every SettingUnit field stays null when its tag is absent or the dataset failed, so callers of
 * the getters must handle null.
 */
public class CalibrationStatus extends BaseStatus {
	// AI - MULTIPLE TEMP OFFSETS
	private boolean multipleOffsets;

	// AI - TEMPERATURE
	private SettingUnit dayTempMultipleOffset1;
	/**
	 * Day and night temperature offsets 1 to 3, each paired with the point of the same number
	 * below. All six are bounded to -20..20 at construction.
	 */
	private SettingUnit dayTempMultipleOffset2;
	private SettingUnit dayTempMultipleOffset3;
	private SettingUnit nightTempMultipleOffset1;
	private SettingUnit nightTempMultipleOffset2;
	private SettingUnit nightTempMultipleOffset3;
	/**
	 * Points for the offsets above, built from their dataset parameters without the fixed -20..20
	 * range that the offsets get.
	 */
	private SettingUnit dayTempMultiplePoint1;
	private SettingUnit dayTempMultiplePoint2;
	private SettingUnit dayTempMultiplePoint3;
	private SettingUnit nightTempMultiplePoint1;
	private SettingUnit nightTempMultiplePoint2;
	private SettingUnit nightTempMultiplePoint3;
	/**
	 * Single input 1 offsets, written instead of the three pairs when multipleOffsets is false.
	 */
	private SettingUnit dayTempOffset;
	private SettingUnit nightTempOffset;
	/**
	 * Optional pair: getWriteBundle adds each one only when it is non-null, that is, only when its
	 * tag was in the dataset.
	 */
	private SettingUnit dayLimit2Offset;
	private SettingUnit nightLimit2Offset;

	// AI - RELATIVE HUMIDITY
	private SettingUnit dayRhOffset;
	/**
	 * Built like the points, with input 2's precision and no fixed range.
	 */
	private SettingUnit nightRhOffset;

	// AI - AUX AI
	private SettingUnit dayAuxOffset;
	/**
	 * The aux offsets and the input 4 to 7 offsets below share the wider -999..999 range.
	 */
	private SettingUnit nightAuxOffset;

	// AI - User defined
	private SettingUnit dayInput4Offset;

	private SettingUnit nightInput4Offset;
	private SettingUnit dayInput5Offset;
	private SettingUnit nightInput5Offset;
	private SettingUnit dayInput6Offset;

	private SettingUnit nightInput6Offset;
	private SettingUnit dayInput7Offset;

	private SettingUnit nightInput7Offset;

	/**
	 * Stored even when the dataset failed, because getWriteBundle reads from it which inputs are
	 * enabled.
	 */
	private ChamberConfiguration config;

	/**
	 * A null or unsuccessful dataset returns right after config is stored, leaving multipleOffsets
	 * false and every SettingUnit null. Otherwise each field is filled on its own from its tag, so
	 * any subset of tags may be present.
	 */
	public CalibrationStatus(DatasetViewModel data, ChamberConfiguration config) {
		this.config = config;
		if (data == null || !data.success()) {
			return;
		}

		// Without this tag the flag keeps its default of false, which makes getWriteBundle send
		// the single offsets.
		if (data.hasTag("AI_Multiple_Temp_Offsets")) {
			multipleOffsets = parseYesNo(data.getParameter("AI_Multiple_Temp_Offsets").getValue());
		}

		// Temperature offsets use input 1's precision and a -20..20 range. For example, a stored
		// 1.5 becomes a SettingUnit at 1.5 with minimum -20 and maximum 20.
		dayTempMultipleOffset1 = makeOverrideOffset("AI_Mult_Offset_Temp_1_Day", data, -20, 20, config.getInputs()
				.getPrecision(1));
		dayTempMultipleOffset2 = makeOverrideOffset("AI_Mult_Offset_Temp_2_Day", data, -20, 20, config.getInputs()
				.getPrecision(1));
		dayTempMultipleOffset3 = makeOverrideOffset("AI_Mult_Offset_Temp_3_Day", data, -20, 20, config.getInputs()
				.getPrecision(1));

		nightTempMultipleOffset1 = makeOverrideOffset("AI_Mult_Offset_Temp_1_Night", data, -20, 20, config.getInputs()
				.getPrecision(1));
		nightTempMultipleOffset2 = makeOverrideOffset("AI_Mult_Offset_Temp_2_Night", data, -20, 20, config.getInputs()
				.getPrecision(1));
		nightTempMultipleOffset3 = makeOverrideOffset("AI_Mult_Offset_Temp_3_Night", data, -20, 20, config.getInputs()
				.getPrecision(1));

		// Points go through processSettingUnitParam, so each SettingUnit is built from the whole
		// parameter rather than from a parsed number and a fixed range.
		dayTempMultiplePoint1 = processSettingUnitParam("AI_Mult_Offset_Point_1_Day", data, config.getInputs()
				.getPrecision(1));
		dayTempMultiplePoint2 = processSettingUnitParam("AI_Mult_Offset_Point_2_Day", data, config.getInputs()
				.getPrecision(1));
		dayTempMultiplePoint3 = processSettingUnitParam("AI_Mult_Offset_Point_3_Day", data, config.getInputs()
				.getPrecision(1));

		nightTempMultiplePoint1 = processSettingUnitParam("AI_Mult_Offset_Point_1_Night", data, config.getInputs()
				.getPrecision(1));
		nightTempMultiplePoint2 = processSettingUnitParam("AI_Mult_Offset_Point_2_Night", data, config.getInputs()
				.getPrecision(1));
		nightTempMultiplePoint3 = processSettingUnitParam("AI_Mult_Offset_Point_3_Night", data, config.getInputs()
				.getPrecision(1));

		dayTempOffset = makeOverrideOffset("AI_Offset_1_Day", data, -20, 20, config.getInputs().getPrecision(1));
		nightTempOffset = makeOverrideOffset("AI_Offset_1_Night", data, -20, 20, config.getInputs().getPrecision(1));

		dayLimit2Offset = makeOverrideOffset("AI_Offset_Limit2_Day", data, -20, 20, config.getInputs().getPrecision(1));
		nightLimit2Offset = makeOverrideOffset("AI_Offset_Limit2_Night", data, -20, 20, config.getInputs()
				.getPrecision(1));

		// Humidity offsets are the only per-input offsets built from the whole parameter, here
		// with input 2's precision.
		dayRhOffset = processSettingUnitParam("AI_Offset_2_Day", data, config.getInputs().getPrecision(2));
		nightRhOffset = processSettingUnitParam("AI_Offset_2_Night", data, config.getInputs().getPrecision(2));

		// Inputs 3 to 7 each use their own precision index together with the -999..999 range.
		dayAuxOffset = makeOverrideOffset("AI_Offset_3_Day", data, -999, 999, config.getInputs().getPrecision(3));
		nightAuxOffset = makeOverrideOffset("AI_Offset_3_Night", data, -999, 999, config.getInputs().getPrecision(3));

		dayInput4Offset = makeOverrideOffset("AI_Offset_4_Day", data, -999, 999, config.getInputs().getPrecision(4));
		nightInput4Offset = makeOverrideOffset("AI_Offset_4_Night", data, -999, 999, config.getInputs().getPrecision(4));

		dayInput5Offset = makeOverrideOffset("AI_Offset_5_Day", data, -999, 999, config.getInputs().getPrecision(5));
		nightInput5Offset = makeOverrideOffset("AI_Offset_5_Night", data, -999, 999, config.getInputs().getPrecision(5));

		dayInput6Offset = makeOverrideOffset("AI_Offset_6_Day", data, -999, 999, config.getInputs().getPrecision(6));
		nightInput6Offset = makeOverrideOffset("AI_Offset_6_Night", data, -999, 999, config.getInputs().getPrecision(6));

		dayInput7Offset = makeOverrideOffset("AI_Offset_7_Day", data, -999, 999, config.getInputs().getPrecision(7));
		nightInput7Offset = makeOverrideOffset("AI_Offset_7_Night", data, -999, 999, config.getInputs().getPrecision(7));

	}

	/**
	 * Each bound follows the other's current value: min may not rise above max's value and max may
	 * not drop below min's. With both 5, min has maximum 5 and max has minimum 5. Nothing happens
	 * unless both are non-null.
	 */
	protected void setAlarmBounds(SettingUnit min, SettingUnit max) {
		if (min != null && max != null) {
			min.setMaximum(max.getCurrentValue());
			max.setMinimum(min.getCurrentValue());
		}
	}

	/**
	 * Builds a Bundle for one offset/point index: the day and night offset and point of that
	 * index, plus the multipleOffsets flag for index 1 only. For example, index 2 yields the four
	 * Temp_2 and Point_2 keys. Any index other than 1, 2 or 3 returns null, not an empty Bundle.
	 */
	public Bundle getMultipleOffsetsWriteBundle(int index) {

		Bundle result = new Bundle();

		switch (index) {
		case 1:
			// Only index 1 carries the flag, so writing indexes 2 or 3 alone leaves the flag
			// unchanged on the write side.
			addWriteParameter(result, "AI_Multiple_Temp_Offsets", multipleOffsets);
			addWriteParameter(result, "AI_Mult_Offset_Temp_1_Day", dayTempMultipleOffset1);
			addWriteParameter(result, "AI_Mult_Offset_Temp_1_Night", nightTempMultipleOffset1);
			addWriteParameter(result, "AI_Mult_Offset_Point_1_Day", dayTempMultiplePoint1);
			addWriteParameter(result, "AI_Mult_Offset_Point_1_Night", nightTempMultiplePoint1);

			return result;
		case 2:
			addWriteParameter(result, "AI_Mult_Offset_Temp_2_Day", dayTempMultipleOffset2);
			addWriteParameter(result, "AI_Mult_Offset_Temp_2_Night", nightTempMultipleOffset2);
			addWriteParameter(result, "AI_Mult_Offset_Point_2_Day", dayTempMultiplePoint2);
			addWriteParameter(result, "AI_Mult_Offset_Point_2_Night", nightTempMultiplePoint2);

			return result;

		case 3:
			addWriteParameter(result, "AI_Mult_Offset_Temp_3_Day", dayTempMultipleOffset3);
			addWriteParameter(result, "AI_Mult_Offset_Temp_3_Night", nightTempMultipleOffset3);
			addWriteParameter(result, "AI_Mult_Offset_Point_3_Day", dayTempMultiplePoint3);
			addWriteParameter(result, "AI_Mult_Offset_Point_3_Night", nightTempMultiplePoint3);

			return result;

		default:
			break;
		}

		return null;
	}

	/**
	 * Builds the Bundle for one input, chosen by a chamberType from 1 to 7 whose input must also
	 * be enabled in config. The flag is always added first, and at most one branch then adds that
	 * input's day and night offsets. If chamberType is out of range or its input is disabled, for
	 * example chamberType 2 with input 2 off, the Bundle holds only the flag.
	 */
	public Bundle getWriteBundle(int chamberType) {
		Bundle result = new Bundle();

		addWriteParameter(result, "AI_Multiple_Temp_Offsets", multipleOffsets);

		if (config.getInputs().isEnabled(1) && chamberType == 1) {
			// With the flag set, all twelve offset and point entries are added. Otherwise the two
			// single offsets go in, plus whichever limit2 offsets exist.
			if (multipleOffsets) {
				addWriteParameter(result, "AI_Mult_Offset_Temp_1_Day", dayTempMultipleOffset1);
				addWriteParameter(result, "AI_Mult_Offset_Temp_2_Day", dayTempMultipleOffset2);
				addWriteParameter(result, "AI_Mult_Offset_Temp_3_Day", dayTempMultipleOffset3);

				addWriteParameter(result, "AI_Mult_Offset_Temp_1_Night", nightTempMultipleOffset1);
				addWriteParameter(result, "AI_Mult_Offset_Temp_2_Night", nightTempMultipleOffset2);
				addWriteParameter(result, "AI_Mult_Offset_Temp_3_Night", nightTempMultipleOffset3);

				addWriteParameter(result, "AI_Mult_Offset_Point_1_Day", dayTempMultiplePoint1);
				addWriteParameter(result, "AI_Mult_Offset_Point_2_Day", dayTempMultiplePoint2);
				addWriteParameter(result, "AI_Mult_Offset_Point_3_Day", dayTempMultiplePoint3);

				addWriteParameter(result, "AI_Mult_Offset_Point_1_Night", nightTempMultiplePoint1);
				addWriteParameter(result, "AI_Mult_Offset_Point_2_Night", nightTempMultiplePoint2);
				addWriteParameter(result, "AI_Mult_Offset_Point_3_Night", nightTempMultiplePoint3);

			} else {
				addWriteParameter(result, "AI_Offset_1_Day", dayTempOffset);
				addWriteParameter(result, "AI_Offset_1_Night", nightTempOffset);
				if (dayLimit2Offset != null) {
					addWriteParameter(result, "AI_Offset_Limit2_Day", dayLimit2Offset);
				}
				if (nightLimit2Offset != null) {
					addWriteParameter(result, "AI_Offset_Limit2_Night", nightLimit2Offset);
				}
			}
			// Returning here gives the same Bundle as the shared return below.
			return result;
		} else if (config.getInputs().isEnabled(2) && chamberType == 2) {
			addWriteParameter(result, "AI_Offset_2_Day", dayRhOffset);
			addWriteParameter(result, "AI_Offset_2_Night", nightRhOffset);
		} else if (config.getInputs().isEnabled(3) && chamberType == 3) {
			addWriteParameter(result, "AI_Offset_3_Day", dayAuxOffset);
			addWriteParameter(result, "AI_Offset_3_Night", nightAuxOffset);
		} else if (config.getInputs().isEnabled(4) && chamberType == 4) {
			addWriteParameter(result, "AI_Offset_4_Day", dayInput4Offset);
			addWriteParameter(result, "AI_Offset_4_Night", nightInput4Offset);
		} else if (config.getInputs().isEnabled(5) && chamberType == 5) {
			addWriteParameter(result, "AI_Offset_5_Day", dayInput5Offset);
			addWriteParameter(result, "AI_Offset_5_Night", nightInput5Offset);
		} else if (config.getInputs().isEnabled(6) && chamberType == 6) {
			addWriteParameter(result, "AI_Offset_6_Day", dayInput6Offset);
			addWriteParameter(result, "AI_Offset_6_Night", nightInput6Offset);
		} else if (config.getInputs().isEnabled(7) && chamberType == 7) {
			addWriteParameter(result, "AI_Offset_7_Day", dayInput7Offset);
			addWriteParameter(result, "AI_Offset_7_Night", nightInput7Offset);
		}

		return result;

	}

	/**
	 * Returns null when the tag is absent. Otherwise it wraps the whole parameter and sets no
	 * bounds of its own.
	 */
	private SettingUnit processSettingUnitParam(String param, DatasetViewModel data, int precision) {
		SettingUnit result = null;
		if (data.hasTag(param)) {
			result = new SettingUnit(data.getParameter(param), precision);
		}

		return result;
	}

	/**
	 * Returns null when the tag is absent. Otherwise it strips units from the parameter's value,
	 * parses the rest as a double and builds a SettingUnit bounded to minValue..maxValue with the
	 * given precision. The local day_value also serves for night tags.
	 */
	private SettingUnit makeOverrideOffset(String param, DatasetViewModel data, int minValue, int maxValue, int precision) {
		SettingUnit result = null;
		if (data.hasTag(param)) {
			double day_value = SettingUnit.parseDoubleWithoutUnits(data.getParameter(param).getValue());
			result = new SettingUnit(day_value, minValue, maxValue, precision);
		}
		return result;

	}

	public boolean isMultipleOffsets() {
		return multipleOffsets;
	}

	/**
	 * getWriteBundle reads this flag at call time, so set it before building the Bundle to pick
	 * the multiple or single offsets.
	 */
	public void setMultipleOffsets(boolean multipleOffsets) {
		this.multipleOffsets = multipleOffsets;
	}

	public SettingUnit getDayTempOffset() {
		return dayTempOffset;
	}

	/**
	 * Only changes the current value of the SettingUnit built at construction. It needs
	 * AI_Offset_1_Day to have been in the dataset, or the field is null and the call throws
	 * NullPointerException. The new value is sent only when a write Bundle is built later.
	 */
	public void setDayTempOffset(double value) {
		this.dayTempOffset.setCurrentValue(value);
	}

	public SettingUnit getNightTempOffset() {
		return nightTempOffset;
	}

	public void setNightTempOffset(double value) {
		this.nightTempOffset.setCurrentValue(value);
	}

	public SettingUnit getDayLimit2Offset() {
		return dayLimit2Offset;
	}

	/**
	 * This field is null whenever AI_Offset_Limit2_Day was missing, so check getDayLimit2Offset()
	 * before calling.
	 */
	public void setDayLimit2Offset(double value) {
		this.dayLimit2Offset.setCurrentValue(value);
	}

	public SettingUnit getNightLimit2Offset() {
		return nightLimit2Offset;
	}

	public void setNightLimit2Offset(double value) {
		this.nightLimit2Offset.setCurrentValue(value);
	}

	public SettingUnit getDayTempMultipleOffset1() {
		return dayTempMultipleOffset1;
	}

	/**
	 * Like every setter here, this needs its tag to have been present at construction. Its value
	 * is sent only through getWriteBundle or getMultipleOffsetsWriteBundle(1).
	 */
	public void setDayTempMultipleOffset1(double value) {
		this.dayTempMultipleOffset1.setCurrentValue(value);
	}

	public SettingUnit getDayTempMultipleOffset2() {
		return dayTempMultipleOffset2;
	}

	public void setDayTempMultipleOffset2(double value) {
		this.dayTempMultipleOffset2.setCurrentValue(value);
	}

	public SettingUnit getDayTempMultipleOffset3() {
		return dayTempMultipleOffset3;
	}

	public void setDayTempMultipleOffset3(double value) {
		this.dayTempMultipleOffset3.setCurrentValue(value);
	}

	public SettingUnit getNightTempMultipleOffset1() {
		return nightTempMultipleOffset1;
	}

	public void setNightTempMultipleOffset1(double value) {
		this.nightTempMultipleOffset1.setCurrentValue(value);
	}

	public SettingUnit getNightTempMultipleOffset2() {
		return nightTempMultipleOffset2;
	}

	public void setNightTempMultipleOffset2(double value) {
		this.nightTempMultipleOffset2.setCurrentValue(value);
	}

	public SettingUnit getNightTempMultipleOffset3() {
		return nightTempMultipleOffset3;
	}

	public void setNightTempMultipleOffset3(double value) {
		this.nightTempMultipleOffset3.setCurrentValue(value);
	}

	public SettingUnit getDayTempMultiplePoint1() {
		return dayTempMultiplePoint1;
	}

	public void setDayTempMultiplePoint1(double value) {
		this.dayTempMultiplePoint1.setCurrentValue(value);
	}

	public SettingUnit getDayTempMultiplePoint2() {
		return dayTempMultiplePoint2;
	}

	public void setDayTempMultiplePoint2(double value) {
		this.dayTempMultiplePoint2.setCurrentValue(value);
	}

	public SettingUnit getDayTempMultiplePoint3() {
		return dayTempMultiplePoint3;
	}

	public void setDayTempMultiplePoint3(double value) {
		this.dayTempMultiplePoint3.setCurrentValue(value);
	}

	public SettingUnit getNightTempMultiplePoint1() {
		return nightTempMultiplePoint1;
	}

	public void setNightTempMultiplePoint1(double value) {
		this.nightTempMultiplePoint1.setCurrentValue(value);
	}

	public SettingUnit getNightTempMultiplePoint2() {
		return nightTempMultiplePoint2;
	}

	public void setNightTempMultiplePoint2(double value) {
		this.nightTempMultiplePoint2.setCurrentValue(value);
	}

	public SettingUnit getNightTempMultiplePoint3() {
		return nightTempMultiplePoint3;
	}

	public void setNightTempMultiplePoint3(double value) {
		this.nightTempMultiplePoint3.setCurrentValue(value);
	}

	public SettingUnit getDayRhOffset() {
		return dayRhOffset;
	}

	/**
	 * Needs AI_Offset_2_Day to have been present. It is sent only by getWriteBundle with
	 * chamberType 2 while input 2 is enabled.
	 */
	public void setDayRhOffset(double value) {
		this.dayRhOffset.setCurrentValue(value);
	}

	public SettingUnit getNightRhOffset() {
		return nightRhOffset;
	}

	public void setNightRhOffset(double value) {
		this.nightRhOffset.setCurrentValue(value);
	}

	public SettingUnit getDayAuxOffset() {
		return dayAuxOffset;
	}

	/**
	 * Sent only by getWriteBundle with chamberType 3 while input 3 is enabled. The same pattern
	 * holds for inputs 4 to 7 below.
	 */
	public void setDayAuxOffset(double value) {
		this.dayAuxOffset.setCurrentValue(value);
	}

	public SettingUnit getNightAuxOffset() {
		return nightAuxOffset;
	}

	public void setNightAuxOffset(double value) {
		this.nightAuxOffset.setCurrentValue(value);
	}

	public SettingUnit getDayInput4Offset() {
		return dayInput4Offset;
	}

	public void setDayInput4Offset(double value) {
		this.dayInput4Offset.setCurrentValue(value);
	}

	public SettingUnit getNightInput4Offset() {
		return nightInput4Offset;
	}

	public void setNightInput4Offset(double value) {
		this.nightInput4Offset.setCurrentValue(value);
	}

	public SettingUnit getDayInput5Offset() {
		return dayInput5Offset;
	}

	public void setDayInput5Offset(double value) {
		this.dayInput5Offset.setCurrentValue(value);
	}

	public SettingUnit getNightInput5Offset() {
		return nightInput5Offset;
	}

	public void setNightInput5Offset(double value) {
		this.nightInput5Offset.setCurrentValue(value);
	}

	public SettingUnit getDayInput6Offset() {
		return dayInput6Offset;
	}

	public void setDayInput6Offset(double value) {
		this.dayInput6Offset.setCurrentValue(value);
	}

	public SettingUnit getNightInput6Offset() {
		return nightInput6Offset;
	}

	public void setNightInput6Offset(double value) {
		this.nightInput6Offset.setCurrentValue(value);
	}

	public SettingUnit getDayInput7Offset() {
		return dayInput7Offset;
	}

	public void setDayInput7Offset(double value) {
		this.dayInput7Offset.setCurrentValue(value);
	}

	public SettingUnit getNightInput7Offset() {
		return nightInput7Offset;
	}

	public void setNightInput7Offset(double value) {
		this.nightInput7Offset.setCurrentValue(value);
	}

	/**
	 * Returns null. Writes go through getWriteBundle(int) or getMultipleOffsetsWriteBundle, which
	 * need an input number or an offset index.
	 */
	@Override
	public Bundle getWriteBundle() {
		return null;
	}

}
