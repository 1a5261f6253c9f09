/*
 * Edits a number through a text field and an optional seek bar, keeping the value within a minimum
 * and maximum and warning when it leaves a narrower band. onCreateView inflates the subclass
 * layout and lets setupUiFromView bind the widgets. It then attaches listeners, applies the Bundle
 * arguments, scales the slider and restores any saved value. Typed edits go through Picker: a
 * touch begins an edit, Done or hiding the keyboard commits it, and the back key reverts it.
 * Slider drags go through Slider to convertSliderValue. inSetup and inRestoration keep
 * NumberFilter from showing its warning while text is being set by code.
 */
package com.welritor.IntellusControl.fragments.picker;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.fragments.BaseValueChangeFragment;
import com.welritor.IntellusControl.utilities.KeyboardUtility;
import com.welritor.IntellusControl.views.PercivalEditText;

import java.util.Locale;

abstract public class BaseNumberPickerFragment extends BaseValueChangeFragment implements KeyboardUtility.OnHideKeyboardListener {
    protected TextView mainLabel;
    protected PercivalEditText picker;
    protected SeekBar slider;
    protected TextView unitLabel;

    protected double minValue = 0.0;
    protected double maxValue = 100.0;
    /**
     * Slider progress is an integer, so values are scaled by 10^precision; with precision 1 a
     * range of 0 to 100 becomes 0 to 1000 steps.
     */
    int sliderMultiplier = 1;

    /**
     * Leaving these bounds only shows a toast; rangeCheck against minValue and maxValue is what
     * rejects a value.
     */
    protected double lowerWarningBound = 0.0;
    protected double upperWarningBound = 100.0;

    protected double currentValue = 25.0;
    // value before editing began; restored when editing is cancelled with the back key
    protected double previousValue = 25.0;
    /**
     * Number of decimals shown in the text field, which also sets the slider step size.
     */
    protected int precision = 0;
    /**
     * When true, setCurrentValue rounds to the nearest half: 21.3 doubles to 42.6, rounds to 43
     * and halves to 21.5.
     */
    protected Boolean isLight = false;

    protected int idLayout;     // to be set in the subclass's onCreateView()

    /**
     * Stored so a visibility set before the view exists is applied when onCreateView runs.
     */
    protected int visibility = View.VISIBLE;

    /**
     * One toast is reused so repeated warnings can test whether it is already on screen.
     */
    protected Toast toast;

    /**
     * True between onViewCreated and onViewStateRestored, while the framework may put saved text
     * back into the field.
     */
    private boolean inRestoration = false;
    /**
     * True while code sets the text during creation or reconfiguration, so the filter stays quiet.
     */
    private boolean inSetup = false;

    /**
     * This flag and isSliding decide in keyboardHidden whether hiding the keyboard commits typed
     * text.
     */
    private boolean pickerHasFocus = false;
    private boolean isSliding = false;

    /**
     * These keys are used both for creation arguments and for saved instance state.
     */
    public static final String KEY_CURRENT_VALUE = "com.welritor.IntellusControl.fragments.TemperaturePickerFragment.temp";
    public static final String KEY_MIN_VALUE = "com.welritor.IntellusControl.fragments.TemperaturePickerFragment.minValue";
    public static final String KEY_MAX_VALUE = "com.welritor.IntellusControl.fragments.TemperaturePickerFragment.maxValue";
    public static final String KEY_LOWER_WARNING_BOUND = "com.welritor.IntellusControl.fragments.TemperaturePickerFragment.lowerWarningBound";
    public static final String KEY_UPPER_WARNING_BOUND = "com.welritor.IntellusControl.fragments.TemperaturePickerFragment.upperWarningBound";
    public static final String KEY_MAIN_LABEL = "com.welritor.IntellusControl.fragments.TemperaturePickerFragment.mainLabel";
    public static final String KEY_UNIT_LABEL = "com.welritor.IntellusControl.fragments.TemperaturePickerFragment.unitLabel";
    public static final String KEY_DISPLAY_PRECISION = "com.welritor.IntellusControl.fragments.TemperaturePickerFragment.displayPrecision";
    public static final String IS_LIGHT = "com.welritor.IntellusControl.fragments.TemperaturePickerFragment.isLight";

    private static final String KEY_PREFIX = "com.welritor.IntellusControl.fragments.TemperaturePickerFragment.";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Raised first because later steps call setText, and the filter must not warn about those.
        inSetup = true;

        super.onCreateView(inflater, container, savedInstanceState);

        // idLayout must already be set by the subclass before it calls this method.
        View view = inflater.inflate(this.idLayout, container, false);

