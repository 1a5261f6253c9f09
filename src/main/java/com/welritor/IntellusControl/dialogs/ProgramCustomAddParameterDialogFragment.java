/*
 * Shows a dialog where the user picks one of several step parameters and edits its value in a
 * child picker fragment. Each parameter arrives as a nested Bundle in the arguments. onCreateView
 * reads the parameter bundles, builds the spinner labels and then does one of two things: it lets
 * the spinner drive setupPicker, or, when an edit index is given, it preselects that parameter so
 * onResume can install its picker and hide the spinner. setupPicker stores the chosen bundle in
 * currentArgs and swaps in a number or on/off picker under one shared tag. OK copies currentArgs,
 * writes the value read from that picker into the copy and hands the copy to the listener.
 */
package com.welritor.IntellusControl.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.fragments.picker.NumberPickerFragment;
import com.welritor.IntellusControl.fragments.picker.OnOffPickerFragment;

import java.util.ArrayList;
import java.util.List;

public class ProgramCustomAddParameterDialogFragment extends DialogFragment {
    private static final String KEY_PREFIX = "com.welritor.IntellusControl.dialogs.programCustomAddParameterDialogFragment.";
    /**
     * Argument key holding the spinner position to open in edit mode. When it is absent,
     * onCreateView reads the default -1 and the dialog stays in add mode with the spinner visible.
     */
    public static final String KEY_EDIT_ARGUMENT = KEY_PREFIX + "editArgument";
    /**
     * The single child picker is added, replaced and later found by OK under this one tag.
     */
    private static final String pickerTag = "picker";
    /**
     * paramNames and paramArgs are filled together and skip the same null bundles, so index i of
     * each describes the same parameter and a spinner position indexes paramArgs directly.
     */
    private List<String> paramNames;
    private List<Bundle> paramArgs;
    private Spinner spinner;
    /**
     * Set when an edit index is supplied; onResume then installs that parameter's picker and hides
     * the spinner.
     */
    private boolean hideSpinner = false;
    /**
     * Bundle of the parameter whose picker is showing, set by setupPicker and read by OK; it stays
     * null until some picker has been set up.
     */
    private Bundle currentArgs;

    /**
     * Optional; when it is null, OK only dismisses the dialog.
     */
    private ParameterEditListener listener;

