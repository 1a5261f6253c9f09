/*
 * Builds one program step from its argument bundle and rebuilds it whenever new arguments arrive.
 * build reads the step number and editable flag, then in one child transaction refreshes or
 * replaces the start-time picker and re-adds every parameter row. Changes come back up through
 * parameterChanged, which tells the start-time picker's bundle from a parameter's by the parameter
 * tag. The editable flag is kept in a field and applied to the picker's views in onStart and after
 * each rebuild, because the picker's view may not exist yet while build runs.
 */
package com.welritor.IntellusControl.fragments.custom;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welritor.IntellusControl.IntellusControlApplication;
import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.fragments.picker.ParameterElapsedTimePickerFragment;
import com.welritor.IntellusControl.fragments.picker.ParameterTimePickerFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * One step of a custom program: a start-time picker and a delete button above rows of parameter
 * boxes (ProgramStepRowFragment). With onlyRows set (light grid dialog) only the rows are shown.
 * Parameter changes are passed up to the parent with this step's number added; time changes and
 * deletes go to the parent's OnChangeStepListener under this fragment's tag.
 */
public class ProgramStepFragment extends Fragment implements ProgramStepParameterFragment.OnParameterChangeListener {

    private static final String KEY_PREFIX = "com.welritor.IntellusControl.fragments.custom.ProgramStepFragment.";
    public static final String KEY_STEP_NUMBER = KEY_PREFIX + "stepNumber";
    public static final String KEY_TIME_MODE = KEY_PREFIX + "timeMode";
    public static final String KEY_HOURS = KEY_PREFIX + "hours";
    public static final String KEY_MINUTE = KEY_PREFIX + "minute";
    public static final String KEY_ONLY_ROWS = KEY_PREFIX + "onlyRows";

    /**
     * These key strings have to equal the ones the bundle producers write. A mismatch is silent,
     * since every read here falls back to its default.
     */
    private static final String KEY_EDITABLE = "com.welritor.IntellusControl.viewmodels.programcustom.customProgramViewModelBase.editable";
    private static final String KEY_NUM_PARAMS = "com.welritor.IntellusControl.viewmodels.programcustom.customProgramViewModelBase.numParams";
    private static final String KEY_PARAM_PREFIX = "com.welritor.IntellusControl.viewmodels.programcustom.customProgramViewModelBase.paramPrefix";
    private static final String KEY_PARAMETER_TAG = "com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.tag";
    private static final String KEY_PICKER_HOURS = "com.welritor.IntellusControl.fragments.TimePickerFragment.hours";
    private static final String KEY_PICKER_MINUTES = "com.welritor.IntellusControl.fragments.TimePickerFragment.minutes";

    /** Parameter tag of the start-time picker's bundle, which tells time changes from parameter changes. */
    private static final String TAG_START_TIME = "startTime";
    /**
     * Rows are tagged row0, row1 and so on, in the order they are added.
     */
    private static final String ROW_TAG_PREFIX = "row";
    /** Boxes per row; a step's set points and lights summary fit one row, the light grid wraps. */
    private static final int PARAMS_PER_ROW = 8;

    private View header;
    private TextView stepLabel;
    private View deleteButton;
    /**
     * Defaults to true until arguments say otherwise; the delete button, applyEditable, setupRows
     * and parameterChanged all read it.
     */
    private boolean editable = true;
    /**
     * Taken from the last built arguments; it stays -1 before any build and when the arguments
     * carry no step number.
     */
    private int stepNumber = -1;