        toast = Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.out_of_range), Toast.LENGTH_SHORT);

        Bundle args = getArguments();

        // Must run before the listeners below, which assume the subclass has found a picker.
        setupUiFromView(view);

        // One Picker instance handles editor actions, focus, touch and pre-IME keys for the field.
        final Picker picker = new Picker();
        this.picker.setOnEditorActionListener(picker);
        this.picker.setOnFocusChangeListener(picker);
        this.picker.setOnTouchListener(picker);
        this.picker.setOnKeyPreImeListener(picker);
        this.picker.setFilters(new InputFilter[]{
                new NumberFilter()
        });
        // Selecting all on focus makes the first typed key replace the old value.
        this.picker.setSelectAllOnFocus(true);

        setupUiFromArguments(args);
        // Reads values after the labels; this may call setCurrentValue before the multiplier below
        // matches the new precision.
        setupValuesFromArguments(args);

        if (this.slider != null)
            this.slider.setOnSeekBarChangeListener(new Slider());

        // With precision 2 the multiplier is 100, so a range of 10 to 30 gives a slider maximum of
        // 2000.
        this.sliderMultiplier = (int)Math.pow(10.0, (double)this.precision);
        if (this.slider != null)
            this.slider.setMax((int)Math.round((this.maxValue - this.minValue) * sliderMultiplier));

        // Sets the value again so the text format and slider position use the final precision and
        // multiplier.
        setCurrentValue(this.currentValue);

        if (savedInstanceState != null) {
            // NaN marks a missing key; a saved value takes priority over the argument value.
            double temp = savedInstanceState.getDouble(KEY_CURRENT_VALUE, Double.NaN);
            if (!Double.isNaN(temp))
                setCurrentValue(temp);
        }

        view.setVisibility(this.visibility);

        inSetup = false;

        return view;
    }

    public void setArgumentsPostCreate(Bundle args) {
        // Called to post-configure an existing fragment with new arguments.
        boolean wasInRestoration = inSetup;
        inSetup = true;

        if (args != null) {
            setupUiFromArguments(args);
            setupValuesFromArguments(args);

            // Only the slider is brought in line with the new precision and range; setting the
            // value again would report it as an edit.
            this.sliderMultiplier = (int)Math.pow(10.0, (double)this.precision);
            if (this.slider != null) {
                this.slider.setMax((int)Math.round((this.maxValue - this.minValue) * sliderMultiplier));
                // Progress is (value - min) * multiplier; with 21.5, min 10 and multiplier 10 this
                // gives 115.
                this.slider.setProgress((int)Math.round(this.currentValue * this.sliderMultiplier - this.minValue * this.sliderMultiplier));
            }
        }

        inSetup = wasInRestoration;
    }

    /**
     * Each key is optional, with NaN or Integer.MIN_VALUE meaning absent, so only present keys
     * change state. Min and max also reset the matching warning bound, and explicit warning keys
     * are read afterwards so they override. isLight is always read and falls back to false when
     * missing. It is read before the current value so the half-step rounding applies.
     */
    protected void setupValuesFromArguments(Bundle args) {
        if (args != null) {
            double argVal = args.getDouble(KEY_MIN_VALUE, Double.NaN);
            if (!Double.isNaN(argVal)) {
                this.minValue = argVal;
                this.lowerWarningBound = argVal;
            }
            argVal = args.getDouble(KEY_MAX_VALUE, Double.NaN);
            if (!Double.isNaN(argVal)) {
                this.maxValue = argVal;
                this.upperWarningBound = argVal;
            }
            argVal = args.getDouble(KEY_LOWER_WARNING_BOUND, Double.NaN);
            if (!Double.isNaN(argVal))
                this.lowerWarningBound = argVal;
            argVal = args.getDouble(KEY_UPPER_WARNING_BOUND, Double.NaN);
            if (!Double.isNaN(argVal))
                this.upperWarningBound = argVal;
            int intArgVal = args.getInt(KEY_DISPLAY_PRECISION, Integer.MIN_VALUE);
            this.isLight = args.getBoolean(IS_LIGHT, false);
            if (intArgVal != Integer.MIN_VALUE)
                this.precision = intArgVal;
            argVal = args.getDouble(KEY_CURRENT_VALUE, Double.NaN);
            if (!Double.isNaN(argVal)) {
                // avoid sending spurious valueChanged() when setting value initially
                boolean saveReportToListener = this.reportToListener;
                this.reportToListener = false;

                setCurrentValue(argVal);

                this.reportToListener = saveReportToListener;
            }
        }
    }

    /**
     * A missing label key or a missing label view leaves the current text unchanged; the main
     * label is also kept for log messages.
     */
    protected void setupUiFromArguments(Bundle args) {
        if (args != null) {
            String label = args.getString(KEY_MAIN_LABEL);
            if ((label != null) && (this.mainLabel != null)) {
                this.mainLabel.setText(label);
                debug_labelString  = label;
            }

            label = args.getString(KEY_UNIT_LABEL);
            if ((label != null) && (this.unitLabel != null))
                this.unitLabel.setText(label);
        }
    }

    // helpers to be called upon view creation; gets UI elements of varying types to be changed during user interaction
    abstract protected void setupUiFromView(View view);

    /**
     * Does not check the range or notify anyone; it only rounds, stores and mirrors the value to
     * the widgets.
     */
    protected void setCurrentValue(double val) {
        if (this.isLight) {
            double halftemp =  val * 2.0;
            halftemp = Math.round(halftemp);
            val = halftemp / 2;
        }

        this.currentValue = val;

        if (this.picker != null) {
            // Builds a format such as "%.2f" for precision 2, so 3.14159 shows as "3.14";
            // Locale.US keeps a dot that Double.parseDouble can read back.
            String format = String.format(Locale.US, "%%.%df", this.precision);
            this.picker.setText(String.format(Locale.US, format, this.currentValue));
        }

        if (this.slider != null)
            this.slider.setProgress((int)Math.round(this.currentValue * this.sliderMultiplier - this.minValue * this.sliderMultiplier));
    }

    /**
     * Takes absolute slider units, so 215 with multiplier 10 becomes 21.5.
     */
    protected void convertSliderValue(double value) {
        value /= this.sliderMultiplier;
        setCurrentValue(value);
    }

    public double getCurrentValue() {
        return this.currentValue;
    }

    /**
     * Empty or unparsable text gives 0.0, which is then accepted only if 0 lies within the range.
     */
    protected double getPickerValue() {
        double temp = 0.0;
        try {
            if (this.picker != null)
                temp = Double.parseDouble(this.picker.getText().toString());
        }
        catch (NumberFormatException e) {
        }
        return temp;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Read back in onCreateView, where it overrides the value from the arguments.
        outState.putDouble(KEY_CURRENT_VALUE, getCurrentValue());

        super.onSaveInstanceState(outState);
    }

    /**
     * Before the view exists the value is only stored; onCreateView applies it later.
     */
    public void setVisibility(int visibility) {
        this.visibility = visibility;
        View view = getView();
        if (view != null)
            view.setVisibility(this.visibility);
    }

    /**
     * Commits the typed value if it is within minValue to maxValue, otherwise puts the last value
     * back and tells the user. doneEditing chooses between ending and cancelling the edit session.
     */
    public void editingDone(boolean doneEditing) {
        double ourNewValue = getPickerValue();
        if (rangeCheck(ourNewValue)) {
            setCurrentValue(ourNewValue);
        }
        else {
            if (this.picker != null)
                this.picker.setText(String.valueOf(this.currentValue));
            FragmentActivity myActivity = getActivity();
            if (myActivity != null)
                Toast.makeText(myActivity, "Value was out of range, and has been restored to last known good value.", Toast.LENGTH_LONG).show();      // user feedback
            Log.i ("BaseNumberPickerFrag", "editingDone: value " + debug_labelString + " [" + ourNewValue + "] out of range [" + this.minValue + "," + this.maxValue + "]");
        }
        // Hides the cursor once editing is over.
        if (this.picker != null)
            this.picker.setCursorVisible(false);
        if (doneEditing)
            endValueChanged();
        else
            cancelValueChanged();
    }

    @Override
    public void keyboardHidden() {
        // Sliding hides the keyboard in onStartTrackingTouch, so commits are skipped while
        // sliding; without focus there is no typed edit to commit.
        if (!this.isSliding && this.pickerHasFocus)
            editingDone(true);
    }

    /**
     * Inclusive on both ends: with a range of 0 to 100, both 0 and 100 pass.
     */
    protected boolean rangeCheck(double value) {
        return !((value < this.minValue) ||
                (value > this.maxValue));
    }

    /**
     * Inclusive check against the warning band, used only to decide whether to show the toast.
     */
    protected boolean warningBoundsCheck(double value) {
        return !((value < this.lowerWarningBound) ||
                (value > this.upperWarningBound));
    }

    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here so keyboardHidden is called whenever the keyboard is hidden.
        KeyboardUtility.registerListener(this);
    }

    /**
     * Never blocks input, because it always returns source. It builds the text as it would look
     * after the edit and parses it: inserting "5" after "2" gives "25". Partial text such as "-"
     * or "" fails to parse and is passed through silently.
     */
    protected class NumberFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            try {
                double value = Double.parseDouble(dest.toString().substring(0, dstart) +
                        source.toString().substring(start, end) +
                        dest.toString().substring(dend));

                if (!warningBoundsCheck(value)) {
                    if (!inSetup && !inRestoration)
                    {
                        // Shows the toast only if it is not already visible, so each keystroke
                        // does not queue another one. A text toast has no view from Android 11 on;
                        // showing it again then updates the one shown.
                        if ((toast.getView() == null) || !toast.getView().isShown()) {
                            toast.show();
                            if (picker != null)
                                picker.requestFocus();
                        }
                        // Logs only when not in setup or restoration, matching the toast
                        // condition.
                        Log.w("NumberPickerFragment", "Out of range: " + value);
                    }
                }
            } catch (NumberFormatException e) {

            }
            return source;
        }
    }


    protected class Picker implements TextView.OnEditorActionListener, View.OnFocusChangeListener, View.OnTouchListener, PercivalEditText.OnKeyPreImeListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Returns false so the editor's default Done handling still runs after the commit.
            if (actionId == EditorInfo.IME_ACTION_DONE)
                editingDone(true);
            return false;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // When focus is lost, an in-range typed value is kept and anything else reverts,
            // without ending the edit session.
            if (!hasFocus) {
                double value = getPickerValue();
                setCurrentValue(rangeCheck(value) ? value : currentValue);
            }
            pickerHasFocus = hasFocus;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // On touch release, remembers the value for a back-key revert and opens an edit
            // session; returning false lets the field still take focus and show the keyboard.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                previousValue = currentValue;
                Log.i ("BaseNumberPickerFrag", event.toString());
                beginValueChanged();
                if (picker != null)
                    picker.selectAll();
            }
            return false;
        }

        @Override
        public void onKeyPreIme(int keyCode, KeyEvent event) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                // The revert runs with reporting off; editingDone(false) then reads back the
                // restored text and cancels the session.
                boolean saveReportToListener = reportToListener;
                reportToListener = false;
                setCurrentValue(previousValue);
                reportToListener = saveReportToListener;
                editingDone(false);
            }
        }
    }

    protected class Slider implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                // Turns progress back into absolute slider units: progress 115 with min 10 and
                // multiplier 10 gives 215, which is 21.5.
                double value = progress + minValue * sliderMultiplier;
                convertSliderValue(Math.round(value));
                valueChanged();
                // Divides by the multiplier so the warning check uses real units, not slider
                // units.
                if (!warningBoundsCheck(value / sliderMultiplier)) {
                    if ((toast.getView() == null) || !toast.getView().isShown()) {
                        toast.show();
                        if (picker != null)
                            picker.requestFocus();
                    }
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // isSliding stops the resulting keyboardHidden call from committing typed text.
            KeyboardUtility.hideSoftKeyboard(getActivity());

            isSliding = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            isSliding = false;
        }
    }

    /**
     * Holds the main label only so log messages can name the value.
     */
    private String debug_labelString;


    /**
     * No isLight key is written, so setupValuesFromArguments sets it to false.
     */
    public static Bundle makeArgs(double startTemperature, double min, double max, String mainLabel, String unitLabel, int precision) {
        Bundle args = new Bundle();
        args.putDouble(KEY_CURRENT_VALUE, startTemperature);
        args.putDouble(KEY_MIN_VALUE, min);
        args.putDouble(KEY_MAX_VALUE,max);
        args.putString(KEY_MAIN_LABEL,mainLabel);
        args.putString(KEY_UNIT_LABEL,unitLabel);
        args.putInt(KEY_DISPLAY_PRECISION, precision);
        return args;
    }

    public static Bundle makeArgs(double startTemperature, double min, double max, String mainLabel, String unitLabel, int precision, boolean isLight) {
        Bundle args = new Bundle();
        args.putDouble(KEY_CURRENT_VALUE, startTemperature);
        args.putDouble(KEY_MIN_VALUE, min);
        args.putDouble(KEY_MAX_VALUE,max);
        args.putString(KEY_MAIN_LABEL,mainLabel);
        args.putString(KEY_UNIT_LABEL,unitLabel);
        args.putInt(KEY_DISPLAY_PRECISION, precision);
        args.putBoolean (IS_LIGHT, isLight);
        return args;
    }

    /**
     * The warning keys are applied after min and max, so they replace the defaults taken from the
     * range.
     */
    public static Bundle makeWarningArgs(double startTemperature, double min, double max, String mainLabel, String unitLabel, int precision, double lowerWarningBound, double upperWarningBound) {
        Bundle args = makeArgs(startTemperature, min, max, mainLabel, unitLabel, precision, false);
        args.putDouble(KEY_LOWER_WARNING_BOUND, lowerWarningBound);
        args.putDouble(KEY_UPPER_WARNING_BOUND, upperWarningBound);
        return args;
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        // Set here and cleared in onViewStateRestored, so text restored by the framework in
        // between raises no warning.
        inRestoration = true;
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onViewStateRestored (Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        inRestoration = false;
    }

}
