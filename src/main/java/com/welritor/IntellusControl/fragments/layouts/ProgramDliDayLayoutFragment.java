/*
 * Builds the editing screen for the day part of a daily light integral program and turns the
 * edited values back into a dataset write. Both main methods wrap the dataset and a fresh chamber
 * configuration in a DliStatus. They share input numbers 1 to 7: 1 is temperature, 2 humidity, 3
 * the auxiliary or lights setpoint, and 4 to 7 further inputs. loadDataset creates child picker
 * fragments for the DLI channel label, each enabled setpoint, the DLI target, the start and end
 * times and the powered-events switch, and keeps each in a field. updateViewModel reads only
 * pickers that loadDataset created, copies their values into the DliStatus, runs the setpoint
 * verifier and returns the bundle to write.
 */
package com.welritor.IntellusControl.fragments.layouts;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.activities.BaseActivity;
import com.welritor.IntellusControl.fragments.DummyFragment;
import com.welritor.IntellusControl.fragments.picker.NumberPickerFragment;
import com.welritor.IntellusControl.fragments.picker.OnOffPickerFragment;
import com.welritor.IntellusControl.fragments.picker.TimePickerFragment;
import com.welritor.IntellusControl.viewmodels.ChangedInput;
import com.welritor.IntellusControl.viewmodels.DatasetViewModel;
import com.welritor.IntellusControl.viewmodels.DliStatus;
import com.welritor.IntellusControl.viewmodels.SettingUnit;
import com.welritor.IntellusControl.viewmodels.TimeUnit;
import com.welritor.IntellusControl.viewmodels.chamber.ChamberConfiguration;
import com.welritor.IntellusControl.viewmodels.programcustom.ProgramVerifier;

import java.util.ArrayList;

/**
 * Layout for the DAY section of a DLI program.
 */
public class ProgramDliDayLayoutFragment extends BaseDataLayoutFragment {