    public ProgramStepFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_program_custom_step, container, false);
        header = view.findViewById(R.id.program_custom_step_layout);
        stepLabel = (TextView) view.findViewById(R.id.step_number);
        deleteButton = view.findViewById(R.id.button_delete_step);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment parent = getParentFragment();
                // The flag is checked again here, so no delete is reported for a read-only step. A
                // parent that doesn't implement the listener gets no call.
                if (editable && parent instanceof OnChangeStepListener) {
                    ((OnChangeStepListener) parent).deleteStep(getTag());
                }
            }
        });

        // Children restored by the fragment manager are replaced, so the step is always built from
        // its current arguments.
        build(getArguments());
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The start-time picker's view exists from here on.
        applyEditable();
    }

    /**
     * Shows new step arguments in a fragment that is already on screen.
     */
    public void setArgumentsPostCreate(Bundle args) {
        // Null arguments are ignored and the step stays as it is.
        if (args == null) {
            return;
        }
        // The new values also become the arguments, so a recreated step shows them.
        Bundle own = getArguments();
        if (own == null) {
            setArguments(args);
        } else if (own != args) {
            // Clearing first drops keys missing from the new bundle, for example parameters of a
            // step that got shorter. When own is args, nothing needs copying.
            own.clear();
            own.putAll(args);
        }
        // Without a view the new arguments are only stored, and onCreateView builds from them
        // later.
        if (getView() != null) {
            build(args);
            // Runs after the transaction just committed, when a new picker has its view.
            getView().post(new Runnable() {
                @Override
                public void run() {
                    applyEditable();
                }
            });
        }
    }

    private void build(Bundle args) {
        if (args == null) {
            return;
        }
        stepNumber = args.getInt(KEY_STEP_NUMBER, -1);
        editable = args.getBoolean(KEY_EDITABLE, true);
        boolean onlyRows = args.getBoolean(KEY_ONLY_ROWS, false);

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        // In rows-only mode setupTimePicker is skipped, so no picker is added or changed.
        header.setVisibility(onlyRows ? View.GONE : View.VISIBLE);
        if (!onlyRows) {
            // Step numbers from 1 up show as, for example, "Step 3"; 0, or -1 when the number is
            // missing, leaves the label empty.
            stepLabel.setText(stepNumber > 0 ? "Step " + stepNumber : "");
            deleteButton.setEnabled(editable);
            setupTimePicker(args, fm, transaction);
        }

        setupRows(args, fm, transaction);
        // The children are rebuilt from the arguments whenever the view is made, so losing this
        // transaction to a saved state does no harm.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Time of day (mode 0) or elapsed time (mode 1). A picker of the right kind that is showing is
     * updated in place; otherwise a new one replaces it.
     */
    private void setupTimePicker(Bundle args, FragmentManager fm, FragmentTransaction transaction) {
        // Any mode other than 0, such as 1 or a stray 7, picks the elapsed-time picker.
        int timeMode = args.getInt(KEY_TIME_MODE, 0);
        int hours = args.getInt(KEY_HOURS, 0);
        int minutes = args.getInt(KEY_MINUTE, 0);

        Bundle pickerArgs = new Bundle();
        pickerArgs.putString(KEY_PARAMETER_TAG, TAG_START_TIME);
        if (timeMode == 0) {
            // getActivity() must not be null here; every caller builds only while a view exists.
            // The 24-hour choice is read again from the application on each build.
            boolean is24Hour = ((IntellusControlApplication) getActivity().getApplication()).getUse24HourTime();
            pickerArgs.putAll(ParameterTimePickerFragment.makeArgs(getString(R.string.label_start_time) + ":", hours, minutes, is24Hour));
        } else {
            pickerArgs.putAll(ParameterElapsedTimePickerFragment.makeArgs(getString(R.string.program_custom_elapsed_time_), hours, minutes));
        }

        // The picker's fragment tag and its parameter tag are the same string, so one constant
        // serves both lookups.
        Fragment existing = fm.findFragmentByTag(TAG_START_TIME);
        boolean sameKind = (timeMode == 0) ? existing instanceof ParameterTimePickerFragment
                : existing instanceof ParameterElapsedTimePickerFragment;
        if (sameKind && existing.getView() != null) {
            // The picker writes its time into its own arguments, so those are updated too.
            existing.getArguments().putAll(pickerArgs);
            // Each picker kind is updated through its own setArgumentsPostCreate; the cast matches
            // the kind sameKind checked.
            if (timeMode == 0) {
                ((ParameterTimePickerFragment) existing).setArgumentsPostCreate(existing.getArguments());
            } else {
                ((ParameterElapsedTimePickerFragment) existing).setArgumentsPostCreate(existing.getArguments());
            }
            // An in-place update needs no transaction, so nothing is added to it.
            return;
        }
        // A picker of the wrong kind, or one without a view, is removed and replaced in the same
        // transaction. For example, switching from mode 0 to mode 1 swaps the time picker for an
        // elapsed-time picker.
        if (existing != null) {
            transaction.remove(existing);
        }
        Fragment picker = (timeMode == 0) ? new ParameterTimePickerFragment() : new ParameterElapsedTimePickerFragment();
        picker.setArguments(pickerArgs);
        // The new picker is attached only when the caller commits, and its view exists only after
        // that, which is why applyEditable runs later.
        transaction.add(R.id.picker_holder, picker, TAG_START_TIME);
    }

    /**
     * Rebuilds the rows of parameter boxes. The parameter bundles are gathered by their numbered
     * keys (prefix plus a number, in number order, gaps skipped), so every producer's numbering
     * works, and are handed to the rows renumbered from 0.
     */
    private void setupRows(Bundle args, FragmentManager fm, FragmentTransaction transaction) {
        // Old rows are removed and new ones added in the same transaction, so no row fragment is
        // reused or updated in place.
        for (Fragment child : fm.getFragments()) {
            if (child instanceof ProgramStepRowFragment) {
                transaction.remove(child);
            }
        }

        // Without a prefix no rows are shown, though the old rows are still removed.
        String prefix = args.getString(KEY_PARAM_PREFIX);
        if (prefix == null) {
            return;
        }
        TreeMap<Integer, Bundle> numbered = new TreeMap<>();
        // Keys prefix+"2" and prefix+"5" become params 0 and 1; prefix+"-1" would sort before
        // both. A key like prefix+"x" fails to parse and is skipped, and a numbered key holding no
        // bundle gives null and is dropped.
        for (String key : args.keySet()) {
            if (key.startsWith(prefix) && key.length() > prefix.length()) {
                try {
                    int number = Integer.parseInt(key.substring(prefix.length()));
                    Bundle param = args.getBundle(key);
                    if (param != null) {
                        numbered.put(number, param);
                    }
                } catch (NumberFormatException e) {
                    // not a parameter key
                }
            }
        }
        List<Bundle> params = new ArrayList<>(numbered.values());

        int rowIndex = 0;
        // With 19 params the rows hold 8, 8 and 3 (first = 0, 8, 16); with none, no row is added.
        for (int first = 0; first < params.size(); first += PARAMS_PER_ROW) {
            int count = Math.min(PARAMS_PER_ROW, params.size() - first);
            Bundle rowArgs = new Bundle();
            rowArgs.putString(KEY_PARAM_PREFIX, prefix);
            rowArgs.putInt(KEY_NUM_PARAMS, count);
            for (int i = 0; i < count; i++) {
                // Copying keeps the step's own bundles unchanged when the editable flag is merged
                // in.
                Bundle param = new Bundle(params.get(first + i));
                // The step's editable flag applies to each of its boxes.
                param.putBoolean(KEY_EDITABLE, editable && param.getBoolean(KEY_EDITABLE, true));
                // Keys restart at prefix+0 in each row, so every row sees keys 0 to count-1
                // whatever the step's numbering.
                rowArgs.putBundle(prefix + i, param);
            }
            ProgramStepRowFragment row = new ProgramStepRowFragment();
            row.setArguments(rowArgs);
            // Rows are added in parameter order, so the container holds them in that order.
            transaction.add(R.id.program_custom_step_row_layout, row, ROW_TAG_PREFIX + rowIndex);
            rowIndex++;
        }
    }

    /**
     * The start-time picker can't be switched off itself, so its view is disabled as a whole while
     * the step is read-only.
     */
    private void applyEditable() {
        // Skipped when the fragment is no longer added, since the posted runnable can run after it
        // is gone.
        if (!isAdded()) {
            return;
        }
        Fragment picker = getChildFragmentManager().findFragmentByTag(TAG_START_TIME);
        if (picker != null && picker.getView() != null) {
            setEnabled(picker.getView(), editable);
        }
    }

    private static void setEnabled(View view, boolean enabled) {
        // The whole subtree is walked, so every child view is switched, not only the picker's
        // root.
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setEnabled(group.getChildAt(i), enabled);
            }
        }
    }

    @Override
    public void parameterChanged(Bundle newArgs) {
        Fragment parent = getParentFragment();
        String tag = newArgs.getString(KEY_PARAMETER_TAG);

        if (TAG_START_TIME.equals(tag)) {
            // -1 marks a missing hour or minute. Such a change, or any change on a read-only step,
            // is not reported; for example, hours 7 without minutes sends nothing.
            int hours = newArgs.getInt(KEY_PICKER_HOURS, -1);
            int minutes = newArgs.getInt(KEY_PICKER_MINUTES, -1);
            if (editable && hours != -1 && minutes != -1 && parent instanceof OnChangeStepListener) {
                ((OnChangeStepListener) parent).changeTime(getTag(), hours, minutes);
            }
            // An accepted time has come back in the arguments by now; a refused one is replaced by
            // the step's time again.
            if (getView() != null && getArguments() != null) {
                // This runs whether or not the change was reported, so a read-only step also snaps
                // back to its stored time.
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                setupTimePicker(getArguments(), getChildFragmentManager(), transaction);
                transaction.commitAllowingStateLoss();
            }
            return;
        }

        // Parameter bundles don't know their step; the receivers need it.
        if (stepNumber != -1) {
            // The key is put into the caller's bundle itself, not a copy; a step built without a
            // number passes bundles on unchanged.
            newArgs.putInt(KEY_STEP_NUMBER, stepNumber);
        }
        // A parent that isn't a listener ends the chain, and the change is dropped.
        if (parent instanceof ProgramStepParameterFragment.OnParameterChangeListener) {
            ((ProgramStepParameterFragment.OnParameterChangeListener) parent).parameterChanged(newArgs);
        }
    }

    /**
     * Implemented by the fragment holding the steps. tag is the step fragment's own tag.
     */
    public interface OnChangeStepListener {
        /**
         * This class calls both methods only while its step is editable, and calls changeTime only
         * when neither hours nor minutes is -1.
         */
        void deleteStep(String tag);

        void changeTime(String tag, int hours, int minutes);
    }
}