    private class CancelListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            getDialog().dismiss();
        }
    }

    private class OkListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            FragmentManager childFm = getChildFragmentManager();
            Bundle result = new Bundle();
            // The value is written into a new Bundle, so the stored parameter bundle in paramArgs
            // keeps its old value.
            result.putAll(currentArgs);
            int type = result.getInt("com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.type");

            // type 1: numeric parameter, type 2: on/off parameter
            if (type == 1) {
                NumberPickerFragment pickerFragment = (NumberPickerFragment)childFm.findFragmentByTag(pickerTag);
                // The picker is told editing is finished before its current value is read.
                pickerFragment.editingDone(true);
                result.putDouble("com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.currentValue", pickerFragment.getCurrentValue());
            } else if (type == 2) {
                OnOffPickerFragment pickerFragment = (OnOffPickerFragment)childFm.findFragmentByTag(pickerTag);
                result.putBoolean("com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.onOff", pickerFragment.isOn());
            }

            if (listener != null) {
                listener.updatedArgs(result);
            }

            getDialog().dismiss();
        }
    }

    private class SpinnerListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            setupPicker(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    public void setListener(ParameterEditListener listener) { this.listener = listener; }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_fragment_program_custom_parameter, null);
        spinner = view.findViewById(R.id.spinner_param_picker);
        Button ok = view.findViewById(R.id.button_ok);
        Button cancel = view.findViewById(R.id.button_cancel);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new CancelListener());
        ok.setText("OK");
        ok.setOnClickListener(new OkListener());
        Bundle args = getArguments();
        paramNames = new ArrayList<>();
        paramArgs = new ArrayList<>();
        // Parameter bundles are stored under prefix plus index; for example, prefix "Param_" with
        // numParams 1 means a single bundle under "Param_0".
        String prefix = args.getString("com.welritor.IntellusControl.viewmodels.programcustom.customProgramViewModelBase.paramPrefix");
        int numOfParams = args.getInt("com.welritor.IntellusControl.viewmodels.programcustom.customProgramViewModelBase.numParams");

        for (int i=0; i<numOfParams; ++i) {
            Bundle b = args.getBundle(prefix + i);
            if (b != null) {
                paramArgs.add(b);
                int resId = b.getInt("com.welritor.IntellusControl.viewmodels.programcustom.customProgramViewModelBase.label");
                // The spinner label is the label resource string, formatted with labelArg when
                // present, then a space and shortLabel; with an empty shortLabel it ends in a
                // trailing space.
                String tempName = getActivity().getString(resId);

                if (b.containsKey("com.welritor.IntellusControl.viewmodels.programcustom.customProgramViewModelBase.labelArg")) {
                    tempName = String.format(tempName, b.getString("com.welritor.IntellusControl.viewmodels.programcustom.customProgramViewModelBase.labelArg"));
                }

                String name = tempName + " " + b.getString("com.welritor.IntellusControl.viewmodels.programcustom.customProgramViewModelBase.shortLabel");
                paramNames.add(name);
            }
        }

        ArrayAdapter spinnerAdapter = new ArrayAdapter(getActivity(), R.layout.adapter_text, paramNames);
        spinner.setAdapter(spinnerAdapter);
        spinner.setOnItemSelectedListener(new SpinnerListener());

        // -1 is the "not editing" value, because a valid spinner position is never negative.
        int editArg = args.getInt(KEY_EDIT_ARGUMENT, -1);

        if (editArg != -1) {
            // Only the row is chosen here; the picker for it is installed again in onResume
            // whenever hideSpinner is set.
            spinner.setSelection(editArg);
            hideSpinner = true;
            getDialog().setTitle("Edit Parameter");
        } else {
            getDialog().setTitle("Add New Parameter");
        }

        return view;
    }

    /**
     * The arguments must hold paramPrefix, numParams and the numbered parameter bundles, because
     * onCreateView reads them from getArguments without a null check.
     */
    public static ProgramCustomAddParameterDialogFragment newInstance(Bundle args) {
        ProgramCustomAddParameterDialogFragment frag = new ProgramCustomAddParameterDialogFragment();
        frag.setArguments(args);
        return frag;
    }

    /**
     * Wraps one parameter, given by label resource id, type and output type, in dialog arguments
     * with edit index 0, so the dialog opens straight into that parameter's picker. No current
     * value is stored, so the picker starts at Bundle's default of 0.0, or off for an on/off
     * parameter.
     */
    public static Bundle makeMasterParameterArgs(int label, int type, int outputType) {
        Bundle b = new Bundle();
        b.putInt("com.welritor.IntellusControl.viewmodels.programcustom.customProgramViewModelBase.label", label);
        b.putString("com.welritor.IntellusControl.viewmodels.programcustom.customProgramViewModelBase.shortLabel", "");
        b.putInt("com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.type", type);
        b.putInt("com.welritor.IntellusControl.dialogs.ValueGridDialogFragment.outputType", outputType);

        // numeric parameters get a 0-100 percent range
        if (type == 1) {
            b.putDouble("com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.minValue", 0.0);
            b.putDouble("com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.maxValue", 100.0);
            b.putInt("com.welritor.IntellusControl.viewmodels.programcustom.customProgramViewModelBase.units", R.string.label_units_percent);
        }

        Bundle ret = new Bundle();
        final String prefix = "Param_";
        ret.putInt(KEY_EDIT_ARGUMENT, 0);
        ret.putInt("com.welritor.IntellusControl.viewmodels.programcustom.customProgramViewModelBase.numParams", 1);
        ret.putString("com.welritor.IntellusControl.viewmodels.programcustom.customProgramViewModelBase.paramPrefix", prefix);
        ret.putBundle(prefix + 0, b);

        return ret;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (hideSpinner) {
            // The edit argument is the spinner position of the parameter being edited, which for
            // makeMasterParameterArgs is 0, the only one.
            setupPicker(getArguments().getInt(KEY_EDIT_ARGUMENT, 0));
            spinner.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the picker for the parameter at this spinner position, which must be a valid index
     * into paramArgs, and makes it the target that OK reads from.
     */
    private void setupPicker(int position) {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        final Bundle args = paramArgs.get(position);
        currentArgs = args;
        int type = args.getInt("com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.type");
        String label = getActivity().getString(args.getInt("com.welritor.IntellusControl.viewmodels.programcustom.customProgramViewModelBase.label"));

        if (args.containsKey("com.welritor.IntellusControl.viewmodels.programcustom.customProgramViewModelBase.labelArg")) {
            label = String.format(label, args.getString("com.welritor.IntellusControl.viewmodels.programcustom.customProgramViewModelBase.labelArg"));
        }

        if (type == 1) {
            int units = args.getInt("com.welritor.IntellusControl.viewmodels.programcustom.customProgramViewModelBase.units", 0);
            String unitsString;

            // units are either a string resource id or a literal string
            if (units == 0) {
                unitsString = args.getString("com.welritor.IntellusControl.viewmodels.programcustom.customProgramViewModelBase.units", "");
            } else {
                unitsString = getActivity().getString(units);
            }

            String tag = args.getString("com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.tag");
            // isEO is true only when a tag is present and starts with "EO"; a missing tag gives
            // false.
            boolean isEO = tag == null ? false : tag.startsWith("EO");

            Bundle pickerArgs = NumberPickerFragment.makeArgs(
                args.getDouble("com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.currentValue"),
                args.getDouble("com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.minValue"),
                args.getDouble("com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.maxValue"),
                label + " " + args.getString("com.welritor.IntellusControl.viewmodels.programcustom.customProgramViewModelBase.shortLabel"),
                unitsString,
                args.getInt("com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.precision"),
                isEO
            );

            // Both picker kinds get this flag set to false before they are added.
            pickerArgs.putBoolean("com.welritor.IntellusControl.fragments.baseValueChangeFragment", false);
            NumberPickerFragment b = new NumberPickerFragment();
            b.setArguments(pickerArgs);
            // The old picker is removed in the same transaction, so at most one fragment carries
            // the tag that OK looks up.
            Fragment old = fm.findFragmentByTag(pickerTag);

            if (old != null) {
                ft.remove(old);
            }

            ft.add(R.id.picker_holder, b, pickerTag);
        } else if (type == 2) {
            Bundle pickerArgs = OnOffPickerFragment.makeArgs(
                label + " " + args.getString("com.welritor.IntellusControl.viewmodels.programcustom.customProgramViewModelBase.shortLabel"),
                args.getBoolean("com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.onOff")
            );

            pickerArgs.putBoolean("com.welritor.IntellusControl.fragments.baseValueChangeFragment", false);
            OnOffPickerFragment b = new OnOffPickerFragment();
            b.setArguments(pickerArgs);
            Fragment old = fm.findFragmentByTag(pickerTag);

            if (old != null) {
                ft.remove(old);
            }

            ft.add(R.id.picker_holder, b, pickerTag);
        }

        // commit is asynchronous. If the type is neither 1 nor 2, the transaction is empty and any
        // earlier picker stays in place.
        ft.commit();
    }

    /**
     * Receives a copy of the edited parameter's bundle with its new value.
     */
    public interface ParameterEditListener {
        public void updatedArgs(Bundle b);
    }
}