    private TimePickerFragment dayStart;
    private TimePickerFragment dayEnd;
    /**
     * Each setpoint picker stays null when loadDataset skips its input, and updateViewModel treats
     * a null picker as nothing to write back.
     */
    private NumberPickerFragment tempSetPoint;
    private NumberPickerFragment rhSetPoint;
    private NumberPickerFragment input4SetPoint;
    private NumberPickerFragment input5SetPoint;
    private NumberPickerFragment input6SetPoint;
    private NumberPickerFragment input7SetPoint;
    private NumberPickerFragment lightsSetPoint;
    private NumberPickerFragment integralSetPoint;
    private OnOffPickerFragment dayEventsPowered;
    /**
     * Display-only label built in loadDataset; updateViewModel never reads it.
     */
    private DummyFragment dliChannel;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These inherited identifiers are assigned after super.onCreate, so they replace any
        // values set during the base class's onCreate.
        idView = R.id.fragment_program_dli_day_layout;
        idDataset = 38;
        idCommand = 1;
        idLayout = R.layout.fragment_program_dli_day;
    }


    @Override
    public void loadDataset(DatasetViewModel aDs) {
        // With a null dataset nothing is built and every picker field keeps its earlier value,
        // which is null on a first load.
        if (aDs != null) {
            ChamberConfiguration c = new ChamberConfiguration(this.getActivity());
            int units;
            // A units code of 0 selects the Celsius label and any other value selects Fahrenheit;
            // only the temperature picker uses this label.
            if (c.getUnits() == 0) {
                units = R.string.label_units_celcius;
            } else {
                units = R.string.label_units_farenheit;
            }

            ChamberConfiguration.Inputs auxInputs = c.getInputs();
            DliStatus dli = new DliStatus(aDs, c);
            FragmentManager fm = getChildFragmentManager();
            // The channel number is read once and reused below to find which of inputs 4 to 7, if
            // any, is the DLI sensor.
            int dliCh = dli.getDLIChannelNumber();
            // set up DLI Channel display
            if (dli.getDLIChannel() != null) {
                // compareTo is an exact, case-sensitive match, so only the literal "Aux Input"
                // takes the else branch. Any other channel name is shown with the sensor name for
                // its channel number, for example "DLI Channel: X (sensor)".
                if (dli.getDLIChannel().compareTo("Aux Input") != 0) {
                    dliChannel = setupDummyFragment(
                            "DLI Channel: "
                                    + dli.getDLIChannel()
                                    + " ("
                                    + dli.getSensorName(dliCh)
                                    + ")", "dliChannel", fm);
                } else {
                    // For the "Aux Input" channel the bracketed name comes from the configured
                    // name of input 3, not from the sensor lookup.
                    dliChannel = setupDummyFragment(
                            "DLI Channel: "
                                    + dli.getDLIChannel()
                                    + " ("
                                    + getInputName(c, "com.welritor.IntellusControl.ChamberConfiguration.input3Name")
                                    + ")", "dliChannel", fm);
                }
            } else {
                // A null channel is displayed exactly like the "Aux Input" case.
                dliChannel = setupDummyFragment(
                        "DLI Channel: Aux Input ("
                                + getInputName(c, "com.welritor.IntellusControl.ChamberConfiguration.input3Name") + ")",
                        "dliChannel", fm);

            }
            // temperature setpoint
            if (auxInputs.isEnabled(1)) {
                // Unlike inputs 3 to 7, temperature and humidity only need to be enabled; a
                // read-only flag does not hide them.
                SettingUnit su = dli.getDayTemperature();
                Bundle args = NumberPickerFragment
                        .makeArgs(su.getCurrentValue(),
                                  su.getMinimum(),
                                  su.getMaximum(),
                                  getInputNLabel(c, "com.welritor.IntellusControl.ChamberConfiguration.input1Name", R.string.label_inn_set_point),
                                  getResources().getString(units),
                                  su.getPrecision());
                tempSetPoint = setupNumberPickerFragment(args, "dliDayTempSetPoint", fm);
            }

            // RH setpoint
            if (auxInputs.isEnabled(2)) {
                SettingUnit hu = dli.getDayHumidity();
                Bundle argh = NumberPickerFragment
                        .makeArgs(hu.getCurrentValue(),
                                  hu.getMinimum(),
                                  hu.getMaximum(),
                                  getInputNLabel(c, "com.welritor.IntellusControl.ChamberConfiguration.input2Name", R.string.label_inn_set_point),
                                  getResources().getString(R.string.label_units_humidity),
                                  hu.getPrecision());
                rhSetPoint = setupNumberPickerFragment(argh, "dliDayRhSetpPoint", fm);
            }

            // Input 3 gets a picker only when it is enabled and writable, so lightsSetPoint stays
            // null for a read-only input 3.
            if (auxInputs.isEnabled(3)
                    && !auxInputs.isReadOnly(3)) {
                SettingUnit su = dli.getDayAuxiliary(); // set point
                String sensorLabel, unitsLabel;
                // When the channel is non-null and not "Aux Input", input 3 keeps its own
                // configured name and the auxUnits parameter. A null channel or "Aux Input"
                // relabels it as the lights set point in the lights units.
                if ((dli.getDLIChannel() != null)
                        && (dli.getDLIChannel().compareTo("Aux Input") != 0)) {
                    // using an auxiliary input as measure
                    sensorLabel = getInputNLabel(c, "com.welritor.IntellusControl.ChamberConfiguration.input3Name", R.string.label_inn_set_point);
                    unitsLabel = c.getParameter("com.welritor.IntellusControl.ChamberConfiguration.auxUnits");
                } else {
                    sensorLabel = getResources().getString(R.string.label_lights)
                            + " Set Point";
                    unitsLabel = getResources().getString(R.string.label_units_uml);
                }
                Bundle args = NumberPickerFragment
                        .makeArgs(su.getCurrentValue(),
                                  su.getMinimum(),
                                  su.getMaximum(),
                                  sensorLabel,
                                  unitsLabel,
                                  su.getPrecision());
                lightsSetPoint = setupNumberPickerFragment(args, "dliDayLightsSetPoint", fm);
            }

            // input 4
            if (auxInputs.isEnabled(4)
                    && !auxInputs.isReadOnly(4)) {
                SettingUnit su = dli.getDayInput4(); // set point
                String sensorLabel, unitsLabel;
                // When the DLI channel's sensor name equals input 4's configured name, input 4 is
                // the light sensor and is labelled as the lights set point. getSensorName is
                // dereferenced, so it must return non-null whenever input 4 is enabled and
                // writable.
                if (dli.getSensorName(dliCh).compareTo(getInputName(c, "com.welritor.IntellusControl.ChamberConfiguration.input4Name")) == 0) {
                    sensorLabel = getResources().getString(R.string.label_lights)
                            + " Set Point";
                    unitsLabel = getResources().getString(R.string.label_units_uml);
                } else {
                    sensorLabel = getInputNLabel(c, "com.welritor.IntellusControl.ChamberConfiguration.input4Name", R.string.label_inn_set_point);
                    unitsLabel = c.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input4Units");
                }
                Bundle args = NumberPickerFragment
                        .makeArgs(su.getCurrentValue(),
                                  su.getMinimum(),
                                  su.getMaximum(),
                                  sensorLabel,
                                  unitsLabel,
                                  su.getPrecision());
                input4SetPoint = setupNumberPickerFragment(args, "dliDayInput4SetPoint", fm);

            }
            // input 5
            if (auxInputs.isEnabled(5)
                    && !auxInputs.isReadOnly(5)) {
                SettingUnit su = dli.getDayInput5(); // set point
                String sensorLabel, unitsLabel;
                // Same lights-versus-own-name rule as input 4, matched against input 5's
                // configured name.
                if (dli.getSensorName(dliCh).compareTo(getInputName(c, "com.welritor.IntellusControl.ChamberConfiguration.input5Name")) == 0) {
                    sensorLabel = getResources().getString(R.string.label_lights)
                            + " Set Point";
                    unitsLabel = getResources().getString(R.string.label_units_uml);
                } else {
                    sensorLabel = getInputNLabel(c, "com.welritor.IntellusControl.ChamberConfiguration.input5Name", R.string.label_inn_set_point);
                    unitsLabel = c.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input5Units");
                }
                Bundle args = NumberPickerFragment
                        .makeArgs(su.getCurrentValue(),
                                  su.getMinimum(),
                                  su.getMaximum(),
                                  sensorLabel,
                                  unitsLabel,
                                  su.getPrecision());
                input5SetPoint = setupNumberPickerFragment(args, "dliDayInput5SetPoint", fm);
            }

            // input 6
            if (auxInputs.isEnabled(6)
                    && !auxInputs.isReadOnly(6)) {
                SettingUnit su = dli.getDayInput6(); // set point
                String sensorLabel, unitsLabel;
                // Same lights-versus-own-name rule as input 4, matched against input 6's
                // configured name.
                if (dli.getSensorName(dliCh).compareTo(getInputName(c, "com.welritor.IntellusControl.ChamberConfiguration.input6Name")) == 0) {
                    sensorLabel = getResources().getString(R.string.label_lights)
                            + " Set Point";
                    unitsLabel = getResources().getString(R.string.label_units_uml);
                } else {
                    sensorLabel = getInputNLabel(c, "com.welritor.IntellusControl.ChamberConfiguration.input6Name", R.string.label_inn_set_point);
                    unitsLabel = c.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input6Units");
                }
                Bundle args = NumberPickerFragment
                        .makeArgs(su.getCurrentValue(),
                                  su.getMinimum(),
                                  su.getMaximum(),
                                  sensorLabel,
                                  unitsLabel,
                                  su.getPrecision());
                input6SetPoint = setupNumberPickerFragment(args, "dliDayInput6SetPoint", fm);
            }

            // input 7
            if (auxInputs.isEnabled(7)
                    && !auxInputs.isReadOnly(7)) {
                SettingUnit su = dli.getDayInput7(); // set point
                String sensorLabel, unitsLabel;
                // Same lights-versus-own-name rule as input 4, matched against input 7's
                // configured name.
                if (dli.getSensorName(dliCh).compareTo(getInputName(c, "com.welritor.IntellusControl.ChamberConfiguration.input7Name")) == 0) {
                    sensorLabel = getResources().getString(R.string.label_lights)
                            + " Set Point";
                    unitsLabel = getResources().getString(R.string.label_units_uml);
                } else {
                    sensorLabel = getInputNLabel(c, "com.welritor.IntellusControl.ChamberConfiguration.input7Name", R.string.label_inn_set_point);
                    unitsLabel = c.getParameter("com.welritor.IntellusControl.ChamberConfiguration.input7Units");
                }
                Bundle args = NumberPickerFragment
                        .makeArgs(su.getCurrentValue(),
                                  su.getMinimum(),
                                  su.getMaximum(),
                                  sensorLabel,
                                  unitsLabel,
                                  su.getPrecision());
                input7SetPoint = setupNumberPickerFragment(args, "dliDayInput7SetPoint", fm);
            }

            // DLI value
            SettingUnit su = dli.getDailyLightIntegral();
            // The DLI target picker is created whenever a dataset is present, independent of which
            // inputs are enabled.
            Bundle args = NumberPickerFragment
                    .makeArgs(su.getCurrentValue(),
                              su.getMinimum(),
                              su.getMaximum(),
                              getResources().getString(R.string.label_daily_light_integral),
                              getResources().getString(R.string.label_units_dli),
                              su.getPrecision());
            integralSetPoint = setupNumberPickerFragment(args, "dliDayIntegralSetPoint", fm);

            // Start time
            TimeUnit tu = dli.getDayStartTime();
            // The hour and minute come from the program's stored start time, and the app-wide
            // 24-hour preference decides how the picker shows them.
            args = TimePickerFragment.makeArgs(
                    getResources().getString(R.string.label_start_time),
                    tu.getHour(),
                    tu.getMinute(),
                    getApp().getUse24HourTime()
                                              );
            dayStart = setupTimePickerFragment(args, "dliDayStart", fm);

            // End time
            TimeUnit oTu = dli.getDayStopTime();
            args = TimePickerFragment.makeArgs(
                    getResources().getString(R.string.label_end_time),
                    oTu.getHour(),
                    oTu.getMinute(),
                    getApp().getUse24HourTime()
                                              );
            dayEnd = setupTimePickerFragment(args, "dliDayEnd", fm);

            // Event Power ON/OFF
            args = OnOffPickerFragment
                    .makeArgs(
                            getResources().getString(R.string.label_powered_events),
                            dli.getDayEventsPowered());
            // The switch is always created and only hidden when the outputs have no event output,
            // so updateViewModel still writes its value back in that case.
            dayEventsPowered = setupOnOffPickerFragment(args, "dliDayEventsPowered", fm);
            // no event output, then make invisible
            setVisibility(dayEventsPowered, c.getOutputs().hasEventOutput());
        }
    }


    @Override
    public Bundle updateViewModel(DatasetViewModel aDs) {
        // A new configuration and DliStatus are built over the passed dataset, so values written
        // here land in aDs, not in whatever loadDataset was shown.
        ChamberConfiguration c = new ChamberConfiguration(getActivity());
        // Collects the setpoints changed through setDayStatus so that ProgramVerifier can check
        // them together at the end.
        ArrayList<ChangedInput> modifiedInputs = new ArrayList<ChangedInput>();

        DliStatus dli = new DliStatus(aDs, c);
        dli.getDayInput5();

        ChamberConfiguration.Inputs auxInputs = c.getInputs();

        // Each setpoint is written only if its input is enabled now, a picker exists, and the
        // dataset has that setting. The "SP1" to "SP7" tags pair each picker with its setpoint
        // slot.
        if (auxInputs.isEnabled(1)) {
            SettingUnit su = dli.getDayTemperature(); // set point
            if ((tempSetPoint != null) && (su != null)) {
                dli.setDayStatus(tempSetPoint.getCurrentValue(), "SP1", modifiedInputs); // SP1
            }
        }

        // RH setpoint
        if (c.getInputs().isEnabled(2)) {
            SettingUnit hu = dli.getDayHumidity();
            if ((rhSetPoint != null) && (hu != null)) {
                dli.setDayStatus(rhSetPoint.getCurrentValue(), "SP2", modifiedInputs); // SP2
            }
        }

        // set up for aux Input data for day section
        if (c.getInputs().isEnabled(4)) {
            SettingUnit su = dli.getDayInput4();
            // Read-only inputs 4 to 7 never got a picker in loadDataset, so the null check skips
            // them even though only isEnabled is tested here.
            if ((input4SetPoint != null) && (su != null)) {
                dli.setDayStatus(input4SetPoint.getCurrentValue(), "SP4", modifiedInputs);
            }
        }
        if (c.getInputs().isEnabled(5)) {
            SettingUnit su = dli.getDayInput5();
            if ((input5SetPoint != null) && (su != null)) {
                dli.setDayStatus(input5SetPoint.getCurrentValue(), "SP5", modifiedInputs);
            }
        }
        if (c.getInputs().isEnabled(6)) {
            SettingUnit su = dli.getDayInput6();
            if ((input6SetPoint != null) && (su != null)) {
                dli.setDayStatus(input6SetPoint.getCurrentValue(), "SP6", modifiedInputs);
            }
        }
        if (c.getInputs().isEnabled(7)) {
            SettingUnit su = dli.getDayInput7();
            if ((input7SetPoint != null) && (su != null)) {
                dli.setDayStatus(input7SetPoint.getCurrentValue(), "SP7", modifiedInputs);
            }
        }
        // integral setpoint
        SettingUnit pu = dli.getDailyLightIntegral();
        // The DLI target is set directly on its SettingUnit rather than through setDayStatus, so
        // it is not added to modifiedInputs and the verifier does not see it.
        if ((integralSetPoint != null) && (pu != null)) {
            pu.setCurrentValue(integralSetPoint.getCurrentValue());
        }
        // lights setpoint
        SettingUnit lu = dli.getDayAuxiliary();
        // Unlike the other setpoints, lights is not gated on isEnabled(3) here. Whether it is
        // written depends only on whether loadDataset created the picker, and it also bypasses
        // modifiedInputs.
        if ((lightsSetPoint != null) && (lu != null)) {
            lu.setCurrentValue(lightsSetPoint.getCurrentValue());
        }

        // Start time
        TimeUnit tu = dli.getDayStartTime();
        if ((dayStart != null) && (tu != null)) {
            // Times are copied as a total count of seconds, so a pick of 06:30 becomes 23400
            // seconds before the stored TimeUnit rebuilds its hour and minute.
            tu.setTimeFromSeconds(dayStart.getTimeUnit().getTotalSeconds());
        }

        // End time
        TimeUnit oTu = dli.getDayStopTime();
        if ((dayEnd != null) && (oTu != null)) {
            oTu.setTimeFromSeconds(dayEnd.getTimeUnit().getTotalSeconds());
        }

        // Event Power ON/OFF
        if (dayEventsPowered != null) {
            // Written whenever the switch exists, including when it is hidden because there is no
            // event output.
            dli.setDayEventsPowered(dayEventsPowered.isOn());
        }

        // Check for rate of change, but only use temperature
        // rate-of-change
        // when units are Celsius, and not degF.
        boolean passedRoc = dli.passedRateOfChangeCheck(c.getUnits() != 0 ? false : true);

        // check for valid inputs. See ProgramVerifier.java for specific checks
        // performed.
        ProgramVerifier.checkManualSetpoints((BaseActivity) getActivity(), modifiedInputs, passedRoc, dli.getDayTemperature().getCurrentValue()).displayAlarmWarning(getFragmentManager(), "input");
        // The returned bundle is the write built by DliStatus after all of the above updates and
        // the verification call.
        return dli.getWriteBundle();
    }

}
